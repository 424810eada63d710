package com.cyletra.starplayer;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import com.cyletra.global.ISongProgressBar;
import com.cyletra.global.SPGlobal;
import com.cyletra.global.SPUtil;
import com.cyletra.global.Study;

public class StarPlayer extends Activity {
	ISongProgressBar commProgBar;
	TextView songName;
	TextView studyName;
	TextView playTime;
	ListeningProgBar listeningBar;
	TextView starAB;
	TextView silenceAB;
	ImageView abView;
	ImageView menuImg;
	Drawable dPlay;
	Drawable dPause;
	Drawable dAB;
	Drawable dABa;
	Drawable dABab;
	Drawable dMenu;
	Drawable dMenuA;
	TextView repeatSong;
	TextView repeatTime;
    private Study stdy = Study.getInstance();
    boolean bJustCreated = true; 
    ImageButton playBtnView = null;
    AudioInfo mpp = null; 

    private void refreshWholeListeningUI()
	{
	    if(SPGlobal.aSKIN[stdy.getSkinId()].aGrad == null)
	    	findViewById(R.id.relativeLayout1).setBackgroundColor(getResources().getColor(SPGlobal.aSKIN[stdy.getSkinId()].colGenBack));
	    else
	    {
		    GradientDrawable grad = new GradientDrawable(GradientDrawable.Orientation.TL_BR, SPGlobal.aSKIN[stdy.getSkinId()].aGrad);
			grad.setGradientType(GradientDrawable.RADIAL_GRADIENT);
			grad.setGradientCenter(0.5f, 0.45f);
			grad.setGradientRadius(SPGlobal.GWIDTH);
			grad.setDither(true);
		    findViewById(R.id.relativeLayout1).setBackgroundDrawable(grad);
	    }
	    starAB.setText("");
		silenceAB.setText("");
		updateSpeed();
		
		songName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		songName.setPadding(0, 0, 0, 0);
		if(stdy.getRowId() >= 0)
		{
			studyName.setText(stdy.getName());
			if(stdy.getSongCount() > 0)
				songName.setText(stdy.getSongName());
			else
				songName.setText(R.string.ttl_no_song);
		}
		else
		{
			studyName.setText(getResources().getString(R.string.ttl_no_stardy));
			songName.setText(R.string.ttl_no_song);
		}
		// The time text is rewritten only in the stopped state, so playing or paused states keep
		// their current text.
		if(stdy.getCurState() == 0) //stopped
		{
			if(stdy.getSongCount() > 0)
	        	playTime.setText(SPUtil.getMMSS(stdy.getCurStartMS()) + "/" + SPUtil.getMMSS(stdy.getPlayTime(stdy.getCurSongIndex())) + 
	        	"[" + (stdy.getCurSongIndex()+1) + "/" + stdy.getSongCount() + "]");
	        else
	        	playTime.setText("00:00/00:00[0/0]");
		}

		if(stdy.getCurState() == 1) //playing
			playBtnView.setImageDrawable(dPause);
		else
			playBtnView.setImageDrawable(dPlay);
		
		
		// Whole-list repeat wins over single-song repeat.
		if(stdy.listenRepeat > 0)
			repeatSong.setText("A");
		else if(stdy.songRepeat > 0)
			repeatSong.setText("1");
		else
			repeatSong.setText(" ");
		// A set B point takes precedence over A. The bar always receives both raw values, so a
		// zero clears the repeat range.
		if(stdy.abB > 0)//have B
		{
			abView.setImageDrawable(dABab);
			repeatTime.setText(SPUtil.getMMSS(stdy.abA) + "-" + SPUtil.getMMSS(stdy.abB));
			listeningBar.setRepeat(stdy.abA, stdy.abB);
		}
		else if(stdy.abA > 0)//have A, no B
		{
			abView.setImageDrawable(dABa);
			repeatTime.setText(SPUtil.getMMSS(stdy.abA) + "-");
			listeningBar.setRepeat(stdy.abA, stdy.abB);
		}
		else //have no A no B
		{
			abView.setImageDrawable(dAB);
			repeatTime.setText("");
			listeningBar.setRepeat(stdy.abA, stdy.abB);
		}
		
		//-------star points on the progress bar------------
		listeningBar.delAllStarPoint();
		if(stdy.getRowId() >= 0 && stdy.getSongCount() > 0)
		{
			listeningBar.init(stdy.getPlayTime());
			for(int i = 0; i < stdy.getStarPositionList(stdy.getCurSongIndex()).size(); i++)
				commProgBar.addStarPoint(stdy.getStarPositionList(stdy.getCurSongIndex()).get(i), true);
		}
		listeningBar.setProgress(stdy.getCurStartMS());

		//menu image
		menuImg.setImageDrawable(dMenu);
		if(stdy.getSongCount() > 0)
		{
		    try {   
				mpp = new AudioInfo(stdy.getPath(), true);
				if(mpp != null && mpp.hasId3v2Tag() && mpp.getId3v2Tag().getLyricBin() != null)
					menuImg.setImageDrawable(dMenuA);
			} catch (Exception e) {
				e.printStackTrace();
				mpp = null;
			}
		}
		
		
		// Runs only on the first refresh after creation when no study is selected (row id below
		// zero). It opens the list manager once with request code 1. Clearing the flag keeps later
		// refreshes from opening it again.
		if(bJustCreated && stdy.getRowId() < 0)
		{
			Intent i = new Intent(this, StarListManager.class);
			startActivityForResult(i, 1);
			bJustCreated = false;
		}
	}
}
