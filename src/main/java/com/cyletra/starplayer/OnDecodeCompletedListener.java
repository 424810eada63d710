/*
 * Callback with no arguments, fired when decoding has completed.
 */
package com.cyletra.starplayer;

public interface OnDecodeCompletedListener {
	public void OnDecodeCompleted();
}
