/*
 * Callback for a check that passes a URL string on success and nothing on failure.
 */
package com.zalbezo.gp.listener;

public interface CheckIPListener {
	void onSuccess(String url);
	void onFailure();
}
