/*
 * Confirmation result callback with fail and success methods that carry no data.
 */
package com.zalbezo.gp.listener;

public interface OnAccountConfirmListener {
	void onFail();
	void onSuccess();
}
