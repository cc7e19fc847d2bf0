/*
 * Login outcome callback; success passes an SDK uid and a string named isNew, and failure passes a
 * result string.
 */
package com.zalbezo.gp.listener;

public interface GoogleLoginCallback {
	void onFailure(String result);
	void onSuccess(String sdkUid, String isNew);
}
