/*
 * Single-method callback used to signal the login dialog show event, with no data passed.
 */
package com.zalbezo.gp.listener;

public interface DialogShowListener{
	public void notifyLoginDialogShow();
}
