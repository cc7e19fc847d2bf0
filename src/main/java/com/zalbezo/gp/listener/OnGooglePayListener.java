/*
 * Payment outcome callback, with no arguments for success or failure.
 */
package com.zalbezo.gp.listener;

public interface OnGooglePayListener {
	void onSuccess();
	void onFaile();
}
