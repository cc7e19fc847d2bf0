package com.zalbezo.gp.listener;

public interface LoginCallback {
	void onInfo(String msg);
	void onWarning(String msg);
}
