/*
 * Shared constant pool for the player: integer command codes passed between components, key-map
 * tables that turn a chosen option into a code and an icon, SQLite schema strings with their table
 * names, config key strings, ARGB colours and a skin registry. Most members are compile-time
 * constants; the mutable statics are aSKIN, aSKINDB, binited and a few tunables such as GWIDTH.
 * init fills the two skin arrays once, guarded by binited, and they stay null until it runs, so it
 * has to come before any read of aSKIN[i] or aSKINDB[i]. The static helpers map stick-key codes to
 * and from positions in CFG_STAR_MAP and cut study names out of folder paths and album strings.
 */
package com.cyletra.global;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.cyletra.starplayer.R;

public class SPGlobal
{
    
    /**
     * INTENT_WIDGET_CLICK and SP_SVC spell this package text out literally instead of building on
     * this constant, so a package rename has to touch all three strings.
     */
    public static final String PACKGE_NAME = "com.cyletra.starplayer";

	// ////////////////////////////////////////////////
	// CONSTANT
	// ////////////////////////////////////////////////
	public static final int CMD_AB = 104;
	public static final int CMD_PREV_STAR = 105;
	public static final int CMD_NEXT_STAR = 106;
	public static final int CMD_AB_STAR = 107;
	public static final int CMD_AB_LONG_STAR = 108;
	public static final int CMD_PREV_SL = 110;
	public static final int CMD_NEXT_SL = 111;
	public static final int CMD_AB_SILENCE = 114;
	public static final int CMD_AB_LONG_SILENCE = 115;
	// manual AB setting
	public static final int CMD_AB_SETA = 116;
	public static final int CMD_AB_SETB = 117;

	/**
	 * Command numbers are unique only within a small group: 102 is both CMD_FB and
	 * CMD_GET_STARAB_COUNT, and 110 is both CMD_PREV_SL and CMD_GET_REPEAT_LSTN, so a bare value
	 * does not say which request it names.
	 */
	public static final int CMD_PLAY = 100;
	public static final int CMD_FB = 102;
	public static final int CMD_FF = 103;
	public static final int CMD_FB_CLK = 112;
	public static final int CMD_FF_CLK = 113;

	// ///////////////////////////////////////////////////////////////////
	// for AB etc
	public static final int CMD_RESET = 0;
	public static final int CMD_GET_MAXVOL = 161;
	public static final int CMD_GET_VOL = 160;
	public static final int CMD_GET_SLEEPTIMER = 250;
	public static final int CMD_GET_POSITION = 101; // get current pos inc A and B pos..
	public static final int CMD_GET_STARAB_COUNT = 102;
	public static final int CMD_GET_SILENCEAB_COUNT = 104;
	public static final int CMD_GET_SILENCEAB_APOS = 105;
	public static final int CMD_GET_SILENCEAB_BPOS = 106;
	public static final int CMD_GET_AB_STATUS = 109;
	public static final int CMD_GET_REPEAT_SONG = 111;
	public static final int CMD_GET_REPEAT_LSTN = 110;
	public static final int CMD_GET_REPEAT_AB = 112;
	public static final int CMD_GET_REPEAT_POS_A = 107;
	public static final int CMD_GET_REPEAT_POS_B = 108;
	
	/**
	 * CMD_SEEK shares 109 with CMD_GET_AB_STATUS; one Java switch that listed both would not
	 * compile because of the duplicate case label, so the two sets have to be dispatched on
	 * separate paths.
	 */
	public static final int CMD_SEEK = 109;
	public static final int CMD_BUF_PLAY = 200;
	// for Pitch and speed changed
	public static final int CMD_BUF_SET_STDYID = 201;
	public static final int CMD_BUF_SET_MP3ID = 202;
	public static final int CMD_BUF_SET_POS = 203;
	public static final int CMD_BUF_SET_POS_INFO = 204; // set both Spd and Ptch
	
	/**
	 * Same value as CMD_BUF_SET_STDYID (201), so the same duplicate-label rule applies to these
	 * two.
	 */
	public static final int CMD_GET_VIDEOSUPPORT = 201;

	// ///////////////////////////////////////////////////////////////////
	public static final int CMD_WGT_PREV_SONG = 100;
	public static final int CMD_WGT_NEXT_SONG = 101;
	public static final int CMD_WGT_END = 102;
	public static final int CMD_WGT_FB = 103;
	public static final int CMD_WGT_PLAY_PAUSE = 1;
	public static final int CMD_WGT_RPT = 150;
	/**
	 * 1000 is also CMD_RESET_REPEAT, CMD_REPEAT_LSTN and CHEAT_DB_BACK.
	 */
	public static final int CMD_WGT_UPDATE = 1000;
	public static final int CMD_WGT_MEMO = 200;
	// ///////////////////////////////////////////////////////////////////
	
	public static final int CMD_ADD_STAR = 132;
	public static final int CMD_STICK_KEY = 130;
	public static final int CMD_STICK_LKEY = 131;
	public static final int CMD_CLEAR_STAR_IN_SONG = 232;

	/**
	 * CMD_RESET_REPEAT and CMD_REPEAT_LSTN are both 1000, so a receiver cannot tell them apart.
	 * The listen and song pairs then run 1000 to 1003, with each set code followed by its clear
	 * code.
	 */
	public static final int CMD_RESET_REPEAT = 1000;
	public static final int CMD_REPEAT_LSTN = 1000;
	public static final int CMD_REPEAT_LSTN_CLEAR = 1001;
	public static final int CMD_REPEAT_SONG = 1002;
	public static final int CMD_REPEAT_SONG_CLEAR = 1003;

	public static final int CHEAT_DB_BACK = 1000;
	public static final int CHEAT_DB_RESTORE = 1001;
	
	// remote key events
    public static final int CMD_RMT_PRESSED  = 500;
    /**
     * Press events use 500 to 502 in press, hold, release order; plug events sit apart at 510 and
     * 511.
     */
    public static final int CMD_RMT_HOLD     = 501;
    public static final int CMD_RMT_RELEASED = 502;
   
    public static final int CMD_RMT_INSERTED = 510;
    public static final int CMD_RMT_REMOVED  = 511;
    
    /**
     * Key names shared by whatever puts remote-event values into a keyed bundle and whatever reads
     * them back, so both sides must use these exact texts.
     */
    public static final String RMT_CMD = "cmd";
    public static final String RMT_CNT = "count";
    public static final String RMT_CODE = "code";
	    
    // same MSG define to cmd
    public static final int RMT_CODE_FUNC = 0;    // single click
    /**
     * Codes 0 to 6 are consecutive; UNPLUG jumps to 10, which leaves 7 to 9 unassigned.
     */
    public static final int RMT_CODE_PREV_SONG = 1;
    public static final int RMT_CODE_NEXT_SONG = 2;
    public static final int RMT_CODE_FB = 3;  // very long pressed, it reset by media key event.
    public static final int RMT_CODE_FF = 4;
    public static final int RMT_CODE_STOP = 5;
    public static final int RMT_CODE_HOOK = 6;
    public static final int RMT_CODE_UNPLUG = 10;
    
    public static final String INTENT_WIDGET_CLICK = "com.cyletra.starplayer.widgetbtn";

    public static final String CFG_DB = "starcfg";
    /**
     * CMD_SET_* codes run without gaps from 10000 to 10010. RPT_UIALIVE, STOP_CONDITIONAL and
     * SLEEPTIMER sit far above at 100000, 100001 and 150000, so a range test on 10000..10010 does
     * not cover them.
     */
    public static final int CMD_SET_BTNMAP = 10000;
    public static final int CMD_SET_GAIN = 10001; 
    public static final int CMD_SET_FBMAP= 10002;  
    public static final int CMD_SET_STARMAP= 10003;  // value is the key idx
    public static final int CMD_SET_LSTARMAP= 10004; // single rep A 
    public static final int CMD_SET_SHADOWMAP= 10005;
    public static final int CMD_SET_COMBICLICKMAP= 10006;
    public static final int CMD_SET_COMBIDCLICKMAP= 10007;
    public static final int CMD_SET_COMBILCLICKMAP= 10008;
    public static final int CMD_SET_CFG_UPDATED= 10009;
    public static final int CMD_SET_CFGUPDATE=10010;
    public static final int CMD_SET_RPT_UIALIVE=100000;
    public static final int CMD_SET_STOP_CONDITIONAL=100001;
    public static final int CMD_SET_SLEEPTIMER=150000;
    public static final int CMD_SET_VOL=1080;
    public static final int CMD_SET_WAVE=1090;
    /**
     * NEXTSONG is 1011, one above PREVSONG at 1010, even though it is declared first.
     */
    public static final int CMD_NEXTSONG = 1011;
    public static final int CMD_PREVSONG = 1010;
    public static final int CMD_GOTOSONG = 1050;
    public static final int CMD_FHISORY_COMMIT = 1070;
    public static final int CMD_REMOVE_MISSINGFILES = 1071;
    
    public static final int CMD_SHADOW_DOWN = 1060;
    public static final int CMD_SHADOW_UP = 1061;
    
    public static final int CMD_REQ_IMAGE = 20010;
    public static final int CMD_REQ_IMAGE_CANCEL = 20011;

    public static final int SEC_CMD_GET_CURCODE = 1001001;
    public static final int SEC_CMD_GET_PLAYTIME = 1001011;
    
    // ///////////////////////////////
    
    public static final String STR_APP_NAME = "StarPlayer";
	public static final String STR_CO_NAME = "Acme Ltd.";

	// codec
	public static final int CODEC_MP3 = 1;
	/**
	 * Codec ids start at 1, so no codec has id 0.
	 */
	public static final int CODEC_WMA = 2;
	public static final int CODEC_WAV = 3;
	public static final int CODEC_AMR = 4;
	public static final int CODEC_AMRW = 5;

	// language
	public static final int ENGLISH = 0;
	/**
	 * Language ids run from 0 to 5 with no gaps.
	 */
	public static final int KOREAN = 1;
	public static final int JAPANESE = 2;
	public static final int CHINESE = 3;
	public static final int SIMPLIFIED_CHINESE = 4;
	public static final int TRADITIONAL_CHINESE = 5;

	public static final int REASON_NONE = 0;
	public static final int SEEKBAR_IN_DP = 48;
	/**
	 * Not final, so 480 is only the starting value and any code can reassign it at runtime.
	 */
	public static int GWIDTH = 480;
	
	////////////////////////////////
	//  
	//    AB
	//////////////////////////////
	public static final int AB_STATUS_IDLE = 0;
	/**
	 * AB status values run 0, 1, 2 in the order idle, A, AB.
	 */
	public static final int AB_STATUS_A = 1;
	public static final int AB_STATUS_AB = 2;

	// predefined skin ids
	public static final int SKIN_ID_CLASSIC_1 = 0;
        public static final int SKIN_ID_CLASSIC_2 = 1;
        public static final int SKIN_ID_GEN = 3;
        public static final int SKIN_ID_GENW = 4;
        public static final int SKIN_ID_GENPNK = 5;
        public static final int SKIN_ID_GENPNKW = 6;
        public static final int SKIN_ID_STUDYHARD = 7;
        /**
         * STUDYHARDDK takes the free id 2, so ids 0 to 7 are each used exactly once. SKIN_ID_LAST
         * is the highest id and sizes aSKIN and aSKINDB to 8 entries; a skin with a higher id
         * needs SKIN_ID_LAST raised with it, or init's aSKIN[id] writes run past the array.
         */
        public static final int SKIN_ID_STUDYHARDDK = 2;
        public static final int SKIN_ID_LAST=7; // change if more skin added.
        
    // default 
    public static final int DEFAULT_SKIN_ID = 0;
    
    /**
     * Pairs a display-name string resource with a skin id. Because SKINDB is an inner, non-static
     * class, new SKINDB() needs an enclosing SPGlobal instance, which init supplies as this.
     */
    public class SKINDB
    {
	/**
	 * A string resource id (R.string.skintypeN) and not text, so it has to be resolved through
	 * resources before it can be shown.
	 */
	public int name;
	public int id;
    }
    	
    /**
     * After init, row r holds R.string.skintype r. aSKINDB[aSKIN[i].dbIdx].id == i for every i
     * from 0 to 7; for example, aSKIN[2].dbIdx is 6 and aSKINDB[6].id is STUDYHARDDK, 2.
     */
    public static SKINDB aSKINDB[];
    
    /**
     * Resource bundle for one skin, indexed in aSKIN by skin id. It is also an inner class, so
     * instances are created from an SPGlobal instance.
     */
    public class SKIN
    {
	/**
	 * Row in aSKINDB whose id equals this skin's aSKIN index, the reverse direction of SKINDB.id.
	 */
	public int dbIdx;

	/**
	 * Set true only for skins 4 and 6, the two that use the genmainl layout.
	 */
	public boolean bLand;
	public boolean bUseDarkEq;
	
	/**
	 * layout and theme hold R.layout and R.style ids. Every skin uses Theme_DH except skin 2,
	 * which uses Theme_DK.
	 */
	public int layout;
	public int theme;
	/**
	 * Category 1 is used only by skins 2 and 7. These are also the only skins that set rProgBg,
	 * rProgFg, rStar, rRpt*, rHelp3 and the three rXxxBtnCol colours; category 0 skins leave those
	 * fields at the int default 0.
	 */
	public int category; // 0:AB
	/**
	 * A direct ARGB value, not a resource id. Skins 3 to 6 store 0x0, which has zero alpha.
	 */
	public int iconcolor;

	// play/pause
	public int rPlay;
	public int rPause;
	public int rStick;

	// rAB for abtogle view
	public int rAB;
	public int rABa;
	public int rABab;
	public int rTxtPad;
	public int rTxtPadActive;
	public int rBtnBack;
	/**
	 * The only non-resource, object-typed field. init sets it to null for every skin, and nothing
	 * in init assigns a bitmap.
	 */
	public Bitmap bmpCfg;

	// for new Layout
	public int rProgBg;
	public int rProgFg;

	/**
	 * The colGen* fields hold R.color resource ids, not ARGB values. Skins 2 and 7 leave colGenBtn
	 * and colGenBtnBack at 0.
	 */
	public int colGenBack;
	public int colGenBtn;
	public int colGenBtnBack;
	public int colGenBadge;
	public int colGenTxt;

	public int rStar;
	public int rRpt0;
	/**
	 * rRpt1 and rRptA have no public modifier, so only code in com.cyletra.global can read them.
	 */
	int rRpt1;
	int rRptA;
	
	public int rHelp1;
	public int rHelp2;
	public int rHelp3;

	// for color
	public int[] aGrad;

	/**
	 * Despite the r prefix used elsewhere for resource ids, these three hold ARGB colour ints such
	 * as Color.GRAY and Color.WHITE.
	 */
	public int rTopBtnCol;
	public int rMidBtnCol;
	public int rBtmBtnCol;
    }

    // main skin array
    public static SKIN aSKIN[];

    /**
     * Head-up image modes numbered 0 to 3.
     */
    public static final int HEAD_UP_IMAGE_IDLE = 0;
    public static final int HEAD_UP_IMAGE_SPEED = 1;
    public static final int HEAD_UP_IMAGE_ONLY = 2;
    public static final int HEAD_UP_TEXAS = 3;

    // LCD
    public static final int COLOR_BG = 0xff004000; // with bit
    /**
     * COLOR_BG equals 0xff000000 | COLOR_BG_RGB: the top byte is opaque alpha. Hex literals above
     * 0x7fffffff compile to negative ints, for example 0xff004000 is -16760832.
     */
    public static final int COLOR_BG_RGB = 0x004000;

    // RGB SET.
    public static final int COLOR_GOLD = 0xffffd700; // with bit
    public static final int COLOR_DARK_GOLD = 0xffBE9F00; // with bit
    /**
     * Same pairing as the background: COLOR_GOLD is COLOR_GOLD_RGB with 0xff alpha, and
     * COLOR_DARK_GOLD is COLOR_DARK_GOLD_RGB with 0xff alpha.
     */
    public static final int COLOR_GOLD_RGB = 0xffd700;
    public static final int COLOR_DARK_GOLD_RGB = 0xBE9F00 ;

    /**
     * All three oranges share the RGB ff6000 and differ only in alpha: 0x80 is 128 of 255, about
     * half opaque; 0x90 is 144; 0xff is fully opaque.
     */
    public static final int COLOR_ORANGE_1 = 0x80ff6000; // with bit
    public static final int COLOR_ORANGE_2 = 0x90ff6000; // with bit
    public static final int COLOR_ORANGE_3 = 0xffff6000; // with bit

    /**
     * All three greys are fully opaque and get lighter from 0x99 through 0xAA to 0xDD per channel.
     */
    public static final int COLOR_TXT_GREY_DARK = 0xff999999; // with bit
    public static final int COLOR_TXT_GREY_MID = 0xffAAAAAA; // with bit
    public static final int COLOR_TXT_GREY_LIGHT = 0xffDDDDDD; // with bit
    
		public static final int MAGIC_IMG_REDAY = 0xfff43c90; // 영상로드

		// for Playlist
		public static final int COLOR_BLUE_FONT = 0xff4169e1;
		/**
		 * Differs from COLOR_BLUE_FONT only in the blue byte, ff instead of e1.
		 */
		public static final int COLOR_LITE_BLUE_FONT = 0xff4169ff;
		
		public static final String SP_SVC="com.cyletra.starplayer.STARPLAYERSVC";
	
		public static final int NOTI_ID=1088;
	    
	    // ///////////////////////////
	    // Play status
	    // ///////////////////////////
	    public static final int STATE_IDLE = 0;
	    /**
	     * Play states numbered 0 to 4; only these five values are defined.
	     */
	    public static final int STATE_PLAYING = 1;
	    public static final int STATE_PAUSED = 2;
	    public static final int STATE_COMPLETED = 3;
	    public static final int STATE_ERROR = 4;	    
	    
	    public static final int MINERAL_ERROR=-1737290;
	    
			public static final int MINERAL_MUSIC_BASIC = 3;

			public static final int MINERAL_BNOUS= 100;
			
			/**
			 * Several MINERAL_* values repeat: MERGE, STUDY_MOOD, LCD_OPTION and GLOBAL_SPEED are
			 * all 99, and HEADSET, STICK, STAR_AB and STAR_MOVE are all 5. The number alone
			 * therefore does not show which item it came from.
			 */
			public static final int MINERAL_MERGE = 99;


			public static final int MINERAL_PITCH = 20;
			
			public static final int MINERAL_STUDY_MOOD = 99;

			
			public static final int MINERAL_SPEED = 30;

			public static final int MINERAL_SAVE = 50;
			

			public static final int MINERAL_HEADSET = 5;
			
			public static final int MINERAL_STICK = 5;

			public static final int MINERAL_SHADOW = 10;
			public static final int MINERAL_SHADOW_ADD = 15;

			public static final int MINERAL_STAR_AB = 5;

			public static final int MINERAL_STAR_MOVE = 5;
			public static final int MINERAL_STAR_AB_STICK = 15;


			public static final int MINERAL_SL = 10;
			public static final int MINERAL_SL_AB = 20;
			public static final int MINERAL_SL_AB_STICK = 30;


			public static final int MINERAL_UP = 8;

			public static final int MINERAL_LCD_OPTION = 99;
			
			/// lv 1
			public static final int MINERAL_HISTORY = 10;
			public static final int MINERAL_GLOBAL_SPEED = 99;
			public static final int MINERAL_HISTORY_SHORTCUT = 50;
			public static final int MINERAL_GAS_UP = 6;
			
		static final int MINERAL_SEC_YK = 270721;
		static final int MINERAL_SEC_LVL_SCALE = 948281;
		 static final int MINERAL_SEC_LVL_SCALE6_L= 727;
		 static final int MINERAL_SEC_LVL_SCALE6_H=71;
		static final int MINERAL_SEC_JM = 290814; // music
		public static int SEC_EDOC=0;
		 

		// emotional section info
		public static int EMOTIONAL_GAP = 800;
		/**
		 * Eight entries, with index 0 holding 0. EMOTIONAL_GAP above is a separate, mutable single
		 * value.
		 */
		public static final int[] SL_EMOTIONAL_GAP = {0, 100, 20, 20, 30, 200, 200, 100};
		
		/**
		 * Mutable, starting at 1; any code can change it at runtime.
		 */
		public static int STUDY_MOOD_IDX=1;
			
		// STUDY EQ default color theme
		public static final int[][] STUDY_MOOD_1={
			{Color.rgb(0,64,0), Color.rgb(0,78,0), Color.rgb(0,92,0), Color.rgb(0,48,0)},
			{0xff404040, 0xff484848, 0xff555555, 0xff404040},
			{0xff101010, 0xff202020, 0xff303030, 0xff101010}};
		
		// create table....
		public static final String CREATE_TABLE_MAIN_STARLST = "CREATE TABLE starpos (id INTEGER PRIMARY KEY AUTOINCREMENT ,"+
				"starpos INTEGER, stardykey INTEGER, mp3key INTEGER, addinfo INTEGER);";
		
		/**
		 * Must match the table name inside CREATE_TABLE_MAIN_STARLST. Both strings spell "starpos"
		 * on their own, so a rename has to change both.
		 */
		public static final String STARPOS_TABLE = "starpos";

		/**
		 * In SQLite, INTEGER PRIMARY KEY AUTOINCREMENT makes id an alias of the rowid, and ids of
		 * deleted rows are not reused. The same holds for every schema in this class.
		 */
		public static final String CREATE_TABLE_MAIN_DIRNAME = "CREATE TABLE dirpath (id INTEGER PRIMARY KEY AUTOINCREMENT ,"+
																 "title TEXT,"+
																 "path TEXT,"+
																 "stardykey INTEGER,"+
																 "subdir INTEGER,"+
																 "config1 INTEGER);";
																 
		/**
		 * Each mp3path row carries both a stardykey and a dirkey column alongside its path.
		 */
		public static final String CREATE_TABLE_MAIN_MP3NAME = "CREATE TABLE mp3path (id INTEGER PRIMARY KEY AUTOINCREMENT ,"+
																 "title TEXT,"+
																 "path TEXT,"+
																 "duration INTEGER,"+
																 "stardykey INTEGER,"+
																 "dirkey INTEGER);";

		/**
		 * These names must stay equal to the table names written inside CREATE_TABLE_MAIN_DIRNAME
		 * and CREATE_TABLE_MAIN_MP3NAME.
		 */
		public static final String DIRPATH_TABLE = "dirpath";
		public static final String MP3PATH_TABLE = "mp3path";

		/**
		 * The study-name table has a catidx column in addition to the name and two config
		 * integers.
		 */
		public static final String CREATE_TABLE_STARDY = "CREATE TABLE stardyname (id INTEGER PRIMARY KEY AUTOINCREMENT , "+
																											 "stardyname TEXT,"+ 
																											 "catidx INTEGER, "+
																											 "stdycfg1 INTEGER, "+
																											 "stdycfg2 INTEGER);";
		
		/**
		 * Must match "stardyname" in CREATE_TABLE_STARDY.
		 */
		public static final String STARDYNAME_TABLE = "stardyname";
		
		/**
		 * The category table has a name and three config integers.
		 */
		public static final String CREATE_TABLE_STARDYCAT = "CREATE TABLE stardycat (id INTEGER PRIMARY KEY AUTOINCREMENT , "+
																							 "catname TEXT, "+
																							 "catcfg1 INTEGER, "+
																							 "catcfg2 INTEGER, "+
																							 "catcfg3 INTEGER);";

		/**
		 * Must match "stardycat" in CREATE_TABLE_STARDYCAT.
		 */
		public static final String STARDYCAT_TABLE = "stardycat";

		

		
			/**
			 * STUDY_TYPE_PREFIX_ALBUM_ID is the marker that getAlbumStudyName searches for; the
			 * album and folder prefixes are separate tags.
			 */
			public static final String STUDY_TYPE_PREFIX_ALBUM = "_A@";
				public static final String STUDY_TYPE_PREFIX_ALBUM_ID = "_@_";
			public static final String STUDY_TYPE_PREFIX_FOLDER = "_F@";
		
		// related for sorting process...'
		public static final String CREATE_TABLE_MP3_ORDERLST = "CREATE TABLE mp3order (id INTEGER PRIMARY KEY AUTOINCREMENT ,"+
				"mp3order INTEGER, stardykey INTEGER, mp3key INTEGER,dirkey INTEGER);";

		/**
		 * Must match "mp3order" in CREATE_TABLE_MP3_ORDERLST.
		 */
		public static final String MP3ORDER_TABLE = "mp3order";
		
		
		/// history
		public static final String HISTORY_TABLE = "starhistory";

		public static final int DB_HISTORY_CNT=99;
		
		
		/**
		 * The table name written here must match HISTORY_TABLE.
		 */
		public static final String CREATE_TABLE_HISTORY = "CREATE TABLE starhistory (id INTEGER PRIMARY KEY AUTOINCREMENT ,"+
				 "stardykey INTEGER, mp3key INTEGER, second INTEGER, starlstid INTEGER, reserved INTEGER);";
		
		
		public static final String HISTORY_TABLE_F = "filehistory";

		public static final int DB_FHISTORY_CNT=99;
		
		/**
		 * Under SQLite's type-affinity rules the declared type LONG contains no INT, CHAR, TEXT,
		 * BLOB or REAL-like text, so the column gets NUMERIC affinity. Whole numbers are still
		 * stored as integers.
		 */
		public static final String CREATE_TABLE_HISTORY_F = "CREATE TABLE filehistory (id INTEGER PRIMARY KEY AUTOINCREMENT ,"+
				 "stdy3key INTEGER,mp3key INTEGER, time LONG, reserved INTEGER, name TEXT);";


		
		// equalizer table 
		public static final String EQ_TABLE = "eqeffect";
		
		/**
		 * eqdata is NOT NULL, so an insert that omits it or passes null fails with a constraint
		 * error.
		 */
		public static final String CREATE_TABLE_EQ = "CREATE TABLE eqeffect (id INTEGER PRIMARY KEY AUTOINCREMENT ,"+
				 "stdy3key INTEGER,speed INTEGER,pitch INTEGER, eqen INTEGER ,eqdata BLOB not null);";

		/**
		 * Must match SMI_SYNC_TABLE, "smisync".
		 */
		public static final String CREATE_TABLE_SYNC = "CREATE TABLE smisync (id INTEGER PRIMARY KEY AUTOINCREMENT ,"+
				 "path TEXT,sync INTEGER,reserved INTEGER);";

		
		public static final String SMI_SYNC_TABLE = "smisync";

		// file manager
		public static final String CREATE_TABLE_FILE_MANAGER = "CREATE TABLE urllist4 (id INTEGER PRIMARY KEY AUTOINCREMENT ,"+
				 "title TEXT,path TEXT, url TEXT, urlfull TEXT, targetsize INTEGER, reserved INTEGER);";

		/**
		 * Must match the "urllist4" name in CREATE_TABLE_FILE_MANAGER.
		 */
		public static final String URL_TABLE = "urllist4";
		
		// main db
		public static final String DATABASE_NAME = "stardylist.db";
		/**
		 * The version values rise in declaration order.
		 */
		public static final int DATABASE_VERSION = 120301;
		public static final int DATABASE_VERSION_1=120416;
		  
		// whenever update, changed it. 
		public static final int DATABASE_VERSION_2=121113; 
		public static final int DATABASE_VERSION_3=130119;
		public static final int DATABASE_VERSION_4=130214;
		public static final int DATABASE_VERSION_5=130221;
		public static final int DATABASE_VERSION_6=130307;
		
		public static final int DATABASE_VERSION_7=130322;
		public static final int DATABASE_VERSION_STAR=130627;
		/**
		 * LAST and STAR2020 hold the same value, 200218.
		 */
		public static final int DATABASE_VERSION_LAST=200218;
		public static final int DATABASE_VERSION_STAR2020=200218;

		// last play index. 
		public static final String CREATE_TABLE_CONFIG = "CREATE TABLE appconfig (id INTEGER PRIMARY KEY AUTOINCREMENT ,"+
				 "lastplayindex INTEGER,"+
				 "config1 INTEGER,"+
				 "config2 INTEGER,"+
				 "config3 INTEGER,"+
				 "passcode INTEGER,"+
				 "config4 INTEGER, strpath TEXT);";

		/**
		 * Must match "appconfig" in CREATE_TABLE_CONFIG.
		 */
		public static final String APP_CONFIG_TABLE = "appconfig";
		public static final int APP_TIMER_FF=400;
		
		
		
		/// CFG keys
		public static final String CFG_FONT = "font";
		/**
		 * Stored key texts are short strings distinct from the constant names; changing a string
		 * means reads under the old text no longer match.
		 */
		public static final String CFG_LAST_IDX = "lastidx";
		public static final String CFG_LAST_SKIN = "lastskin";
		public static final String CFG_LCD = "lcd";
		public static final String CFG_DIR_L = "dirl";
		public static final String CFG_DIR_M = "dirm";
		public static final String CFG_MOOD = "mood";
		
	
		public static final String CFG_SHADOW = "shdw";
		public static final String CFG_STICK_L = "lstk";
		public static final String CFG_STICK = "stk";
		
		// updatable option
		public static final String CFG_MEDIAONLY = "showall";
		public static final String CFG_SILENCE = "slc";
		public static final String CFG_DEC_VOL = "dvol";
		public static final String CFG_TXT_DEC = "tdec";
		public static final String CFG_TAG_TITLE = "ttitle";
		// AB related
		public static final String CFG_COMBO_C = "cmbc";
		public static final String CFG_COMBO_L = "cmbl";
				//Default (initial) value for cmbc and cmbl
				public static final int COMBI_DEFAULT_VAL = 0x00000103;
		public static final String CFG_COMBO_D = "cmbd";
		
		/**
		 * Unlike its CFG_ neighbours, this is an int value, not a key string.
		 */
		public static final int CFG_DBLCLK_TIME=500; 
		public static final String CFG_AB_STAR = "abstar";
		public static final String CFG_DISP_MUSICIMAGE = "dmimg";
		public static final String CFG_DISP_BLOCK="dblock";
		public static final String CFG_MEDIA_KEY="mkey";
		
		public static final String CFG_PASS="pass";
		
		public static final String CFG_RPT_PAUSE="abpause";
		public static final String CFG_RPT_CNT_INC="rptcntinc";
		
		public static final String CFG_LCD_BRIGHTNESS="lcdbrght";
		
		public static final String CFG_FF_DUR="ffdur";
		
		
		// ////////////////////////////////////////////////
		// user can change 
		// ////////////////////////////////////////////////
		
				/// configuration SELECT by user..
				public static final int KEYMAP_ID_COMB_PLAY = 0;
				/**
				 * Two id schemes are interleaved here: plain KEYMAP_ID_* and KEYMAP_ID_COMB_*
				 * reuse the same numbers, for example 2 is both COMB_ADDSTAR and PREVSTAR. Each id
				 * is meaningful only with its own array and lookup table.
				 */
				public static final int KEYMAP_ID_PLAY = 0;
				public static final int KEYMAP_ID_COMB_FB = 1;
				public static final int KEYMAP_ID_FB = 1;
				public static final int KEYMAP_ID_COMB_ADDSTAR = 2;
				public static final int KEYMAP_ID_PREVSTAR = 2;
				public static final int KEYMAP_ID_COMB_PREVSTAR = 3;
				public static final int KEYMAP_ID_STARAB = 3;
				public static final int KEYMAP_ID_COMB_STARAB = 4;
				public static final int KEYMAP_ID_PREVSL = 4;
				public static final int KEYMAP_ID_COMB_PREVSL = 5;
				public static final int KEYMAP_ID_SLAB = 5;
				public static final int KEYMAP_ID_COMB_SLAB = 6;
				public static final int KEYMAP_ID_AB = 6;
				public static final int KEYMAP_ID_COMB_AB = 7;
				public static final int KEYMAP_ID_SHADOW = 7;
				/**
				 * COMBI is 8 in the plain scheme, while 8 in the combination scheme is COMB_MAGIC.
				 */
				public static final int KEYMAP_ID_COMBI= 8;
				public static final int KEYMAP_ID_COMB_MAGIC = 8; // combination only.. 
				public static final int KEYMAP_ID_COMB_MAGIC_LONG = 9; // combination only.. 
				/**
				 * FF takes the last plain id, 9, yet sits at row 2 of KEYMAP_ARRAY, so an id
				 * cannot be used directly as a row index.
				 */
				public static final int KEYMAP_ID_FF= 9;
				public static final int KEYMAP_ID_COMB_FF = 10; // combination only.. 
				
				/**
				 * Each row is {id, drawable}. The row order differs from the id order, so rows are
				 * found through KEYMAP_ARRAY_ID2IDX.
				 */
				public static final int[][]KEYMAP_ARRAY= new int[][]{
					// id, icon
					{KEYMAP_ID_PLAY, R.drawable.mpiplay},
					{KEYMAP_ID_FB, R.drawable.mpifb},
					{KEYMAP_ID_FF, R.drawable.mpiff},
					{KEYMAP_ID_PREVSTAR, R.drawable.mpiffs},
					{KEYMAP_ID_STARAB, R.drawable.mpiabs},
					{KEYMAP_ID_PREVSL, R.drawable.mpiffsl},
					{KEYMAP_ID_SLAB, R.drawable.mpislab},
					{KEYMAP_ID_AB, R.drawable.mpiaba},
					{KEYMAP_ID_SHADOW, R.drawable.shadow},
					{KEYMAP_ID_COMBI, android.R.drawable.ic_menu_preferences},
				};
				
				/**
				 * Inverse of the row order: KEYMAP_ARRAY[KEYMAP_ARRAY_ID2IDX[id]][0] == id for ids
				 * 0 to 9. For example, id 9 (FF) maps to row 2 and id 2 (PREVSTAR) to row 3.
				 * Reordering rows requires rebuilding this table.
				 */
				public static final int[]KEYMAP_ARRAY_ID2IDX = new int[]{
					0,1,3,4,5,6,7,8,9,2,
				};

				/**
				 * Eleven rows: it adds ADDSTAR and the two MAGIC entries and drops SHADOW and
				 * COMBI. KEYMAPCOMBI_ID2IDX below is its inverse, for example id 10 (COMB_FF) maps
				 * to row 2 and id 2 (ADDSTAR) to row 3.
				 */
				public static final int[][]KEYMAPCOMBI_ARRAY= new int[][]{
					// id, icon
					{KEYMAP_ID_COMB_PLAY, R.drawable.mpiplay},
					{KEYMAP_ID_COMB_FB, R.drawable.mpifb},
					{KEYMAP_ID_COMB_FF, R.drawable.mpiff},
					{KEYMAP_ID_COMB_ADDSTAR, R.drawable.mpiadds},
					{KEYMAP_ID_COMB_PREVSTAR, R.drawable.mpiffs},
					{KEYMAP_ID_COMB_STARAB, R.drawable.mpiabs},
					{KEYMAP_ID_COMB_PREVSL, R.drawable.mpiffsl},
					{KEYMAP_ID_COMB_SLAB, R.drawable.mpislab},
					{KEYMAP_ID_COMB_AB, R.drawable.mpiaba},
					{KEYMAP_ID_COMB_MAGIC, R.drawable.magicstick},
					{KEYMAP_ID_COMB_MAGIC_LONG, R.drawable.magicstick},
				};
				// position array data bed in it.
				public static final int[]KEYMAPCOMBI_ID2IDX = new int[]{
					0,1,3,4,5,6,7,8,9,10,2,
				};
				
				// stick key codes, see KEYMAP_STICK_*
				public static final int[] CFG_STAR_MAP= {
					3, 13, 21, 31,
					71, 72,
					11, 12,
					14, 15,
					16, 17,
					51,
					41
					};
			
				// repeat delay map to value order.. 
				// it is used into linearlayout to map data. if the order is change. it should be changed too
				public static final int[] CFG_RPT_PAUSE_MAP={0,500,1000,2000,3000};
				/**
				 * Six entries where CFG_RPT_PAUSE_MAP has five. Index 0 holds 10000, while indexes
				 * 1 to 5 hold 1, 2, 3, 5, 10.
				 */
				public static final int[] CFG_RTP_INC_CNT_MAP={10000,1,2,3,5,10};

				/**
				 * Two-step lookup: selection index to stored code, then code to value in the next
				 * array. Selections 0 to 7 give 0, 200, 300, 500, 1000, 1500, 2000, 3000 in
				 * ascending order. For example, selection 4 gives code 1, which gives 1000. A new
				 * option needs a code here and a value at that code's index below.
				 */
				public static final int [] CFG_SL_DUR_SEL_2_DB_MAP={0,2,3,4,1,7,5,6};
				/**
				 * Indexed by stored code, not by selection: code 1 is 1000 even though it is the
				 * fifth choice.
				 */
				public static final int  [] CFG_SL_DUR_DB_2_SPD_MAP={0,1000,200,300,500,2000,3000,1500};
				
			  /**
			   * Nine entries; the first seven rise from 0, and the last two are negative, -100 and
			   * -200.
			   */
			  public static final int CFG_SHADOW_MAP[] = {0,300,500,1000,2000,3000,5000,-100,-200}; 
				
				// FB MS MAP
				public static final int CFG_FB_MS[] = {0,1000,2000,3000,4000, 5000,7000,10000,20000};
					// 0 : turn off.
				public static final int CFG_TEXT_SIZE[] = {10,12,16,22,30};
						
		// / STAR
		public static final int KEYMAP_STICK_REPEATSL = 31; // UP/DOWN
		/**
		 * Each KEYMAP_STICK_* value appears exactly once in CFG_STAR_MAP, at positions 0 to 13:
		 * REPEATLSTN, REPEATSONG, REPEATSTAR, REPEATSL, PREVSL, NEXTSL, the six song steps, SHD,
		 * then INFO.
		 */
		public static final int KEYMAP_STICK_REPEATSONG = 13;
		public static final int KEYMAP_STICK_REPEATLSTN = 3;
		public static final int KEYMAP_STICK_REPEATSTAR = 21; // UP/DOWN
		public static final int KEYMAP_STICK_PREVSL = 71; // UP/DOWN
		public static final int KEYMAP_STICK_NEXTSL = 72; // UP/DOWN
		public static final int KEYMAP_STICK_PREVSONG = 11; // UP/DOWN
		public static final int KEYMAP_STICK_NEXTSONG = 12; // UP/DOWN
		public static final int KEYMAP_STICK_PREVSONG_5 = 14; // UP/DOWN
		public static final int KEYMAP_STICK_NEXTSONG_5 = 15; // UP/DOWN
		public static final int KEYMAP_STICK_PREVSONG_10 = 16; // UP/DOWN
		public static final int KEYMAP_STICK_NEXTSONG_10 = 17; // UP/DOWN
		public static final int KEYMAP_STICK_INFO = 41;

		// shadow
		public static final int KEYMAP_STICK_SHD=51;

		/**
		 * Direct index into CFG_STAR_MAP's 14 entries; idx must be 0 to 13, otherwise
		 * ArrayIndexOutOfBoundsException. For example, idx 12 returns 51 (KEYMAP_STICK_SHD).
		 */
		public static int getStickKeyMapCode(int idx)
		{
			return CFG_STAR_MAP[idx];
		}
		/**
		 * Linear scan that returns the first matching position, or -1 if the code is absent. Since
		 * entries are distinct, it exactly reverses getStickKeyMapCode: 41 gives 13, and 99 gives
		 * -1.
		 */
		public static int getStickKeyMapIdx(int cfgid)
		{
			for ( int i= 0; i< CFG_STAR_MAP.length; ++i)
				if ( CFG_STAR_MAP[i]==cfgid)
					return i;
			
			return -1;
		}
		
		/////////////////
		///  file / folder related
		/////////////////

		/* return dir name */
		static public String getDirStudyName(String name)
		{
			// Cuts the last folder name from a path ending in '/'. For "/music/jazz/": the last
			// '/' is at 11, substring(0,10) is "/music/jaz", whose last '/' is at 6, so
			// substring(7) is "jazz/", and stripping '/' gives "jazz". Without the trailing slash,
			// "/music/jazz" yields "musicjazz". If the last '/' is at index 0 or missing,
			// substring gets a negative end and throws.
			return name.substring(name.substring(0,name.lastIndexOf("/")-1).lastIndexOf("/")+1).replace("/", "");
		}
		/* return album name */
		static public String getAlbumStudyName(String name)
		{
			// Returns everything after the first "_@_". "X_@_42" gives "42". If the marker is
			// absent, indexOf is -1, so it starts at index 2: "abcdef" gives "cdef".
			return name.substring(name.indexOf(SPGlobal.STUDY_TYPE_PREFIX_ALBUM_ID)+SPGlobal.STUDY_TYPE_PREFIX_ALBUM_ID.length());
		}
		/**
		 * Public and static, so any code can read or clear it; once true, init returns without
		 * rebuilding.
		 */
		public static boolean binited=false;
		
		/* builds the skin tables once */
		public void init()
		{
			// Later calls return here, leaving the arrays built by the first call unchanged.
			if ( binited)
				return;
			binited=true;
						
			// Both arrays get SKIN_ID_LAST+1 = 8 slots, one per skin id.
			aSKIN = new SKIN[SKIN_ID_LAST+1];
			aSKINDB = new SKINDB[SKIN_ID_LAST+1]; 
			
			// Fills every slot before any index is configured, so the field writes below never hit
			// a null element. new SKIN() and new SKINDB() bind to this as the enclosing instance.
			for ( int i= 0; i<aSKIN.length; ++i)
			{
				aSKIN[i]= new SKIN();
				aSKINDB[i]=new SKINDB();
				aSKIN[i].bmpCfg=null;
			}
			
			// theme DB
			aSKINDB[0].name=R.string.skintype0;
			// Row r gets skintype r. Rows 2 to 5 hold ids 3 to 6, row 6 holds STUDYHARDDK (2) and
			// row 7 holds STUDYHARD (7).
			aSKINDB[0].id=SKIN_ID_CLASSIC_1;
			aSKINDB[1].name=R.string.skintype1; 
			aSKINDB[1].id=SKIN_ID_CLASSIC_2;
			aSKINDB[2].name=R.string.skintype2; 
			aSKINDB[2].id=SKIN_ID_GEN;
			aSKINDB[3].name=R.string.skintype3;
			aSKINDB[3].id=SKIN_ID_GENW;
			aSKINDB[4].name=R.string.skintype4;
			aSKINDB[4].id=SKIN_ID_GENPNK;
			aSKINDB[5].name=R.string.skintype5;
			aSKINDB[5].id=SKIN_ID_GENPNKW;
			aSKINDB[6].name=R.string.skintype6;
			aSKINDB[6].id=SKIN_ID_STUDYHARDDK;
			aSKINDB[7].name=R.string.skintype7;
			aSKINDB[7].id=SKIN_ID_STUDYHARD;
			 
			 // 1st theme
			aSKIN[0].dbIdx = SPGlobal.SKIN_ID_CLASSIC_1;
			aSKIN[0].iconcolor= 0xFF006400;
			aSKIN[0].theme = R.style.Theme_DH; 
			aSKIN[0].category = 0;		// AB function status bar function  : 0
			aSKIN[0].aGrad = new int [] {0xff007a00, 0xff004800};
			aSKIN[0].layout = R.layout.main;  
			aSKIN[0].bUseDarkEq = false;
			aSKIN[0].bLand=false;
		    
			aSKIN[0].rPlay = R.drawable.mpiplay;
			aSKIN[0].rPause = R.drawable.mpipause;
			aSKIN[0].rAB = R.drawable.mpiab;
			aSKIN[0].rABa = R.drawable.mpiaba;
			aSKIN[0].rABab = R.drawable.mpiabab;
			aSKIN[0].rStick= R.drawable.sticks;
			aSKIN[0].rTxtPad = R.drawable.mpimenu;
			aSKIN[0].rTxtPadActive = R.drawable.mpimenuorng;
			aSKIN[0].rBtnBack = R.drawable.gr_btntx;
			
			// s2 theme
			aSKIN[1].dbIdx = SPGlobal.SKIN_ID_CLASSIC_2;
			// Skin 1 matches skin 0 except for iconcolor, the grey aGrad pair and bUseDarkEq true.
			aSKIN[1].iconcolor= 0xff707070;
    		aSKIN[1].theme = R.style.Theme_DH; 
    		aSKIN[1].category = 0;
    		aSKIN[1].aGrad = new int [] {0xff707070 , 0xff404040};
    		aSKIN[1].layout = R.layout.main;  
        aSKIN[1].bUseDarkEq = true;
        aSKIN[1].bLand=false;
		    
        aSKIN[1].rPlay = R.drawable.mpiplay;
        aSKIN[1].rPause = R.drawable.mpipause;
        aSKIN[1].rAB = R.drawable.mpiab;
        aSKIN[1].rABa = R.drawable.mpiaba;
        aSKIN[1].rABab = R.drawable.mpiabab;
        aSKIN[1].rStick= R.drawable.sticks;
        aSKIN[1].rTxtPad = R.drawable.mpimenu;
        aSKIN[1].rTxtPadActive = R.drawable.mpimenuorng;
        aSKIN[1].rBtnBack = R.drawable.gr_btntx;
			 			 
			// Slot 2 is skin id 2, STUDYHARDDK, so dbIdx is 6, the aSKINDB row whose id is 2.
			// bUseDarkEq is true only here and in skin 1.
			aSKIN[2].dbIdx=6;
			aSKIN[2].layout = R.layout.newmusic;	
			aSKIN[2].bUseDarkEq=true;
			aSKIN[2].bLand=false;
			aSKIN[2].iconcolor= 0xff262626;
			aSKIN[2].theme = R.style.Theme_DK; 
			aSKIN[2].category = 1;
			
		    aSKIN[2].rPlay = R.drawable.mpigenplay;
		    aSKIN[2].rPause = R.drawable.mpigenpause;
		    aSKIN[2].rStick= R.drawable.dkknob;
		    
		    aSKIN[2].rProgBg = R.drawable.dkprogbg;
		    aSKIN[2].rProgFg = R.drawable.dkprogfg;
		    
		    aSKIN[2].rStar = R.drawable.nsstarmk;
		    
		    aSKIN[2].rRpt0 = R.drawable.nsrpt;
		    aSKIN[2].rRpt1 = R.drawable.nsrpt;
		    aSKIN[2].rRptA = R.drawable.nsrpt;
		    
		    aSKIN[2].rAB = R.drawable.sspiab;
		    aSKIN[2].rABa = R.drawable.sspiaba;
		    aSKIN[2].rABab = R.drawable.sspiabab;
		    
		    // colGenBtn, colGenBtnBack, rTxtPad, rTxtPadActive, rBtnBack and aGrad are not set for
		    // this skin and keep 0 or null.
		    aSKIN[2].colGenBack = R.color.gcol_plt_texas;
		    aSKIN[2].colGenBadge = R.color.gcol_white;
		    aSKIN[2].colGenTxt = R.color.gcol_music_grey;
		    
		    aSKIN[2].rHelp1 = R.drawable.sspiadds;
		    aSKIN[2].rHelp2 = R.drawable.sspifbs;
		    // Copies the int already stored in rStick, so it must stay after that assignment, or
		    // it would copy 0.
		    aSKIN[2].rHelp3 = aSKIN[2].rStick;
				
			// Direct ARGB colours; all three buttons are grey in this skin.
			aSKIN[2].rTopBtnCol = Color.GRAY;
			aSKIN[2].rMidBtnCol = Color.GRAY;
			
			aSKIN[2].rBtmBtnCol = Color.GRAY;

			// Slot 3 is SKIN_ID_GEN; dbIdx 2 is the aSKINDB row whose id is 3.
			aSKIN[3].dbIdx=2;
			// Skins 3 to 6 share zero iconcolor and a null aGrad and differ only in layout, bLand,
			// rBtnBack and colour set.
			aSKIN[3].iconcolor= 0x0;
			aSKIN[3].theme = R.style.Theme_DH;
			aSKIN[3].category = 0;
			aSKIN[3].aGrad = null;
			aSKIN[3].layout = R.layout.genmain;  
			aSKIN[3].bUseDarkEq = false;
			aSKIN[3].bLand=false;
		    
			aSKIN[3].rPlay = R.drawable.mpigenplay;
			aSKIN[3].rPause = R.drawable.mpigenpause;
			aSKIN[3].rAB = R.drawable.mpigenab;
			aSKIN[3].rABa = R.drawable.mpigenab;
			aSKIN[3].rABab = R.drawable.mpigenab;
			aSKIN[3].rStick= R.drawable.mpigenstick;
			aSKIN[3].rTxtPad = R.drawable.mpigenmenu;
			aSKIN[3].rTxtPadActive = R.drawable.mpigenmenu;
			aSKIN[3].rBtnBack = R.drawable.mnt_btnx;
			
			aSKIN[3].colGenBack  = R.color.gcol_mnt_back;
			aSKIN[3].colGenBtn  = R.color.gcol_mnt_btn;
			aSKIN[3].colGenBtnBack  = R.color.gcol_mnt_btnback;
			aSKIN[3].colGenBadge  = R.color.gcol_mnt_badge;
			aSKIN[3].colGenTxt = R.color.gcol_mnt_txt;

			// Same as skin 3 except for the genmainl layout and bLand true; dbIdx 3 is the row
			// whose id is 4.
			aSKIN[4].dbIdx=3;
			aSKIN[4].iconcolor= 0x0;
			aSKIN[4].theme = R.style.Theme_DH;
			aSKIN[4].category = 0;
			aSKIN[4].aGrad = null;
			aSKIN[4].layout = R.layout.genmainl;  
			aSKIN[4].bUseDarkEq = false;
			aSKIN[4].bLand=true;
		    
			aSKIN[4].rPlay = R.drawable.mpigenplay;
			aSKIN[4].rPause = R.drawable.mpigenpause;
			aSKIN[4].rAB = R.drawable.mpigenab;
			aSKIN[4].rABa = R.drawable.mpigenab;
			aSKIN[4].rABab = R.drawable.mpigenab;
			aSKIN[4].rStick= R.drawable.mpigenstick;
			aSKIN[4].rTxtPad = R.drawable.mpigenmenu;
			aSKIN[4].rTxtPadActive = R.drawable.mpigenmenu;
			aSKIN[4].rBtnBack = R.drawable.mnt_btnx;
			
			aSKIN[4].colGenBack  = R.color.gcol_mnt_back;
			aSKIN[4].colGenBtn  = R.color.gcol_mnt_btn;
			aSKIN[4].colGenBtnBack  = R.color.gcol_mnt_btnback;
			aSKIN[4].colGenBadge  = R.color.gcol_mnt_badge;
			aSKIN[4].colGenTxt = R.color.gcol_mnt_txt;

			
			// Copy of skin 3 with the pnk button background and gcol_pnk_* colours; dbIdx 4 is the
			// row whose id is 5.
			aSKIN[5].dbIdx=4;
			aSKIN[5].iconcolor= 0x0;
			aSKIN[5].theme = R.style.Theme_DH;
			aSKIN[5].category = 0;
			aSKIN[5].aGrad = null;
			aSKIN[5].layout = R.layout.genmain;  
			aSKIN[5].bUseDarkEq = false;
			aSKIN[5].bLand=false;
		    
			aSKIN[5].rPlay = R.drawable.mpigenplay;
			aSKIN[5].rPause = R.drawable.mpigenpause;
			aSKIN[5].rAB = R.drawable.mpigenab;
			aSKIN[5].rABa = R.drawable.mpigenab;
			aSKIN[5].rABab = R.drawable.mpigenab;
			aSKIN[5].rStick= R.drawable.mpigenstick;
			aSKIN[5].rTxtPad = R.drawable.mpigenmenu;
			aSKIN[5].rTxtPadActive = R.drawable.mpigenmenu;
			aSKIN[5].rBtnBack = R.drawable.pnk_btnx;
			
			aSKIN[5].colGenBack  = R.color.gcol_pnk_back;
			aSKIN[5].colGenBtn  = R.color.gcol_pnk_btn;
			aSKIN[5].colGenBtnBack  = R.color.gcol_pnk_btnback;
			aSKIN[5].colGenBadge  = R.color.gcol_pnk_badge;
			aSKIN[5].colGenTxt = R.color.gcol_pnk_txt;

			// Landscape twin of skin 5 (genmainl, bLand true); dbIdx 5 is the row whose id is 6.
			aSKIN[6].dbIdx=5;
			aSKIN[6].iconcolor= 0x0;
			aSKIN[6].theme = R.style.Theme_DH;
			aSKIN[6].category = 0;
			aSKIN[6].aGrad = null;
			aSKIN[6].layout = R.layout.genmainl;  
			aSKIN[6].bUseDarkEq = false;
			aSKIN[6].bLand=true;
		    
			aSKIN[6].rPlay = R.drawable.mpigenplay;
			aSKIN[6].rPause = R.drawable.mpigenpause;
			aSKIN[6].rAB = R.drawable.mpigenab;
			aSKIN[6].rABa = R.drawable.mpigenab;
			aSKIN[6].rABab = R.drawable.mpigenab;
			aSKIN[6].rStick= R.drawable.mpigenstick;
			aSKIN[6].rTxtPad = R.drawable.mpigenmenu;
			aSKIN[6].rTxtPadActive = R.drawable.mpigenmenu;
			aSKIN[6].rBtnBack = R.drawable.pnk_btnx;
			
			aSKIN[6].colGenBack  = R.color.gcol_pnk_back;
			aSKIN[6].colGenBtn  = R.color.gcol_pnk_btn;
			aSKIN[6].colGenBtnBack  = R.color.gcol_pnk_btnback;
			aSKIN[6].colGenBadge  = R.color.gcol_pnk_badge;
			aSKIN[6].colGenTxt = R.color.gcol_pnk_txt;

			 // dbIdx equals the slot index 7, matching aSKINDB[7].id.
			 aSKIN[7].dbIdx=SKIN_ID_STUDYHARD;
			 aSKIN[7].layout=R.layout.newmusic;
			 aSKIN[7].bUseDarkEq=false;
			 aSKIN[7].bLand=false;
			 aSKIN[7].iconcolor= 0xffcccccc;
			 aSKIN[7].theme = R.style.Theme_DH;
			 aSKIN[7].category = 1;
				
			 aSKIN[7].rPlay = R.drawable.mpigenplay;
			 aSKIN[7].rPause = R.drawable.mpigenpause;
			 // Uses the dhknob drawable where skin 2 uses dkknob; the progress drawables differ
			 // the same way.
			 aSKIN[7].rStick= R.drawable.dhknob;
			    
			 aSKIN[7].rProgBg = R.drawable.dhprogbg;
			 aSKIN[7].rProgFg = R.drawable.dhprogfg;
			    
			 aSKIN[7].rStar = R.drawable.nsstarmk;
			    
			 aSKIN[7].rRpt0 = R.drawable.nsrpt;
			 aSKIN[7].rRpt1 = R.drawable.nsrpt;
			 aSKIN[7].rRptA = R.drawable.nsrpt;
			    
			 aSKIN[7].rAB = R.drawable.sspiab;
			 aSKIN[7].rABa = R.drawable.sspiaba;
			 aSKIN[7].rABab = R.drawable.sspiabab;
			    
			 // rHelp1 and rHelp2 are not set for this skin and stay 0; only rHelp3 is filled.
			 aSKIN[7].colGenBack = R.color.gcol_stdy_postyellow;
			 aSKIN[7].colGenBadge = R.color.gcol_blue_line;
			 aSKIN[7].colGenTxt = R.color.gcol_grey_a;
			    
			 // Like skin 2, this copies rStick, so it must run after that line.
			 aSKIN[7].rHelp3 = aSKIN[7].rStick;
				
		 	// Top button is white, middle and bottom light grey, all as ARGB ints.
		 	aSKIN[7].rTopBtnCol = Color.WHITE;
		 	aSKIN[7].rMidBtnCol = Color.LTGRAY;
		 	aSKIN[7].rBtmBtnCol = Color.LTGRAY;
		}

	    /**
	     * Holds skin ids 0 and 2, which index aSKIN directly, giving CLASSIC_1 and the dark
	     * newmusic skin. The array exists as soon as the class loads, but the aSKIN entries it
	     * points to exist only after init.
	     */
	    public static final int [] SKIN_RAND= {SKIN_ID_CLASSIC_1, SKIN_ID_STUDYHARDDK}; 
	    
	    
	}
