package com.cyletra.starplayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.Toast;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.slidingbar.SlidingTabLayout;
import com.cyletra.global.NaturalCompare;
import com.cyletra.global.SPContentStore;
import com.cyletra.global.SPUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class StarListManager extends Activity  {
	int mThemeColor, mThemeColorHL, mThemeColorTxt;
	Drawable mFolder, mFolderOpen, mItemMusic, mItemAlbum, mFolderPlay, mChecked, mItemVideo;
	int m4DP, mDP;
	boolean bIncSubDir;
	int refreshDirKey;
	private final String rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
	boolean bJustCreated = true;
	String UP_DIR = "../";
	private ArrayList<RowInfo> fileitems = new ArrayList<RowInfo>();
	
	
	public static final int WEIGHT_BASE = 1000;

	static final String LOG_TAG = "StarListManager";

	public static final int INTENT_MP3_BROSWER = 1;
	public static final int INTENT_QR = 10;

	SharedPreferences prefs;
	SQLiteDatabase mDatabase = null;
	
	int cfgTxtDecode = 0;
	int nLastPlayedRow = -1;
	

	class DBMemberInfo {
		String name;
		int id;
		boolean isDir;
		boolean bIncSub;
		String path;
		DBMemberInfo(String n, int i, boolean idir) {
			name = n;
			id = i;
			isDir = idir;	
			bIncSub = false;		
		}
		DBMemberInfo(String n, int i, boolean idir, boolean bIncS) {
			name = n;
			id = i;
			isDir = idir;	
			bIncSub = bIncS;		
		}
		/**
		 * Only this constructor sets path. The others leave it null.
		 */
		DBMemberInfo(String n, int i, boolean idir, boolean bIncS, String pa) {
			name = n;
			id = i;
			isDir = idir;	
			bIncSub = bIncS;
			path = pa;
		}
	}

	ArrayList<DBInfo> totalDbInfo = new ArrayList<DBInfo>();

	class DBInfo implements Comparable<DBInfo> {
		int nStarId;
		int nSkin;
		String starName;
		ArrayList<DBMemberInfo> memberList;
		DBInfo(String n, int i, int sk) {
			starName = n;
			nStarId = i;
			nSkin = sk;
			memberList = new ArrayList<DBMemberInfo>();
		}
		String getName() { return starName; }
		int getId() { return nStarId; }
		int getSkin() { return nSkin; }

		void addMember(DBMemberInfo md) {
			memberList.add(md);
		}

		int getMemberNum() {
			return memberList.size();
		}

		DBMemberInfo getMember(int n) {
			return memberList.get(n);
		}

		@Override
		public int compareTo(DBInfo another) {
			int ret = NaturalCompare.compare(starName.toUpperCase(), another.getName().toUpperCase());
			// The order depends on the outer tabReverse flag at call time, so flip the flag before
			// sorting, not during it. Names are upper-cased first, so the comparison ignores case.
			if (tabReverse) ret *= -1;
			return ret;
		}
	}

	class GrGuiInfo {
		String actionStr;
		int nId;
		ArrayList<Integer> lst = new ArrayList<Integer>();

		// returns true when the group becomes expanded
		boolean toggleExpandedGrId(int grId) {
			for (int i = 0; i < lst.size(); i++) {
				if (lst.get(i).intValue() == grId) {
					lst.remove(i);
					return false;
				}
			}
			lst.add(Integer.valueOf(grId));
			return true;
		}

		boolean isExpanded(int grId) {
			for (int i = 0; i < lst.size(); i++) {
				if (lst.get(i).intValue() == grId) {
					return true;
				}
			}
			return false;
		}
	}

	ArrayList<VInfo> vLstInfo = new ArrayList<VInfo>();

	ArrayList<StreamInfo> mStreamInfo = new ArrayList<StreamInfo>();
	
	boolean mbContentDBUpdated = false;
	SPContentStore allContent = SPContentStore.getInstance(this);
	ArrayList<SPContentStore.ContentInfo> mFileSelection = new ArrayList<SPContentStore.ContentInfo>();
	ArrayList<SPContentStore.ContentInfo> mFileSelectionDlg = new ArrayList<SPContentStore.ContentInfo>();


	StarListAdapter adapterStarList = null;
	EFileAdapter adapterFolderList = null;
	AlbumAdapter adapterAlbumList = null;
	EFileAdapter2 adapterFolderList2 = null;
	StreamAdapter mStreamAdapter = null;
	GrGuiInfo grGuiInfo = new GrGuiInfo();
	int skinId = 0;
	boolean tabReverse = false;
	SlidingTabLayout mSlidingTabLayout;
	

	ViewPager vp_main = null;


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			Intent aIntent=new Intent();
			// skinId is returned even when the user leaves with back, so the caller can pick up a
			// changed skin.
			aIntent.putExtra("skinId", skinId);
			setResult(RESULT_CANCELED, aIntent);
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.starlist);

		mThemeColor = getResources().getColor(R.color.app_theme);
		mThemeColorTxt = getResources().getColor(R.color.gcol_grey_4);
		// Only the alpha byte is masked down. For example, 0xFF3366CC becomes 0x403366CC, which
		// gives a translucent highlight in the theme's hue.
		mThemeColorHL = (0x40ffffff & mThemeColor); 
		
		mFolder = getResources().getDrawable(R.drawable.slfolder);
		mFolder.setColorFilter(mThemeColorTxt, PorterDuff.Mode.MULTIPLY);

		mFolderOpen = getResources().getDrawable(R.drawable.slfolderopen);
		mFolderOpen.setColorFilter(mThemeColorTxt, PorterDuff.Mode.MULTIPLY);

		mItemMusic = getResources().getDrawable(R.drawable.slitemmusic);
		mItemMusic.setColorFilter(mThemeColorTxt, PorterDuff.Mode.MULTIPLY);

		mItemAlbum = getResources().getDrawable(R.drawable.slitemalbum);
		mItemAlbum.setColorFilter(mThemeColorTxt, PorterDuff.Mode.MULTIPLY);

		mItemVideo = getResources().getDrawable(R.drawable.slitemvideo);
		mItemVideo.setColorFilter(mThemeColorTxt, PorterDuff.Mode.MULTIPLY);

		mFolderPlay = getResources().getDrawable(R.drawable.slfolderplay);
		mFolderPlay.setColorFilter(mThemeColorTxt, PorterDuff.Mode.MULTIPLY);

		mChecked = getResources().getDrawable(R.drawable.checkedt);
		mChecked.setColorFilter(mThemeColor, PorterDuff.Mode.MULTIPLY);
		
		// These are whole pixels, truncated from dp. At a density of 2.0, m4DP is 8 and mDP is 2.
		m4DP = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
		mDP = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
		
		prefs = getSharedPreferences("starcfg", Context.MODE_PRIVATE);

		mDatabase = openOrCreateDatabase("stardylist.db", 
				Context.MODE_PRIVATE, null);

		cfgTxtDecode = prefs.getInt("tdec", 0);
		nLastPlayedRow = prefs.getInt("lastidx", -1);
		allContent.setTitleMode(prefs.getBoolean("ttitle", true));
		
		mDatabase = openOrCreateDatabase("stardylist.db", Context.MODE_PRIVATE, null);
		
		vp_main = (ViewPager)findViewById(R.id.vp_main);
		vp_main.setPageMarginDrawable(new ColorDrawable(getResources().getColor(R.color.gcol_grey_a)));
		vp_main.setPageMargin(mDP);
		// There are three tabs, so a limit of 2 keeps every page in memory while any one of them
		// is shown.
		vp_main.setOffscreenPageLimit(2);
		CustomPagerAdapter vpAdapter = new CustomPagerAdapter();
		vp_main.setAdapter(vpAdapter);
		
		mSlidingTabLayout = (SlidingTabLayout)findViewById(R.id.sliding_tabs);
		int ImgResIdL[] ={R.drawable.sltabhistory1, R.drawable.slitemmusic1, R.drawable.slitemmusic2};
		ImageView imgViewsL[] = new ImageView[ImgResIdL.length];
		int pad = dpToPx(8);
		for (int i = 0; i < imgViewsL.length; i++) {
			imgViewsL[i] = new ImageView(this);
			imgViewsL[i].setImageResource(ImgResIdL[i]);
			// The bottom padding is 1.5 times the others. For example, with pad = 24, the bottom
			// is 36.
			imgViewsL[i].setPadding(pad, pad, pad, pad * 3 / 2);
			imgViewsL[i].getDrawable().setColorFilter(mThemeColor, PorterDuff.Mode.MULTIPLY);
		}
		mSlidingTabLayout.setCustomTabImageView(imgViewsL);
		mSlidingTabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
			@Override
			public int getIndicatorColor(int position) {
				return mThemeColor;
			}
			@Override
			public int getDividerColor(int position) { return 0; }
		});
		mSlidingTabLayout.setViewPager(vp_main);
		mSlidingTabLayout.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Folder and album lists are re-sorted only once after a content update, and only
				// when tab 1 is shown. Clearing the flag first stops the work from repeating on
				// later tab switches.
				if (mbContentDBUpdated) {
					if (position == 1) {
						mbContentDBUpdated = false;
						Collections.sort(allContent.mAllFolder);
						Collections.sort(allContent.mAllAlbumFolder);
						adapterFolderList.notifyDataSetChanged();
						adapterAlbumList.notifyDataSetChanged();
						adapterFolderList2.notifyDataSetChanged();
					}
				}
			}
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }
			@Override
			public void onPageScrollStateChanged(int state) { }
		 });
		clearSelection();
	}


	@Override
	protected void onPause() {
		Log.i(LOG_TAG, "On onPause:");

		super.onPause();
	}

	@Override
	protected void onDestroy() {
		mDatabase.close();
		// onResume reopens the database whenever this field is null.
		mDatabase = null; // in case not destroyed but re-open in onResume
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		LOGE("On Resume:");
		if (mDatabase==null) {
			mDatabase = openOrCreateDatabase("stardylist.db", 
					Context.MODE_PRIVATE, null);
		}

		// All three lists are rebuilt from the database on every resume, so changes made in other
		// activities show up here.
		updateStreamInfo();
		updateDBInfo();
		genVInfo();
		
		super.onResume();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == INTENT_MP3_BROSWER) {
			if (resultCode == RESULT_OK) {
				int nId = data.getIntExtra("stardyId", -1);
				Log.i(LOG_TAG, "onActivityResult RESULT_OK ID:" + nId);

				if(mDatabase == null) {
					mDatabase = openOrCreateDatabase("stardylist.db", Context.MODE_PRIVATE, null);
				}

				// The list is only handed back if it has at least one mp3path row. An empty list
				// shows a warning, and the activity stays open.
				Cursor c = mDatabase.query("mp3path", null, "stardykey=" + nId, null, null, null, null);
				int nCnt = c.getCount();
				c.close();
				// The database is closed here and set to null. onResume reopens it before any
				// later query.
				if (mDatabase!=null) mDatabase.close();
				mDatabase = null;

				if (nCnt==0) {
					new AlertDialog.Builder(new ContextThemeWrapper(
							StarListManager.this, R.style.dialog_light))
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setTitle(R.string.alert_warn)
							.setMessage(R.string.alert_stardy_empty)
							.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
								}
							}).show();
				} else {
					Intent aIntent=new Intent();
					aIntent.putExtra("stardyId", nId);
					// A startMp3Id of -1 passes no particular track to start with.
					aIntent.putExtra("startMp3Id", -1);
					setResult(RESULT_OK, aIntent);
					finish();
				}
			}
		} else if (requestCode == INTENT_QR) {
			IntentResult scanResult = IntentIntegrator.parseActivityResult(resultCode, data);
			// parseActivityResult returns null when the result is not from a scan. Null contents
			// mean the user cancelled the scan.
			if (scanResult != null) {
				String urlStr = scanResult.getContents();
				if (urlStr == null) {
					Toast.makeText(this, "Cancelled", Toast.LENGTH_LONG).show();
				} else {
					updateDownFromURL(urlStr);
				}
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}
	void updateDownFromURL( String url1 ) {
		LOGE (url1);

		Cursor c = mDatabase.query("urllist4", null, "url=?", new String[]{url1}, null, null, null);
		// A URL that is already known is copied into a new row with the stored path, full URL and
		// target size. It is shown as complete (curSize equals targetsize), and no download is
		// started.
		if (c.moveToFirst()) {
			String title = c.getString(c.getColumnIndex("title"));
			String rootPath = c.getString(c.getColumnIndex("path"));
			String url2 = c.getString(c.getColumnIndex("urlfull"));
			int length = c.getInt(c.getColumnIndex("targetsize"));

			ContentValues cv = new ContentValues();
			cv.put("path", rootPath);
			cv.put("url", url1);
			cv.put("urlfull", url2);
			cv.put("title", title);
			cv.put("targetsize", length);
			// insert returns the new row id, or -1 if the insert fails.
			int newId = (int)mDatabase.insert("urllist4", null, cv);

			StreamInfo si = new StreamInfo(newId, title, url2, rootPath, length, length);
			mStreamInfo.add(0, si);
			LOGE("ORIGINAL si 1:" + si);
			mStreamAdapter.notifyDataSetChanged();
		} else {
			String y = SPUtil.getCurDate();
			// New downloads go into a folder named after the current date, and the title is taken
			// from the current time.
			String rootPath = SDCard.getAppRootDirectory() + "/" + y;
			File thF = new File(rootPath);
			if (!thF.exists())
				thF.mkdirs();


			String title = SPUtil.getCurTime();

			ContentValues cv = new ContentValues();
			cv.put("url", url1);
			cv.put("urlfull", url1);
			cv.put("path", rootPath);
			cv.put("title", title);
			int newId = (int)mDatabase.insert("urllist4", null, cv);

			StreamInfo si = new StreamInfo(newId, title, url1, rootPath, 0);
			mStreamInfo.add(0, si);
			LOGE("ORIGINAL si 0:" + si);
			mStreamAdapter.notifyDataSetChanged();

			// The second argument is 0, which starts the download from offset 0.
			new DownloadTask(rootPath, 0).execute(url1);
		}
		c.close();
	}

	class StreamInfo {
		int id;
		String url;
		String path;
		String title;
		int targetSize;
		/**
		 * curSize is the number of bytes already on disk, and targetSize is the expected full
		 * size. 0 means the size is not known yet.
		 */
		int curSize;
		boolean bStop;
		boolean bMediaRegistered;
		StreamInfo(int i, String t, String u, String p, int thSiz) {
			id = i;
			url = u;
			path = p;
			title = t;
			targetSize = thSiz;
			curSize = 0;
			bStop = false;
			bMediaRegistered = false;
		}
		StreamInfo(int i, String t, String u, String p, int thSiz, int curSiz) {
			this(i, t, u, p, thSiz);
			curSize = curSiz;
		}
	}

	private void updateStreamInfo() {
		mStreamInfo.removeAll(mStreamInfo);

		Cursor streamC = mDatabase.query("urllist4", null, null, null, null, null, "id");

		streamC.moveToFirst();
		while (!streamC.isAfterLast()) {

			String path = streamC.getString(streamC.getColumnIndex("path"));
			File ns = new File (path);
			// The downloaded size is the file's current length on disk, or 0 if the file does not
			// exist yet.
			int curSiz = 0;
			if (ns.exists()) {
				curSiz = (int)ns.length();
			}

			LOGE("updateStreamInfo:" + path + " " + curSiz);
			// The query is sorted by ascending id, and each row goes in at index 0, so the newest
			// stream comes first. This matches updateDownFromURL, which also prepends.
			mStreamInfo.add(0, new StreamInfo(streamC.getInt(0), 
					streamC.getString(streamC.getColumnIndex("title")), 
					streamC.getString(streamC.getColumnIndex("urlfull")),
					path,
					streamC.getInt(streamC.getColumnIndex("targetsize")),
					curSiz));
			streamC.moveToNext();
		}
		streamC.close();
	}

	private void updateDBInfo() {
		Log.i(LOG_TAG, "updateDBInfo");
		totalDbInfo.removeAll (totalDbInfo);

		Cursor c1 = mDatabase.query("stardyname", null, null, null, null, null, null);
		int skin = 0;
		Integer n2 = 0;
		c1.moveToFirst();
		while (!c1.isAfterLast()) {
			//Set default tab
			if (c1.getString(2)==null) {
				ContentValues values = new ContentValues();
				values.put("catidx", n2);
				mDatabase.update("stardyname", values, "id=" + c1.getString(0), null);
			} else {
				skin = Integer.parseInt(c1.getString(2));
				// Only catidx values 0 to 7 are accepted. A null or out-of-range value is written
				// back to the row as 0.
				if (skin > 7 || skin < 0) {
					ContentValues values = new ContentValues();
					values.put("catidx", n2);
					mDatabase.update("stardyname", values, "id=" + c1.getString(0), null);
					skin = 0;
				}
			}

			DBInfo tmpTi = new DBInfo(c1.getString(1), Integer.parseInt(c1.getString(0)), skin);

			Cursor c = mDatabase.query("mp3order", null, "stardykey=" + c1.getString(0), null, null, null, "mp3order");
			c.moveToFirst();
			while (!c.isAfterLast()) {
				Cursor c2;
				int midx = -1;
				try {
					midx = Integer.parseInt(c.getString(4));
				} catch(Exception e) {
				}

				// A parsable, non-negative column 4 marks a folder entry that points into dirpath.
				// Otherwise the entry is a file whose id is read from column 3.
				if (midx>=0) {
					c2 = mDatabase.query("dirpath", null, "id="+ midx, null, null, null, null);

					// When the referenced row is gone, the dangling mp3order row is deleted and
					// the loop stops, so later members of this list are left out until the next
					// reload.
					if (c2.getCount() == 0) {
						mDatabase.delete("mp3order", "id=" + c.getString(0), null);
						c2.close();
						break;
					}
					c2.moveToFirst();
					boolean includeSub = false;
					try {
						includeSub = Integer.parseInt(c2.getString(4)) > 0 ? true : false;
					} catch (Exception e) {
					}

					tmpTi.addMember(new DBMemberInfo(c2.getString(1), Integer.parseInt(c2.getString(0)), 
							true, includeSub));
					c2.close();
				} else {
					c2 = mDatabase.query("mp3path", null, "id="+ c.getString(3), null, null, null, null);

					if (c2.getCount() == 0) {
						mDatabase.delete("mp3order", "id=" + c.getString(0), null);
						c2.close();
						break;
					}

					c2.moveToFirst();

					tmpTi.addMember(new DBMemberInfo(c2.getString(1), Integer.parseInt(c2.getString(0)), 
							false, false, c2.getString(2)));
					c2.close();
				}
				c.moveToNext();
			}
			c.close();

			// Inserting at index 0 reverses the cursor order in totalDbInfo.
			totalDbInfo.add(0, tmpTi);
			c1.moveToNext();
		}
		c1.close();
	}

	private void updateStardyInfo(int nId) {

		int i = 0;
		// nId must be present in totalDbInfo. If it is not, i ends equal to size() and the get(i)
		// below throws IndexOutOfBoundsException.
		for (i=0; i < totalDbInfo.size(); i++)
			if (totalDbInfo.get(i).getId() ==  nId)
			{
				break;
			}

		DBInfo tmpTi = new DBInfo(totalDbInfo.get(i).getName(), totalDbInfo.get(i).getId(), totalDbInfo.get(i).getSkin());

		Cursor c = mDatabase.query("mp3order", null, "stardykey=" + totalDbInfo.get(i).getId(), null, null, null, "mp3order");
		Log.i(LOG_TAG, "Song Count:" + c.getCount());
		c.moveToFirst();
		while (!c.isAfterLast())
		{
			Cursor c2;
			int midx = -1;
			try {
				midx = Integer.parseInt(c.getString(4));
			} catch(Exception e) {
			}

			if (midx>=0) {
				c2 = mDatabase.query("dirpath", null, "id="+ midx, null, null, null, null);

				if (c2.getCount() == 0) {
					mDatabase.delete("mp3order", "id=" + c.getString(0), null);
					Log.i(LOG_TAG, "DB Curroupt id:" + c.getString(0));
					c2.close();
					break;
				}
				c2.moveToFirst();
				boolean includeSub = false;
				try {
					includeSub = Integer.parseInt(c2.getString(4)) > 0 ? true : false;
				} catch (Exception e) {
				}

				tmpTi.addMember(new DBMemberInfo(c2.getString(1), 
						Integer.parseInt(c2.getString(0)), true, includeSub));
				c2.close();
			} else {
				c2 = mDatabase.query("mp3path", null, "id="+ c.getString(3), null, null, null, null);

				if (c2.getCount() == 0) {
					mDatabase.delete("mp3order", "id=" + c.getString(0), null);
					Log.i(LOG_TAG, "DB Curroupt id:" + c.getString(0));
					c2.close();
					break;
				}
				c2.moveToFirst();
				Log.i(LOG_TAG, "Song:" + c2.getString(1) + " Id" + c2.getString(0));

				// Unlike updateDBInfo, file members built here get no path, so their path stays
				// null.
				tmpTi.addMember(new DBMemberInfo(c2.getString(1), Integer.parseInt(c2.getString(0)),
						false));
				c2.close();
			}


			c.moveToNext();
		}
		c.close();

		// The rebuilt entry replaces the old one at the same index, so its position in the list
		// does not change.
		totalDbInfo.remove(i);
		totalDbInfo.add(i, tmpTi);

	}
}
