/*
 * Callback that receives four boolean display switches when the call succeeds.
 */
package com.zalbezo.gp.listener;

public interface OnActiveListener {
	void onSuccess(boolean isFbShow, boolean isMorePayShow, boolean isFbEffectShow, boolean isEvalShow);
}
