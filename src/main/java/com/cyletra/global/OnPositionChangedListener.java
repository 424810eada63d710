/*
 * Callback taking one int: the position value that was reported.
 */
package com.cyletra.global;

public interface OnPositionChangedListener {
	public void OnPositionChanged(int position);
}
