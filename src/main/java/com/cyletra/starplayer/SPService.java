/*
 * Runs audio playback for a study, which is a loaded list of files with saved star positions, and
 * drives the repeat modes: A-B loop, loop between stars, loop between silence points, whole-song
 * and whole-list repeat, and an optional pause at each loop point. Commands reach it three ways:
 * onStart intents from widgets, the notification and remote keys; SetCommand and GetValue on the
 * bound binder; and its own Handlers for the 100 ms main tick, held fast-seek and click timing.
 * All of these read and change the shared Study singleton, which holds the current song, play
 * state and repeat bounds. The main tick enforces loops from those bounds every 100 ms. Studies,
 * stars, file history and EQ data live in stardylist.db and settings in the starcfg preferences,
 * so onCreate must run checkDBExist before its first query. resetStart is the one path that loads
 * a song, starts it and records history.
 */
package com.cyletra.starplayer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.cyletra.analyzer.SLAnalyzer;
import com.cyletra.global.SPContentStore;
import com.cyletra.global.SPGlobal;
import com.cyletra.global.SPUtil;
import com.cyletra.global.Study;
import com.cyletra.starmp.StarEQ;
import com.cyletra.starmp.StarMP;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SPService extends Service {
	/**
	 * Component registered as the media-button receiver in onCreate; the same object is passed to
	 * unregister in onDestroy.
	 */
	ComponentName spSvcName;
	AudioManager audioMngr;
	private StarMP mediaPlayer;
	private StarEQ mediaEq;
	SharedPreferences prefs;
	Handler fffbHnd;
	/**
	 * Five-second countdown, ticking every two seconds, after which the service stops itself
	 * unless the UI is alive, something is playing or a repeat pause is pending; restarted from
	 * several places and cancelled on resume.
	 */
	StopCount stopCounter = new StopCount(5000, 2000);
	SleepCount sleepCounter = null;
	/**
	 * Milliseconds left on the sleep timer, refreshed on each SleepCount tick and returned by
	 * GetValue for CMD_GET_SLEEPTIMER; 0 when no timer is set.
	 */
	long sleepRemainingTime;
	
	/**
	 * Wall-clock creation time; an unplug event within 3000 ms of it is ignored so plug-state
	 * reports right after start do not pause playback.
	 */
	long mCreateTime = 0;
	HeadSetButtonController mHBC;
	int maxVol=10;
	/**
	 * Stays null until checkSM finds a matching installed package; procSMBtn retries the lookup
	 * while it is null.
	 */
	String SM_ACTION = null;
	private NotificationManager mNotiMngr;
	
	private Notification mNoti = null;
	/**
	 * False until the first notiUpdate, which calls startForeground; later calls only re-post the
	 * notification.
	 */
	private boolean bStarted = false;
	
	private Study stdy = Study.getInstance();
	private SecurityManager sm = SecurityManager.getInstance();
	private SLAnalyzer mp3Anal = SLAnalyzer.getInstance();
	
	/**
	 * Seek step in ms for back and forward keys, taken from SPGlobal.CFG_FB_MS by the saved index;
	 * 0 selects continuous accelerating seek while the key is held.
	 */
	private int	nFBms = 0;
	/**
	 * Action index for the remote function key; the press and release branches of onStart both
	 * switch on it, so a down/up pair always reaches the same action.
	 */
	private int	nKeyMap	=0;
	/**
	 * Actions for the stick key and the long stick key; -1 means none is assigned, and
	 * CMD_STICK_KEY / CMD_STICK_LKEY then return -1.
	 */
	private int	nKeyMapStick =0;
	private int	nKeyMapLongStick =0;
	/**
	 * Silence-analysis level passed to the analyzer and used as the index into
	 * SPGlobal.SL_EMOTIONAL_GAP; 0 turns off silence navigation in the procPrevSlBtn and
	 * procNextSlBtn methods.
	 */
	private int	nMP3AnalIdx =0;
	private int cfgShadowIdx =0;
	/**
	 * When true, each A and B point set by procABBtn is also stored as a star in the database and
	 * in Study.
	 */
	private boolean cfgStarAdd = true; 
	/**
	 * Pause length in ms at each loop point for AB, star and silence loops; 0 means loops jump
	 * back without pausing.
	 */
	private int cfgRptAutoStop =0; 
	/**
	 * Amount added to the star or silence repeat count on each press; a count at or above
	 * Study.REPEAT_INFINITE means loop forever.
	 */
	private int cfgRptCntInc = Study.REPEAT_INFINITE; 
	/**
	 * Wall-clock time in ms when a repeat pause ends, or 0 when none is pending; while it is set
	 * the main tick only waits, and the stop checks treat the service as busy.
	 */
	private long nPauseUntil = 0; 
	/**
	 * Midpoint of the section whose loop pause is running, e.g. star bounds 10000 and 14000 give
	 * 12000; a star or silence press during that pause uses it instead of the paused position,
	 * which sits on point A, so the same section is chosen again. Reset to -1 once used.
	 */
	private int nMidTimeBetPoints = -1;
	boolean bShadowPressed = false;
	
	final int earJackGap = 500;
	/**
	 * Margin in ms subtracted from the position before searching backward while playing, so a
	 * press just after a point lands on the point before it rather than on the one just passed.
	 */
	final int FF_MARGIN = 500;
	
	/**
	 * Added to a computed loop end so B sits 150 ms past the next star or silence point.
	 */
	static final int timeDiffCal = 150;
	
	private int	nKeyMapClick =0;
	private int	nKeyMapDClick =0;
	private int	nKeyMapLClick =0;

	static final String LOG_TAG = "SPsvc";
	/**
	 * Click window in ms for the combined key: double-click detection and the long-press timeout
	 * both use it.
	 */
	private static final int CLK_DUR = 300;

	/**
	 * Time of the first press of the current click sequence; 0 when no sequence is open, which is
	 * how procCombiBtnDown and procCombiBtnUp tell a first press from a second.
	 */
	private long MediaBtnTime1 = 0;
	
	/**
	 * Set by procPlayBtn; onDestroy saves the last position and the file history only when it is
	 * set.
	 */
	boolean bNeedToUpdateDB = false;
	
	/**
	 * Continuous seek state: each 100 ms tick moves fffbInit + fffbAccel ms, and fffbAccel grows
	 * by fffbAccelUp per tick, so steps run 200, 300, 400 ms and so on.
	 */
	boolean fbPressed = false;
	boolean ffPressed = false;
	int fffbInit=200;
	int fffbAccelUp=100;
	int fffbAccel=0;
	
	/**
	 * Buffered study id, song id and start position for CMD_BUF_PLAY, filled by the CMD_BUF_SET_*
	 * commands and from the last session in onCreate; -1 means unset, and the position is cleared
	 * once it has been used.
	 */
	int nCmdBufStdyId =-1;
	int nCmdBufMP3Id =-1;
	int nCmdBufPos =-1;
	
	/**
	 * Main tick period in ms.
	 */
	int MAIN_TIMER = 100;
	Handler mainHandler;
	Handler clickHandler;

	/**
	 * Set by the completion listener when the end is reached while a repeat or pause is active; in
	 * that case the listener leaves the song where it is and the main tick keeps looping.
	 */
	boolean bCompletedWhileRepeat = false;
	/**
	 * Remembered so resetStart can switch the waveform back on for each newly started song.
	 */
	boolean bWaveForm = false;
	/**
	 * Set by CMD_REQ_IMAGE; the main tick keeps offering the player's image to Study until
	 * setImage accepts it.
	 */
	boolean bImageRequested = false;
	
	/**
	 * Handles intents carrying a "cmd" extra and, for remote keys, a "code" extra. bStop starts
	 * true and each case clears it when the service should stay up; after the switch, widgets are
	 * drawn in their stopped look and the stop countdown starts if it is still true. The remote
	 * key cases return early, so they neither redraw widgets nor start the countdown.
	 */
	@Override
	public void onStart(Intent intent, int startId) {
		if(intent == null)return;

		int nGetCmd = intent.getIntExtra("cmd", -1);
		int nCode = intent.getIntExtra("code", -1);
		
		LOGE("onStart Action ID:"+nGetCmd+" code:"+nCode);
		
		boolean bStop = true;

		switch(nGetCmd){
		case SPGlobal.CMD_WGT_PLAY_PAUSE:
			// With nothing loaded and idle state there is nothing to play, so a toast is shown and
			// bStop stays true, letting the service wind down.
			if (stdy.getCurState() == SPGlobal.STATE_IDLE && stdy.getRowId()<0) {
				Toast.makeText(this, R.string.menu_no_history, Toast.LENGTH_SHORT).show();
				break;
			}
			procPlayBtn();
			bStop = false;
			break;
		case SPGlobal.CMD_WGT_RPT:
			// Cycles the repeat modes on each tap while playing. From song 0 and listen 0 it turns
			// song repeat on; the next tap turns song repeat off and listen repeat on; the next
			// turns listen off. Trace: none, then song, then list, then none.
			if (stdy.getCurState() == SPGlobal.STATE_PLAYING) {
				if (stdy.listenRepeat == 1) {
					procStickBtn(SPGlobal.KEYMAP_STICK_REPEATLSTN);
				}
				else if (stdy.songRepeat == 0) {
					procStickBtn(SPGlobal.KEYMAP_STICK_REPEATSONG);
				}
				else if (stdy.songRepeat == 1) {
					procStickBtn(SPGlobal.KEYMAP_STICK_REPEATSONG);
					procStickBtn(SPGlobal.KEYMAP_STICK_REPEATLSTN);
				}
				bStop = false;
			}
			else if (stdy.getCurState() != SPGlobal.STATE_IDLE && stdy.getCurState() != SPGlobal.STATE_COMPLETED) {
				bStop = false;
			}
			break;
		case SPGlobal.CMD_WGT_MEMO:
			procSMBtn();
			bStop = false;
			break;
		case SPGlobal.CMD_WGT_UPDATE:
			if (stdy.getCurState() != SPGlobal.STATE_IDLE) {
				bStop = false;
			}
			break;
		case SPGlobal.CMD_WGT_PREV_SONG:
			if (stdy.getCurState() == SPGlobal.STATE_PLAYING) {
				procStickBtn(SPGlobal.KEYMAP_STICK_PREVSONG);
				bStop = false;
			}
			else if (stdy.getCurState() != SPGlobal.STATE_IDLE && stdy.getCurState() != SPGlobal.STATE_COMPLETED) {
				bStop = false;
			}
			break;
		case SPGlobal.CMD_WGT_NEXT_SONG:
			if (stdy.getCurState() == SPGlobal.STATE_PLAYING) {
				procStickBtn(SPGlobal.KEYMAP_STICK_NEXTSONG);
				bStop = false;
			}
			else if (stdy.getCurState() != SPGlobal.STATE_IDLE && stdy.getCurState() != SPGlobal.STATE_COMPLETED) {
				bStop = false;
			}
			break;
		case SPGlobal.CMD_WGT_END:
			stdy.setUIEnd();
			stopSelf();
			bStop = false;
			break;
		case SPGlobal.CMD_WGT_FB:
			if (mediaPlayer.isStopped() == false) {
				// A widget tap has no release to end a continuous seek, so continuous mode (nFBms
				// 0) falls back to a fixed 2500 ms step.
				if (nFBms == 0) {
					mediaPlayer.seekTo(mediaPlayer.getCurrentPosition() - 2500);
				}
				else {
					mediaPlayer.seekTo(mediaPlayer.getCurrentPosition() - nFBms);
				}
			}
			bStop = false;
			break;
		case SPGlobal.CMD_RMT_PRESSED:
			// The function key runs whichever action nKeyMap selects. FB, FF, shadow and combi
			// also need the matching release handled in CMD_RMT_RELEASED.
			if (nCode == SPGlobal.RMT_CODE_FUNC) {
				if(nKeyMap > SPGlobal.KEYMAP_ARRAY.length)
					nKeyMap = 0;	//Just double defense
				switch(nKeyMap) {
				case SPGlobal.KEYMAP_ID_PLAY:
					procPlayBtn();
					break;
				case SPGlobal.KEYMAP_ID_FB: procFBBtnDown(); break;
				case SPGlobal.KEYMAP_ID_PREVSTAR: procPrevStarBtn(); break;
				case SPGlobal.KEYMAP_ID_STARAB: 
					procStarABBtn();
					stdy.setRepeatStateChanged(Study.REPEAT_STAR,  stdy.starCount);
					break;
				// The 100 passed here is an extra back-off in ms added to the usual margin before
				// searching for the previous silence.
				case SPGlobal.KEYMAP_ID_PREVSL: procPrevSlBtn(100); break;
				case SPGlobal.KEYMAP_ID_SLAB: 
					procSilenceABBtn();
					stdy.setRepeatStateChanged(Study.REPEAT_SILENCE,  stdy.silenceCount);
					break;
				case SPGlobal.KEYMAP_ID_AB: 
					// The A or B point is placed 500 ms before the current position.
					procABBtn(500); 
					stdy.setRepeatStateChanged(Study.REPEAT_AB,  0);
					break;
				case SPGlobal.KEYMAP_ID_SHADOW: procShadowDn(); break;
				case SPGlobal.KEYMAP_ID_COMBI: procCombiBtnDown(); break;
				case SPGlobal.KEYMAP_ID_FF: procFFBtnDown(); break;
				default: break;
				}
			}
			else if (nCode == SPGlobal.RMT_CODE_PREV_SONG) {
				procStickBtn(SPGlobal.KEYMAP_STICK_PREVSONG);
			}
			else if (nCode == SPGlobal.RMT_CODE_NEXT_SONG) {
				procStickBtn(SPGlobal.KEYMAP_STICK_NEXTSONG);
			}
			else if (nCode == SPGlobal.RMT_CODE_FB) {
				mediaPlayer.seekTo(mediaPlayer.getCurrentPosition() - nFBms);
			}
			else if (nCode == SPGlobal.RMT_CODE_FF) {
				mediaPlayer.seekTo(mediaPlayer.getCurrentPosition() + nFBms);
			}
			else if (nCode == SPGlobal.RMT_CODE_UNPLUG) {
				long currentTime = System.currentTimeMillis();
				LOGE("TIMEGAP:"+(currentTime-mCreateTime));
				// procPlayBtn toggles, so this pauses; it runs only when playing and more than
				// 3000 ms after creation. An unplug reported 2000 ms after start is ignored.
				if((currentTime-mCreateTime > 3000)&& mediaPlayer.isPlaying()){
					procPlayBtn();
				}

			}
			return;
		case SPGlobal.CMD_RMT_HOLD:
			return;
		case SPGlobal.CMD_RMT_RELEASED:
			LOGE("SVC ACTION_MEDIA_BUTTON ACTION_UP Key:");
			switch(nKeyMap) {
			case SPGlobal.KEYMAP_ID_FB: 
				procFBBtnUp(); 
				break;
			case SPGlobal.KEYMAP_ID_SHADOW: procShadowUp(); break;
			case SPGlobal.KEYMAP_ID_COMBI: procCombiBtnUp(); break;
			case SPGlobal.KEYMAP_ID_FF: procFFBtnUp(); break;
			default: break;
			}
			return;
		default:
			bStop = false;
			break;
		}
			
		updateWidgets(SPService.this, bStop);

		if(bStop)
			stopCounter.start();
	}

	@Override
	public void onCreate() {
		LOGE("SVC onCreate");

		audioMngr = (AudioManager)getSystemService(AUDIO_SERVICE);
		maxVol = audioMngr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		
		SPGlobal global = new SPGlobal();
		global.init();
		
	    spSvcName = new ComponentName(getPackageName(), HeadSetButtonController.class.getName());
	    audioMngr.registerMediaButtonEventReceiver(spSvcName);

	      IntentFilter ih = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
	      mHBC = new HeadSetButtonController();
	      registerReceiver(mHBC, ih);

	    mCreateTime = System.currentTimeMillis();
		prefs = getSharedPreferences("starcfg", MODE_PRIVATE);
		checkDBExist();

		SQLiteDatabase db = openOrCreateDatabase("stardylist.db", Context.MODE_PRIVATE, null);
		nCmdBufStdyId = prefs.getInt("lastidx", -1);
		// With no saved study the id is -1, the query finds no row, and the buffered song and
		// position stay -1.
		Cursor c = db.query("stardyname", null, "id=" +nCmdBufStdyId, null, null, null, "id desc");
		if(c.moveToFirst()){
			nCmdBufMP3Id = c.getInt(3);
			nCmdBufPos = c.getInt(4);
		}
		c.close();
		db.close();
		
		fffbInit = 200;
		fffbAccelUp = 100;

		// The player is built with 9/10 of the display width in pixels, e.g. 1080 becomes 972.
		mediaPlayer = new StarMP(getResources().getDisplayMetrics().widthPixels*9/10);
		mediaEq = StarEQ.getInstance();

		// Restores study, song and start offset so a later play resumes where the last session
		// ended, without starting playback now.
		if(nCmdBufStdyId >=0){
			updateStdy(nCmdBufStdyId);
			stdy.setSongIndexWithMP3ID(nCmdBufMP3Id);
			stdy.setCurStartMs(nCmdBufPos);
		}
		
		nFBms = SPGlobal.CFG_FB_MS[prefs.getInt("ffdur", 3)];
		nKeyMap	= prefs.getInt("mkey", 0);
		nMP3AnalIdx	= prefs.getInt("slc", 1);
		cfgShadowIdx = prefs.getInt("shdw", 0);
		nKeyMapStick = prefs.getInt("stk", SPGlobal.KEYMAP_STICK_REPEATSTAR);
		nKeyMapLongStick = prefs.getInt("lstk", -1);
		nKeyMapClick = prefs.getInt("cmbc", 0);
		nKeyMapDClick = prefs.getInt("cmbd", 0);
		nKeyMapLClick = prefs.getInt("cmbl", 0);
		cfgStarAdd = prefs.getBoolean("abstar", true);
		cfgRptAutoStop = prefs.getInt("abpause", 0);
		cfgRptCntInc = prefs.getInt("rptcntinc", Study.REPEAT_INFINITE);

		LOGE("loadDBConfig KeyMap:"+nKeyMap+" nMP3AnalIdx:"+nMP3AnalIdx);
		
		mediaPlayer.setOnCompletionListener(new StarMP.OnCompletionListener() {
			// While an AB, star or silence loop or a repeat pause is active, the main tick owns
			// looping, so the listener only records the completion. Otherwise it replays the song
			// under song repeat, moves to the next song, wraps to song 0 under listen repeat, or
			// at the end of the list marks completed, stops the player and starts the stop
			// countdown.
			@Override
			public void onCompletion(StarMP mp) {
				if (stdy.abB > 0 || stdy.starCount > 0 || stdy.silenceCount > 0 || nPauseUntil > 0) {
					bCompletedWhileRepeat = true;
				}
				else{
					if (stdy.songRepeat == 1) {
						LOGE("songRepeat true") ;
						resetStart(stdy.getCurSongIndex());
					}
					else {
						if (stdy.getSongCount() > stdy.getCurSongIndex() + 1) {
							resetStart(stdy.getCurSongIndex() + 1);
						}
						else {
							if (stdy.listenRepeat > 0) {
								resetStart(0);	//from Start
							}
							else {
								stdy.setPlayPosition(mp.getCurrentPosition());
								stdy.setCurState(SPGlobal.STATE_COMPLETED);
								mp.stop();
								stopCounter.start();
							}
						}
					}
					updateWidgets(SPService.this);
					notiUpdate();

				}
			}
		});

		fffbHnd = new Handler() {
			// Runs the continuous seek: each tick moves by the current step and re-posts itself
			// 100 ms later while a key stays pressed; the backward step also subtracts the EQ
			// speed value. When neither flag is set it is not re-posted, so releasing the key ends
			// the loop at the next tick. Nothing runs once Study reports the service inactive.
			@Override  
			public void handleMessage(Message msg) {
				if (Study.getInstance().isSvcActive() == false) return;
				if(fbPressed) {
					mediaPlayer.seekTo(mediaPlayer.getCurrentPosition()-(fffbInit+fffbAccel)-mediaEq.getSpeed());
					fffbHnd.sendEmptyMessageDelayed(0, 100);
				}
				else if(ffPressed) {
					mediaPlayer.seekTo(mediaPlayer.getCurrentPosition()+(fffbInit+fffbAccel));
					fffbHnd.sendEmptyMessageDelayed(0, 100);
				}
				fffbAccel += fffbAccelUp;
			}
		};

		nPauseUntil = 0;
		
		//..............Main Handler
		mainHandler = new Handler() {
			// Re-posts itself before anything else so the 100 ms loop survives every early return.
			// Order per tick: skip when completed or empty, poll a pending image, wait out a
			// repeat pause, publish the position, then enforce the AB, star and silence loops.
			@Override  
			public void handleMessage(Message msg) {
				mainHandler.sendEmptyMessageDelayed(0, MAIN_TIMER);
				if (stdy.getCurState() == SPGlobal.STATE_COMPLETED) {
					return;
				}

				int position = mediaPlayer.getCurrentPosition();
				if ( stdy.getSongCount() == 0 ) {
					return;
				}
				
				if (bImageRequested == true) {
					if (stdy.setImage(mediaPlayer.getImage()) == true) {
						bImageRequested = false;
					}
				}
				
				// Paused between repeats: resume once the pause time has passed
				if (nPauseUntil > 0) {
					if (System.currentTimeMillis() > nPauseUntil) {
						mediaPlayer.start();
						stdy.setCurState(SPGlobal.STATE_PLAYING);
						nPauseUntil = 0;
					}
					return;
				}

				stdy.setPlayPosition(position);
				
				//..................AB ... 
				if (stdy.abB > 0) {
					// Once past B the AB loop jumps to A; with a pause set, pauseLate holds at A
					// until nPauseUntil, and the shown position is A.
					if (stdy.abB < position) {
						mediaPlayer.seekTo(stdy.abA);
						if (cfgRptAutoStop > 0) {
							nPauseUntil = System.currentTimeMillis()+cfgRptAutoStop;
							mediaPlayer.pauseLate();	//seekTo -> pause
							stdy.setCurState(SPGlobal.STATE_PAUSED);
							stdy.setPlayPosition(stdy.abA);
						}
					}
				}

				//.................. Star Repeat 
				if (stdy.starCount > 0) {
					// Fires 100 ms before B, or when the player has completed, so a loop ending at
					// the song end still restarts.
					if (stdy.starB < position+100 || mediaPlayer.isCompleted() == true) {
						nPauseUntil = 0;
						mediaPlayer.seekTo(stdy.starA);
						if (cfgRptAutoStop > 0) {
							nPauseUntil = System.currentTimeMillis()+cfgRptAutoStop;
							nMidTimeBetPoints = (stdy.starA+stdy.starB)/2;
							mediaPlayer.pauseLate();	//seekTo -> pause
							stdy.setCurState(SPGlobal.STATE_PAUSED);
							stdy.setPlayPosition(stdy.starA);
						}
						else if (mediaPlayer.isCompleted() == true) {
							mediaPlayer.start();
						}

						// Finite counts drop by one per loop, e.g. 2 becomes 1 and then 0, and at
						// 0 the bounds are cleared to -1, ending the loop; an infinite count never
						// changes.
						if (stdy.starCount != Study.REPEAT_INFINITE) {
							if (--stdy.starCount == 0) {
								stdy.starB = stdy.starA = -1;
							}
						}
						stdy.setRepeatStateChanged(Study.REPEAT_STAR,  stdy.starCount);
					}
				}

				//.................. Silence Repeat 
				if (stdy.silenceCount > 0) {
					// Same rules as the star loop, using the silence bounds and count.
					if (stdy.silenceB < position+100 || mediaPlayer.isCompleted() == true) {
						nPauseUntil = 0;
						mediaPlayer.seekTo(stdy.silenceA);
						if (cfgRptAutoStop > 0) {
							nPauseUntil = System.currentTimeMillis()+cfgRptAutoStop;
							nMidTimeBetPoints = (stdy.silenceA+stdy.silenceB)/2;
							mediaPlayer.pauseLate();	//seekTo -> pause
							stdy.setPlayPosition(stdy.silenceA);
							stdy.setCurState(SPGlobal.STATE_PAUSED);
						}
						else if (mediaPlayer.isCompleted() == true) {
							mediaPlayer.start();
						}
						
						if (stdy.silenceCount != Study.REPEAT_INFINITE) {
							if (--stdy.silenceCount == 0) {
								stdy.silenceB = stdy.silenceA = -1;
							}
						}
						stdy.setRepeatStateChanged(Study.REPEAT_SILENCE,  stdy.silenceCount);
					}
				}
			}
		};
		mainHandler.sendEmptyMessageDelayed(0, MAIN_TIMER);
		
		//............Click 
		clickHandler = new Handler() {
			// Message 0 fires CLK_DUR after a release with no second press and runs the click
			// action. Message 2 is posted at the first press and fires if no release came within
			// CLK_DUR, running the long-press action (kType 2). Both reset MediaBtnTime1 so the
			// next press opens a new sequence.
			@Override  
			public void handleMessage(Message msg) {
				if(msg.what == 0) {	//Click
					procCombiClick(0);
				}
				else if(msg.what == 2) {	//DoubleClick Time expired
					procCombiClick(2);
				}
				MediaBtnTime1=0;
			}
	    };
	    
	    //........... SecurityManager 
	    sm.init2Security(this);

		mNotiMngr = (NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE);
		// The channel id is the package name, matching the builder in notiUpdate; IMPORTANCE_LOW
		// and a null sound keep updates silent.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(getPackageName(), getPackageName(), NotificationManager.IMPORTANCE_LOW);
			channel.setSound(null, null);
			mNotiMngr.createNotificationChannel(channel);
		}
	
	    // bStarted is still false here, so this call performs startForeground.
	    notiUpdate();

	    super.onCreate();
	}

	@Override
	public void onDestroy() {
		LOGE("SVC Destroyed");
		if (mainHandler != null) 
			mainHandler.removeMessages(0);
		
		mNotiMngr.cancel(SPGlobal.NOTI_ID);
		stopForeground(true);
		mNoti = null;
		
		clickHandler.removeMessages(0);
		clickHandler.removeMessages(2);
		fffbHnd.removeMessages(0);

		fbPressed = false;
		ffPressed = false;
		
		if(bNeedToUpdateDB){
			markRecentDB();
			genFHistory();
			bNeedToUpdateDB = false;
		}

		updateWidgets(SPService.this, true);

		stdy.initAll();
		mp3Anal.init();
		stdy.RESET_REPEAT_ALL();
		
		mediaPlayer.stop();
		mediaPlayer.release();
		mediaEq.release();
	    audioMngr.unregisterMediaButtonEventReceiver(spSvcName);
	    unregisterReceiver(mHBC);

	}

	@Override
	public IBinder onBind(Intent intent) {
		LOGE("SVC onBind"); 
		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// All clients have unbound with unbindService()
		return super.onUnbind(intent);
	}    

	private IStarPlayerSvc.Stub mBinder = new IStarPlayerSvc.Stub() {
		// Runs one command code with an int argument; sPath is not read by any case. Most cases
		// return 1; some return a result from the proc methods, and the FB/FF cases return 0 when
		// stopped.
		@Override
		public int SetCommand(int mMsg, int nArg, String sPath) {
			LOGE("SVC SetCommand "+mMsg);
			switch (mMsg) {
				// Clears every repeat mode and resets the player to idle, without releasing it.
				case SPGlobal.CMD_RESET:
					stdy.RESET_REPEAT_ALL();
					mediaPlayer.reset();
					stdy.setCurState(SPGlobal.STATE_IDLE);
					return 1;

				case SPGlobal.CMD_PREVSONG:
					procStickBtn(SPGlobal.KEYMAP_STICK_PREVSONG);
					return 1;
				case SPGlobal.CMD_NEXTSONG:
					procStickBtn(SPGlobal.KEYMAP_STICK_NEXTSONG);
					return 1;
				case SPGlobal.CMD_SHADOW_DOWN:
					procShadowDn();
					return 1;
				case SPGlobal.CMD_SHADOW_UP:
					procShadowUp();
					return 1;
				case SPGlobal.CMD_FHISORY_COMMIT:
					genFHistory();
					return 1;
				case SPGlobal.CMD_REMOVE_MISSINGFILES:
					remMissingFiles();
					return 1;

				case SPGlobal.CMD_PLAY:
					return procPlayBtn();

				case SPGlobal.CMD_CLEAR_STAR_IN_SONG:
					procDelSongStarBtn(nArg);
					return 0;

				// Clears repeats, stops and starts song nArg from its beginning, then returns
				// nArg.
				case SPGlobal.CMD_GOTOSONG:
					stdy.RESET_REPEAT_ALL();
					mediaPlayer.stop();
					resetStart(nArg);
					updateWidgets(SPService.this);
					notiUpdate();
					return nArg;

				case SPGlobal.CMD_SET_VOL:
					// Clamps to 0..maxVol, then steps the stream one unit at a time until it
					// matches; e.g. maxVol 15 and nArg 20 end at 15. No flag is passed, so no
					// volume UI is shown.
					if(nArg > maxVol)
						nArg = maxVol;
					else if(nArg < 0)
						nArg = 0;

					while(audioMngr.getStreamVolume(AudioManager.STREAM_MUSIC) > nArg)
						audioMngr.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, 0);

					while(audioMngr.getStreamVolume(AudioManager.STREAM_MUSIC) < nArg)
						audioMngr.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, 0);
					return 1;

				case SPGlobal.CMD_SET_WAVE:
					if (nArg == 0) {
						bWaveForm = false;
						mediaEq.setEnableWave(false);
					}
					else {
						bWaveForm = true;
						mediaEq.setEnableWave(true);
					}
					return 1;

				case SPGlobal.CMD_SET_BTNMAP:
					LOGE("Set Btn Map:"+nArg);
					nKeyMap = nArg;
					return 1;

				case SPGlobal.CMD_SET_CFGUPDATE: {
					// Reload all settings from the preferences
					nFBms = SPGlobal.CFG_FB_MS[prefs.getInt("ffdur", 0)];
					nKeyMap	= prefs.getInt("mkey", 0);
					int newMP3Idx	= prefs.getInt("slc", 1);
					cfgShadowIdx = prefs.getInt("shdw", 0);
					nKeyMapStick = prefs.getInt("stk", SPGlobal.KEYMAP_STICK_REPEATSTAR);
					nKeyMapLongStick = prefs.getInt("lstk", -1);
					
					nKeyMapClick = prefs.getInt("cmbc", 0);
					nKeyMapDClick = prefs.getInt("cmbd", 0);
					nKeyMapLClick = prefs.getInt("cmbl", 0);

					cfgStarAdd = prefs.getBoolean("abstar", true); 
					cfgRptAutoStop = prefs.getInt("abpause", 0); 
					cfgRptCntInc = prefs.getInt("rptcntinc", Study.REPEAT_INFINITE); 
					
					// A changed analysis level clears the analyzer's list and, when a song is
					// playing or paused, re-analyzes the current file from offset 0 at the new
					// level.
					if (newMP3Idx != nMP3AnalIdx) {
						mp3Anal.initList();
						nMP3AnalIdx = newMP3Idx;
						if (mediaPlayer.isPlaying() || mediaPlayer.isPaused())
							mp3Anal.StartAnalyzeFile(stdy.getPath(), 0, nMP3AnalIdx);
					}
					return 1;
				}

				case SPGlobal.CMD_REQ_IMAGE:
					// Only raises the flag; the main tick keeps passing mediaPlayer.getImage() to
					// Study until it is accepted.
					bImageRequested = true;
					mediaPlayer.getImage();
					return 1;

				case SPGlobal.CMD_SET_STOP_CONDITIONAL:
					// Same conditions as StopCount.onFinish, but applied at once.
					if (stdy.isUiAlive() == false && stdy.getCurState() != SPGlobal.STATE_PLAYING && nPauseUntil == 0)
						stopSelf();
					return 1;

				case SPGlobal.CMD_SET_SLEEPTIMER:
					// nArg is in ms; any earlier timer is cancelled and 0 or less leaves none
					// running. A new timer updates the remaining time every 10 s.
					if (sleepCounter != null) sleepCounter.cancel();
					sleepRemainingTime = 0;
					if (nArg > 0){
						sleepCounter = new SleepCount(nArg, 10000);
						sleepCounter.start();
					}
					return 1;

				case SPGlobal.CMD_FB:
					LOGE("FB Pressed:"+nArg);
					if (mediaPlayer.isStopped() == true) return 0;
					// nArg 1 is key down, which may start continuous seek; any other value is key
					// up, which ends it.
					if (nArg == 1) procFBBtnDown();
					else procFBBtnUp();
					return 1;
				case SPGlobal.CMD_FF:
					LOGE("FF Pressed:"+nArg);
					if (mediaPlayer.isStopped() == true) return 0;
					if (nArg == 1) procFFBtnDown();
					else procFFBtnUp();
					return 1;
				case SPGlobal.CMD_AB: {
					int nRet = procABBtn(nArg);
					stdy.setRepeatStateChanged(Study.REPEAT_AB,  0);
					return nRet;
				}
				case SPGlobal.CMD_PREV_STAR:
					procPrevStarBtn();
					return 1;
				case SPGlobal.CMD_NEXT_STAR:
					procNextStarBtn();
					return 1;
				case SPGlobal.CMD_AB_STAR:			//Star Mode Control
					procStarABBtn();
					stdy.setRepeatStateChanged(Study.REPEAT_STAR,  stdy.starCount);
					return 1;
				case SPGlobal.CMD_AB_LONG_STAR:
					// Clears the star loop at once and, if a loop pause was pending, ends it by
					// restarting playback.
					if (stdy.starCount > 0) {
						stdy.starA = stdy.starB = stdy.starCount = 0;
						stdy.starB = stdy.starA = -1;
						if (nPauseUntil > 0) {
							nPauseUntil = 0;
							mediaPlayer.start();
						}
					}
					stdy.setRepeatStateChanged(Study.REPEAT_STAR,  stdy.starCount);
					return 1;
				case SPGlobal.CMD_SEEK:
					mediaPlayer.seekTo(nArg);
					return 1;
				case SPGlobal.CMD_PREV_SL:
					procPrevSlBtn();
					return 1;
				case SPGlobal.CMD_NEXT_SL:
					procNextSlBtn();
					return 1;
				case SPGlobal.CMD_FB_CLK:
					LOGE("CMD_FB_CLK Pressed:"+nArg);
					if (mediaPlayer.isStopped() == true) return 0;
					mediaPlayer.seekTo(mediaPlayer.getCurrentPosition() - nFBms);
					return 1;
				case SPGlobal.CMD_FF_CLK:
					LOGE("CMD_FF_CLK Pressed:"+nArg);
					if (mediaPlayer.isStopped() == true) return 0;
					mediaPlayer.seekTo(mediaPlayer.getCurrentPosition() + nFBms);
					return 1;
				case SPGlobal.CMD_AB_SILENCE: {
					int nRet = procSilenceABBtn();
					stdy.setRepeatStateChanged(Study.REPEAT_SILENCE,  stdy.silenceCount);
					return nRet;
				}
				case SPGlobal.CMD_AB_LONG_SILENCE:
					if (stdy.silenceCount > 0) {
						stdy.silenceA = stdy.silenceB = stdy.silenceCount = 0;
						stdy.silenceB = stdy.silenceA = -1;
						if (nPauseUntil > 0) {
							nPauseUntil = 0;
							mediaPlayer.start();
						}
					}
					stdy.setRepeatStateChanged(Study.REPEAT_SILENCE,  stdy.silenceCount);
					return 1;
				case SPGlobal.CMD_AB_SETA:
					// A and B are set straight from nArg without the checks procABBtn makes; the
					// value is echoed back.
					stdy.abA = nArg;
					stdy.setRepeatStateChanged(Study.REPEAT_AB,  0);
					return nArg;
				case SPGlobal.CMD_AB_SETB:
					stdy.abB = nArg;
					stdy.setRepeatStateChanged(Study.REPEAT_AB,  0);
					return nArg;

				case SPGlobal.CMD_STICK_KEY:
					// -1 tells the caller that no action is mapped to this key.
					if (nKeyMapStick < 0) return -1;
					return procStickBtn(nKeyMapStick);
				case SPGlobal.CMD_STICK_LKEY:
					if (nKeyMapLongStick < 0) return -1;
					return procStickBtn(nKeyMapLongStick);
				case SPGlobal.CMD_ADD_STAR:
					return procADDStarBtn(nArg);
					
				case SPGlobal.CMD_BUF_PLAY:
					// Applies the buffered study (reloading it), song (or the first song) and
					// start offset (or 0), clears the buffered offset, then toggles play and
					// returns the resulting state.
					if(nCmdBufStdyId >= 0) {
						updateStdy(nCmdBufStdyId);
					}
					
					if(nCmdBufMP3Id >= 0){
						stdy.setSongIndexWithMP3ID(nCmdBufMP3Id);
					} else {
						stdy.setCurSongIndex(0);
					}
					
					if(nCmdBufPos >= 0){
						stdy.setCurStartMs(nCmdBufPos);
					} else {
						stdy.setCurStartMs(0);
					}
					nCmdBufPos = -1;
					return procPlayBtn();
					
				case SPGlobal.CMD_BUF_SET_STDYID:
					nCmdBufStdyId = nArg;
					return 1;
					
				case SPGlobal.CMD_BUF_SET_MP3ID:
					nCmdBufMP3Id = nArg;
					return 1;
					
				case SPGlobal.CMD_BUF_SET_POS:
					nCmdBufPos = nArg;
					return 1;

				case SPGlobal.CMD_REPEAT_LSTN:
					procStickBtn(SPGlobal.KEYMAP_STICK_REPEATLSTN);
					stdy.setRepeatStateChanged(Study.REPEAT_LISTEN,  0);
					return 1;
				case SPGlobal.CMD_REPEAT_LSTN_CLEAR:
					stdy.listenRepeat = 0;
					stdy.setRepeatStateChanged(Study.REPEAT_LISTEN,  0);
					return 1;
				case SPGlobal.CMD_REPEAT_SONG:
					procStickBtn(SPGlobal.KEYMAP_STICK_REPEATSONG);
					stdy.setRepeatStateChanged(Study.REPEAT_SONG,  0);
					return 1;
				case SPGlobal.CMD_REPEAT_SONG_CLEAR:
					stdy.songRepeat = 0;
					stdy.setRepeatStateChanged(Study.REPEAT_SONG,  0);
					return 1;

				case SPGlobal.CMD_SET_FBMAP:
					// nArg is an index into SPGlobal.CFG_FB_MS; the stored value is the step in
					// ms.
					LOGE("Set CMD_SET_FBMAP:"+SPGlobal.CFG_FB_MS[nArg]);
					nFBms = SPGlobal.CFG_FB_MS[nArg];
					return 1;
				case SPGlobal.CMD_SET_STARMAP:
					LOGE("Set CMD_SET_STARMAP:"+nArg);
					nKeyMapStick = nArg;
					return 1;
				case SPGlobal.CMD_SET_LSTARMAP:
					LOGE("Set CMD_SET_LSTARMAP:"+nArg);
					nKeyMapLongStick = nArg;
					return 1;
				case SPGlobal.CMD_SET_SHADOWMAP:
					LOGE("Set CMD_SET_SHADOWMAP:"+nArg);
					cfgShadowIdx = nArg;
					return 1;
				case SPGlobal.CMD_SET_COMBICLICKMAP:
					LOGE("Set CMD_SET_COMBICLICKMAP:"+nArg);
					nKeyMapClick = nArg;
					return 1;
				case SPGlobal.CMD_SET_COMBIDCLICKMAP:
					LOGE("Set CMD_SET_COMBIDCLICKMAP:"+nArg);
					nKeyMapDClick = nArg;
					return 1;
				case SPGlobal.CMD_SET_COMBILCLICKMAP:
					LOGE("Set CMD_SET_COMBILCLICKMAP:"+nArg);
					nKeyMapLClick = nArg;
					return 1;

				default:
					Log.e("SPSvc", "Unexpected:Unexpected: Unexpected:"+nArg);
					return 1;
			}
		}

		@Override 
		public int GetValue(int mMsg) {
			switch(mMsg) {
				default:    	
					break;
					
				case SPGlobal.CMD_GET_VOL:
					return audioMngr.getStreamVolume(AudioManager.STREAM_MUSIC);
					
				case SPGlobal.CMD_GET_MAXVOL:
					return maxVol;

				case SPGlobal.CMD_GET_VIDEOSUPPORT:
					// 1 only when the player supports video and the current file is not audio.
					if (mediaPlayer.isVideoSupport() == false) return 0;
					if(SPUtil.isAudio(stdy.getPath()))
						return 0;
					return 1;

				case SPGlobal.CMD_GET_SLEEPTIMER:
					return (int)sleepRemainingTime;

				case 100:
					if (mediaPlayer.isPlaying()) return 1;
					return 0;

				case SPGlobal.CMD_GET_POSITION:
					return mediaPlayer.getCurrentPosition();

				case SPGlobal.CMD_GET_STARAB_COUNT:
					return stdy.starCount;

				case SPGlobal.CMD_GET_SILENCEAB_COUNT:
					return stdy.silenceCount;

				case SPGlobal.CMD_GET_SILENCEAB_APOS:
					return stdy.silenceA;

				case SPGlobal.CMD_GET_SILENCEAB_BPOS:
					return stdy.silenceB;

				case SPGlobal.CMD_GET_REPEAT_POS_A:
					// Reports the active loop's A point in priority AB, then star, then silence; a
					// point must be above 0 to count, otherwise -1.
					if (stdy.abA > 0) return stdy.abA;
					else if (stdy.starA > 0) return stdy.starA;
					else if (stdy.silenceA > 0) return stdy.silenceA;
					return -1;

				case SPGlobal.CMD_GET_REPEAT_POS_B:
					if (stdy.abB > 0) return stdy.abB;
					else if (stdy.starB > 0) return stdy.starB;
					else if (stdy.silenceB > 0) return stdy.silenceB;
					return -1;

				case SPGlobal.CMD_GET_AB_STATUS:
					// B set means a full AB pair; only A set means A is waiting for B.
					if (stdy.abB > 0) return SPGlobal.AB_STATUS_AB;
					else if (stdy.abA > 0) return SPGlobal.AB_STATUS_A;
					return SPGlobal.AB_STATUS_IDLE;

				case SPGlobal.CMD_GET_REPEAT_LSTN:
					return stdy.listenRepeat;

				case SPGlobal.CMD_GET_REPEAT_SONG:
					return stdy.songRepeat;

				case SPGlobal.CMD_GET_REPEAT_AB:
					if (stdy.abB > 0) return SPGlobal.AB_STATUS_AB;
					else if (stdy.abA > 0) return SPGlobal.AB_STATUS_A;
					return SPGlobal.AB_STATUS_IDLE;
			}
			return 0;
		}
	};

	/**
	 * Toggles play state. Playing pauses and starts the stop countdown; paused resumes and applies
	 * any buffered start offset once. Otherwise it starts from song 0 when completed, or from the
	 * saved song and offset. Returns 0 when the study has no songs, else the Study state after the
	 * change.
	 */
	private int procPlayBtn() {
		bNeedToUpdateDB = true;
		
		nPauseUntil = 0;
		
	    if(mediaPlayer.isPlaying()) {
	    	LOGE("Pause");
	    	mediaPlayer.pause();
	    	stdy.setCurState(SPGlobal.STATE_PAUSED);
	    	stopCounter.start();
	    }else if(mediaPlayer.isPaused()) {
	    	mediaPlayer.start();
	    	stdy.setCurState(SPGlobal.STATE_PLAYING);
    		if(nCmdBufPos >= 0) {
    			stdy.setCurStartMs(nCmdBufPos);
    			mediaPlayer.seekTo(stdy.getCurStartMS());
    			nCmdBufPos = -1;
    		}
	    	stopCounter.cancel();
	    }
	    else{	  
	      if( stdy.getSongCount() == 0 ) return 0;
    	  if (stdy.getCurState() == SPGlobal.STATE_COMPLETED) {
    		resetStart(0);
	      }
	      else {
	    	//Resume
    		nCmdBufPos = -1;
    		resetStart(stdy.getCurSongIndex(), stdy.getCurStartMS());
	      }
	    }
	    
	    updateWidgets(SPService.this);
	    notiUpdate();
		return stdy.getCurState();
	}

	/**
	 * Three presses form a cycle: the first sets A and clears star and silence sections, the
	 * second sets B and jumps back to A, the third clears both. Each point is the position minus
	 * nAdj, e.g. 12500 - 500 = 12000. With cfgStarAdd the point is also saved as a star and
	 * returned; otherwise -1. The clearing press returns 0.
	 */
	private int procABBtn(int nAdj) {
    	LOGE("procABBtn gap:"+nAdj);
    	if (stdy.abA == -1) {
    		stdy.RESET_REPEAT_SECTION();
			stdy.abA = mediaPlayer.getCurrentPosition() - nAdj;
        	if(cfgStarAdd){
				SQLiteDatabase db 		= openOrCreateDatabase("stardylist.db", Context.MODE_PRIVATE, null);
			    ContentValues con2 		= new ContentValues();
			    con2.put("starpos",stdy.abA);			
			    con2.put("stardykey",stdy.getRowId());			    	    
			    con2.put("mp3key",stdy.getSongId());			    
			    db.insert("starpos", null, con2);
			    db.close();
			    
			    stdy.addStarPoint(stdy.getSongId(), stdy.abA); 
        		return stdy.abA;
        	}
        	return -1;
    	}
		if (stdy.abB == -1) {
				stdy.abB = mediaPlayer.getCurrentPosition() - nAdj;
				mediaPlayer.seekTo(stdy.abA);
				// With a loop pause configured, playback holds at A until nPauseUntil, when the
				// main tick resumes it.
				if(cfgRptAutoStop > 0){
					nPauseUntil = System.currentTimeMillis()+cfgRptAutoStop;
					mediaPlayer.pause();
					stdy.setPlayPosition(stdy.abA);
				}

	        	if(cfgStarAdd){
					SQLiteDatabase db 		= openOrCreateDatabase("stardylist.db", Context.MODE_PRIVATE, null);
				    ContentValues con2 		= new ContentValues();
				    con2.put("starpos",stdy.abB);			
				    con2.put("stardykey",stdy.getRowId());			    	    
				    con2.put("mp3key",stdy.getSongId());			    
				    db.insert("starpos", null, con2);
				    db.close();
					
				    stdy.addStarPoint(stdy.getSongId(), stdy.abB);
		    		return stdy.abB;
		    	}
		    	return -1;
		} 
    	else {
    		// Clearing also ends a pending loop pause by restarting playback.
    		if (nPauseUntil > 0) {
    			nPauseUntil = 0;
    			mediaPlayer.start();
			}
    		stdy.abB = stdy.abA = -1;
    		return 0;
    	}
	}
	
	/**
	 * Seeks to the previous star, or starts the previous song when none exists before the
	 * position. It does nothing while a star or silence loop runs. While playing, the search
	 * starts FF_MARGIN and the EQ speed value earlier; with speed 0, a position of 10400 searches
	 * from 9900.
	 */
	private void procPrevStarBtn() {
		if (stdy.starCount > 0 || stdy.silenceCount > 0) return; 

		if(mediaPlayer.isPlaying()) {
			int nTempPos = stdy.getPrevStarPosWhilePlay(mediaPlayer.getCurrentPosition() - mediaEq.getSpeed() - FF_MARGIN);
			LOGE("FFS Prev Playing Cur Pos:"+mediaPlayer.getCurrentPosition()+" Pos:"+nTempPos);
			if(nTempPos < 0){
				if(stdy.getCurSongIndex() > 0){
					mediaPlayer.stop();
					resetStart(stdy.getCurSongIndex()-1);
					updateWidgets(SPService.this);
					notiUpdate();
				}
			}
			else{
				mediaPlayer.seekTo(nTempPos);
			}
		}
		else {
			int nTempPos = stdy.getPrevStarPos(mediaPlayer.getCurrentPosition());
			LOGE("FFS Prev Paused Cur Pos:"+mediaPlayer.getCurrentPosition()+" Pos:"+nTempPos);
			if(nTempPos < 0){
				if(stdy.getCurSongIndex() > 0){
					resetStart(stdy.getCurSongIndex()-1);
					updateWidgets(SPService.this);
					notiUpdate();
				}
			}else{
				mediaPlayer.seekTo(nTempPos);
			}
		}
	}

	/**
	 * Disabled during star or silence loops; seeks to whatever position Study gives for the next
	 * star.
	 */
	private void procNextStarBtn() {
		if (stdy.starCount > 0 || stdy.silenceCount > 0) return; 
		
		int nTempPos = mediaPlayer.getCurrentPosition();
		nTempPos = stdy.getNextStarPos(nTempPos);
		mediaPlayer.seekTo(nTempPos);
	}

	/**
	 * Needs playback or a pending loop pause, and no AB or silence loop. A count already at or
	 * above infinite clears the star loop. Otherwise the first press takes bounds from the stars
	 * around the position, or around the paused midpoint, adds 150 ms to B, and every press adds
	 * cfgRptCntInc. With an increment of 1, presses go 1, 2, 3; with an infinite increment the
	 * next press clears.
	 */
	private void procStarABBtn() {
		if (mediaPlayer.isStopped() == true && nPauseUntil == 0) return;
		if (stdy.abA != -1 || stdy.silenceA != -1) return;
		

		if (stdy.starCount >= Study.REPEAT_INFINITE) {
			stdy.starCount = 0;
			stdy.starA = stdy.starB = -1;
		}
		else {
			if (stdy.starCount == 0) {
				int _ncPos;
				if (mediaPlayer.isPlaying() == false && 
						nPauseUntil > 0 && nMidTimeBetPoints > 0) {
					_ncPos = nMidTimeBetPoints;
					nMidTimeBetPoints = -1;
				} else _ncPos = mediaPlayer.getCurrentPosition();
				stdy.starA = stdy.getPrevStarPos(_ncPos);
				stdy.starB = stdy.getNextStarPos(_ncPos);
				stdy.starB += timeDiffCal;
			}
			stdy.starCount += cfgRptCntInc;
		}
		stdy.setRepeatStateChanged(Study.REPEAT_STAR,  stdy.starCount);
		LOGE("Star Count:"+stdy.starCount);
	}

	/**
	 * Saves a star at the position minus nAdj in the database and in Study, marked with addinfo
	 * -1. It refuses when idle, when the point would be 0 or less, or when it equals the song's
	 * stored play time. Returns the point, or 0 when refused.
	 */
	private int procADDStarBtn(int nAdj) {
    	LOGE("AB Pressed A:"+stdy.abA+"B:"+stdy.abB);
		int _nPTime = mediaPlayer.getCurrentPosition()-nAdj;
		if (stdy.getCurState() == SPGlobal.STATE_IDLE || _nPTime <=0 || 
				_nPTime == stdy.getPlayTime(stdy.getCurSongIndex())) {
			return 0;
		}

		SQLiteDatabase db 		= openOrCreateDatabase("stardylist.db", Context.MODE_PRIVATE, null);
	    ContentValues con2 		= new ContentValues();
	    con2.put("stardykey",stdy.getRowId());			    	    
	    con2.put("mp3key",stdy.getSongId());			    
	    con2.put("starpos",_nPTime);			
	    con2.put("addinfo",-1);
	    
	    db.insert("starpos", null, con2);
	    db.close();
	    
	    stdy.addStarPoint(stdy.getSongId(), _nPTime); 

		return _nPTime;
	}

	/**
	 * Deletes every stored star of the file whose key is nKey and returns the number of rows
	 * removed.
	 */
	private int procDelSongStarBtn(int nKey) {
		SQLiteDatabase db 		= openOrCreateDatabase("stardylist.db", Context.MODE_PRIVATE, null);
	    int rCnt=db.delete("starpos", "mp3key=" +nKey, null);
	    db.close();
	    
	    return rCnt;
	}

	/**
	 * With a fixed step it seeks back once; with nFBms 0 it resets acceleration and starts the
	 * fffbHnd loop, which runs until procFBBtnUp.
	 */
	private void procFBBtnDown() {
		if(nFBms == 0) {
			fbPressed = true;
			fffbAccel = 0;
			fffbHnd.sendEmptyMessage(0);
		} else {
		  	mediaPlayer.seekTo(mediaPlayer.getCurrentPosition() - nFBms);
		}
	}

	
	/**
	 * One seek back by a fixed gap, used where no release will follow.
	 */
	private void procFBBtnDown(int nGap) {
		mediaPlayer.seekTo(mediaPlayer.getCurrentPosition() - nGap);
	}

	/**
	 * Clearing the flag stops the fffbHnd loop at its next tick.
	 */
	private void procFBBtnUp() {
		fbPressed = false;
	}

	private void procFFBtnDown() {
		if(nFBms == 0) {
			ffPressed = true;
			fffbAccel = 0;
			fffbHnd.sendEmptyMessage(0);
		} else {
		  	mediaPlayer.seekTo(mediaPlayer.getCurrentPosition() + nFBms);
		}
	}

	private void procFFBtnDown(int nGap) {
		mediaPlayer.seekTo(mediaPlayer.getCurrentPosition() + nGap);
	}

	private void procFFBtnUp() {
			ffPressed = false;
	}

	/**
	 * Seeks to the previous silence point from the analyzer. It is skipped during star or silence
	 * loops, with analysis off, or while a star or AB point A is set; a result of -1 means none
	 * was found and no seek happens.
	 */
	private void procPrevSlBtn() {
		if (stdy.starCount > 0 || stdy.silenceCount > 0) return; 
		if (nMP3AnalIdx == 0) return; 
		if (stdy.starA >= 0 || stdy.abA >= 0) return; 
		
		long nTempPos;
		if(mediaPlayer.isPlaying()) {
			nTempPos = mp3Anal.getPrevSilencePointWhilePlaying(mediaPlayer.getCurrentPosition() 
					- mediaEq.getSpeed() - FF_MARGIN);
		}
		else {
			nTempPos = mp3Anal.getPrevSilencePoint(mediaPlayer.getCurrentPosition());
		 }
		
		LOGE("Prev Silence: "+nTempPos);
		if (nTempPos != -1) {
			mediaPlayer.seekTo((int) nTempPos);
		}
	}

	/**
	 * Same as procPrevSlBtn but, while playing, also moves the search start back by portion ms.
	 */
	private void procPrevSlBtn(int portion) {
		if (stdy.starCount > 0 || stdy.silenceCount > 0) return; 
		if (nMP3AnalIdx == 0) return; 
		if (stdy.starA >= 0 || stdy.abA >= 0) return; 
		
		long nTempPos;
		if(mediaPlayer.isPlaying()) {
			nTempPos = mp3Anal.getPrevSilencePointWhilePlaying(mediaPlayer.getCurrentPosition() 
					- mediaEq.getSpeed() - portion - FF_MARGIN);
		}
		else {
			nTempPos = mp3Anal.getPrevSilencePoint(mediaPlayer.getCurrentPosition());
		}
		
		LOGE("Prev Silence: "+nTempPos);
		if (nTempPos != -1) {
			mediaPlayer.seekTo((int) nTempPos);
		}
	}

	/**
	 * Seeks to the next silence point under the same guards; -1 leaves the position unchanged.
	 */
	private void procNextSlBtn() {
		if (stdy.starCount > 0 || stdy.silenceCount > 0) return; 
		if (nMP3AnalIdx == 0) return; 
		if (stdy.starA >= 0 || stdy.abA >= 0) return; 
		
		long nTempPos = mp3Anal.getNextSilencePoint(mediaPlayer.getCurrentPosition());
		LOGE("FB SL:"+nTempPos);
		if (nTempPos != -1) {
			mediaPlayer.seekTo((int) nTempPos);
		}
	}

	/**
	 * Silence counterpart of procStarABBtn. The start position moves back by SL_EMOTIONAL_GAP for
	 * the level. With no earlier silence, A becomes 0 and B the next silence, or the press gives
	 * up when neither exists. Inside a silence, that silence becomes B and the one before it A.
	 * Otherwise B is the next silence or the song end. Then 150 ms is added to B. Returns the new
	 * count, 0 when blocked or nothing was found.
	 */
	private int procSilenceABBtn() {
		if (mediaPlayer.isStopped() == true && nPauseUntil == 0) return 0;
		if (stdy.abA != -1 || stdy.starA != -1) return 0;

		if (stdy.silenceCount >= Study.REPEAT_INFINITE) {
			stdy.silenceCount = 0;
			stdy.silenceA = stdy.silenceB = -1;
		}
		else {
			int _ncPos;
			if (stdy.silenceCount == 0) {
				if (mediaPlayer.isPlaying() == false && 
						nPauseUntil > 0 && nMidTimeBetPoints > 0) {
					_ncPos = nMidTimeBetPoints;
					nMidTimeBetPoints = -1;
				} else _ncPos = mediaPlayer.getCurrentPosition() - SPGlobal.SL_EMOTIONAL_GAP[nMP3AnalIdx];
				
				stdy.silenceA = (int) mp3Anal.getPrevSilencePoint(_ncPos);
				if (stdy.silenceA == -1) {
					stdy.silenceB = (int) mp3Anal.getNextSilencePoint(_ncPos);
					if (stdy.silenceB == -1) {
						stdy.silenceCount = 0;
						stdy.silenceA = stdy.silenceB = -1;
						stdy.setRepeatStateChanged(Study.REPEAT_SILENCE,  stdy.silenceCount);
						return 0;
					} else stdy.silenceA = 0;
				} else if (mp3Anal.isInSilenceDur(_ncPos) == true) {
					stdy.silenceB = stdy.silenceA;
					stdy.silenceA = (int) mp3Anal.getPrevSilencePoint(stdy.silenceA-1);
				} else {
					stdy.silenceB = (int) mp3Anal.getNextSilencePoint(_ncPos);
					if (stdy.silenceB == -1) stdy.silenceB = stdy.getPlayTime();
				}
				stdy.silenceB += timeDiffCal;
			}
			stdy.silenceCount += cfgRptCntInc;
		}
		stdy.setRepeatStateChanged(Study.REPEAT_SILENCE,  stdy.silenceCount);
		LOGE("silence Count:"+stdy.silenceCount);
		return stdy.silenceCount;
	}

	//......................................................
	private void procShadowDn() {
		// Pauses only when playing; the flag lets the release know to resume.
		if (mediaPlayer.isPlaying() == false) return;
		mediaPlayer.pause();
		stdy.setCurState(SPGlobal.STATE_PAUSED);
		bShadowPressed = true;
		LOGE("procShadowDn pos:"+SPGlobal.CFG_SHADOW_MAP[cfgShadowIdx]);
	}

	/**
	 * On release it resumes and jumps back according to cfgShadowIdx. Indexes 1 to 6 step back a
	 * fixed CFG_SHADOW_MAP amount, floored at 0; 7 goes to the previous star, where 0 means stay;
	 * 8 goes to the previous silence, one further back when inside a silence. Any other index
	 * resumes without seeking. If the map value were 3000 at position 2000, playback would restart
	 * at 0.
	 */
	private void procShadowUp() {
		if(bShadowPressed){
			int tempPos=-1;
			int curPos = mediaPlayer.getCurrentPosition();
			switch(cfgShadowIdx){
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
					tempPos = curPos-SPGlobal.CFG_SHADOW_MAP[cfgShadowIdx];
					if(tempPos < 0) tempPos = 0;
					break;
				case 7:
					tempPos = stdy.getPrevStarPos(curPos);
					if(tempPos == 0)tempPos=-1;
					break;
				case 8:	
					tempPos = (int)mp3Anal.getPrevSilencePoint(curPos);
					if (tempPos > 0 && mp3Anal.isInSilenceDur(curPos) == true) {
						tempPos = (int)mp3Anal.getPrevSilencePoint(tempPos-1);
					}
					break;
			}

			mediaPlayer.start();
			stdy.setCurState(SPGlobal.STATE_PLAYING);
			if(tempPos >= 0)
				mediaPlayer.seekTo(tempPos);
			
			bShadowPressed = false;
		}
	}

	//......................................................
	// Runs the action mapped to a stick/button code.
	private int procStickBtn(int nStick){
		// Toggles and repeat modes return their new count or flag; every other action returns 0.
		LOGE("procStickBtn:"+nStick);
		switch(nStick){
			case SPGlobal.KEYMAP_STICK_PREVSONG:	//previous song
				// Only while playing and past the first song; the current section loop is dropped
				// before switching.
				if (mediaPlayer.isPlaying() == true && stdy.getCurSongIndex() > 0) {
					stdy.RESET_REPEAT_SECTION();
					mediaPlayer.stop();
					resetStart(stdy.getCurSongIndex() - 1);
				}
				break;
		
			case SPGlobal.KEYMAP_STICK_NEXTSONG:	//next song
				stdy.RESET_REPEAT_SECTION();
				if (mediaPlayer.isPlaying() == true) {
					if (stdy.getSongCount() > stdy.getCurSongIndex() + 1) {
						stdy.RESET_REPEAT_SECTION();
						mediaPlayer.stop();
						resetStart(stdy.getCurSongIndex() + 1);
					}
					else {
						// On the last song it seeks to the stored play time instead of switching
						// songs.
						mediaPlayer.seekTo(stdy.getPlayTime());
					}
				}
				break;
		
			case SPGlobal.KEYMAP_STICK_REPEATSONG:	//toggle song repeat
				if (stdy.songRepeat == 0) stdy.songRepeat = 1;
				else stdy.songRepeat = 0;
				stdy.setRepeatStateChanged(Study.REPEAT_SONG,  stdy.songRepeat);
				return stdy.songRepeat;
				
			case SPGlobal.KEYMAP_STICK_PREVSONG_5:
				if (mediaPlayer.isPlaying() == true && stdy.getCurSongIndex() > 0) {
					stdy.RESET_REPEAT_SECTION();
					mediaPlayer.stop();
					// Clamped at the first song: index 3 minus 5 gives 0.
					int _nTemp = stdy.getCurSongIndex() - 5;
					resetStart(_nTemp < 0 ? 0 : _nTemp);
				}
				break;
			case SPGlobal.KEYMAP_STICK_NEXTSONG_5:
				stdy.RESET_REPEAT_ALL();
				if(mediaPlayer.isPlaying() == true && stdy.getCurSongIndex() < stdy.getSongCount()-1){
					stdy.RESET_REPEAT_SECTION();
					mediaPlayer.stop();
					int _nTemp = stdy.getCurSongIndex() + 5;
					// Clamped at the last song: index 7 plus 5 in a 10-song list gives 9.
					resetStart(_nTemp > stdy.getSongCount()-1 ? stdy.getSongCount()-1 : _nTemp);
				}
				break;
			case SPGlobal.KEYMAP_STICK_PREVSONG_10:
				if (mediaPlayer.isPlaying() == true && stdy.getCurSongIndex() > 0) {
					stdy.RESET_REPEAT_SECTION();
					mediaPlayer.stop();
					mediaPlayer.reset();
					int _nTemp = stdy.getCurSongIndex() - 10;
					resetStart(_nTemp<0? 0: _nTemp);
				}
				break;
				
			case SPGlobal.KEYMAP_STICK_NEXTSONG_10:
				stdy.RESET_REPEAT_SECTION();
				if (mediaPlayer.isPlaying() == true && stdy.getCurSongIndex()<stdy.getSongCount()-1) {
					stdy.RESET_REPEAT_SECTION();
					mediaPlayer.stop();
					mediaPlayer.reset();
					int _nTemp = stdy.getCurSongIndex() + 10;
					resetStart(_nTemp > stdy.getSongCount()-1 ? stdy.getSongCount()-1 : _nTemp);
				}
				break;
		
			case SPGlobal.KEYMAP_STICK_REPEATLSTN:	//toggle listen repeat
				if (stdy.listenRepeat > 0)
					stdy.listenRepeat = 0;
				else {
					stdy.listenRepeat = 1;
				}
				break;
				
			case SPGlobal.KEYMAP_STICK_REPEATSL:
				// Cycles from whichever loop is active: a set AB point is cleared, else a star
				// loop is cleared, else an infinite silence loop is cleared. Otherwise an infinite
				// silence loop starts with the same bound rules as procSilenceABBtn, but without
				// the 150 ms extension on B.
				if (mediaPlayer.isStopped() == true) return 0;
					
				if (stdy.abA > 0 ) {
					stdy.abA = stdy.abB = -1;
					stdy.setRepeatStateChanged(Study.REPEAT_AB,  stdy.silenceCount);
					break;
				} else if (stdy.starCount > 0) {
					stdy.starCount = 0;
					stdy.starA = stdy.starB = -1;
					stdy.setRepeatStateChanged(Study.REPEAT_STAR,  stdy.starCount);
					break;
				} else if (stdy.silenceCount >= Study.REPEAT_INFINITE) {
					stdy.silenceCount = 0;
					stdy.silenceA = stdy.silenceB = -1;
				} else {
					stdy.RESET_REPEAT_ALL();
					int _ncPos = mediaPlayer.getCurrentPosition() - SPGlobal.SL_EMOTIONAL_GAP[nMP3AnalIdx];
					stdy.silenceA = (int) mp3Anal.getPrevSilencePoint(_ncPos);
					if (stdy.silenceA == -1) {
						stdy.silenceB = (int) mp3Anal.getNextSilencePoint(_ncPos);
						if (stdy.silenceB == -1) {
							stdy.silenceCount = 0;
							stdy.silenceA = stdy.silenceB = -1;
							stdy.setRepeatStateChanged(Study.REPEAT_SILENCE,  stdy.silenceCount);
							return 0;
						} else stdy.silenceA = 0;
					} else if (mp3Anal.isInSilenceDur(_ncPos) == true) {
						stdy.silenceB = stdy.silenceA;
						stdy.silenceA = (int) mp3Anal.getPrevSilencePoint(stdy.silenceA-1);
					} else {
						stdy.silenceB = (int) mp3Anal.getNextSilencePoint(_ncPos);
						if (stdy.silenceB == -1) stdy.silenceB = stdy.getPlayTime();
					}
					stdy.silenceCount = Study.REPEAT_INFINITE;
					LOGE("silence Count:"+stdy.silenceCount);
				}
				stdy.setRepeatStateChanged(Study.REPEAT_SILENCE,  stdy.silenceCount);
				return stdy.silenceCount;
				
			case SPGlobal.KEYMAP_STICK_SHD:
				break;
			case SPGlobal.KEYMAP_STICK_PREVSL:
				procPrevSlBtn();
				break;
			case SPGlobal.KEYMAP_STICK_NEXTSL:
				procNextSlBtn();
				break;
			case SPGlobal.KEYMAP_STICK_REPEATSTAR:
				// Same cycle for stars: clear AB, else clear silence, else clear an infinite star
				// loop, else start an infinite loop between the stars around the position, without
				// the 150 ms extension.
				if (stdy.getSongCount() == 0) return 0;
				if (mediaPlayer.isStopped() == true) return 0;
				
				if (stdy.abA > 0 ) {
					stdy.abA = stdy.abB = -1;
					stdy.setRepeatStateChanged(Study.REPEAT_AB,  stdy.silenceCount);
					break;
				} 
				else if (stdy.silenceCount > 0) {
					stdy.silenceCount = 0;
					stdy.silenceA = stdy.silenceB = -1;
					stdy.setRepeatStateChanged(Study.REPEAT_SILENCE,  stdy.silenceCount);
					break;
				}
				else if (stdy.starCount >= Study.REPEAT_INFINITE) {
					stdy.starCount = 0;
					stdy.starA = stdy.starB = -1;
				} else {
					stdy.RESET_REPEAT_ALL();
					int _ncPos = mediaPlayer.getCurrentPosition();
					stdy.starA = stdy.getPrevStarPos(_ncPos);
					stdy.starB = stdy.getNextStarPos(_ncPos);
					stdy.starCount = Study.REPEAT_INFINITE;
					LOGE("Star Count:"+stdy.starCount);
				}
				stdy.setRepeatStateChanged(Study.REPEAT_STAR,  stdy.starCount);
				return stdy.starCount;
			default:
				break;
		}

		return 0;
	}

	//.................................................................
	private int procCombiClick(int kType){
		// kType 0, 1 and 2 pick the click, double-click and long-press mappings; any other value
		// uses 0. In continuous seek mode the FB and FF actions use a fixed 5000 ms step, since a
		// click gives no release to end a held seek.
		int nMapIdx;
		
		if(kType == 0)	//nKeyMapClick 
			nMapIdx = nKeyMapClick;
		else if(kType == 1)//nKeyMapDClick
			nMapIdx = nKeyMapDClick;
		else if(kType == 2)//nKeyMapLClick 
			nMapIdx = nKeyMapLClick;
		else	
			nMapIdx = 0;
		
		switch(nMapIdx){
			case SPGlobal.KEYMAP_ID_COMB_PLAY:
				procPlayBtn();
				break;
			case SPGlobal.KEYMAP_ID_COMB_FB:
				if(nFBms != 0)
					procFBBtnDown();
				else
					procFBBtnDown(5000);
				break;
			case SPGlobal.KEYMAP_ID_COMB_ADDSTAR:
				procADDStarBtn(mediaEq.getTouchGap(stdy.getCurState() == SPGlobal.STATE_PLAYING));
				break;
			case SPGlobal.KEYMAP_ID_COMB_PREVSTAR: 
				procPrevStarBtn();
				break;
			case SPGlobal.KEYMAP_ID_COMB_STARAB: 
				procStarABBtn(); 
				stdy.setRepeatStateChanged(Study.REPEAT_STAR,  stdy.starCount);
				break;
			case SPGlobal.KEYMAP_ID_COMB_PREVSL: 
				procPrevSlBtn(100); 
				break;
			case SPGlobal.KEYMAP_ID_COMB_SLAB: 
				procSilenceABBtn();
				stdy.setRepeatStateChanged(Study.REPEAT_SILENCE,  stdy.silenceCount);
				break;
			case SPGlobal.KEYMAP_ID_COMB_AB: 
				procABBtn(500); 
				stdy.setRepeatStateChanged(Study.REPEAT_AB,  0);
				break;
			case SPGlobal.KEYMAP_ID_COMB_MAGIC: 
				procStickBtn(nKeyMapStick); 
				break;
			case SPGlobal.KEYMAP_ID_COMB_MAGIC_LONG: 
				procStickBtn(nKeyMapLongStick); 
				break;
			case SPGlobal.KEYMAP_ID_COMB_FF:
				if(nFBms != 0)
					procFFBtnDown();
				else
					procFFBtnDown(5000);
				break;

			default: break;
		}
		return 0;
	}

	private int procCombiBtnDown(){
		// The first press records its time and posts the long-press timeout. A second press within
		// CLK_DUR of the first cancels both pending messages and runs the double-click action at
		// once. A later second press does nothing by itself; its release posts a fresh click.
		LOGE("procCombiBtnDown:"+MediaBtnTime1);
		if(MediaBtnTime1 == 0){
			MediaBtnTime1 = System.currentTimeMillis();
			clickHandler.sendEmptyMessageDelayed(2, CLK_DUR);
		}else {
			if((System.currentTimeMillis() - MediaBtnTime1)< CLK_DUR) {
				clickHandler.removeMessages(0); 
				clickHandler.removeMessages(2);
				MediaBtnTime1 = 0;
				procCombiClick(1);
			}
		}
		
		return 0;
	}

	private int procCombiBtnUp(){
		// A release after a long press or double click finds MediaBtnTime1 at 0 and only drops
		// pending messages. A release after an ordinary first press swaps the long-press timeout
		// for a click message CLK_DUR later, leaving room for a second press.
		LOGE("procCombiBtnUp:"+MediaBtnTime1);
		if(MediaBtnTime1 == 0){
			clickHandler.removeMessages(0); 
    		clickHandler.removeMessages(2);
    		MediaBtnTime1= 0;
		}else{
			clickHandler.removeMessages(0); 
			clickHandler.removeMessages(2); 
			clickHandler.sendEmptyMessageDelayed(0, CLK_DUR);
		}
		return 0;
	}

	//...................................................
	private void markRecentDB() {
		// The position is read before the guard, while the player is still alive. It saves the
		// current song id and position into stdycfg1 and stdycfg2 of the study row, which onCreate
		// reads back, and records the study and skin in the preferences.
		LOGE("markDBRecent stdy id:"+stdy.getRowId());
		int _nPlayTime = mediaPlayer.getCurrentPosition();

		if(stdy.getRowId()<0 || stdy.getSongCount() <=0) return;
        SQLiteDatabase db 		= openOrCreateDatabase("stardylist.db", Context.MODE_PRIVATE, null);
        ContentValues con 		= new ContentValues();
        con.put("stdycfg1",stdy.getSongId());
        con.put("stdycfg2",_nPlayTime);
	        	
	    String whereClause = "id=" +stdy.getRowId();
	    int rowCnt = db.update("stardyname", con, whereClause, null);
	    LOGE("Cnt:"+rowCnt+" last pos updated for study:"+stdy.getRowId());
	    db.close();
	    
		SharedPreferences.Editor es = prefs.edit();
		es.putInt("lastidx", stdy.getRowId());
		es.putInt("lastskin", stdy.getSkinId());
		es.commit();
	}
	
	/**
	 * Rebuilds Study from the database for one study id, where -1 clears it to a placeholder name.
	 * Directory studies load every mp3path row of the study. Other studies follow mp3order in
	 * ascending order, each row naming either a folder by dirkey or a single file by its key.
	 * Files missing on disk are skipped and afterwards removed with their stars and order rows.
	 * Speed and pitch are loaded last.
	 */
	private void updateStdy(int nStdyID) {
		ArrayList<Integer> delFile = new ArrayList<Integer>();
		ArrayList<String> delFileName = new ArrayList<String>();
		Log.e("SPsvc", "updateStdy RowID:"+nStdyID);
		stdy.initSong();
		stdy.songRepeat = 0;
		stdy.setRowId(nStdyID);

		if (nStdyID < 0) {
			stdy.setName("No study selected");
			return;
		}

		SQLiteDatabase db = openOrCreateDatabase("stardylist.db", Context.MODE_PRIVATE, null);
		
        Cursor c 		= db.query("stardyname", null,"id=" +nStdyID, null, null, null, null);

        // For an unknown id, Study is cleared through the -1 path, rows left for that id are
        // deleted, and the last-study preferences are reset.
        if(c.getCount() == 0){
        	LOGE("study Not Exist");
        	updateStdy(-1);
        	
        	//Study not Exists
        	db.delete("mp3order", "stardykey="+nStdyID, null);
    		db.delete("mp3path", "stardykey="+nStdyID, null);
    		db.delete("starpos", "stardykey="+nStdyID, null);

    		SharedPreferences.Editor es = prefs.edit();
    		es.putInt("lastidx", -1);
    		es.putInt("lastskin", 0);
    		es.commit();

    		c.close();
        	db.close();
        	return;
        }

        c.moveToFirst();
        
		LOGE("Name: "+c.getString(1));
		boolean bDir = false;
		// Names starting with "_F@" mark directory studies and "_A@" album studies, and SPGlobal
		// turns them into display names; any other name is shown as stored.
		if(c.getString(1).startsWith("_F@")){
			stdy.setName(SPGlobal.getDirStudyName(c.getString(1)));
			bDir = true;
		} 
		else if (c.getString(1).startsWith("_A@")){
			stdy.setName(SPGlobal.getAlbumStudyName(c.getString(1)));
			bDir = false;
		} 
		else
			stdy.setName(c.getString(1));

		if(c.getString(2) == null){
			stdy.setSkinId(0);
		}else{
			stdy.setSkinId(Integer.parseInt(c.getString(2)));
		}
		c.close();
		
		SharedPreferences.Editor es = prefs.edit();
		es.putInt("lastidx", nStdyID);
		es.putInt("lastskin", stdy.getSkinId());
		es.commit();
		
		if(bDir){
	      Cursor pathCursor = db.query("mp3path", null, "stardykey=" +nStdyID, null, null, null, null);
	      if(pathCursor.getCount()==0){
				LOGE("DB Curroupt id:"+stdy.getName());
				pathCursor.close();
		  }
		  pathCursor.moveToFirst();
		  while(pathCursor.isAfterLast()==false){
			  if(new File(pathCursor.getString(2)).exists() == true) {
				  // Stars per file come sorted by position: column 1 holds the position and column
				  // 4 the addinfo value, where null becomes -1.
				  Cursor starCursor = db.query("starpos", null, "mp3key=" +pathCursor.getString(0), null, null, null, "starpos");
				  ArrayList<Integer> starInfo = new ArrayList<Integer>();
				  ArrayList<Integer> starInfoKey = new ArrayList<Integer>();
				  starCursor.moveToFirst();
				  while(starCursor.isAfterLast()==false){
					  starInfo.add(Integer.parseInt(starCursor.getString(1)));
					  if(starCursor.getString(4) == null)
						  starInfoKey.add(-1);
					  else
						  starInfoKey.add(Integer.parseInt(starCursor.getString(4)));
					  starCursor.moveToNext();
				  }
				  starCursor.close();
				  
				  stdy.addSongList(pathCursor.getString(1), 
						  pathCursor.getString(2), 
						  Integer.parseInt(pathCursor.getString(3)),
						  Integer.parseInt(pathCursor.getString(0)),
						  starInfo, starInfoKey);
				  LOGE("Song:"+pathCursor.getString(1));
			  } else {
				  Log.e("SPsvc","Study MP3 Not Exists:"+pathCursor.getString(2));
				  delFile.add(Integer.parseInt(pathCursor.getString(0)));
				  delFileName.add(pathCursor.getString(1));
			  }
			  pathCursor.moveToNext();
		  }
		  pathCursor.close();
		} else {
	      Cursor orderCursor = db.query("mp3order", null, "stardykey=" +nStdyID, null, null, null, "mp3order");
	      LOGE("Song Count:"+orderCursor.getCount());
	      orderCursor.moveToFirst();
	      while(orderCursor.isAfterLast()==false)
	      {
	    	int dirKey = -1;
	    	// A null dirkey makes parseInt throw, leaving -1, which sends the row to the
	    	// single-file branch.
	    	try {
	    		dirKey = Integer.parseInt(orderCursor.getString(4));
	    	} catch ( Exception e) {
	    		//NULL Check, don't Remove 
	    	}
	    	if(dirKey >= 0) {
				//Study has Folder Structure 
				Cursor pathCursor = db.query("mp3path", null, "dirkey=" +dirKey, null, null, null, null);
				pathCursor.moveToFirst();
				while(pathCursor.isAfterLast()==false)
				{
					if(new File(pathCursor.getString(2)).exists() == true) {
						Cursor starCursor = db.query("starpos", null, "mp3key=" +pathCursor.getString(0), null, null, null, "starpos");
						ArrayList<Integer> starInfo = new ArrayList<Integer>();
						ArrayList<Integer> starInfoKey = new ArrayList<Integer>();
						starCursor.moveToFirst();
						while(starCursor.isAfterLast()==false){
							starInfo.add(Integer.parseInt(starCursor.getString(1)));
							if(starCursor.getString(4) == null)
								starInfoKey.add(-1);
							else
								starInfoKey.add(Integer.parseInt(starCursor.getString(4)));
							starCursor.moveToNext();
						}
						starCursor.close();
	            
		            	stdy.addSongList(pathCursor.getString(1), 
		            			pathCursor.getString(2), 
		            			Integer.parseInt(pathCursor.getString(3)),
		            			Integer.parseInt(pathCursor.getString(0)),
		            			starInfo, starInfoKey);
		            	LOGE("Song:"+pathCursor.getString(1));
					} else {
						Log.e("SPsvc","Study MP3 Not Exists:"+pathCursor.getString(2));
				    	delFile.add(Integer.parseInt(pathCursor.getString(0)));
				    	delFileName.add(pathCursor.getString(1));
					}
					pathCursor.moveToNext();
				}
				pathCursor.close();

			} else {
				//Single File
	    		Cursor pathCursor = db.query("mp3path", null, "id=" +orderCursor.getString(3), null, null, null, null);
	    		// An order row pointing at no mp3path row is deleted, and the break stops reading
	    		// any later order rows.
	    		if(pathCursor.getCount()==0){
	    			db.delete("mp3order", "id="+orderCursor.getString(0), null);
	    			LOGE("DB Curroupt id:"+orderCursor.getString(0));
	    			pathCursor.close();
	    			break;
	    		}
	    		pathCursor.moveToFirst();
		        if(new File(pathCursor.getString(2)).exists() == true) {
					Cursor starCursor = db.query("starpos", null, "mp3key=" +pathCursor.getString(0), null, null, null, "starpos");
					ArrayList<Integer> starInfo = new ArrayList<Integer>();
					ArrayList<Integer> starInfoKey = new ArrayList<Integer>();
					starCursor.moveToFirst();
					while(starCursor.isAfterLast()==false){
						starInfo.add(Integer.parseInt(starCursor.getString(1)));
						if(starCursor.getString(4) == null)
							starInfoKey.add(-1);
						else
							starInfoKey.add(Integer.parseInt(starCursor.getString(4)));
						starCursor.moveToNext();
					}
					starCursor.close();
		        
		        stdy.addSongList(pathCursor.getString(1), 
		        		pathCursor.getString(2), 
		        		Integer.parseInt(pathCursor.getString(3)),
		        		Integer.parseInt(pathCursor.getString(0)),
		        		starInfo, starInfoKey);
		        LOGE("Song:"+pathCursor.getString(1));
				} else {
					Log.e("SPsvc","Study MP3 Not Exists:"+pathCursor.getString(2));
		    		delFile.add(Integer.parseInt(pathCursor.getString(0)));
		    		delFileName.add(pathCursor.getString(1));
				}
				pathCursor.close();
			}	
	    	orderCursor.moveToNext();
	      }
	      orderCursor.close();
		}

		if(delFile.size() > 0){
			for(int iCur=0; iCur<delFile.size(); iCur++){
				db.delete("mp3path", "id="+delFile.get(iCur), null);
				db.delete("starpos", "mp3key="+delFile.get(iCur), null);
				db.delete("mp3order", "mp3key="+delFile.get(iCur), null);
			}

			db.close();
		}
		
		loadSpeed(nStdyID);
        db.close();
}

	/**
	 * Deletes the path, star and order rows of every file key Study has collected.
	 */
	void remMissingFiles()
	{
		SQLiteDatabase db = openOrCreateDatabase("stardylist.db", Context.MODE_PRIVATE, null);
		ArrayList<Integer> kList = stdy.getDelFileKey();
		for(int iCur=0; iCur< kList.size(); iCur++) {
			db.delete("mp3path", "id="+kList.get(iCur), null);
			db.delete("starpos", "mp3key="+kList.get(iCur), null);
			db.delete("mp3order", "mp3key="+kList.get(iCur), null);
		}
		db.close();
	}
	
	void updateWidgets(Context context){
		updateWidgets(context, false);
	}

	/**
	 * Rebuilds every home-screen widget instance. The image is the launcher icon when stopped or
	 * idle; otherwise it is the file's embedded ID3v2 album art, then the content store image,
	 * then the icon. Control buttons and the title are only set when a study is loaded. bStop
	 * forces the stopped look.
	 */
	void updateWidgets(Context context, boolean bStop){
		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		int[] appWidgetIds = manager.getAppWidgetIds(new ComponentName(context, 
				StarPlayerWidget.class));
		
		LOGE("updateWidgets Count:"+appWidgetIds.length+" state:"+stdy.getCurState()+" bStop:"+bStop);
		
		PendingIntent pendingIntent1;
		for (int iCur=0; iCur < appWidgetIds.length; iCur++){
			RemoteViews updateViews = new RemoteViews(context.getPackageName(),
					R.layout.widget);

			Intent configIntent = new Intent(context, StarPlayer.class);
			configIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
			pendingIntent1 = PendingIntent.getActivity(context, iCur, configIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			updateViews.setOnClickPendingIntent(R.id.imageView1, pendingIntent1);

			if (stdy.getCurState() == SPGlobal.STATE_PLAYING)
				updateViews.setTextColor(R.id.textView1, getResources().getColor(R.color.gcol_plt_11));
			else updateViews.setTextColor(R.id.textView1, getResources().getColor(R.color.gcol_grey_c));
			if (stdy.getRowId() >= 0) {
				//Song
				if (bStop == true || stdy.getCurState() == SPGlobal.STATE_IDLE) {
					updateViews.setImageViewResource(R.id.imageView1, R.mipmap.icon);
				}
				else {
					byte[] art=null;
					try {
						AudioInfo audioInfo = new AudioInfo(stdy.getPath(), true);
						if (audioInfo.hasId3v2Tag()) {
							art = audioInfo.getId3v2Tag().getAlbumImage();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					Bitmap bmp = null;

					if (art != null && art.length > 0) {
						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inJustDecodeBounds = true;
						bmp = BitmapFactory.decodeByteArray(art, 0, art.length, options);
						int widthTmp = options.outWidth;
						int heightTmp = options.outHeight;

						// Sample size from the art size, e.g. 640x640 gives max(4, 2) = 4 and
						// decodes at 160x160; a result of 0 or 1 keeps full size.
						int scale = Math.max(widthTmp/160, heightTmp/320);

						options.inJustDecodeBounds = false;
						options.inSampleSize = scale;
						bmp = BitmapFactory.decodeByteArray(art, 0, art.length, options);
						updateViews.setImageViewBitmap(R.id.imageView1, bmp);
					} else {
						bmp = SPContentStore.getBitmapImage(getContentResolver(), stdy.getPath(), SPGlobal.GWIDTH);
						if (bmp != null) updateViews.setImageViewBitmap(R.id.imageView1, bmp);
						else updateViews.setImageViewResource(R.id.imageView1, R.mipmap.icon);
					}
				}

				Intent activeIntent = new Intent(context, SPService.class);
				activeIntent.setAction("com.cyletra.starplayer.widgetbtn");
				activeIntent.putExtra("cmd", SPGlobal.CMD_WGT_PREV_SONG);
				// Request codes iCur*5+1 to iCur*5+5 keep the widget buttons' PendingIntents apart,
				// because they differ only in the cmd extra. On API 26+ they start the service as
				// a foreground service; it then calls startForeground through notiUpdate.
				pendingIntent1 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ?
						PendingIntent.getForegroundService(context, iCur*5+1, activeIntent, PendingIntent.FLAG_UPDATE_CURRENT) :
						PendingIntent.getService(context, iCur*5+1, activeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				updateViews.setOnClickPendingIntent(R.id.imageButton1, pendingIntent1);

				activeIntent = new Intent(context, SPService.class);
				activeIntent.setAction("com.cyletra.starplayer.widgetbtn");
				activeIntent.putExtra("cmd", SPGlobal.CMD_WGT_FB);
				pendingIntent1 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ?
						PendingIntent.getForegroundService(context, iCur*5+5, activeIntent, PendingIntent.FLAG_UPDATE_CURRENT) :
						PendingIntent.getService(context, iCur*5+5, activeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				updateViews.setOnClickPendingIntent(R.id.imageButton5, pendingIntent1);

				activeIntent = new Intent(context, SPService.class);
				activeIntent.setAction("com.cyletra.starplayer.widgetbtn");
				activeIntent.putExtra("cmd", SPGlobal.CMD_WGT_PLAY_PAUSE);
				pendingIntent1 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ?
						PendingIntent.getForegroundService(context, iCur*5+2, activeIntent, PendingIntent.FLAG_UPDATE_CURRENT) :
						PendingIntent.getService(context, iCur*5+2, activeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				updateViews.setOnClickPendingIntent(R.id.imageButton2, pendingIntent1);
				if (bStop) 
					updateViews.setImageViewResource(R.id.imageButton2, R.drawable.vct_play);
				else if (stdy.getCurState() == SPGlobal.STATE_PLAYING) 
					updateViews.setImageViewResource(R.id.imageButton2, R.drawable.vct_pause);
				else updateViews.setImageViewResource(R.id.imageButton2, R.drawable.vct_play);

				activeIntent = new Intent(context, SPService.class);
				activeIntent.setAction("com.cyletra.starplayer.widgetbtn");
				activeIntent.putExtra("cmd", SPGlobal.CMD_WGT_NEXT_SONG);
				pendingIntent1 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ?
						PendingIntent.getForegroundService(context, iCur*5+3, activeIntent, PendingIntent.FLAG_UPDATE_CURRENT) :
						PendingIntent.getService(context, iCur*5+3, activeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				updateViews.setOnClickPendingIntent(R.id.imageButton3, pendingIntent1);

				Intent nextIntent = new Intent(context, SPService.class);
				nextIntent.setAction("com.cyletra.starplayer.widgetbtn");
				nextIntent.putExtra("cmd", SPGlobal.CMD_WGT_RPT);
				pendingIntent1 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ?
						PendingIntent.getForegroundService(context, iCur*5+4, nextIntent, PendingIntent.FLAG_UPDATE_CURRENT) :
						PendingIntent.getService(context, iCur*5+4, nextIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				updateViews.setOnClickPendingIntent(R.id.imageButton4, pendingIntent1);

				if(stdy.getSongCount() > 0){
					// The title is prefixed "(1)" under song repeat and "(A)" under listen repeat.
					if (stdy.songRepeat == 1) updateViews.setTextViewText(R.id.textView1,
							"(1)" +stdy.getSongName(stdy.getCurSongIndex()));
					else {
						if (stdy.listenRepeat == 1) 
							updateViews.setTextViewText(R.id.textView1,
									"(A)" +stdy.getSongName(stdy.getCurSongIndex()));
						else updateViews.setTextViewText(R.id.textView1, stdy.getSongName(stdy.getCurSongIndex()));
					}
				}
				LOGE("updateWidgets setTextViewText songRepeat:"+stdy.songRepeat+" stdy.listenRepeat:"+stdy.listenRepeat);
			}

			manager.updateAppWidget(appWidgetIds[iCur], updateViews);
		}
	}

	/**
	 * Builds the foreground notification, whose three buttons send play/pause, end and memo
	 * commands back through onStart. Each uses its own fixed request code so the PendingIntents
	 * stay distinct. Title shows study name with position, e.g. 3 of 12 as "(3/12)", or a prompt
	 * when empty.
	 */
	private void notiUpdate() {
		Intent activeIntent;
		PendingIntent pendingIntent1;
		String sSongName = null;

		if (stdy.getSongCount() > 0) sSongName = stdy.getSongName();

		RemoteViews notiTemplate = new RemoteViews(getPackageName(), R.layout.notiview);

		activeIntent = new Intent(this, SPService.class);
		activeIntent.setAction("com.cyletra.starplayer.widgetbtn");
		activeIntent.putExtra("cmd", SPGlobal.CMD_WGT_PLAY_PAUSE);
		activeIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TOP);
		pendingIntent1 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ?
				PendingIntent.getForegroundService(this, 71013, activeIntent, PendingIntent.FLAG_UPDATE_CURRENT) :
				PendingIntent.getService(this, 71013, activeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		notiTemplate.setOnClickPendingIntent(R.id.imageButton2, pendingIntent1);

		activeIntent = new Intent(this, SPService.class);
		activeIntent.setAction("com.cyletra.starplayer.widgetbtn");
		activeIntent.putExtra("cmd", SPGlobal.CMD_WGT_END);
		activeIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TOP);
		pendingIntent1 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ?
				PendingIntent.getForegroundService(this, 71014, activeIntent, PendingIntent.FLAG_UPDATE_CURRENT) :
				PendingIntent.getService(this, 71014, activeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		notiTemplate.setOnClickPendingIntent(R.id.imageButton1, pendingIntent1);

		activeIntent = new Intent(this, SPService.class);
		activeIntent.setAction("com.cyletra.starplayer.widgetbtn");
		activeIntent.putExtra("cmd", SPGlobal.CMD_WGT_MEMO);
		activeIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TOP);
		pendingIntent1 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ?
				PendingIntent.getForegroundService(this, 71015, activeIntent, PendingIntent.FLAG_UPDATE_CURRENT) :
				PendingIntent.getService(this, 71015, activeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		notiTemplate.setOnClickPendingIntent(R.id.imageButton3, pendingIntent1);

		if (stdy.getSongCount() > 0) {
			notiTemplate.setTextViewText(R.id.textView1, stdy.getName()+"("+(stdy.getCurSongIndex()+1)+"/"+stdy.getSongCount()+")");
			notiTemplate.setTextViewText(R.id.textView2, sSongName);
		}
		else {
			notiTemplate.setTextViewText(R.id.textView1, "StudyPlayer");
			notiTemplate.setTextViewText(R.id.textView2, getText(R.string.alert_select_stardy_first));
		}
		mNoti = new NotificationCompat.Builder(this, getPackageName())
				.setContent(notiTemplate)
				.setTicker("StudyPlayer")
				.setOnlyAlertOnce(true)
				.setContentIntent(PendingIntent.getActivity(this, 10, new Intent(this, StarPlayer.class)
						.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TOP), 0))
				.setSmallIcon(R.drawable.notiwand)
				.build();

		if(bStarted)
			mNotiMngr.notify(SPGlobal.NOTI_ID, mNoti);
		else {
			startForeground(SPGlobal.NOTI_ID, mNoti);
			bStarted = true;
		}
	}

	//........
	private void resetStart(int _nIdx){
		// Selects the song and resets the player. The file's start offset, 0 when AudioInfo fails,
		// goes to the silence analyzer. setDataSource returns the duration, and a negative value
		// leaves the player unprepared and the state unchanged. On success it plays, then records
		// the file in history, saves the last position and loads this study's EQ.
		stdy.setCurSongIndex(_nIdx);
		mediaPlayer.reset();

		LOGE("resetStart Path:"+stdy.getPath()+ " time"+stdy.getPlayTime());
		int nAnalGap = 0;
		try {
			AudioInfo audioInfo = new AudioInfo(stdy.getPath(), true, stdy.getPlayTime());
			nAnalGap = audioInfo.getStartOffset();
		} catch (Exception e) {
			e.printStackTrace();
		}
				
		int nSrcDur = mediaPlayer.setDataSource(stdy.getPath(), stdy.getPlayTime());
		if(nSrcDur>=0){
			mediaPlayer.prepare();
			mediaPlayer.start();
        	mp3Anal.StartAnalyzeFile(stdy.getPath(), nAnalGap, nMP3AnalIdx);
	        
        	stdy.setCurState(SPGlobal.STATE_PLAYING);
        	// Store the real duration when the saved one is missing
        	if(stdy.getPlayTime() < 500){
                SQLiteDatabase db 		= openOrCreateDatabase("stardylist.db", Context.MODE_PRIVATE, null);
                ContentValues con 		= new ContentValues();
                con.put("duration",nSrcDur);
	        	
                String whereClause = "id=" +stdy.getSongId();
                db.update("mp3path", con, whereClause, null);
                db.close();
                stdy.setPlayTime(nSrcDur);
        	}

        	nCmdBufPos = -1;
        	mFHistory.add(new FHistory(stdy.getRowId(), stdy.getSongId(), System.currentTimeMillis(), stdy.getSongName()));
        	markRecentDB();
        	genFHistory();
        	loadEqual(stdy.getRowId());
        	if(bWaveForm)
          		mediaEq.setEnableWave(true);

        }
	}
	
	private void resetStart(int _nIdx, int _nStartTime){
		// The offset is applied after the song has started; 0 or less plays from the beginning.
		resetStart(_nIdx);
		if(_nStartTime > 0)
			mediaPlayer.seekTo(_nStartTime);
    	
	}

	/**
	 * One played-file record queued in mFHistory until genFHistory writes it.
	 */
	class FHistory
	{
		int stdy3key;
		int mp3key;
		long time;
		String title;

		FHistory(int st3k, int mp3k, long ti, String ts) {
			stdy3key = st3k;
			mp3key = mp3k;
			time = ti;
			title = ts;
		}
	}
	ArrayList<FHistory> mFHistory = new ArrayList<FHistory>();

	/**
	 * Writes queued records into filehistory keyed by file: an existing row for that file is
	 * updated, otherwise one is inserted, so the table keeps one row per file with its latest
	 * time. Empties the queue and returns how many were written.
	 */
	private int genFHistory(){
		
		int nSize = mFHistory.size();
		SQLiteDatabase db = openOrCreateDatabase("stardylist.db", Context.MODE_PRIVATE, null);
		ContentValues con = new ContentValues();

		for(int iCur=0; iCur<nSize; iCur++){
			con = new ContentValues();

			con.put("stdy3key", mFHistory.get(iCur).stdy3key);
			con.put("mp3key", mFHistory.get(iCur).mp3key);
			con.put("time", mFHistory.get(iCur).time);
			con.put("reserved", 0);
			con.put("name", mFHistory.get(iCur).title);

			if(db.update("filehistory", con, "mp3key="+mFHistory.get(iCur).mp3key, null) == 0){
				db.insert("filehistory", null, con);
			} 
		}
		db.close();
		mFHistory.removeAll(mFHistory);
    	
		return nSize;
	}
	
	/**
	 * If stardylist.db exists, applies each schema step in ascending order when the stored version
	 * is below that step's threshold, raising the version after each, so an old database passes
	 * through every later step. Otherwise it creates all tables at the newest schema, writes
	 * default preferences and clears Study.
	 */
	private void checkDBExist(){
		String[] dbs = databaseList();

        for (int nCount=0; nCount < dbs.length; nCount++) {

        	if (dbs[nCount].equalsIgnoreCase("stardylist.db")) {
        		SQLiteDatabase db = openOrCreateDatabase("stardylist.db", Context.MODE_PRIVATE, null);
        		int nVer = db.getVersion();
        		if(nVer< 120301) {
    				Cursor cTest = db.query("stardyname", null, null, null, null, null, null);
    				int nFld =cTest.getColumnIndex("catidx");
    				cTest.close();
    				if(nFld<0){
    					LOGE("STARDYNAME_TABLE: catidx Not Fount");
    					db.execSQL("ALTER TABLE stardyname ADD catidx INTEGER DEFAULT -1;");
    					db.execSQL("ALTER TABLE stardyname ADD stdycfg1 INTEGER DEFAULT 0;");
    					db.execSQL("ALTER TABLE stardyname ADD stdycfg2 INTEGER DEFAULT 0;");
    				}
    				
    				db.execSQL("CREATE TABLE stardycat (id INTEGER PRIMARY KEY AUTOINCREMENT , catname TEXT, catcfg1 INTEGER, catcfg2 INTEGER, catcfg3 INTEGER);");
    				
    				Cursor cHistory = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name='starhistory'", null);
    				if(cHistory.getCount() ==0){
    					LOGE("CREATE_TABLE_HISTORY");
    					db.execSQL("CREATE TABLE starhistory (id INTEGER PRIMARY KEY AUTOINCREMENT ,stardykey INTEGER, mp3key INTEGER, second INTEGER, starlstid INTEGER, reserved INTEGER);");
    				} else{
    					LOGE("TABLE_HISTORY Exists");
    				}
    				cHistory.close();
    				
    				db.setVersion(120301);
    			}


        		if(nVer< 120416) {
        			db.execSQL("ALTER TABLE appconfig ADD config4 INTEGER DEFAULT 0;" );
        			db.execSQL("ALTER TABLE appconfig ADD strpath TEXT;");
        			
        			db.execSQL("ALTER TABLE mp3path ADD dirkey INTEGER DEFAULT -1;");
        			db.execSQL("ALTER TABLE mp3order ADD dirkey INTEGER DEFAULT -1;");

        			db.execSQL("CREATE TABLE dirpath (id INTEGER PRIMARY KEY AUTOINCREMENT ,title TEXT,path TEXT,stardykey INTEGER,subdir INTEGER,config1 INTEGER);");
        			
        			db.setVersion(120416);
        		}
        		
        		if(nVer< 121113) {
        			// Move the old appconfig table into the preferences
                    Cursor cConfig = db.query("appconfig", null, null, null, null, null, null);
                    cConfig.moveToFirst();

                    // appconfig columns: 1 is the last study id, 2 to 4 packed settings words, 5 a
                    // value stored under "pass", 6 the packed combi-key word.
                    int nStdyId = Integer.parseInt(cConfig.getString(1));
                    int nCfg1 = Integer.parseInt(cConfig.getString(2));
                    int nCfg2 = Integer.parseInt(cConfig.getString(3));
                    int nCfg3 = Integer.parseInt(cConfig.getString(4));
                    int cmbCfg = Integer.parseInt(cConfig.getString(6));
                    cConfig.getString(7);
                    int temp =  Integer.parseInt(cConfig.getString(5));
                    cConfig.close();
                    LOGE("Last Played DB Index:"+nStdyId);
                    db.execSQL("DROP TABLE IF EXISTS appconfig");

                    SharedPreferences.Editor prefsPrivateEditor = prefs.edit();
 					prefsPrivateEditor.putInt("lastidx", nStdyId);
 					prefsPrivateEditor.putInt("lastskin", 0);
                 	
 					// Fields are bit slices, e.g. mkey is bits 24 to 27 of nCfg1, ffdur bits 28 to
 					// 31, and cmbc, cmbd and cmbl bytes 0, 1 and 2 of cmbCfg, so 0x030103 gives 3,
 					// 1 and 3.
 					prefsPrivateEditor.putInt("mkey", (nCfg1&0xF000000)>>>24);
 					prefsPrivateEditor.putInt("ffdur", (((nCfg1&0xF0000000)>>>24)>>>4));      
                    prefsPrivateEditor.putInt("cmbc", (cmbCfg&0xFF)); 
 					prefsPrivateEditor.putInt("cmbd", ((cmbCfg&0xFF00)>>8));
 					prefsPrivateEditor.putInt("cmbl", ((cmbCfg&0xFF0000)>>16));

 					prefsPrivateEditor.putInt("showall", (nCfg1&0xFF0000)>>>16);
 					prefsPrivateEditor.putInt("slc", (nCfg1&0xFF00)>>8);
 					prefsPrivateEditor.putInt("dvol", (nCfg1&0xFF));

 					prefsPrivateEditor.putInt("mood", (nCfg2&0xFF0000)>>>16);
 					prefsPrivateEditor.putInt("lcd", (nCfg2&0xFF000000)>>>24);
 					prefsPrivateEditor.putInt("font", (nCfg2&0xFF00)>>8);
 					prefsPrivateEditor.putInt("tdec", (nCfg2&0xFF));
					prefsPrivateEditor.putInt("shdw", (nCfg3&0xFF0000)>>16);
					
 					prefsPrivateEditor.putInt("stk", (nCfg3&0xFF00)>>8);
 					prefsPrivateEditor.putInt("lstk", (nCfg3&0xFF));
  
                    prefsPrivateEditor.putString("dirl", SDCard.getRootDirectory());
                    prefsPrivateEditor.putString("dirm", "/");
                    prefsPrivateEditor.putInt("pass", temp);
                    prefsPrivateEditor.commit(); 

        			db.setVersion(121113);
            	}

        		if(nVer< 130119) {
        			db.execSQL("ALTER TABLE starpos ADD addinfo INTEGER DEFAULT 0;");

        			db.setVersion(130119);
            	}

        		if(nVer< 130214) {
					SharedPreferences.Editor prefsPrivateEditor = prefs.edit();
					prefsPrivateEditor.putBoolean("abstar", true); 
					prefsPrivateEditor.putBoolean("ttitle", true); 
					prefsPrivateEditor.commit();

        			db.setVersion(130214);
            	}

        		if(nVer< 130221) {
					SharedPreferences.Editor prefsPrivateEditor = prefs.edit();
					prefsPrivateEditor.putInt("abpause", 0); 
					prefsPrivateEditor.commit();

					db.execSQL("CREATE TABLE filehistory (id INTEGER PRIMARY KEY AUTOINCREMENT ,stdy3key INTEGER,mp3key INTEGER, time LONG, reserved INTEGER, name TEXT);");
        			db.setVersion(130221);
            	}

        		if(nVer< 130307) {
					SharedPreferences.Editor prefsPrivateEditor = prefs.edit();
					prefsPrivateEditor.putBoolean("dblock", false); 
					prefsPrivateEditor.commit();

					db.setVersion(130307);
            	}

        		if(nVer< 130322) {
					SharedPreferences.Editor prefsPrivateEditor = prefs.edit();
					prefsPrivateEditor.putInt("rptcntinc", Study.REPEAT_INFINITE); 
					prefsPrivateEditor.commit();

					db.setVersion(130322);
            	}
            
        		if(nVer< 130627) {
    				db.execSQL("CREATE TABLE eqeffect (id INTEGER PRIMARY KEY AUTOINCREMENT ,stdy3key INTEGER,speed INTEGER,pitch INTEGER, eqen INTEGER ,eqdata BLOB not null);");
        			
    				db.execSQL("CREATE TABLE smisync (id INTEGER PRIMARY KEY AUTOINCREMENT ,path TEXT,sync INTEGER,reserved INTEGER);");

        			db.setVersion(130627);
        		}
	        	
        		if(nVer< 200218) {
    				db.execSQL("CREATE TABLE urllist4 (id INTEGER PRIMARY KEY AUTOINCREMENT ,title TEXT,path TEXT, url TEXT, urlfull TEXT, targetsize INTEGER, reserved INTEGER);");
        			
        			db.setVersion(200218);
        		}
	    	
	        	db.close();
                return;
            }
        }

        SQLiteDatabase db = openOrCreateDatabase("stardylist.db", Context.MODE_PRIVATE, null);
        LOGE("Create new DB");
        db.setVersion(200218);
        db.execSQL("CREATE TABLE stardyname (id INTEGER PRIMARY KEY AUTOINCREMENT , stardyname TEXT,catidx INTEGER, stdycfg1 INTEGER, stdycfg2 INTEGER);");
        db.execSQL("CREATE TABLE stardycat (id INTEGER PRIMARY KEY AUTOINCREMENT , catname TEXT, catcfg1 INTEGER, catcfg2 INTEGER, catcfg3 INTEGER);");
        
        db.execSQL("CREATE TABLE mp3path (id INTEGER PRIMARY KEY AUTOINCREMENT ,title TEXT,path TEXT,duration INTEGER,stardykey INTEGER,dirkey INTEGER);");
        
        db.execSQL("CREATE TABLE dirpath (id INTEGER PRIMARY KEY AUTOINCREMENT ,title TEXT,path TEXT,stardykey INTEGER,subdir INTEGER,config1 INTEGER);");
        
        db.execSQL("CREATE TABLE starpos (id INTEGER PRIMARY KEY AUTOINCREMENT ,starpos INTEGER, stardykey INTEGER, mp3key INTEGER, addinfo INTEGER);");
        
        db.execSQL("CREATE TABLE mp3order (id INTEGER PRIMARY KEY AUTOINCREMENT ,mp3order INTEGER, stardykey INTEGER, mp3key INTEGER,dirkey INTEGER);");

        db.execSQL("CREATE TABLE starhistory (id INTEGER PRIMARY KEY AUTOINCREMENT ,stardykey INTEGER, mp3key INTEGER, second INTEGER, starlstid INTEGER, reserved INTEGER);");

		db.execSQL("CREATE TABLE filehistory (id INTEGER PRIMARY KEY AUTOINCREMENT ,stdy3key INTEGER,mp3key INTEGER, time LONG, reserved INTEGER, name TEXT);");

        db.execSQL("CREATE TABLE eqeffect (id INTEGER PRIMARY KEY AUTOINCREMENT ,stdy3key INTEGER,speed INTEGER,pitch INTEGER, eqen INTEGER ,eqdata BLOB not null);");
        
        db.execSQL("CREATE TABLE smisync (id INTEGER PRIMARY KEY AUTOINCREMENT ,path TEXT,sync INTEGER,reserved INTEGER);");

		db.execSQL("CREATE TABLE urllist4 (id INTEGER PRIMARY KEY AUTOINCREMENT ,title TEXT,path TEXT, url TEXT, urlfull TEXT, targetsize INTEGER, reserved INTEGER);");
        
    	SharedPreferences.Editor prefsPrivateEditor = prefs.edit();
 
       	prefsPrivateEditor.putInt("lastidx", -1);
       	prefsPrivateEditor.putInt("lastskin", 0);
       	
       	prefsPrivateEditor.putInt("mkey", 0);
       	prefsPrivateEditor.putInt("ffdur", 0);      
         prefsPrivateEditor.putInt("cmbc", 3); 
     	prefsPrivateEditor.putInt("cmbd", 1);
     	prefsPrivateEditor.putInt("cmbl", 0); 
     	
     	prefsPrivateEditor.putInt("showall", 1);
     	prefsPrivateEditor.putInt("slc", 1);
     	prefsPrivateEditor.putInt("dvol", 2);

     	prefsPrivateEditor.putInt("mood", 0);
     	prefsPrivateEditor.putInt("lcd", 0);
     	prefsPrivateEditor.putInt("font", 1);
     	prefsPrivateEditor.putInt("tdec", 0);
		prefsPrivateEditor.putInt("shdw", 0);
		
     	prefsPrivateEditor.putInt("stk", SPGlobal.KEYMAP_STICK_REPEATSTAR);
     	prefsPrivateEditor.putInt("lstk", -1);
       
        prefsPrivateEditor.putString("dirl", SDCard.getRootDirectory());
        prefsPrivateEditor.putString("dirm", "/");
        prefsPrivateEditor.putInt("pass", 0);
        
		prefsPrivateEditor.putBoolean("abstar", true); 
		prefsPrivateEditor.putBoolean("ttitle", true); 
		prefsPrivateEditor.putBoolean("dblock", false); 
		
		prefsPrivateEditor.putInt("abpause", 0); 
		prefsPrivateEditor.putInt("rptcntinc", Study.REPEAT_INFINITE); 
        prefsPrivateEditor.commit(); 
		

        // Sets Study to the empty placeholder, since a new database holds no studies.
        updateStdy(-1);	
        
        db.close();
	}

	//................................
		void loadSpeed(int id)
		{
			// Resets speed and pitch, then applies columns 2 and 3 of the study's first eqeffect
			// row if one exists.
			SQLiteDatabase db = openOrCreateDatabase("stardylist.db", Context.MODE_PRIVATE, null);
			Cursor c = db.query("eqeffect", null, "stdy3key=" +id, null, null, null, null);
			int nRowCnt=c.getCount();
			Log.e("SPsvc", "loadSpeed colIdx:"+nRowCnt+"id:"+id);
			
			mediaEq.initPitch();
			mediaEq.initSpeed();
			if(nRowCnt>0) {
				c.moveToFirst();

				int nSpeed=Integer.parseInt(c.getString(2));
				int nPitch=Integer.parseInt(c.getString(3));

				mediaEq.setSpeed(nSpeed);
				mediaEq.setPitch(nPitch);
			}
			c.close();
			db.close();
		}

	//................................
	void loadEqual(int id)
	{
		// With a row, column 4 is the enable flag and column 5 a serialized StarEQDB holding band
		// levels, boost and reverb; these are applied only when mediaEq.isCPUOK() is true, and a
		// bad blob is logged and skipped. Without a row the EQ is turned off with preset 0, and
		// boost and reverb are set to 0.
		SQLiteDatabase db = openOrCreateDatabase("stardylist.db", Context.MODE_PRIVATE, null);
		Cursor c = db.query("eqeffect", null, "stdy3key=" +id, null, null, null, null);
		int nRowCnt=c.getCount();
		Log.e("SPsvc", "loadEQ colIdx:"+nRowCnt+"id:"+id);
		
		mediaEq.initPreset();
		if(nRowCnt>0) {
			c.moveToFirst();
			
			boolean bEn;
			int nTemp=Integer.parseInt(c.getString(4));
			if(nTemp!=0) bEn=true;	else bEn=false;

			int nSpeed=Integer.parseInt(c.getString(2));
			int nPitch=Integer.parseInt(c.getString(3));

			
			byte[] data = c.getBlob(5);

			if (mediaEq.isCPUOK() == true) {
				try {
					StarEQDB spc = StarEQDB.toObject(data);
					mediaEq.setEnable(bEn);
					if ( bEn == true ) {
						for (nTemp = 0; nTemp < spc.getBandNum(); nTemp++) {
							mediaEq.setBandLvl(nTemp, spc.getBandLvl(nTemp));
						}
					}
					mediaEq.setBoost(spc.getBoost());
					mediaEq.setReverb(spc.getReverb());
					
					Log.e("SPsvc", "loadEQ spc.getBandNum():"+spc.getBandNum()+" enEQ:"+bEn);

				} catch (IOException e) {
					e.printStackTrace();
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}
			}
		} else{
			mediaEq.setEnable(false);
			try {
				mediaEq.setPreset(0);
			} catch (IllegalArgumentException e) {
				mediaEq.setEnable(false);
				e.printStackTrace();
			}
			mediaEq.setBoost(0);
			mediaEq.setReverb(0);
		}
		c.close();
		db.close();
	}

	//................................
	private void procSMBtn() {
		// Sends a new-memo intent to the package found by checkSM, or shows a toast when none is
		// installed. It then broadcasts ACTION_CLOSE_SYSTEM_DIALOGS, which closes the notification
		// shade the button was tapped from.
		if(SM_ACTION == null){
			checkSM();
		}
		
		if(SM_ACTION == null){
			Toast.makeText(this, "StarMemo is not found.", Toast.LENGTH_SHORT).show();
		} else {
	      	Intent intent = new Intent();
	      	intent.setAction(SM_ACTION);
	    	intent.setPackage("com.cyletra.starmemo");
	    	intent.putExtra("memo", "New\nMemo");
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				startForegroundService(intent);
			}
			else {
				startService(intent);
			}
        }
		
		Intent closeDialogs = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
		sendBroadcast(closeDialogs);
	}
		
	/**
	 * Sets SM_ACTION when any installed package name contains the marker, compared
	 * case-insensitively. It always returns false, so callers test SM_ACTION instead.
	 */
	private boolean checkSM() {
		
		PackageManager pm = getPackageManager();
		List<ApplicationInfo> packages = pm.getInstalledApplications(0);
		for (ApplicationInfo packageInfo : packages) {
			if (packageInfo.packageName.toUpperCase().contains("STARMEMO")) {
				SM_ACTION = "com.cyletra.starmemo.playersvc";
			}
		}
		
		return false;
	}

	//................................
	public class StopCount extends CountDownTimer {
		/**
		 * Its tick only logs; onFinish stops the service only when the UI is gone, nothing is
		 * playing and no loop pause is pending.
		 */
		public StopCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			if (stdy.isUiAlive() || stdy.getCurState() == SPGlobal.STATE_PLAYING || nPauseUntil != 0) return;
			stopSelf();
		}

		@Override
		public void onTick(long millisUntilFinished) {
			LOGE("StopCount onTick:"+millisUntilFinished);
		}
	}

	/**
	 * Tracks the remaining time for GetValue and, on finish, only marks the timer expired in
	 * Study; this class does not stop playback itself.
	 */
	public class SleepCount extends CountDownTimer {
		public SleepCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
			sleepRemainingTime = millisInFuture;
		}
		
		@Override
		public void onFinish() {
			stdy.setTimerExpired();
		}

		@Override
		public void onTick(long millisUntilFinished) {
			sleepRemainingTime = millisUntilFinished;
			LOGE("SleepCount onTick:"+sleepRemainingTime);
		}
	}

	/**
	 * The body is empty, so every LOGE call produces no output; the direct Log.e calls still log.
	 */
	void LOGE(String e) {
	}
}
