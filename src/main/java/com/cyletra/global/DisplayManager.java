/*
 * Keeps the last play status, song index and position, and passes each change to the one listener
 * registered for that kind, but only while setUIActive(true) is in effect. The values are stored
 * even while the UI is inactive, so the next callback's old value is still current. Status and
 * song callbacks get the old value and the new one. Position updates also count down refreshCnt
 * and call the refresh listener with -1 when it reaches zero. Repeat changes and refreshScreen are
 * forwarded without being stored.
 */
package com.cyletra.global;

public class DisplayManager {
	OnPlayStatusChangeIfListener playStatusListener;
	OnPlayPosChangeIfListener posListener;
	OnSongChangeIfListener songListener;
	OnRepeatStatusChangeListener repeatListener;
	OnRefreshUIListener refreshListener;
	
	/**
	 * -1 means nothing set yet, so the first status or song callback reports -1 as the old value.
	 */
	int playStatus = -1;
	int song = -1;
	int pos = -1;
	int refreshCnt = 0;
	
	boolean bUIActive = false;
	
	public void setUIActive(boolean bActive){
		bUIActive = bActive;
	}
	
	public void setPlayStatusChangeIfListener(OnPlayStatusChangeIfListener playl) {
		playStatusListener = playl;
		}
	
	public void setPlayStatus(int status) {
		if (bUIActive && playStatusListener != null) {
			// The listener runs before the field changes, so it gets the old and new values, such
			// as 2 then 3.
			playStatusListener.onPlayStatusChanged(playStatus, status);
		}
		playStatus = status;
		
	}
	
	public void setSongChangeIfListener(OnSongChangeIfListener sl) {
		songListener = sl;
		}
	
	public void setSongIdx (int s) {
		if (bUIActive && songListener != null) {
			songListener.onSongChanged(song, s);
		}
		song = s;
	}
	
	public void setTimedRefresh(int cnt) {
		refreshCnt = cnt;
	}
	
	public void setPosChangeIfListener(OnPlayPosChangeIfListener pl) {
		posListener = pl;
		}
	
	public void setRefreshUIListener(OnRefreshUIListener rl) {
		// Setting a refresh listener arms the countdown: the second later setPos call that reaches
		// the position listener triggers onRefreshUI(-1).
		refreshCnt = 2;
		refreshListener = rl;
		}
	
	public void setPos (int p) {
		if (bUIActive && posListener != null){
			posListener.onPlayPosChanged(p);
			// The countdown runs only while the UI is active and a position listener is set.
			// Reaching zero with no refresh listener set calls nothing.
			if (refreshCnt > 0) {
				refreshCnt--;
				if (refreshCnt == 0 && refreshListener != null) {
					refreshListener.onRefreshUI(-1);	
				}
			}
		}
		pos = p;
	}
	
	public void setRepeatStatusChangeIfListener(OnRepeatStatusChangeListener cl) {
		repeatListener = cl;
	}
	
	public void setRepeatStatus(int type, int count) {
		if (bUIActive && repeatListener != null) {
			repeatListener.onRepeatStatusChanged(type, count);
		}
	}
	
	public void refreshScreen(int cmd) {
		if (bUIActive &&  refreshListener != null){
			refreshListener.onRefreshUI(cmd);
		}
	}

	public interface OnPlayStatusChangeIfListener {
		void onPlayStatusChanged(int oldStatus, int newStatus);
	}
	public interface OnSongChangeIfListener {
		void onSongChanged(int oldSongIdx, int newSongIdx);
	}
	
	public interface OnPlayPosChangeIfListener {
		void onPlayPosChanged(int pos);
	}
	
	public interface OnRepeatStatusChangeListener {
		void onRepeatStatusChanged(int type, int count);
	}	

	public interface OnRefreshUIListener {
		void onRefreshUI(int cmd);
	}
	
}
