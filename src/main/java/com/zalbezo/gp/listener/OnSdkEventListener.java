/*
 * Start and stop event callbacks, neither of which carries data.
 */
package com.zalbezo.gp.listener;

public interface OnSdkEventListener {
	void onStart();
	void onStop();
}
