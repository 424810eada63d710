/*
 * Runs the main player screen as an Activity that turns taps, key presses and dialogs into
 * SetCommand and GetValue calls on a bound playback service, and repaints its views from
 * callbacks. At start it checks storage, creates or steps up the stardylist.db schema and
 * preferences, and may queue a file opened by content URI. Study reports state changes to
 * DisplayManager, whose callbacks the current mode installs when it builds its layout: music mode
 * when the skin's category is 1, listening mode otherwise. The service interface is null until
 * onServiceConnected, which follows the bind that onResume makes on every resume.
 */
package com.cyletra.starplayer;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaScannerConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteException;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import com.google.android.gms.ads.AdView;
import com.cyletra.analyzer.SLAnalyzer;
import com.cyletra.global.DisplayManager;
import com.cyletra.global.ISongProgressBar;
import com.cyletra.global.Study;
import com.cyletra.starmp.StarEQ;
import java.util.ArrayList;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.WindowManager;
import com.cyletra.analyzer.OnSMIAnalyzeCompletionListener;
import com.cyletra.analyzer.SMIAnalyzer;
import com.cyletra.global.OnPlayStateChangeListener;
import com.cyletra.global.OnPositionChangedListener;
import com.cyletra.global.OnRepeatChangedListener;
import com.cyletra.global.OnSongChangedListener;
import com.cyletra.global.OnSystemChangedListener;
import com.cyletra.global.SPGlobal;
import com.cyletra.global.SPUtil;
import java.util.Locale;
import android.support.v4.app.ShareCompat;
import android.support.v7.widget.PopupMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.ViewGroup;
import java.util.Random;
import kankan.wheel.widget.NumericWheelAdapter;
import kankan.wheel.widget.WheelView;
import android.content.pm.ActivityInfo;
import android.graphics.BitmapFactory;
import android.util.TypedValue;
import com.ibm.icu.text.CharsetDetector;
import com.mpatric.mp3agic.ID3v2;
import com.cyletra.global.SPDialogDetail;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.Comparator;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.FrameLayout;
import java.text.SimpleDateFormat;
import java.util.Date;
import android.content.DialogInterface.OnDismissListener;
import android.graphics.drawable.GradientDrawable.Orientation;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup.LayoutParams;
import com.cyletra.global.DisplayManager.OnPlayPosChangeIfListener;
import com.cyletra.global.DisplayManager.OnPlayStatusChangeIfListener;
import com.cyletra.global.DisplayManager.OnRefreshUIListener;
import com.cyletra.global.DisplayManager.OnRepeatStatusChangeListener;
import com.cyletra.global.DisplayManager.OnSongChangeIfListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.view.View.OnTouchListener;
import android.widget.SeekBar.OnSeekBarChangeListener;
import java.io.IOException;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.view.Menu;
import android.widget.BaseAdapter;
import com.cyletra.global.SPContentStore;

@SuppressLint("DefaultLocale")
public class StarPlayer extends Activity {

    /**
     * One filehistory row as shown in the file history list. genHistoryList fills key from the row
     * id, stardy from stdy3key, time from the time column and name from the name column. mp3 holds
     * the mp3key, or -1 when no mp3path row with that id exists any more. The history click
     * handlers treat -1 as not playable, and the adapters draw such rows in light grey.
     */
    class DBFHistory {
        long time;
        int key;
        int stardy;
        int mp3;
        String name;
        DBFHistory(int key, int stardy, int mp3, long time, String name){
            this.key = key;
            this.stardy = stardy;
            this.mp3 = mp3;
            this.time = time;
            this.name = name;
        }
    }

    /**
     * One starpos row joined with its list name and song title for the star history list. key is
     * the starpos row id, stardy the stardykey and mp3 the mp3key. nPlaySec holds the raw starpos
     * value, which is passed to newPlayCmd as the start position and used to match the row on
     * delete. szPlaySec is that value formatted by SPUtil.getMMSS for display.
     */
    class DBHistory {
        int key;
        int stardy;
        String stardyName;
        int mp3;
        String mp3Name;
        String szPlaySec;
        int nPlaySec;
    }

    static final String LOG_TAG = "StarPlayer";
    static final int REFRESH_TIMER = 160;
    static final int REFRESH_TIMER_MUSIC = 110;

    /**
     * Request codes passed to startActivityForResult. onActivityResult matches on them: the list
     * manager result starts a list, the lyrics picker result fills the text pad, and the
     * configuration result reloads settings from preferences.
     */
    public static final int INTENT_SLIST = 1;
    public static final int INTENT_LLIST = 2;
    public static final int INTENT_CFG = 3;
    public static final int INTENT_HELP = 4;


    // [Admob] The ID of the ad unit.
    private static final String MY_AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";

    /**
     * Cleared in onCreate when external storage is not mounted, and only the error layout is
     * shown. onResume and onPause then skip binding, unbinding and wake lock work, onDestroy sends
     * no stop command, and onKeyUp finishes the activity on Back instead of passing the key on.
     */
    boolean bSDSuccess = true;

    String todaySaveDirName;
    String scanRootFile;

    /**
     * Stays true until the first refresh that finds no list loaded (getRowId() < 0). That refresh
     * opens StarListManager once and clears the flag. Both refreshWholeListeningUI and
     * updateMusicUI check and clear it, so the picker opens at most once for each activity
     * instance.
     */
    boolean bJustCreated = true;

    // [Admob]
    private AdView adView = null;
    int  Language = 0;

    // quick play request
    boolean mbQiuckStart = false;
    int mQuickStdy;
    int mQuickMP3Key;

    // Global User Resources
    Drawable dABab, dAB, dABa;
    Drawable dMenu, dMenuA, dPlay, dPause;
    Drawable[] aHelpIcond;
    String[] aszHelpMain, aszHelpSub;
    int nExpanededCol = -1;// expandable column
    GradientDrawable mMusicBg;
    private SecurityManager sm = SecurityManager.getInstance();

    ProgressDialog progDialog;

    /**
     * Cached from preferences in onCreate and reloaded when SPConfig returns. cfgTouchMode is true
     * when 'ffdur' is 0. It turns the FB and FF buttons and the left/right keys into
     * press-and-hold controls that send a 1 on press and a 0 on release, instead of single click
     * steps.
     */
    boolean cfgTouchMode = false;
    /**
     * True when the 'stk' preference is 51. The stick button's touch listener then sends shadow
     * down on press and shadow up on release and consumes the touch, so the button's click and
     * long-click actions no longer run.
     */
    boolean cfgStickShadow = false;
    /**
     * Mirrors the 'dblock' preference. It is sent to the service as CMD_SET_WAVE 1 or 0 on
     * connect, when listening mode is built and when the setting changes. onPause and music mode
     * always send 0.
     */
    boolean cfgWaveDisp = false;
    /**
     * The 'slc' preference. A value of 0 makes the silence-based buttons show a toast instead of
     * sending commands. The value is also sent with CMD_SET_CFGUPDATE and indexes
     * SPGlobal.CFG_SL_DUR_DB_2_SPD_MAP when the listening bar is created.
     */
    int nSilenceIdx = 1;
    /**
     * Receives the state changes that Study reports and passes them to the callbacks the current
     * mode registered. Each init method registers its own song, play status, repeat, position and
     * refresh callbacks, replacing those of the previous mode.
     */
    DisplayManager mDispIf = new DisplayManager();

    /**
     * Non-null only while the EQ dialog is open. The speed/pitch listener built in initCommonCtrl
     * checks it and skips its toast while the dialog shows the values itself. The dialog's dismiss
     * listener, save, cancel and background touch all set it back to null.
     */
    Dialog mEqDlg = null;
    ImageButton playBtnView = null;

    AudioInfo mpp = null;
    /**
     * Listening mode only. 1 shows the main button page. 0 shows the ViewPager page with the song
     * list and the text pad. The menu button toggles between the two, and changeToBtnMain forces
     * 1.
     */
    int menuState = 1;
    /**
     * The 'dmimg' preference. 1 lets music mode show album art, a video thumbnail or a gradient
     * behind the screen. 0 clears that image. The picture button toggles it when the service
     * reports no video support.
     */
    int mCfgDispImg = 1;

    /**
     * State of music mode's lower panel, stepped by the SMI button. 0 shows the song list, 1 shows
     * nothing, 2 shows the subtitle list, and 3 shows embedded lyrics text. Subtitle sync in the
     * popup menu is enabled only in state 2.
     */
    int smiStatus = 0;
    /**
     * Index of the subtitle line last highlighted in music mode. Each position callback compares
     * the analyzer's current index with it, and only a change scrolls the list and triggers a
     * redraw.
     */
    int smiIndex = -1;
    /**
     * Latest playback position in ms, set by both modes' position callbacks. The code that
     * switches lists uses it to decide whether the last song has finished and to store the resume
     * position of the outgoing list.
     */
    int nPlayPos = 0;

    SLAnalyzer mp3Anal = SLAnalyzer.getInstance();

    View vPageMain, vBtnMain;

    /**
     * Repeat counts for the star and silence AB modes as reported by the service. While either is
     * above zero the plain AB button in listening mode does nothing. The repeat callbacks also use
     * them to decide which mode may clear the shared range display.
     */
    int starABCount = 0;
    int silenceABCount = 0;

    ImageButton shadowBtn = null;
    /**
     * Records that CMD_SHADOW_DOWN was sent and no CMD_SHADOW_UP has followed. The touch handlers
     * check it, so a press sends exactly one down and one up however many move events arrive in
     * between.
     */
    boolean bShadowPressed = false;
    /**
     * True when the text pad content came from a file the user picked. While it is true, opening
     * the page view does not replace the text with embedded MP3 lyrics, and an MP3 without lyrics
     * shows a message instead of a blank pad.
     */
    boolean bTextByUser = false;

    ViewPager vp_main = null;

    SharedPreferences prefs;

    int headUpDisplayStatus = 0;
    SeekBar sbVol = null;
    TextView tvVol = null;
    SeekBar sbLCD = null;

    // History Page
    View tabBtm;
    View[] tabItems;
    int tabColActive;
    int tabColTxt;
    int tabColTxt2;
    /**
     * Filled by genHistoryList. aDBHistory comes from starpos, holds at most 100 entries and is
     * sorted by song id and then position. aDBFHistory comes from filehistory, newest first,
     * capped at 99 entries. The adapters read them by position, and their delete icons remove
     * entries in place.
     */
    ArrayList<DBHistory> aDBHistory = new ArrayList<DBHistory>();
    ArrayList<DBFHistory> aDBFHistory = new ArrayList<DBFHistory>();
    /**
     * Selects which list HistoryAdapter shows. True shows star positions and false shows file
     * history. The dialog's positive button flips it and refreshes the adapter.
     */
    boolean mHistoryStar = true;
    HistoryAdapter adaptHitory = new HistoryAdapter();
    HistoryAdapterS adaptHitoryS = new HistoryAdapterS();
    HistoryAdapterF adaptHitoryF = new HistoryAdapterF();
    StdyAdapterT stdyAdapterT = new StdyAdapterT();
    StudyListAdapterInMusic mSladapter;
    SMIAdapterInMusic mSMIadapter;
    TextView mTvSMI;

    // refreshes the subtitle list
    Handler mSMIHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            mSMIadapter.notifyDataSetChanged();
        }
    };

    // Player views
    ImageView abView;
    LinearLayout headUpMenu;
    ImageView ivMusicBg;
    ListeningProgBar listeningBar;
    MusicProgBar musicProgBar;
    ImageButton mSpdDn;
    ImageButton mSpdUp;
    ImageView menuImg;
    ImageButton picReq;
    TextView playSpeed;
    TextView playTime;
    TextView repeatSong;
    TextView repeatTime;
    ImageButton rptBtn;
    TextView silenceAB;
    TextView songName;
    TextView starAB;
    TextView studyName;
    ImageButton textPadBtn;
    ImageView textPadImg;
    TextView textPadLyrics;
    View textPadScroll;
    TextView tvRpt;
    ListView vSongList;
    int fontSizeIdx;
    int txtDec;
    PowerManager.WakeLock wl;

    boolean bIgnoreKeyUp = false;

    Toast windowTst;
    Toast globalTst;

    /**
     * Created in onCreate. Message 100 shows the missing-file dialog, 101 handles timer expiry by
     * stopping the service and relaunching this activity, and 102 only relaunches it. The
     * OnSystemChangedListener posts them with a delay.
     */
    Handler fileNotExistHnd;

    // save/share proc
    Handler savingProgHnd;
    String fExtension = "";
    Boolean bSaveAndShare = false;
    private MediaScannerConnection mscToday;

    /**
     * nMediaFileNum is the number of files handed to the media scanner, and nCompletedCount counts
     * finished scans. onScanCompleted disconnects mscToday when the two are equal.
     */
    private int nMediaFileNum = 0;
    private int nCompletedCount = 0;

    private MediaScannerConnection.MediaScannerConnectionClient mScanClient;
    private StarEQ stareq = null;
    private StarEQ.OnSpeedPitchChangedListener starCb = null;
    private IStarPlayerSvc iSPSvc = null;
    private Study stdy = Study.getInstance();

    private String szLyricsPath;


    /**
     * Binding is made in onResume and released in onPause, so this connection is set up again
     * after every pause.
     */
    private ServiceConnection con = new ServiceConnection() {

        // Wraps the binder as the AIDL interface and hooks the current speed/pitch listener into
        // the StarEQ singleton. It then repaints and sends the wave display setting. The
        // quick-start flag is cleared before newPlayCmd, so a reconnect after a later onResume
        // does not play the opened file again.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LOGE("onServiceConnected");
            iSPSvc = IStarPlayerSvc.Stub.asInterface(service);
            stareq = StarEQ.getInstance();
            stareq.setOnSpeedPitchChangedListener(starCb);
            mDispIf.refreshScreen(0);

            try {
                iSPSvc.SetCommand(SPGlobal.CMD_SET_WAVE, cfgWaveDisp ? 1 : 0, null);
                if (mbQiuckStart) {
                    mbQiuckStart = false;
                    newPlayCmd(mQuickStdy, mQuickMP3Key, 0,0);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Both references return on the next onServiceConnected.
            LOGE("onServiceDisconnected");
            iSPSvc = null;
            stareq = null;
        }
    };

    ISongProgressBar commProgBar;
    int nFBms;

	/**
	 * Runs in this order: storage check, skin icon tinting, database creation or upgrade when
	 * Study is idle, ACTION_VIEW import, preference caching, Study listeners, handlers, theme and
	 * layout, and finally starting the service if Study is idle. The service is only started here;
	 * binding happens in onResume, so iSPSvc is still null when this method returns.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		boolean sdCardExist = Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);
		
		// Without mounted storage only the error layout is set and the method returns early, so
		// none of the fields set below are initialised.
		if(!sdCardExist)
		{
			setContentView(R.layout.mainsderror);
			TextView tt = (TextView)findViewById(R.id.textViewTitle);
			tt.setText(R.string.sys_err_sdcardt);
			tt = (TextView)findViewById(R.id.textView1);
			tt.setText(R.string.sys_err_sdcard);
			bSDSuccess = false;
			return;
		}

		// Called before the loop below reads SPGlobal.aSKIN.
		new SPGlobal().init();

        Bitmap bmp = ((BitmapDrawable)getResources().getDrawable(R.drawable.grcfg)).getBitmap();
        // Each skin gets its own recoloured copy of the config icon. The colour is the skin's
        // iconcolor when non-zero, otherwise its colGenBack resource colour.
        for(int i=0;i<SPGlobal.aSKIN.length;i++)
        {
        	if(SPGlobal.aSKIN[i].iconcolor == 0)
        		SPGlobal.aSKIN[i].bmpCfg = SPUtil.changeColorBlue(bmp, getResources().getColor(SPGlobal.aSKIN[i].colGenBack));
        	else
        		SPGlobal.aSKIN[i].bmpCfg = SPUtil.changeColorBlue(bmp, SPGlobal.aSKIN[i].iconcolor);
        }
		
        WindowManager wmDesp = (WindowManager)getSystemService(WINDOW_SERVICE);
		// GWIDTH is later used as the radius of the listening-mode background gradient and, at two
		// thirds of its value, of music mode's radial gradient.
		SPGlobal.GWIDTH = wmDesp.getDefaultDisplay().getWidth();
        
        prefs = getSharedPreferences("starcfg", Context.MODE_PRIVATE);        

        // Database setup runs only while Study reports STATE_IDLE. When the activity is recreated
        // while Study is in another state, this block and the service start at the end of the
        // method are both skipped.
        if(stdy.getCurState()==SPGlobal.STATE_IDLE)
        {
            startActivity(new Intent(this, Intro.class));
            overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);

            // databaseList is checked before openOrCreateDatabase, because opening creates the
            // file and would hide whether a database already existed.
            String[] dbs = this.databaseList();
            boolean found = false;
            for(int i=0;i<dbs.length;i++)
            {
            	 if(dbs[i].equalsIgnoreCase("stardylist.db"))
            	 {
            		 found = true;
            		 break;
            	 }
            }
            
            SQLiteDatabase db = this.openOrCreateDatabase("stardylist.db", Context.MODE_PRIVATE, null);
            
            // An existing database is upgraded step by step. nDBVer is read once, and each block
            // runs only if it is below that block's number, then stamps that number. An old
            // database therefore passes through every later block in order. For example, a
            // database at 130119 skips the first four blocks and runs the blocks from 130214 on.
            if(found)
            {
            	// Upgrade an existing database step by step to the current version
            	int nDBVer = db.getVersion();
            	
            	LOGE("DB Exists version:"+nDBVer);
            	if(nDBVer < 120301)
            	{
            		// The catidx column is probed through a cursor's column list. The three
            		// columns are added only when it is missing, so a table that already has them
            		// is not altered twice.
            		Cursor cursor = db.query("stardyname", null, null, null, null, null, null);
            		int columnIndex = cursor.getColumnIndex("catidx");  
            		cursor.close(); 
            		if(columnIndex < 0)
            		{
                    	LOGE("STARDYNAME_TABLE: catidx Not Fount");
                        db.execSQL("ALTER TABLE stardyname ADD catidx INTEGER DEFAULT -1;");
                        db.execSQL("ALTER TABLE stardyname ADD stdycfg1 INTEGER DEFAULT 0;");
                        db.execSQL("ALTER TABLE stardyname ADD stdycfg2 INTEGER DEFAULT 0;");
            		}
            		
                    db.execSQL("CREATE TABLE stardycat (id INTEGER PRIMARY KEY AUTOINCREMENT , catname TEXT, catcfg1 INTEGER, catcfg2 INTEGER, catcfg3 INTEGER);");
                    
                    // starhistory may already exist, so sqlite_master is queried for it first and
                    // the table is created only when no row comes back.
                    Cursor cHisCursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name='starhistory'", null);
                    if(cHisCursor.getCount() == 0)
                    {
                		LOGE("CREATE_TABLE_HISTORY");
                    	
                        db.execSQL("CREATE TABLE starhistory (id INTEGER PRIMARY KEY AUTOINCREMENT ,stardykey INTEGER, mp3key INTEGER, second INTEGER, starlstid INTEGER, reserved INTEGER);");
                    }
                    else
                    {
                		LOGE("TABLE_HISTORY Exists");
                    }
                    cHisCursor.close();
                    
                    db.setVersion(120301);
            	}
            	
            	if(nDBVer < 120416)
            	{
        			db.execSQL("ALTER TABLE appconfig ADD config4 INTEGER DEFAULT 0;");
        			db.execSQL("ALTER TABLE appconfig ADD strpath TEXT;");
        			db.execSQL("ALTER TABLE mp3path ADD dirkey INTEGER DEFAULT -1;");
        			db.execSQL("ALTER TABLE mp3order ADD dirkey INTEGER DEFAULT -1;");
                    db.execSQL("CREATE TABLE dirpath (id INTEGER PRIMARY KEY AUTOINCREMENT ,title TEXT,path TEXT,stardykey INTEGER,subdir INTEGER,config1 INTEGER);");
                    db.setVersion(120416);
            	}
            
            	if(nDBVer < 121113)
            	{
            		// Move the packed settings of the old appconfig table into preferences
                	Cursor c = db.query("appconfig", null, null, null, null, null, null);
                	c.moveToFirst();
                	// Reads the single appconfig row's string columns 1 to 7 in table order.
                	// Column 6 holds the list combination bits and column 5 the pause value. All
                	// values are parsed before the table is dropped below.
                	int lastIdx = Integer.parseInt(c.getString(1));
                	int cfg0 = Integer.parseInt(c.getString(2));
                	int cfg1 = Integer.parseInt(c.getString(3));
                	int cfg2 = Integer.parseInt(c.getString(4));
                	int cfg2_listcmb = Integer.parseInt(c.getString(6));
                	String strPath = c.getString(7);
                	int abpause = Integer.parseInt(c.getString(5));
                	c.close();
                	LOGE("Last Played DB Index:"+lastIdx);

        			db.execSQL("DROP TABLE IF EXISTS appconfig");

        			SharedPreferences.Editor editor = prefs.edit();
        			editor.putInt("lastidx", lastIdx);
        			editor.putInt("lastskin", SPGlobal.DEFAULT_SKIN_ID);
        			// Unpacks bit fields. For cfg0, bits 24–27 give mkey, 28–31 ffdur, 16–23
        			// showall, 8–15 slc and 0–7 dvol. For example cfg0 0x21010302 gives mkey 1,
        			// ffdur 2, showall 1, slc 3 and dvol 2. The ffdur double shift (>>>24 then
        			// >>>4) equals >>>28.
        			editor.putInt("mkey", ((cfg0&0x0F000000)>>>24));
        			editor.putInt("ffdur", ((cfg0&0xF0000000)>>>24)>>>4);
        			// The list combination value packs cmbc in bits 0–7, cmbd in 8–15 and cmbl in
        			// 16–23. For example 0x000103 gives cmbc 3, cmbd 1 and cmbl 0.
        			editor.putInt("cmbc", (cfg2_listcmb&0xFF));
        			editor.putInt("cmbd", ((cfg2_listcmb&0xFF00)>>8));
        			editor.putInt("cmbl", ((cfg2_listcmb&0xFF0000)>>16));
        			editor.putInt("showall", ((cfg0&0xFF0000)>>>16));
        			editor.putInt("slc", ((cfg0&0xFF00)>>8));
        			editor.putInt("dvol", ((cfg0&0xFF)));
        			// cfg1 packs lcd in bits 24–31, mood in 16–23, font in 8–15 and tdec in 0–7.
        			// cfg2 below packs shdw in 16–23, stk in 8–15 and lstk in 0–7.
        			editor.putInt("mood", ((cfg1&0xFF0000)>>>16));
        			editor.putInt("lcd", ((cfg1&0xFF000000)>>>24));
        			editor.putInt("font", ((cfg1&0xFF00)>>8));
        			editor.putInt("tdec", ((cfg1&0xFF)));

        			editor.putInt("shdw", ((cfg2&0xFF0000)>>16));
        			editor.putInt("stk", ((cfg2&0xFF00)>>8));
        			editor.putInt("lstk", ((cfg2&0xFF)));

        			editor.putString("dirl", strPath);
        			editor.putString("dirm", "/");
        			editor.putInt("pass", abpause);
        			editor.commit();

        			db.setVersion(121113);
            	}
            	
				if(nDBVer < 130119)
				{
        			db.execSQL("ALTER TABLE starpos ADD addinfo INTEGER DEFAULT 0;");
        			db.setVersion(130119);
				}
            	
				// Blocks that only add preference keys still stamp a new version, so each such
				// default is written once and a value the user changed later is not overwritten.
				if(nDBVer < 130214)
				{
        			SharedPreferences.Editor editor = prefs.edit();
        			editor.putBoolean("abstar", true);
					editor.putBoolean("ttitle", true);
					editor.commit();

					db.setVersion(130214);
				}
				
				if(nDBVer < 130221)
				{
					SharedPreferences.Editor editor = prefs.edit();
					editor.putInt("abpause", 0);
					editor.commit();

				    db.execSQL("CREATE TABLE filehistory (id INTEGER PRIMARY KEY AUTOINCREMENT ,stdy3key INTEGER,mp3key INTEGER, time LONG, reserved INTEGER, name TEXT);");
					
					db.setVersion(130221);
				}
				
				if(nDBVer < 130307)
				{
					SharedPreferences.Editor editor = prefs.edit();
					editor.putBoolean("dblock", false);
					editor.commit();
					db.setVersion(130307);
				}
				
				if(nDBVer < 130322)
				{
					SharedPreferences.Editor editor = prefs.edit();
					editor.putInt("rptcntinc", 10000);
					editor.commit();
					db.setVersion(130322);
				}
				
				if(nDBVer < 130627)
				{
					db.execSQL("CREATE TABLE eqeffect (id INTEGER PRIMARY KEY AUTOINCREMENT ,stdy3key INTEGER,speed INTEGER,pitch INTEGER, eqen INTEGER ,eqdata BLOB not null);");

					db.execSQL("CREATE TABLE smisync (id INTEGER PRIMARY KEY AUTOINCREMENT ,path TEXT,sync INTEGER,reserved INTEGER);");
					
					db.setVersion(130627);
				}
				
				if(nDBVer < 200218)
				{
					db.execSQL("CREATE TABLE urllist4 (id INTEGER PRIMARY KEY AUTOINCREMENT ,title TEXT,path TEXT, url TEXT, urlfull TEXT, targetsize INTEGER, reserved INTEGER);");
					
					db.setVersion(200218);
				}

            }
            else
            {
            	LOGE("Create new DB");
            	
            	// A new database is stamped with the newest version, 200218, and gets every table
            	// in its final form. None of the upgrade blocks above will ever run for it.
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
                
                // Defaults match the keys the upgrade path produces, plus 'dmimg', which is only
                // written here; code that reads it defaults to 1 anyway. 'dirl' starts at the
                // storage root returned by SDCard.getRootDirectory.
                SharedPreferences.Editor editor = prefs.edit();
            	editor.putInt("lastidx", -1);
            	editor.putInt("lastskin", SPGlobal.DEFAULT_SKIN_ID);
            	editor.putInt("mkey", 0);
            	editor.putInt("ffdur", 0);
            	editor.putInt("cmbc", 3);
            	editor.putInt("cmbd", 1);
            	editor.putInt("cmbl", 0);
            	editor.putInt("showall", 1);
            	editor.putInt("slc", 1);
            	editor.putInt("dvol", 2);
            	editor.putInt("mood", 0);
            	editor.putInt("lcd", 0);
            	editor.putInt("font", 1);
            	editor.putInt("tdec", 0);
            	
            	editor.putInt("shdw", 0);
            	editor.putInt("stk", 21);
            	editor.putInt("lstk", -1);

            	editor.putString("dirl", SDCard.getRootDirectory());
    			editor.putString("dirm", "/");
    			editor.putInt("pass", 0);
    			
    			editor.putBoolean("abstar", true);
    			editor.putBoolean("ttitle", true);
    			editor.putBoolean("dblock", false);
    			
    			editor.putInt("abpause", 0);
    			editor.putInt("rptcntinc", 10000);
    			
    			editor.putInt("dmimg", 1);
                editor.commit();	
            } 
            db.close();
        }
		
		LOGE("getIntent = " + getIntent());

		// Only content URIs are handled. Title, path and duration come from the media provider,
		// and the file is appended to a list named StarPlayer, which is created with catidx 0 if
		// missing. Other schemes fall through with nothing queued, and an empty cursor shows an
		// error toast.
		if(Intent.ACTION_VIEW.equals(getIntent().getAction()))
		{
			Uri file = getIntent().getData();
			LOGE("URI = " + file);

			if(file!=null)
			{
				final String scheme = file.getScheme();   
				if(ContentResolver.SCHEME_CONTENT.equals(scheme))
				{
					final String[] NEW_PROJECTION={
							MediaStore.Audio.Media.TITLE,
							MediaStore.Audio.Media.DATA,
							MediaStore.Audio.Media.DURATION};
					
					Cursor cursor = getContentResolver().query(file, NEW_PROJECTION, null, null, null);
					LOGE("getContentResolver Cursor Count = " + cursor.getCount());      
					LOGE("getContentResolver Cursor Count = " + cursor.getColumnCount());      
					LOGE("getContentResolver Cursor Count = " + cursor.moveToFirst());      
					LOGE("getContentResolver Cursor Count = " + cursor.getColumnNames());      
					LOGE("getContentResolver Cursor Count = " + cursor.getColumnName(0));      
					LOGE("getContentResolver Cursor Count = " + cursor.getColumnName(2));      
					
					if (cursor.moveToFirst())
					{
						String title = cursor.getString(0);
						String path =  cursor.getString(1);
						int dur = cursor.getInt(2);

						LOGE(path);
						LOGE(title);
						LOGE("---------------------dur:"+dur);

						mbQiuckStart = true;
						
						SQLiteDatabase db = StarPlayer.this.openOrCreateDatabase("stardylist.db", Context.MODE_PRIVATE, null);
						
				        Cursor cursor1 = db.query("stardyname", null, "stardyname=\"StarPlayer\"", null, null, null, null);
				        
				        // The list is looked up by exact name. When absent, the row id returned by
				        // insert becomes the list id.
				        if(cursor1.moveToFirst())	mQuickStdy = cursor1.getInt(0);
				        else
				        {
			            	ContentValues contentvalues = new ContentValues();
			            	contentvalues.put( "stardyname", "StarPlayer");
			            	contentvalues.put( "catidx", 0);
			            	mQuickStdy = (int)db.insert("stardyname", null, contentvalues);				        	
				        }
				        cursor1.close();

						// The new song's order value is (count + 1) × 1000, where count is the
						// list's existing mp3order rows. With two rows already present the new
						// song gets 3000 and sorts after them.
						Cursor c1 = db.query("mp3order", null, "stardykey="+mQuickStdy, null, null, null, null);
						int count = c1.getCount();
		            	c1.close();
		            	
		            	ContentValues contentvalues = new ContentValues();
		            	contentvalues.put( "title", title);
		            	contentvalues.put( "path", path);
		            	contentvalues.put( "duration" , dur);
		            	contentvalues.put( "stardykey", mQuickStdy);
	    				contentvalues.put( "dirkey", -1);
		            	mQuickMP3Key = (int)db.insert("mp3path", null, contentvalues);

		            	contentvalues = new ContentValues();
			            contentvalues.put( "mp3order", (count+1) * 1000);
			            contentvalues.put( "stardykey", mQuickStdy);
			            contentvalues.put( "mp3key", mQuickMP3Key);
			            db.insert("mp3order", null, contentvalues);
			            db.close();
					}
					else
					{
						Toast.makeText(StarPlayer.this, "UNABLE TO PLAY", Toast.LENGTH_LONG).show();							
					}
					
					cursor.close();
				}				
			}
		}

		// 'ffdur' 0 selects touch mode. Any value also indexes SPGlobal.CFG_FB_MS for nFBms.
		cfgTouchMode = prefs.getInt("ffdur", 0) == 0;
        nFBms = SPGlobal.CFG_FB_MS[prefs.getInt("ffdur", 0)];
        nSilenceIdx = prefs.getInt("slc", 1); 
        fontSizeIdx = prefs.getInt("font", 1);
        txtDec = prefs.getInt("tdec", 1);
        
        cfgWaveDisp = prefs.getBoolean("dblock", false);
        
        // 'stk' is also read by the stick button's click handler, where 41 shows song info.
        if(prefs.getInt("stk", -1)==51) cfgStickShadow = true;
        else cfgStickShadow = false;
        
        LOGE("onCreate Player Status:" + stdy.getCurState());
        // Paired with setUiAlive(false) in onDestroy.
        stdy.setUiAlive(true);

        // These Study listeners only forward values to mDispIf. The callbacks each mode later
        // registers on mDispIf decide which views change.
        stdy.setOnPlayStateChangedListener(new OnPlayStateChangeListener() {
			@Override
			public void OnPlayStateChanged(int oldState, int newState) {
				mDispIf.setPlayStatus(newState);
			}
        });
        stdy.setOnSongChangedListener(new OnSongChangedListener() {
			@Override
			public void OnSongChanged(int oldIdx, int newIdx) {
				mDispIf.setSongIdx(newIdx);
				mDispIf.setTimedRefresh(2);
			}
        });
        stdy.setOnPositionChangedListener(new OnPositionChangedListener() {
			@Override
			public void OnPositionChanged(int pos) {
				mDispIf.setPos(pos);
			}
        });
        stdy.setOnRepeatChangedListener(new OnRepeatChangedListener() {
			@Override
			public void OnRepeatStatusChanged(int status, int count) {
				mDispIf.setRepeatStatus(status, count);
			}
        });

		fileNotExistHnd = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				switch( msg.what ){
				// Lists each name from stdy.getDelFileName() on its own line. Exit stops the
				// service and finishes, Ignore does nothing, and Remove sends
				// CMD_REMOVE_MISSINGFILES.
				case 100:
					Log.e(LOG_TAG, "handleMessage:");
			     	LayoutInflater li = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE); 
			        View lossView = li.inflate(R.layout.mp3loss, null); 
			        TextView tt = (TextView)lossView.findViewById(R.id.textView1);

			        String strPrint = "";
			        for(int i=0;i<stdy.getDelFileName().size();i++) strPrint +=stdy.getDelFileName().get(i)+"\n";
			        tt.setText(strPrint);
			        ContextThemeWrapper wrapper = new ContextThemeWrapper(StarPlayer.this, R.style.dialog_light);
					
			        new AlertDialog.Builder(wrapper) 
			        										.setIcon(android.R.drawable.ic_dialog_alert) 
			        										.setTitle(android.R.string.dialog_alert_title)
			        										.setView(lossView) 
			        										.setPositiveButton(R.string.warn_opt_exit,  
			                                                    new DialogInterface.OnClickListener() { 
			                                                        public void onClick(DialogInterface dialog, int whichButton) {                                         
			                                                        	stopService(new Intent(StarPlayer.this, SPService.class));
			                                                        	finish();                                                        } 
			                                            }) 
			                                            .setNeutralButton(R.string.warn_opt_ignore,  
			                                                    new DialogInterface.OnClickListener() { 
			                                                        public void onClick(DialogInterface dialog, int whichButton) {  
			                                                        } 
			                                            })
			                                            .setNegativeButton(R.string.warn_opt_remove,  
			                                                    new DialogInterface.OnClickListener() { 
			                                                        public void onClick(DialogInterface dialog, int whichButton) {  
			                                                           try {
																		iSPSvc.SetCommand(SPGlobal.CMD_REMOVE_MISSINGFILES, 0, null);
			                                                           	} catch (RemoteException e) {
																			e.printStackTrace();
																		}
			                                                        }
			                                            }) .show();
					break;
				case 101:
					// Timer expiry shows a toast, stops the service and starts this activity with
					// CLEAR_TOP and SINGLE_TOP before finishing the current instance.
					globalTst.setText(R.string.timer_expired);
					globalTst.setDuration(Toast.LENGTH_LONG);
					globalTst.show();
					stopService(new Intent(StarPlayer.this, SPService.class));
					
					Intent i = new Intent(StarPlayer.this, StarPlayer.class);
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(i);
					StarPlayer.this.finish();
					break;
				case 102:
					Intent ii = new Intent(StarPlayer.this, StarPlayer.class);
					ii.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(ii);
					StarPlayer.this.finish();
					break;
				}
			}
		};   
		
		stdy.setOnSystemChangedListener(new OnSystemChangedListener() {
			@Override
			public void OnSystemStatusChanged(int status, int arg) {
				// Turns each status into a delayed message so the dialog or restart runs on the
				// main thread after this callback returns. The missing-file dialog waits
				// Intro.DISP_TIME plus 200 ms; the other two wait 20 ms.
				if(status == Study.ERROR_GEN_STUDY)
					fileNotExistHnd.sendEmptyMessageDelayed(100, Intro.DISP_TIME + 200);
				else if(status == Study.ERROR_TIMER_EXPIRY)
					fileNotExistHnd.sendEmptyMessageDelayed(101, 20);
				else if(status == Study.ERROR_UI_ENDCMD)
					fileNotExistHnd.sendEmptyMessageDelayed(102, 20);
			}
		});
		
		PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);	
	    // Acquired in onResume and released in onPause only when the 'lcd' preference is 1 or 2.
	    wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "starpalyer:wakelocktag");
	    
	    stdy.mSMIAnal.setAnalyzeCompletionListener(new OnSMIAnalyzeCompletionListener(){
			@Override
			public void onCompletion(SMIAnalyzer sp) {
				Log.e("SMI PSRLOG_TAG", "Completed.");
				
            	// Analysis results only redraw the list while the subtitle list is showing.
            	if(smiStatus == 2)
            	{
            		mSMIHandler.sendEmptyMessage(0);
            	}
			}});

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        // The skin id comes from 'lastskin'. setTheme must precede the setContentView inside the
        // init methods for the theme to apply.
        stdy.setSkinId(prefs.getInt("lastskin", SPGlobal.DEFAULT_SKIN_ID));
        
        setTheme(SPGlobal.aSKIN[stdy.getSkinId()].theme);

        // Two reusable toasts: globalTst for status messages and windowTst, centred, for page
        // names. Calling setText and show on the same toast replaces its text instead of stacking
        // new toasts.
        globalTst = Toast.makeText(StarPlayer.this, "speed", Toast.LENGTH_SHORT);		
		
        windowTst = Toast.makeText(StarPlayer.this, "<>",Toast.LENGTH_SHORT);
        windowTst.setGravity(Gravity.CENTER, 0, 0);
        
        Resources resources = this.getResources();
        Configuration configuration = resources.getConfiguration();
        Locale locale = configuration.locale;
        
        // Language selects the default charset for text files in updateTextPad and the date
        // pattern of the save folder name.
        if(locale.getLanguage().equalsIgnoreCase("ko"))
        {
        	Language = SPGlobal.KOREAN;
        }
        else if(locale.getLanguage().equalsIgnoreCase("ja"))
        {
        	Language = SPGlobal.JAPANESE;
        }
        else if(locale.getLanguage().equalsIgnoreCase("cn"))
        {
        	Language = SPGlobal.CHINESE;
        }
        
		// Skin category 1 builds music mode; every other category builds listening mode.
		if(SPGlobal.aSKIN[stdy.getSkinId()].category==1)
			initMusicModeControl();
		else
			initListeningModeControl();

		if(stdy.getCurState()==SPGlobal.STATE_IDLE)
		{
			// From Android O a background start needs startForegroundService; older versions use
			// startService. If Study is not idle, the display is moved to Study's current song
			// instead.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				startForegroundService(new Intent(StarPlayer.this, SPService.class));
			}else {
				startService(new Intent(StarPlayer.this, SPService.class));
			}
		}
		else
		{
			mDispIf.setSongIdx(stdy.getCurSongIndex());
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent kevent) {	/* 25/24/4 */		
		
		// Every key press moves focus back to the play button.
		if(playBtnView != null && !playBtnView.hasFocus())
			playBtnView.requestFocus();
		
		if(keyCode == KeyEvent.KEYCODE_BACK)
			return super.onKeyDown(keyCode, kevent);
		if(keyCode == KeyEvent.KEYCODE_MENU) {
			// getRepeatCount() equals 10 on exactly one auto-repeat of a held Menu key. The start
			// time is reset to 0 ms and the current list is restarted with mp3 id -1, provided it
			// has songs.
			if(kevent.getRepeatCount() == 10) {
				stdy.setCurStartMs(0);
				if(stdy.getSongCount() > 0) {
					newPlayCmd(stdy.getRowId(), -1, 0, 0);
				}				
			}
			return false;
		}		
		
		if(keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			// A non-null sbVol means the volume dialog is already open. The dialog's dismiss
			// listener clears sbVol and tvVol, so the next volume key opens it again.
			if(sbVol == null) {
				Dialog dlg = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar) {
					@Override
					public boolean onKeyDown(int keyCode, KeyEvent event) {
						if(keyCode != KeyEvent.KEYCODE_VOLUME_UP && keyCode != KeyEvent.KEYCODE_VOLUME_DOWN)
							return super.onKeyDown(keyCode, event);
						try {
							int curVol = iSPSvc.GetValue(SPGlobal.CMD_GET_VOL);	// current volume
							if(keyCode == KeyEvent.KEYCODE_VOLUME_UP)
								iSPSvc.SetCommand(SPGlobal.CMD_SET_VOL, curVol + 1, "");
							else
								iSPSvc.SetCommand(SPGlobal.CMD_SET_VOL, curVol - 1, "");
							
							int curVol2 = iSPSvc.GetValue(SPGlobal.CMD_GET_VOL);	// current volume after volume up/down								
							sbVol.setProgress(curVol2);
							tvVol.setText("Volum: " + curVol2);
						}
						catch(RemoteException e) { e.printStackTrace(); }			
						
						return true;
					}
				};
				dlg.getWindow().getAttributes().width = ViewGroup.LayoutParams.MATCH_PARENT;;
				dlg.getWindow().getAttributes().height = ViewGroup.LayoutParams.MATCH_PARENT;;
				dlg.setContentView(getVolUI(dlg, SPGlobal.aSKIN[stdy.getSkinId()].bUseDarkEq));
				dlg.setOnDismissListener(new DialogInterface.OnDismissListener() { @Override public void onDismiss(DialogInterface dialog) { sbVol = null; tvVol = null; } });
				dlg.show();
			}				
			return true;
		}
		if(processKeyDn(keyCode, kevent.getRepeatCount()))
			return true;
		if(keyCode == KeyEvent.KEYCODE_TAB)
			return true;						
		
		return false;
    }	

	/**
	 * Key-down half of the keyboard handling. Left/right or Q/W start a continuous seek only in
	 * touch mode. C at the tenth repeat sends the long silence command and sets bIgnoreKeyUp, so
	 * its release does not also count as a short press. Space sends shadow down and then falls
	 * into the shared return true, as Z, Enter and X do, so processKeyUp handles their release.
	 */
	private boolean processKeyDn(int keyCode, int aCount) {		
		switch(keyCode) {
		case KeyEvent.KEYCODE_DPAD_LEFT : 
		case KeyEvent.KEYCODE_Q :
			if(cfgTouchMode) {
				try { iSPSvc.SetCommand(SPGlobal.CMD_FB, 1, null); } catch(RemoteException e) { e.printStackTrace(); }
			}
			return true;							
		case KeyEvent.KEYCODE_DPAD_RIGHT : 
		case KeyEvent.KEYCODE_W :
			if(cfgTouchMode) {
				try { iSPSvc.SetCommand(SPGlobal.CMD_FF, 1, null); } catch(RemoteException e) { e.printStackTrace(); }
			}
			return true;				
		case KeyEvent.KEYCODE_C:
			if(aCount == 10) 
				try { bIgnoreKeyUp = true; iSPSvc.SetCommand(SPGlobal.CMD_AB_LONG_SILENCE, 1, null); } catch(RemoteException e) { e.printStackTrace(); }
			return true;		
		case KeyEvent.KEYCODE_SPACE :
			try { iSPSvc.SetCommand(SPGlobal.CMD_SHADOW_DOWN, 0, null); } catch(RemoteException e) { e.printStackTrace(); }
			if(shadowBtn != null )
				shadowBtn.setPressed(true);
		case KeyEvent.KEYCODE_Z:
		case KeyEvent.KEYCODE_ENTER:
		case KeyEvent.KEYCODE_X:
			return true;
		}
		return false;		
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent kevent) {		
		
		if(playBtnView != null && !playBtnView.hasFocus())
			playBtnView.requestFocus();

		if(keyCode == KeyEvent.KEYCODE_BACK) {
			if(!bSDSuccess) {
				finish();
				return true;
			}
			return super.onKeyUp(keyCode, kevent);
		}
		if(keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {			 			
			return true;
		}		
				
		return processKeyUp(keyCode, kevent.getRepeatCount());	
	}		

	private boolean processKeyUp(int keyCode, int aCount) {
		// Swallows exactly one key-up after a long press was already handled on key-down.
		if(bIgnoreKeyUp) {
			bIgnoreKeyUp = false;
			return true;
		}
		
		switch(keyCode) {
		case KeyEvent.KEYCODE_A: 
			try { iSPSvc.SetCommand(SPGlobal.CMD_PREV_STAR, 1, null); } catch(RemoteException e) {	e.printStackTrace(); }
			return true;						
		case KeyEvent.KEYCODE_E :
			try { iSPSvc.SetCommand(SPGlobal.CMD_AB, 0, null); } catch(RemoteException e) { e.printStackTrace(); }
			// falls through to the Z command
		case KeyEvent.KEYCODE_Z : 
			try { iSPSvc.SetCommand(SPGlobal.CMD_PREV_SL, 1, null); } catch(RemoteException e) { e.printStackTrace(); }			
			return true;								
		case KeyEvent.KEYCODE_SPACE :
			try { iSPSvc.SetCommand(SPGlobal.CMD_SHADOW_UP, 0, null); } catch(RemoteException e) { e.printStackTrace(); }
			if(shadowBtn != null)
				shadowBtn.setPressed(false);
			return true;
		case KeyEvent.KEYCODE_ENTER :
			try { iSPSvc.SetCommand(SPGlobal.CMD_PLAY, 0, null); } catch(RemoteException e) { e.printStackTrace(); }
			return true;
		case KeyEvent.KEYCODE_P :
			try { iSPSvc.SetCommand(SPGlobal.CMD_ADD_STAR, 0, null); } catch(RemoteException e) { e.printStackTrace(); }
			return true;		
		case KeyEvent.KEYCODE_DPAD_UP :
			// D-pad up and down step the volume by one. The bar is updated only when the volume
			// dialog is open.
			try {
				int curVol = iSPSvc.GetValue(SPGlobal.CMD_GET_VOL);	// current volume
				iSPSvc.SetCommand(SPGlobal.CMD_SET_VOL, curVol + 1, "");
				
				if (sbVol!=null) {
					int curVol2 = iSPSvc.GetValue(SPGlobal.CMD_GET_VOL);	// current volume after volume up/down								
					sbVol.setProgress(curVol2);
				}
			}
			catch(RemoteException e) {	e.printStackTrace(); }
			return true;						
		case KeyEvent.KEYCODE_DPAD_DOWN :
			try {
				int curVol = iSPSvc.GetValue(SPGlobal.CMD_GET_VOL);	// current volume
				iSPSvc.SetCommand(SPGlobal.CMD_SET_VOL, curVol - 1, "");
				
				if (sbVol!=null) {
					int curVol2 = iSPSvc.GetValue(SPGlobal.CMD_GET_VOL);	// current volume after volume up/down								
					sbVol.setProgress(curVol2);
				}
			}
			catch(RemoteException e) {	e.printStackTrace(); }
			return true;						
		case KeyEvent.KEYCODE_DPAD_LEFT :
		case KeyEvent.KEYCODE_Q :
			// In touch mode CMD_FB with 0 ends the hold that processKeyDn started with 1.
			// Otherwise the release sends a single CMD_FB_CLK step.
			if(cfgTouchMode) {			
				try { iSPSvc.SetCommand(SPGlobal.CMD_FB, 0, null); } catch(RemoteException e) {	e.printStackTrace(); }	
			}
			else {
				try { iSPSvc.SetCommand(SPGlobal.CMD_FB_CLK, 0, null); } catch(RemoteException e) { e.printStackTrace(); }
			}				
			return true;	
		case KeyEvent.KEYCODE_DPAD_RIGHT :
		case KeyEvent.KEYCODE_W :
			if(cfgTouchMode) {			
				try { iSPSvc.SetCommand(SPGlobal.CMD_FF, 0, null); } catch(RemoteException e) { e.printStackTrace(); }
			}
			else {
				try { iSPSvc.SetCommand(SPGlobal.CMD_FF_CLK, 0, null); } catch(RemoteException e) { e.printStackTrace();}
			}
			return true;
		case KeyEvent.KEYCODE_S	:			
			try { iSPSvc.SetCommand(SPGlobal.CMD_NEXT_STAR, 1, null); } catch(RemoteException e) { e.printStackTrace(); }	
			return true;
		case KeyEvent.KEYCODE_T	:					
			// Unlike the other keys, T returns false after sending CMD_STICK_KEY, so onKeyUp
			// reports it as unhandled.
			try { iSPSvc.SetCommand(SPGlobal.CMD_STICK_KEY, 0, null); } catch(RemoteException e) { e.printStackTrace(); }		
			return false;
		case KeyEvent.KEYCODE_X :
			try { iSPSvc.SetCommand(SPGlobal.CMD_NEXT_SL, 1, null); } catch(RemoteException e) { e.printStackTrace(); }
			return true;
		case KeyEvent.KEYCODE_C :			
			try { iSPSvc.SetCommand(SPGlobal.CMD_AB_SILENCE, 1, null); } catch(RemoteException e) { e.printStackTrace(); }	
			return true;	
		case KeyEvent.KEYCODE_D :			
			try { iSPSvc.SetCommand(SPGlobal.CMD_AB_STAR, 1, null); } catch(RemoteException e) { e.printStackTrace(); }	
			return true;			
		}
		return false;
	}

	/**
	 * Builds the overflow popup. Subtitle sync is enabled only while the subtitle list is showing
	 * (smiStatus 2). Each item opens its own dialog or activity, and the listener returns false in
	 * every case.
	 */
	public void showPopup(View v) {
	    final PopupMenu popup = new PopupMenu(this, v);
	    popup.getMenuInflater().inflate(R.menu.main_menu, popup.getMenu());
	    popup.getMenu().findItem(R.id.menu_sub_sync).setEnabled(smiStatus==2);

	    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
	    	@Override 
	    	public boolean onMenuItemClick(MenuItem item) {
	            switch (item.getItemId()) {
	                case R.id.menu_cfg:
	                	startActivityForResult(new Intent(StarPlayer.this, SPConfig.class), INTENT_CFG);
	                    break;	                
	                case R.id.menu_eq:
		    	    	// The EQ dialog opens only when StarEQ.isCPUOK() returns true. Its dismiss
		    	    	// listener clears mEqDlg so the speed/pitch toast shows again.
		    	    	if (stareq.isCPUOK()) {
		    	    		mEqDlg = new Dialog(StarPlayer.this, R.style.eqdialogdk);		      
		    	    		mEqDlg.getWindow().getAttributes().width = ViewGroup.LayoutParams.MATCH_PARENT;;
		    	    		mEqDlg.getWindow().getAttributes().height = ViewGroup.LayoutParams.MATCH_PARENT;;
		    	    		mEqDlg.setContentView(getEqUI(SPGlobal.aSKIN[stdy.getSkinId()].bUseDarkEq));
		    	    		mEqDlg.setOnDismissListener(new DialogInterface.OnDismissListener() { 
		    	    			@Override 
		    	    			public void onDismiss(DialogInterface dialog) 
		    	    			{ 
		    	    				mEqDlg = null; 
		    	    			} 
		    	    		});
		    	    		mEqDlg.show();
		    	    	}
		    	    	else {
		    	    		globalTst.setText("CPU is busy for Equalizer at this moment.");
		    	    		globalTst.show();
		    	    	}
	                    break;
	                case R.id.menu_share:
	                	String text = "Study Player" + "\n"
	        					+ "https://play.google.com/store/apps/details?id=com.cyletra.starplayer";
	                	ShareCompat.IntentBuilder
							.from(StarPlayer.this).setType("text/plain")
							.setChooserTitle("Share").setText(text).startChooser();
	                	break;
	                case R.id.menu_about:
	                	String aDots[] = { "●②③④⑤", "①●③④⑤", "①②●④⑤", "①②③●⑤", "①②③④●" };
	                	String sAbout = ""; 
						Random rand = new Random();
						// Six lines, each made of two entries picked at random from aDots.
						for(int i=0; i<6; i++) {
							sAbout += (aDots[rand.nextInt(5)] + "  " + aDots[rand.nextInt(5)]) + "\n";
						}
						sAbout = "ⓖⓞⓞⓓ ⓛⓤⓒⓚ (-_-)v" + "\n\n" + sAbout;
						new AlertDialog.Builder(StarPlayer.this).setTitle(R.string.app_ver).setMessage(sAbout).
							setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() { 
								@Override public void onClick(DialogInterface dialog, int which) { dialog.dismiss(); } 
							}).show();							
	                    break;
	                case R.id.menu_sleep_timer:
                        LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        View timepick = inflater.inflate(R.layout.timepicker, null);
                        
                        final WheelView hours = (WheelView)timepick.findViewById(R.id.hour);                      
                        // The wheels offer 0–5 hours and 0–59 minutes, with the minutes wheel
                        // cyclic and zero-padded.
                        hours.setAdapter(new NumericWheelAdapter(0, 5));
                        hours.setLabel("hours");
                        
                        final WheelView mins = (WheelView)timepick.findViewById(R.id.min);                      
                        mins.setAdapter(new NumericWheelAdapter(0, 59, "%02d"));
                        mins.setLabel("mins");                        
                        mins.setCyclic(true);
                        
                        String sTitle = getResources().getString(R.string.menu_sleep_timer);
						int msTimerExi = 0;
						try { msTimerExi = iSPSvc.GetValue(SPGlobal.CMD_GET_SLEEPTIMER); } catch (RemoteException e) { e.printStackTrace(); }
                        // When the service reports a running timer, in ms, the wheels start at its
                        // hours and minutes. For example 5,400,000 ms is 90 minutes, which sets 1
                        // hour and 30 minutes.
                        if (msTimerExi>0) {
                        	sTitle += getResources().getString(R.string.timer_running);
                        	int minTimerExi = msTimerExi/(1000*60);
                        	hours.setCurrentItem(minTimerExi/60);
                        	mins.setCurrentItem(minTimerExi%60);
                        }	
                        
                        new AlertDialog.Builder(new ContextThemeWrapper(StarPlayer.this, R.style.dialog_light)).setView(timepick).setTitle(sTitle).
                        	setNeutralButton(R.string.menu_reset, new DialogInterface.OnClickListener() { 
	    						@Override
	    						public void onClick(DialogInterface dialog, int which) 
	    						{
	    							try { iSPSvc.SetCommand(SPGlobal.CMD_SET_SLEEPTIMER, 0, null); } catch (RemoteException e) { e.printStackTrace(); }
	    							globalTst.setText(R.string.timer_resetted);
	    							globalTst.show();
	    							dialog.dismiss();
	    						}
	                    	}).
	                    	setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() { 
	    						@Override
	    						public void onClick(DialogInterface dialog, int which) { dialog.dismiss(); }
	                    	}).
	                    	setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() { 
	    						@Override
	    						public void onClick(DialogInterface dialog, int which) 
	    						{
	    							try {
	    								// OK sends hours × 3,600,000 plus minutes × 60,000 ms; 1 h
	    								// 15 min sends 4,500,000. Zero hours and zero minutes send
	    								// 0, the same value as Reset, and show the reset toast.
	    								iSPSvc.SetCommand(SPGlobal.CMD_SET_SLEEPTIMER, 
	    												  (hours.getCurrentItem())*60*60*1000+(mins.getCurrentItem())*60*1000, null);
									} catch (RemoteException e) {
										e.printStackTrace();
									}
	    							if (hours.getCurrentItem()==0 && mins.getCurrentItem()==0)
	    								globalTst.setText(R.string.timer_resetted);
	    							else {
	    								String sTime = String.format("%02d:%02d", hours.getCurrentItem(), mins.getCurrentItem());
	    								globalTst.setText( getResources().getString(R.string.timer_started) + "\n" + sTime );
	    							}
	    							globalTst.show();
	    							dialog.dismiss();
	    						}
	    					}).show();	      
	                    break;
	                case R.id.menu_exit:		 
	            		// The service is stopped before finishing, unlike onDestroy, which only
	            		// sends a conditional stop.
	            		stopService(new Intent(StarPlayer.this, SPService.class));
	        			finish();
	                    break;	                
	                case R.id.menu_sub_sync:      	
	                	Dialog dlgSync = new Dialog(StarPlayer.this, android.R.style.Theme_Translucent_NoTitleBar);	
	                	dlgSync.getWindow().getAttributes().width = ViewGroup.LayoutParams.MATCH_PARENT;;
	    	    		dlgSync.getWindow().getAttributes().height = ViewGroup.LayoutParams.MATCH_PARENT;;
	                	dlgSync.setContentView(getSyncUI(dlgSync, SPGlobal.aSKIN[stdy.getSkinId()].bUseDarkEq));
	    	    		dlgSync.show();
	    	    		break;	    	    	
	            }
	            return false;
	        }
	    });
		popup.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// The list manager returns a list id and an optional start song. With no song (-1) the
		// list's saved resume point is used: stdycfg1 is the song and stdycfg2 the ms. Before a
		// different list starts, the outgoing list's resume point is written back. The new list is
		// then started and the layout rebuilt for its skin.
		if(requestCode == INTENT_SLIST) {
			
			if(resultCode == RESULT_OK) {
				int stardyId = data.getIntExtra("stardyId",  -1);
				int startMp3Id = data.getIntExtra("startMp3Id", -1);
				LOGE("onActivityResult stardyId:" + stardyId + " startMp3Id:" + startMp3Id);
				SQLiteDatabase db = openOrCreateDatabase("stardylist.db", MODE_PRIVATE, null);
				Cursor       rows = db.query("stardyname", null, "id=" + stardyId, null, null, null, null);
				
				rows.moveToFirst();
				
				int startPlayTime = 0;
				int bResumeVal = 0;
				int strtSongId = -1;
				
				// Columns 3 and 4 are stdycfg1 and stdycfg2. A null or non-numeric value throws
				// NumberFormatException, and the start song falls back to -1.
				try {
					studyName.setText(rows.getString(1));
					if(startMp3Id == -1) {	// START OR RESUME
						bResumeVal = 0;
						strtSongId = Integer.parseInt(rows.getString(3));
						startPlayTime = Integer.parseInt(rows.getString(4));
					}
					else {	// START FROM GIVEN SONG
						bResumeVal = 1;
						strtSongId = startMp3Id;
					}
				}
				catch(NumberFormatException nfe) {
					strtSongId = -1;
				}
				
				rows.close();
				
				// Reselecting the current list ignores the stored resume data. A start/resume
				// request becomes song -1 at 0 ms, while an explicitly chosen song is kept, also
				// at 0 ms.
				if(stdy.getRowId() == stardyId) {	// USER SELECT CURRENT
					if(bResumeVal == 0)	// START or RESUME
						strtSongId = -1;
					
					startPlayTime = 0;	// DON'T CARE
				}
				else {	// USER SELECT NEW
					// Saves the outgoing list's resume point. A completed list, or a last song
					// within 5 s of its end, stores -1 and 0 so the list restarts next time. For
					// example a 180,000 ms last song at nPlayPos 176,000 gives 181,000 ≥ 180,000
					// and counts as finished. Otherwise the current song id and nPlayPos are
					// stored.
					if(stdy.getCurState() != SPGlobal.STATE_IDLE) {
						if(stdy.getCurState() == SPGlobal.STATE_COMPLETED) {
							ContentValues val = new ContentValues();
							val.put("stdycfg1", -1);
							val.put("stdycfg2", 0);
							
							db.update("stardyname", val, "id="+stdy.getRowId(), null);
						}
						else {
							if(stdy.getCurSongIndex() == (stdy.getSongCount()-1) && (nPlayPos+5000) >= stdy.getPlayTime()) {	// FINISHED FINAL SONG
								ContentValues val = new ContentValues();
								val.put("stdycfg1", -1);
								val.put("stdycfg2", 0);
								
								db.update("stardyname", val, "id="+stdy.getRowId(), null);
							}
							else {	// CONTINUE
								ContentValues val = new ContentValues();
								val.put("stdycfg1", stdy.getSongId(stdy.getCurSongIndex()));
								val.put("stdycfg2", nPlayPos);
								
								db.update("stardyname", val, "id="+stdy.getRowId(), null);
							}
						}
					}
				}
				
				db.close();

				newPlayCmd(stardyId, strtSongId, startPlayTime, 0);

				// The new list may use another skin, so orientation and theme are set again and
				// the layout rebuilt.
				if(SPGlobal.aSKIN[stdy.getSkinId()].bLand)
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				else
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					
				setTheme(SPGlobal.aSKIN[stdy.getSkinId()].theme);
			
				if(SPGlobal.aSKIN[stdy.getSkinId()].category == 1)
					initMusicModeControl();
				else
					initListeningModeControl();
			}
		}
		else if(requestCode == INTENT_LLIST) {
			if(resultCode == RESULT_OK) {
				String szFilePath = data.getStringExtra("lfile");
				LOGE("RESULT_OK FILE:" + szFilePath);
				
				bTextByUser = true;
				
				SharedPreferences.Editor ed = prefs.edit();
				// The chosen file's directory, up to the last slash, becomes 'dirl'.
				ed.putString("dirl", szFilePath.substring(0, szFilePath.lastIndexOf("/")));
				ed.commit();
				
				// JPG, PNG and GIF files, checked by case-insensitive suffix, are shown in the
				// image view. Every other file goes to updateTextPad.
				if(szFilePath.toUpperCase().endsWith(".JPG") || szFilePath.toUpperCase().endsWith(".PNG") || szFilePath.toUpperCase().endsWith(".GIF")) {
					WindowManager mWM = (WindowManager)StarPlayer.this.getSystemService(Context.WINDOW_SERVICE);
			        int width = mWM.getDefaultDisplay().getWidth();
			        
			        Bitmap  bImage = BitmapFactory.decodeFile(szFilePath);
			        // A file that does not decode is not shown.
			        if (bImage != null) {
	 			        // Scales to the display width and keeps the aspect ratio: a 1000×500 image
	 			        // on a 720 px wide display becomes 720×360.
	 			        Bitmap  bScale = Bitmap.createScaledBitmap(bImage, width, (width*bImage.getHeight())/bImage.getWidth(), false);
				        textPadImg.setImageBitmap(bScale);			        
				        textPadImg.setVisibility(View.VISIBLE);
			        
				        textPadBtn.setBackgroundResource(android.R.drawable.ic_delete);
			        }
				}
				else
					updateTextPad(szFilePath);
			}
		}
		else if(requestCode == INTENT_CFG) {
				// Runs for any result code. Settings are reloaded from preferences and only
				// changed ones are reapplied: an encoding change re-decodes a non-empty text pad,
				// a font change resizes it, and a wave display change is sent to the service.
				// CMD_SET_CFGUPDATE with nSilenceIdx is sent every time.
				LOGE("Return From Configuration");

				nSilenceIdx = prefs.getInt("slc",   1);
				int fontIdx = prefs.getInt("font",  1);
				int tdec    = prefs.getInt("tdec",  1);
				boolean bWaveDisp = prefs.getBoolean("dblock", false);
				
				int dbSkin = prefs.getInt("stk", -1);
				
				if(dbSkin == 51)
					cfgStickShadow = true;
				else
					cfgStickShadow = false;
				
				int inDuration = prefs.getInt("ffdur", 0);
				if(inDuration == 0)
					cfgTouchMode = true;
				else
					cfgTouchMode = false;
				
				if(tdec != txtDec) {
					txtDec = tdec;
					
					if(textPadLyrics.getText().length() > 0)
						updateTextPadEnc();
				}
				
				if(fontSizeIdx != fontIdx) {
					fontSizeIdx = fontIdx;
					textPadLyrics.setTextSize(TypedValue.COMPLEX_UNIT_SP, SPGlobal.CFG_TEXT_SIZE[fontSizeIdx]);
				}
				
				try {
					iSPSvc.SetCommand(SPGlobal.CMD_SET_CFGUPDATE, nSilenceIdx, null);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
					
				if(bWaveDisp != cfgWaveDisp) {
					cfgWaveDisp = bWaveDisp;
					
					try {
						iSPSvc.SetCommand(SPGlobal.CMD_SET_WAVE, cfgWaveDisp ? 1 : 0, null);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
		}
	}

	@Override
	protected void onDestroy() {
		// Study is told the UI is gone. The service receives CMD_SET_STOP_CONDITIONAL, and the
		// service decides whether playback stops.
		stdy.setUiAlive(false);
		
		if(bSDSuccess && (iSPSvc != null)) {
			try {
				iSPSvc.SetCommand(SPGlobal.CMD_SET_STOP_CONDITIONAL, 0, null);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		
		if(adView != null)
			adView.destroy();
		
		adView = null;
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// Undoes onResume: the wave display is turned off and the service unbound. 'lcd' 1
		// releases the wake lock, and 2 also returns screen brightness to the system setting.
		// Unbinding depends on bSDSuccess because onResume binds only under the same condition.
		LOGE("onPause");
		
		mDispIf.setUIActive(false);
		
		if(iSPSvc != null) {
			try {
				iSPSvc.SetCommand(SPGlobal.CMD_SET_WAVE, 0, null);
			} catch (RemoteException e) { e.printStackTrace(); }
		}
		
		if(bSDSuccess) {
			unbindService(con);
			
			int val = prefs.getInt("lcd", 0);
			
			switch(val) {
			case 0: break;	// SYSTEM
			case 1: wl.release(); break;
			case 2:	wl.release();
					WindowManager.LayoutParams attr = getWindow().getAttributes();
					attr.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
					getWindow().setAttributes(attr);
					break;
			}
		}
		
		super.onPause();
	}

	@Override
	protected void onResume() {
		// Binds by action plus explicit package on every resume, so onServiceConnected runs again
		// after each pause. 'lcd' 1 keeps the screen bright through the wake lock. 2 also lowers
		// this window's brightness to 0.01.
		mDispIf.setUIActive(true);

		if(playBtnView != null)
			playBtnView.requestFocus();

		if(iSPSvc != null)
			mDispIf.refreshScreen(0);
		
		if(bSDSuccess) {
			if(SPGlobal.aSKIN[stdy.getSkinId()].bLand)
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			else
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
			Intent svcIntent = new Intent("com.cyletra.starplayer.STARPLAYERSVC");
			svcIntent.setPackage("com.cyletra.starplayer");
			
			bindService(svcIntent, con, BIND_AUTO_CREATE);
			
			int val = prefs.getInt("lcd", 0);
			
			switch(val) {
			case 0: break;	// SYSTEM
			case 1: wl.acquire(); break;
			case 2:	wl.acquire();	// 1%
					WindowManager.LayoutParams attr = getWindow().getAttributes();
					attr.screenBrightness = (float)0.01;
					getWindow().setAttributes(attr);
					break;
			}
		}
		
		super.onResume();
	}

	/**
	 * Returns embedded lyrics only for names ending in .mp3. A non-MP3 name returns null, and any
	 * exception while reading the tag also leaves null. txtDec 0 passes the tag's declared
	 * encoding, as a charset name, to ICU's CharsetDetector.getString. Any other value uses the
	 * charset at index txtDec of R.array.cfg_txt_dec.
	 */
	private String getLyricsFromMP3(String szFileName) {
        AudioInfo aInfo = null;

        if (szFileName.toUpperCase().endsWith(".MP3")) {
			String szLyrics = null;
			byte[] bLyric = null;
			
			try {
				aInfo = new AudioInfo(szFileName, true);
				bLyric = aInfo.getId3v2Tag().getLyricBin();
				if (bLyric != null) {
					if (txtDec == 0) {
						String szEnc = "unicode";
						
						switch (aInfo.getId3v2Tag().getEnc()) {
						case 0: szEnc = "ISO-8859-1";	break;
						case 1: szEnc = "UTF-16";		break;
						case 2: szEnc = "UTF-16BE";		break;
						case 3: szEnc = "UTF-8";		break;
						}
						
						CharsetDetector cd = new CharsetDetector();
						cd.setText(bLyric);
						szLyrics = cd.getString(bLyric, szEnc);
					}
					else {
						String[] szArrEnc = getResources().getStringArray(R.array.cfg_txt_dec);
						szLyrics = new String(bLyric, szArrEnc[txtDec]);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
	    	
        	return szLyrics;
		}
        
		return null;
	}

	/**
	 * Fills the text pad from an MP3's lyrics tag or from a text file, and remembers the path so
	 * updateTextPadEnc can decode it again after an encoding change. Null clears the pad. A file
	 * that fails to open or read leaves whatever was read so far, and an empty path fails to open,
	 * so it ends as a blank pad.
	 */
	private void updateTextPad(String szFileName) {
		szLyricsPath = szFileName;
		
		LOGE("updateTextPad Dec:" + txtDec + " path:" + szFileName);
		
		if (szFileName == null) {
			textPadLyrics.setText("");
			return;
		}

        boolean bMP3File = false;

        if (szFileName.toUpperCase().endsWith(".MP3"))
			bMP3File = true;
        
		if(bMP3File == true) {
			AudioInfo aInfo = null;
			String szLyrics = null;
			byte[] bLyric = null;
			
			try {
				aInfo = new AudioInfo(szFileName, true);
				bLyric = aInfo.getId3v2Tag().getLyricBin();
				if (bLyric != null) {
					if (txtDec == 0) {
						String szEnc = "unicode";
						
						switch (aInfo.getId3v2Tag().getEnc()) {
						case 0: szEnc = "ISO-8859-1";	break;
						case 1: szEnc = "UTF-16";		break;
						case 2: szEnc = "UTF-16BE";		break;
						case 3: szEnc = "UTF-8";		break;
						}
						
						CharsetDetector cd = new CharsetDetector();
						cd.setText(bLyric);
						szLyrics = cd.getString(bLyric, szEnc);
					}
					else {
						String[] szArrEnc = getResources().getStringArray(R.array.cfg_txt_dec);
						szLyrics = new String(bLyric, szArrEnc[txtDec]);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// Missing lyrics show a message only when the user picked this file; an automatic load
			// leaves the pad blank.
			if(szLyrics == null) {
				if(bTextByUser) {
					textPadLyrics.setText(R.string.no_lyrics);
					textPadBtn.setBackgroundResource(android.R.drawable.ic_delete);
				}
				else
					textPadLyrics.setText("");
			}
			else {
				textPadLyrics.setText(szLyrics);
				textPadBtn.setBackgroundResource(android.R.drawable.ic_delete);
			}
		}
		else {
			StringBuffer bufLyrics = new StringBuffer();
			
			try {
				File f = new File(szFileName);
				FileInputStream fis = new FileInputStream(f);
				
				// With txtDec 0 the detector reads the stream, and the locale gives the fallback
				// charset: EUC-KR, EUCJIS or Big5 for Korean, Japanese or Chinese, otherwise
				// UTF-8.
				if (txtDec == 0) {
					String szEnc = "UTF-8";
					
					switch(Language) {
					case 0:	break;
					case SPGlobal.KOREAN:	szEnc = "EUC-KR"; break;
					case SPGlobal.JAPANESE: szEnc = "EUCJIS"; break;
					case SPGlobal.CHINESE: szEnc = "Big5"; break;
					}
					
					BufferedInputStream bis = new BufferedInputStream(fis); 
					CharsetDetector cd = new CharsetDetector();
					cd.setText(bis);
					BufferedReader in = new BufferedReader(cd.getReader(bis, szEnc));
					String line = null;
											
					while((line = in.readLine()) != null) {
						bufLyrics.append(line + "\n");
					}
					
					in.close();
				}
				else {
					String[] szArrEnc = getResources().getStringArray(R.array.cfg_txt_dec);
					InputStreamReader isr = new InputStreamReader(fis, szArrEnc[txtDec]);
					BufferedReader in = new BufferedReader(isr);
					String line = null;
											
					while((line = in.readLine()) != null) {
						bufLyrics.append(line + "\n");
					}

					in.close();
					isr.close();
				}
				
				fis.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
										
			textPadLyrics.setText(bufLyrics);
			textPadBtn.setBackgroundResource(android.R.drawable.ic_delete);
		}
		
		// The size from fontSizeIdx is applied after every load.
		textPadLyrics.setTextSize(TypedValue.COMPLEX_UNIT_SP, SPGlobal.CFG_TEXT_SIZE[fontSizeIdx]);
	}

	private void updateTextPadEnc() {
		updateTextPad(szLyricsPath);
	}

	/**
	 * Walks the tree depth-first and collects files whose names end in MP3, in any case and with
	 * no dot required. A directory that cannot be listed contributes an empty list.
	 */
	private ArrayList<File> listAllFiles(File directory) {
		File[] entries = directory.listFiles();
		ArrayList<File> files = new ArrayList<File>();
		
		// unreadable directory
		if (entries == null)
			return files;
		
		for (int j = 0; j < entries.length; j++) {
		    File entry = entries[j];
		    
		    if (entry.isDirectory()) {
		        ArrayList<File> deeperList = listAllFiles(entries[j]);
		        for (int nCount = 0; nCount < deeperList.size(); nCount++)
		        	files.add(deeperList.get(nCount));
		    }
		    else {
		    	if (entry.getName().toUpperCase().endsWith("MP3"))
		    		files.add(entry);
		    }
		}
		
		return files;
	}

	/**
	 * Sends CMD_FHISORY_COMMIT before reading, then rebuilds both history lists from the database.
	 * starpos rows are read newest first (id desc). Rows whose list or song row is gone are
	 * skipped, and after 100 kept entries the rest are passed over. The star list is then
	 * re-sorted. File history keeps time-desc order, capped at 99 entries.
	 */
	private void genHistoryList() {
		LOGE("genHistoryList:");
		
		try {
			iSPSvc.SetCommand(SPGlobal.CMD_FHISORY_COMMIT, 0, null);
		} catch (RemoteException e2) {
			e2.printStackTrace();
		}
		
		DBHistory  histRow = null;
		Cursor rowsSongs = null;
		ArrayList<Integer> arrPosId = new ArrayList<Integer>();
		
		SQLiteDatabase db = openOrCreateDatabase("stardylist.db", MODE_PRIVATE, null);
		Cursor rowsPos = db.query("starpos", null, null, null, null, null, "id desc");
		rowsPos.moveToFirst();
		LOGE("HISTORY_TABLE cnt:" + rowsPos.getCount());
		
		aDBHistory.removeAll(aDBHistory);
		
		rowsPos.moveToFirst();
		
		boolean bUndetermined = false;
		
		for(int i=0 ; i<rowsPos.getCount() ; i++) {
			histRow = new DBHistory();

			if(bUndetermined == true) {
				int iPos = Integer.parseInt(rowsPos.getString(0)); 
				arrPosId.add(iPos);
				rowsPos.moveToNext();
				continue;
			}

			histRow.key = rowsPos.getInt(0);
			histRow.stardy = rowsPos.getInt(2);
			histRow.mp3 = rowsPos.getInt(3);
			histRow.nPlaySec = rowsPos.getInt(1);
			
			rowsSongs = db.query("stardyname", null, "id=" + histRow.stardy, null, null, null, null);
			rowsSongs.moveToFirst();
			
			if(rowsSongs.getCount() == 0) {
				histRow.stardy = -1;
				rowsSongs.close();
				rowsPos.moveToNext();
				continue;
			}
			
			// Names with the _F@ and _A@ prefixes are turned into display names by SPGlobal
			// helpers; other names are shown as stored.
			if(rowsSongs.getString(1).startsWith("_F@"))
				histRow.stardyName = SPGlobal.getDirStudyName(rowsSongs.getString(1));
			else if(rowsSongs.getString(1).startsWith("_A@"))
				histRow.stardyName = SPGlobal.getAlbumStudyName(rowsSongs.getString(1));
			else
				histRow.stardyName = rowsSongs.getString(1);
			
			rowsSongs.close();

			rowsSongs = db.query("mp3path", null, "id=" + histRow.mp3, null, null, null, null);
			rowsSongs.moveToFirst();
			
			if(rowsSongs.getCount() == 0) {
				histRow.mp3 = -1;
				rowsSongs.close();
				rowsPos.moveToNext();
				continue;
			}
			
			histRow.mp3Name = rowsSongs.getString(1);
			rowsSongs.close();
			
			histRow.szPlaySec = SPUtil.getMMSS(histRow.nPlaySec);
			aDBHistory.add(histRow);
			
			LOGE("[" + i + "][2]" + "stardy:" + histRow.stardyName
					+ " song:" + histRow.mp3Name + " sec:" + histRow.szPlaySec);
			
			// This triggers after the 100th entry is added, so at most 100 star entries are kept.
			if(aDBHistory.size() > 99) {
				bUndetermined = true;
			}
			
			rowsPos.moveToNext();
		}
		
		rowsPos.close();

		// Groups entries by song id and orders each song's stars by position, for example (mp3 5,
		// 30000) before (mp3 5, 60000) before (mp3 7, 1000). The comparison result is a plain
		// difference.
		Collections.sort(aDBHistory, new Comparator<DBHistory>() {
								@Override
								public int compare(DBHistory lhs, DBHistory rhs) {
									if(lhs.mp3 == rhs.mp3)
										return (lhs.nPlaySec - rhs.nPlaySec);
									else
										return (lhs.mp3 - rhs.mp3);
								}
							});
		
		rowsSongs = db.query("filehistory", null, null, null, null, null, "time desc");
		rowsSongs.moveToFirst();
		
		aDBFHistory.removeAll(aDBFHistory);
		
		int nHistCnt = rowsSongs.getCount();
		if(nHistCnt > 99)
			nHistCnt = 99;
		
		for(int i=0 ; i<nHistCnt ; i++) {
			int val = Integer.parseInt(rowsSongs.getString(2)); 
			Cursor rowsHist = db.query("mp3path", null, "id="+val, null, null, null, null);
			
			// Column 2 is mp3key. When its mp3path row is missing, the entry is still kept with
			// mp3 -1, so the list can show it greyed out without playing it.
			if(rowsHist.getCount() <= 0)
				aDBFHistory.add(new DBFHistory(Integer.parseInt(rowsSongs.getString(0)),
                        Integer.parseInt(rowsSongs.getString(1)),
                        -1,
                        Long.parseLong(rowsSongs.getString(3)),
                        rowsSongs.getString(5)));
			else
				aDBFHistory.add(new DBFHistory(Integer.parseInt(rowsSongs.getString(0)),
						                       Integer.parseInt(rowsSongs.getString(1)),
						                       Integer.parseInt(rowsSongs.getString(2)),
						                       Long.parseLong(rowsSongs.getString(3)),
						                       rowsSongs.getString(5)));
			
			rowsHist.close();
			rowsSongs.moveToNext();
		}
		
		rowsSongs.close();
		db.close();
	}

	/**
	 * Shows the file name, path, size in KB (bytes ÷ 1000) and length as MM:SS, along with lyrics
	 * and album art taken from mpp. time is in ms, so 205,000 shows 03:25. mpp is the AudioInfo
	 * that the last refresh or background image task loaded; when it is null, lyrics and art are
	 * left out.
	 */
	private void showSongInfo(String mp3, String title, int time) {
		if(mp3 == null)
			return;
		
		File f = new File(mp3);
		int fsize = (int)f.length();
		
		time = time/1000;
		int min = time / 60;
		int sec = time % 60;
		
		byte[] lyricBin = null;
		String szInfo = null;
		byte[] albumImg = null;
		
		if(mpp != null) {
			try {
				ID3v2 id3v2Tag = mpp.getId3v2Tag();
				
				lyricBin = id3v2Tag.getLyricBin();
				if (lyricBin != null) {
					if (txtDec == 0) {
						String szEnc = "unicode";
						
						switch (mpp.getId3v2Tag().getEnc()) {
						case 0: szEnc = "ISO-8859-1";	break;
						case 1: szEnc = "UTF-16";		break;
						case 2: szEnc = "UTF-16BE";		break;
						case 3: szEnc = "UTF-8";		break;
						}
						
						CharsetDetector cd = new CharsetDetector();
						cd.setText(lyricBin);
						szInfo = cd.getString(lyricBin, szEnc);
					}
					else {
						String[] szArrEnc = getResources().getStringArray(R.array.cfg_txt_dec);
						szInfo = new String(lyricBin, szArrEnc[txtDec]);
					}
				}
				
				albumImg = id3v2Tag.getAlbumImage();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		SPDialogDetail dialog = new SPDialogDetail(this,
				                                   title,
				                                   f.getName(),
				                                   mp3,
				                                   (fsize/1000)+"KB",
				                                   String.format("%02d:%02d", min, sec),
				                                   albumImg,
				                                   szInfo);
		dialog.show();
	}

	/**
	 * Builds listening mode. It sets the skin layout and shared controls, a two-page ViewPager
	 * (song list and text pad) with a tab strip, tinted icons for the general skins, and a
	 * ListeningProgBar. It then wires each button to service commands and replaces mDispIf's
	 * callbacks. It runs again whenever the list or skin changes, so views are looked up and
	 * listeners registered again each time.
	 */
	private void initListeningModeControl() {
		LOGE("initListeningModeControl()");

		setContentView(SPGlobal.aSKIN[stdy.getSkinId()].layout);
		initCommonCtrl();
		final int[] tabString = {
				R.string.main_tab_songs,
				R.string.main_tab_txtpad
		};

		// When the service is already bound the wave setting is sent here; otherwise
		// onServiceConnected sends it.
		if(iSPSvc!=null) {
			try {
				iSPSvc.SetCommand(SPGlobal.CMD_SET_WAVE, cfgWaveDisp?1:0, null);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		ImageButton abBtn, rptRandBtn, ffsBtn, absBtn, fbsBtn, delStarBtn;

		vp_main = (ViewPager) findViewById(R.id.vp_main);
		// The limit exceeds the two pages, so both page views stay attached while the user swipes.
		vp_main.setOffscreenPageLimit(4);
		vp_main.setAdapter(new CustomPagerAdapter());
		vp_main.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int pos) {
				// Clears every tab, highlights the one for the new page and shows the page title
				// in the centred toast.
				for (int tab = 0; tab < tabString.length; tab++) {
					tabItems[tab].setBackgroundColor(Color.TRANSPARENT);
				}
				windowTst.setText(getResources().getString(tabString[pos]));
				windowTst.show();
				tabItems[pos].setBackgroundColor(tabColActive);
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});

		// Make Tab Items
		LinearLayout tabContainer = (LinearLayout) findViewById(R.id.tabContainer);
		// Weight 1 with zero width divides the tab strip equally among the tabs.
		LinearLayout.LayoutParams pm = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
		pm.weight = 1;
		tabItems = new View[tabString.length];
		for (int tab = 0; tab < tabString.length; tab++) {
			tabItems[tab] = new View(this);
			tabItems[tab].setLayoutParams(pm);
			tabContainer.addView(tabItems[tab]);
		}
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

		// Defaults for the non-general skins: translucent white highlight, white text and gold for
		// the current song.
		tabColActive = 0x80FFFFFF;
		tabColTxt = Color.WHITE;
		tabColTxt2= SPGlobal.COLOR_GOLD;
		tabItems[0].setBackgroundColor(tabColActive);
		tabBtm.setBackgroundColor(tabColActive);
		textPadLyrics.setTextColor(tabColTxt);
		vp_main.setBackgroundColor(Color.TRANSPARENT);

		// The four general skins take every colour from resources and tint each icon with the
		// button or badge colour. The A and A-B icons are recoloured variants of the same AB
		// bitmap.
		if ((setSKinId == SPGlobal.SKIN_ID_GEN) || (setSKinId == SPGlobal.SKIN_ID_GENW) || (setSKinId == SPGlobal.SKIN_ID_GENPNK) || (setSKinId == SPGlobal.SKIN_ID_GENPNKW)) {
			int tabColBack = getResources().getColor(SPGlobal.aSKIN[setSKinId].colGenBack);
			int tabColBtn = getResources().getColor(SPGlobal.aSKIN[setSKinId].colGenBtn);
			tabColBkBtn = getResources().getColor(SPGlobal.aSKIN[setSKinId].colGenBtnBack);
			tabColBadge = getResources().getColor(SPGlobal.aSKIN[setSKinId].colGenBadge);
			tabColTxt = getResources().getColor(SPGlobal.aSKIN[setSKinId].colGenTxt);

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
			Drawable dAB = getResources().getDrawable(R.drawable.mpigenab);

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

			// The AB bitmap comes from a fresh drawable copy, so the tint applied to dAB above
			// does not carry into the source for the A and A-B variants.
			Bitmap orgAB = ((BitmapDrawable)dAB.getConstantState().newDrawable()).getBitmap();
			((ImageView) findViewById(R.id.ivAB)).setImageDrawable(dAB);
			((ImageView) findViewById(R.id.imageView8)).setImageDrawable(dAB);
			((ImageView) findViewById(R.id.imageView17)).setImageDrawable(dAB);

			this.dAB = dAB;
			this.dABa = new BitmapDrawable(getResources(), SPUtil.changeColorBlueLR(orgAB, tabColBadge, tabColBtn));
			this.dABab = new BitmapDrawable(getResources(),SPUtil.changeColorBlue(orgAB, tabColBadge));

			Bitmap orgABTxt = ((BitmapDrawable)getResources().getDrawable(R.drawable.mpigenabtxt)).getBitmap();
			((ImageView) findViewById(R.id.imageView42)).setImageBitmap(SPUtil.changeColorBlue(orgABTxt, tabColBadge));

			dPlay.setColorFilter(tabColBtn, PorterDuff.Mode.MULTIPLY);
			((ImageButton)findViewById(R.id.imgBtnPlay)).setImageDrawable(dPlay);
			((ImageView)findViewById(R.id.imageView21)).setImageDrawable(dPlay);
			// The skin's pause drawable is replaced by the general pause icon in the button
			// colour.
			dPause = getResources().getDrawable(R.drawable.mpigenpause);
			dPause.setColorFilter(tabColBtn, PorterDuff.Mode.MULTIPLY);

			Bitmap orgMenu = ((BitmapDrawable)getResources().getDrawable(R.drawable.mpigenmenu)).getBitmap();

			((ImageView)findViewById(R.id.imageView2)).getDrawable().setColorFilter(tabColBtn, PorterDuff.Mode.MULTIPLY);
			((ImageView)findViewById(R.id.imageViewMenu)).setImageBitmap(SPUtil.changeColorBlue(orgMenu, tabColBtn));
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
			// Other skins take the bar's back colour from iconcolor and use gold for the badge.
			tabColBkBtn = SPGlobal.aSKIN[setSKinId].iconcolor;
			tabColBadge = SPGlobal.COLOR_GOLD;
		}
		// The bar is 90% of the display width and 48 dp high, rounded to the nearest pixel: at
		// density 2.0, 48 × 2 + 0.5 gives 96.
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		@SuppressWarnings("deprecation")
		int nWidth = wm.getDefaultDisplay().getWidth()*9/10;
		DisplayMetrics dmtrx = this.getResources().getDisplayMetrics();
		int nHeight = (int) (48.0f * dmtrx.density + 0.5f);
		listeningBar = new ListeningProgBar(this, dStick, tabColBadge, tabColBkBtn, nWidth, nHeight,
				SPGlobal.CFG_SL_DUR_DB_2_SPD_MAP[nSilenceIdx]);
		// While playing, a drag seeks with CMD_SEEK. In any other state the position is sent as
		// CMD_BUF_SET_POS.
		listeningBar.setOnPositionChangeListener(new ListeningProgBar.OnSeekPositionChangeListener() {
			@Override
			public void OnSeekPositionChanged(int nNewPos) {
				try {
					LOGE("OnSeekPositionChanged:" + nNewPos + " state:" + stdy.getCurState());
					if (stdy.getCurState() == SPGlobal.STATE_PLAYING)
						iSPSvc.SetCommand(SPGlobal.CMD_SEEK, nNewPos, null);
					else
						iSPSvc.SetCommand(SPGlobal.CMD_BUF_SET_POS, nNewPos, null);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		});
		commProgBar = listeningBar;
		FrameLayout frameLayout2 = (FrameLayout) findViewById(R.id.frameLayout2);
		frameLayout2.addView(listeningBar);

		abBtn = (ImageButton) findViewById(R.id.imgBtnAB);
		// Ignored when idle or while a star or silence repeat is active. Otherwise it sends CMD_AB
		// with the StarEQ touch gap for the current play state, and draws the returned position as
		// a point on the bar.
		abBtn.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v)
			{
				if(stdy.getCurState() == SPGlobal.STATE_IDLE) return;
				if ((starABCount > 0) || (silenceABCount > 0))
					return;
				try {
					int nPos = iSPSvc.SetCommand(SPGlobal.CMD_AB, stareq.getTouchGap(stdy.getCurState() == SPGlobal.STATE_PLAYING), null);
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
					// A long press sends CMD_AB with 3. A result of 0 hides the repeat label,
					// anything else shows it.
					int resultVal = iSPSvc.SetCommand(SPGlobal.CMD_AB, 3, null);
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
		// Cycles the repeat modes using Study's counters: song repeat goes to listen repeat,
		// listen repeat goes to none, and none goes back to song repeat.
		rptRandBtn.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				try {
					if (stdy.songRepeat > 0) {
						iSPSvc.SetCommand(SPGlobal.CMD_REPEAT_SONG_CLEAR, 0, null);
						iSPSvc.SetCommand(SPGlobal.CMD_REPEAT_LSTN, 0, null);
					} else if (stdy.listenRepeat > 0) {
						iSPSvc.SetCommand(SPGlobal.CMD_REPEAT_LSTN_CLEAR, 0, null);
					} else {
						iSPSvc.SetCommand(SPGlobal.CMD_REPEAT_SONG, 0, null);
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		});
		rptRandBtn.setOnLongClickListener(new Button.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// A long press shuffles the list in Study and redraws the song page.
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
				if(stdy.getCurState() == SPGlobal.STATE_IDLE) return;

				try {
					// Jumps to the previous star, then updates the song name and the time text at
					// once from a position query. For example 65,400 ms shows 01:05 followed by
					// the song length and index.
					iSPSvc.SetCommand(SPGlobal.CMD_PREV_STAR, 0, null);
					songName.setText(stdy.getSongName());

					int nPos = iSPSvc.GetValue(SPGlobal.CMD_GET_POSITION);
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
					// A long press goes to the previous song.
					iSPSvc.SetCommand(SPGlobal.CMD_PREVSONG, 0, null);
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
				if(stdy.getCurState() == SPGlobal.STATE_IDLE) return;

				try {
					iSPSvc.SetCommand(SPGlobal.CMD_NEXT_STAR, 0, null);
					songName.setText(stdy.getSongName());

					int nPos = iSPSvc.GetValue(SPGlobal.CMD_GET_POSITION);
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
					iSPSvc.SetCommand(SPGlobal.CMD_NEXTSONG, 0, null);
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
				if(stdy.getCurState() == SPGlobal.STATE_IDLE) return;

				try {
					// Toggles the star AB repeat and reads the new count back. A count at or above
					// Study.REPEAT_INFINITE shows ∞, a positive count shows the number, and 0
					// clears the label.
					iSPSvc.SetCommand(SPGlobal.CMD_AB_STAR, 0, null);
					starABCount = iSPSvc.GetValue(SPGlobal.CMD_GET_STARAB_COUNT);
				} catch (RemoteException e) {
					e.printStackTrace();
				}

				if(starABCount>=Study.REPEAT_INFINITE)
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
				if(stdy.getCurState() == SPGlobal.STATE_IDLE) return true;

				try {
					iSPSvc.SetCommand(SPGlobal.CMD_AB_LONG_STAR, 0, null);
					starABCount = iSPSvc.GetValue(SPGlobal.CMD_GET_STARAB_COUNT);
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
				if (stdy.getCurState() == SPGlobal.STATE_IDLE) return;

				// Requires a file the analyzer supports and silence analysis switched on
				// (nSilenceIdx not 0). The count is read back only when CMD_AB_SILENCE returns a
				// positive value.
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
						if (iSPSvc.SetCommand(SPGlobal.CMD_AB_SILENCE, 0, null) > 0) {
							silenceABCount = iSPSvc.GetValue(SPGlobal.CMD_GET_SILENCEAB_COUNT);
							if (silenceABCount >= Study.REPEAT_INFINITE)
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
				if(stdy.getCurState() == SPGlobal.STATE_IDLE) return true;

				try {
					iSPSvc.SetCommand(SPGlobal.CMD_AB_LONG_SILENCE, 0, null);
					silenceABCount = iSPSvc.GetValue(SPGlobal.CMD_GET_SILENCEAB_COUNT);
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
		// Removes the star after the current position from Study, then from the bar. When a
		// positive position comes back, the starpos row for that position and the current song is
		// deleted as well. The long press does the same with the star before the current position.
		delStarBtn.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				LOGE("BSD Button Clicked");
				if (stdy.getCurState() == SPGlobal.STATE_IDLE) return;
				try {
					int nCurPos = iSPSvc.GetValue(SPGlobal.CMD_GET_POSITION);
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
				if (stdy.getCurState() == SPGlobal.STATE_IDLE) return true;

				try {
					int nCurPos = iSPSvc.GetValue(SPGlobal.CMD_GET_POSITION);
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
		// The listener sits on the surrounding layout and tests each event's coordinates against
		// shadowBtn's drawing rect. bShadowPressed keeps down and up paired across down, move, up
		// and cancel events, and every event is consumed.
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
									iSPSvc.SetCommand(SPGlobal.CMD_SHADOW_DOWN, 0, null);
								} catch (RemoteException e) {
									e.printStackTrace();
								}
								shadowBtn.setPressed(true);
								bShadowPressed = true;
							}
						}
						break;
					case MotionEvent.ACTION_CANCEL:
					case MotionEvent.ACTION_UP:
						if (bShadowPressed) {
							try {
								iSPSvc.SetCommand(SPGlobal.CMD_SHADOW_UP, 0, null);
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
									iSPSvc.SetCommand(SPGlobal.CMD_SHADOW_DOWN, 0, null);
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
									iSPSvc.SetCommand(SPGlobal.CMD_SHADOW_UP, 0, null);
								} catch (RemoteException e) {
									e.printStackTrace();
								}
								shadowBtn.setPressed(false);
								bShadowPressed = false;
							}
						}
						break;
				}
				return true;
			}
		});

		((ImageButton)findViewById(R.id.imgBtnMngr)).setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				startActivityForResult(new Intent(StarPlayer.this, StarListManager.class), INTENT_SLIST);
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
		// Rebuilds both history lists and opens a dialog that starts with star history. The
		// positive button switches between star and file history.
		imgBtnSave.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v)
			{		
				final AlertDialog dialog;
				mHistoryStar = true;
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
								// Picking a star from another list first saves the current list's
								// resume point, following the rules in onActivityResult. That list
								// is then started at the star's song and position, and the layout
								// rebuilt. File entries with mp3 -1 are ignored; other file
								// entries start at 0 ms.
								if (mHistoryStar) {
									Log.i(LOG_TAG, "IDX:" + which + "Status:" + stdy.getCurState());

									if (aDBHistory.size() > 0) {
										DBHistory histRow = aDBHistory.get(which);
										int stardy = stdy.getRowId();
										if (histRow.stardy != stardy) {
											SQLiteDatabase database = openOrCreateDatabase("stardylist.db", MODE_PRIVATE, null);
											if (stdy.getCurState() != SPGlobal.STATE_IDLE) {
												if (stdy.getCurState() == SPGlobal.STATE_COMPLETED) {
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
													Log.e(LOG_TAG, "SAVE CNT 0:" + nRes);
												}
												else {
													ContentValues value = new ContentValues();
													value.put("stdycfg1", stdy.getSongId(stdy.getCurSongIndex()));
													value.put("stdycfg2", nPlayPos);
													int nRes = database.update("stardyname", value, ("id=" + stdy.getRowId()), null);
													Log.e(LOG_TAG, "SAVE CNT 1:" + nRes + " " + stdy.getSongId(stdy.getCurSongIndex()) + " " + nPlayPos);
												}
											}
											database.close();
										}
										newPlayCmd(histRow.stardy, histRow.mp3, histRow.nPlaySec, 0);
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
										DBFHistory histRow = aDBFHistory.get(which);
										if (histRow.mp3 < 0)
											return;
										int stardy = stdy.getRowId();
										if (histRow.stardy != stardy) {
											SQLiteDatabase database = openOrCreateDatabase("stardylist.db", MODE_PRIVATE, null);
											if (stdy.getCurState() != SPGlobal.STATE_IDLE) {
												if (stdy.getCurState() == SPGlobal.STATE_COMPLETED) {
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
													Log.e(LOG_TAG, "SAVE CNT 0:" + nRes);
												}
												else {
													ContentValues value = new ContentValues();
													value.put("stdycfg1", stdy.getSongId(stdy.getCurSongIndex()));
													value.put("stdycfg2", nPlayPos);
													int nRes = database.update("stardyname", value, ("id=" + stdy.getRowId()), null);
													Log.e(LOG_TAG, "SAVE CNT 1:" + nRes + " " + stdy.getSongId(stdy.getCurSongIndex()) + " " + nPlayPos);
												}
											}
											database.close();
										}
										newPlayCmd(histRow.stardy, histRow.mp3, 0, 0);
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
				// The listener is replaced after show() because the dialog's own positive-button
				// handling dismisses the dialog; this one only swaps the list, title and button
				// text and keeps the dialog open.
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

		// The screen starts on the button page with the pager and text pad button hidden.
		menuState = 1;
		textPadBtn.setBackgroundResource(android.R.drawable.ic_input_add);
		vPageMain.setVisibility(View.INVISIBLE);
		textPadBtn.setVisibility(View.INVISIBLE);
		vBtnMain.setVisibility(View.VISIBLE);

		ImageButton imgBtnMenu = (ImageButton) findViewById(R.id.imgBtnMenu);
		imgBtnMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {				
				// Opening the page view loads embedded MP3 lyrics and switches to the text pad
				// page, unless the user loaded a text file or the list is empty.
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

					if(!bTextByUser && stdy.getSongCount() > 0) {
						String str = getLyricsFromMP3(stdy.getPath());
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
				// Each tap does one of three things: clear the text, hide the image, or, when both
				// are empty, open LyricsListManager. Clearing passes an empty path, which fails to
				// open and leaves the pad blank.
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
					startActivityForResult(loadIntent, INTENT_LLIST);
				}
			}
		});

		((ImageButton)findViewById(R.id.imgBtnFBSL)).setOnClickListener(new Button.OnClickListener()
		{
			public void onClick(View v)
			{
				LOGE("FF SL");
				// Silence-based previous and next use the same guards as the silence AB button,
				// then refresh the time text at once.
				if(stdy.getCurState() == SPGlobal.STATE_IDLE) return;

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
						iSPSvc.SetCommand(SPGlobal.CMD_PREV_SL, 0, null);				

						int nPos = iSPSvc.GetValue(SPGlobal.CMD_GET_POSITION);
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
				if(stdy.getCurState() == SPGlobal.STATE_IDLE) return;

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
						iSPSvc.SetCommand(SPGlobal.CMD_NEXT_SL, 0, null);				

						int nPos = iSPSvc.GetValue(SPGlobal.CMD_GET_POSITION);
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
				if(nMediaFileNum == nCompletedCount) {
					LOGE("MediaServiceDisconnected");
					mscToday.disconnect();
				}
			}
		};
		
		// The folder is named after the current day: digits for month and day with Korean or
		// Japanese, otherwise day digits followed by the US month abbreviation.
		if (Language == SPGlobal.KOREAN || Language == SPGlobal.JAPANESE)
			todaySaveDirName = SDCard.getMicroSDCardDirectory() + "/StarPlayer/" + new SimpleDateFormat("MMdd").format(new Date());
		else
			todaySaveDirName = SDCard.getMicroSDCardDirectory() + "/StarPlayer/" + new SimpleDateFormat("ddMMM", Locale.US).format(new Date());
		mscToday = new MediaScannerConnection(this, mScanClient);

		// Display manager callbacks for direct UI updates
		mDispIf.setSongChangeIfListener(new DisplayManager.OnSongChangeIfListener() {
			@Override
			public void onSongChanged(int nOldSongIdx, int nNewSongIdx) {
				// In listening mode a song change redraws the whole screen through refreshScreen.
				mDispIf.refreshScreen(0);
			}
		});
		mDispIf.setPlayStatusChangeIfListener(new DisplayManager.OnPlayStatusChangeIfListener() {
			@Override
			public void onPlayStatusChanged(int nOldStatus, int nNewStatus) {
				if (nNewStatus == SPGlobal.STATE_PLAYING) {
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
				// Star and silence repeats share repeatTime and the bar's range. Each clears them
				// only when the other count is 0, so ending one repeat does not erase the range of
				// the other.
				switch(nReType) {
					case Study.REPEAT_LISTEN:
					case Study.REPEAT_SONG:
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
					case Study.REPEAT_AB:
						// A set B shows the full range, a set A an open range, and neither the
						// plain AB icon with no range.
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
					case Study.REPEAT_STAR:
						if(nReValue>=Study.REPEAT_INFINITE)
							starAB.setText("∞");
						else if(nReValue>0)
							starAB.setText(""+nReValue);
						else
							starAB.setText("");

						starABCount = nReValue;
						if (stdy.starB > 0) {
							repeatTime.setText(SPUtil.getMMSS(stdy.starA) + "-" + SPUtil.getMMSS(stdy.starB));
							listeningBar.setRepeat(stdy.starA, stdy.starB);
						}
						else if (silenceABCount == 0){
							repeatTime.setText("");
							listeningBar.setRepeat(-1, -1);
						}
						break;
					case Study.REPEAT_SILENCE:
						if(nReValue>=Study.REPEAT_INFINITE)
							silenceAB.setText("∞");
						else if(nReValue>0)
							silenceAB.setText(""+nReValue);
						else
							silenceAB.setText("");

						silenceABCount = nReValue;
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
				// Also stored in nPlayPos for resume saving. 125,000 ms shows 02:05.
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

    /**
     * Redraws every listening-mode view from Study: background, names, time text while stopped,
     * play icon, repeat label, A-B display, star points and the menu icon. The menu icon uses
     * dMenuA when the file has an ID3 lyrics tag. It also reloads mpp for showSongInfo, and on the
     * first refresh without a list it opens the list manager.
     */
    private void refreshWholeListeningUI()
	{
	    if(SPGlobal.aSKIN[stdy.getSkinId()].aGrad == null)
	    	findViewById(R.id.relativeLayout1).setBackgroundColor(getResources().getColor(SPGlobal.aSKIN[stdy.getSkinId()].colGenBack));
	    else
	    {
		    // A radial gradient of the skin's colours centred at 50% across and 45% down, with
		    // radius GWIDTH. Skins without aGrad get a plain colGenBack background.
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
		if(stdy.getCurState() == SPGlobal.STATE_IDLE) //stopped
		{
			// While stopped, the start position, the song length and the song number are shown,
			// for example 01:05/03:20[2/7] for 65,000 ms into the second of seven songs.
			if(stdy.getSongCount() > 0)
	        	playTime.setText(SPUtil.getMMSS(stdy.getCurStartMS()) + "/" + SPUtil.getMMSS(stdy.getPlayTime(stdy.getCurSongIndex())) + 
	        	"[" + (stdy.getCurSongIndex()+1) + "/" + stdy.getSongCount() + "]");
	        else
	        	playTime.setText("00:00/00:00[0/0]");
		}

		if(stdy.getCurState() == SPGlobal.STATE_PLAYING) //playing
			playBtnView.setImageDrawable(dPause);
		else
			playBtnView.setImageDrawable(dPlay);
		
		
		if(stdy.listenRepeat > 0)
			repeatSong.setText("A");
		else if(stdy.songRepeat > 0)
			repeatSong.setText("1");
		else
			repeatSong.setText(" ");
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
		
		
		if(bJustCreated && stdy.getRowId() < 0)
		{
			startActivityForResult(new Intent(this, StarListManager.class), INTENT_SLIST);
			bJustCreated = false;
		}
	}

	/**
	 * Builds music mode. It sets the skin layout and shared controls, a song list that can switch
	 * to subtitles or lyrics, a background image, a MusicProgBar and tinted buttons. It then
	 * replaces mDispIf's callbacks with music-mode ones. Like the listening init it can run
	 * repeatedly, so everything is looked up and registered again.
	 */
	private void initMusicModeControl(){
		LOGE("initMusicMode()");
		setContentView(SPGlobal.aSKIN[stdy.getSkinId()].layout);
		
		initCommonCtrl();

    	// The music layout has no shadow button. Clearing the field keeps the Space key code from
    	// pressing the listening-mode button.
    	shadowBtn=null;
    if(iSPSvc!=null){
    	// Music mode always sends the wave display off, whatever 'dblock' says.
    	try{ iSPSvc.SetCommand(SPGlobal.CMD_SET_WAVE, 0, null); }catch(RemoteException e){ e.printStackTrace(); }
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

	mCfgDispImg=prefs.getInt("dmimg", 1);
	
	((ImageButton)findViewById(R.id.imageButtonRand)).setOnClickListener(new OnClickListener() {
		@Override
		public void onClick(View v) {
			stdy.setRand();
			mSladapter.notifyDataSetChanged();
		}
	});
	((ImageButton)findViewById(R.id.imageButtonEq)).setOnClickListener(new OnClickListener() {
		@Override
		public void onClick(View v) {
			showPopup(v);
		}
	});
	
	((ImageButton)findViewById(R.id.imageButtonVol)).setOnClickListener(new OnClickListener() {
		@Override
		public void onClick(View v) {
			{
				// Same behaviour as the listening-mode volume dialog, opened from a button instead
				// of a volume key.
				Dialog volDlg=new Dialog(StarPlayer.this,android.R.style.Theme_Translucent_NoTitleBar) {
					@Override 
				    public boolean onKeyDown(int keyCode, KeyEvent event) {
						if(keyCode==KeyEvent.KEYCODE_VOLUME_DOWN || keyCode==KeyEvent.KEYCODE_VOLUME_UP) {
							try{
								int vol=iSPSvc.GetValue(SPGlobal.CMD_GET_VOL);
									if(keyCode==KeyEvent.KEYCODE_VOLUME_UP)
										iSPSvc.SetCommand(SPGlobal.CMD_SET_VOL, vol+1, "");
									else
										iSPSvc.SetCommand(SPGlobal.CMD_SET_VOL, vol-1, "");
									vol=iSPSvc.GetValue(SPGlobal.CMD_GET_VOL);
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
				volDlg.setOnDismissListener(new OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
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
		public void onClick(View v) {
			String smif,lyrics;
			SQLiteDatabase db;
			Cursor c;

			// Steps smiStatus. From 0, a subtitle file switches to the subtitle list (2), starts
			// analysis and loads that path's saved sync offset, or 0 when none is stored. Without
			// a subtitle file, embedded lyrics give 3 and no lyrics give 1. From 1 the song list
			// returns (0), from 2 lyrics or nothing follow, and 3 goes to 1.
			if(smiStatus==0) {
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
				c=db.query("smisync", null, "path=?", new String[]{smif}, null, null, null);
				
				if(c.getCount()==0) {
					stdy.mSMIAnal.setSync(0);
				}else {
					c.moveToFirst();
					// Column 2 of smisync is the stored sync offset in ms.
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
		public void onClick(View v) {
			try {
				// Without video support the button toggles 'dmimg' and then loads or clears the
				// background. With video support it sends CMD_REQ_IMAGE instead.
				if(iSPSvc.GetValue(SPGlobal.CMD_GET_VIDEOSUPPORT)==0) {
					if(mCfgDispImg==0) {
						mCfgDispImg=1;
						SharedPreferences.Editor editor=prefs.edit();
						editor.putInt("dmimg", mCfgDispImg);
						editor.commit();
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
					iSPSvc.SetCommand(SPGlobal.CMD_REQ_IMAGE, 0, null);
				}
			} catch (RemoteException e) { e.printStackTrace(); }
		}			
	});

	FrameLayout frm=(FrameLayout)findViewById(R.id.frameLayout1);
    textPadImg.setVisibility(View.GONE);
    textPadBtn.setVisibility(View.GONE);
    textPadScroll.setVisibility(View.GONE);
    // textPadScroll is inflated anew by initCommonCtrl and lives in frameLayout1 here, hidden
    // until lyrics are shown.
    frm.addView(textPadScroll);

	ivMusicBg=(ImageView)findViewById(R.id.musicbg);
    // A radial vignette from opaque black through translucent white to fully transparent, with a
    // radius of two thirds of the display width. Dark skins show it when no image is available.
    mMusicBg = new GradientDrawable(Orientation.TL_BR, 
    		new int[] {0xff000000,0x2f000000,0x80ffffff,0x40ffffff,
    				   0x20ffffff,0x10ffffff,0x00ffffff});
    mMusicBg.setGradientType(GradientDrawable.RADIAL_GRADIENT);
    mMusicBg.setGradientRadius(SPGlobal.GWIDTH*2/3);
    mMusicBg.setDither(true);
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
					iSPSvc.SetCommand(SPGlobal.CMD_SEEK, pos, null);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		});
	commProgBar=musicProgBar;
	frm=(FrameLayout)findViewById(R.id.frameLayout15);
	frm.addView(musicProgBar);
	
	((ImageButton)findViewById(R.id.imgBtnMngr)).setOnClickListener(new OnClickListener() {
		@Override
		public void onClick(View v) {
			startActivityForResult(new Intent(StarPlayer.this,StarListManager.class), INTENT_SLIST);
		}
	});

    ImageButton button=(ImageButton)findViewById(R.id.imgBtnAB);
	button.setOnClickListener(new OnClickListener() {
		@Override
		public void onClick(View v) {
			int pos;
			if(stdy.getCurState()==SPGlobal.STATE_IDLE) return;
			try {
				// Works like the listening AB button but without the star or silence repeat guard.
				pos=iSPSvc.SetCommand(SPGlobal.CMD_AB, 
						stareq.getTouchGap(stdy.getCurState()==SPGlobal.STATE_PLAYING), null);
				commProgBar.addStarPoint(pos,true);
			} catch (RemoteException e) { e.printStackTrace(); }
		}
	});
	button.setOnLongClickListener(new OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			return false;
		}
	});
	
	tvRpt=(TextView)findViewById(R.id.tvRpt);
	if(SPGlobal.aSKIN[stdy.getSkinId()].bUseDarkEq) tvRpt.setTextColor(Color.GRAY);
	else tvRpt.setTextColor(SPGlobal.COLOR_TXT_GREY_MID);

    rptBtn=(ImageButton)findViewById(R.id.imgBtnRpt);
    // Cycles the repeat modes like listening mode, but reads the state from the service. The label
    // shows A, 1, or a blank for skins whose rRpt0 is non-zero.
    rptBtn.setOnClickListener(new OnClickListener() {
		@Override
		public void onClick(View v) {
			if(stdy.getCurState()==SPGlobal.STATE_IDLE) return;
			try {
				if(iSPSvc.GetValue(SPGlobal.CMD_GET_REPEAT_SONG)>0){
					iSPSvc.SetCommand(SPGlobal.CMD_REPEAT_SONG_CLEAR, 0, null);
					iSPSvc.SetCommand(SPGlobal.CMD_REPEAT_LSTN,0,null);
					tvRpt.setText("A");
				}else if(iSPSvc.GetValue(SPGlobal.CMD_GET_REPEAT_LSTN)>0){
					iSPSvc.SetCommand(SPGlobal.CMD_REPEAT_LSTN_CLEAR, 0, null);
					if(SPGlobal.aSKIN[stdy.getSkinId()].rRpt0!=0) tvRpt.setText(" ");
				}else{
					iSPSvc.SetCommand(SPGlobal.CMD_REPEAT_SONG, 0, null);
					tvRpt.setText("1");
				}
			} catch (RemoteException e) { e.printStackTrace(); }
		}
	});


	button=(ImageButton)findViewById(R.id.imgBtnFBS);
	button.setOnClickListener(new OnClickListener() {
		@Override
		public void onClick(View v) {
			if(stdy.getCurState()==SPGlobal.STATE_IDLE) return;
			try {
				iSPSvc.SetCommand(SPGlobal.CMD_PREV_STAR, 0, null);
			} catch (RemoteException e) { e.printStackTrace();}
		}
	});
	button.setOnLongClickListener(new OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			int pos;
			if(stdy.getCurState()==SPGlobal.STATE_IDLE) return true;
			try {
				// Searches from the current position minus the touch gap. With a gap of 300,
				// position 10,000 searches from 9,700. The star found is removed from Study, from
				// the bar and, when positive, from starpos.
				pos=iSPSvc.GetValue(SPGlobal.CMD_GET_POSITION)-stareq.getTouchGap(stdy.getCurState()==SPGlobal.STATE_PLAYING);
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
		public void onClick(View v) {
			if(stdy.getCurState()==SPGlobal.STATE_IDLE) return;
			try {
				iSPSvc.SetCommand(SPGlobal.CMD_NEXT_STAR, 0, null);
			} catch (RemoteException e) { e.printStackTrace();}
		}
	});
	button.setOnLongClickListener(new OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			int pos;
			if(stdy.getCurState()==SPGlobal.STATE_IDLE) return true;
			try {
				// Same as the long press above, but searches for the next star instead of the
				// previous one.
				pos=iSPSvc.GetValue(SPGlobal.CMD_GET_POSITION)-stareq.getTouchGap(stdy.getCurState()==SPGlobal.STATE_PLAYING);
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
		public void onSongChanged(int oldSongIdx, int newSongIdx) {
			// In music mode every song change runs the full updateMusicUI.
			updateMusicUI();
			
		}
	});
	mDispIf.setPlayStatusChangeIfListener(new OnPlayStatusChangeIfListener() {
		@Override
		public void onPlayStatusChanged(int oldStatus, int newStatus) {
			if(newStatus==SPGlobal.STATE_PLAYING){
				playBtnView.setImageDrawable(dPause);
			}else{
				playBtnView.setImageDrawable(dPlay);
			}
		}
	});
	mDispIf.setRepeatStatusChangeIfListener(new OnRepeatStatusChangeListener() {
		@Override
		public void onRepeatStatusChanged(int type, int count) {
			switch(type){
			case Study.REPEAT_LISTEN:
			case Study.REPEAT_SONG:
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
			case Study.REPEAT_AB:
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
					// Skins whose rAB is 0 hide abView instead of showing the plain AB image.
					if(SPGlobal.aSKIN[stdy.getSkinId()].rAB==0)
						abView.setVisibility(View.INVISIBLE);
					else abView.setImageDrawable(dAB);
					musicProgBar.setRepeat(-1,-1);
					repeatTime.setText("");
				}
				break;
			case Study.REPEAT_STAR:
				if(stdy.starB>0){
					repeatTime.setText("["+SPUtil.getMMSS(stdy.starA)+"-"+SPUtil.getMMSS(stdy.starB)+"]");
					musicProgBar.setRepeat(stdy.starA, stdy.starB);
				}else{
					repeatTime.setText("");
					musicProgBar.setRepeat(-1,-1);
				}
				break;
			case Study.REPEAT_SILENCE:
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
			int playMin,playSec,totalMin,totalSec;
			// special position value: a new video frame is available in stdy.vimg
			if(nCurTime==SPGlobal.MAGIC_IMG_REDAY) {
				ivMusicBg.setImageBitmap(stdy.vimg);
				return;
			}
			nPlayPos=nCurTime;
			
			// playMin ends up as whole minutes and playSec as the leftover seconds. For example,
			// 125000 ms gives playSec=125, then playMin=2 and playSec=5, shown as "02:05". Minutes
			// are not capped at 60, so 75 minutes shows as "75:00".
			playSec=nCurTime/1000;
			playMin=playSec/60;
			playSec=playSec%60;
			
			// The total length is split the same way, with totalMin as minutes and totalSec as
			// seconds. For example, 200000 ms gives totalMin=3 and totalSec=20, shown as "/03:20".
			totalMin=stdy.getPlayTime()/1000/60;
			totalSec=(stdy.getPlayTime()/1000)%60;
			
			playTime.setText(String.format("%02d:%02d/%02d:%02d",playMin,playSec,totalMin,totalSec));

			musicProgBar.setProgress(nPlayPos);

			// In subtitle mode the list scrolls only when the active line changes and lies at or
			// beyond the visible edges; otherwise the user's scroll position stays.
			if(smiStatus==2) {
				int newIndex,firstIndex,lastIndex;
				newIndex=stdy.mSMIAnal.getCurIndex(nCurTime);
				if(newIndex!=smiIndex){
					firstIndex=vSongList.getFirstVisiblePosition();
					lastIndex=vSongList.getLastVisiblePosition();
					smiIndex=newIndex;
					if(newIndex>0 &&(smiIndex<=firstIndex || smiIndex>=lastIndex)){
						vSongList.setSelection(smiIndex);
					}
					mSMIHandler.sendEmptyMessage(0);
				}
			}
			
		}
	});
    mDispIf.setRefreshUIListener(new OnRefreshUIListener() {
		@Override
		public void onRefreshUI(int cmd) {
			updateMusicUI();			
		}
	});

	aszHelpMain=getResources().getStringArray(R.array.mn_mhelp_main);
	aszHelpSub=getResources().getStringArray(R.array.mn_mhelp_sub);
	aHelpIcond=new Drawable[aszHelpMain.length];
	
	// Three skin colours: rTopBtnCol for the top buttons with PorterDuff DST, rMidBtnCol for the
	// middle buttons and rBtmBtnCol for play, pause and seek, both with MULTIPLY.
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

	mSpdUp.getDrawable().setColorFilter(color,PorterDuff.Mode.DST);
	mSpdDn.getDrawable().setColorFilter(color,PorterDuff.Mode.DST);
	
	aHelpIcond[0]= getResources().getDrawable(R.drawable.dhspdup1);
	aHelpIcond[1]= getResources().getDrawable(R.drawable.sspistick);
	((ImageButton)findViewById(R.id.imgBtnStick)).getDrawable().setColorFilter(mcol, PorterDuff.Mode.MULTIPLY);
	aHelpIcond[2]= getResources().getDrawable(R.drawable.sspiab);
	// Here all three AB drawables hold the same tinted image; visibility and the range text set in
	// the repeat callback tell the states apart.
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

	/**
	 * Redraws music mode from Study: background image task, song list scrolled to the current
	 * song, star points and length, time text while stopped, and subtitle panel reset. It then
	 * updates the subtitle indicator, speed, progress, play icon, repeat and A-B, and opens the
	 * list manager on the first refresh without a list.
	 */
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

			// When the current song is at or outside the visible rows, the list is scrolled so one
			// song shows above it: index 12 selects 11.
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
					commProgBar.addStarPoint(stdy.getStarPositionList(
							stdy.getCurSongIndex()).get(ii), true);
				}
				musicProgBar.setSongDuration(stdy.getPlayTime(stdy
						.getCurSongIndex()));

				// stopped: show start position and total play time
				if( stdy.getCurState() == SPGlobal.STATE_IDLE ) {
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

			// A refresh while subtitles show drops back to state 1 and clears the analyzer list,
			// and the song list returns. Lyrics mode instead reloads lyrics for the new path, or
			// falls to 1 when there are none.
			if( smiStatus == 2) {
				smiStatus = 1;
				stdy.mSMIAnal.initList();
				vSongList.setAdapter(mSladapter);
				mSladapter.notifyDataSetChanged();
				textPadScroll.setVisibility(View.GONE);
			} else if( smiStatus == 3) {
				String tmpLyrics = getLyricsFromMP3(stdy.getPath());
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
				// The subtitle indicator shows when the current path has a subtitle file, and also
				// when the list is empty.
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
		if (stdy.getCurState() == SPGlobal.STATE_PLAYING)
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
			startActivityForResult(new Intent(this, StarListManager.class), INTENT_SLIST);
			bJustCreated = false;
		}
	}

	/**
	 * StarEQ's speed is an offset from 100, so a speed of -20 shows "80 ".
	 */
	private void updateSpeed() {
		playSpeed.setText((stareq.getSpeed() + 100) + " ");
	}

	/**
	 * Looks up and wires the views both layouts share: play, speed and pitch, stick, FB/FF, add
	 * star, the text pad view and the banner ad. Both init methods call it first and then recolour
	 * or extend these views.
	 */
	private void initCommonCtrl() {
		studyName = findViewById(R.id.tvListening);
		songName = findViewById(R.id.tvSong);
		playTime = findViewById(R.id.tvPlayTime);
		repeatTime = findViewById(R.id.tvABTime);
		playSpeed = findViewById(R.id.tvSpeed);

		// Rebuilt on each init, but StarEQ receives it only in onServiceConnected.
		starCb = new StarEQ.OnSpeedPitchChangedListener() {

			@Override
			public void onChanged(int speed, int pitch) {
				playSpeed.setText((speed + 100) + " ");

				if (mEqDlg == null) {
					globalTst.setText("Speed:" + (speed + 100) + "%" + "  " + "Pitch:" + pitch);
					globalTst.show();
				}
			}
		};

		playBtnView = findViewById(R.id.imgBtnPlay);
		playBtnView.setFocusable(true);
		playBtnView.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				LOGE("Play Button " + stdy.getCurState());

				// With no list or an empty list, play shows a dialog that opens the list manager
				// instead of sending CMD_PLAY.
				if(stdy.getRowId()<0) {
					new AlertDialog.Builder(new ContextThemeWrapper(StarPlayer.this, R.style.dialog_light))
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setTitle(R.string.alert_select_stardy_first)
							.setPositiveButton(android.R.string.ok,
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int whichButton) {
											startActivityForResult(new Intent(StarPlayer.this, StarListManager.class), INTENT_SLIST);
										}
									}).show();
				}else if (stdy.getSongCount() == 0) {
					new AlertDialog.Builder(new ContextThemeWrapper(StarPlayer.this, R.style.dialog_light))
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setTitle(R.string.alert_stardy_empty)
							.setPositiveButton(android.R.string.ok,
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int whichButton) {
											startActivityForResult(new Intent(StarPlayer.this, StarListManager.class), INTENT_SLIST);
										}
									}).show();
				} else {
					try {
						iSPSvc.SetCommand(SPGlobal.CMD_PLAY, 0, null);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			}
		});

		// SpeedPad
		mSpdUp = findViewById(R.id.imgBtnSpdUp);
		mSpdUp.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Speed moves in steps of 10, except -5, which steps by 5 back onto a multiple of
				// 10: -5 becomes 0, 0 becomes 10 and 5 becomes 15.
				int nSpeed = stareq.getSpeed();
				if (nSpeed == -5) stareq.setSpeed(nSpeed + 5);
				else stareq.setSpeed(nSpeed + 10);
			}
		});
		mSpdUp.setOnLongClickListener(new ImageButton.OnLongClickListener() {
			public boolean onLongClick(View v) {
				// A long press moves the pitch by 2, except -1, which goes to 0.
				int nPitch = stareq.getPitch();
				if (nPitch == -1) stareq.setPitch(nPitch + 1);
				else stareq.setPitch(nPitch + 2);
				return true;
			}
		});
		mSpdDn = findViewById(R.id.imgBtnSpdDn);
		mSpdDn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Mirrors speed up: 5 becomes 0, 0 becomes -10 and -5 becomes -15. A long press
				// lowers the pitch by 2, except 1, which goes to 0.
				int nSpeed = stareq.getSpeed();
				if (nSpeed == 5) stareq.setSpeed(nSpeed - 5);
				else stareq.setSpeed(nSpeed - 10);
			}
		});
		mSpdDn.setOnLongClickListener(new ImageButton.OnLongClickListener() {
			public boolean onLongClick(View v) {
				int nPitch = stareq.getPitch();
				if (nPitch == 1) stareq.setPitch(nPitch - 1);
				else stareq.setPitch(nPitch - 2);
				return true;
			}
		});

		ImageButton stImgBtn = findViewById(R.id.imgBtnStick);
		stImgBtn.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// Consuming the touch in shadow mode stops the click and long-click listeners from
				// firing. When shadow mode is off, returning false lets them work normally.
				if (!cfgStickShadow) return false;

				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
					case MotionEvent.ACTION_MOVE: {
						if (!bShadowPressed) {
							try {
								iSPSvc.SetCommand(SPGlobal.CMD_SHADOW_DOWN, 0, null);
							} catch (RemoteException e) {
								e.printStackTrace();
							}
							stImgBtn.setPressed(true);
							bShadowPressed = true;
						}
					}
					break;
					case MotionEvent.ACTION_CANCEL:
					case MotionEvent.ACTION_UP: {
						if (bShadowPressed) {
							try {
								iSPSvc.SetCommand(SPGlobal.CMD_SHADOW_UP, 0, null);
							} catch (RemoteException e) {
								e.printStackTrace();
							}
							stImgBtn.setPressed(false);
							bShadowPressed = false;
						}
					}
					break;
				}
				return true;
			}
		});
		stImgBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				LOGE("MAGIC STICK");

				// 'stk' 41 makes a tap show song info. Other values send CMD_STICK_KEY, and a
				// negative result shows a warning that no action is mapped. The long press does
				// the same with 'lstk' and CMD_STICK_LKEY.
				if (prefs.getInt("stk", 21)== 41) {
					if (stdy.getSongCount() > 0) {
						showSongInfo(stdy.getPath(), stdy.getSongName(), stdy.getPlayTime(stdy.getCurSongIndex()));
					}					
				} else {
					try {
						if(iSPSvc.SetCommand(SPGlobal.CMD_STICK_KEY, 0, null) < 0)	{
							new AlertDialog.Builder(new ContextThemeWrapper(StarPlayer.this, R.style.dialog_light))
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setTitle(R.string.alert_warn)
							.setMessage(getResources().getString(R.string.alert_stick_notmapped))
							.setPositiveButton(android.R.string.ok,
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int whichButton) {
											dialog.dismiss();
										}
									}).show();
						}
					} catch (RemoteException e) {
						e.printStackTrace();
					}

				}			
				
				
			}});

		stImgBtn.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				LOGE("MAGIC STICK Long");
				if (prefs.getInt("lstk", -1)== 41) {
					if (stdy.getSongCount() > 0) {
						showSongInfo(stdy.getPath(), stdy.getSongName(), stdy.getPlayTime(stdy.getCurSongIndex()));
					}
					
					return true;
				}

				try {
					int err = iSPSvc.SetCommand(SPGlobal.CMD_STICK_LKEY, 0, null);
					if(err < 0) {

						new AlertDialog.Builder(new ContextThemeWrapper(StarPlayer.this, R.style.dialog_light))
								.setIcon(android.R.drawable.ic_dialog_alert)
								.setTitle(R.string.alert_warn)
								.setMessage(getResources().getString(R.string.alert_stickl_notmapped))
								.setPositiveButton(android.R.string.ok,
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int whichButton) {
												dialog.dismiss();
											}
										}).show();
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				return true;
			}});

		// Outside touch mode a tap sends a single CMD_FB_CLK step.
		ImageButton b = findViewById(R.id.imgBtnFB);
		b.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				LOGE("CMD_FB_CLK onClick ");

				try {
					iSPSvc.SetCommand(SPGlobal.CMD_FB_CLK, 0, null);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		});
		b.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent m) {
				LOGE("CMD_FB onTouch "+ m.getAction()+ "state:"+ stdy.getCurState());
				// In touch mode the click listener (112) is bypassed. Command 102 is sent with 1
				// on press and with 0 on release, on cancel or when the finger leaves the button.
				if (!cfgTouchMode) return false;

				switch (m.getAction()) {
					case MotionEvent.ACTION_DOWN: {
						v.setPressed(true);
						try {
							iSPSvc.SetCommand(SPGlobal.CMD_FB, 1, null);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
						break;
					}
					// Each move event outside the button sends CMD_FB 0 again and clears the
					// pressed state; moving back onto the button does not start the hold again.
					case MotionEvent.ACTION_MOVE: {
						Rect r = new Rect();
						v.getDrawingRect(r);

						if (!r.contains((int) m.getX(), (int) m.getY())) {
							v.setPressed(false);
							try {
								iSPSvc.SetCommand(SPGlobal.CMD_FB, 0, null);
							} catch (RemoteException e) {
								e.printStackTrace();
							}
						}
						break;
					}
					case MotionEvent.ACTION_CANCEL:
					case MotionEvent.ACTION_UP: {
						v.setPressed(false);
						try {
							iSPSvc.SetCommand(SPGlobal.CMD_FB, 0, null);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
						break;
					}
				}
				return true;
			}
		});

		// Mirrors the FB button with CMD_FF_CLK for taps and CMD_FF for press-and-hold in touch
		// mode.
		ImageButton f = findViewById(R.id.imgBtnFF);
		f.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				LOGE("FF onClick ");
				try {
					iSPSvc.SetCommand(SPGlobal.CMD_FF_CLK, 0, null);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		});
		f.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent m) {
				LOGE("FB onTouch " + m.getAction() + " state" + stdy.getCurState());
				if (!cfgTouchMode) return false;

				switch (m.getAction()) {
					case MotionEvent.ACTION_DOWN: {
						v.setPressed(true);
						try {
							iSPSvc.SetCommand(SPGlobal.CMD_FF, 1, null);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
						break;
					}
					case MotionEvent.ACTION_MOVE: {
						Rect r = new Rect();
						v.getDrawingRect(r);

						if (!r.contains((int) m.getX(), (int) m.getY())) {
							v.setPressed(false);
							try {
								iSPSvc.SetCommand(SPGlobal.CMD_FF, 0, null);
							} catch (RemoteException e) {
								e.printStackTrace();
							}
						}
						break;
					}
					case MotionEvent.ACTION_CANCEL:
					case MotionEvent.ACTION_UP: {
						v.setPressed(false);
						try {
							iSPSvc.SetCommand(SPGlobal.CMD_FF, 0, null);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
						break;
					}
				}
				return true;
			}
		});

		abView = (ImageView) findViewById(R.id.ivAB);

		ImageButton btnAdd = findViewById(R.id.imgBtnAddStar);
		btnAdd.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				LOGE("STAR ADD Button Clicked");
				if(stdy.getCurState() != SPGlobal.STATE_IDLE) {

					try {
						// The star position sent is adjusted by the touch gap for the current play
						// state; the service returns the position it stored, which is drawn on the
						// bar.
						int ret = iSPSvc.SetCommand(SPGlobal.CMD_ADD_STAR, stareq.getTouchGap( (stdy.getCurState() == SPGlobal.STATE_PLAYING) ), null );
						commProgBar.addStarPoint(ret, true);
					} catch (RemoteException e) {
						e.printStackTrace();
					}

				}

			}
		});

		btnAdd.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				// The song id is captured before the dialog, so a song change while it is open
				// still clears the stars of the song that was long-pressed.
				final int cursongid = stdy.getSongId();

				new AlertDialog.Builder(new ContextThemeWrapper(StarPlayer.this, R.style.dialog_light))
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setTitle(R.string.alert_warn)
						.setMessage(R.string.alert_del_insong)
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										try {
											iSPSvc.SetCommand(SPGlobal.CMD_CLEAR_STAR_IN_SONG, cursongid, null);
											stdy.delAllStarPos(cursongid);
											commProgBar.delAllStarPoint();
										} catch (RemoteException e) {
											e.printStackTrace();
										}
										dialog.dismiss();
									}
								})
						.setNegativeButton(android.R.string.cancel,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {

									}
								}).show();
				return true;
			}
		});

		/** Lyrics View 인플레이션 **/
		textPadScroll = View.inflate(this, R.layout.textpad, null);
		// Inflated on every init and not part of the layout. Listening mode shows it as pager page
		// 1; music mode adds it to frameLayout1.
		textPadScroll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		textPadLyrics = (TextView) textPadScroll.findViewById(R.id.textViewPad);
		textPadLyrics.setTextIsSelectable(true);
		textPadImg = (ImageView) textPadScroll.findViewById(R.id.imgViewer);
		textPadBtn = textPadScroll.findViewById(R.id.imageButtonTxt);

		/** 광고 인플레이션 **/
		FrameLayout fTop = (FrameLayout) findViewById(R.id.frameLayout4);
		// The banner frame is made visible and given top padding before the ad view is added.
		fTop.setVisibility(View.VISIBLE);
		fTop.setPadding(0, 4, 0, 0);

		TextView adTop = (TextView) findViewById(R.id.textView8);
		adTop.setTextSize(TypedValue.COMPLEX_UNIT_SP, 34);
		adTop.setVisibility(View.VISIBLE);

		// Create an ad.
		adView = new AdView(this);
		adView.setAdSize(AdSize.BANNER);
		adView.setAdUnitId(MY_AD_UNIT_ID);

		// Create an ad request.
		AdRequest adRequest = new AdRequest.Builder().build();

		// Start loading the ad in the background.
		adView.loadAd(adRequest);
		fTop.addView(adView);
	}

	/**
	 * Starts a list with five commands in a fixed order: reset, list id, mp3 id, start position,
	 * then CMD_BUF_PLAY with nPlayArg. Callers pass mp3 id -1 when no song is chosen. iSPSvc must
	 * be connected, which is why onCreate defers its quick start to onServiceConnected.
	 */
	private void newPlayCmd(int nStdyId, int nMP3Id, int nStartPos, int nPlayArg) {
		LOGE("newPlayCmd:"+ nStdyId+" "+ nMP3Id+" "+ nStartPos);

		try {
			iSPSvc.SetCommand(SPGlobal.CMD_RESET, 0, null);
			iSPSvc.SetCommand(SPGlobal.CMD_BUF_SET_STDYID, nStdyId, null);
			iSPSvc.SetCommand(SPGlobal.CMD_BUF_SET_MP3ID, nMP3Id, null);
			iSPSvc.SetCommand(SPGlobal.CMD_BUF_SET_POS, nStartPos, null);
			iSPSvc.SetCommand(SPGlobal.CMD_BUF_PLAY, nPlayArg, null);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns listening mode to the button page, as the menu toggle does.
	 */
	private void changeToBtnMain() {
		menuState = 1;

		vPageMain.setVisibility(View.INVISIBLE);
		textPadBtn.setVisibility(View.INVISIBLE);
		vBtnMain.setVisibility(View.VISIBLE);
	}

	/**
	 * Adjusts the subtitle offset in ms: a tap moves it by 200 and a long press by 3000. The value
	 * is shown in seconds with one decimal, so -1400 shows -1.4 Sec. OK stores it for the subtitle
	 * path, and a touch on the background closes the dialog.
	 */
	private View getSyncUI(final Dialog dialog, boolean bDark)
	{
		FrameLayout v;

		if(bDark) v = (FrameLayout) View.inflate(new ContextThemeWrapper(this, R.style.eqdialogdk), R.layout.ctrlsyncdk, null);
		else v = (FrameLayout) View.inflate(new ContextThemeWrapper(this, R.style.eqdialogdh), R.layout.ctrlsyncdh, null);

		TextView tv2 = (TextView) v.findViewById(R.id.textView2);
		tv2.setText(String.format("%02.1f Sec.", stdy.mSMIAnal.getSync() * 1.f / 1000));

		Button btnm = (Button) v.findViewById(R.id.button1);
		btnm.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				stdy.mSMIAnal.setSync(stdy.mSMIAnal.getSync() - 200);
				tv2.setText(String.format("%02.1f Sec.", stdy.mSMIAnal.getSync() * 1.f / 1000));
			}
		});

		btnm.setOnLongClickListener(new Button.OnLongClickListener() {
			public boolean onLongClick(View view) {
				stdy.mSMIAnal.setSync(stdy.mSMIAnal.getSync() - 3000);
				tv2.setText(String.format("%02.1f Sec.", stdy.mSMIAnal.getSync() * 1.f / 1000));
				return true;
			}
		});

		Button btnp = (Button) v.findViewById(R.id.button2);
		btnp.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				stdy.mSMIAnal.setSync(stdy.mSMIAnal.getSync() + 200);
				tv2.setText(String.format("%02.1f Sec.", stdy.mSMIAnal.getSync() * 1.f / 1000));
			}
		});
		btnp.setOnLongClickListener(new Button.OnLongClickListener() {
			public boolean onLongClick(View view) {
				stdy.mSMIAnal.setSync(stdy.mSMIAnal.getSync() + 3000);
				tv2.setText(String.format("%02.1f Sec.", stdy.mSMIAnal.getSync() * 1.f / 1000));
				return true;
			}
		});

		Button btnok = (Button) v.findViewById(R.id.button3);
		btnok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				SQLiteDatabase db = openOrCreateDatabase("stardylist.db",  MODE_PRIVATE,  null);

				ContentValues values = new ContentValues();
				values.put("path", stdy.mSMIAnal.getPath());
				values.put("sync", stdy.mSMIAnal.getSync());
				values.put("reserved", -1);
				// Update first and insert only when no row matched, so each subtitle path keeps
				// one smisync row.
				int ret = db.update("smisync", values, "path=?", new String[] { stdy.mSMIAnal.getPath() });

				if(ret==0) db.insert("smisync", null, values);

				db.close();
				
				globalTst.setText("Sync information is saved for this file.");
				globalTst.show();

				dialog.dismiss();
			}
		});
		Button btncl = (Button) v.findViewById(R.id.button4);
		btncl.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				dialog.dismiss();
			}
		});

		v.setOnTouchListener(new View.OnTouchListener(){
			public boolean onTouch(View v, MotionEvent m){
				dialog.dismiss();
				return true;
			}
		});

		return v;
	}

	/**
	 * The volume bar's range is the service's maximum, or 10 if the call fails, padded by half the
	 * knob width so the thumb fits at both ends. The brightness bar from 0 to 10 sets this
	 * window's brightness and is saved as 'lcdbrght' when the touch ends. A touch released on the
	 * background closes the dialog.
	 */
	private View getVolUI(final Dialog dialog,boolean bDark) {
		FrameLayout ll;
		if(bDark){
			ll=(FrameLayout)View.inflate(new ContextThemeWrapper(this, R.style.eqdialogdk), R.layout.ctrlvoldk, null);
		}else{
			ll=(FrameLayout)View.inflate(new ContextThemeWrapper(this, R.style.eqdialogdh), R.layout.ctrlvol, null);
		}
		int halfThumb_w=getResources().getDrawable(R.drawable.dkknob).getIntrinsicWidth()/2;
		/*set volume */
		tvVol=(TextView)ll.findViewById(R.id.textView4);
		sbVol=(SeekBar)ll.findViewById(R.id.seekBar1);
		int iVolMax;
		try {
			iVolMax = iSPSvc.GetValue(SPGlobal.CMD_GET_MAXVOL);
		} catch (RemoteException e1) {
			iVolMax=10;
			e1.printStackTrace();
		}
		sbVol.setMax(iVolMax);
		sbVol.setPadding(halfThumb_w, 0, halfThumb_w, 0);
		sbVol.setThumbOffset(halfThumb_w);
		sbVol.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				if(!fromUser)return;
				int val=seekBar.getProgress();
				try {
					iSPSvc.SetCommand(SPGlobal.CMD_SET_VOL, val, null);
					tvVol.setText("Volum: "+val);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
        });   
		try {//get global setting
			int iVol=iSPSvc.GetValue(SPGlobal.CMD_GET_VOL);
			sbVol.setProgress(iVol);
			tvVol.setText("Volum: "+iVol);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		TextView tv=(TextView)ll.findViewById(R.id.textView5);
		SeekBar sb =(SeekBar)ll.findViewById(R.id.seekBar2);
		sb.setMax(10);
		sb.setPadding(halfThumb_w, 0, halfThumb_w, 0);
		sb.setThumbOffset(halfThumb_w);
		sb.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				SharedPreferences.Editor editor=prefs.edit();
				editor.putInt("lcdbrght",seekBar.getProgress());
				editor.commit();
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
				if(!fromUser)return;
				int val=seekBar.getProgress();
				WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
				// Each step is 0.1 of full brightness, so 7 gives 0.7. Step 0 is raised to 0.01.
				layoutParams.screenBrightness =0.1f*val;
				if(layoutParams.screenBrightness==0){
					layoutParams.screenBrightness=0.01f;
				}
				getWindow().setAttributes(layoutParams);
				tv.setText("Brightness: "+val);
			}
        });   
		try {//get global setting
			int iVol=iSPSvc.GetValue(SPGlobal.CMD_GET_VOL);
			sbVol.setProgress(iVol);
			tvVol.setText("Volum: "+iVol);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		int iBrghtness=prefs.getInt("lcdbrght",5);
		tv.setText("Brightness: "+iBrghtness);
	    sb.setProgress(iBrghtness);
		ll.setOnTouchListener(new OnTouchListener()
		{//close on touch
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction()==MotionEvent.ACTION_UP){
					dialog.dismiss();
				}
				return true;
			}
		});
		return ll;
	}

	/**
	 * Builds the EQ dialog from StarEQ: one bar per band, preset stepping, an on/off switch that
	 * greys the bars, speed, pitch, bass boost, reverb, and save or cancel. Save, cancel and a
	 * background release each dismiss mEqDlg and clear it.
	 */
	private FrameLayout getEqUI( boolean bDark){
		FrameLayout ctrleq;
		if(bDark){
			ctrleq=(FrameLayout)View.inflate(new ContextThemeWrapper(this, R.style.eqdialogdk), R.layout.ctrleqdk, null);
		}else{
			ctrleq=(FrameLayout)View.inflate(new ContextThemeWrapper(this, R.style.eqdialogdh), R.layout.ctrleq, null);
		}
		final int iBandNum=stareq.getNum();
		final int iEqlMin=stareq.getMinLvl();
		final int iEqlMax=stareq.getMaxLvl();
		final SeekBar[] aBar=new SeekBar[iBandNum];
		final TextView tvPreset=(TextView)ctrleq.findViewById(R.id.textView1);

		final ImageButton prevEq=(ImageButton)ctrleq.findViewById(R.id.imageButton2);
		prevEq.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				stareq.setPrevPreset();
				tvPreset.setText(stareq.getPresetName());
				int[] aBandLvl=stareq.getBandLvl();
				for(int i=0;i<iBandNum;i++){
					// Bar progress is the band level minus the minimum, so with a minimum of -1500
					// a level of 300 sets 1800.
					aBar[i].setProgress(aBandLvl[i]-iEqlMin);
				}
			}
		});
		final ImageButton nextEq=(ImageButton)ctrleq.findViewById(R.id.imageButton3);
		nextEq.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				stareq.setNextPreset();
				tvPreset.setText(stareq.getPresetName());
				int[] aBandLvl=stareq.getBandLvl();
				for(int i=0;i<iBandNum;i++){
					aBar[i].setProgress(aBandLvl[i]-iEqlMin);
				}
			}
		});
        ColorMatrix ma=new ColorMatrix(new float[]{
        			0.5f,0.5f,0.5f,0,0
        			,0.5f,0.5f,0.5f,0,0
        			,0.5f,0.5f,0.5f,0,0
        			,0,0,0,1,0,
        			0,0,0,0,0,1,0
					});
		// setSaturation(0) replaces the matrix given above, so the disabled bars are drawn fully
		// desaturated.
		ma.setSaturation(0);
		final ColorMatrixColorFilter cf=new ColorMatrixColorFilter(ma);
		final ImageButton onoffEq=(ImageButton)ctrleq.findViewById(R.id.imageButton1);
		onoffEq.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(stareq.isEnabled()){
					stareq.setEnable(false);
					prevEq.setEnabled(false);
					nextEq.setEnabled(false);
					for(int i=0;i<aBar.length;i++){
						aBar[i].setEnabled(false);
						aBar[i].getProgressDrawable().setColorFilter(cf);
					}
					onoffEq.setImageResource(R.drawable.dkeqpwroff);
					tvPreset.setTextColor(Color.GRAY);
				}else{
					stareq.setEnable(true);
					prevEq.setEnabled(true);
					nextEq.setEnabled(true);
					for(int i=0;i<aBar.length;i++){
						aBar[i].setEnabled(true);
						aBar[i].getProgressDrawable().setColorFilter(null);
					}
					if(bDark)
						onoffEq.setImageResource(R.drawable.dkeqpwron);
					else
						onoffEq.setImageResource(R.drawable.dheqpwron);
					tvPreset.setTextColor(Color.WHITE);
				}
			}
		});
		
		int[] aFreq=stareq.getCFreq();//add eq
		int[] aLvl=stareq.getBandLvl();
		final TextView[] aTvBandLvl=new TextView[iBandNum];
		
		int halfThumb_w=getResources().getDrawable(R.drawable.dkknob).getIntrinsicWidth()/2;
		View vEqBar;
		TextView tv;

		tv=(TextView)ctrleq.findViewById(R.id.textView2);
		// Levels are divided by 100 for the dB labels, so -1500 shows -15 dB.
		tv.setText(iEqlMin/100+" dB");
		
		tv=(TextView)ctrleq.findViewById(R.id.textView3);
		tv.setText(iEqlMax/100+" dB");
		
		LinearLayout layouteq=(LinearLayout)ctrleq.findViewById(R.id.layouteq);
		for(int i=0;i<iBandNum;i++){
			if(bDark)
				vEqBar=View.inflate(new ContextThemeWrapper(this, R.style.eqdialogdk), R.layout.ctrleqbardk, null);
			else
				vEqBar=View.inflate(new ContextThemeWrapper(this, R.style.eqdialogdh), R.layout.ctrleqbar, null);
			TextView tvFeq=(TextView)vEqBar.findViewById(R.id.textView1);
			
			// The centre frequency is divided by 1,000,000 to show kHz. 1,000,000 shows 1.00kHz;
			// above 10 only one decimal is shown, so 14,000,000 shows 14.0kHz.
			float eqFreq=aFreq[i]*1.0f/1000/1000;
			if(eqFreq>10){
				tvFeq.setText(String.format("%1.1fkHz ", eqFreq));
			}else{
				tvFeq.setText(String.format("%1.2fkHz ", eqFreq));
			}
			
			aBar[i]=(SeekBar)vEqBar.findViewById(R.id.seekBar1);
			aBar[i].setPadding(halfThumb_w, 0, halfThumb_w, 0);
			aBar[i].setThumbOffset(halfThumb_w);
			aBar[i].setMax(iEqlMax-iEqlMin);
			final int fi=i;
			aBar[i].setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
					
				}
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					stareq.setBandLvl(fi,progress+iEqlMin);
					aTvBandLvl[fi].setText(String.format("%d", (progress+iEqlMin)/100));
				}
	        });
			
	        aTvBandLvl[i]=(TextView)vEqBar.findViewById(R.id.textView2);
	        aTvBandLvl[i].setText(aLvl[i]/100+"");
	        layouteq.addView(vEqBar);
		}
		 
		final TextView tvSpd=(TextView)ctrleq.findViewById(R.id.textView6);
		final TextView tvPtch=(TextView)ctrleq.findViewById(R.id.textView7);
		tvSpd.setText((stareq.getSpeed()+100)+"%");
		tvPtch.setText(String.format("%+02d", stareq.getPitch()));
		
		tv=(TextView)ctrleq.findViewById(R.id.textView4);
		tv.setText("Playback Speed (50%~200%)");
		
		tv=(TextView)ctrleq.findViewById(R.id.textView5);
		tv.setText("Pitch (12 means one octave)");
		
		final SeekBar spdBar=(SeekBar)ctrleq.findViewById(R.id.seekBarSpd);
		// The speed bar from 0 to 30 maps to 5 × (progress − 10): 0 gives -50 (50%), 10 gives 0
		// (100%) and 30 gives 100 (200%). The reset and startup code go back with speed × 2 ÷ 10 +
		// 10.
		spdBar.setMax(30);
		spdBar.setPadding(halfThumb_w, 0, halfThumb_w, 0);
		spdBar.setThumbOffset(halfThumb_w);
		spdBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				stareq.setSpeed(5*(progress-10));
				tvSpd.setText(String.format("%03d%%", stareq.getSpeed()+100));
			}
        });
		
		final SeekBar ptchBar =(SeekBar)ctrleq.findViewById(R.id.seekBar2);
		// The pitch bar from 0 to 24 maps to -12 to +12 by subtracting 12.
		ptchBar.setMax(24);
		ptchBar.setPadding(halfThumb_w, 0, halfThumb_w, 0);
		ptchBar.setThumbOffset(halfThumb_w);
		ptchBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
				stareq.setPitch(progress-12);
				tvPtch.setText(String.format("%+02d", stareq.getPitch()));
			}
        });   
		((Button)ctrleq.findViewById(R.id.button3)).setOnClickListener(new OnClickListener() {//reset
			@Override
			public void onClick(View v) {
				stareq.setSpeed(0);
				tvSpd.setText(String.format("%03d%%", stareq.getSpeed()+100));
				spdBar.setProgress(stareq.getSpeed()*2/10+10);

	        	stareq.setPitch(0);
	        	tvPtch.setText(String.format("%+02d", stareq.getPitch()));
				ptchBar.setProgress(stareq.getPitch()+12);
			}
		});
		
		tv=(TextView)ctrleq.findViewById(R.id.textView8);//bast boost
		tv.setText("Bast Boost: (0~100)");
		
		final TextView tvBoostVal=(TextView)ctrleq.findViewById(R.id.textView9);
		getContentBodyView(8);

		final SeekBar boostBar =(SeekBar)ctrleq.findViewById(R.id.seekBar3);
		boostBar.setMax(100);
		// The boost bar from 0 to 100 is StarEQ's boost divided by 10, so bar 40 sets a boost of
		// 400.
		boostBar.setProgress(stareq.getBoost()/10);
		boostBar.setPadding(halfThumb_w, 0, halfThumb_w, 0);
		boostBar.setThumbOffset(halfThumb_w);
		tvBoostVal.setText(""+boostBar.getProgress());
		boostBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			@Override
			public void onProgressChanged(SeekBar seekBar,int progress, boolean fromUser) {
				stareq.setBoost(10*progress);
				tvBoostVal.setText(""+progress);
			}
        });   

		final  String[] aReb=stareq.getReverbString();
		final TextView tvReverbTitle=(TextView)ctrleq.findViewById(R.id.textView10);
		        
        final ImageButton btnLR=(ImageButton)ctrleq.findViewById(R.id.imageButton4);
        final ImageButton btnRR=(ImageButton)ctrleq.findViewById(R.id.imageButton5);
        final TextView tvReb=(TextView)ctrleq.findViewById(R.id.textView11);
        btnLR.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Reverb steps wrap around: before the first entry comes the last, and after the
				// last the first.
				int iIdx=stareq.getReverb()-1;
				if(iIdx<0)iIdx=aReb.length-1;
				stareq.setReverb(iIdx);
				tvReverbTitle.setText("Reveb: ("+(stareq.getReverb()+1)+"/"+aReb.length+")");
				tvReb.setText(aReb[iIdx]);
			}
		});
        
        btnRR.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				int iIdx=stareq.getReverb()+1;
				if(iIdx>=aReb.length)iIdx=0;
				stareq.setReverb(iIdx);
				tvReverbTitle.setText("Reveb: ("+(stareq.getReverb()+1)+"/"+aReb.length+")");
				tvReb.setText(aReb[iIdx]);
			}
		});
		Button bt=(Button)ctrleq.findViewById(R.id.button4);
		bt.setText("Reset Boost/Reverb");
		bt.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				int iIdx=0;
				stareq.setBoost(iIdx);
				stareq.setReverb(iIdx);
				boostBar.setProgress(iIdx);
				tvReb.setText(aReb[iIdx]);
				tvReverbTitle.setText("Reveb: ("+(stareq.getReverb()+1)+"/"+aReb.length+")");
			}
		});
        
        final ImageButton btnSpark=(ImageButton)ctrleq.findViewById(R.id.imageButton6);
        final View vEff=ctrleq.findViewById(R.id.layouteffect);
		btnSpark.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(vEff.getVisibility()==View.GONE){
					vEff.setVisibility(View.VISIBLE);
				}else{
					vEff.setVisibility(View.GONE);
				}
			}
		});

		bt=(Button)ctrleq.findViewById(R.id.button1);//save
		bt.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Needs the SecurityManager check. Saves speed, pitch, the enabled flag and a
				// serialised StarEQDB (bands, boost, reverb) into eqeffect for the current list,
				// updating first and inserting when no row matched.
				if(!SecurityManager.getInstance().checkSecurity()){
					globalTst.setText(R.string.ctrl_pop_save_err);
					globalTst.show();
					return;
				}
				/*save the eq*/
				if(stdy.getRowId()>=0){
					StarEQDB eqdb=new StarEQDB(stareq.getNum(),stareq.getBandLvl(),stareq.getBoost(),stareq.getReverb());
					byte[] eq=null;
					try {
						eq=StarEQDB.toByteArray(eqdb);
					} catch (IOException e) {
						e.printStackTrace();
					}
					SQLiteDatabase db=StarPlayer.this.openOrCreateDatabase("stardylist.db", Context.MODE_PRIVATE, null);
			    	ContentValues cv=new ContentValues();
					cv.put("stdy3key",stdy.getRowId());
					cv.put("speed",stareq.getSpeed());
					cv.put("pitch",stareq.getPitch());
					cv.put("eqen",stareq.isEnabled()?1:0);
					if(eq!=null)cv.put("eqdata", eq);
					
					int ret=db.update("eqeffect", cv,"stdy3key="+stdy.getRowId() , null);
					Log.e(LOG_TAG,"update loadEQ cnt:"+ret+" id:"+stdy.getRowId()+" content:"+eq.length);
					if(ret==0){
						db.insert("eqeffect", null, cv);
				    }
					globalTst.setText("EQ is saved to current list.");
					globalTst.show();
					db.close();
				}else{
					globalTst.setText("List is empty. Please add song first.");
					globalTst.show();
				}
				mEqDlg.dismiss();
				mEqDlg=null;
			}
		});

		bt=(Button)ctrleq.findViewById(R.id.button2);//cancel
		bt.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mEqDlg.dismiss();
				mEqDlg=null;
			}
		});
	    // Initial state follows StarEQ's enabled flag. The preset label starts as "User defined"
	    // whatever preset is active.
	    if(stareq.isEnabled()){
	    	prevEq.setEnabled(true);
	    	nextEq.setEnabled(true);
			for(short i=0;i<iBandNum;i++){
				aBar[i].setProgress(aLvl[i]-iEqlMin);
				aBar[i].setEnabled(true);
				aBar[i].getProgressDrawable().setColorFilter(null);
			}
			if(bDark)
				onoffEq.setImageResource(R.drawable.dkeqpwron);
			else
				onoffEq.setImageResource(R.drawable.dheqpwron);
			tvPreset.setTextColor(Color.WHITE);
	    }else{
	    	prevEq.setEnabled(false);
	    	nextEq.setEnabled(false);
	    	for(short i=0;i<iBandNum;i++){
				aBar[i].setProgress(aLvl[i]-iEqlMin);
				aBar[i].setEnabled(false);
				aBar[i].getProgressDrawable().setColorFilter(cf);
			}
			onoffEq.setImageResource(R.drawable.dkeqpwroff);
			tvPreset.setTextColor(Color.GRAY);
	    }
	    tvPreset.setText("User defined");

	    tvSpd.setText(String.format("%03d%%", stareq.getSpeed()+100));
		spdBar.setProgress(stareq.getSpeed()*2/10+10);
		tvPtch.setText(String.format("%+02d", stareq.getPitch()));
		ptchBar.setProgress(stareq.getPitch()+12);
        
		vEff.setVisibility(View.GONE);
		tvReb.setText(aReb[stareq.getReverb()]);
		tvReverbTitle.setText("Reveb: ("+(stareq.getReverb()+1)+"/"+aReb.length+")");
		ctrleq.setOnTouchListener(new OnTouchListener()
		{//close on touch
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_UP)
				{
					mEqDlg.dismiss();
					mEqDlg=null;
				}
				return true;
			}
		});
		return ctrleq;
	}

    private LinearLayout getContentBodyView(int padding) {
        LinearLayout bodyView = new LinearLayout(this);
        bodyView.setPadding(8, padding, 8, padding);
        bodyView.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams lP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.FILL_PARENT);
        bodyView.setLayoutParams(lP);
        return bodyView;
    }

    private LinearLayout getMarginView() {
        LinearLayout marginView = new LinearLayout(this);
        LinearLayout.LayoutParams lP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 8);
        marginView.setLayoutParams(lP);
        return marginView;
    }

    // SMI 자막의 목차를 보여주는 어댑터 클래스
    private class SMIAdapterInMusic extends BaseAdapter {
        /**
         * The subtitle lines chosen for repeat by tapping. A single line has start set and end -1,
         * a span has both set, and -1 in both means no repeat. Repeated lines are drawn magenta
         * and the current line cyan.
         */
        int rptIdxStart = -1;
        int rptIdxEnd = -1;

        @Override
        public int getCount() {
            // Reports no rows until the analyzer has finished, and each row is built fresh on
            // every call.
            if (stdy.mSMIAnal.isCompleted())
                return stdy.mSMIAnal.mSMILst.size();
            else
                return 0;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, final View convertView, ViewGroup parent) {
            // The line's start plus the sync offset: a start of 12,000 with a sync of -400 seeks
            // to 11,600.
            final int tp = stdy.mSMIAnal.mSMILst.get(position).start + stdy.mSMIAnal.getSync();
            /* viewAll */
            LinearLayout viewAll = new LinearLayout(StarPlayer.this);
            viewAll.setOrientation(LinearLayout.VERTICAL);
            /* timeTv */
            TextView timeTv = new TextView(StarPlayer.this);
            timeTv.setTextSize(10);
            timeTv.setText(SPUtil.getHHMMSS(tp)
                    + " ~ "
                    + SPUtil.getHHMMSS(stdy.mSMIAnal.mSMILst.get(position).end
                            + stdy.mSMIAnal.getSync()));
            if (SPGlobal.aSKIN[stdy.getSkinId()].bUseDarkEq)
            {
                viewAll.setBackgroundColor(0x20FFFFFF);
                timeTv.setTextColor(SPGlobal.COLOR_TXT_GREY_MID);
            }
            else
            {
                viewAll.setBackgroundColor(0x20000000);
                timeTv.setTextColor(Color.GRAY);
            }
            /* subtitleTv */
            final TextView subTv = new TextView(StarPlayer.this);
            subTv.setTextSize(16);
            if (rptIdxStart <= position && position <= rptIdxEnd)
                subTv.setTextColor(Color.MAGENTA);
            else if (rptIdxStart == position && rptIdxEnd < 0)
                subTv.setTextColor(Color.MAGENTA); // 구간
            else if (smiIndex == position)
                subTv.setTextColor(Color.CYAN);
            else if (SPGlobal.aSKIN[stdy.getSkinId()].bUseDarkEq)
                subTv.setTextColor(Color.LTGRAY);
            else
                subTv.setTextColor(Color.DKGRAY);

            subTv.setText(stdy.mSMIAnal.mSMILst.get(position).subTitle);
            viewAll.addView(timeTv);
            viewAll.addView(subTv);
            viewAll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Needs the SecurityManager check. Tapping another line with no repeat seeks
                    // there. During a repeat, a tap inside the span cancels it and seeks; a tap
                    // after it extends the end, and a tap before it becomes the new start with the
                    // old start as end. Repeating 5–8, tapping 3 gives 3–5. Tapping the current
                    // line or the start toggles a single-line repeat.
                    if (!SecurityManager.getInstance().checkSecurity()) {
                        globalTst.setText(R.string.ctrl_pop_subtitle_goto_err);
                        globalTst.show();
                        return;
                    }

                    try {
                        if (stdy.mSMIAnal.getCurIndex() != position
                                && rptIdxStart != position)
                        // 현재 SMI를 확인해서 같은 SMI index가 아닌경우 처리
                        // 현재 SMI가 반복 구간을 검색하고 있는 경우는 아니다.
                        {
                            if (rptIdxStart <= position
                                    && position <= rptIdxEnd) // 반복 구간을 클릭한 경우
                            {
                                iSPSvc.SetCommand(SPGlobal.CMD_AB, 0, null);
                                rptIdxStart = rptIdxEnd = -1;
                                mSMIadapter.notifyDataSetChanged();
                                iSPSvc.SetCommand(SPGlobal.CMD_SEEK, tp, null);
                            } 
                            else if (rptIdxStart >= 0) // 반복중인 경우
                            {
                                if (rptIdxStart < position) 
                                            // 증가하는 인덱스 인경우 연장
                                    rptIdxEnd = position;
                                else // 반대의 경우에는 맞교환
                                {
                                    rptIdxEnd = rptIdxStart;
                                    rptIdxStart = position;
                                }

                                iSPSvc.SetCommand(SPGlobal.CMD_AB_SETA,
                                        stdy.mSMIAnal.mSMILst.get(rptIdxStart).start
                                                + stdy.mSMIAnal.getSync(), null);
                                iSPSvc.SetCommand(SPGlobal.CMD_AB_SETB,
                                        stdy.mSMIAnal.mSMILst.get(rptIdxEnd).end
                                                + stdy.mSMIAnal.getSync(), null);
                                mSMIadapter.notifyDataSetChanged();
                            } 
                            else // 위치 이동
                                iSPSvc.SetCommand(SPGlobal.CMD_SEEK, tp, null);
                        } 
                        else // 같은 SMI index인경우
                        {
                            if (rptIdxStart >= 0) // 반복 상태이면 반복을 취소함.
                            {
                                iSPSvc.SetCommand(SPGlobal.CMD_AB, 0,
                                        null);
                                rptIdxStart = rptIdxEnd = -1;
                                subTv.setTextColor(Color.CYAN);
                                mSMIadapter.notifyDataSetChanged();
                            } 
                            else 
                            // 반복시작 중지된 상태이면 반복을 실행함.
                            {
                                rptIdxStart = position;
                                iSPSvc.SetCommand(SPGlobal.CMD_AB_SETA,
                                        stdy.mSMIAnal.mSMILst.get(position).start
                                                + stdy.mSMIAnal.getSync(), null);
                                iSPSvc.SetCommand(SPGlobal.CMD_AB_SETB,
                                        stdy.mSMIAnal.mSMILst.get(position).end
                                                + stdy.mSMIAnal.getSync(), null);
                                subTv.setTextColor(Color.MAGENTA);
                            }
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            });
            return viewAll;
        }
    }

    /**
     * The music-mode song list. The current song is drawn white with a blue shadow, and a tap
     * sends CMD_GOTOSONG unless the song is already current.
     */
    private class StudyListAdapterInMusic extends BaseAdapter {
        // 곡 목록 메뉴

        @Override
        public int getCount() // 곡 총 갯수 반환
        {
            return stdy.getSongCount();
        }

        @Override
        public Object getItem(int position)
        {
            return position; // dummy
        }

        @Override
        public long getItemId(int position) {
            return stdy.getSongId(position);
        }

        @Override
        public View getView(final int pos, View convertView, ViewGroup parent) {
            final TextView songView = new TextView(parent.getContext());
            songView.setBackgroundResource(R.drawable.trtrbtn);
            songView.setText(" " + stdy.getSongName(pos) + " ");
            songView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20); // 폰트 20으로 지정
            songView.setBackgroundColor(Color.TRANSPARENT); // 백그라운드는 투명
            if (pos == stdy.getCurSongIndex()) {
                songView.setTextColor(Color.WHITE);
                songView.setShadowLayer(2, 1, 1, Color.BLUE);
            } else {
                songView.setTextColor(Color.LTGRAY);
                songView.setShadowLayer(2, 1, 1, Color.WHITE);
            }
            songView.setLines(1);
            songView.setHorizontallyScrolling(true);
            songView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {// 곡 클릭시 실행
                    try {
                        if (stdy.getCurSongIndex() != pos) {
                            iSPSvc.SetCommand(SPGlobal.CMD_GOTOSONG, pos, null);
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            });
            return songView;
        }

    }

    /**
     * Reads the current song's picture off the main thread and sets it in onPostExecute. A tag
     * image is decoded twice, bounds first and then with inSampleSize max(width ÷ 320, height ÷
     * 640): 1280×1280 gives max(4, 2) = 4, so 320×320. Without a tag image, videos get a thumbnail
     * and other files SPContentStore's image.
     */
    private class SetBackgroundImg extends AsyncTask<Void, Void, Void> {
        String tgtPath;
        Bitmap musicBitmap = null;
        ImageView tgtImg;

        SetBackgroundImg(String tgtPath, ImageView view) {
            this.tgtPath = tgtPath;
            this.tgtImg = view;
        }

        @Override
        protected Void doInBackground(Void... params) {
            byte[] albumImage = null;

            try {
                mpp = new AudioInfo(stdy.getPath(), true);
                if (mpp != null && mpp.hasId3v2Tag()) {
                    albumImage = mpp.getId3v2Tag().getAlbumImage();
                }
            } catch (Exception e1) {
                e1.printStackTrace();
                mpp = null;
            }

            if (albumImage == null) {
                if (SPUtil.isVideo(tgtPath)) {
                    musicBitmap = ThumbnailUtils.createVideoThumbnail(
                            stdy.getPath(),
                            MediaStore.Images.Thumbnails.MINI_KIND);
                } else {
                    musicBitmap = SPContentStore.getBitmapImage(
                            getContentResolver(), stdy.getPath(), SPGlobal.GWIDTH);
                }
            } else {
                BitmapFactory.Options bO = new BitmapFactory.Options();

                bO.inJustDecodeBounds = true;
                musicBitmap = BitmapFactory.decodeByteArray(albumImage, 0,
                        albumImage.length, bO);
                int ss = Math
                        .max(bO.outWidth / 320, bO.outHeight / 640);

                bO.inJustDecodeBounds = false;
                bO.inSampleSize = ss;
                musicBitmap = BitmapFactory.decodeByteArray(albumImage, 0,
                        albumImage.length, bO);
            }
            return null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void result) {
            tgtImg.setImageDrawable(null);
            // Video thumbnails always show. Audio images show only when mCfgDispImg is 1, and dark
            // skins fall back to the gradient when there is none.
            if (SPUtil.isVideo(tgtPath)) {
                if (musicBitmap != null) {
                    tgtImg.setImageBitmap(musicBitmap);
                }
            } else {
                if (mCfgDispImg == 1) {
                    if (musicBitmap != null) {
                        tgtImg.setImageBitmap(musicBitmap);
                    } else {
                        if (SPGlobal.aSKIN[stdy.getSkinId()].bUseDarkEq) {
                            tgtImg.setImageDrawable(mMusicBg);
                        }
                    }
                }
            }

            musicBitmap = null;
            super.onPostExecute(result);
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }
    };

    /**
     * The song page of listening mode. Each row shows "[n] name", and the current song uses
     * tabColTxt2. A tap goes to the song and returns to the button page.
     */
    private class StdyAdapterT extends BaseAdapter {

        @Override
        public int getCount() {
            return stdy.getSongCount();
        }

        @Override
        public String getItem(int position) {
            return "";
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int pos, View convertView, ViewGroup parent) {
            final TextView songView = new TextView(StarPlayer.this);
            songView.setText("[" + (pos + 1) + "] " + stdy.getSongName(pos));
            songView.setTextColor(tabColTxt);
            songView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            songView.setPadding(6, 6, 6, 6);
            if (stdy.getCurSongIndex() == pos) {
                songView.setTextColor(tabColTxt2);
            }
            songView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {// 곡 클릭시 실행
                    try {
                        if (stdy.getCurSongIndex() != pos) {
                            iSPSvc.SetCommand(SPGlobal.CMD_GOTOSONG, pos, null);
                        }
                        changeToBtnMain();
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            });
            return songView;
        }

    }

    /**
     * Two fixed pages: page 0 is a new ListView on stdyAdapterT and page 1 the shared
     * textPadScroll.
     */
    private class CustomPagerAdapter extends PagerAdapter {

        @Override
        public void finishUpdate(View container) {

        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public Object instantiateItem(View container, int position) {
            View resView = null;

            switch (position) {
            case 0:
                ListView stdyT = new ListView(StarPlayer.this);
                stdyT.setCacheColorHint(Color.TRANSPARENT);
                stdyT.setDrawingCacheBackgroundColor(Color.TRANSPARENT);
                stdyT.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
                stdyT.setAdapter(stdyAdapterT);
                resView = stdyT;
                break;
            case 1:
                resView = textPadScroll;
                break;
            }

            ((ViewPager) container).addView(resView, position);

            return resView;
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);

        }

        @Override
        public boolean isViewFromObject(View container, Object object) {
            return container == object;
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {

        }

        @Override
        public Parcelable saveState() {
            return null;
        }

        @Override
        public void startUpdate(View container) {

        }

    }

    /**
     * Help rows with text from aszHelpMain and aszHelpSub and icons from aHelpIcond, in the skin's
     * badge and text colours.
     */
    private class HelpAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return aszHelpMain.length;
        }

        @Override
        public String getItem(int position) {
            return "";
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            LayoutInflater inflater = (LayoutInflater) parent.getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = inflater.inflate(R.layout.helplstitem, null);
            ImageView imgV = (ImageView) v.findViewById(R.id.imageView1);
            TextView textV = (TextView) v.findViewById(R.id.textView1);
            TextView label = (TextView) v.findViewById(R.id.textView2);
            
            if (SPGlobal.aSKIN[stdy.getSkinId()].bUseDarkEq) {
                v.setBackgroundResource(R.drawable.dkbackx);
            } else {
                v.setBackgroundResource(R.drawable.dhbackx);
            }
            textV.setTextColor(StarPlayer.this.getResources().getColor(SPGlobal.aSKIN[stdy.getSkinId()].colGenBadge));
            label.setTextColor(StarPlayer.this.getResources().getColor(SPGlobal.aSKIN[stdy.getSkinId()].colGenTxt));
            textV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
            textV.setText(aszHelpMain[position]);
            label.setText(aszHelpSub[position]);
            imgV.setImageDrawable(aHelpIcond[position]);
            imgV.setVisibility(View.VISIBLE);

            return v;
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {


        // Returning false shows no options menu.
        return false;
    }

    void LOGE(String str)
    {
    }

    /**
     * Shows a toast and cancels it 100 ms later through a Handler on the calling thread's looper.
     */
    public void showToastMessage(String message){
        final Toast tst= Toast.makeText(StarPlayer.this, message, Toast.LENGTH_SHORT);
        tst.show();
        Handler h = new Handler();
        h.postDelayed(new Runnable() {
            public void run() {
                tst.cancel(); 
            }
        }, 100); 
    } 

	/**
	 * Cached in each row's tag, so reused rows skip findViewById.
	 */
	static class ViewHolderHistory {
		TextView tt;
		TextView tt1;
		ImageView img;
	}

	/**
	 * Backs the history dialog and switches lists on mHistoryStar. An empty list still reports one
	 * row, which shows a placeholder and hides the delete icon. Delete removes the entry from the
	 * database and Study, then from the list, and redraws.
	 */
	private class HistoryAdapter extends BaseAdapter {

		// create or reuse a row view for the history entry at position
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View v = convertView;
			ViewHolderHistory h;

			if (v == null) {
				LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(
						Context.LAYOUT_INFLATER_SERVICE);
				v = inflater.inflate(R.layout.recordlstitem, null);
				h = new ViewHolderHistory();
				h.tt = (TextView) v.findViewById(R.id.textView1);
				h.tt1 = (TextView) v.findViewById(R.id.textView2);
				h.img = (ImageView) v.findViewById(R.id.imageView1);
				v.setTag(h);
			}

			h = (ViewHolderHistory) v.getTag();
			if (mHistoryStar) {
				h.tt.setTextColor(getResources().getColor(R.color.gcol_plt_10));
				h.tt1.setTextColor(getResources().getColor(R.color.gcol_grey_4));
			} else {
				h.tt.setTextColor(getResources().getColor(R.color.gcol_grey_4));
				h.tt1.setTextColor(getResources().getColor(R.color.gcol_grey_a));
			}

			if (mHistoryStar) {
				if (aDBHistory.size() == 0) {
					h.tt.setText(R.string.menu_no_history);
					h.tt1.setText(" ");
					h.img.setVisibility(View.INVISIBLE);
				} else {
					h.tt.setText(aDBHistory.get(position).stardyName);
					h.tt1.setText("[" + aDBHistory.get(position).szPlaySec + "] "
							+ aDBHistory.get(position).mp3Name);
					int iCurMp3 = aDBHistory.get(0).mp3;
					for (int iIdx = 1; iIdx <= position; iIdx++)
						if (aDBHistory.get(iIdx).mp3 != iCurMp3)
							iCurMp3 = aDBHistory.get(iIdx).mp3;
					h.img.setVisibility(View.VISIBLE);
					h.img.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							SQLiteDatabase db = openOrCreateDatabase("stardylist.db",
									Context.MODE_PRIVATE, null);
							db.delete(
									"starpos",
									"starpos=" + aDBHistory.get(position).nPlaySec + " and mp3key="
											+ aDBHistory.get(position).mp3, null);
							// Stars of the loaded song are also removed from the progress bar;
							// stars of other songs are removed only from Study's stored positions.
							if (stdy.getSongId() == aDBHistory.get(position).mp3) {
								stdy.delStarPos(aDBHistory.get(position).nPlaySec);
								commProgBar.delStarPoint(aDBHistory.get(position).nPlaySec);
							} else
								stdy.delStarPos(aDBHistory.get(position).mp3,
										aDBHistory.get(position).nPlaySec);
							db.close();
							globalTst.setText(R.string.tst_removed);
							globalTst.show();
							aDBHistory.remove(position);
							adaptHitory.notifyDataSetChanged();
						}
					});
				}
			} else {
				if (aDBFHistory.size() == 0) {
					h.tt.setText(R.string.menu_no_history);
					h.tt1.setText(" ");
					h.img.setVisibility(View.INVISIBLE);
				} else {
					h.tt.setText(aDBFHistory.get(position).name);
					if (aDBFHistory.get(position).mp3 < 0) {
						h.tt.setTextColor(SPGlobal.COLOR_TXT_GREY_LIGHT);
						h.tt1.setTextColor(SPGlobal.COLOR_TXT_GREY_LIGHT);
					}
					h.tt1.setText(SPUtil.dateString(aDBFHistory.get(position).time));
					h.img.setVisibility(View.VISIBLE);
					h.img.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							SQLiteDatabase db = openOrCreateDatabase("stardylist.db",
									Context.MODE_PRIVATE, null);
							db.delete("filehistory", "id=" + aDBFHistory.get(position).key, null);
							db.close();
							globalTst.setText(R.string.tst_removed);
							globalTst.show();
							aDBFHistory.remove(position);
							adaptHitory.notifyDataSetChanged();
						}
					});
				}
			}
			return v;
		}

		// number of rows; one placeholder row when the list is empty
		@Override
		public int getCount() {
			if (mHistoryStar)
				return aDBHistory.size() == 0 ? 1 : aDBHistory.size();
			else
				return aDBFHistory.size() == 0 ? 1 : aDBFHistory.size();
		}

		@Override
		public String getItem(int position) {
			return "";
		}

		// return the Id for the item at Position
		@Override
		public long getItemId(int position) {
			return position;
		}

	}

	/**
	 * Star history rows, where a tap plays the star. Delete removes it as in HistoryAdapter, and
	 * an empty list shows one placeholder row.
	 */
	private class HistoryAdapterS extends BaseAdapter {

		// create or reuse a row view for the history entry at position
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View v = convertView;
			ViewHolderHistory h;

			if (v == null) {
				LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(
						Context.LAYOUT_INFLATER_SERVICE);
				v = inflater.inflate(R.layout.recordlstitem, null);
				h = new ViewHolderHistory();
				h.tt = (TextView) v.findViewById(R.id.textView1);
				h.tt1 = (TextView) v.findViewById(R.id.textView2);
				h.img = (ImageView) v.findViewById(R.id.imageView1);
				v.setTag(h);
			}

			h = (ViewHolderHistory) v.getTag();
			h.tt.setTextColor(tabColTxt);
			h.tt1.setTextColor(tabColTxt);

			if (aDBHistory.size() == 0) {
				h.tt.setText(R.string.menu_no_history);
				h.tt1.setText(" ");
				h.img.setVisibility(View.INVISIBLE);
				return v;
			}
			h.tt.setText(aDBHistory.get(position).stardyName);
			h.tt1.setText("[" + aDBHistory.get(position).szPlaySec + "] "
					+ aDBHistory.get(position).mp3Name);
			h.img.setVisibility(View.VISIBLE);
			h.img.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					SQLiteDatabase db = openOrCreateDatabase("stardylist.db",
							Context.MODE_PRIVATE, null);
					db.delete(
							"starpos",
							"starpos=" + aDBHistory.get(position).nPlaySec + " and mp3key="
									+ aDBHistory.get(position).mp3, null);
					if (stdy.getSongId() == aDBHistory.get(position).mp3) {
						stdy.delStarPos(aDBHistory.get(position).nPlaySec);
						commProgBar.delStarPoint(aDBHistory.get(position).nPlaySec);
					} else
						stdy.delStarPos(aDBHistory.get(position).mp3, aDBHistory.get(position).nPlaySec);
					db.close();
					globalTst.setText(R.string.tst_removed);
					globalTst.show();
					aDBHistory.remove(position);
					adaptHitoryS.notifyDataSetChanged();
				}
			});
			v.setOnClickListener(new android.view.View.OnClickListener() {
				public void onClick(View v) {
					int nPrevRowId;
					if (aDBHistory.size() <= 0)
						return;
					DBHistory hstItm = aDBHistory.get(position);
					// nPrevRowId keeps the row id from before newPlayCmd, so the later check
					// can see whether the study changed.
					nPrevRowId = stdy.getRowId();
					// When the star belongs to another list, the current list's resume point is
					// saved. The layout is then rebuilt both before and after newPlayCmd, because
					// nPrevRowId still holds the old id.
					if (hstItm.stardy != stdy.getRowId()) {
						SQLiteDatabase db = openOrCreateDatabase("stardylist.db",
								Context.MODE_PRIVATE, null);
						// Save for the last play position
						if (stdy.getCurState() != SPGlobal.STATE_IDLE) {
							if (stdy.getCurState() == SPGlobal.STATE_COMPLETED) {
								ContentValues ct = new ContentValues();
								ct.put("stdycfg1", -1);
								ct.put("stdycfg2", 0);
								db.update("stardyname", ct, "id=" + stdy.getRowId(), null);
							} else {
								if (stdy.getCurSongIndex() == stdy.getSongCount() - 1
										&& nPlayPos + 5000 >= stdy.getPlayTime()) {
									ContentValues ct = new ContentValues();
									ct.put("stdycfg1", -1);
									ct.put("stdycfg2", 0);
									int nRes = db.update("stardyname", ct, "id=" + stdy.getRowId(), null);
									Log.e(LOG_TAG, "SAVE CNT 0:" + nRes);
								} else {
									ContentValues ct = new ContentValues();
									ct.put("stdycfg1", stdy.getSongId(stdy.getCurSongIndex()));
									ct.put("stdycfg2", nPlayPos);
									int nRes = db.update("stardyname", ct, "id=" + stdy.getRowId(), null);
									Log.e(LOG_TAG, "SAVE CNT 1:" + nRes + " "
											+ stdy.getSongId(stdy.getCurSongIndex()) + " " + nPlayPos);
								}
							}
						}
						db.close();
						setTheme(SPGlobal.aSKIN[stdy.getSkinId()].theme);
						if (SPGlobal.aSKIN[stdy.getSkinId()].category == 1) {
							initMusicModeControl();
							updateMusicUI();
						} else {
							initListeningModeControl();
							refreshWholeListeningUI();
						}
					}
					newPlayCmd(hstItm.stardy, hstItm.mp3, hstItm.nPlaySec, 0);

					if (nPrevRowId != hstItm.stardy) {
						setTheme(SPGlobal.aSKIN[stdy.getSkinId()].theme);
						if (SPGlobal.aSKIN[stdy.getSkinId()].category == 1)
							initMusicModeControl();
						else
							initListeningModeControl();
					}
					if (SPGlobal.aSKIN[stdy.getSkinId()].category == 1) {
						updateMusicUI();
					} else {
						refreshWholeListeningUI();
					}
				}
			});

			return v;
		}

		// number of rows; one placeholder row when the list is empty
		@Override
		public int getCount() {
			return aDBHistory.size() == 0 ? 1 : aDBHistory.size();
		}

		@Override
		public String getItem(int position) {
			return "";
		}

		// return the Id for the item at Position
		@Override
		public long getItemId(int position) {
			return position;
		}

	}

	/**
	 * File history rows, where a tap plays the file from 0 ms after returning to the button page.
	 * Entries with mp3 -1 ignore taps. Delete removes only the filehistory row.
	 */
	private class HistoryAdapterF extends BaseAdapter {

		// create or reuse a row view for the history entry at position
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View v = convertView;
			ViewHolderHistory h;

			if (v == null) {
				LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(
						Context.LAYOUT_INFLATER_SERVICE);
				v = inflater.inflate(R.layout.recordlstitem, null);
				h = new ViewHolderHistory();
				h.tt = (TextView) v.findViewById(R.id.textView1);
				h.tt1 = (TextView) v.findViewById(R.id.textView2);
				h.img = (ImageView) v.findViewById(R.id.imageView1);
				v.setTag(h);
			}

			h = (ViewHolderHistory) v.getTag();
			h.tt.setTextColor(tabColTxt);
			h.tt1.setTextColor(tabColTxt);

			if (aDBFHistory.size() == 0) {
				h.tt.setText(R.string.menu_no_history);
				h.tt1.setText(" ");
				h.img.setVisibility(View.INVISIBLE);
				return v;
			}
			h.tt.setText(aDBFHistory.get(position).name);
			if (aDBFHistory.get(position).mp3 < 0) {
				h.tt.setTextColor(SPGlobal.COLOR_TXT_GREY_LIGHT);
				h.tt1.setTextColor(SPGlobal.COLOR_TXT_GREY_LIGHT);
			}
			h.tt1.setText(SPUtil.dateString(aDBFHistory.get(position).time));
			h.img.setVisibility(View.VISIBLE);
			h.img.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					SQLiteDatabase db = openOrCreateDatabase("stardylist.db",
							Context.MODE_PRIVATE, null);
					db.delete("filehistory", "id=" + aDBFHistory.get(position).key, null);
					db.close();
					globalTst.setText(R.string.tst_removed);
					globalTst.show();
					aDBFHistory.remove(position);
					adaptHitoryF.notifyDataSetChanged();
				}
			});
			v.setOnClickListener(new android.view.View.OnClickListener() {
				public void onClick(View v) {
					int nPrevRowId;
					if (aDBFHistory.size() <= 0)
						return;
					DBFHistory hstItm = aDBFHistory.get(position);
					if (hstItm.mp3 < 0)
						return;
					nPrevRowId = stdy.getRowId();
					// Saves the outgoing list's resume point with the same rules as
					// onActivityResult before the file's list is started.
					if (hstItm.stardy != stdy.getRowId()) {
						SQLiteDatabase db = openOrCreateDatabase("stardylist.db",
								Context.MODE_PRIVATE, null);
						// Save for the last play position
						if (stdy.getCurState() != SPGlobal.STATE_IDLE) {
							if (stdy.getCurState() == SPGlobal.STATE_COMPLETED) {
								ContentValues ct = new ContentValues();
								ct.put("stdycfg1", -1);
								ct.put("stdycfg2", 0);
								db.update("stardyname", ct, "id=" + stdy.getRowId(), null);
							} else {
								if (stdy.getCurSongIndex() == stdy.getSongCount() - 1
										&& nPlayPos + 5000 >= stdy.getPlayTime()) {
									ContentValues ct = new ContentValues();
									ct.put("stdycfg1", -1);
									ct.put("stdycfg2", 0);
									int nRes = db.update("stardyname", ct, "id=" + stdy.getRowId(), null);
									Log.e(LOG_TAG, "SAVE CNT 0:" + nRes);
								} else {
									ContentValues ct = new ContentValues();
									ct.put("stdycfg1", stdy.getSongId(stdy.getCurSongIndex()));
									ct.put("stdycfg2", nPlayPos);
									int nRes = db.update("stardyname", ct, "id=" + stdy.getRowId(), null);
									Log.e(LOG_TAG, "SAVE CNT 1:" + nRes + " "
											+ stdy.getSongId(stdy.getCurSongIndex()) + " " + nPlayPos);
								}
							}
						}
						db.close();
					}
					changeToBtnMain();
					newPlayCmd(hstItm.stardy, hstItm.mp3, 0, 0);
					if (nPrevRowId != hstItm.stardy) {
						setTheme(SPGlobal.aSKIN[stdy.getSkinId()].theme);
						if (SPGlobal.aSKIN[stdy.getSkinId()].category == 1)
							initMusicModeControl();
						else
							initListeningModeControl();
					}
					if (SPGlobal.aSKIN[stdy.getSkinId()].category == 1) {
						updateMusicUI();
					} else {
						refreshWholeListeningUI();
					}
				}
			});
			return v;
		}

		// number of rows; one placeholder row when the list is empty
		@Override
		public int getCount() {
			return aDBFHistory.size() == 0 ? 1 : aDBFHistory.size();
		}

		@Override
		public String getItem(int position) {
			return "";
		}

		// return the Id for the item at Position
		@Override
		public long getItemId(int position) {
			return position;
		}

	}
}
