package com.cyletra.starplayer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;
import com.cyletra.analyzer.OnSMIAnalyzeCompletionListener;
import com.cyletra.analyzer.SMIAnalyzer;
import com.cyletra.global.DisplayManager;
import com.cyletra.global.OnPlayStateChangeListener;
import com.cyletra.global.OnPositionChangedListener;
import com.cyletra.global.OnRepeatChangedListener;
import com.cyletra.global.OnSongChangedListener;
import com.cyletra.global.OnSystemChangedListener;
import com.cyletra.global.SPGlobal;
import com.cyletra.global.SPUtil;
import com.cyletra.global.Study;
import java.util.Locale;

/**
 * Main player screen. On the first start it runs the intro, creates or upgrades the database and
 * seeds preferences. It adds a file opened through a content URI to a playlist, connects Study
 * events to the display and starts SPService.
 */
@SuppressLint("DefaultLocale") public class StarPlayer extends Activity
{
	/**
	 * Cleared only when external storage is not mounted; the activity then shows just the error
	 * layout.
	 */
	boolean bSDSuccess = true;
	int Language = 0;
	
	boolean mbQiuckStart = false;
	int mQuickStdy;
	int mQuickMP3Key;
	
	SharedPreferences prefs;
	boolean cfgTouchMode = false;
	boolean cfgStickShadow = false;
	boolean cfgWaveDisp = false;
	
	private Study stdy = Study.getInstance();

	int nSilenceIdx = 1;
	int nFBms;
	int fontSizeIdx;
	int txtDec;
	
	PowerManager.WakeLock wl;
	
	Handler fileNotExistHnd;
	Toast globalTst;
	Toast windowTst;
	
	DisplayManager mDispIf = new DisplayManager();
	
	int smiStatus = 0;
	
	// Refreshes the subtitle list once SMI analysis has completed
	Handler mSMIHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			mSMIadapter.notifyDataSetChanged();
		}
	};
	
	private IStarPlayerSvc		iSPSvc = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		boolean sdCardExist = Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);
		
		// Without mounted storage this returns before any database, listener or service setup, so
		// nothing below may be assumed to have run.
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

		new SPGlobal().init();

        // Gives each skin its own tinted copy of the config icon. An iconcolor of 0 means the
        // skin's colGenBack resource colour is used instead.
        Bitmap bmp = ((BitmapDrawable)getResources().getDrawable(R.drawable.grcfg)).getBitmap();
        for(int i=0;i<SPGlobal.aSKIN.length;i++)
        {
        	if(SPGlobal.aSKIN[i].iconcolor == 0)
        		SPGlobal.aSKIN[i].bmpCfg = SPUtil.changeColorBlue(bmp, (int)getResources().getColor(SPGlobal.aSKIN[i].colGenBack));
        	else
        		SPGlobal.aSKIN[i].bmpCfg = SPUtil.changeColorBlue(bmp, SPGlobal.aSKIN[i].iconcolor);
        }
		
        WindowManager wmDesp = (WindowManager)getSystemService(WINDOW_SERVICE);
		SPGlobal.GWIDTH = wmDesp.getDefaultDisplay().getWidth();
        
        prefs = getSharedPreferences("starcfg", 0);        

        // Database setup runs only in state 0, the same state that starts the service at the end
        // of this method.
        if(stdy.getCurState()==0)
        {
            startActivity(new Intent(this, Intro.class));
            overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);

            // The file list is checked before openOrCreateDatabase, because opening creates the
            // file and would hide whether it existed.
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
            
            if(found)
            {
            	// Upgrade an existing database step by step to the current version
            	int nDBVer = db.getVersion();
            	
            	LOGE("DB Exists version:"+nDBVer);
            	// Older files may already have catidx, so the three columns are added only when it
            	// is missing.
            	if(nDBVer < 120301)
            	{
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
                    
                    // starhistory is created only if sqlite_master does not already list it.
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
                	// Reads the first appconfig row by column position. Columns 1 to 6 are parsed
                	// as integers and column 7 is the list path.
                	c.moveToFirst();
                	int lastIdx = Integer.parseInt(c.getString(1));
                	int cfg0 = Integer.parseInt(c.getString(2));
                	int cfg1 = Integer.parseInt(c.getString(3));
                	int cfg2 = Integer.parseInt(c.getString(4));
                	int cfg2_listcmb = Integer.parseInt(c.getString(6));
                	String strPath = c.getString(7);
                	int abpause = Integer.parseInt(c.getString(5));
                	c.close();
                	LOGE("Last Played DB Index:"+lastIdx);

        			// The table is dropped before the values are written to preferences; from here
        			// on these settings live only in preferences.
        			db.execSQL("DROP TABLE IF EXISTS appconfig");

        			SharedPreferences.Editor editor = prefs.edit();
        			editor.putInt("lastidx", lastIdx);
        			editor.putInt("lastskin", 0);
        			// cfg0 packs ffdur in bits 28-31, mkey in 24-27, showall in 16-23, slc in 8-15
        			// and dvol in 0-7. For example, 0x21030102 gives ffdur 2, mkey 1, showall 3,
        			// slc 1 and dvol 2.
        			editor.putInt("mkey", ((int)(cfg0&0x0F000000)>>>24));
        			// The mask keeps the sign bit, so the unsigned shift >>> is needed. Shifting
        			// 24 and then 4 equals a single shift of 28.
        			editor.putInt("ffdur", ((int)(cfg0&0xF0000000)>>>24)>>>4);
        			editor.putInt("cmbc", ((int)cfg2_listcmb&0xFF));
        			editor.putInt("cmbd", ((int)(cfg2_listcmb&0xFF00)>>8));
        			editor.putInt("cmbl", ((int)(cfg2_listcmb&0xFF0000)>>16));
        			editor.putInt("showall", ((int)(cfg0&0xFF0000)>>>16));
        			editor.putInt("slc", ((int)(cfg0&0xFF00)>>8));
        			editor.putInt("dvol", ((int)(cfg0&0xFF)));
        			editor.putInt("mood", ((int)(cfg1&0xFF0000)>>>16));
        			// The top byte uses >>> so that values of 128 and above stay positive (0-255).
        			editor.putInt("lcd", ((int)(cfg1&0xFF000000)>>>24));
        			editor.putInt("font", ((int)(cfg1&0xFF00)>>8));
        			editor.putInt("tdec", ((int)(cfg1&0xFF)));

        			editor.putInt("shdw", ((int)(cfg2&0xFF0000)>>16));
        			editor.putInt("stk", ((int)(cfg2&0xFF00)>>8));
        			editor.putInt("lstk", ((int)(cfg2&0xFF)));

        			editor.putString("dirl", strPath);
        			editor.putString("dirm", "/");
        			// The old abpause column is stored under the key "pass"; the "abpause" key is
        			// seeded separately at 130221.
        			editor.putInt("pass", abpause);
        			editor.commit();

        			db.setVersion(121113);
            	}
            	
				if(nDBVer < 130119)
				{
        			db.execSQL("ALTER TABLE starpos ADD addinfo INTEGER DEFAULT 0;");
        			db.setVersion(130119);
				}
            	
				if(nDBVer < 130214)
				{
        			// These steps only seed preference defaults. The new-database branch writes
        			// the same keys, so both places must stay in step.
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
            	
            	// A new database starts at the newest version. Its CREATE statements must match
            	// the schema the upgrade chain produces, and a new upgrade step must raise this
            	// number too.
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
                
                SharedPreferences.Editor editor = prefs.edit();
            	editor.putInt("lastidx", -1);
            	editor.putInt("lastskin", 0);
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

            	// The list directory starts at the storage root and the music directory starts at
            	// "/".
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

		// Only content: URIs are handled here. The title, path and duration come from MediaStore,
		// and the file is appended to the playlist named "StarPlayer".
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

						// Set once the MediaStore row is found, before the database is touched;
						// mQuickStdy and mQuickMP3Key are filled in below.
						mbQiuckStart = true;
						
						SQLiteDatabase db = StarPlayer.this.openOrCreateDatabase("stardylist.db", Context.MODE_PRIVATE, null);
						
				        // The playlist is found by name. Column 0 is its id, and the playlist is
				        // created with catidx 0 when it is absent.
				        Cursor cursor1 = db.query("stardyname", null, "stardyname=\"StarPlayer\"", null, null, null, null);
				        
				        if(cursor1.moveToFirst())	mQuickStdy = cursor1.getInt(0);
				        else
				        {
			            	ContentValues contentvalues = new ContentValues();
			            	contentvalues.put( "stardyname", "StarPlayer");
			            	contentvalues.put( "catidx", 0);
			            	mQuickStdy = (int)db.insert("stardyname", null, contentvalues);				        	
				        }
				        cursor1.close();

						Cursor c1 = db.query("mp3order", null, "stardykey="+mQuickStdy, null, null, null, null);
						int count = c1.getCount();
		            	c1.close();
		            	
		            	ContentValues contentvalues;
		            	
		            	contentvalues = new ContentValues();
		            	contentvalues.put( "title", title);
		            	contentvalues.put( "path", path);
		            	contentvalues.put( "duration" , dur);
		            	contentvalues.put( "stardykey", mQuickStdy);
	    				contentvalues.put( "dirkey", -1);
		            	mQuickMP3Key = (int)db.insert("mp3path", null, contentvalues);

		            	contentvalues = new ContentValues();
			            // Order values are spaced by 1000 after the current entry count. For
			            // example, 4 existing entries give 5000 for the new file.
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

		// An ffdur of 0 selects touch mode. ffdur also indexes CFG_FB_MS, so stored values must
		// stay within that array.
		cfgTouchMode = prefs.getInt("ffdur", 0) == 0;
        nFBms = SPGlobal.CFG_FB_MS[prefs.getInt("ffdur", 0)];
        nSilenceIdx = prefs.getInt("slc", 1); 
        fontSizeIdx = prefs.getInt("font", 1);
        txtDec = prefs.getInt("tdec", 1);
        
        cfgWaveDisp = prefs.getBoolean("dblock", false);
        
        // Stick shadow is on only when the stk preference is 51.
        if(prefs.getInt("stk", -1)==51) cfgStickShadow = true;
        else cfgStickShadow = false;
        
        LOGE("onCreate Player Status:" + stdy.getCurState());
        stdy.setUiAlive(true);

        // These listeners only forward Study events to mDispIf. A song change also asks for a
        // timed refresh.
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

		// Message 100 shows the missing-files dialog. Message 101 ends playback when the timer
		// expires and restarts this activity. Message 102 only restarts the activity.
		fileNotExistHnd = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				switch( msg.what ){
				case 100:
					Log.e("StarPlayer", "handleMessage:");
			     	LayoutInflater li = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE); 
			        View sleepView = li.inflate(R.layout.mp3loss, null); 
			        TextView tt = (TextView)sleepView.findViewById(R.id.textView1);

			        String strPrint = "";
			        // Lists the file names from getDelFileName, one per line.
			        for(int i=0;i<stdy.getDelFileName().size();i++) strPrint +=stdy.getDelFileName().get(i)+"\n";
			        tt.setText(strPrint);
			        ContextThemeWrapper wrapper = new ContextThemeWrapper(StarPlayer.this, R.style.dialog_light);
					
			        new AlertDialog.Builder(wrapper) 
			        										.setIcon(android.R.drawable.ic_dialog_alert) 
			        										.setTitle(android.R.string.dialog_alert_title)
			        										.setView(sleepView) 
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
																		iSPSvc.SetCommand(1071, 0, null);
			                                                           	} catch (RemoteException e) {
																			e.printStackTrace();
																		}
			                                                        }
			                                            }) .show();
					break;
				case 101:
					globalTst.setText(R.string.timer_expired);
					// A duration of 1 equals Toast.LENGTH_LONG.
					globalTst.setDuration(1);
					globalTst.show();
					stopService(new Intent(StarPlayer.this, SPService.class));
					
					Intent i = new Intent(StarPlayer.this, StarPlayer.class);
					// CLEAR_TOP with SINGLE_TOP brings a StarPlayer to the top of the task, and
					// this instance then finishes.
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
				// Status 110 is delayed by Intro.DISP_TIME + 200 ms so the dialog appears after
				// the intro. Statuses 100 and 105 are posted after 20 ms.
				if(status == 110)
					fileNotExistHnd.sendEmptyMessageDelayed(100, Intro.DISP_TIME + 200);
				else if(status == 100)
					fileNotExistHnd.sendEmptyMessageDelayed(101, 20);
				else if(status == 105)
					fileNotExistHnd.sendEmptyMessageDelayed(102, 20);
			}
		});
		
		PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);	
	    // The wake lock is only created here; nothing in this method acquires it.
	    wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "starpalyer:wakelocktag");
	    
	    stdy.mSMIAnal.setAnalyzeCompletionListener(new OnSMIAnalyzeCompletionListener(){
			@Override
			public void onCompletion(SMIAnalyzer sp) {
				Log.e("SMI PSRLOG_TAG", "Completed.");
				
            	// The list is refreshed only when smiStatus is 2. The change goes through
            	// mSMIHandler, which belongs to the thread that created the activity.
            	if(smiStatus == 2)
            	{
            		mSMIHandler.sendEmptyMessage(0);
            	}
			}});

		// Volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        stdy.setSkinId(prefs.getInt("lastskin", 0));
        
        setTheme(SPGlobal.aSKIN[stdy.getSkinId()].theme);

        globalTst = Toast.makeText(StarPlayer.this, "speed", Toast.LENGTH_SHORT);		
		
        windowTst = Toast.makeText(StarPlayer.this, "<>",Toast.LENGTH_SHORT);
        windowTst.setGravity(Gravity.CENTER, 0, 0);
        
        Resources resources = this.getResources();
        Configuration configuration = resources.getConfiguration();
        Locale locale = configuration.locale;
        
        // Language is 1 for "ko", 2 for "ja", 3 for "cn" and stays 0 for anything else.
        if(locale.getLanguage().equalsIgnoreCase("ko"))
        {
        	Language = 1;
        }
        else if(locale.getLanguage().equalsIgnoreCase("ja"))
        {
        	Language = 2;
        }
        else if(locale.getLanguage().equalsIgnoreCase("cn"))
        {
        	Language = 3;
        }
        
		// Skins of category 1 use the music-mode controls; all others use listening mode.
		if(SPGlobal.aSKIN[stdy.getSkinId()].category==1)
			initMusicModeControl();
		else
			initListeningModeControl();

		if(stdy.getCurState()==0)
		{
			// From Android O on, startForegroundService is required, and the service must then
			// call startForeground within a short time.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				startForegroundService(new Intent(StarPlayer.this, SPService.class));
			}else {
				startService(new Intent(StarPlayer.this, SPService.class));
			}
		}
		else
		{
			// In any state other than 0 the service is not started again, and the display is set
			// to the current song.
			mDispIf.setSongIdx(stdy.getCurSongIndex());
		}
	}
}
