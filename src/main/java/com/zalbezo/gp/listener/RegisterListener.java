package com.zalbezo.gp.listener;

public interface RegisterListener {
	void onStatusChanged(String result);
	void onStatusError(String status);
}
