/*
 * Callback passing a single int configuration value when a security setting changes.
 */
package com.cyletra.starplayer;

public interface OnSecurityChangeListener{
	public void onSecurityChanged(int config);
}
