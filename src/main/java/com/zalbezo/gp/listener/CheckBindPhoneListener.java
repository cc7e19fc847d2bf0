/*
 * Three-way callback for a check that ends bound, unbound or failed, with no data passed.
 */
package com.zalbezo.gp.listener;

public interface CheckBindPhoneListener {
	void onBound();
	void onUnbound();
	void onFailure();
}
