/*
 * Single callback that signals a finished payment and carries no data.
 */
package com.zalbezo.gp.listener;

public interface OnPayFinishListener {
	void onPayFinish();
}
