/*
 * Login result callback in which both outcomes deliver a message string.
 */
package com.zalbezo.gp.listener;

public interface LoginCallback {
	void onSuccess(String msg);
	void onFailure(String msg);
}
