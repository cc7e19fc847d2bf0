/*
 * Login callback: success gives the SDK user id, failure gives a reason string.
 */
package com.zalbezo.gp.listener;

public interface OnLoginListener {
	void onLoginSuccessful(String sdkUid);
	void onLoginFailed(String reason);
}
