package com.zalbezo.gp.listener;

public interface GoogleLoginCallback {
	void onData(String result);
	void onDataPair(String code, String msg);
}
