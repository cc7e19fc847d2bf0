/*
 * Register result callback: success passes a result string and failure passes a status string.
 */
package com.zalbezo.gp.listener;

public interface RegisterListener {
	void onSuccess(String result);
	void onFailure(String status);
}
