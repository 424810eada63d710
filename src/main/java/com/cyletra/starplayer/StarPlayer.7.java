package com.cyletra.starplayer;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.GradientDrawable.Orientation;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import com.cyletra.global.DisplayManager;
import com.cyletra.global.DisplayManager.OnPlayPosChangeIfListener;
import com.cyletra.global.DisplayManager.OnPlayStatusChangeIfListener;
import com.cyletra.global.DisplayManager.OnRefreshUIListener;
import com.cyletra.global.DisplayManager.OnRepeatStatusChangeListener;
import com.cyletra.global.DisplayManager.OnSongChangeIfListener;
import com.cyletra.global.ISongProgressBar;
import com.cyletra.global.SPGlobal;
import com.cyletra.global.SPUtil;
import com.cyletra.global.Study;
import com.cyletra.starmp.StarEQ;

/**
 * Player screen: sends commands to the service through iSPSvc and redraws itself from
 * DisplayManager callbacks.
 */
public class StarPlayer extends Activity 
{
	SharedPreferences prefs;
	Drawable dPlay;
	Drawable dPause;
	ImageButton playBtnView=null;
	int mCfgDispImg=1;
	TextView songName;
	int smiStatus=0;
	ListView vSongList;
	TextView playTime;
	TextView repeatTime;
	TextView mTvSMI;
	ImageButton shadowBtn=null;

	ImageButton mSpdUp,mSpdDn;
   	View textPadScroll;
    ImageButton textPadBtn;
    ImageView textPadImg;
    TextView textPadLyrics;

	Drawable dAB,dABa,dABab;
    ImageView abView;
    
    LinearLayout headUpMenu;
	int smiIndex=-1;
	ImageButton picReq;
	TextView tvRpt;
    ImageButton rptBtn;

	Toast globalTst;
	ImageView ivMusicBg;
	GradientDrawable mMusicBg;
	MusicProgBar musicProgBar;
	DisplayManager mDispIf=new DisplayManager();
	int nPlayPos=0;
	SeekBar sbVol=null;
	TextView tvVol=null;

	SMIAdapterInMusic mSMIadapter;

	 /**
	  * Subtitle list refreshes run on this handler.
	  */
	 Handler mSMIHandler=new Handler() {
		@Override
		public void handleMessage(Message msg) {
			mSMIadapter.notifyDataSetChanged();
		}
	 };

	ISongProgressBar commProgBar;
	StudyListAdapterInMusic mSladapter;
	Drawable[] aHelpIcond;
	String[] aszHelpMain;
	String[] aszHelpSub;

	private StarEQ stareq=null;
	private IStarPlayerSvc iSPSvc=null;
	private Study stdy=Study.getInstance();

	/**
	 * This builds the music-mode screen for the current skin, wires every control to the player
	 * service, and registers DisplayManager callbacks that keep the UI in sync.
	 */
	private void initMusicModeControl(){
		LOGE("initMusicMode()");
		setContentView(SPGlobal.aSKIN[stdy.getSkinId()].layout);
		
		// songName, the text pad views and mSpdUp/mSpdDn are used below without a lookup here, so
		// they must be set before this point.
		initCommonCtrl();

    	shadowBtn=null;
    // The service may not be bound yet; the command is sent only when it is.
    if(iSPSvc!=null){
    	try{ iSPSvc.SetCommand(1090, 0, null); }catch(RemoteException e){ e.printStackTrace(); }
    }
	
    if(SPGlobal.aSKIN[stdy.getSkinId()].bLand){
    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }else{
    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
    songName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
    songName.setPadding(0, 2, 0, 2);

    headUpMenu = (LinearLayout) findViewById(R.id.linearLayout6);
    headUpMenu.setVisibility(View.VISIBLE);
	
	vSongList=(ListView)findViewById(R.id.listView1);
	mTvSMI=(TextView)findViewById(R.id.tvSubTitle);

	mSladapter=new StudyListAdapterInMusic();
	mSMIadapter=new SMIAdapterInMusic();
	

	vSongList.setAdapter(mSladapter);

	// "dmimg" defaults to 1, so background images show until turned off.
	mCfgDispImg=prefs.getInt("dmimg", 1);
	
	((ImageButton)findViewById(R.id.imageButtonRand)).setOnClickListener(new OnClickListener() {
		@Override
		public void onClick(View arg0) {
			stdy.setRand();
			mSladapter.notifyDataSetChanged();
		}
	});
	((ImageButton)findViewById(R.id.imageButtonEq)).setOnClickListener(new OnClickListener() {
		@Override
		public void onClick(View arg0) {
			showPopup(arg0);
		}
	});
	
	((ImageButton)findViewById(R.id.imageButtonVol)).setOnClickListener(new OnClickListener() {
		@Override
		public void onClick(View arg0) {
			{
				Dialog volDlg=new Dialog(StarPlayer.this,android.R.style.Theme_Translucent_NoTitleBar) {
					@Override 
				    public boolean onKeyDown(int keyCode, KeyEvent event) {
						if(keyCode==KeyEvent.KEYCODE_VOLUME_DOWN || keyCode==KeyEvent.KEYCODE_VOLUME_UP) {
							try{
								int vol=iSPSvc.GetValue(160);
									if(keyCode==KeyEvent.KEYCODE_VOLUME_UP)
										iSPSvc.SetCommand(1080, vol+1, "");
									else
										iSPSvc.SetCommand(1080, vol-1, "");
									// The volume is read back after the change instead of assuming
									// vol±1 was applied. Returning true keeps these keys from the
									// dialog's default handling.
									vol=iSPSvc.GetValue(160);
								sbVol.setProgress(vol);
								tvVol.setText("Volum: "+vol);
							}catch (RemoteException e) {
								e.printStackTrace();
							}
							return true;
					    }
				        return super.onKeyDown(keyCode, event);
				    }
				};
				volDlg.getWindow().getAttributes().width=LayoutParams.MATCH_PARENT;
				volDlg.getWindow().getAttributes().height=LayoutParams.MATCH_PARENT;
				volDlg.setContentView(getVolUI(volDlg,SPGlobal.aSKIN[stdy.getSkinId()].bUseDarkEq));
				// sbVol and tvVol are cleared when the dialog closes, so the key handler's targets
				// never outlive it.
				volDlg.setOnDismissListener(new OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface arg0) {
						sbVol=null;
						tvVol=null;						
					}
				});
				volDlg.show();
			}
		}
	});

	((ImageButton)findViewById(R.id.imageButtonSMI)).setOnClickListener(new OnClickListener() {
		@Override
		public void onClick(View arg0) {
			String smif,lyrics;
			SQLiteDatabase db;
			Cursor c;

			// smiStatus cycles through four states: 0 shows the song list, 2 the subtitle list, 3
			// the lyrics pad, and 1 hides everything. A tap moves 0 to 2, or to 3 or 1 when there
			// is no subtitle file, then 2 to 3 or 1, 3 to 1, and 1 back to 0.
			if(smiStatus==0) {
				// With an empty song list the tap does nothing.
				if(stdy.getSongCount()<=0) return;
				smif=stdy.mSMIAnal.getSMIfile(stdy.getPath());
				if(smif==null) {
					vSongList.setVisibility(View.INVISIBLE);
					vSongList.setFastScrollEnabled(false);

					lyrics=getLyricsFromMP3(stdy.getPath());
					if(lyrics!=null) {
						smiStatus=3;
						textPadLyrics.setText(lyrics);
						textPadScroll.setVisibility(View.VISIBLE);
					}else {
						smiStatus=1;
					    textPadScroll.setVisibility(View.GONE);
					}
					return;
				}

				smiStatus=2;

				vSongList.setFastScrollEnabled(true);
				vSongList.setAdapter(mSMIadapter);
				stdy.mSMIAnal.StartAnalyzeFile(stdy.getPath());
				
				db=openOrCreateDatabase("stardylist.db", Context.MODE_PRIVATE, null);
				// With a null column list, c.getString(2) is the third column in table order, so
				// reordering the smisync columns changes which value is read. A non-numeric value
				// makes parseInt throw, and a missing row means a sync of 0.
				c=db.query("smisync", null, "path=?", new String[]{smif}, null, null, null);
				
				if(c.getCount()==0) {
					stdy.mSMIAnal.setSync(0);
				}else {
					c.moveToFirst();
					// The stored offset is applied after StartAnalyzeFile, and the toast reports
					// the value actually in effect.
					stdy.mSMIAnal.setSync(Integer.parseInt(c.getString(2)));
				}
				c.close();
				db.close();
				globalTst.setText("Loading Subtitle\nSync set to "+stdy.mSMIAnal.getSync()+" ms");
				globalTst.show();
			}else if(smiStatus==1) {
				vSongList.setVisibility(View.VISIBLE);
				vSongList.setAdapter(mSladapter);
				mSladapter.notifyDataSetChanged();
				smiStatus=0;
			}else if(smiStatus==2) {
				vSongList.setVisibility(View.INVISIBLE);

				lyrics=getLyricsFromMP3(stdy.getPath());
				if(lyrics!=null) {
					smiStatus=3;
					textPadLyrics.setText(lyrics);
					textPadScroll.setVisibility(View.VISIBLE);
				}else {
					smiStatus=1;
					textPadScroll.setVisibility(View.GONE);
				}
			}else if(smiStatus==3) {
				vSongList.setVisibility(View.INVISIBLE);
				textPadScroll.setVisibility(View.GONE);
				smiStatus=1;
			}
		}
	});

	picReq=(ImageButton)findViewById(R.id.imageButtonPic);
	picReq.setOnClickListener(new OnClickListener() {
		@Override
		public void onClick(View arg0) {
			try {
				// The image setting is toggled and saved only when value 201 is 0; otherwise
				// command 20010 is sent instead.
				if(iSPSvc.GetValue(201)==0) {
					if(mCfgDispImg==0) {
						mCfgDispImg=1;
						SharedPreferences.Editor editor=prefs.edit();
						editor.putInt("dmimg", mCfgDispImg);
						editor.commit();
						// A background image is loaded only when the list has songs.
						if(stdy.getSongCount()>0){
		        			(new SetBackgroundImg(stdy.getPath(),ivMusicBg)).execute();
						}
					}
					else{
						mCfgDispImg=0;
						SharedPreferences.Editor editor=prefs.edit();
						editor.putInt("dmimg", mCfgDispImg);
						editor.commit();
						ivMusicBg.setImageDrawable(null);
					}
				}else {
					iSPSvc.SetCommand(20010, 0, null);
				}
			} catch (RemoteException e) { e.printStackTrace(); }
		}			
	});

	FrameLayout frm=(FrameLayout)findViewById(R.id.frameLayout1);
    // textPadScroll must not already have a parent, or addView throws.
    textPadImg.setVisibility(View.GONE);
    textPadBtn.setVisibility(View.GONE);
    textPadScroll.setVisibility(View.GONE);
    frm.addView(textPadScroll);

	ivMusicBg=(ImageView)findViewById(R.id.musicbg);
    // In a radial gradient the first color sits at the center: opaque black that fades out to
    // transparent white.
    mMusicBg = new GradientDrawable(Orientation.TL_BR, 
    		new int[] {0xff000000,0x2f000000,0x80ffffff,0x40ffffff,
    				   0x20ffffff,0x10ffffff,0x00ffffff});
    mMusicBg.setGradientType(GradientDrawable.RADIAL_GRADIENT);
    // For example, GWIDTH 720 gives a radius of 480.
    mMusicBg.setGradientRadius(SPGlobal.GWIDTH*2/3);
    mMusicBg.setDither(true);
    // The gradient is shown only for dark skins with background images enabled.
    if(SPGlobal.aSKIN[stdy.getSkinId()].bUseDarkEq && mCfgDispImg==1)
	    ivMusicBg.setImageDrawable(mMusicBg);
	
	musicProgBar=new MusicProgBar(this,SPGlobal.aSKIN[stdy.getSkinId()].rStick,SPGlobal.aSKIN[stdy.getSkinId()].rStar,
			SPGlobal.aSKIN[stdy.getSkinId()].rProgBg,SPGlobal.aSKIN[stdy.getSkinId()].rProgFg);

	musicProgBar.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
	musicProgBar.setOnPositionChangeListener(new MusicProgBar.OnSeekPositionChangeListener() {
			@Override
			public void OnSeekPositionChanged(int pos) {
				try {
					LOGE("OnSeekPositionChanged:"+pos);
					iSPSvc.SetCommand(109, pos, null);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		});
	// Star-point calls go through the ISongProgressBar interface, which here is the same object as
	// musicProgBar.
	commProgBar=musicProgBar;
	frm=(FrameLayout)findViewById(R.id.frameLayout15);
	frm.addView(musicProgBar);
	
	((ImageButton)findViewById(R.id.imgBtnMngr)).setOnClickListener(new OnClickListener() {
		@Override
		public void onClick(View arg0) {
			Intent i;
			i=new Intent(StarPlayer.this,StarListManager.class);
			startActivityForResult(i, 1);
		}
	});

    ImageButton button=(ImageButton)findViewById(R.id.imgBtnAB);
	button.setOnClickListener(new OnClickListener() {
		@Override
		public void onClick(View arg0) {
			int sts;
			// Star and repeat buttons do nothing while getCurState() is 0.
			if(stdy.getCurState()==0) return;
			try {
				sts=iSPSvc.SetCommand(104, 
						stareq.getTouchGap(stdy.getCurState()==1), null);
				// The star point is drawn at the position the service returns, not the one
				// requested.
				commProgBar.addStarPoint(sts,true);
			} catch (RemoteException e) { e.printStackTrace(); }
		}
	});
	button.setOnLongClickListener(new OnLongClickListener() {
		@Override
		public boolean onLongClick(View arg0) {
			// Returning false leaves the long press unconsumed, so releasing the button still
			// performs the normal click.
			return false;
		}
	});
	
	tvRpt=(TextView)findViewById(R.id.tvRpt);
	if(SPGlobal.aSKIN[stdy.getSkinId()].bUseDarkEq) tvRpt.setTextColor(Color.GRAY);
	else tvRpt.setTextColor(0xffAAAAAA);

    rptBtn=(ImageButton)findViewById(R.id.imgBtnRpt);
    rptBtn.setOnClickListener(new OnClickListener() {
		@Override
		public void onClick(View arg0) {
			if(stdy.getCurState()==0) return;
			try {
				// This cycles between three repeat modes, chosen by values 111 and 110 read from
				// the service. The blank label is set only when the skin has rRpt0, so otherwise
				// the old text stays.
				if(iSPSvc.GetValue(111)>0){
					iSPSvc.SetCommand(1003, 0, null);
					iSPSvc.SetCommand(1000,0,null);
					tvRpt.setText("A");
				}else if(iSPSvc.GetValue(110)>0){
					iSPSvc.SetCommand(1001, 0, null);
					if(SPGlobal.aSKIN[stdy.getSkinId()].rRpt0!=0) tvRpt.setText(" ");
				}else{
					iSPSvc.SetCommand(1002, 0, null);
					tvRpt.setText("1");
				}
			} catch (RemoteException e) { e.printStackTrace(); }
		}
	});


	button=(ImageButton)findViewById(R.id.imgBtnFBS);
	button.setOnClickListener(new OnClickListener() {
		@Override
		public void onClick(View arg0) {
			if(stdy.getCurState()==0) return;
			try {
				iSPSvc.SetCommand(105, 0, null);
			} catch (RemoteException e) { e.printStackTrace();}
		}
	});
	button.setOnLongClickListener(new OnLongClickListener() {
		@Override
		public boolean onLongClick(View arg0) {
			int pos;
			// true is returned even when nothing plays, so a long press never also fires the
			// click.
			if(stdy.getCurState()==0) return true;
			try {
				// The lookup starts from the current position minus the touch gap. The returned
				// pos is what gets removed, and only pos>0 is also deleted from the database. The
				// progress bar is told to delete pos either way.
				pos=iSPSvc.GetValue(101)-stareq.getTouchGap(stdy.getCurState()==1);
				pos=stdy.delPrevStarPos(pos);
				commProgBar.delStarPoint(pos);
				if(pos>0){
					SQLiteDatabase db=StarPlayer.this.openOrCreateDatabase("stardylist.db", Context.MODE_PRIVATE, null);
					db.delete("starpos", "starpos="+pos+" and mp3key="+stdy.getSongId(stdy.getCurSongIndex()), null);
					db.close();
				}
			} catch (RemoteException e) { e.printStackTrace(); }
			return true;
		}
	});

	button=(ImageButton)findViewById(R.id.imgBtnFFS);
	button.setOnClickListener(new OnClickListener() {
		@Override
		public void onClick(View arg0) {
			if(stdy.getCurState()==0) return;
			try {
				iSPSvc.SetCommand(106, 0, null);
			} catch (RemoteException e) { e.printStackTrace();}
		}
	});
	button.setOnLongClickListener(new OnLongClickListener() {
		@Override
		public boolean onLongClick(View arg0) {
			int pos;
			if(stdy.getCurState()==0) return true;
			try {
				pos=iSPSvc.GetValue(101)-stareq.getTouchGap(stdy.getCurState()==1);
				pos=stdy.delNextStarPos(pos);
				commProgBar.delStarPoint(pos);
				if(pos>0){
					SQLiteDatabase db=StarPlayer.this.openOrCreateDatabase("stardylist.db", Context.MODE_PRIVATE, null);
					db.delete("starpos", "starpos="+pos+" and mp3key="+stdy.getSongId(stdy.getCurSongIndex()), null);
					db.close();
				}
			} catch (RemoteException e) { e.printStackTrace();}
			return true;
		}
	});

	mDispIf.setSongChangeIfListener(new OnSongChangeIfListener() {
		@Override
		public void onSongChanged(int listState, int index) {
			updateMusicUI();
			
		}
	});
	mDispIf.setPlayStatusChangeIfListener(new OnPlayStatusChangeIfListener() {
		@Override
		public void onPlayStatusChanged(int listState, int playStatus) {
			if(playStatus==1){
				playBtnView.setImageDrawable(dPause);
			}else{
				playBtnView.setImageDrawable(dPlay);
			}
		}
	});
	mDispIf.setRepeatStatusChangeIfListener(new OnRepeatStatusChangeListener() {
		@Override
		public void onRepeatStatusChanged(int state, int timeLen) {
			// States 10 and 11 update the repeat label, 12 the A-B loop, 13 the star loop and 14
			// the silence loop. A value of 0 counts as unset, and -1 clears the loop drawn on the
			// progress bar.
			switch(state){
			case 10:
			case 11:
				if(stdy.listenRepeat>0){
					tvRpt.setText("A");
				}else if(stdy.songRepeat>0){
					tvRpt.setText("1");
				}else{
					if(SPGlobal.aSKIN[stdy.getSkinId()].rRpt0!=0){
						tvRpt.setText(" ");
					}
				}
				break;
			case 12:
				// abB>0 means both ends are set. abA alone shows an open range like "[01:05-".
				if(stdy.abB>0){
					abView.setImageDrawable(dABab);
					abView.setVisibility(View.VISIBLE);
					musicProgBar.setRepeat(stdy.abA, stdy.abB);
					repeatTime.setText("["+SPUtil.getMMSS(stdy.abA)+"-"+SPUtil.getMMSS(stdy.abB)+"]");
				}else if(stdy.abA>0){
					abView.setImageDrawable(dABa);
					abView.setVisibility(View.VISIBLE);
					musicProgBar.setRepeat(stdy.abA,-1);
					repeatTime.setText("["+SPUtil.getMMSS(stdy.abA)+"-");
				}else{
					// Skins without an rAB icon hide the view; others keep it visible with the
					// plain icon.
					if(SPGlobal.aSKIN[stdy.getSkinId()].rAB==0)
						abView.setVisibility(View.INVISIBLE);
					else abView.setImageDrawable(dAB);
					musicProgBar.setRepeat(-1,-1);
					repeatTime.setText("");
				}
				break;
			case 13:
				if(stdy.starB>0){
					repeatTime.setText("["+SPUtil.getMMSS(stdy.starA)+"-"+SPUtil.getMMSS(stdy.starB)+"]");
					musicProgBar.setRepeat(stdy.starA, stdy.starB);
				}else{
					repeatTime.setText("");
					musicProgBar.setRepeat(-1,-1);
				}
				break;
			case 14:
				if(stdy.silenceB>0){
					repeatTime.setText("["+SPUtil.getMMSS(stdy.silenceA)+"-"+SPUtil.getMMSS(stdy.silenceB)+"]");
					musicProgBar.setRepeat(stdy.silenceA, stdy.silenceB);
				}else{
					repeatTime.setText("");
					musicProgBar.setRepeat(-1,-1);
				}
				break;
			default:break;
			}
		}
	});
    mDispIf.setPosChangeIfListener(new OnPlayPosChangeIfListener() {
		@Override
		public void onPlayPosChanged(int nCurTime) {
			int h,m,H,M;
			// special position value: a new video frame is available in stdy.vimg
			if(nCurTime==-770928) {
				ivMusicBg.setImageBitmap(stdy.vimg);
				return;
			}
			nPlayPos=nCurTime;
			
			// h ends up as whole minutes and m as the leftover seconds. For example, 125000 ms
			// gives m=125, then h=2 and m=5, shown as "02:05". Minutes are not capped at 60, so 75
			// minutes shows as "75:00".
			m=nCurTime/1000;
			h=m/60;
			m=m%60;
			
			// The total length is split the same way, with M as minutes and H as seconds. For
			// example, 200000 ms gives M=3 and H=20, shown as "/03:20".
			M=stdy.getPlayTime()/1000/60;
			H=(stdy.getPlayTime()/1000)%60;
			
			playTime.setText(String.format("%02d:%02d/%02d:%02d",h,m,M,H));

			musicProgBar.setProgress(nPlayPos);

			if(smiStatus==2) {
				int newIndex,firstIndex,lastIndex;
				newIndex=stdy.mSMIAnal.getCurIndex(nCurTime);
				if(newIndex!=smiIndex){
					firstIndex=vSongList.getFirstVisiblePosition();
					lastIndex=vSongList.getLastVisiblePosition();
					smiIndex=newIndex;
					// The list scrolls only when the new line sits on or past a visible edge, and
					// never for index 0.
					if(newIndex>0 &&(smiIndex<=firstIndex || smiIndex>=lastIndex)){
						vSongList.setSelection(smiIndex);
					}
					// The adapter refresh is posted to mSMIHandler rather than run inline. That
					// handler belongs to the looper of the thread that created this activity.
					mSMIHandler.sendEmptyMessage(0);
				}
			}
			
		}
	});
    mDispIf.setRefreshUIListener(new OnRefreshUIListener() {
		@Override
		public void onRefreshUI(int listState) {
			updateMusicUI();			
		}
	});

	aszHelpMain=getResources().getStringArray(R.array.mn_mhelp_main);
	aszHelpSub=getResources().getStringArray(R.array.mn_mhelp_sub);
	// The array is sized from the help strings, but indices 0 to 9 are filled below. mn_mhelp_main
	// therefore needs at least 10 entries.
	aHelpIcond=new Drawable[aszHelpMain.length];
	
	int color = SPGlobal.aSKIN[stdy.getSkinId()].rTopBtnCol;
	int mcol = SPGlobal.aSKIN[stdy.getSkinId()].rMidBtnCol;
	int bcol = SPGlobal.aSKIN[stdy.getSkinId()].rBtmBtnCol;
	
	dPlay=getResources().getDrawable(R.drawable.mpigenplay);
	dPlay.setColorFilter(bcol, PorterDuff.Mode.MULTIPLY);
	
	dPause=getResources().getDrawable(R.drawable.mpigenpause);
	dPause.setColorFilter(bcol, PorterDuff.Mode.MULTIPLY);

	((ImageButton)findViewById(R.id.imgBtnFB)).getDrawable().setColorFilter(bcol, PorterDuff.Mode.MULTIPLY);
	((ImageButton)findViewById(R.id.imgBtnFF)).getDrawable().setColorFilter(bcol, PorterDuff.Mode.MULTIPLY);
	((ImageButton)findViewById(R.id.imgBtnMngr)).getDrawable().setColorFilter(bcol, PorterDuff.Mode.MULTIPLY);

	// PorterDuff DST keeps the icon's own pixels, so these buttons keep their colors, while the
	// MULTIPLY ones take the skin color.
	mSpdUp.getDrawable().setColorFilter(color,PorterDuff.Mode.DST);
	mSpdDn.getDrawable().setColorFilter(color,PorterDuff.Mode.DST);
	
	aHelpIcond[0]= getResources().getDrawable(R.drawable.dhspdup1);
	aHelpIcond[1]= getResources().getDrawable(R.drawable.sspistick);
	((ImageButton)findViewById(R.id.imgBtnStick)).getDrawable().setColorFilter(mcol, PorterDuff.Mode.MULTIPLY);
	aHelpIcond[2]= getResources().getDrawable(R.drawable.sspiab);
	// Three separate drawables are loaded for the three A-B states, and all get the mid color.
	dAB= getResources().getDrawable(R.drawable.sspiab);
	dABa= getResources().getDrawable(R.drawable.sspiab);
	dABab= getResources().getDrawable(R.drawable.sspiab);
	dAB.setColorFilter(mcol, PorterDuff.Mode.MULTIPLY);
	dABa.setColorFilter(mcol, PorterDuff.Mode.MULTIPLY);
	dABab.setColorFilter(mcol, PorterDuff.Mode.MULTIPLY);
	aHelpIcond[3]= getResources().getDrawable(R.drawable.sspifbs);
	((ImageButton)findViewById(R.id.imgBtnFBS)).getDrawable().setColorFilter(mcol, PorterDuff.Mode.MULTIPLY);
	((ImageButton)findViewById(R.id.imgBtnFFS)).getDrawable().setColorFilter(mcol, PorterDuff.Mode.MULTIPLY);
	aHelpIcond[4]= getResources().getDrawable(R.drawable.sspiadds);
	((ImageButton)findViewById(R.id.imgBtnAddStar)).getDrawable().setColorFilter(mcol, PorterDuff.Mode.MULTIPLY);
	aHelpIcond[5]= getResources().getDrawable(R.drawable.nsrpt);
	((ImageButton)findViewById(R.id.imgBtnRpt)).getDrawable().setColorFilter(color,PorterDuff.Mode.DST);
	aHelpIcond[6]= getResources().getDrawable(R.drawable.nsrand);
	((ImageButton)findViewById(R.id.imageButtonRand)).getDrawable().setColorFilter(color,PorterDuff.Mode.DST);
	aHelpIcond[7]= getResources().getDrawable(R.drawable.nseq);
	((ImageButton)findViewById(R.id.imageButtonEq)).getDrawable().setColorFilter(color,PorterDuff.Mode.DST);
	aHelpIcond[8]= getResources().getDrawable(R.drawable.nslist);
	((ImageButton)findViewById(R.id.imageButtonSMI)).getDrawable().setColorFilter(color,PorterDuff.Mode.DST);
	((ImageButton)findViewById(R.id.imageButtonVol)).getDrawable().setColorFilter(color,PorterDuff.Mode.DST);
	aHelpIcond[9]= getResources().getDrawable(R.drawable.nspic);
	((ImageButton)findViewById(R.id.imageButtonPic)).getDrawable().setColorFilter(color,PorterDuff.Mode.DST);
}
}
