/*
 * Single-method callback for the login dialog show notification, with no data passed.
 */
package com.zalbezo.gp.listener;

public interface OnGetBackListener {
	void notifyLoginDialogShow();
}
