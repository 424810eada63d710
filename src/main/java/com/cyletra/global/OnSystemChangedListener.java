/*
 * Callback taking the previous system status, then the new one.
 */
package com.cyletra.global;

public interface OnSystemChangedListener {
	public void OnSystemStatusChanged(int oldSysStatus, int sysStatus);
}
