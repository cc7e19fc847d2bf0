package com.zalbezo.gp.listener;

public interface PhoneCodeListener {
	void onResponse(String response);
	void onFailure(String errorMsg);
}
