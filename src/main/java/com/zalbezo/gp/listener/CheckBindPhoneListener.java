package com.zalbezo.gp.listener;

public interface CheckBindPhoneListener {
	void onLoginSuccess();
	void onLoginFail();
	void onLoginCancel();
}
