package com.cyletra.starplayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.cyletra.global.DisplayManager;
import com.cyletra.global.ISongProgressBar;
import com.cyletra.global.SPGlobal;
import com.cyletra.global.SPUtil;
import com.cyletra.global.Study;
import com.cyletra.starmp.StarEQ;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Activity for the player screen. This method builds the listening-mode controls and wires every
 * button to commands on the bound player service (iSPSvc).
 */
public class StarPlayer extends Activity {

	private Study stdy = Study.getInstance();
	Toast globalTst, windowTst;
	int nSilenceIdx = 1;
	int Language = 0;
	boolean cfgWaveDisp = false;
	DisplayManager mDispIf = new DisplayManager();
	private StarEQ stareq = null;

	/**
	 * One row of the star history list in the history dialog. stardy, mp3 and nPlaySec are passed
	 * unchanged to newPlayCmd when the row is chosen.
	 */
	class DBHistory {
		int key;
		int mp3;
		String mp3Name;
		int nPlaySec;
		int stardy;
		String stardyName;
		String szPlaySec;
	}

	/**
	 * One row of the file history list in the history dialog. Choosing a row with a negative mp3
	 * does nothing, and the dialog stays open.
	 */
	class DBFHistory {
		int key;
		int stardy;
		int mp3;
		long time;
		String name;
		DBFHistory(int _key, int _stardy, int _mp3, long _time, String _name) {
			key = _key;
			stardy = _stardy;
			mp3 = _mp3;
			time = _time;
			name = _name;
		}
	}

	//UI component
	TextView songName, playTime, repeatSong, repeatTime;
	TextView starAB, silenceAB, studyName, textPadLyrics;
	ISongProgressBar commProgBar;
	Drawable dPlay, dPause, dMenu, dMenuA, dAB, dABa, dABab;
	ImageButton shadowBtn = null;
	boolean bShadowPressed = false;
	View[] tabItems;
	int tabColActive, tabColTxt, tabColTxt2;
	boolean bTextByUser = false;
	View tabBtm;
	ImageView abView;
	ListeningProgBar listeningBar;
	ViewPager vp_main = null;
	ImageView menuImg;
	ImageView textPadImg;
	ImageButton textPadBtn;
	ImageButton playBtnView = null;
	ImageButton mSpdDn, mSpdUp;
	View vBtnMain, vPageMain;
	int menuState = 1;
	int starABCount = 0;
	int silenceABCount = 0;

	//Dialog and etc
	ArrayList<DBHistory> aDBHistory = new ArrayList<DBHistory>();
	ArrayList<DBFHistory> aDBFHistory = new ArrayList<DBFHistory>();
	boolean mHistoryStar = true;
	HistoryAdapter adaptHitory  = new HistoryAdapter();
	StdyAdapterT stdyAdapterT = new StdyAdapterT();

	//Service
	private IStarPlayerSvc iSPSvc = null;

	//Copy TodayScreen
	String scanRootFile;
	private MediaScannerConnection.MediaScannerConnectionClient mScanClient;
	private MediaScannerConnection mscToday;
	private int nMediaFileNum = 0;
	private int nCompletedCount = 0;
	ProgressDialog progDialog;
	Handler savingProgHnd;
	Boolean bSaveAndShare = false;
	String todaySaveDirName;

	int nPlayPos = 0;
	/**
	 * Rebuilds the whole screen from setContentView, so every view reference and listener set here
	 * replaces the previous one. It runs again after a history entry is chosen. textPadLyrics,
	 * repeatTime, studyName, songName, playTime, mSpdDn, mSpdUp, textPadBtn, textPadImg,
	 * playBtnView and abView are used here but never looked up here. They must already point at
	 * views of the new layout, or the calls on them below fail.
	 */
	private void initListeningModeControl() {
		LOGE("initListeningModeControl()");

		setContentView(SPGlobal.aSKIN[stdy.getSkinId()].layout);
		initCommonCtrl();
		// Its length sets the number of tab strips. onPageSelected indexes both tabItems and
		// tabString by page position, so the pager must never report a page at or beyond this
		// length.
		final int[] tabString = {
				R.string.main_tab_songs,
				R.string.main_tab_txtpad
		};

		// Only this call checks for a missing service. The listeners below call iSPSvc directly,
		// so they rely on the service being bound before any control is used.
		if(iSPSvc!=null) {
			try {
				iSPSvc.SetCommand(1090, cfgWaveDisp?1:0, null);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		ImageButton abBtn, rptRandBtn, ffsBtn, absBtn, fbsBtn, delStarBtn;

		vp_main = (ViewPager) findViewById(R.id.vp_main);
		// Keeps up to four pages on each side alive, so swiping between them does not destroy and
		// recreate their views.
		vp_main.setOffscreenPageLimit(4);
		vp_main.setAdapter(new CustomPagerAdapter());
		vp_main.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int i, float v, int i1) {
			}

			@Override
			public void onPageSelected(int pos) {
				// Clears every strip first, then highlights only the selected one, so exactly one
				// tab strip is marked at a time.
				for (int tab = 0; tab < tabString.length; tab++) {
					tabItems[tab].setBackgroundColor(Color.TRANSPARENT);
				}
				windowTst.setText(getResources().getString(tabString[pos]));
				windowTst.show();
				tabItems[pos].setBackgroundColor(tabColActive);
			}

			@Override
			public void onPageScrollStateChanged(int i) {
			}
		});

		// Make Tab Items
		LinearLayout tabContainer = (LinearLayout) findViewById(R.id.tabContainer);
		// Width 0 with weight 1 splits the container evenly among the strips. With two tabs each
		// takes half. The same params object is shared by all strips.
		LinearLayout.LayoutParams pm = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
		pm.weight = 1;
		tabItems = new View[tabString.length];
		for (int tab = 0; tab < tabString.length; tab++) {
			tabItems[tab] = new View(this);
			tabItems[tab].setLayoutParams(pm);
			tabContainer.addView(tabItems[tab]);
		}
		// Page 0 is already current on a new adapter, so this does not trigger onPageSelected. The
		// first strip is therefore highlighted by hand below.
		vp_main.setCurrentItem(0);
		tabBtm = findViewById(R.id.tabBtm);

		//Def for UI
		Drawable dStick = getResources().getDrawable(SPGlobal.aSKIN[stdy.getSkinId()].rStick);
		dPlay = getResources().getDrawable(SPGlobal.aSKIN[stdy.getSkinId()].rPlay);
		dPause = getResources().getDrawable(SPGlobal.aSKIN[stdy.getSkinId()].rPause);
		dMenu = getResources().getDrawable(SPGlobal.aSKIN[stdy.getSkinId()].rTxtPad);
		dMenuA = getResources().getDrawable(SPGlobal.aSKIN[stdy.getSkinId()].rTxtPadActive);
		dAB = getResources().getDrawable(SPGlobal.aSKIN[stdy.getSkinId()].rAB);
		dABa = getResources().getDrawable(SPGlobal.aSKIN[stdy.getSkinId()].rABa);
		dABab = getResources().getDrawable(SPGlobal.aSKIN[stdy.getSkinId()].rABab);

		int tabColBkBtn, tabColBadge;

		// Get references to buttons & UI
		menuImg = (ImageView)findViewById(R.id.imageViewMenu);
		repeatSong = (TextView)findViewById(R.id.tvSongRepeat);
		starAB = (TextView)findViewById(R.id.textView1);
		silenceAB = (TextView)findViewById(R.id.textView10);

		int setSKinId = stdy.getSkinId();
		if (SPGlobal.aSKIN[setSKinId].bLand) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		// ARGB: 0x80 alpha leaves the white active-tab colour about half transparent. The gold
		// value is fully opaque and is the same default badge colour used for the other skins.
		tabColActive = 0x80FFFFFF;
		tabColTxt = 0xFFFFFFFF;
		tabColTxt2= 0xFFFFD700;
		tabItems[0].setBackgroundColor(tabColActive);
		tabBtm.setBackgroundColor(tabColActive);
		textPadLyrics.setTextColor(tabColTxt);
		vp_main.setBackgroundColor(Color.TRANSPARENT);

		// Skins 3 to 6 take their colours from the skin table and recolour the generic icons at
		// run time. Every other skin keeps the defaults above and the drawables already loaded
		// from the skin table.
		if ((setSKinId == 3) || (setSKinId == 4) || (setSKinId == 5) || (setSKinId == 6)) {
			int tabColBtn;
			int tabColBack = getResources().getColor(SPGlobal.aSKIN[setSKinId].colGenBack);
			tabColBtn = getResources().getColor(SPGlobal.aSKIN[setSKinId].colGenBtn);
			tabColBkBtn = getResources().getColor(SPGlobal.aSKIN[setSKinId].colGenBtnBack);
			tabColBadge = getResources().getColor(SPGlobal.aSKIN[setSKinId].colGenBadge);
			tabColTxt = getResources().getColor(SPGlobal.aSKIN[setSKinId].colGenTxt);

			// The badge colour is reused for the active tab strip, the bottom strip and the song
			// name, so these three always match.
			tabColActive = tabColBadge;
			tabColTxt2 = tabColBadge;
			tabItems[0].setBackgroundColor(tabColActive);
			tabBtm.setBackgroundColor(tabColActive);
			repeatTime.setTextColor(tabColTxt);
			textPadLyrics.setTextColor(tabColTxt);
			repeatSong.setTextColor(tabColTxt);
			starAB.setTextColor(tabColTxt);
			silenceAB.setTextColor(tabColTxt);
			studyName.setTextColor(tabColTxt);
			songName.setTextColor(tabColTxt2);
			playTime.setTextColor(tabColTxt);

			Drawable dFB = getResources().getDrawable(R.drawable.mpigenfb);
			Drawable dFF = getResources().getDrawable(R.drawable.mpigenff);
			// This local shadows the field dAB. It is copied into the field further down, after
			// the tinted drawable has been set on the views.
			Drawable dAB = getResources().getDrawable(R.drawable.mpigenab);

			// MULTIPLY tints the light parts of the generic icon toward tabColBtn and leaves dark
			// parts dark.
			dFB.setColorFilter(tabColBtn, PorterDuff.Mode.MULTIPLY);
			dFF.setColorFilter(tabColBtn, PorterDuff.Mode.MULTIPLY);
			dAB.setColorFilter(tabColBtn, PorterDuff.Mode.MULTIPLY);

			((ImageView) findViewById(R.id.imageView3)).setImageDrawable(dFB);
			((ImageView) findViewById(R.id.imageView6)).setImageDrawable(dFB);
			((ImageView) findViewById(R.id.imageView15)).setImageDrawable(dFB);
			((ImageView) findViewById(R.id.imageView12)).getDrawable().setColorFilter(tabColBtn, PorterDuff.Mode.MULTIPLY);

			((ImageView) findViewById(R.id.imageView4)).setImageDrawable(dFF);
			((ImageView) findViewById(R.id.imageView7)).setImageDrawable(dFF);
			((ImageView) findViewById(R.id.imageView16)).setImageDrawable(dFF);
			((ImageView) findViewById(R.id.imageView13)).getDrawable().setColorFilter(tabColBtn, PorterDuff.Mode.MULTIPLY);

			// A colour filter is applied only at draw time and does not change bitmap pixels.
			// orgAB is therefore the untinted source for the recoloured A-only and A-B variants.
			Bitmap orgAB = ((BitmapDrawable)dAB.getConstantState().newDrawable()).getBitmap();
			((ImageView) findViewById(R.id.ivAB)).setImageDrawable(dAB);
			((ImageView) findViewById(R.id.imageView8)).setImageDrawable(dAB);
			((ImageView) findViewById(R.id.imageView17)).setImageDrawable(dAB);

			this.dAB = dAB;
			// dABa (badge and button colours) is shown while only point A is set. dABab (badge
			// colour only) is shown once both A and B are set.
			this.dABa = new BitmapDrawable(getResources(), SPUtil.changeColorBlueLR(orgAB, tabColBadge, tabColBtn));
			this.dABab = new BitmapDrawable(getResources(),SPUtil.changeColorBlue(orgAB, tabColBadge));

			Bitmap orgABTxt = ((BitmapDrawable)getResources().getDrawable(R.drawable.mpigenabtxt)).getBitmap();
			((ImageView) findViewById(R.id.imageView42)).setImageBitmap(SPUtil.changeColorBlue(orgABTxt, tabColBadge));

			dPlay.setColorFilter(tabColBtn, PorterDuff.Mode.MULTIPLY);
			((ImageButton)findViewById(R.id.imgBtnPlay)).setImageDrawable(dPlay);
			((ImageView)findViewById(R.id.imageView21)).setImageDrawable(dPlay);
			// Replaces the pause icon from the skin table with the generic one, so it can be
			// tinted to match the play icon.
			dPause = getResources().getDrawable(R.drawable.mpigenpause);
			dPause.setColorFilter(tabColBtn, PorterDuff.Mode.MULTIPLY);

			Bitmap orgMenu;

			orgMenu = ((BitmapDrawable)getResources().getDrawable(R.drawable.mpigenmenu)).getBitmap();

			((ImageView)findViewById(R.id.imageView2)).getDrawable().setColorFilter(tabColBtn, PorterDuff.Mode.MULTIPLY);
			((ImageView)findViewById(R.id.imageViewMenu)).setImageBitmap(SPUtil.changeColorBlue(orgMenu, tabColBtn));
			// Inactive (button colour) and active (badge colour) variants of the menu icon, both
			// built from the same source bitmap.
			dMenu = new BitmapDrawable(getResources(), SPUtil.changeColorBlue(orgMenu, tabColBtn));
			dMenuA = new BitmapDrawable(getResources(), SPUtil.changeColorBlue(orgMenu, tabColBadge));

			((ImageView) findViewById(R.id.imageView9)).getDrawable().setColorFilter(tabColBtn, PorterDuff.Mode.MULTIPLY);
			((ImageView) findViewById(R.id.imageView10)).getDrawable().setColorFilter(tabColBtn, PorterDuff.Mode.MULTIPLY);

			// SD card icons
			((ImageView) findViewById(R.id.imageView11)).setImageBitmap(SPUtil.changeColorBlue(((BitmapDrawable)getResources().getDrawable(R.drawable.mpigensdcard)).getBitmap(), tabColBtn));
			((ImageView) findViewById(R.id.imageView28)).setImageBitmap(SPUtil.changeColorBlue(((BitmapDrawable)getResources().getDrawable(R.drawable.mpigensdcardshare)).getBitmap(), tabColBadge));

			((ImageButton) findViewById(R.id.imgBtnStick)).getDrawable().setColorFilter(tabColBtn, PorterDuff.Mode.MULTIPLY);
			((ImageView) findViewById(R.id.imageView18)).setImageDrawable(getResources().getDrawable(R.drawable.mpigenlstnmgra));
			((ImageView) findViewById(R.id.imageView18)).getDrawable().setColorFilter(tabColBtn, PorterDuff.Mode.MULTIPLY);
			((ImageView) findViewById(R.id.imageView41)).setImageBitmap(SPUtil.changeColorBlue(((BitmapDrawable)getResources().getDrawable(R.drawable.mpigenlist)).getBitmap(), tabColBadge));

			((ImageView) findViewById(R.id.imageView22)).setImageBitmap(SPUtil.changeColorBlue(((BitmapDrawable)getResources().getDrawable(R.drawable.mpigenminiprev)).getBitmap(), tabColBtn));
			((ImageView) findViewById(R.id.imageView23)).setImageBitmap(SPUtil.changeColorBlue(((BitmapDrawable)getResources().getDrawable(R.drawable.mpigenmininext)).getBitmap(), tabColBtn));
			((ImageView) findViewById(R.id.imageView24)).setImageBitmap(SPUtil.changeColorBlue(((BitmapDrawable)getResources().getDrawable(R.drawable.mpigenminidel)).getBitmap(), tabColBtn));
			((ImageView) findViewById(R.id.imageView25)).setImageBitmap(SPUtil.changeColorBlue(((BitmapDrawable)getResources().getDrawable(R.drawable.mpigenminidel)).getBitmap(), tabColBtn));

			SPUtil.changeColorBlue(((BitmapDrawable)getResources().getDrawable(R.drawable.mpigenminiminidel)).getBitmap(), tabColBtn);
			((ImageView) findViewById(R.id.imageView27)).setImageBitmap(SPUtil.changeColorBlue(((BitmapDrawable)getResources().getDrawable(R.drawable.mpigenminipch)).getBitmap(), tabColBtn));
			((ImageView) findViewById(R.id.imageView55)).setImageBitmap(SPUtil.changeColorBlue(((BitmapDrawable)getResources().getDrawable(R.drawable.mpigenminipch)).getBitmap(), tabColBtn));

			((ImageView) findViewById(R.id.imageView5)).getDrawable().setColorFilter(tabColBtn, PorterDuff.Mode.MULTIPLY);
			((ImageView) findViewById(R.id.imageView14)).setImageBitmap(SPUtil.changeColorBlue(((BitmapDrawable)getResources().getDrawable(R.drawable.mpigenstarbadge)).getBitmap(), tabColBadge));
			((ImageView) findViewById(R.id.imageView26)).setImageBitmap(SPUtil.changeColorBlue(((BitmapDrawable)getResources().getDrawable(R.drawable.mpigenstarbadge)).getBitmap(), tabColBadge));
			((ImageView) findViewById(R.id.imageView29)).setImageBitmap(SPUtil.changeColorBlue(((BitmapDrawable)getResources().getDrawable(R.drawable.mpigenstarbadge)).getBitmap(), tabColBadge));
			((ImageView) findViewById(R.id.imageView33)).setImageBitmap(SPUtil.changeColorBlue(((BitmapDrawable)getResources().getDrawable(R.drawable.mpigenstarbadge)).getBitmap(), tabColBadge));
			((ImageView) findViewById(R.id.ImageView01)).setImageBitmap(SPUtil.changeColorBlue(((BitmapDrawable)getResources().getDrawable(R.drawable.mpigenstarbadge)).getBitmap(), tabColBadge));
			((ImageView) findViewById(R.id.imageView30)).setImageBitmap(SPUtil.changeColorBlue(((BitmapDrawable)getResources().getDrawable(R.drawable.mpigenwave)).getBitmap(), tabColBadge));
			((ImageView) findViewById(R.id.imageView31)).setImageBitmap(SPUtil.changeColorBlue(((BitmapDrawable)getResources().getDrawable(R.drawable.mpigenwave)).getBitmap(), tabColBadge));
			((ImageView) findViewById(R.id.imageView32)).setImageBitmap(SPUtil.changeColorBlue(((BitmapDrawable)getResources().getDrawable(R.drawable.mpigenwave)).getBitmap(), tabColBadge));
			((ImageView) findViewById(R.id.imageView34)).setImageBitmap(SPUtil.changeColorBlue(((BitmapDrawable)getResources().getDrawable(R.drawable.mpigenshd)).getBitmap(), tabColBadge));

			((ImageView) findViewById(R.id.imageView39)).setImageBitmap(SPUtil.changeColorBlue(((BitmapDrawable)getResources().getDrawable(R.drawable.mpigenminipchsm)).getBitmap(), tabColBadge));
			((ImageView) findViewById(R.id.imageView56)).setImageBitmap(SPUtil.changeColorBlue(((BitmapDrawable)getResources().getDrawable(R.drawable.mpigenminipchsm)).getBitmap(), tabColBadge));

			((ImageView) findViewById(R.id.imageView35)).setImageBitmap(SPUtil.changeColorBlue(((BitmapDrawable)getResources().getDrawable(R.drawable.mpigenspddn)).getBitmap(), tabColBadge));
			((ImageView) findViewById(R.id.imageView36)).setImageBitmap(SPUtil.changeColorBlue(((BitmapDrawable)getResources().getDrawable(R.drawable.mpigenspdup)).getBitmap(), tabColBadge));

			((ImageButton) findViewById(R.id.imgBtnEq)).setImageBitmap(SPUtil.changeColorBlue(((BitmapDrawable)getResources().getDrawable(R.drawable.nseq2)).getBitmap(), tabColBadge));

			// The recoloured stick must replace dStick before ListeningProgBar is created, because
			// the bar receives dStick in its constructor.
			Bitmap orgStick = ((BitmapDrawable)getResources().getDrawable(R.drawable.mpigenstick)).getBitmap();
			dStick = new BitmapDrawable(getResources(), SPUtil.changeColorBlue(orgStick, tabColBtn));

			((LinearLayout) findViewById(R.id.linearLayout2)).setBackgroundColor(tabColBkBtn);

			((ImageButton) findViewById(R.id.imgBtnPlay)).setBackgroundResource(SPGlobal.aSKIN[setSKinId].rBtnBack);
			((ImageButton) findViewById(R.id.imgBtnStick)).setBackgroundResource(SPGlobal.aSKIN[setSKinId].rBtnBack);
			((ImageButton) findViewById(R.id.imgBtnMenu)).setBackgroundResource(SPGlobal.aSKIN[setSKinId].rBtnBack);
			((ImageButton) findViewById(R.id.imgBtnRptRand)).setBackgroundResource(SPGlobal.aSKIN[setSKinId].rBtnBack);
			((ImageButton) findViewById(R.id.imgBtnMngr)).setBackgroundResource(SPGlobal.aSKIN[setSKinId].rBtnBack);
			((ImageButton) findViewById(R.id.imgBtnFB)).setBackgroundResource(SPGlobal.aSKIN[setSKinId].rBtnBack);
			((ImageButton) findViewById(R.id.imgBtnFF)).setBackgroundResource(SPGlobal.aSKIN[setSKinId].rBtnBack);
			((ImageButton) findViewById(R.id.imgBtnAB)).setBackgroundResource(SPGlobal.aSKIN[setSKinId].rBtnBack);
			((ImageButton) findViewById(R.id.imgBtnFBS)).setBackgroundResource(SPGlobal.aSKIN[setSKinId].rBtnBack);
			((ImageButton) findViewById(R.id.imgBtnFFS)).setBackgroundResource(SPGlobal.aSKIN[setSKinId].rBtnBack);
			((ImageButton) findViewById(R.id.imgBtnABS)).setBackgroundResource(SPGlobal.aSKIN[setSKinId].rBtnBack);
			((ImageButton) findViewById(R.id.imgBtnFFSL)).setBackgroundResource(SPGlobal.aSKIN[setSKinId].rBtnBack);
			((ImageButton) findViewById(R.id.imgBtnFBSL)).setBackgroundResource(SPGlobal.aSKIN[setSKinId].rBtnBack);
			((ImageButton) findViewById(R.id.imgBtnABSL)).setBackgroundResource(SPGlobal.aSKIN[setSKinId].rBtnBack);
			((ImageButton) findViewById(R.id.imgBtnShd)).setBackgroundResource(SPGlobal.aSKIN[setSKinId].rBtnBack);
			((ImageButton) findViewById(R.id.imgBtnAddStar)).setBackgroundResource(SPGlobal.aSKIN[setSKinId].rBtnBack);
			((ImageButton) findViewById(R.id.imgBtnDelStar)).setBackgroundResource(SPGlobal.aSKIN[setSKinId].rBtnBack);
			((ImageButton) findViewById(R.id.imgBtnSave)).setBackgroundResource(SPGlobal.aSKIN[setSKinId].rBtnBack);
			mSpdDn.setBackgroundResource(SPGlobal.aSKIN[setSKinId].rBtnBack);
			mSpdUp.setBackgroundResource(SPGlobal.aSKIN[setSKinId].rBtnBack);
			((ImageButton) findViewById(R.id.imgBtnEq)).setBackgroundResource(SPGlobal.aSKIN[setSKinId].rBtnBack);
		}
		else {
			// Non-generic skins take the bar background from the skin's iconcolor and always use
			// the fixed gold badge colour.
			tabColBkBtn = SPGlobal.aSKIN[setSKinId].iconcolor;
			tabColBadge = 0xFFFFD700;
		}
		// 90% of the screen width. Multiplying before dividing keeps precision: 725 px gives
		// 725*9/10 = 652, while 725/10*9 would give 648.
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		@SuppressWarnings("deprecation")
		int nWidth = wm.getDefaultDisplay().getWidth()*9/10;
		DisplayMetrics dmtrx = this.getResources().getDisplayMetrics();
		// 48 dp converted to pixels and rounded to nearest. At density 1.5 this is 72.0 + 0.5,
		// which gives 72. At density 1.33 it is 63.84 + 0.5, which gives 64.
		int nHeight = (int) (48.0f * dmtrx.density + 0.5f);
		listeningBar = new ListeningProgBar(this, dStick, tabColBadge, tabColBkBtn, nWidth, nHeight,
				SPGlobal.CFG_SL_DUR_DB_2_SPD_MAP[nSilenceIdx]);
		listeningBar.setOnPositionChangeListener(new ListeningProgBar.OnSeekPositionChangeListener() {
			@Override
			public void OnSeekPositionChanged(int nNewPos) {
				try {
					LOGE("OnSeekPositionChanged:" + nNewPos + " state:" + stdy.getCurState());
					// The seek command depends on the play state: state 1 sends 109, and any other
					// state sends 203.
					if (stdy.getCurState() == 1)
						iSPSvc.SetCommand(109, nNewPos, null);
					else
						iSPSvc.SetCommand(203, nNewPos, null);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		});
		// Star points are added and deleted through this interface reference, which is the same
		// object as listeningBar.
		commProgBar = listeningBar;
		FrameLayout frameLayout2 = (FrameLayout) findViewById(R.id.frameLayout2);
		frameLayout2.addView(listeningBar);

		abBtn = (ImageButton) findViewById(R.id.imgBtnAB);
		abBtn.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v)
			{
				// Ignored in state 0, and also while a star or silence A-B repeat count is
				// running.
				if(stdy.getCurState() == 0) return;
				if ((starABCount > 0) || (silenceABCount > 0))
					return;
				try {
					// The service returns the position at which the star was set. That position,
					// not the touch position, is drawn on the bar. The gap depends on whether the
					// state is 1.
					int nPos = iSPSvc.SetCommand(104, stareq.getTouchGap(stdy.getCurState() == 1), null);
					commProgBar.addStarPoint(nPos, true);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		});

		abBtn.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				try {
					// Long press sends 104 with argument 3. A result of 0 hides the song-repeat
					// indicator, and any other result shows it.
					int resultVal = iSPSvc.SetCommand(104, 3, null);
					LOGE("AB Button Long Clicked:" + resultVal);
					if (resultVal == 0) {
						repeatSong.setVisibility(View.INVISIBLE);
					} else {
						repeatSong.setVisibility(View.VISIBLE);
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				return true;
			}
		});

		rptRandBtn = (ImageButton) findViewById(R.id.imgBtnRptRand);
		rptRandBtn.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				try {
					// The next mode is chosen from the current repeat flags, checking song repeat
					// before listen repeat. In the song-repeat case two commands are sent, in this
					// order.
					if (stdy.songRepeat > 0) {
						iSPSvc.SetCommand(1003, 0, null);
						iSPSvc.SetCommand(1000, 0, null);
					} else if (stdy.listenRepeat > 0) {
						iSPSvc.SetCommand(1001, 0, null);
					} else {
						iSPSvc.SetCommand(1002, 0, null);
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		});
		rptRandBtn.setOnLongClickListener(new Button.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// Shuffles the list, then refreshes the adapter so the visible list shows the new
				// order.
				stdy.setRand();
				stdyAdapterT.notifyDataSetChanged();
				globalTst.setText("List is Shuffled.");
				globalTst.show();
				return true;
			}
		});

		fbsBtn = (ImageButton)findViewById(R.id.imgBtnFBS);
		fbsBtn.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v)
			{
				LOGE("FFS Button Clicked");
				if(stdy.getCurState() == 0) return;

				try {
					// After the command, the position is read back so the time label updates at
					// once instead of waiting for the next position callback.
					iSPSvc.SetCommand(105, 0, null);
					songName.setText(stdy.getSongName());

					int nPos = iSPSvc.GetValue(101);
					// Milliseconds to mm:ss. For example, 125400 ms gives 125 s, which is 2 min 5
					// s and shows as "02:05". The bracket shows a one-based song index, such as
					// "[3/10]".
					int nSec = nPos/1000;
					int nMin = nSec/60;
					nSec = nSec%60;

					playTime.setText(String.format("%02d:%02d",nMin,nSec) + "/" + SPUtil.getMMSS(stdy.getPlayTime(stdy.getCurSongIndex()))
							+ "[" + (stdy.getCurSongIndex()+1) + "/" + stdy.getSongCount() + "]");

				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		});

		fbsBtn.setOnLongClickListener(new Button.OnLongClickListener()
		{
			public boolean onLongClick(View v)
			{
				LOGE("CMD_PREVSONG onClick ");
				try {
					iSPSvc.SetCommand(1010, 0, null);
				} catch (RemoteException e) {
					e.printStackTrace();
				}				
				return true;
			}
		});

		ffsBtn = (ImageButton)findViewById(R.id.imgBtnFFS);
		ffsBtn.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v)
			{
				LOGE("FBS Button Clicked");
				if(stdy.getCurState() == 0) return;

				try {
					iSPSvc.SetCommand(106, 0, null);
					songName.setText(stdy.getSongName());

					int nPos = iSPSvc.GetValue(101);
					int nSec = nPos/1000;
					int nMin = nSec/60;
					nSec = nSec%60;

					playTime.setText(String.format("%02d:%02d",nMin,nSec) + "/" + SPUtil.getMMSS(stdy.getPlayTime(stdy.getCurSongIndex()))
							+ "[" + (stdy.getCurSongIndex()+1) + "/" + stdy.getSongCount() + "]");

				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		});

		ffsBtn.setOnLongClickListener(new Button.OnLongClickListener()
		{
			public boolean onLongClick(View v)
			{				
				LOGE("CMD_NEXTSONG onClick ");
				try {
					iSPSvc.SetCommand(1011, 0, null);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				return true;
			}
		});

		absBtn = (ImageButton)findViewById(R.id.imgBtnABS);
		absBtn.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v)
			{
				LOGE("STAR AB Button Clicked:" + starABCount);
				if(stdy.getCurState() == 0) return;

				try {
					iSPSvc.SetCommand(107, 0, null);
					// The count is always taken from the service after the command, never computed
					// here. A failed call leaves the previous value.
					starABCount = iSPSvc.GetValue(102);
				} catch (RemoteException e) {
					e.printStackTrace();
				}

				// Counts of 10000 or more show as "∞", positive counts show as digits, and 0 or
				// less clears the label.
				if(starABCount>=10000)
					starAB.setText("∞");
				else if(starABCount>0)
					starAB.setText("" + starABCount);
				else
					starAB.setText("");
			}
		});

		absBtn.setOnLongClickListener(new Button.OnLongClickListener()
		{
			public boolean onLongClick(View v)
			{
				LOGE("STAR AB Button Long Clicked");
				if(stdy.getCurState() == 0) return true;

				try {
					iSPSvc.SetCommand(108, 0, null);
					starABCount = iSPSvc.GetValue(102);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				return true;
			}
		});

		ImageButton absBtnSl = (ImageButton)findViewById(R.id.imgBtnABSL);
		absBtnSl.setOnClickListener(new Button.OnClickListener()
		{
			public void onClick(View v)
			{
				LOGE("Silence AB Button Clicked:" + silenceABCount);
				if (stdy.getCurState() == 0) return;

				// Silence commands need a file type that SPUtil.isAnalSupporting accepts. They are
				// also refused while nSilenceIdx is 0.
				if (!SPUtil.isAnalSupporting(stdy.getPath())) {
					globalTst.setText(R.string.alert_unsupportedtype);
					globalTst.show();
					return;
				}

				if (nSilenceIdx == 0) {
					globalTst.setText(R.string.tst_sl_anal_off);
					globalTst.show();
				} else {
					try {
						// The count and label are refreshed only when the command returns a
						// positive value.
						if (iSPSvc.SetCommand(114, 0, null) > 0) {
							silenceABCount = iSPSvc.GetValue(104);
							if (silenceABCount >= 10000)
								silenceAB.setText("∞");
							else if (silenceABCount > 0)
								silenceAB.setText("" + silenceABCount);
							else
								silenceAB.setText("");
						}
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			}
		});

		absBtnSl.setOnLongClickListener(new Button.OnLongClickListener()
		{
			public boolean onLongClick(View v)
			{
				LOGE("SILENCE AB Button Long Clicked");
				if(stdy.getCurState() == 0) return true;

				try {
					iSPSvc.SetCommand(115, 0, null);
					silenceABCount = iSPSvc.GetValue(104);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				return true;
			}
		});
		
		((ImageButton)findViewById(R.id.imgBtnEq)).setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				showPopup(v);
			}
		});

		delStarBtn = (ImageButton)findViewById(R.id.imgBtnDelStar);
		delStarBtn.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				LOGE("BSD Button Clicked");
				if (stdy.getCurState() == 0) return;
				try {
					int nCurPos = iSPSvc.GetValue(101);
					// Removes the next star after the current position and returns its position.
					// The bar is always asked to delete it, but the database row is deleted only
					// for a positive position. The row is matched on both position and the current
					// song key.
					int nStarPos = stdy.delNextStarPos(nCurPos);

					int nDelCount = 0;
					commProgBar.delStarPoint(nStarPos);
					if (nStarPos > 0) {
						SQLiteDatabase database = openOrCreateDatabase("stardylist.db",MODE_PRIVATE, null);
						nDelCount = database.delete("starpos", "starpos=" + nStarPos + " and mp3key=" + stdy.getSongId(stdy.getCurSongIndex()), null);
						database.close();
					}
					LOGE("BSD curpos:" + nCurPos + " starpos:" + nStarPos + " delcount:" + nDelCount);

				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		});

		delStarBtn.setOnLongClickListener(new Button.OnLongClickListener()
		{
			public boolean onLongClick(View v)
			{
				LOGE("FSD Button Clicked");
				if (stdy.getCurState() == 0) return true;

				try {
					int nCurPos = iSPSvc.GetValue(101);
					// Long press removes the star before the current position instead of the one
					// after it.
					int nStarPos = stdy.delPrevStarPos(nCurPos);
					int nDelCount = 0;

					commProgBar.delStarPoint(nStarPos);
					if (nStarPos > 0) {
						SQLiteDatabase database = openOrCreateDatabase("stardylist.db", MODE_PRIVATE, null);
						nDelCount = database.delete("starpos", "starpos=" + nStarPos + " and mp3key=" + stdy.getSongId(stdy.getCurSongIndex()), null);
						database.close();
					}
					LOGE("BSD curpos:" + nCurPos + " starpos:" + nStarPos + " delcount:" + nDelCount);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				return true;
			}
		});

		shadowBtn = (ImageButton)findViewById(R.id.imgBtnShd);
		// The shadow action lasts while the finger is held. 1060 is sent on entering the button
		// area and 1061 on release or leaving it. bShadowPressed makes sure each is sent once per
		// press.
		findViewById(R.id.linearLayout12).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				final Rect outRect = new Rect();

				shadowBtn.getDrawingRect(outRect);
				switch(event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						if(outRect.contains((int)event.getX(), (int)event.getY())) {
							if (!bShadowPressed) {
								try {
									iSPSvc.SetCommand(1060, 0, null);
								} catch (RemoteException e) {
									e.printStackTrace();
								}
								shadowBtn.setPressed(true);
								bShadowPressed = true;
							}
						}
						break;
					case MotionEvent.ACTION_UP:
						if (bShadowPressed) {
							try {
								iSPSvc.SetCommand(1061, 0, null);
							} catch (RemoteException e) {
								e.printStackTrace();
							}
							shadowBtn.setPressed(false);
							bShadowPressed = false;
						}
						break;
					case MotionEvent.ACTION_MOVE:
						if(outRect.contains((int)event.getX(), (int)event.getY())) {
							if (!bShadowPressed) {
								try {
									iSPSvc.SetCommand(1060, 0, null);
								} catch (RemoteException e) {
									e.printStackTrace();
								}
								shadowBtn.setPressed(true);
								bShadowPressed = true;
							}
						}
						else {
							if (bShadowPressed) {
								try {
									iSPSvc.SetCommand(1061, 0, null);
								} catch (RemoteException e) {
									e.printStackTrace();
								}
								shadowBtn.setPressed(false);
								bShadowPressed = false;
							}
						}
						break;
				}
				// Returning true claims the gesture, so MOVE and UP events keep arriving after
				// DOWN.
				return true;
			}
		});

		((ImageButton)findViewById(R.id.imgBtnMngr)).setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				// Request code 1 is the list manager. The lyrics list uses 2.
				startActivityForResult(new Intent(StarPlayer.this, StarListManager.class), 1);
			}
		});

		// 1: show the saving progress, 0: saving finished (optionally share the file)
		savingProgHnd = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				LOGE("Dialog handleMessage:" + msg.what);
				switch (msg.what) {
					case 0:
						globalTst.setText(getResources().getString(R.string.tst_saved));
						globalTst.show();
						progDialog.dismiss();
						if (bSaveAndShare) {
							Intent shareIntent = new Intent("android.intent.action.SEND");
							shareIntent.setType("audio/*");
							shareIntent.putExtra("android.intent.extra.STREAM", Uri.parse("file:///" + scanRootFile));
							startActivity(Intent.createChooser(shareIntent, "Share Sound File"));
							bSaveAndShare = false;
						}
						break;
					case 1:
						progDialog = ProgressDialog.show(StarPlayer.this, "",
								getResources().getString(R.string.prog_saving), true, false);
						break;
				}
			}
		};

		ImageButton imgBtnSave = (ImageButton)findViewById(R.id.imgBtnSave);
		imgBtnSave.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v)
			{		
				// History dialog. mHistoryStar chooses between the star list and the file list
				// that share one adapter.
				final AlertDialog dialog;
				mHistoryStar = true;
				// Fills both history lists before the adapter is attached to the dialog.
				genHistoryList();
				AlertDialog.Builder builder = new AlertDialog.Builder(StarPlayer.this)
						.setTitle(R.string.menu_history_star)
						.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						})
						.setPositiveButton(R.string.menu_history_file, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								mHistoryStar = false;
								adaptHitory.notifyDataSetChanged();
							}
						})
						.setSingleChoiceItems(adaptHitory, 0, new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								if (mHistoryStar) {
									Log.i("StarPlayer", "IDX:" + which + "Status:" + stdy.getCurState());

									if (aDBHistory.size() > 0) {
										DBHistory uriTmp = aDBHistory.get(which);
										int stardy = stdy.getRowId();
										// Before moving to a different study, a resume point is
										// saved for the current one. State 3, or being within 5 s
										// of the end of the last song, clears it (stdycfg1 -1,
										// stdycfg2 0). For example, with a length of 180000 and
										// nPlayPos 176000, 181000 >= 180000, so it is cleared.
										// Otherwise the current song id and position are stored.
										// Nothing is saved in state 0.
										if (uriTmp.stardy != stardy) {
											SQLiteDatabase database = openOrCreateDatabase("stardylist.db", MODE_PRIVATE, null);
											if (stdy.getCurState() != 0) {
												if (stdy.getCurState() == 3) {
													ContentValues value = new ContentValues();
													value.put("stdycfg1", -1);
													value.put("stdycfg2", 0);
													database.update("stardyname", value, ("id="+stdy.getRowId()), null);
												}
												else if ((stdy.getCurSongIndex() == stdy.getSongCount() - 1)
														&& ((nPlayPos + 5000) >= stdy.getPlayTime())) {
													ContentValues value = new ContentValues();
													value.put("stdycfg1", -1);
													value.put("stdycfg2", 0);
													int nRes = database.update("stardyname", value, ("id="+stdy.getRowId()), null);
													Log.e("StarPlayer", "SAVE CNT 0:" + nRes);
												}
												else {
													ContentValues value = new ContentValues();
													value.put("stdycfg1", stdy.getSongId(stdy.getCurSongIndex()));
													value.put("stdycfg2", nPlayPos);
													int nRes = database.update("stardyname", value, ("id=" + stdy.getRowId()), null);
													Log.e("StarPlayer", "SAVE CNT 1:" + nRes + " " + stdy.getSongId(stdy.getCurSongIndex()) + " " + nPlayPos);
												}
											}
											database.close();
										}
										// The chosen study may use another skin. The theme is set
										// first so the layout inflates with it, and the UI is then
										// rebuilt according to the skin category.
										newPlayCmd(uriTmp.stardy, uriTmp.mp3, uriTmp.nPlaySec, 0);
										setTheme(SPGlobal.aSKIN[stdy.getSkinId()].theme);
										if (SPGlobal.aSKIN[stdy.getSkinId()].category == 1) {
											initMusicModeControl();
											updateMusicUI();
										}
										else {
											initListeningModeControl();
											refreshWholeListeningUI();
										}
									}
								}
								else {
									if (aDBFHistory.size() > 0) {
										DBFHistory uriTmp = aDBFHistory.get(which);
										// Returns before dismiss, so the dialog stays open for
										// these entries.
										if (uriTmp.mp3 < 0)
											return;
										int stardy = stdy.getRowId();
										if (uriTmp.stardy != stardy) {
											SQLiteDatabase database = openOrCreateDatabase("stardylist.db", MODE_PRIVATE, null);
											if (stdy.getCurState() != 0) {
												if (stdy.getCurState() == 3) {
													ContentValues value = new ContentValues();
													value.put("stdycfg1", -1);
													value.put("stdycfg2", 0);
													database.update("stardyname", value, ("id="+stdy.getRowId()), null);
												}
												else if ((stdy.getCurSongIndex() == stdy.getSongCount() - 1)
														&& ((nPlayPos + 5000) >= stdy.getPlayTime())) {
													ContentValues value = new ContentValues();
													value.put("stdycfg1", -1);
													value.put("stdycfg2", 0);
													int nRes = database.update("stardyname", value, ("id="+stdy.getRowId()), null);
													Log.e("StarPlayer", "SAVE CNT 0:" + nRes);
												}
												else {
													ContentValues value = new ContentValues();
													value.put("stdycfg1", stdy.getSongId(stdy.getCurSongIndex()));
													value.put("stdycfg2", nPlayPos);
													int nRes = database.update("stardyname", value, ("id=" + stdy.getRowId()), null);
													Log.e("StarPlayer", "SAVE CNT 1:" + nRes + " " + stdy.getSongId(stdy.getCurSongIndex()) + " " + nPlayPos);
												}
											}
											database.close();
										}
										// File history always starts at position 0, unlike star
										// history, which uses the stored nPlaySec.
										newPlayCmd(uriTmp.stardy, uriTmp.mp3, 0, 0);
										setTheme(SPGlobal.aSKIN[stdy.getSkinId()].theme);
										if (SPGlobal.aSKIN[stdy.getSkinId()].category == 1) {
											initMusicModeControl();
											updateMusicUI();
										}
										else {
											initListeningModeControl();
											refreshWholeListeningUI();
										}
									}
								}
								dialog.dismiss();
							}
						});


				dialog = builder.create();
				dialog.getListView().setDivider(new ColorDrawable(getResources().getColor(R.color.gcol_grey_a)));
				dialog.getListView().setDividerHeight(2);
				dialog.show();
				// After show(), the positive button's click listener is replaced. The click then
				// only toggles between the two lists and their titles, and the dialog does not
				// close as it normally would.
				final Button theButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
				theButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (mHistoryStar) {
							mHistoryStar = false;
							adaptHitory.notifyDataSetChanged();
							dialog.setTitle(R.string.menu_history_file);
							theButton.setText(R.string.menu_history_star);
						}
						else {
							mHistoryStar = true;
							adaptHitory.notifyDataSetChanged();
							dialog.setTitle(R.string.menu_history_star);
							theButton.setText(R.string.menu_history_file);
						}
					}
				});
			}
		});

		vBtnMain = findViewById(R.id.linearLayoutBtnMain);
		vPageMain = findViewById(R.id.linearPageMain);

		// Starts with the button panel shown and the page panel hidden. The menu button switches
		// between these two states.
		menuState = 1;
		textPadBtn.setBackgroundResource(android.R.drawable.ic_input_add);
		vPageMain.setVisibility(View.INVISIBLE);
		textPadBtn.setVisibility(View.INVISIBLE);
		vBtnMain.setVisibility(View.VISIBLE);

		ImageButton imgBtnMenu = (ImageButton) findViewById(R.id.imgBtnMenu);
		imgBtnMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {				
				if (menuState == 0) {
					menuState = 1;
					vPageMain.setVisibility(View.INVISIBLE);
					textPadBtn.setVisibility(View.INVISIBLE);
					vBtnMain.setVisibility(View.VISIBLE);
				} else if (menuState == 1) {
					menuState = 0;
					vBtnMain.setVisibility(View.INVISIBLE);
					textPadBtn.setVisibility(View.VISIBLE);
					vPageMain.setVisibility(View.VISIBLE);

					String str;
					// File lyrics load only when the user has not chosen text and the list is not
					// empty. A null result leaves the pad as it was. On success the pager jumps to
					// the last tab.
					if(!bTextByUser && stdy.getSongCount() > 0) {
						str = getLyricsFromMP3(stdy.getPath());
						if (str != null) {
							textPadLyrics.setText(str);
							vp_main.setCurrentItem(tabString.length - 1);
						}
					}

					stdyAdapterT.notifyDataSetChanged();
				}
			}
		});

		textPadBtn.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each press does one step: clear the text, then hide the image, then open the
				// lyrics list (request 2).
				if (textPadLyrics.getText().length() > 0) {
					updateTextPad("");
					bTextByUser = false;
					textPadBtn.setBackgroundResource(
							android.R.drawable.ic_input_add);
				} else if (textPadImg.getVisibility() != View.GONE) {
					textPadImg.setVisibility(View.GONE);
					bTextByUser = false;
					textPadBtn.setBackgroundResource(
							android.R.drawable.ic_input_add);
				} else {
					Intent loadIntent = new Intent(StarPlayer.this, LyricsListManager.class);
					startActivityForResult(loadIntent, 2);
				}
			}
		});

		((ImageButton)findViewById(R.id.imgBtnFBSL)).setOnClickListener(new Button.OnClickListener()
		{
			public void onClick(View v)
			{
				LOGE("FF SL");
				if(stdy.getCurState() == 0) return;

				if(!SPUtil.isAnalSupporting(stdy.getPath())) {
					globalTst.setText(R.string.alert_unsupportedtype);
					globalTst.show();
					return;
				}

				if(nSilenceIdx == 0) {
					globalTst.setText(R.string.tst_sl_anal_off);
					globalTst.show();
				}
				else {
					try {
						iSPSvc.SetCommand(110, 0, null);				

						int nPos = iSPSvc.GetValue(101);
						int nSec = nPos/1000;
						int nMin = nSec/60;
						nSec = nSec%60;

						playTime.setText(String.format("%02d:%02d",nMin,nSec) + "/" + SPUtil.getMMSS(stdy.getPlayTime(stdy.getCurSongIndex()))
								+ "[" + (stdy.getCurSongIndex()+1) + "/" + stdy.getSongCount() + "]");
					} catch (RemoteException e) {
						e.printStackTrace();
					}				
				}
			}
		});

		((ImageButton)findViewById(R.id.imgBtnFFSL)).setOnClickListener(new Button.OnClickListener()
		{
			public void onClick(View v)
			{
				if(stdy.getCurState() == 0) return;

				if(!SPUtil.isAnalSupporting(stdy.getPath())) {
					globalTst.setText(R.string.alert_unsupportedtype);
					globalTst.show();
					return;
				}

				if(nSilenceIdx == 0) {
					globalTst.setText(R.string.tst_sl_anal_off);
					globalTst.show();
				}
				else {
					try {
						iSPSvc.SetCommand(111, 0, null);				

						int nPos = iSPSvc.GetValue(101);
						int nSec = nPos/1000;
						int nMin = nSec/60;
						nSec = nSec%60;

						playTime.setText(String.format("%02d:%02d",nMin,nSec) + "/" + SPUtil.getMMSS(stdy.getPlayTime(stdy.getCurSongIndex()))
								+ "[" + (stdy.getCurSongIndex()+1) + "/" + stdy.getSongCount() + "]");
					} catch (RemoteException e) {
						e.printStackTrace();
					}				
				}
			}
		});

		mScanClient = new MediaScannerConnection.MediaScannerConnectionClient() {
			@Override
			public void onMediaScannerConnected() {
				LOGE("onMediaScannerConnected:" + scanRootFile);
				File pFileRoot = new File(scanRootFile);			
				ArrayList<File> linkAllFiles;

				// A plain file is scanned alone, while a directory scans every file listed under
				// it. The total is recorded before any scan starts, so the completion count is
				// compared against the full total.
				if(pFileRoot.isDirectory()) {
					linkAllFiles = listAllFiles(pFileRoot);
				}
				else {
					linkAllFiles = new ArrayList<File>();
					linkAllFiles.add(pFileRoot);
				}

				nMediaFileNum = linkAllFiles.size();
				nCompletedCount = 0;
				for (int n = 0; n < linkAllFiles.size(); n++) {
					LOGE("Scanner:" + linkAllFiles.get(n).getAbsolutePath());
					mscToday.scanFile(linkAllFiles.get(n).getAbsolutePath(), null);
				}
			}

			@Override
			public void onScanCompleted(String path, Uri uri) {
				LOGE("onScanCompleted(" + path + ", " + uri.toString() + ")");
				nCompletedCount += 1;
				// Disconnects only after every requested file has reported completion.
				if(nMediaFileNum == nCompletedCount) {
					LOGE("MediaServiceDisconnected");
					mscToday.disconnect();
				}
			}
		};
		
		// Folder name for the current day. Languages 1 and 2 use month and day as four digits in
		// the default locale. Others use a two-digit day followed by the English month
		// abbreviation. The name is fixed when this method runs.
		if (Language == 1 || Language == 2)
			todaySaveDirName = SDCard.getMicroSDCardDirectory() + "/StarPlayer/" + new SimpleDateFormat("MMdd").format(new Date());
		else
			todaySaveDirName = SDCard.getMicroSDCardDirectory() + "/StarPlayer/" + new SimpleDateFormat("ddMMM", Locale.US).format(new Date());
		// The scanner client calls scanFile and disconnect on mscToday, so mscToday must be
		// assigned before the connection is opened.
		mscToday = new MediaScannerConnection(this, mScanClient);

		// Display manager callbacks for direct UI updates
		mDispIf.setSongChangeIfListener(new DisplayManager.OnSongChangeIfListener() {
			@Override
			public void onSongChanged(int nSongType, int nSongIndex) {
				mDispIf.refreshScreen(0);
			}
		});
		mDispIf.setPlayStatusChangeIfListener(new DisplayManager.OnPlayStatusChangeIfListener() {
			@Override
			public void onPlayStatusChanged(int nStatusType, int nVal) {
				// A value of 1 shows the pause icon, and any other value shows play.
				if (nVal == 1) {
					playBtnView.setImageDrawable(dPause);
				}
				else {
					playBtnView.setImageDrawable(dPlay);
				}
			}
		});
		mDispIf.setRepeatStatusChangeIfListener(new DisplayManager.OnRepeatStatusChangeListener() {
			@Override
			public void onRepeatStatusChanged(int nReType, int nReValue) {
				switch(nReType) {
					case 10:
					case 11:
						// Listen repeat takes priority over song repeat: "A", then "1", otherwise
						// a blank.
						if(stdy.listenRepeat>0) {
							repeatSong.setText("A");
						}
						else if(stdy.songRepeat>0) {
							repeatSong.setText("1");
						}
						else {
							repeatSong.setText(" ");
						}
						break;
					case 12:
						// -1 marks an unset end for the bar. B set shows the full range, A alone
						// shows an open range, and neither clears it.
						if (stdy.abB > 0) {
							abView.setImageDrawable(dABab);
							repeatTime.setText(SPUtil.getMMSS(stdy.abA) + "-" + SPUtil.getMMSS(stdy.abB));
							listeningBar.setRepeat(stdy.abA, stdy.abB);
						}
						else if (stdy.abA > 0) {
							abView.setImageDrawable(dABa);
							repeatTime.setText(SPUtil.getMMSS(stdy.abA) + "-");
							listeningBar.setRepeat(stdy.abA, -1);
						}
						else {
							abView.setImageDrawable(dAB);
							repeatTime.setText("");
							listeningBar.setRepeat(-1, -1);
						}
						break;
					case 13:
						if(nReValue>=10000)
							starAB.setText("∞");
						else if(nReValue>0)
							starAB.setText(""+nReValue);
						else
							starAB.setText("");

						starABCount = nReValue;
						// The range is cleared only if the silence count is also 0, so ending star
						// repeat does not erase an active silence range.
						if (stdy.starB > 0) {
							repeatTime.setText(SPUtil.getMMSS(stdy.starA) + "-" + SPUtil.getMMSS(stdy.starB));
							listeningBar.setRepeat(stdy.starA, stdy.starB);
						}
						else if (silenceABCount == 0){
							repeatTime.setText("");
							listeningBar.setRepeat(-1, -1);
						}
						break;
					case 14:
						if(nReValue>=10000)
							silenceAB.setText("∞");
						else if(nReValue>0)
							silenceAB.setText(""+nReValue);
						else
							silenceAB.setText("");

						silenceABCount = nReValue;
						// The same rule as for star repeat, with the roles of the star and silence
						// counts reversed.
						if (stdy.silenceB > 0) {
							repeatTime.setText(SPUtil.getMMSS(stdy.silenceA) + "-" + SPUtil.getMMSS(stdy.silenceB));
							listeningBar.setRepeat(stdy.silenceA, stdy.silenceB);
						}
						else if (starABCount == 0){
							repeatTime.setText("");
							listeningBar.setRepeat(-1, -1);
						}
						break;
				}
			}
		});
		mDispIf.setPosChangeIfListener(new DisplayManager.OnPlayPosChangeIfListener() {
			@Override
			public void onPlayPosChanged(int nNewPos) {
				// Kept as the resume position saved when another study is chosen from history.
				nPlayPos = nNewPos;
				int playSec = nNewPos / 1000;
				int playMin = playSec / 60;
				playSec = playSec % 60;

				listeningBar.setProgress(nNewPos);
				playTime.setText(String.format("%02d:%02d", playMin, playSec) + "/" + SPUtil.getMMSS(stdy.getPlayTime(stdy.getCurSongIndex()))
						+ "[" + (stdy.getCurSongIndex()+1) + "/" + stdy.getSongCount() + "]");
			}
		});
		mDispIf.setRefreshUIListener(new DisplayManager.OnRefreshUIListener() {
			@Override
			public void onRefreshUI(int what) {
				refreshWholeListeningUI();
			}
		});
	}

}
