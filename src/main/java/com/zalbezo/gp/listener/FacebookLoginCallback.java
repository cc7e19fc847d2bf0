/*
 * Facebook login callback: an SDK uid and an isNew string, or a failure message.
 */
package com.zalbezo.gp.listener;

public interface FacebookLoginCallback {
	void onSuccess(String sdkUid, String isNew);
	void onFailure(String msg);
}
