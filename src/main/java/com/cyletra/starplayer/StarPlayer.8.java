package com.cyletra.starplayer;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import com.cyletra.global.ISongProgressBar;
import com.cyletra.global.SPGlobal;
import com.cyletra.global.Study;
import com.cyletra.starmp.StarEQ;

public class StarPlayer extends Activity {
	// General
	ImageButton playBtnView = null;
	TextView songName;
	ListView vSongList;
	TextView studyName;
	TextView repeatTime;
	TextView playSpeed;
	TextView playTime;
	ImageView ivMusicBg;
	TextView textPadLyrics;
	
	MusicProgBar musicProgBar;
	
	Drawable dABa, dAB, dABab, dPlay, dPause;
	GradientDrawable mMusicBg;

	TextView mTvSMI;
	int smiStatus = 0;

	// for update Study List
	StudyListAdapterInMusic mSladapter;

	private Study stdy = Study.getInstance();

	// misc
	boolean bJustCreated = true;
	View textPadScroll;
	ImageView abView;

	TextView tvRpt;

	ISongProgressBar commProgBar;

	int mCfgDispImg = 1; //is Disp Music BG

	private StarEQ stareq = null;
	
	private void updateMusicUI() {
		// Update Study Area
		if (stdy.getRowId() >= 0) {
			// valid study list, update the UI
			studyName.setText(stdy.getName());

			// Update Song Area
			if (stdy.getSongCount() > 0) {
				new SetBackgroundImg(stdy.getPath(), ivMusicBg).execute();
			}
			mSladapter.notifyDataSetChanged();
			int pos1 = vSongList.getFirstVisiblePosition();
			int pos2 = vSongList.getLastVisiblePosition();

			// Scrolls when the current song is off screen or on the first or last visible row, so
			// that one earlier song stays visible above it.
			if (pos1 >= stdy.getCurSongIndex()
					|| pos2 <= stdy.getCurSongIndex()) {
				if (stdy.getCurSongIndex() > 0) {
					vSongList.setSelection(stdy.getCurSongIndex() - 1);
				} else {
					vSongList.setSelection(0);
				}
			}

			if (stdy.getSongCount() != 0) {
				songName.setText(stdy.getSongName());
				musicProgBar.init();
				for (int ii = 0; ii < stdy.getStarPositionList(
						stdy.getCurSongIndex()).size(); ii++) {
					commProgBar.addStarPoint((Integer) stdy.getStarPositionList(
							stdy.getCurSongIndex()).get(ii), true);
				}
				musicProgBar.setSongDuration(stdy.getPlayTime(stdy
						.getCurSongIndex()));

				// stopped: show start position and total play time
				if( stdy.getCurState() == 0 ) {
					// Milliseconds become mm:ss, so 125000 ms shows "02:05".
					int smin = (stdy.getCurStartMS() / 1000) / 60;
					int ssec = (stdy.getCurStartMS() / 1000) % 60;

					int emin = ( stdy.getPlayTime() / 1000 ) / 60;
					int esec = ( stdy.getPlayTime() / 1000 ) % 60;
					playTime.setText(String.format("%02d:%02d/%02d:%02d", smin,
							ssec, emin, esec));
				}
			} else {
				songName.setText(R.string.ttl_no_song);
				playTime.setText("00:00.00/00:00");
			}

			// State 2 goes back to 1 and restores the song list, while state 3 falls back to 1
			// when the MP3 has no lyrics.
			if( smiStatus == 2) {
				smiStatus = 1;
				stdy.mSMIAnal.initList();
				vSongList.setAdapter(mSladapter);
				mSladapter.notifyDataSetChanged();
				textPadScroll.setVisibility(View.GONE);
			} else if( smiStatus == 3) {
				String tmpLyrics;
				tmpLyrics = getLyricsFromMP3(stdy.getPath());
				if( tmpLyrics != null ) {
					smiStatus = 3;
					textPadLyrics.setText(tmpLyrics);
					textPadScroll.setVisibility(View.VISIBLE);
				} else {
					smiStatus = 1;
					textPadScroll.setVisibility(View.GONE);
				}
			} 
			// Return the smi Pointer
			if( stdy.getSongCount() > 0 ) {
				if ( stdy.mSMIAnal.getSMIfile(stdy.getPath()) != null )
					mTvSMI.setVisibility(View.VISIBLE);
				else
					mTvSMI.setVisibility(View.INVISIBLE);
			} else
				mTvSMI.setVisibility(View.VISIBLE);
		}else{
			// not a valid study list, clean up UI
			studyName.setText(getResources().getString(R.string.ttl_no_stardy));
			songName.setText(R.string.ttl_no_song);
			mTvSMI.setVisibility(View.INVISIBLE);
			
			// With no study, the skin's background shows only when that skin uses the dark EQ and
			// image display is on.
			if( SPGlobal.aSKIN[stdy.getSkinId()].bUseDarkEq == true && mCfgDispImg == 1 ) {
				ivMusicBg.setImageDrawable(mMusicBg);
			} else 
				ivMusicBg.setImageDrawable(null);
		}

		// common part for empty study, empty song and valid song
		// Update Speed. 
		updateSpeed();
		
		//Update Progress
		musicProgBar.setProgress(stdy.getCurStartMS());
		
		// Update Play Button
		if (stdy.getCurState() == 1)
			playBtnView.setImageDrawable(dPause);
		else
			playBtnView.setImageDrawable(dPlay);
		
		// Update Repeat.
		if( stdy.listenRepeat > 0 ) {
			tvRpt.setText("A");
		} else {
			if( stdy.songRepeat > 0 )
				tvRpt.setText("1");
			else {
				// With no repeat, the text is blanked only when the skin defines rRpt0.
				if( SPGlobal.aSKIN[stdy.getSkinId()].rRpt0 != 0 )
					tvRpt.setText(" ");
			}
		}
		
		// Update A-B
		if( stdy.abB > 0 ) {
			abView.setImageDrawable(dABab); 
			abView.setVisibility(View.VISIBLE);
			musicProgBar.setRepeat(stdy.abA, stdy.abB);
		}
		else if( stdy.abA > 0 ) {
			abView.setImageDrawable(dABa);
			abView.setVisibility(View.VISIBLE);
			musicProgBar.setRepeat(stdy.abA, -1);
		}
		else  {
			abView.setImageDrawable(dAB);
			musicProgBar.setRepeat(-1,-1);
			repeatTime.setText("");
		}

		// update done
		if( bJustCreated && stdy.getRowId() < 0 ) {
			startActivityForResult(new Intent(this, StarListManager.class), 1);
			bJustCreated = false;
		}
	}

	private void updateSpeed() {
		// Speed is held as an offset from 100, so -20 shows "80 ".
		int speedTmp = stareq.getSpeed() + 100;
		playSpeed.setText(speedTmp + " ");
	}
}
