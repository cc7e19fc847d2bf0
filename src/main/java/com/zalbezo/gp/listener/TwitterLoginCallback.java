package com.zalbezo.gp.listener;

public interface TwitterLoginCallback {
	void onError(String result);
	void onErrorDetail(String code, String msg);
}
