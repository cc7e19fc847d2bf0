/*
 * Login outcome callback with the same shape as GoogleLoginCallback: an SDK uid and isNew string
 * on success, a result string on failure.
 */
package com.zalbezo.gp.listener;

public interface TwitterLoginCallback {
	void onFailure(String result);
	void onSuccess(String sdkUid, String isNew);
}
