/*
 * Minimal completion callback with one onDone method that carries no data.
 */
package com.zalbezo.gp.listener;

public interface OnSimpleListener {
	void onDone();
}
