/*
 * Callback taking the previous play state, then the new one.
 */
package com.cyletra.global;

public interface OnPlayStateChangeListener {
	public void OnPlayStateChanged(int oldState, int playState);
}
