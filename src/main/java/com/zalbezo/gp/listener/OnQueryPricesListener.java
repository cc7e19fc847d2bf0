/*
 * Price query callback: a list of detail JSON strings, or a failure without details.
 */
package com.zalbezo.gp.listener;

import java.util.ArrayList;

public interface OnQueryPricesListener {
	void querySuccess(ArrayList<String> detailsJson);
	void queryFaile();
}
