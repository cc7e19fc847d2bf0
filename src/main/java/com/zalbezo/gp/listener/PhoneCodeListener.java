/*
 * Callback that delivers a response string on success or an error message on failure.
 */
package com.zalbezo.gp.listener;

public interface PhoneCodeListener {
	void onSuccess(String response);
	void onFailure(String errorMsg);
}
