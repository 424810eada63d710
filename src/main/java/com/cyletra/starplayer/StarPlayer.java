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

public class StarPlayer extends Activity {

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

    public static final int INTENT_SLIST = 1;
    public static final int INTENT_LLIST = 2;
    public static final int INTENT_CFG = 3;
    public static final int INTENT_HELP = 4;


    // [Admob] The ID of the ad unit.
    private static final String MY_AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";

    boolean bSDSuccess = true;

    String todaySaveDirName;
    String scanRootFile;

    boolean bJustCreated = true;

    // [Admob]
    private AdView adView = null;
    int  Language = 0;

    // quick play request
    boolean mbQiuckStart = false;
    /**
     * mQuickStdy and mQuickMP3Key matter only while mbQiuckStart is true.
     */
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

    boolean cfgTouchMode = false;
    boolean cfgStickShadow = false;
    boolean cfgWaveDisp = false;
    int nSilenceIdx = 1;
    DisplayManager mDispIf = new DisplayManager();

    Dialog mEqDlg = null;
    ImageButton playBtnView = null;

    AudioInfo mpp = null;
    int menuState = 1;
    int mCfgDispImg = 1;

    int smiStatus = 0;
    int smiIndex = -1;
    int nPlayPos = 0;

    SLAnalyzer mp3Anal = SLAnalyzer.getInstance();

    View vPageMain, vBtnMain;

    int starABCount = 0;
    int silenceABCount = 0;

    ImageButton shadowBtn = null;
    boolean bShadowPressed = false;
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
    ArrayList<DBHistory> aDBHistory = new ArrayList<DBHistory>();
    ArrayList<DBFHistory> aDBFHistory = new ArrayList<DBFHistory>();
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

    Handler fileNotExistHnd;

    // save/share proc
    Handler savingProgHnd;
    String fExtension = "";
    Boolean bSaveAndShare = false;
    private MediaScannerConnection mscToday;

    private int nMediaFileNum = 0;
    private int nCompletedCount = 0;

    private MediaScannerConnection.MediaScannerConnectionClient mScanClient;
    private StarEQ stareq = null;
    private StarEQ.OnSpeedPitchChangedListener starCb = null;
    private IStarPlayerSvc iSPSvc = null;
    private Study stdy = Study.getInstance();

    private String lyricsMem;


    /**
     * iSPSvc and stareq are set only here and reset to null on disconnect, so code using them must
     * handle the window before binding completes and after the service drops.
     */
    private ServiceConnection con = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LOGE("onServiceConnected");
            iSPSvc = IStarPlayerSvc.Stub.asInterface(service);
            stareq = StarEQ.getInstance();
            // Registers starCb as it is at connect time. Assigning a new listener to starCb later
            // has no effect on StarEQ unless it is registered again.
            stareq.setOnSpeedPitchChangedListener(starCb);
            mDispIf.refreshScreen(0);

            try {
                // Sends the wave display setting as 1 or 0 as soon as the service is bound.
                iSPSvc.SetCommand(1090, cfgWaveDisp ? 1 : 0, null);
                // A play request made before the service was bound is parked in mbQiuckStart and
                // replayed here. The flag is cleared before the call so the request runs only
                // once.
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
            LOGE("onServiceDisconnected");
            // Android calls this only when the service connection is lost unexpectedly, not on a
            // normal unbind. Nulling the fields here makes later calls see that no service is
            // available.
            iSPSvc = null;
            stareq = null;
        }
    };

    ISongProgressBar commProgBar;
    int nFBms;

}
