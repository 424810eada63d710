package com.cyletra.global;

/**
 * Receives the previous and new repeat status, in that order.
 */
public interface OnRepeatChangedListener {
	public void OnRepeatStatusChanged(int oldStatus, int repeatStatus);
}
