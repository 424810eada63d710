package com.cyletra.global;

/**
 * Receives the repeat kind (Study.REPEAT_*) and its count, in that order.
 */
public interface OnRepeatChangedListener {
	public void OnRepeatStatusChanged(int repeatType, int count);
}
