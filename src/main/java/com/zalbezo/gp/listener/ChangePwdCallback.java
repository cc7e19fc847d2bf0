/*
 * Password change callback: a code on success, or only info on failure.
 */
package com.zalbezo.gp.listener;

public interface ChangePwdCallback {
	void onSuccess(String code);
	void onFailure(String info);
}
