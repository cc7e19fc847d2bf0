/*
 * Bind result callback: a code on success, or a code and info on failure.
 */
package com.zalbezo.gp.listener;

public interface BindCallback {
	void onSuccess(String code);
	void onFailure(String code, String info);
}
