/*
 * Callback for an operation that succeeds with no data or fails with a message.
 */
package com.zalbezo.gp.listener;

public interface FindMyWordListener {
	void onSuccess();
	void onFailure(String msg);
}
