/*
 * Callback taking the previous list index, then the new one.
 */
package com.cyletra.global;

public interface OnSongChangedListener {
	 public void OnSongChanged(int oldListIdx, int listIdx);
}
