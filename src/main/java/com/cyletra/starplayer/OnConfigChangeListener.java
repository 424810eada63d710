/*
 * Callback that receives new pitch and speed values when the configuration changes.
 */
package com.cyletra.starplayer;

public interface OnConfigChangeListener {
	public void onConfigChanged(int nPitch, int nSpeed);
}
