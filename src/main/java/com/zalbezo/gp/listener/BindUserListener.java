/*
 * Callback pair reporting a bind operation's outcome, each side carrying a message string.
 */
package com.zalbezo.gp.listener;

public interface BindUserListener {
	void onSuccess(String msg);
	void onFailure(String msg);
}
