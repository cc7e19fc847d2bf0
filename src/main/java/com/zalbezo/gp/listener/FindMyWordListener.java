package com.zalbezo.gp.listener;

public interface FindMyWordListener {
	void onDismiss();
	void onDismissWithMessage(String msg);
}
