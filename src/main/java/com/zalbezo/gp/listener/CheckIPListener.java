package com.zalbezo.gp.listener;

public interface CheckIPListener {
	void onSuccess(String isIn);
	void onFailure();
}
