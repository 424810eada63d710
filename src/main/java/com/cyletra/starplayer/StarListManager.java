/*
 * Lets the user choose what the player plays next, using three ViewPager pages: saved play lists
 * kept in the SQLite database "stardylist.db", a browser over the folders and albums held by the
 * shared SPContentStore, and a list of files downloaded from URLs. onResume reloads the urllist4
 * rows into mStreamInfo and the stardyname, mp3order, mp3path and dirpath rows into totalDbInfo,
 * which genVInfo then flattens into vLstInfo, the rows StarListAdapter draws. Most choices write
 * rows into mp3path and mp3order, then pass a list id as "stardyId" and an mp3path row id as
 * "startMp3Id" (-1 when no song is picked) back through setResult and finish. The page adapters
 * exist only once the pager builds their pages, and mDatabase must be open before any query.
 */
package com.cyletra.starplayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import com.ibm.icu.text.CharsetDetector;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;
import com.mpatric.mp3agic.ID3v2;
import com.slidingbar.SlidingTabLayout;
import com.cyletra.global.FViewHolder;
import com.cyletra.global.NaturalCompare;
import com.cyletra.global.SPContentStore;
import com.cyletra.global.SPDialogDetail;
import com.cyletra.global.SPGlobal;
import com.cyletra.global.SPUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Holds the state of all three pages; its inner adapters, tasks and dialogs read and write these
 * fields directly rather than receiving them as parameters.
 */
public class StarListManager extends Activity  {
	/**
	 * Colors read from resources in onCreate: the theme color tints check marks and tab icons, the
	 * grey text color tints every list icon, and the highlight color is drawn behind expanded
	 * groups.
	 */
	int mThemeColor, mThemeColorHL, mThemeColorTxt;
	/**
	 * Loaded and tinted once in onCreate, then shared by every row of every adapter, so each row
	 * shows these same Drawable objects rather than its own copies.
	 */
	Drawable mFolder, mFolderOpen, mItemMusic, mItemAlbum, mFolderPlay, mChecked, mItemVideo;
	/**
	 * Pixel sizes of 4dp and 1dp, computed once in onCreate and used for paddings, spacings and
	 * divider heights.
	 */
	int m4DP, mDP;
	/**
	 * Written by the refresh listener of folder member rows in StarListAdapter.
	 */
	boolean bIncSubDir;
	int refreshDirKey;
	private final String rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
	/**
	 * Read by CustomPagerAdapter.finishUpdate, which clears it only at the moment it switches to
	 * the browser page because no saved list exists.
	 */
	boolean bJustCreated = true;
	String UP_DIR = "../";
	private ArrayList<RowInfo> fileitems = new ArrayList<RowInfo>();
	
	
	/**
	 * Spacing of mp3order weights: new members get (i + 1) * WEIGHT_BASE, i.e. 1000, 2000, 3000,
	 * so a drag can give a row the midpoint of its neighbours (1500 between 1000 and 2000) without
	 * touching other rows, until a gap falls under 8 and the whole list is renumbered.
	 */
	public static final int WEIGHT_BASE = 1000;

	static final String LOG_TAG = "StarListManager";

	/**
	 * Request codes told apart in onActivityResult: the first for a result carrying a "stardyId",
	 * INTENT_QR for the barcode scan started from the download page.
	 */
	public static final int INTENT_MP3_BROSWER = 1;
	public static final int INTENT_QR = 10;

	/**
	 * Preferences file "starcfg" with the keys "tdec" (lyric charset index), "lastidx" (last
	 * played list id), "ttitle" (tag title versus file name) and "lasttab" (last browser tab).
	 */
	SharedPreferences prefs;
	/**
	 * Opened in onCreate and reopened by onResume or onActivityResult whenever it is null;
	 * onDestroy and the first branch of onActivityResult close it and set it back to null.
	 */
	SQLiteDatabase mDatabase = null;
	
	/**
	 * 0 decodes lyric bytes with the charset the ID3v2 tag names; any other value indexes
	 * R.array.cfg_txt_dec for a fixed charset name.
	 */
	int cfgTxtDecode = 0;
	/**
	 * Id of the list whose header is drawn in mint on the saved-lists page.
	 */
	int nLastPlayedRow = -1;
	

	/**
	 * One member of a saved list: either a song row of mp3path (isDir false, path filled in by
	 * updateDBInfo) or a folder row of dirpath (isDir true, bIncSub from that row's fifth column);
	 * id is the row id in whichever table it came from.
	 */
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
		DBMemberInfo(String n, int i, boolean idir, boolean bIncS, String pa) {
			name = n;
			id = i;
			isDir = idir;	
			bIncSub = bIncS;
			path = pa;
		}
	}

	/**
	 * One DBInfo per stardyname row, rebuilt wholesale by updateDBInfo and patched one entry at a
	 * time by updateStardyInfo; genVInfo, the go button and the folder lookups read it.
	 */
	ArrayList<DBInfo> totalDbInfo = new ArrayList<DBInfo>();

	/**
	 * A saved list: its stardyname row id, its skin index from column catidx, and its members in
	 * ascending mp3order weight.
	 */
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
			// Both names are upper-cased before NaturalCompare, so case does not affect the order;
			// tabReverse flips the sign to sort descending.
			int ret = NaturalCompare.compare(starName.toUpperCase(), another.getName().toUpperCase());
			if (tabReverse) ret *= -1;
			return ret;
		}
	}

	/**
	 * Remembers which list ids are expanded on the saved-lists page; the header click toggles an
	 * id and genVInfo asks isExpanded for each list, so the expanded state survives every rebuild
	 * of vLstInfo.
	 */
	class GrGuiInfo {
		String actionStr;
		int nId;
		ArrayList<Integer> lst = new ArrayList<Integer>();

		// returns true when the group becomes expanded
		boolean toggleExpandedGrId(int grId) {
			// Linear search over the expanded ids: a hit is removed (collapse), a miss appended
			// (expand). With lst [3, 7], toggling 7 leaves [3] and returns false; toggling 5 gives
			// [3, 5] and returns true.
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

	/**
	 * Flattened rows of the saved-lists page, shared by reference with StarListAdapter: each list
	 * header, followed, when that list is expanded, by one row per member and a trailing "add new"
	 * row whose id is -1.
	 */
	ArrayList<VInfo> vLstInfo = new ArrayList<VInfo>();

	/**
	 * Download entries, newest first: updateStreamInfo and updateDownFromURL both insert at index
	 * 0, and StreamAdapter draws them in this order.
	 */
	ArrayList<StreamInfo> mStreamInfo = new ArrayList<StreamInfo>();
	
	/**
	 * Set by a finished download's media scan callback; onPageSelected resorts and redraws the
	 * browser lists the next time page 1 is selected, then clears it.
	 */
	boolean mbContentDBUpdated = false;
	/**
	 * Shared store of scanned media; its folder and album lists are the very list objects the
	 * browser adapters display and sort, and its albumImgMap caches thumbnails by media id.
	 */
	SPContentStore allContent = SPContentStore.getInstance(this);
	/**
	 * Files checked on the browser's third tab, in click order; each entry is the store's own
	 * ContentInfo, whose bChecked flag is kept in step with membership here.
	 */
	ArrayList<SPContentStore.ContentInfo> mFileSelection = new ArrayList<SPContentStore.ContentInfo>();
	/**
	 * Files checked in the "add new song" dialog, kept apart from mFileSelection; the dialog
	 * adapter's constructor and clearSelection empty it.
	 */
	ArrayList<SPContentStore.ContentInfo> mFileSelectionDlg = new ArrayList<SPContentStore.ContentInfo>();


	/**
	 * These stay null until CustomPagerAdapter.instantiateItem builds their pages; onResume checks
	 * adapterFolderList for null before notifying the browser adapters.
	 */
	StarListAdapter adapterStarList = null;
	EFileAdapter adapterFolderList = null;
	AlbumAdapter adapterAlbumList = null;
	EFileAdapter2 adapterFolderList2 = null;
	StreamAdapter mStreamAdapter = null;
	GrGuiInfo grGuiInfo = new GrGuiInfo();
	/**
	 * Skin chosen in the latest skin picker: each picker sets it before showing (0 for a new list,
	 * the list's own skin when editing), SkinAdapter clicks change it, OK handlers store it in
	 * catidx, and onKeyDown returns it.
	 */
	int skinId = 0;
	/**
	 * Read by DBInfo.compareTo to reverse the order.
	 */
	boolean tabReverse = false;
	SlidingTabLayout mSlidingTabLayout;
	

	ViewPager vp_main = null;


	/**
	 * Back ends the activity with RESULT_CANCELED, but the result intent still carries the current
	 * skinId.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			Intent aIntent=new Intent();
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
		// ANDing with 0x40ffffff keeps the RGB and masks the alpha: an opaque theme color
		// 0xFF336699 becomes 0x40336699, about a quarter opaque, used behind expanded groups.
		mThemeColorHL = (0x40ffffff & mThemeColor); 
		
		mFolder = getResources().getDrawable(R.drawable.slfolder);
		// MULTIPLY multiplies each icon's pixels by the grey text color, so white parts take that
		// grey; only the check mark is tinted with the theme color instead.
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
		
		// At a screen density of 2.0 these come to 8 and 2 pixels.
		m4DP = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
		mDP = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
		
		prefs = getSharedPreferences("starcfg", Context.MODE_PRIVATE);

		mDatabase = openOrCreateDatabase("stardylist.db", 
				Context.MODE_PRIVATE, null);

		// Read once per creation; the functions that write titles read "ttitle" again themselves
		// each time.
		cfgTxtDecode = prefs.getInt("tdec", 0);
		nLastPlayedRow = prefs.getInt("lastidx", -1);
		allContent.setTitleMode(prefs.getBoolean("ttitle", true));
		
		mDatabase = openOrCreateDatabase("stardylist.db", Context.MODE_PRIVATE, null);
		
		vp_main = (ViewPager)findViewById(R.id.vp_main);
		vp_main.setPageMarginDrawable(new ColorDrawable(getResources().getColor(R.color.gcol_grey_a)));
		vp_main.setPageMargin(mDP);
		// With three pages, a limit of two keeps every page alive once built, so their adapters
		// and list views are not torn down when the user swipes to another page.
		vp_main.setOffscreenPageLimit(2);
		CustomPagerAdapter vpAdapter = new CustomPagerAdapter();
		vp_main.setAdapter(vpAdapter);
		
		mSlidingTabLayout = (SlidingTabLayout)findViewById(R.id.sliding_tabs);
		// One tinted icon per pager page, in page order: saved lists, browser, downloads.
		int ImgResIdL[] ={R.drawable.sltabhistory1, R.drawable.slitemmusic1, R.drawable.slitemmusic2};
		ImageView imgViewsL[] = new ImageView[ImgResIdL.length];
		int pad = dpToPx(8);
		for (int i = 0; i < imgViewsL.length; i++) {
			imgViewsL[i] = new ImageView(this);
			imgViewsL[i].setImageResource(ImgResIdL[i]);
			// Bottom padding is one and a half times the side padding: 8dp gives 12dp.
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
				// Only page 1 shows the store's lists, so the resort waits until that page is
				// selected; the three adapters exist by then because the page has been built.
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
		// The store outlives this activity, so check marks left from an earlier visit are cleared
		// here along with both selection lists.
		clearSelection();
	}


	@Override
	protected void onPause() {
		Log.i(LOG_TAG, "On onPause:");

		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Setting the field to null lets onResume reopen the database if this instance is resumed
		// again.
		if (mDatabase!=null) mDatabase.close();
		mDatabase = null; // in case not destroyed but re-open in onResume
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		// Order matters: the database is reopened before any query, and genVInfo reads
		// totalDbInfo, which updateDBInfo must rebuild first.
		LOGE("On Resume:");
		if (mDatabase==null) {
			mDatabase = openOrCreateDatabase("stardylist.db", 
					Context.MODE_PRIVATE, null);
		}

		updateStreamInfo();
		updateDBInfo();
		genVInfo();
		// The browser pages hold the store's own lists, which Intro's scan may have refilled
		// since they were built: sorted and shown again, as onPageSelected does.
		if (adapterFolderList != null) {
			Collections.sort(allContent.mAllFolder);
			Collections.sort(allContent.mAllAlbumFolder);
			adapterFolderList.notifyDataSetChanged();
			adapterAlbumList.notifyDataSetChanged();
			adapterFolderList2.notifyDataSetChanged();
		}
		
		super.onResume();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The result names a list id; the list is handed back to the caller only when mp3path
		// holds at least one row for it, otherwise a warning is shown and the activity stays open.
		if (requestCode == INTENT_MP3_BROSWER) {
			if (resultCode == RESULT_OK) {
				int nId = data.getIntExtra("stardyId", -1);
				Log.i(LOG_TAG, "onActivityResult RESULT_OK ID:" + nId);

				if(mDatabase == null) {
					mDatabase = openOrCreateDatabase("stardylist.db", Context.MODE_PRIVATE, null);
				}

				Cursor c = mDatabase.query("mp3path", null, "stardykey=" + nId, null, null, null, null);
				int nCnt = c.getCount();
				c.close();
				// The database is closed right after the count and the field set to null;
				// onResume, which runs after an activity result, opens it again.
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
					aIntent.putExtra("startMp3Id", -1);
					setResult(RESULT_OK, aIntent);
					finish();
				}
			}
		} else if (requestCode == INTENT_QR) {
			// parseActivityResult returns null when the result does not come from the scanner;
			// null contents mean the scan was cancelled.
			IntentResult scanResult = IntentIntegrator.parseActivityResult(resultCode, data);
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
	/**
	 * Adds a download entry for a URL. A URL already in urllist4 gets a copy of that row (same
	 * folder, full URL, title and size) shown as complete without downloading again. A new URL
	 * gets a folder named after the current date, a row titled with the current time, and a
	 * DownloadTask that fills in the real title, path and size once the server answers.
	 */
	void updateDownFromURL( String url ) {
		LOGE (url);

		// The URL is bound as a query argument, so its characters are matched literally rather
		// than read as SQL.
		Cursor c = mDatabase.query("urllist4", null, "url=?", new String[]{url}, null, null, null);
		if (c.moveToFirst()) {
			String title = c.getString(c.getColumnIndex("title"));
			// Shadows the field of the same name with the folder stored in the earlier row.
			String rootPath = c.getString(c.getColumnIndex("path"));
			String urlFull = c.getString(c.getColumnIndex("urlfull"));
			int length = c.getInt(c.getColumnIndex("targetsize"));

			ContentValues cv = new ContentValues();
			cv.put("path", rootPath);
			cv.put("url", url);
			cv.put("urlfull", urlFull);
			cv.put("title", title);
			cv.put("targetsize", length);
			int newId = (int)mDatabase.insert("urllist4", null, cv);

			// Passing the stored size as both target and current size makes StreamAdapter show 100
			// percent and the play button at once.
			StreamInfo si = new StreamInfo(newId, title, urlFull, rootPath, length, length);
			mStreamInfo.add(0, si);
			LOGE("ORIGINAL si 1:" + si);
			mStreamAdapter.notifyDataSetChanged();
		} else {
			String curDate = SPUtil.getCurDate();
			String rootPath = SDCard.getAppRootDirectory() + "/" + curDate;
			File thF = new File(rootPath);
			if (!thF.exists())
				thF.mkdirs();


			String title = SPUtil.getCurTime();

			ContentValues cv = new ContentValues();
			cv.put("url", url);
			cv.put("urlfull", url);
			cv.put("path", rootPath);
			cv.put("title", title);
			int newId = (int)mDatabase.insert("urllist4", null, cv);

			// A target size of 0 shows 0 percent until the task's first progress update writes the
			// real size.
			StreamInfo si = new StreamInfo(newId, title, url, rootPath, 0);
			mStreamInfo.add(0, si);
			LOGE("ORIGINAL si 0:" + si);
			mStreamAdapter.notifyDataSetChanged();

			// Index 0 is the entry inserted just above; DownloadTask reads that position in its
			// constructor, so nothing else may be inserted at 0 between the two lines.
			new DownloadTask(rootPath, 0).execute(url);
		}
		c.close();
	}

	/**
	 * State of one download row: id is the urllist4 row id, curSize the bytes on disk or received
	 * so far, bStop a flag the copy loop checks before each read, and bMediaRegistered set once
	 * the media scanner reports the finished file.
	 */
	class StreamInfo {
		int id;
		String url;
		String path;
		String title;
		int targetSize;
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

	/**
	 * Rebuilds mStreamInfo from urllist4 in id order, inserting each entry at the front, so ids 1,
	 * 2, 3 become [3, 2, 1]; each entry's current size is the length of its file on disk, or 0
	 * when the file is missing.
	 */
	private void updateStreamInfo() {
		// removeAll with the list itself as argument empties it.
		mStreamInfo.removeAll(mStreamInfo);

		Cursor streamC = mDatabase.query("urllist4", null, null, null, null, null, "id");

		streamC.moveToFirst();
		while (!streamC.isAfterLast()) {

			String path = streamC.getString(streamC.getColumnIndex("path"));
			File ns = new File (path);
			int curSiz = 0;
			if (ns.exists()) {
				curSiz = (int)ns.length();
			}

			LOGE("updateStreamInfo:" + path + " " + curSiz);
			// Column 0 is the row id; the other columns are looked up by name.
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

	/**
	 * Rebuilds totalDbInfo from stardyname (column 0 id, 1 name, 2 catidx). A null or out-of-range
	 * catidx is written back as 0 and used as 0. Each list's members come from its mp3order rows
	 * in ascending weight, where column 3 holds the mp3path id and column 4 the dirpath id; a
	 * numeric dirpath id of zero or more makes the member a folder, anything else a song.
	 */
	private void updateDBInfo() {
		Log.i(LOG_TAG, "updateDBInfo");
		totalDbInfo.removeAll (totalDbInfo);

		Cursor c1 = mDatabase.query("stardyname", null, null, null, null, null, null);
		int skin = 0;
		Integer nDefaultCat = 0;
		c1.moveToFirst();
		while (!c1.isAfterLast()) {
			//Set default tab
			if (c1.getString(2)==null) {
				ContentValues values = new ContentValues();
				values.put("catidx", nDefaultCat);
				mDatabase.update("stardyname", values, "id=" + c1.getString(0), null);
				skin = 0;
			} else {
				skin = Integer.parseInt(c1.getString(2));
				if (skin > SPGlobal.SKIN_ID_LAST || skin < 0) {
					ContentValues values = new ContentValues();
					values.put("catidx", nDefaultCat);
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
					// A null or non-numeric column makes parseInt throw, which leaves midx at -1
					// and reads the row as a song.
					midx = Integer.parseInt(c.getString(4));
				} catch(Exception e) {
				}

				if (midx>=0) {
					// dirpath columns used here: 0 id, 1 display name, 4 the include-subfolders
					// flag, where a positive number means true and anything unparsable means
					// false.
					c2 = mDatabase.query("dirpath", null, "id="+ midx, null, null, null, null);

					// An order row whose target row is gone is deleted, and the rest of this
					// list's members are skipped for this pass.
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
					// mp3path columns used here: 0 id, 1 title, 2 file path.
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

			// Each list goes to the front, so totalDbInfo holds the lists in the reverse of the
			// cursor's order.
			totalDbInfo.add(0, tmpTi);
			c1.moveToNext();
		}
		c1.close();
	}

	/**
	 * Rereads the members of one list and puts the new DBInfo at the same index, keeping its place
	 * in totalDbInfo; drop calls it after changing a weight, and scanDiff after removing a folder
	 * member.
	 */
	private void updateStardyInfo(int nId) {

		int i = 0;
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

				tmpTi.addMember(new DBMemberInfo(c2.getString(1), Integer.parseInt(c2.getString(0)),
						false));
				c2.close();
			}


			c.moveToNext();
		}
		c.close();

		// Removing and re-adding at the same index replaces the entry without shifting the others.
		totalDbInfo.remove(i);
		totalDbInfo.add(i, tmpTi);

	}

	/**
	 * A row shown in the DirAdapter dialog or used for path matching: id is the mp3path row id,
	 * and filePath is set only by the three-argument constructor.
	 */
	class DirInfo implements Comparable<DirInfo>{
		int id; // database id
		String fileName;
		String filePath;

		DirInfo(int id, String fileName) {
			this.id = id;
			this.fileName = fileName;
			this.filePath = null;
		}

		DirInfo(int id, String fileName, String filePath) {
			this.id = id;
			this.fileName = fileName;
			this.filePath = filePath;
		}

		@Override
		public int compareTo(DirInfo another) {
			// Upper-casing both names makes the order case-insensitive.
			String me = fileName.toUpperCase();
			String he = another.fileName.toUpperCase();
			return NaturalCompare.compare(me, he);
		}
	}

	/**
	 * Flattens totalDbInfo into vLstInfo. Lists A (id 5, expanded, two members) and B (id 9,
	 * collapsed) give five rows: A's header, its two members, an "add new" row with id -1 and
	 * parent id 5, then B's header. Member rows pass skin -1, which the VInfo constructor turns
	 * into 0.
	 */
	private void genVInfo() {

		vLstInfo.removeAll(vLstInfo);
		for (int i = 0; i < totalDbInfo.size(); i++) {

			vLstInfo.add(new VInfo(totalDbInfo.get(i).getName(),
					totalDbInfo.get(i).getId(), false, false, totalDbInfo.get(i)
							.getSkin()));

			// add subList;
			if (grGuiInfo.isExpanded(totalDbInfo.get(i).getId())) {
				for (int j = 0; j < totalDbInfo.get(i).getMemberNum(); j++) {
					vLstInfo.add(new VInfo(totalDbInfo.get(i).getMember(j).name,
							totalDbInfo.get(i).getMember(j).id, true, totalDbInfo
									.get(i).getMember(j).isDir, -1, totalDbInfo
									.get(i).getId(), totalDbInfo.get(i)
									.getMember(j).path));
				}

				// Add New Button
				vLstInfo.add(new VInfo(getResources().getString(
						R.string.add_new_song), -1, true, false, -1, totalDbInfo
						.get(i).getId(), ""));
			}
		}
		Log.i(LOG_TAG, "genVInfo num:" + vLstInfo.size());

		// Null until the saved-lists page has been built.
		if (adapterStarList != null)
			adapterStarList.notifyDataSetChanged();
	}

	/**
	 * Shows the detail dialog for an mp3path row id: reads title, path and duration (column 3, in
	 * milliseconds), then the ID3v2 lyrics and album image when the file has such a tag. Nothing
	 * is shown when the row is missing or its path is empty.
	 */
	void buildDetail(int index) {
		String title;
		String path;
		int duration;
		String fileName;
		int fileSize;

		Cursor c = mDatabase.query("mp3path", null, "id=" + index, null, null, null,
				null);
		if (0 == c.getCount()) {

			return;
		} else {
			c.moveToFirst();
			title = c.getString(1);
			path = c.getString(2);
			duration = Integer.parseInt(c.getString(3));
			// Keeps the part after the last slash: "/x/y/a.mp3" gives "a.mp3".
			fileName = path.substring(path.lastIndexOf('/') + 1);
			c.close();

			Log.i(LOG_TAG, "Detail path:" + path + " Decoding:" + cfgTxtDecode);

			if (path.length() == 0)
				return;

			fileSize = (int) new File(path).length();
			AudioInfo info;
			byte[] bImage = null;
			String source = null;

			try {
				info = new AudioInfo(path, true);
				if (info.hasId3v2Tag()) {
					ID3v2 tag = info.getId3v2Tag();

					byte[] encodedText = tag.getLyricBin();
					if (encodedText != null) {
						// The tag's encoding byte picks the charset name: 0 ISO-8859-1, 1 UTF-16,
						// 2 UTF-16BE, 3 UTF-8, and any other value keeps "unicode"; that name is
						// passed with the bytes to CharsetDetector.getString.
						if (cfgTxtDecode == 0) {
							String encoding = "unicode";
							switch (info.getId3v2Tag().getEnc()) {
							case 0:
								encoding = "ISO-8859-1";
								break;
							case 1:
								encoding = "UTF-16";
								break;
							case 2:
								encoding = "UTF-16BE";
								break;
							case 3:
								encoding = "UTF-8";
								break;
							}
							CharsetDetector detector = new CharsetDetector();
							detector.setText(encodedText);

							source = detector.getString(encodedText, encoding);
						} else {
							// A nonzero setting names the charset directly through the string
							// array, ignoring the tag's encoding byte.
							source = new String(encodedText, getResources()
									.getStringArray(R.array.cfg_txt_dec)[cfgTxtDecode]);
						}
					}

					bImage = tag.getAlbumImage();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// 125000 ms gives 125 seconds, i.e. 2 minutes and 5 seconds, formatted as "02:05".
			int min = (duration / 1000) / 60;
			int sec = (duration / 1000) % 60;

			String durationStr = String.format("%02d:%02d", min, sec);

			SPDialogDetail dg = new SPDialogDetail(StarListManager.this, title,
					fileName, path, fileSize / 1000 + "KB", durationStr, bImage,
					source);
			dg.show();

		}
	}

	/**
	 * The same dialog for files that may have no mp3path row, with title, path and duration taken
	 * from a store entry; the browser and dialog rows call it on long press.
	 */
	void buildDetail(String title, String path, int duration) {
		String fileName;
		int fileSize;

		fileName = path.substring(path.lastIndexOf('/') + 1);

		Log.i(LOG_TAG, "Detail path:" + path + " Decoding:" + cfgTxtDecode);

		if (path.length() == 0)
			return;

		fileSize = (int) new File(path).length();
		AudioInfo info = null;
		byte[] bImage = null;
		String source = null;

		try {
			info = new AudioInfo(path, true);
			if (info.hasId3v2Tag()) {
				ID3v2 tag = info.getId3v2Tag();

				byte[] encodedText = tag.getLyricBin();
				if (encodedText != null) {
					if (cfgTxtDecode == 0) {
						String encoding = "unicode";
						switch (info.getId3v2Tag().getEnc()) {
						case 0:
							encoding = "ISO-8859-1";
							break;
						case 1:
							encoding = "UTF-16";
							break;
						case 2:
							encoding = "UTF-16BE";
							break;
						case 3:
							encoding = "UTF-8";
							break;
						}
						CharsetDetector detector = new CharsetDetector();
						detector.setText(encodedText);

						source = detector.getString(encodedText, encoding);
					} else {
						source = new String(encodedText, getResources()
								.getStringArray(R.array.cfg_txt_dec)[cfgTxtDecode]);
					}
				}
				bImage = tag.getAlbumImage();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		int min = (duration / 1000) / 60;
		int sec = (duration / 1000) % 60;

		String durationStr = String.format("%02d:%02d", min, sec);

		SPDialogDetail dg = new SPDialogDetail(StarListManager.this, title,
				fileName, path, fileSize / 1000 + "KB", durationStr, bImage,
				source);
		dg.show();

	}

	/**
	 * Collects media files under parentDir whose absolute path, compared without case, matches no
	 * store entry; subfolders are entered only when needdir is true. A folder that cannot be
	 * listed yields an empty list. Every file is compared with every store entry, so the cost
	 * grows with files times store size.
	 */
	private ArrayList<String> listUnidentifiedFiles(File parentDir,
			boolean needdir) {

		ArrayList<String> files = new ArrayList<String>();
		File[] allFiles = parentDir.listFiles();

		if (allFiles == null)
			return files;
		for (int i = 0; i < allFiles.length; i++) {
			if (allFiles[i].isDirectory()) {
				if (needdir)
					files.addAll(listUnidentifiedFiles(allFiles[i], needdir));
			} else {
				if (SPUtil.isMedia(allFiles[i].getAbsolutePath()) ) {
					int j;
					for (j = 0; j < allContent.size(); j++) {
						if (allContent.getPath(j)
								.equalsIgnoreCase(allFiles[i].getAbsolutePath()))
							break;					
					}
					if(j == allContent.size())
						files.add(allFiles[i].getAbsolutePath());
				}
			}
		}
		return files;
	}

	/**
	 * Finds a list whose name equals "_F@" plus the path, ignoring case, and returns its id, or -1
	 * when none matches.
	 */
	private int checkFolderStudyExists(String path) {
		String target = "_F@" + path;
		LOGE("checkFolderStudyExists:" + path);
		for (int i = 0; i < totalDbInfo.size(); i++) {
			if (totalDbInfo.get(i).getName().equalsIgnoreCase(target)) {
				return totalDbInfo.get(i).getId();
			}
		}
		return -1;
	}

	/**
	 * The same lookup by the whole list name, ignoring case.
	 */
	private int checkAlbumStudyExists(String name) {
		LOGE("checkAlbumStudyExists:" + name);
		for (int i = 0; i < totalDbInfo.size(); i++) {
			if (totalDbInfo.get(i).getName().equalsIgnoreCase(name)) {
				return totalDbInfo.get(i).getId();
			}
		}
		return -1;
	}

	/**
	 * Album "Blue" with id 12 gives "_A@12_@_Blue"; VInfo recognises the "_A@" prefix as an album
	 * list.
	 */
	private String genAlbumStudyName(String albumName, int albumID) {
		return "_A@" + albumID + "_@_" + albumName;
	}

	/**
	 * Brings the list's mp3path rows in line with the folder, then returns the list with no start
	 * song; when the folder yields no songs the stardyname row is deleted and a warning shown
	 * instead, with the activity left open.
	 */
	private void startFolderPlay(int rowId, String path) {
		int songCnt = refreshUpdateFileDir(rowId, path);

		LOGE("startFolderPlayn SongCnt:" + songCnt + " " + path);
		LOGE("startFolderPlayn rowId:" + rowId + " " + path);
		if (songCnt == 0) {
			mDatabase.delete("stardyname", "id=" + rowId, null);
			new AlertDialog.Builder(new ContextThemeWrapper(this,
					R.style.dialog_light))
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.alert_warn)
					.setMessage(R.string.alert_folder_empty)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

								}
							}).show();

			return;
		}
		Intent intent = new Intent();
		intent.putExtra("stardyId", rowId);
		intent.putExtra("startMp3Id", -1);

		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * Fills a new list with every store entry of the folder, without subfolders: one mp3path row
	 * each, titled by tag or file name as "ttitle" says, and one mp3order row with weights 1000,
	 * 2000, and so on. The start song is the first entry whose path matches playedFile, ignoring
	 * case; with three songs and playedFile the second, startMp3Id is the second inserted row id.
	 */
	private void startFolderPlayNew(int rowId, String path, String playedFile) {
		boolean bShowTitle = prefs.getBoolean("ttitle", true);

		ArrayList<SPContentStore.ContentInfo> songLst = allContent
				.getContentList(path, false);

		LOGE("refreshUpdateFileDir songLst:" + songLst.size() + " " + path);
		int songCnt = songLst.size();
		int id = 0;

		int startMp3ID = -1;
		for (int i = 0; i < songLst.size(); i++) {
			ContentValues values = new ContentValues();
			if (bShowTitle)
				values.put("title", songLst.get(i).name);
			else
				values.put("title", songLst.get(i).fname);
			values.put("path", songLst.get(i).path);
			values.put("duration", songLst.get(i).duration);
			values.put("stardykey", rowId);
			values.put("dirkey", -1);

			id = (int) (mDatabase.insert("mp3path", null, values));
			ContentValues values2 = new ContentValues();
			values2.put("mp3order", (i + 1) * WEIGHT_BASE);
			values2.put("stardykey", rowId);
			values2.put("mp3key", id);
			mDatabase.insert("mp3order", null, values2);
			if (startMp3ID == -1 && playedFile != null){
				if(songLst.get(i).path.equalsIgnoreCase(playedFile)){
					startMp3ID = id;
				}
			}
		}

		LOGE("startFolderPlayNew SongCnt:" + songCnt + " " + path);
		LOGE("startFolderPlayNew rowId:" + rowId + " " + path);
		// An empty folder deletes the stardyname row the caller has just inserted and keeps the
		// activity open behind the warning.
		if (songCnt == 0) {// delete data base
			mDatabase.delete("stardyname", "id=" + rowId, null);
			new AlertDialog.Builder(new ContextThemeWrapper(this,
					R.style.dialog_light))
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.alert_warn)
					.setMessage(R.string.alert_folder_empty)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).show();

			return;
		}
		Intent intent = new Intent();
		intent.putExtra("stardyId", rowId);
		intent.putExtra("startMp3Id", startMp3ID);

		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * Works like startFolderPlayNew for the songs of an album, always titled by tag and with no
	 * empty check, so an empty album still returns the new list.
	 */
	private void startAlbumPlayNew(int rowId, int albumId, String playedFile) {

		ArrayList<SPContentStore.ContentInfo> contents = allContent
				.getAlbumList(albumId, false);
		int id = 0;

		int startMp3ID = -1;
		for (int i = 0; i < contents.size(); i++) {
			ContentValues values = new ContentValues();

			values.put("title", contents.get(i).name);
			values.put("path", contents.get(i).path);
			values.put("duration", contents.get(i).duration);
			values.put("stardykey", rowId);
			values.put("dirkey", -1);

			id = (int) mDatabase.insert("mp3path", null, values);
			ContentValues values2 = new ContentValues();
			values2.put("mp3order", (i + 1) * WEIGHT_BASE);
			values2.put("stardykey", rowId);
			values2.put("mp3key", id);
			mDatabase.insert("mp3order", null, values2);
			if (startMp3ID == -1 && playedFile != null){
				if(contents.get(i).path.equalsIgnoreCase(playedFile)){
					startMp3ID = id;
				}
			}
		}

		Intent intent = new Intent();
		intent.putExtra("stardyId", rowId);
		intent.putExtra("startMp3Id", startMp3ID);

		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * Writes the files in the given order with weights 1000, 2000, and so on, and returns the list
	 * with no start song; the caller passes mFileSelection, so the order is the click order.
	 */
	private void startFilePlayNew(int rowId, ArrayList<SPContentStore.ContentInfo> files) {
		boolean bShowTitle = prefs.getBoolean("ttitle", true);

		int id = 0;

		for (int i = 0; i < files.size(); i++) {
			ContentValues values = new ContentValues();
			if (bShowTitle)
				values.put("title", files.get(i).name);
			else
				values.put("title", files.get(i).fname);
			values.put("path", files.get(i).path);
			values.put("duration", files.get(i).duration);
			values.put("stardykey", rowId);
			values.put("dirkey", -1);

			id = (int) mDatabase.insert("mp3path", null, values);

			ContentValues values2 = new ContentValues();
			values2.put("mp3order", (i + 1) * WEIGHT_BASE);
			values2.put("stardykey", rowId);
			values2.put("mp3key", id);
			mDatabase.insert("mp3order", null, values2);
		}
		Intent intent = new Intent();
		intent.putExtra("stardyId", rowId);
		intent.putExtra("startMp3Id", -1);

		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * Updates an existing album list: rows whose files are gone are deleted, the others kept, and
	 * a kept row whose path equals startFile becomes the start song. Album songs not yet in the
	 * list are appended inside one transaction, and if no start song was found among the kept
	 * rows, a new row matching startFile becomes it.
	 */
	private void startAlbumPlay(int rowId, int albumId, String startFile) {
		int startMp3ID = -1;

		ArrayList<DirInfo> inDBMp3Lst = new ArrayList<DirInfo>();
		Cursor c = mDatabase.query("mp3path", null, "stardykey=" + rowId, null, null,
				null, null);
		c.moveToFirst();
		while (!c.isAfterLast()) {
			String pathInfo = c.getString(2);
			File file = new File(pathInfo);
			if (!file.exists()) {
				mDatabase.delete("mp3path", "id=" + Integer.parseInt(c.getString(0)), null);
			} else {
				inDBMp3Lst.add(new DirInfo(c.getInt(0), c.getString(1),
						pathInfo));
				if (pathInfo.equalsIgnoreCase(startFile)) {
					startMp3ID = c.getInt(0);
				}

			}
			c.moveToNext();

		}
		c.close();

		ArrayList<SPContentStore.ContentInfo> songLst = allContent
				.getAlbumList(albumId, false);

		LOGE("startAlbumPlay mp3id:" + startMp3ID + " songLst cnt:"
				+ songLst.size() + " inDBMP3List cnt:" + inDBMp3Lst.size());

		DatabaseUtils.InsertHelper ih = new DatabaseUtils.InsertHelper(mDatabase, "mp3path");
		ih.getColumnIndex("title");
		ih.getColumnIndex("path");
		ih.getColumnIndex("duration");
		ih.getColumnIndex("stardykey");
		ih.getColumnIndex("dirkey");
		// Counts every row of mp3order, not only this list's, so appended weights start above the
		// table size: with 7 rows the next weights are 8000, 9000, and so on.
		int cnt = (int) DatabaseUtils.queryNumEntries(mDatabase, "mp3order");

		mDatabase.beginTransaction();
		try {
			for (int i = 0; i < songLst.size(); ++i) {
				boolean bExist = false;
				for (int j = 0; j < inDBMp3Lst.size(); j++) {
					if (inDBMp3Lst.get(j).filePath
							.equalsIgnoreCase(songLst.get(i).path)) {
						bExist = true;
						break;
					}
				}

				if (bExist) {
					LOGE("startAlbumPlay Found:" + i + " "
							+ songLst.get(i).path);
				} else {
					LOGE("startAlbumPlay NOT Found:" + i + " "
							+ songLst.get(i).path);
					ContentValues values = new ContentValues();
					values.put("title", songLst.get(i).name);
					values.put("path", songLst.get(i).path);
					values.put("duration", songLst.get(i).duration);
					values.put("stardykey", rowId);
					values.put("dirkey", -1);

					int addID = (int) mDatabase.insert("mp3path", null, values);

					ContentValues values2 = new ContentValues();
					values2.put("mp3order", WEIGHT_BASE * (cnt + 1));
					values2.put("stardykey", rowId);
					values2.put("mp3key", addID);
					mDatabase.insert("mp3order", null, values2);
					++cnt;

					if (startMp3ID == -1 && startFile != null){
						if(songLst.get(i).path.equalsIgnoreCase(startFile)){
							startMp3ID = addID;
						}
					}
				}
			}
			mDatabase.setTransactionSuccessful();
		} finally {
			ih.close();
			mDatabase.endTransaction();
		}

		LOGE("startAlbumPlay startMp3Id:" + startMp3ID);
		Intent intent = new Intent();
		intent.putExtra("stardyId", rowId);
		intent.putExtra("startMp3Id", startMp3ID);

		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * Syncs the folder holding startFile (the substring keeps the trailing slash: "/x/y/a.mp3"
	 * gives "/x/y/"), then takes the list's row whose path equals startFile, ignoring case, as the
	 * start song, or -1 when none does.
	 */
	private void startFilePlay(int rowId, String startFile) {

		int startMp3ID = -1;

		refreshUpdateFileDir(rowId,
				startFile.substring(0, startFile.lastIndexOf("/") + 1));

		Cursor c = mDatabase.query("mp3path", null, "stardykey=" + rowId, null, null,
				null, null);

		c.moveToFirst();

		while (!c.isAfterLast()) {

			String pathInfo = c.getString(2);
			if (pathInfo.equalsIgnoreCase(startFile)) {
				startMp3ID = Integer.parseInt(c.getString(0));
				break;
			}
			c.moveToNext();
		}

		c.close();

		Intent intent = new Intent();
		intent.putExtra("stardyId", rowId);
		intent.putExtra("startMp3Id", startMp3ID);

		setResult(RESULT_OK, intent);
		finish();
	}

	// Logging is disabled.
	void LOGE(String s) {
	}

    /**
     * Syncs a list's mp3path rows (dirkey is the list id, matched against stardykey) with one
     * folder and returns the song count. Rows with missing files are deleted; unregistered media
     * files go to the media scanner, whose callbacks add them to the store later, so this call
     * does not count them; store entries of the folder not yet in the list are inserted. With 5
     * rows, 1 missing, and 6 store entries, 4 matching, it keeps 4, inserts 2 and returns 6.
     */
    private int refreshUpdateFileDir(int dirkey, String directoryString) {
        ArrayList<DirInfo> dbFileList = new ArrayList<DirInfo>();
        Cursor cursor = mDatabase.query("mp3path", null, "stardykey=" + dirkey, null, null, null, null);
        cursor.moveToFirst();
        while (cursor.isAfterLast() == false) {
            File file = new File(cursor.getString(2));
            if(file.exists()) { 
                dbFileList.add(new DirInfo(Integer.parseInt(cursor.getString(0)), cursor.getString(1), cursor.getString(2)));
            } else {
            	mDatabase.delete("mp3path", "id=" + Integer.parseInt(cursor.getString(0)), null);
            }
            cursor.moveToNext();
        }
        cursor.close();
        
        int keptCnt = dbFileList.size();
        LOGE("refreshUpdateFileDir totCnt:" + keptCnt + " " + directoryString);
	    ArrayList<String> scanlist = listUnidentifiedFiles(new File(directoryString), false);
	    LOGE("refreshUpdateFileDir scanlist:" + scanlist.size() + " " + directoryString);
	    if(scanlist.size() > 0) {
        	MediaScannerConnection.scanFile(this, scanlist.toArray(new String[0]), null, new MediaScannerConnection.OnScanCompletedListener() {
        		@Override
        		public void onScanCompleted(String path, Uri uri) {
        			if(uri != null) {
        				allContent.addToContentDB(path);
        			}
        		}
        	});    	
        }
        
        boolean useTag = prefs.getBoolean("ttitle", true);

        ArrayList<SPContentStore.ContentInfo> arrC = allContent.getContentList(directoryString, false);
        LOGE("refreshUpdateFileDir songLst:" + arrC.size() + " " + directoryString);
        // The InsertHelper reuses one prepared insert, binding values by column index, for the
        // whole loop inside a single transaction; only mp3path rows are written here.
        DatabaseUtils.InsertHelper inserter = new DatabaseUtils.InsertHelper(mDatabase, "mp3path");
        final int titleColumn = inserter.getColumnIndex("title");
        final int pathColumn = inserter.getColumnIndex("path");
        final int durationColumn = inserter.getColumnIndex("duration");
        final int stardyColumn = inserter.getColumnIndex("stardykey");
        final int dirColumn = inserter.getColumnIndex("dirkey");
        int updateCnt = 0;
	    mDatabase.beginTransaction();
        try {
        	for(int i=0;i< arrC.size();i++) {
        		boolean bNew=true;
	        	for(DirInfo di:dbFileList) {
	        		if(di.filePath.equalsIgnoreCase(arrC.get(i).path)) {
	        			bNew = false;
	        			break;
	        		}
	        	}
	        	if(bNew) {
	                inserter.prepareForInsert();
	                if(useTag) 
	                	inserter.bind(titleColumn, arrC.get(i).name);
	                else
	                	inserter.bind(titleColumn, arrC.get(i).fname);
	                
	                inserter.bind(pathColumn, arrC.get(i).path);
	                inserter.bind(durationColumn, arrC.get(i).duration);
	                inserter.bind(stardyColumn, dirkey);
	                inserter.bind(dirColumn, -1);
	                inserter.execute();
	                ++updateCnt;
	        	}
        	}
        } finally {
            inserter.close();
        	// Marked successful in the finally block, so rows inserted before an exception are
        	// committed while the exception still propagates.
        	mDatabase.setTransactionSuccessful();
        	mDatabase.endTransaction();
        } 
        return keptCnt + updateCnt;
    }

    /**
     * Brings one folder member, a dirpath row, in line with its folder. A vanished folder loses
     * its mp3path rows and dirpath row and its list is reread. Unregistered files go to the media
     * scanner; then the store's entries for the folder (with subfolders when the row's flag is
     * positive) are compared with the member's rows: rows of missing files are deleted from table
     * and store, matched entries struck out, the rest inserted. Entries [a, b, c] against rows [a,
     * c, d], d missing, delete d and insert b.
     */
    private void scanDiff(int dirkey, boolean useTag) {
    	Cursor mp3Cursor;
    	ContentValues cs;
    	
    	Cursor c2 = mDatabase.query("dirpath", null, "id=" + dirkey, null, null, null, null);
    	
    	// Called from doInBackground of FastFolderScan and FastStudyScan, so it runs on a
    	// background thread; without a matching dirpath row nothing happens.
    	if(c2.moveToFirst() == true) {
    		String directoryString = c2.getString(2);
    		// Column 2 is the folder path, column 3 the id of the list that owns the folder
    		// member.
    		int starkey = Integer.parseInt(c2.getString(3));
            boolean includeSub = false;

            try {
            	int nSubFlag = Integer.parseInt(c2.getString(4));
            	if(nSubFlag > 0) 
            		includeSub = true;
            } catch (Exception e) {
            	includeSub = false;
            }
            
    		File ff = new File(directoryString);
    		if(ff.exists() == false || ff.isDirectory() == false) {
    			mDatabase.delete("mp3path", "dirkey=" + dirkey, null);
    			mDatabase.delete("dirpath", "id=" + dirkey, null);
    			updateStardyInfo(starkey);  
    		}
    		
    	    ArrayList<String> scanlist = listUnidentifiedFiles( ff, includeSub );
            if(scanlist.size() > 0) {
            	MediaScannerConnection.scanFile(this, scanlist.toArray(new String[0]), null, new MediaScannerConnection.OnScanCompletedListener() {
            		@Override
            		public void onScanCompleted(String path, Uri uri) {
            			if(uri != null) {
            				allContent.addToContentDB(path);
            			}
            		}	
            	}); 
            }
        	 
    		ArrayList<SPContentStore.ContentInfo> arrC = allContent.getContentList(directoryString, includeSub);
	        mp3Cursor = mDatabase.query("mp3path", null, "dirkey=" + dirkey, null, null, null, null);
	        mp3Cursor.moveToFirst();
	        while (mp3Cursor.isAfterLast() == false) {
	        	String mp3fileString = mp3Cursor.getString(2);
	        	ff = new File(mp3fileString);
	        	if(ff.exists() == false) {
	        		mDatabase.delete("mp3path", "id=" + Integer.parseInt(mp3Cursor.getString(0)), null);
	        		allContent.delFromContentDB(mp3fileString);
	        	}
	        	
	        	for(int j=0;j<arrC.size();j++) {
	        		
	            	if(arrC.get(j).path.equalsIgnoreCase(mp3fileString)) {  
	            		// Striking the match leaves arrC holding only entries that no existing row
	            		// covers, which are the ones inserted below.
	            		arrC.remove(j);
	                    break;
	            	}
	            }
	        	
	        	mp3Cursor.moveToNext();
	    	}
	        mp3Cursor.close();
	        
	        if(arrC.size() > 0) {
                for(int i=0;i< arrC.size();i++) {
                	cs = new ContentValues();
                	
	                if(useTag) 
	                	cs.put("title", arrC.get(i).name);
	                else
	                	cs.put("title", arrC.get(i).fname);

                    cs.put("path", arrC.get(i).path);
                	cs.put("duration", arrC.get(i).duration);
                    cs.put("stardykey", starkey);
                    cs.put("dirkey", dirkey);
	                mDatabase.insert("mp3path", null, cs);
	        	}
	        }
    	}
    	c2.close();    	
    }

    /**
     * Pairs a row's icon view with the media id to load, whether that id is audio, and for audio
     * whether it is an album cover.
     */
    class ImageInfo {
    	ImageView iv;
    	boolean bAudio;
    	boolean bAlbum;
    	int mId;
    	
    	ImageInfo(ImageView _iv, boolean _bAudio, boolean _bAlbum, int _id) {
    		this.iv = _iv;
    		this.bAudio = _bAudio;
    		this.bAlbum = _bAlbum;
    		this.mId = _id;
    	}
    }
    
	/**
	 * Loads thumbnails off the main thread into the store's albumImgMap, keyed by media id, then
	 * sets them on the waiting icon views. Adapters look in the map first and start a loader only
	 * when it gives no bitmap; the map entry is written even when no bitmap was found.
	 */
	private class ImageLoader extends AsyncTask<Void, Void, Void> {
		ArrayList<ImageInfo> mArr;
		
		ImageLoader(ImageView v, boolean bAudio, boolean bAlbum, int id) {
			mArr = new ArrayList<ImageInfo>();
			mArr.add(new ImageInfo(v, bAudio, bAlbum, id));
		}
		
		ImageLoader(ArrayList<ImageInfo> arr) {
			mArr = arr;
		}
    	
        @Override
        protected void onCancelled() {
        	super.onCancelled();
        }

        @Override
        protected Void doInBackground(Void... arg) {
        	
            for(int i=0;i< mArr.size();i++) {
            	ImageInfo ii = mArr.get(i);

            	Bitmap bitmap = null;

        		// Audio covers come from SPUtil.getBitmapImage at 48dp square; videos get the
        		// MediaStore micro thumbnail.
        		if(ii.bAudio)
    				bitmap = SPUtil.getBitmapImage(getContentResolver(), ii.mId, dpToPx(48), dpToPx(48), null);
            	else
            		bitmap = MediaStore.Video.Thumbnails.getThumbnail(getContentResolver(), ii.mId, MediaStore.Video.Thumbnails.MICRO_KIND, null);

            	allContent.albumImgMap.put(ii.mId, bitmap);
            }
            
            return null;
        }
 
        @Override
        protected void onProgressUpdate(Void... progress) {
            super.onProgressUpdate(progress);
        }

        @Override
        protected void onPostExecute(Void result) {
        	 
            for(int i=0;i< mArr.size();i++) {
            	ImageInfo ii = mArr.get(i);
            	// Adapters tag each icon with its media id before starting the loader; a recycled
            	// view now tagged with another id is left alone, so a late result does not land on
            	// a row showing a different item.
            	if((Integer)ii.iv.getTag() == ii.mId) {
            		Bitmap abm = allContent.albumImgMap.get(ii.mId);
            		// Without a bitmap the view falls back to the album, music or video icon by
            		// type.
            		if(abm==null) {
            			if(ii.bAudio) {
            				if(ii.bAlbum)
            					ii.iv.setImageDrawable(mItemAlbum);
            				else
            					ii.iv.setImageDrawable(mItemMusic);
            			} else {
            				ii.iv.setImageDrawable(mItemVideo); 
            			}
            		} else {
            			// Clears the padding the adapter put around the placeholder icon so the
            			// picture fills the view.
            			ii.iv.setPadding(0, 0, 0, 0);
            			ii.iv.setImageBitmap(abm);
                    }
            	}
            }
        }
    }
    
    /**
     * Unchecks every item of the store's folder lists and empties both selection lists; callers
     * use it before and after the add-songs dialog and after creating a list from the selection.
     */
    void clearSelection() {
    	for(int i=0;i<allContent.mAllFolder.size();i++) {
    		ArrayList<SPContentStore.ContentInfo> folderArr = allContent.mAllFolder.get(i).mItems;
            for(int j=0;j<folderArr.size();j++) {
            	SPContentStore.ContentInfo _ci = folderArr.get(j);
            	_ci.bChecked = false;
            }
    	}
    	mFileSelection.removeAll(mFileSelection);
    	mFileSelectionDlg.removeAll(mFileSelectionDlg);
    }

    int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }
    
    /**
     * "/x/y/a.mp3" gives "a.mp3"; with no slash, lastIndexOf returns -1 and the whole string is
     * kept.
     */
    String getFileName(String p) {
    	return p.substring(p.lastIndexOf("/") + 1);
    }

	/**
	 * Downloads one URL into dir with OkHttp. doInBackground sends a non-200 answer to the error
	 * path, names the file "<current time>-<last segment of the final URL>", takes the size from
	 * Content-Length and copies the body in 8192-byte reads until the end or until bStop is set.
	 * onProgressUpdate writes the resolved title, path, size and URL into the urllist4 row on its
	 * first call and redraws the list each time. onPostExecute drops the row and entry on error or
	 * stop, or has the media scanner register the file.
	 */
	class DownloadTask extends AsyncTask<String, String, String> {
	    String dir;
	    /**
	     * The entry of this download, not its position in mStreamInfo: each new stream goes in at
	     * 0, each removal shifts the entries after it, and onResume rebuilds the list with new
	     * entries. si() finds the current entry by its row id; a removed one stays this task's.
	     */
	    StreamInfo si; 
	    StreamInfo si() {
	    	for (int i = 0; i < mStreamInfo.size(); i++)
	    		if (mStreamInfo.get(i).id == si.id) si = mStreamInfo.get(i);
	    	return si;
	    }
	    boolean bDownError = false;
	    boolean bNotSupported = false;
	    /**
	     * HTTP status of a non-200 answer; 404 changes the error dialog's title.
	     */
	    int code;
	    String urlfull;
	    /**
	     * The urllist4 row is rewritten only on the first progress update, once the real title,
	     * path and size are known.
	     */
	    boolean bNeedDBupdate;
	    
	    /**
	     * _siidx is a position in mStreamInfo at construction time; updateDownFromURL passes 0,
	     * the entry it has just inserted.
	     */
	    DownloadTask(String _dir, int _siidx) {
	    	dir = _dir;
	    	si = mStreamInfo.get(_siidx);
	    	bNeedDBupdate = true;
	    }
	 
	    @Override
	    protected void onPreExecute() {
	    }
	 
	    @Override
	    protected void onProgressUpdate(String... progress) {
	    	// si() picks up the current entry for this id, since onResume may have rebuilt
	    	// mStreamInfo with new objects since the task started.
	    	if(bNeedDBupdate) {
	    		si();
	    		LOGE("onProgressUpdate si.targetSize:" + si.targetSize);

		        ContentValues cs = new ContentValues();
		        cs.put("targetsize", si.targetSize);
		        cs.put("path", si.path);
		        cs.put("title", si.title);
		        cs.put("urlfull", si.url);
		        mDatabase.update("urllist4", cs, "id=" + si.id, null);
		        
	    		bNeedDBupdate = false;
	    	}
	        // Redraws on every progress update so the percentage in the row title follows curSize.
	        mStreamAdapter.notifyDataSetChanged();
	    }
	 
	    @Override
	    protected String doInBackground(String... f_url) {

	    	try {
	        int progress = 0;
	        OkHttpClient client = new OkHttpClient();

	        Request request = new Request.Builder()
	        	      .url(f_url[0])
	        	      .build();
	        	Response response;
	        
				response = client.newCall(request).execute();


	        // The request that produced the network response, which after redirects is the final
	        // one: a link redirected to ".../song.mp3" yields a title ending in "-song.mp3".
	        String url = response.networkResponse().request().url().toString();
	        

	        LOGE("LEN:"  + response.headers().toString());
	        LOGE("targetSize:"  + response.body().contentLength());
	        LOGE("LEN:"  + url);
	        LOGE("Location:"  + response.header("Location"));
			LOGE("code:"  + response.code());
			 // Any final status other than 200 ends the task on the error path with the status
			 // kept in code; no file is created.
			 if(response.code() != 200) {
				 code = response.code();
				 bDownError = true;
				 
					return null;
				}
			
	        // si() refreshes the reference once here; the lines after it use si directly.
	        si().title = SPUtil.getCurTime() + "-" + url.substring(url.lastIndexOf("/") + 1);
	        si.path = dir + "/" + si.title;
	        // contentLength is -1 when the server gives no size; StreamAdapter computes a
	        // percentage only for a positive target, so such a download shows 0 percent.
	        si.targetSize = (int) response.body().contentLength();
	        si.url = response.networkResponse().request().url().toString();
	        
	        urlfull = response.networkResponse().request().url().toString(); 
	        
	        
	        LOGE("si.title:" + si.title);
	        LOGE("si.path:" + si.path);
	        LOGE("si.targetSize:" + si.targetSize);
	        LOGE("url2:" + urlfull);
	        
            byte data[] = new byte[8192];

            InputStream in  =  response.body().byteStream();
            OutputStream out = new FileOutputStream(si.path);
            
            // Publish progress every "noti" buffer reads, fewer updates for larger files
            int count;
            int noti = 2;
            int targetSize = si.targetSize;
            // 819200, 409600 and 81920 bytes are 800, 400 and 80 KiB. A 1,000,000-byte file
            // publishes every 100 reads, a 100,000-byte file every 10, and anything up to 80 KiB
            // every 2.
            if( targetSize > 819200 ) { 
            	noti = 100;
            } else if( targetSize > 409600 ) { 
            	noti = 50;
            } else if( targetSize > 81920 ) { 
            	noti = 10;
            }
            
            // bStop is read through si() before each read, so a stop or delete on the entry with
            // this id ends the copy after the current chunk.
            while (!si().bStop && (count = in.read(data)) != -1) { //file copy
            	si.curSize+=count;
                out.write(data, 0, count);
                
                // 0 % noti is 0, so the first read publishes progress, then every noti-th read
                // after it.
                if(progress++ % noti == 0) {
                	publishProgress("");
                }
            }
            out.flush();
            out.close();
            in.close();
            
	    	}
        catch (Exception ignored) {
			// Any exception, from the call, the stream or the output file, takes the error path in
			// onPostExecute.
			bDownError = true;
        }
	   	
	    return null;
	    }
	 
	    @Override
	    protected void onPostExecute(String file_url) {

	    	if(bNotSupported) {
		    	new AlertDialog.Builder(StarListManager.this).setTitle("File Not Supported")
				        .setIcon(R.drawable.vct_err)
				        .setMessage("URL:\n" +  si().url)
					    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					        @Override
					        public void onClick(DialogInterface dialog, int which) {
					        }
					    })
					    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					        @Override
					        public void onClick(DialogInterface dialog, int which) {
					        	dialog.dismiss();
					        }
					    })
					    .show();
	    		mDatabase.delete("urllist4", "id=" + si.id, null);
		        mStreamInfo.remove(si);
		        mStreamAdapter.notifyDataSetChanged();
	    	}


        	// The error path shows the URL, deletes the urllist4 row and the entry, and returns
        	// before the stop and success handling.
        	if(bDownError) {
        		String errstring = "Error";
        		if(code==404) 
        			errstring = "File Not Found";
        		
		    	new AlertDialog.Builder(StarListManager.this).setTitle(errstring)
				        .setIcon(R.drawable.vct_err)
				        .setMessage("URL:\n" +  si().url)
					    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					        @Override
					        public void onClick(DialogInterface dialog, int which) {
					        }
					    })
					    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					        @Override
					        public void onClick(DialogInterface dialog, int which) {
					        	dialog.dismiss();
					        }
					    })
					    .show();
				
				LOGE("bDownError:" + si.url);
		        
        		mDatabase.delete("urllist4", "id=" + si.id, null);
		        mStreamInfo.remove(si);
		        mStreamAdapter.notifyDataSetChanged();
        		return;
        	}
        	
        	// A stopped download loses its partial file, its row and its entry.
        	if(si().bStop) {
        		File file = new File(si.path);
    	        if(file.exists())
    	        	file.delete();

        		mDatabase.delete("urllist4", "id=" + si.id, null);
    	        mStreamInfo.remove(si);
    	        mStreamAdapter.notifyDataSetChanged();
    	     } else {
        		// The media scanner registers the finished file; its callback marks the entry,
        		// adds the path to the store and sets mbContentDBUpdated so the browser page is
        		// resorted when next selected.
        		MediaScannerConnection.scanFile(StarListManager.this, new String[] {si.path}, null, new MediaScannerConnection.OnScanCompletedListener() {
            		@Override
            		public void onScanCompleted(String path, Uri uri) {
            			LOGE("addContent onScanCompleted:" + path);
            			si().bMediaRegistered = true;
				SPContentStore.getInstance(StarListManager.this).addContent(path);
            			mbContentDBUpdated = true;
            		}	
        		});

	        mStreamAdapter.notifyDataSetChanged();
		}
	         
	    }
	 
	}

	/**
	 * Returns the id of the list named "StarPlayer", creating it with skin 0 when it does not
	 * exist; the download page's play button appends unregistered files to it.
	 */
	int genDefaultStdy() {
		int stdKey;

		Cursor c = mDatabase.query("stardyname", null, "stardyname=\"StarPlayer\"", null, null, null, null);
		if(c.moveToFirst() == true) {
			stdKey = c.getInt(0);
		} else {
			ContentValues cs = new ContentValues();
			cs.put("stardyname", "StarPlayer");
			cs.put("catidx", 0);
			stdKey = (int) mDatabase.insert("stardyname", null, cs);
		}
		c.close();
		return stdKey;

	}

	/*****************************************************************************************
	 * Handle Selecting directory to load all media files
	 * UI : Dialog
	 *****************************************************************************************/
	private class FastFolderScan extends AsyncTask<Integer, Void, Void> {
		/**
		 * Rescans one folder member in the background behind an indeterminate, non-cancelable
		 * progress dialog, then lists that member's mp3path rows in a DirAdapter dialog titled
		 * mName; tapping a song there returns mStdyid with that song's row id.
		 */
		private ProgressDialog progress = null;
		int mStdyid;
		int mDirid;
		String mName;
		FastFolderScan(int stdyId,int dirId,String name){
			mStdyid=stdyId;
			mDirid=dirId;
			mName=name;
		}
		
	    @Override
	    protected void onPreExecute() {
	        // ProgressDialog.show already displays the dialog before returning it.
	        progress = ProgressDialog.show(StarListManager.this, "", "Refreshing Folders...", true, false);
	        progress.show();
	        super.onPreExecute();
	    }

		@Override
	    protected void onPostExecute(Void result) {
			progress.dismiss();
			ArrayList<DirInfo> bList = new ArrayList<DirInfo>();
			
			// The rows are read after the scan, so the dialog shows what scanDiff kept or added.
			Cursor cscan = mDatabase.query("mp3path",null,
					"dirkey="+mDirid,null,null, null, null);
			cscan.moveToFirst();
			while (cscan.isAfterLast() == false) {
				bList.add(new DirInfo(Integer.parseInt(cscan.getString(0)),cscan.getString(1)));
				cscan.moveToNext();
			}	
			cscan.close();
			
            new AlertDialog.Builder(new ContextThemeWrapper(StarListManager.this, R.style.dialog_light))
            		// Set Dialog Title
					.setTitle(mName)
					.setAdapter(new DirAdapter(mStdyid,bList), null)
					// Positive Button
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							}).show();
	    }
	
	    @Override
		protected Void doInBackground(Integer... dirid) {
			// "ttitle" decides whether scanDiff writes tag titles or file names for new rows.
			final boolean ttitle=prefs.getBoolean("ttitle", true);
			for(int i=0;i<dirid.length;i++){
				scanDiff(dirid[i],ttitle);
			} 
			return null;
		}
	}

	/*****************************************************************************************
	 * Handle select play list into the study list item parent directory.
	 * UI : Dialog
	 *****************************************************************************************/
	private class FastStudyScan extends AsyncTask<Integer, Void, Void> {
		/**
		 * Rescans every folder member of a list in the background, then hands the list back to the
		 * caller with no start song.
		 */
		private ProgressDialog progress = null;
		int mStdyid;
		int mMP3id;
		FastStudyScan(int stdyId,int mp3Id){
			mStdyid=stdyId;
			mMP3id=mp3Id;
		}
		
	    @Override
	    protected void onPreExecute() {
	        progress = ProgressDialog.show(StarListManager.this, "", "Refreshing Folders...", true, false);
	        progress.show();
	        super.onPreExecute();
	    }

		@Override
	    protected void onPostExecute(Void result) {
			progress.dismiss();
			Intent intent = new Intent();
			Log.i(LOG_TAG, "Selected ID:"+mStdyid);
			intent.putExtra("stardyId", mStdyid);
			intent.putExtra("startMp3Id", -1);
			setResult(Activity.RESULT_OK, intent);
			finish();	
	    }
	
	    @Override
		protected Void doInBackground(Integer... dirid) {
			final boolean ttitle=prefs.getBoolean("ttitle", true);
			for(int i=0;i<dirid.length;i++){
				scanDiff(dirid[i],ttitle);
			} 
			return null;
		}
	}
		

	/*****************************************************************************************
	 * Handle post process. Keep file track & file selection in allContent.mAllFolder
	 * Build a mFileSelection list of selected files(name, songLength, file path)
	 * UI : List View
	 ****************************************************************************************/
	/**
	 * Expandable Adapter
	 ****************************************************************************************/
	private class EFileAdapter2 extends BaseExpandableListAdapter {
	    /**
	     * The store's own folder list, not a copy: sorting it here also sorts what EFileAdapter
	     * shows, and the check marks toggled here are the store entries' bChecked flags.
	     */
	    ArrayList<SPContentStore.FolderInfo> mFolderList;
	    /**
	     * Bottom-bar text showing how many files are selected.
	     */
	    TextView mTVCount;
		EFileAdapter2(TextView tv){
			mFolderList=allContent.mAllFolder;
			mTVCount=tv;
			Collections.sort(mFolderList);
		}

		@Override
		public View getChildView(final int pos, final int itemPos, boolean isLastChild, View convertView, ViewGroup parent) {
			FViewHolder fHolder;
			View iView;
			// Reuses the holder kept in the view's tag when the list hands back a recycled row.
			if (convertView==null) {
				fHolder=new FViewHolder(StarListManager.this);
				iView=fHolder.getView();
				iView.setTag(fHolder);
			} 
			else{
				fHolder = (FViewHolder)convertView.getTag();
				iView=convertView;
			}

			final SPContentStore.ContentInfo ci=mFolderList.get(pos).mItems.get(itemPos);
			FViewHolder.setAsFile2(StarListManager.this, fHolder);
			fHolder.detail.setText(SPUtil.getMMSS(ci.duration)+" / "+SPUtil.getFormat(ci.path));
			
			fHolder.icon.setPadding(0, 0, 0, 0);
			// A missing thumbnail shows the type icon, tags the view with the media id and starts
			// a loader, which swaps in the picture only if the view still carries that tag.
			Bitmap bitmap=allContent.albumImgMap.get(ci._id);
			if(bitmap==null){
				if(ci.bAudio) fHolder.icon.setImageDrawable(mItemMusic);
				else fHolder.icon.setImageDrawable(mItemVideo);
				fHolder.icon.setTag(ci._id);
				fHolder.icon.setPadding(0, m4DP, m4DP, m4DP);
				ImageLoader iLoader=new ImageLoader(fHolder.icon, ci.bAudio, false, ci._id);
				iLoader.execute(); 
			}
			else fHolder.icon.setImageBitmap(bitmap);
			
			final ImageButton fib=fHolder.ibtn;
			fHolder.ibtn.setVisibility(View.VISIBLE);
			if(ci.bChecked) fHolder.ibtn.setImageDrawable(mChecked);
			else fHolder.ibtn.setImageDrawable(getResources().getDrawable(R.drawable.checkedf));
			fHolder.title.setText(mFolderList.get(pos).mItems.get(itemPos).name);
			// Refreshed on every child bind, so the count shown stays current after each redraw.
			mTVCount.setText(" "+mFileSelection.size());

			iView.setOnLongClickListener(new View.OnLongClickListener(){
				@Override
				public boolean onLongClick(View v) {
					buildDetail(ci.fname, ci.path, ci.duration);
					return true;
				}	
			});			
			// A tap on the row or on its check button toggles the same way: unchecking removes the
			// first selection entry with an equal path (case-sensitive), checking appends the
			// entry, so the selection keeps click order.
			iView.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					if(ci.bChecked){
						ci.bChecked=false;
						fib.setImageDrawable(getResources().getDrawable(R.drawable.checkedf));
						for(int i=0;i<mFileSelection.size();i++){
							if(ci.path.equals(mFileSelection.get(i).path)){
								mFileSelection.remove(i);
								break;
							}
						}
						LOGE("mFileSelection: UNchecked:"+mFileSelection.size()+" "+ci.path);
					}
					else{
						ci.bChecked=true;
						fib.setImageDrawable(mChecked);
						mFileSelection.add(ci);
						LOGE("mFileSelection: Checked:"+mFileSelection.size()+" "+ci.path);
					}
					mTVCount.setText(" "+mFileSelection.size());
					// Redraws the group rows as well, whose check icon reflects whether any child
					// is checked.
					notifyDataSetChanged();
				}
			});
			fHolder.ibtn.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					if(ci.bChecked){
						ci.bChecked=false;
						fib.setImageDrawable(getResources().getDrawable(R.drawable.checkedf));
						for(int i=0;i<mFileSelection.size();i++){
							if(ci.path.equals(mFileSelection.get(i).path)){
								mFileSelection.remove(i);
								break;
							}
						}
						LOGE("mFileSelection: UNchecked:"+mFileSelection.size()+" "+ci.path);
					}
					else{
						ci.bChecked=true;
						fib.setImageDrawable(mChecked);
						mFileSelection.add(ci);
						LOGE("mFileSelection: Checked:"+mFileSelection.size()+" "+ci.path);
					}
					mTVCount.setText(" "+mFileSelection.size());
					notifyDataSetChanged();
				}
			});
			
			return iView;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return mFolderList.get(groupPosition).mItems.size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return null;
		}

		@Override
		public int getGroupCount() {
			return mFolderList.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}
		
		@Override
		public View getGroupView(final int pos, boolean isExpanded, View convertView, ViewGroup parent) {
			FViewHolder holder;
			View view;
			if (convertView==null) {
				holder=new FViewHolder(StarListManager.this);
				view=holder.getView();
				view.setTag(holder);
			} 
			else{
				holder = (FViewHolder)convertView.getTag();
				view=convertView;
			}

			holder.setView(view);
			FViewHolder.setAsGroup2(StarListManager.this, holder, 0, isExpanded);

			holder.icon.setPadding(0, mDP, 0, mDP); 
			// A group shows as checked when at least one of its items is.
			boolean hasChecked=false;
			for(SPContentStore.ContentInfo ci:mFolderList.get(pos).mItems){
				if(ci.bChecked){
					hasChecked=true;
					break;
				}
			}
			if(hasChecked) holder.ibtn.setImageDrawable(getResources().getDrawable(R.drawable.checkedt));
			else holder.ibtn.setImageDrawable(getResources().getDrawable(R.drawable.slist_btnchk));
			holder.ibtn.setBackground(null);
			holder.ibtn.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					boolean hasChecked=false;
					for(SPContentStore.ContentInfo ci:mFolderList.get(pos).mItems){
						if(ci.bChecked){
							hasChecked=true;
							break;
						}
					}
					// With any item checked, a tap unchecks every item of the folder and removes
					// each from the selection; with none checked, it checks all and appends them.
					// A folder of three with one checked is cleared; the same folder with none
					// checked adds three.
					if(hasChecked){
						for(SPContentStore.ContentInfo ci:mFolderList.get(pos).mItems){
							ci.bChecked=false;
							for(int i=0;i<mFileSelection.size();i++){
								if(ci.path.equals(mFileSelection.get(i).path)){
									mFileSelection.remove(i);
									break;
								}
							}
						}
					}
					else{
						for(SPContentStore.ContentInfo ci:mFolderList.get(pos).mItems){
							ci.bChecked=true;
							mFileSelection.add(ci);
						}
					}
					mTVCount.setText(" "+mFileSelection.size());
					notifyDataSetChanged();
				}		
			});
			
			if(isExpanded){ 
				holder.icon.setImageDrawable(mFolderOpen);
				view.setBackgroundColor(mThemeColorHL);
			}
			else {
				int itemSize=mFolderList.get(pos).mItems.size();
				// Counts above 999 are shown as 999.
				if(itemSize>999) itemSize=999;
				holder.num.setText(""+itemSize);
				holder.icon.setImageDrawable(mFolder);
			}
			holder.title.setTextColor(mThemeColorTxt);
			// Every slash is dropped from the name: "Music/" shows as "Music".
			holder.title.setText(mFolderList.get(pos).name.replace("/", ""));
			return view;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return null;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}
	}
	

	/*****************************************************************************************
	 * Display a directory select list
	 ****************************************************************************************/
	private class EFileAdapterDialog extends BaseExpandableListAdapter {
	    /**
	     * A dialog-only copy of the folders: new FolderInfo objects carrying name and path, whose
	     * items are the store's own entries minus those whose paths are already members of the
	     * list. The constructor empties mFileSelectionDlg first.
	     */
	    ArrayList<SPContentStore.FolderInfo> mFolderList; 
	    ArrayList<String> mExistingPathList; 
		
		EFileAdapterDialog(ArrayList<String> existlist){
			mFileSelectionDlg.removeAll(mFileSelectionDlg);
			mFolderList =new ArrayList<SPContentStore.FolderInfo>();
			mExistingPathList=existlist;
			for(int i=0;i<allContent.mAllFolder.size();i++){
				SPContentStore.FolderInfo tmp=new SPContentStore.FolderInfo();
				tmp.name=allContent.mAllFolder.get(i).name;
				tmp.path=allContent.mAllFolder.get(i).path;
				mFolderList.add(tmp);
		
				// skip files already present in the existing path list
				for(int k=0;k<allContent.mAllFolder.get(i).mItems.size();k++){
					boolean foundDup=false;
					// Each match is removed from the caller's list of member paths, so one
					// existing path hides one store item; two members with the same path hide two.
					for(int l=mExistingPathList.size()-1;l>=0;l--){
						if(mExistingPathList.get(l).equals(allContent.mAllFolder.get(i).mItems.get(k).path)){
							LOGE("target deleted:"+mExistingPathList.size()+" :"+mExistingPathList.get(l));
							foundDup=true;
							mExistingPathList.remove(l);
							break;
						}	
					}
					if(!foundDup){
						// Index i is the FolderInfo added for this folder just above, since one is
						// added per store folder in the same order.
						mFolderList.get(i).mItems.add(allContent.mAllFolder.get(i).mItems.get(k));
					}
				}
			}
			// Sorted after filling, so folders whose items were all filtered out still appear, as
			// empty groups.
			Collections.sort(mFolderList);
		}
		
		class FViewHolderDlg{
			TextView title;
			ImageView icon;
			ImageView ibtn;
		}

		@Override
		public View getChildView(final int pos, final int itemPos, boolean isLastChild, View convertView, ViewGroup parent) {
			FViewHolderDlg fHolder;
			if (convertView==null) {
				LayoutInflater inflater=(LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView=inflater.inflate(R.layout.folderlistdlg,null);
				fHolder=new FViewHolderDlg();
				fHolder.icon=(ImageView) convertView.findViewById(R.id.imageView);
				fHolder.title=(TextView) convertView.findViewById(R.id.textView);
				fHolder.ibtn=(ImageView) convertView.findViewById(R.id.imageView1);
				convertView.setTag(fHolder);
			} 
			else{
				fHolder = (FViewHolderDlg)convertView.getTag();
			}
			
			final SPContentStore.ContentInfo ci=mFolderList.get(pos).mItems.get(itemPos);
			if(ci.bAudio) fHolder.icon.setImageDrawable(mItemMusic);
			else fHolder.icon.setImageDrawable(mItemVideo);
			fHolder.icon.setTag(ci._id);
			fHolder.icon.setPadding(m4DP, m4DP, m4DP, m4DP);
			
			final ImageView fib=fHolder.ibtn;
			fHolder.ibtn.setVisibility(View.VISIBLE);
			if(ci.bChecked) fHolder.ibtn.setImageDrawable(mChecked);
			else fHolder.ibtn.setImageDrawable(getResources().getDrawable(R.drawable.checkedf));
			fHolder.title.setText(mFolderList.get(pos).mItems.get(itemPos).name);
			fHolder.title.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
			convertView.setBackgroundColor(Color.TRANSPARENT);

			convertView.setOnLongClickListener(new View.OnLongClickListener(){
				@Override
				public boolean onLongClick(View v) {
					buildDetail(ci.fname, ci.path, ci.duration);
					return true;
				}	
			});			
			// Row and check-button taps toggle the item in mFileSelectionDlg the same way as on
			// the browser's third tab, but without redrawing the list.
			convertView.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					if(ci.bChecked){
						ci.bChecked=false;
						fib.setImageDrawable(getResources().getDrawable(R.drawable.checkedf));
						for(int i=0;i<mFileSelectionDlg.size();i++){
							if(ci.path.equals(mFileSelectionDlg.get(i).path)){
								mFileSelectionDlg.remove(i);
								break;
							}
						}
						LOGE("mFileSelection: UNchecked:"+mFileSelectionDlg.size()+" "+ci.path);
					}
					else{
						ci.bChecked=true;
						fib.setImageDrawable(mChecked);
						mFileSelectionDlg.add(ci);
						LOGE("mFileSelection: Checked:"+mFileSelectionDlg.size()+" "+ci.path);
					}
				}
			});
			fHolder.ibtn.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					if(ci.bChecked){
						ci.bChecked=false;
						fib.setImageDrawable(getResources().getDrawable(R.drawable.checkedf));
						for(int i=0;i<mFileSelectionDlg.size();i++){
							if(ci.path.equals(mFileSelectionDlg.get(i).path)){
								mFileSelectionDlg.remove(i);
								break;
							}
						}
						LOGE("mFileSelection: UNchecked:"+mFileSelectionDlg.size()+" "+ci.path);
					}
					else{
						ci.bChecked=true;
						fib.setImageDrawable(mChecked);
						mFileSelectionDlg.add(ci);
						LOGE("mFileSelection: Checked:"+mFileSelectionDlg.size()+" "+ci.path);
					}
				}
			});
			return convertView;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return mFolderList.get(groupPosition).mItems.size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return null;
		}

		@Override
		public int getGroupCount() {
			return mFolderList.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}
		
		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			FViewHolderDlg fHolder;
			if (convertView==null) {
				LayoutInflater inflater=(LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView=inflater.inflate(R.layout.folderlistdlg,null);
				fHolder=new FViewHolderDlg();
				fHolder.icon=(ImageView) convertView.findViewById(R.id.imageView);
				fHolder.title=(TextView) convertView.findViewById(R.id.textView);
				fHolder.ibtn=(ImageView) convertView.findViewById(R.id.imageView1);
				convertView.setTag(fHolder);
			} 
			else{
				fHolder = (FViewHolderDlg)convertView.getTag();
			}
			fHolder.icon.setPadding(mDP, mDP, mDP, mDP); 
			if(isExpanded){ 
				fHolder.icon.setImageDrawable(mFolderOpen);
				convertView.setBackgroundColor(mThemeColorHL);
			}
			else {
				fHolder.icon.setImageDrawable(mFolder);
				convertView.setBackgroundColor(Color.TRANSPARENT);
			}
			fHolder.title.setTextColor(mThemeColorTxt);
			fHolder.title.setTextSize(TypedValue.COMPLEX_UNIT_SP,18);
			fHolder.title.setText(mFolderList.get(groupPosition).name.replace("/", ""));
			return convertView;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return null;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}
	}
	/****************************************************************************************/

	private class AlbumAdapter extends BaseExpandableListAdapter{
		/**
		 * The store's own album list, sorted in the constructor.
		 */
		ArrayList<SPContentStore.AlbumInfo> mAlbumList = allContent.mAllAlbumFolder;
		AlbumAdapter(){
			Collections.sort(mAlbumList);
		}
		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return null;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public View getChildView(final int groupPos, final int childPos, boolean isLastChild, View convertView, ViewGroup parent) {
			FViewHolder holder;
			
			if(convertView==null){
				holder = new FViewHolder(StarListManager.this);
				convertView = holder.getView();
				convertView.setTag(holder);
			}

			holder = (FViewHolder)convertView.getTag();
			final SPContentStore.ContentInfo ci = mAlbumList.get(groupPos).mItems.get(childPos);
			
			FViewHolder.setAsAlbumSong(StarListManager.this, holder);
			
			// Track number, length and file format in one detail line.
			holder.detail.setText(SPUtil.getTrack(ci.track) + SPUtil.getMMSS(ci.duration) + " / " + SPUtil.getFormat(ci.path));
			holder.title.setText(mAlbumList.get(groupPos).mItems.get(childPos).name);
			
			convertView.setOnLongClickListener(new View.OnLongClickListener() {           
			    public boolean onLongClick(View v) {
			    	buildDetail(ci.fname, ci.path, ci.duration);
			        return true;
			    }
			});			
			// A tap on a song opens the skin picker; OK creates a list named after the album with
			// the chosen skin and starts it at this song through startAlbumPlayNew, which finishes
			// the activity.
			convertView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					// Study Mood를 Dialog로 선택
					GridView grid = new GridView(StarListManager.this);
					grid.setNumColumns(2);
					grid.setHorizontalSpacing(m4DP);
					grid.setVerticalSpacing(0);
					grid.setAdapter(new SkinAdapter(grid));
					// A new list's picker starts at skin 0; SkinAdapter highlights the cell whose
					// id equals skinId.
					skinId = 0; 
					new AlertDialog.Builder(StarListManager.this)
					.setTitle(R.string.alert_study_mood)
					.setView(grid)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							
							ContentValues insertValues = new ContentValues();
							insertValues.put("stardyname",mAlbumList.get(groupPos).name);
							insertValues.put("catidx",skinId);
							int id = (int)mDatabase.insert("stardyname", null, insertValues);
							startAlbumPlayNew(id, mAlbumList.get(groupPos)._id, ci.path);
						}
					})
					.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				        public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).create().show();
					
				}
			});			

			return (convertView);
		}

		@Override
		public int getChildrenCount(int groupIdx) {
			return mAlbumList.get(groupIdx).mItems.size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return null;
		}

		@Override
		public int getGroupCount() {
			return mAlbumList.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(final int pos, boolean isExpanded, View view, ViewGroup parent) {

			FViewHolder holder;
			
			if(view == null){
				holder = new FViewHolder(StarListManager.this);
				view = holder.getView();
				view.setTag(holder);
			}
			
			holder = (FViewHolder)view.getTag();
			FViewHolder.setAsAlbum(StarListManager.this, holder);
			
			if (isExpanded) {
				view.setBackgroundColor(mThemeColorHL);
			}

			holder.title.setText(allContent.mAllAlbumFolder.get(pos).name);
			holder.detail.setText("["+ allContent.mAllAlbumFolder.get(pos).songnum + "]"
											+ " "
											+ allContent.mAllAlbumFolder.get(pos).artist);

			// The thumbnail cache is keyed by album id here, and the loader is told it is an
			// album, so its fallback is the album icon.
			Bitmap bm = allContent.albumImgMap.get(allContent.mAllAlbumFolder.get(pos)._id);
			// 이미지가 미리 로딩되어 있는 경우 그냥 할당, 아닌 경우 따로 처리 
			if(bm==null){
				holder.icon.setImageDrawable(mItemAlbum);
				holder.icon.setTag(allContent.mAllAlbumFolder.get(pos)._id);
				holder.icon.setPadding(2*mDP, 2*mDP, 2*mDP, 2*mDP);

				new ImageLoader(holder.icon, true, true, allContent.mAllAlbumFolder.get(pos)._id).execute();				
			}else{
				holder.icon.setImageBitmap(bm);
			}
			
			// The group button creates a list of the whole album with no start song.
			holder.ibtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					// Study Mood를 Dialog로 선택
					GridView grid = new GridView(StarListManager.this);
					grid.setNumColumns(2);
					grid.setHorizontalSpacing(m4DP);
					grid.setVerticalSpacing(0);
					grid.setAdapter(new SkinAdapter(grid));
					skinId = 0; 
					new AlertDialog.Builder(StarListManager.this)
					.setTitle(R.string.alert_study_mood)
					.setView(grid)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							
							ContentValues insertValues = new ContentValues();
							insertValues.put("stardyname",mAlbumList.get(pos).name);
							insertValues.put("catidx",skinId);
							int id = (int)mDatabase.insert("stardyname", null, insertValues);
							startAlbumPlayNew(id, mAlbumList.get(pos)._id, null);
							dialog.dismiss();
						}
					})
					.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				        public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).create().show();
					
					
				}
			});
			
			
			return (view);
			
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}
		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
	}
	private class EFileAdapter extends BaseExpandableListAdapter{
		/**
		 * The store's own folder list, sorted in the constructor, so this tab and the selection
		 * tab show the same order.
		 */
		ArrayList<SPContentStore.FolderInfo> mFolderList = allContent.mAllFolder;
		EFileAdapter(){
			Collections.sort(mFolderList);
		}
		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return null;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public View getChildView(final int groupPos, final int childPos, boolean isLastChild, View convertView, ViewGroup parent) {
			FViewHolder holder;
			View view;
			
			if(convertView==null){
				holder = new FViewHolder(StarListManager.this);
				view = holder.getView();
				view.setTag(holder);
			} else{
				view = convertView;
			}

			holder = (FViewHolder)view.getTag();
			final SPContentStore.ContentInfo ci = mFolderList.get(groupPos).mItems.get(childPos);
			
			FViewHolder.setAsFile(StarListManager.this, holder);
			
			holder.detail.setText(SPUtil.getMMSS(ci.duration) + " / " + SPUtil.getFormat(ci.path));
			
			holder.icon.setPadding(0,0,0,0);
			Bitmap bm = allContent.albumImgMap.get(ci._id);
			// 이미지가 미리 로딩되어 있는 경우 그냥 할당, 아닌 경우 따로 처리 
			if(bm==null){
				if(ci.bAudio)
					holder.icon.setImageDrawable(mItemMusic);
				else
					holder.icon.setImageDrawable(mItemVideo);
				holder.icon.setTag(ci._id);
				holder.icon.setPadding(0,m4DP,m4DP,m4DP);
				new ImageLoader(holder.icon, ci.bAudio, false, ci._id).execute();
			}else{
				holder.icon.setImageBitmap(bm);
			}
			
			holder.title.setText(mFolderList.get(groupPos).mItems.get(childPos).name);
			
			view.setOnLongClickListener(new View.OnLongClickListener() {           
			    public boolean onLongClick(View v) {
			    	buildDetail(ci.fname, ci.path, ci.duration);
			        return true;
			    }
			});			
			
			view.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					// Folder of the tapped file with its trailing slash: "/x/y/a.mp3" gives
					// "/x/y/".
					final String tgtDir = ci.path.substring(0, ci.path.lastIndexOf("/")+1);
					// Study Mood를 Dialog로 선택
					GridView grid = new GridView(StarListManager.this);
					grid.setNumColumns(2);
					grid.setHorizontalSpacing(m4DP);
					grid.setVerticalSpacing(0);
					grid.setAdapter(new SkinAdapter(grid));
					skinId = 0; 
					new AlertDialog.Builder(StarListManager.this)
					.setTitle(R.string.alert_study_mood)
					.setView(grid)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							
							// The list name is whatever SPGlobal.getDirStudyName returns for the
							// folder.
							String studyName = SPGlobal.getDirStudyName(tgtDir);
							
							ContentValues insertValues = new ContentValues();
							insertValues.put("stardyname",studyName);
							insertValues.put("catidx",skinId);
							int id = (int)mDatabase.insert("stardyname", null, insertValues);
							// The tapped file becomes the start song of the new folder list.
							startFolderPlayNew(id, tgtDir, ci.path);
							dialog.dismiss();
						}
					})
					.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				        public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).create().show();
					
					
				}
			});
			
			return (view);
		}

		@Override
		public int getChildrenCount(int groupIdx) {
			return mFolderList.get(groupIdx).mItems.size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return null;
		}

		@Override
		public int getGroupCount() {
			return mFolderList.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(final int pos, boolean isExpanded, View view, ViewGroup parent) {

			FViewHolder holder;
			
			if(view == null){
				holder = new FViewHolder(StarListManager.this);
				view = holder.getView();
				view.setTag(holder);
			}
			
			holder = (FViewHolder)view.getTag();
			holder.setView(view);
			
			FViewHolder.setAsGroup(StarListManager.this, holder, 0, isExpanded, true);
			
			holder.icon.setPadding(0,mDP,0,mDP);
			
			if (isExpanded) {
				holder.icon.setImageDrawable(mFolderOpen);
				view.setBackgroundColor(mThemeColorHL);
			} else {
				int fcount = mFolderList.get(pos).mItems.size();
				if(fcount>999) 
					fcount = 999;
				holder.num.setText(fcount+""); 
				holder.icon.setImageDrawable(mFolder);
			}

			holder.title.setTextColor(mThemeColorTxt);
			holder.title.setText(mFolderList.get(pos).name.replace("/", ""));
			
			holder.ibtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					// The group button builds the list from the folder's stored path with no start
					// song.
					final String tgtDir = mFolderList.get(pos).path;
					
					// Study Mood를 Dialog로 선택
					GridView grid = new GridView(StarListManager.this);
					grid.setNumColumns(2);
					grid.setHorizontalSpacing(m4DP);
					grid.setVerticalSpacing(0);
					grid.setAdapter(new SkinAdapter(grid));
					skinId = 0; 
					new AlertDialog.Builder(StarListManager.this)
					.setTitle(R.string.alert_study_mood)
					.setView(grid)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							String studyName = SPGlobal.getDirStudyName(tgtDir); 
							ContentValues insertValues = new ContentValues();
							insertValues.put("stardyname",studyName);
							insertValues.put("catidx",skinId);
							int id = (int)mDatabase.insert("stardyname", null, insertValues);							
							startFolderPlayNew(id, tgtDir, null);
							dialog.dismiss();
						}
					})
					.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				        public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).create().show();
					
				}
			});	
			
			return (view);
			
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}
		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
		
	}
	
	/**
	 * A file or folder row ordered folders first, then by upper-cased name through NaturalCompare:
	 * a folder "b" sorts before a file "a".
	 */
	class RowInfo implements Comparable<RowInfo>{
		String fname, path;
		int _id;
		int duration;
		boolean bDir;
		boolean bChecked;
		boolean bAudio;
		
		public RowInfo( int id, String fname, String path, int duration, boolean bDir, boolean bAudio) {
			this.fname = fname;
			this.path = path;
			this.bDir = bDir;
			this.duration = duration;
			this._id = id;
			this.bAudio = bAudio;
			this.bChecked = false;
		}
		public boolean isDir() {
			return bDir;
		}
		public String getName() {
			return fname;
		}
		public String getPath() {
			return path;
		}
		public int getDur() {
			return duration;
		}
		public void setPath(String path) {
			this.path = path;
		}
		// 디렉토리와 파일을 구별하여 정렬
		@Override
		public int compareTo(RowInfo another) {
			if(bDir == another.bDir)
				return NaturalCompare.compare(fname.toUpperCase(), another.getName().toUpperCase());
			if(bDir&&!another.bDir)
				return -1;
			return 1;
		}
	}
	/**
	 * Draws vLstInfo, the same list object as the field, and receives drag drops. Its three kinds
	 * of rows are list headers, member rows, and the "add new" row at the end of an expanded list.
	 */
	private class StarListAdapter extends BaseAdapter implements DragSortListView.DropListener{
		private LayoutInflater mInflater;
		ArrayList<VInfo> vInfo;
		
		StarListAdapter(Context c, ArrayList<VInfo>vInfo){
			mInflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.vInfo = vInfo;
		}
		
		@Override
		public int getCount() {
			return vInfo.size();
		}

		@Override
		public Object getItem(int position) {
			return vInfo.get(position).getName();
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) {
			final int pos = position;
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final boolean bDir;
			
			// Member and "add new" rows reuse a view only when it carries a ViewHolderChild tag;
			// header views are tagged null, so a recycled header is not reused as a member row.
			if (vInfo.get(position).isSong()) {
				if (v == null || v.getTag() == null) {
					ViewHolderChild holder = new ViewHolderChild();
					View vView = inflater.inflate(R.layout.starlistchild, null);
					holder.main = (LinearLayout) vView
							.findViewById(R.id.linearLayout1);
					holder.title = (TextView) vView.findViewById(R.id.textView1);
					holder.refresh = (ImageButton) vView.findViewById(R.id.ImageButton01);
					holder.updn = (ImageView) vView.findViewById(R.id.imageViewupdn);
					holder.del = (ImageButton) vView.findViewById(R.id.imageButtonDel);
					vView.setTag(holder);
					v = vView;
				}

				final ViewHolderChild holder =	(ViewHolderChild) v.getTag();
				holder.refresh.setVisibility(View.GONE);
				holder.updn.setVisibility(View.VISIBLE);
				holder.del.setImageResource(R.drawable.vct_del18);
				holder.main.setBackgroundColor(0x0E000000);
				// A second child is the separator line added by an earlier bind; removing it keeps
				// one line per row.
				if(holder.main.getChildCount()== 2)
					holder.main.removeViewAt(1);
				
				// Member rows have ids of zero or more; the "add new" row has -1.
				if (vInfo.get(position).getId() >= 0) {
					String name = vInfo.get(position).getName();
					holder.title.setText(name);
					if (vInfo.get(position).isDir){
						bDir = true;
						holder.refresh
								.setOnClickListener(new View.OnClickListener() {
									public void onClick(View v) {
										bIncSubDir = false;
										refreshDirKey = vInfo.get(pos).getId();
										// the key is only prepared, no refresh task is started
										Integer[] dirKeys = { vInfo.get(pos).getId() };
									}
								});
					}else{
						bDir = false;
					}
					
					holder.title.setPadding(0, 0, 0, 0);
					holder.title.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							// Walking up from the tapped row to the first non-member row finds the
							// list header: with rows [header 5, song, song, folder], tapping at 3
							// stops at 0, list 5.
							if (bDir){
								int i = pos;
								while (i >= 0) {
									if (vInfo.get(i).isSong()) 
										i--;
									else 
										break;
								}
								// A folder member is rescanned and its songs shown in a dialog
								// rather than played at once.
								new FastFolderScan(vInfo.get(i).getId(),vInfo.get(pos).getId(),vInfo.get(pos).getName())
									.execute(vInfo.get(pos).getId());
							}else {
								int i = pos;
								while (i >= 0) {
									if (vInfo.get(i).isSong()) 
										i--;
									else 
										break;
								}
								// A song member returns its list id with its own mp3path id as the
								// start song.
								Intent intent = new Intent();
		                        Log.i(LOG_TAG, "Selected ID:" + vInfo.get(i).getId() + " Idx:" + (pos-i-1));  
				            			intent.putExtra("stardyId", vInfo.get(i).getId());
				            			intent.putExtra("startMp3Id", vInfo.get(pos).getId());
								setResult(RESULT_OK, intent);
								finish();
							}
						}
					});
					holder.title.setOnLongClickListener(new View.OnLongClickListener() {
						public boolean onLongClick(View v) {
							// A long press on a folder member plays its whole list from the start;
							// on a song it shows the detail dialog.
							if (bDir){
								int i = pos;
								while (i >= 0) {
									if (vInfo.get(i).isSong()) 
										i--;
									else 
										break;
								}
								Intent intent = new Intent();
		                        Log.i(LOG_TAG, "Selected ID:" + vInfo.get(i).getId() + " Idx:" + (pos-i-1));  
				            			intent.putExtra("stardyId", vInfo.get(i).getId());
				            			intent.putExtra("startMp3Id", -1);
								setResult(RESULT_OK, intent);
								finish();
							}else{
							 buildDetail (vInfo.get(pos).getId());
							}
							return true;
						}
					});
					holder.del.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							// A folder member loses its order rows, its dirpath row and its songs;
							// a song loses its order row, its mp3path row and its starpos rows;
							// then the list data and rows are rebuilt.
							if (vInfo.get(pos).isDir) {
								mDatabase.delete("mp3order","dirkey=" + vInfo.get(pos).getId(),null);
								mDatabase.delete("dirpath","id=" + vInfo.get(pos).getId(),	null);
								mDatabase.delete("mp3path","dirkey=" + vInfo.get(pos).getId(),	null);
							} else {
								mDatabase.delete("mp3order","mp3key=" + vInfo.get(pos).getId(),null);
								mDatabase.delete("mp3path","id=" + vInfo.get(pos).getId(),	null);
								mDatabase.delete("starpos","mp3key=" + vInfo.get(pos).getId(),	null);
							}
							updateDBInfo();
							genVInfo();
							Toast toast = Toast.makeText(StarListManager.this,R.string.tst_removed, Toast.LENGTH_SHORT);
							toast.show();
						}
					});
					// add a line
					View view = new View(StarListManager.this);
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT, 2);
					view.setLayoutParams(lp);
					view.setBackgroundColor(0xAA5699FF);
					holder.main.addView(view);
				} else {	// add new
					// add a line
					View view = new View(StarListManager.this);
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT, 1);
					view.setLayoutParams(lp);
					view.setBackgroundColor(0x00ffffff);
					holder.main.addView(view);

					String name = vInfo.get(position).getName();
					holder.title.setText(name);
					
					holder.title.setPadding(m4DP*2, 0, 0, 0);
					holder.updn.setVisibility(View.GONE);
					holder.del.setImageResource(R.drawable.vct_add18);
					holder.del.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							// nParantId of the "add new" row is the list id; the walk up gathers
							// the paths of the member rows above it, which the dialog then leaves
							// out.
							final int rowId = vInfo.get(pos).nParantId;
							ArrayList<String> dirList = new ArrayList<String>();
							int i = pos-1;	 
							while (vInfo.get(i).isSong()){ 
								dirList.add(vInfo.get(i).getPath());	
								i--;
							}
							
							final ExpandableListView elView = new ExpandableListView(StarListManager.this);
							final EFileAdapterDialog	eFileND = new EFileAdapterDialog(dirList);
							elView.setCacheColorHint(Color.TRANSPARENT);
							elView.setDrawingCacheBackgroundColor(Color.TRANSPARENT);
							elView.setAdapter(eFileND); 
							elView.setGroupIndicator(null);			
							elView.setDivider(new ColorDrawable(0xAA5699FF));
							elView.setDividerHeight(mDP);
							elView.setChildDivider(new ColorDrawable(0xAA5699FF));
							
							// Clears every check mark before the dialog shows, so only this
							// dialog's picks appear checked.
							clearSelection();
							new AlertDialog.Builder(StarListManager.this)
								.setTitle(R.string.add_new_song)
								.setView(elView)
								.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
									    boolean bTitle = prefs.getBoolean("ttitle", true);
										ContentValues values;
										int i;
										final Cursor cursor = mDatabase.query(
												"mp3order", null, 
												"stardykey=" + rowId, null, null, null, null);	
										// Counts the list's order rows so the new files go after
										// them: with 4 rows and 2 picks the new weights are 5000
										// and 6000.
										int count = cursor.getCount();
										cursor.close();
										for (i=0;i<mFileSelectionDlg.size();i++){	// add all selected files into my Library
											values = new ContentValues();
									    	if(bTitle){
									    		values.put("title", mFileSelectionDlg.get(i).name);
									    	}else{
												values.put("title", mFileSelectionDlg.get(i).fname);
									    	}										
											values.put("path", mFileSelectionDlg.get(i).path);
											values.put("duration", mFileSelectionDlg.get(i).duration);
				                            values.put("stardykey", rowId);
				                            values.put("dirkey", -1);
				                            long ret = mDatabase.insert("mp3path", null, values);
				                            values = new ContentValues();
				                            values.put("mp3order", WEIGHT_BASE*(i+1+count));
				                            values.put("stardykey", rowId);
				                            values.put("mp3key", (int)ret);
					                     mDatabase.insert("mp3order", null, values);
										}
										updateDBInfo();
										genVInfo();
										clearSelection();
										dialog.dismiss();
									}
								})
								.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										clearSelection();
										dialog.dismiss();
									}
								}).show();
						}
					});
				}
			} else { // position = Group 
				// Header rows are inflated anew on every bind and tagged null.
				v = inflater.inflate(R.layout.starlistgroup, null);
				v.setTag(null);
				TextView title = (TextView) v.findViewById(R.id.textView1);
				if (vInfo.get(position).getId() >= 0) {
					final String name = vInfo.get(position).getName();
					title.setText(name);
					final int skin = vInfo.get(position).getSkin();
					if (nLastPlayedRow == vInfo.get(position).getId()){
						title.setTextColor(getResources().getColor(
								R.color.gcol_mint)); 
					}
					title.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							// A folder list shows its songs in a dialog instead of expanding;
							// other lists toggle their expanded state and the rows are rebuilt.
							if(vInfo.get(pos).isDirStardy){
								final ArrayList<DirInfo> dList = new ArrayList<DirInfo>();

								final Cursor cursor = mDatabase.query("mp3path",
										null, "stardykey=" + vInfo.get(pos).getId(), null, null, null, null);
								cursor.moveToFirst(); 
								while (! cursor.isAfterLast()){
									dList.add(new DirInfo(Integer.parseInt(cursor.getString(0)), cursor.getString(1)));
									cursor.moveToNext();
								}
								cursor.close();
								new AlertDialog.Builder(StarListManager.this)
								.setTitle(vInfo.get(pos).getName())
								.setAdapter(new DirAdapter (vInfo.get(pos).getId(), dList),null)
								.setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener(){
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								}).show();
							}else if(!vLstInfo.get(pos).isSong()){
								// vLstInfo is the same list object as vInfo.
								grGuiInfo.toggleExpandedGrId(vLstInfo.get(pos).getId());
								genVInfo();
							}
						}
					});
					title.setOnLongClickListener(new View.OnLongClickListener() {
						public boolean onLongClick(View v) {
                            Drawable delIcon = getResources().getDrawable(R.drawable.vct_del);
							new AlertDialog.Builder(StarListManager.this)
							.setIcon(delIcon)
							.setTitle(name)
							.setPositiveButton(android.R.string.ok,
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,	int whichButton) {
                                            // Deletes the list row and every row keyed to it in
                                            // the other four tables, logging each deleted count.
                                            Log.i(LOG_TAG, "DEL sql STARDYNAME_TABLE:" + (	mDatabase.delete(
													"stardyname","id=" + vInfo.get(pos).getId(), null))	);
                                            Log.i(LOG_TAG, "DEL sql MP3PATH_TABLE:" + (	mDatabase.delete(
													"mp3path","stardykey=" + vInfo.get(pos).getId(), null))	);
                                            Log.i(LOG_TAG, "DEL sql DIRPATH_TABLE:" + (	mDatabase.delete(
													"dirpath","stardykey=" + vInfo.get(pos).getId(), null))	);
                                            Log.i(LOG_TAG, "DEL sql STARPOS_TABLE:" + (	mDatabase.delete(
													"starpos","stardykey=" + vInfo.get(pos).getId(), null))	);
                                            Log.i(LOG_TAG, "DEL sql MP3ORDER_TABLE:" + (	mDatabase.delete(
													"mp3order","stardykey=" + vInfo.get(pos).getId(), null))	);
											updateDBInfo();
											genVInfo();
											Toast toast = Toast.makeText(StarListManager.this,R.string.tst_removed,Toast.LENGTH_SHORT);
											toast.show();
										}
									})
							.setNegativeButton(android.R.string.cancel,
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,	int whichButton) {
										}
									}).show();
							return true;
						}
					});
				ImageButton cfg = (ImageButton) v.findViewById(R.id.imageButtonCfg);
				cfg.setImageBitmap(SPGlobal.aSKIN[skin].bmpCfg);
				 cfg.setOnClickListener(new View.OnClickListener() {
					 public void onClick(View v) {
						 Log.i(LOG_TAG, "OnLongClickListener name:" + vInfo.get(pos).getName());
							 // Edits a list's name and skin: the name field is disabled for folder
							 // and album lists, the preview shows the list's skin, and a tap on
							 // the preview opens a picker whose OK only updates the preview. The
							 // outer OK writes the name (skipped for folder lists) and the skin
							 // id, then rebuilds the rows.
							 skinId = vInfo.get(pos).getSkin();
					         View iView = mInflater.inflate(R.layout.newlistening, null);
					         final EditText et = (EditText) iView.findViewById(R.id.editText1);
					         et.setText(vInfo.get(pos).getName());
					         et.setSelection(vInfo.get(pos).getName().length());
					         if (vInfo.get(pos).isDirStardy || vInfo.get(pos).isAlbumStardy){
					        	 et.setEnabled(false);
					         }else{
					        	 et.setEnabled(true);
					         }
					         final ImageView iv = (ImageView) iView.findViewById(R.id.imageView2); 
					         if (SPGlobal.aSKIN[skinId].category == 0){
					        	 if (SPGlobal.aSKIN[skinId].bLand)
					        		 iv.setImageResource(R.drawable.skinlisteningl);
					        	 else
					        		 iv.setImageResource(R.drawable.skinlistening);
					         }else{
					        	 iv.setImageResource(R.drawable.skinmusic);
					         }
								 

					         final View bgView = iView.findViewById(R.id.linearLayout2);
					       	final TextView tv2 = (TextView) iView.findViewById(R.id.textView2);
							if (SPGlobal.aSKIN[skinId].iconcolor == 0){
								bgView.setBackgroundColor(getResources().getColor(SPGlobal.aSKIN[skinId].colGenBack));
								tv2.setTextColor(getResources().getColor(SPGlobal.aSKIN[skinId].colGenTxt));								
							}else{
								bgView.setBackgroundColor(SPGlobal.aSKIN[skinId].iconcolor);
							}
						tv2.setText( SPGlobal.aSKINDB[SPGlobal.aSKIN[skinId].dbIdx].name);

							bgView.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									// The picker starts from the list's stored skin.
									skinId =	vInfo.get(pos).getSkin();
									final GridView gView = new GridView(StarListManager.this);
									gView.setNumColumns(2);
									gView.setHorizontalSpacing(m4DP);	
									gView.setVerticalSpacing(0);	
									gView.setAdapter(new SkinAdapter(gView));
									new AlertDialog.Builder(StarListManager.this)
									.setTitle(R.string.alert_study_mood)
									.setView(gView)
									.setPositiveButton(android.R.string.ok,
											new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog,	int whichButton) {
													if (SPGlobal.aSKIN[skinId].iconcolor == 0){
														bgView.setBackgroundColor(getResources().getColor(SPGlobal.aSKIN[skinId].colGenBack));
														tv2.setTextColor(getResources().getColor(SPGlobal.aSKIN[skinId].colGenTxt));							
													}else{
														bgView.setBackgroundColor(SPGlobal.aSKIN[skinId].iconcolor);
													}
														tv2.setText( SPGlobal.aSKINDB[SPGlobal.aSKIN[skinId].dbIdx].name);														 

														 if (SPGlobal.aSKIN[skinId].category == 0){
										            		 if (SPGlobal.aSKIN[skinId].bLand)
										            			 iv.setImageResource(R.drawable.skinlisteningl);
										            		 else
										            			 iv.setImageResource(R.drawable.skinlistening);
										            	 }else{
										            		 iv.setImageResource(R.drawable.skinmusic);
										            	 }												
												}
											})
									.setNegativeButton(android.R.string.cancel,
											new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog,int whichButton) {
													dialog.dismiss();
												}
											}).create().show();
									
										}
								});
							new AlertDialog.Builder(StarListManager.this)
							.setTitle(R.string.alert_change_stardy_name)
							.setIcon(R.drawable.vct_edit)
							.setView(iView)
							.setPositiveButton(android.R.string.ok,	new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,	int whichButton) {
											ContentValues values = new ContentValues();
											if (! vInfo.get(pos).isDirStardy)
												values.put("stardyname", et.getText().toString());
												// Written for every kind of list; only the name line
												// above depends on the check.
												values.put("catidx", skinId);
											mDatabase.update("stardyname",values,
													"id=" + vInfo.get(pos).getId(),null);
											updateDBInfo();
											genVInfo();
										}
									})
							.setNegativeButton(android.R.string.cancel,
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,	int whichButton) {
										}
									}).show();
								
						}
					});
				ImageButton go = (ImageButton) v.findViewById(R.id.imageButton1);
				go.getDrawable().setColorFilter(getResources().getColor(R.color.gcol_grey_4), PorterDuff.Mode.MULTIPLY);
				go.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Finds the list in totalDbInfo. A folder list first syncs its rows with
						// its folder; other lists count their members and collect folder member
						// ids. An empty list warns; a list with folder members is rescanned by
						// FastStudyScan before being returned; any other list is returned at once
						// with no start song.
						final ArrayList<Integer> dboList = new ArrayList<Integer>();
						int iDB;
						for (iDB =0; iDB < totalDbInfo.size();iDB++){
							 if (vInfo.get(pos).getId() == totalDbInfo.get(iDB).getId()){ 
								 break;
							 }
						 }
						int iMemberNum;
						if(vInfo.get(pos).isDirStardy) {
							// Removing the "_F@" prefix from the list name leaves the folder path
							// stored in it.
							iMemberNum = refreshUpdateFileDir(vInfo.get(pos).getId(), totalDbInfo.get(iDB).getName().replace("_F@", ""));
						}else{
							iMemberNum = totalDbInfo.get(iDB).getMemberNum(); 
							for (int i=0;i< iMemberNum ; i++){
								if (totalDbInfo.get(iDB).getMember(i).isDir){
									dboList.add(totalDbInfo.get(iDB).getMember(i).id);
								}
							}
						}
						if(iMemberNum == 0){
							new AlertDialog.Builder(new ContextThemeWrapper(StarListManager.this, R.style.dialog_light)) 
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setTitle(R.string.alert_warn)
							.setMessage(R.string.alert_stardy_empty)
							.setPositiveButton(android.R.string.ok,	new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {}})
							.show(); 
						}else{
							if (dboList.size() > 0){
								new FastStudyScan(vInfo.get(pos).getId(),- 1)
							.execute(dboList.toArray(new Integer[0]));
							}else{
								Intent intent = new Intent();
		                        Log.i(LOG_TAG, "Selected ID:" + vInfo.get(pos).getId());  
				            			intent.putExtra("stardyId", vInfo.get(pos).getId());
				            			intent.putExtra("startMp3Id", -1);
								setResult(RESULT_OK, intent);
								finish();
							}
						}
					}
				});
				}
			}
			return v;
		}

		/**
		 * Moves a member row within its list by giving it a weight between its new neighbours; top
		 * and bot bound the list's member rows. Moving up to top uses the top row's weight as next
		 * and the thousand below it as previous; moving down to bot uses the bottom row's weight
		 * as previous and the next thousand above as next. Otherwise the rows on both sides of the
		 * target supply the weights, and the midpoint is written: between 1000 and 2000, 1500.
		 */
		@Override
		public void drop(int from, int to) {
			if (from == to) {
				return;
			}

			// get top
			int top = from;
			// Walks up past member rows to the header, then one step down to the first member.
			while (vLstInfo.get(top).isSong == true) {
				top--;
			}
			top++;

			// get bottom
			int bot = from;
			// Walks down to the "add new" row or the next header, then one step up to the last
			// member.
			while (vLstInfo.get(bot).getId() >= 0 && vLstInfo.get(bot).isSong == true) {
				bot++;
			}
			bot--;

			Cursor cursor = null;
			int nPrevWeight;
			int nNextWeight;
			boolean bNeedReWeight = true;
			int lastId;
			if (from > to) {
				// 移動元が現在選択項目より上、そのうちつめる必要あり
				if (to == top) {
					// one over 現在選択項目よりひとつ上
					if (this.vInfo.get(to).isDir) {
						cursor = mDatabase.query("mp3order", null, "dirkey="
								+ vInfo.get(top).getId(), null, null, null, null);
						cursor.moveToFirst();
						nNextWeight = Integer.parseInt(cursor.getString(1).toString());
						lastId = Integer.parseInt(cursor.getString(2).toString());
						cursor.close();

					} else {
						cursor = mDatabase.query("mp3order", null, "mp3key="
								+ vInfo.get(top).getId(), null, null, null, null);
						cursor.moveToFirst();
						nNextWeight = Integer.parseInt(cursor.getString(1).toString());
						lastId = Integer.parseInt(cursor.getString(2).toString());
						cursor.close();
					}
					// A multiple of 1000 steps down a whole unit: 1000 gives 0, so the row lands
					// at 500; 1500 gives 1000 and the row lands at 1250.
					nPrevWeight = (nNextWeight % WEIGHT_BASE == 0) ? ((nNextWeight - 1) / WEIGHT_BASE * WEIGHT_BASE) : (nNextWeight / WEIGHT_BASE * WEIGHT_BASE);
				} else {
					// 2つ以上上なら
					if (this.vInfo.get(to - 1).isDir) {
						cursor = mDatabase.query("mp3order", null, "dirkey="
								+ vInfo.get(to - 1).getId(), null, null, null, null);
						cursor.moveToFirst();
						nPrevWeight = Integer.parseInt(cursor.getString(1).toString());
						lastId = Integer.parseInt(cursor.getString(2).toString());
						cursor.close();

					} else {
						cursor = mDatabase.query("mp3order", null, "mp3key="
								+ vInfo.get(to - 1).getId(), null, null, null, null);
						cursor.moveToFirst();
						nPrevWeight = Integer.parseInt(cursor.getString(1).toString());
						lastId = Integer.parseInt(cursor.getString(2).toString());
						cursor.close();
					}
					if (this.vInfo.get(to).isDir) {
						cursor = mDatabase.query("mp3order", null, "dirkey="
								+ vInfo.get(to).getId(), null, null, null, null);
						cursor.moveToFirst();
						nNextWeight = Integer.parseInt(cursor.getString(1).toString());
						lastId = Integer.parseInt(cursor.getString(2).toString());
						cursor.close();

					} else {
						cursor = mDatabase.query("mp3order", null, "mp3key="
								+ vInfo.get(to).getId(), null, null, null, null);
						cursor.moveToFirst();
						nNextWeight = Integer.parseInt(cursor.getString(1).toString());
						lastId = Integer.parseInt(cursor.getString(2).toString());
						cursor.close();
					}
				}
			} else {
				// 移動元が現在選択項目より下、下引っ張られる可能性があるが現状維持可能性あり
				if (to == bot) {
					// one down 現在選択項目よりひとつ下
					if (this.vInfo.get(to).isDir) {
						cursor = mDatabase.query("mp3order", null, "dirkey="
								+ vInfo.get(to).getId(), null, null, null, null);
						cursor.moveToFirst();
						nPrevWeight = Integer.parseInt(cursor.getString(1).toString());
						lastId = Integer.parseInt(cursor.getString(2).toString());
						cursor.close();

					} else {
						cursor = mDatabase.query("mp3order", null, "mp3key="
								+ vInfo.get(to).getId(), null, null, null, null);
						cursor.moveToFirst();
						nPrevWeight = Integer.parseInt(cursor.getString(1).toString());
						lastId = Integer.parseInt(cursor.getString(2).toString());
						cursor.close();
					}
					// 3000 gives 4000, and 3500 also gives 4000, so the row lands at 3500 or 3750.
					nNextWeight = (nPrevWeight / WEIGHT_BASE * WEIGHT_BASE) + WEIGHT_BASE;
				} else {
					// 2つ以上下なら
					if (this.vInfo.get(to).isDir) {
						cursor = mDatabase.query("mp3order", null, "dirkey="
								+ vInfo.get(to).getId(), null, null, null, null);
						cursor.moveToFirst();
						nPrevWeight = Integer.parseInt(cursor.getString(1).toString());
						lastId = Integer.parseInt(cursor.getString(2).toString());
						cursor.close();

					} else {
						cursor = mDatabase.query("mp3order", null, "mp3key="
								+ vInfo.get(to).getId(), null, null, null, null);
						cursor.moveToFirst();
						nPrevWeight = Integer.parseInt(cursor.getString(1).toString());
						lastId = Integer.parseInt(cursor.getString(2).toString());
						cursor.close();
					}
					if (this.vInfo.get(to + 1).isDir) {
						cursor = mDatabase.query("mp3order", null, "dirkey="
								+ vInfo.get(to + 1).getId(), null, null, null, null);
						cursor.moveToFirst();
						nNextWeight = Integer.parseInt(cursor.getString(1).toString());
						lastId = Integer.parseInt(cursor.getString(2).toString());
						cursor.close();

					} else {
						cursor = mDatabase.query("mp3order", null, "mp3key="
								+ vInfo.get(to + 1).getId(), null, null, null, null);
						cursor.moveToFirst();
						nNextWeight = Integer.parseInt(cursor.getString(1).toString());
						lastId = Integer.parseInt(cursor.getString(2).toString());
						cursor.close();
					}
				}
			}

			// 微妙な座標時 リウェイト発動
			bNeedReWeight = (8 > (nNextWeight - nPrevWeight)) ? (true) : (false);

			// Neighbours fewer than 8 apart leave little room for further midpoints: 1500 and 1503
			// give 1501, and the section is renumbered after the move.
			int newWeight = (nPrevWeight + nNextWeight) / 2;
			int r = 0;
			ContentValues values = new ContentValues();
			values.put("mp3order", newWeight);

			if (this.vInfo.get(from).isDir) {
				r = mDatabase.update("mp3order", values, "dirkey="
						+ vInfo.get(from).getId(), null);
			} else {
				r = mDatabase.update("mp3order", values, "mp3key="
						+ vInfo.get(from).getId(), null);
			}

			// lastId holds column 2 of the last order row read, the list id, which
			// updateStardyInfo uses to reread that list.
			LOGE("prevWeight:" + nPrevWeight + " nextWeight:" + nNextWeight + " id:" + vInfo.get(from).getId());
			LOGE("bNeedReWeight:" + bNeedReWeight + " newWeight:" + newWeight + " r:" + r);
			// 当該スターディの各オーダー、ウェイトを書き出し
			updateStardyInfo(lastId);

			// ドラッグアンドドロップ
			VInfo t = this.vInfo.remove(from);
			// The row moves in vInfo before renumbering, so the loop below walks the new order.
			this.vInfo.add(to, t);
			adapterStarList.notifyDataSetChanged();
			// Renumbering gives the section's rows 1000, 2000, and so on from top to bot in their
			// new order.
			if (bNeedReWeight == true) {
				// ウェイトを1000刻みで振り直す
				for (int i = top, weight = WEIGHT_BASE; i <= bot; i++, weight += WEIGHT_BASE) {
					LOGE("bNeedReWeight i:" + i + " newWeight:" + weight);
					values = new ContentValues();
					values.put("mp3order", weight);
					if (this.vInfo.get(i).isDir) {
						mDatabase.update("mp3order", values, "dirkey="
								+ vInfo.get(i).getId(), null);
					} else {
						mDatabase.update("mp3order", values, "mp3key="
								+ vInfo.get(i).getId(), null);
					}
				}
			}
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getViewTypeCount() {
			return 3;
		}

	}

	/**
	 * Views of a member or "add new" row, kept in the row view's tag.
	 */
	static class ViewHolderChild {
		LinearLayout main;
		TextView title;
		ImageButton refresh;
		ImageView updn;
		ImageButton del;
	}

	static class ViewHolderDirList {
		TextView title;
		ImageButton play;
	}

	/**
	 * Song rows for the dialog of a folder member or folder list; an empty list shows one
	 * placeholder row, which is why getCount returns 1.
	 */
	private class DirAdapter extends BaseAdapter {
		int stdyId;
		ArrayList<DirInfo> da;

		DirAdapter(int stdyId, ArrayList<DirInfo> da) {
			this.stdyId = stdyId;
			this.da = da;
		}

		@Override
		public int getCount() {
			if (da.size() == 0) {
				return 1;
			}
			return da.size();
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
		public View getView(final int position, View convertView, ViewGroup parent) {
			View song = convertView;
			ViewHolderDirList holder = null;

			if (song == null) {
				holder = new ViewHolderDirList();
				LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(
						Context.LAYOUT_INFLATER_SERVICE);
				song = inflater.inflate(R.layout.songitemtxt, null);
				holder.title = (TextView) song.findViewById(R.id.textView1);
				holder.play = (ImageButton) song.findViewById(R.id.imageButton1);
				song.setTag(holder);
			}

			holder = (ViewHolderDirList) song.getTag();
			TextView title = holder.title;
			if (da.size() == 0) {
				title.setText("No song in this directory");
				// スターディとして登録できないようにする
				holder.play.setVisibility(View.GONE);
			} else {
				title.setText(da.get(position).fileName);
				holder.play.setVisibility(View.GONE);
				// 長押しで詳細表示
				final int id = da.get(position).id;
				song.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						buildDetail(id);
						return true;
					}
				});

				// 曲アイテム押下イベント
				holder.play.setVisibility(View.GONE);
				// A tap returns the list id given to the adapter together with this song's mp3path
				// id.
				song.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.putExtra("stardyId", stdyId);
						intent.putExtra("startMp3Id", id);
						setResult(RESULT_OK, intent);
						finish();
					}
				});
			}

			return song;
		}
	}

	/**
	 * One grid cell per entry of SPGlobal.aSKIN; each cell's label and colors come from
	 * aSKINDB[pos] and the skin its id points to, and the cell whose id equals skinId is
	 * highlighted.
	 */
	private class SkinAdapter extends BaseAdapter {
		SkinAdapter(GridView gv) {
		}

		@Override
		public int getCount() {
			return SPGlobal.aSKIN.length;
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

			LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);

			// Inflated anew for every cell.
			View view = inflater.inflate(R.layout.skinselect, null);
			// スキン名
			TextView tv = (TextView) view.findViewById(R.id.textView1);
			tv.setText(SPGlobal.aSKINDB[pos].name);
			// スキン音符アイコン
			ImageView iv = (ImageView) view.findViewById(R.id.imageView1);
			if (SPGlobal.aSKIN[SPGlobal.aSKINDB[pos].id].category == 0) {
				if (SPGlobal.aSKIN[SPGlobal.aSKINDB[pos].id].bLand) {
					iv.setImageResource(R.drawable.skinlisteningl);
				} else {
					iv.setImageResource(R.drawable.skinlistening);
				}
			} else {
				iv.setImageResource(R.drawable.skinmusic);
			}
			if (SPGlobal.aSKIN[SPGlobal.aSKINDB[pos].id].iconcolor == 0) {
				iv.setBackgroundColor(getResources().getColor(SPGlobal.aSKIN[SPGlobal.aSKINDB[pos].id].colGenBack));
				tv.setBackgroundColor(getResources().getColor(SPGlobal.aSKIN[SPGlobal.aSKINDB[pos].id].colGenBack));
				tv.setTextColor(getResources().getColor(SPGlobal.aSKIN[SPGlobal.aSKINDB[pos].id].colGenTxt));
			} else {
				iv.setBackgroundColor(SPGlobal.aSKIN[SPGlobal.aSKINDB[pos].id].iconcolor);
				tv.setBackgroundColor(SPGlobal.aSKIN[SPGlobal.aSKINDB[pos].id].iconcolor);
			}
			if (skinId != SPGlobal.aSKINDB[pos].id) {
				view.setBackgroundColor(Color.TRANSPARENT);
			} else {
				view.setBackgroundColor(getResources().getColor(R.color.gcol_blue_line));
			}

			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A landscape skin is accepted only when
					// SecurityManager.getInstance().checkSecurity() returns true; otherwise a
					// toast and playError follow and skinId keeps its value.
					int newSkinId = SPGlobal.aSKINDB[pos].id;
					if ((SPGlobal.aSKIN[newSkinId].bLand)
							&& (SecurityManager.getInstance().checkSecurity() != true)) {
						Toast.makeText(StarListManager.this, R.string.land_err_notsupportfree, Toast.LENGTH_SHORT)
								.show();
						SecurityManager.getInstance().playError();
					} else {
						skinId = newSkinId;
						skinId = SPGlobal.aSKINDB[pos].id;
						LOGE("mGv.setSelection:" + pos);
						// Redraws the grid to move the highlight to the new cell.
						SkinAdapter.this.notifyDataSetChanged();
					}
				}
			});

			return view;
		}
	}

	/**
	 * Drag controller of the saved-lists page: rows are dragged by the imageViewupdn handle,
	 * removal is off, and the float view is kept between the list header above and the first row
	 * after the list's last member.
	 */
	private class SectionController extends DragSortController {
		DragSortListView mDslv;
		private int mPos;
		private StarListAdapter mAdapter;
		private int origHeight = -1;

		public SectionController(DragSortListView dslv, StarListAdapter adapter) {
			super(dslv, R.id.imageViewupdn, ON_DOWN, CLICK_REMOVE);
			setRemoveEnabled(false);
			mDslv = dslv;
			mAdapter = adapter;
		}

		@Override
		public View onCreateFloatView(int position) {
			// Remembers the dragged position for onDragFloatView.
			mPos = position;
			View v = mAdapter.getView(position, null, mDslv);
			// Masking with 0x80ffffff caps the alpha at 0x80, so an opaque mint becomes half
			// transparent.
			v.setBackgroundColor(getResources().getColor(R.color.gcol_mint) & 0x80ffffff);
			return v;
		}

		@Override
		public void onDragFloatView(View floatView, Point position, Point touch) {

			// don't let item be dragged beyond section above or below
			int first = mDslv.getFirstVisiblePosition();
			int dividerHeight = mDslv.getDividerHeight();

			if (origHeight == -1) {
				origHeight = floatView.getHeight();
			}

			// bound on the lower end by section starting location
			int top = mPos;
			while (vLstInfo.get(top - 1).isSong == true) {
				top--;
			}

			// bound on top end by section ending location
			int bot = mPos;
			// bot ends on the first row after the members: the "add new" row or the next header.
			do {
				bot++;
			} while (vLstInfo.get(bot).getId() >= 0 && vLstInfo.get(bot).isSong == true);

			// getChildAt takes positions relative to the first visible row and returns null for
			// rows off screen, in which case that side is not bounded.
			View secUnder = mDslv.getChildAt(bot - first);
			View secAbove = mDslv.getChildAt(top - 1 - first);

			if (secAbove != null) {
				// The float view may not rise above the header's bottom edge plus the divider.
				int edge = secAbove.getBottom() + dividerHeight;
				if (position.y < edge) {
					position.y = edge;
				}
			}
			if (secUnder != null) {
				// Nor may it sink so far that its bottom passes the top of the row below the
				// section.
				int edge = secUnder.getTop() - dividerHeight - floatView.getHeight();
				if (position.y > edge) {
					position.y = edge;
				}
			}
		}

		@Override
		public void onDestroyFloatView(View floatView) {
			// yeah, we don't hold onto views for too long
		}
	}

	/**
	 * One row per download entry in mStreamInfo order; every listener captures the row's position
	 * at bind time.
	 */
	private class StreamAdapter extends BaseAdapter {
		class StreamViewHolder {
			View main;

			ImageButton btnStop, btnPlay;

			TextView title, url;
		}

		@Override
		public int getCount() {
			return mStreamInfo.size();
		}

		@Override
		public Object getItem(int position) {
			return mStreamInfo.get(position);
		}

		@Override
		public long getItemId(int position) {
			return mStreamInfo.get(position).id;
		}

		@Override
		public View getView(final int pos, View view, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);

			if (view == null) {
				{
					view = inflater.inflate(R.layout.urllist, null);

					StreamViewHolder holder = new StreamViewHolder();

					holder.main = view;
					holder.title = (TextView) view.findViewById(R.id.textView1);
					holder.url = (TextView) view.findViewById(R.id.textView2);
					holder.btnStop = (ImageButton) view.findViewById(R.id.imageButton1);
					holder.btnPlay = (ImageButton) view.findViewById(R.id.imageButton2);

					view.setTag(holder);
				}
			}

			final StreamViewHolder holder = (StreamViewHolder) view.getTag();

			holder.main.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					TextView view = new TextView(StarListManager.this);

					// The folder shown is the path's second-last segment: "/r/d/f.mp3" gives "d".
					int sep = mStreamInfo.get(pos).path.lastIndexOf("/");
					String folder = mStreamInfo.get(pos).path.substring(0, sep);

					sep = folder.lastIndexOf("/");
					folder = folder.substring(sep + 1);

					String detailMsg = "Folder:\n" + folder + "\n\n" + "Size:\n"
							+ mStreamInfo.get(pos).targetSize / 1024 + "KB\n\n" + "URL:";

					view.setText(mStreamInfo.get(pos).url);
					view.setTextIsSelectable(true);

					int pad = 6 * m4DP;

					view.setPadding(pad, m4DP, pad, m4DP);

					new AlertDialog.Builder(StarListManager.this).setTitle(mStreamInfo.get(pos).title).setView(view)
							.setMessage(detailMsg).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							}).show();
				}
			});

			holder.main.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					new AlertDialog.Builder(StarListManager.this).setIcon(R.drawable.vct_del)
							.setTitle(mStreamInfo.get(pos).title)
							.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// The flag is set before the entry is dropped, so a running
									// download, whose task still holds this entry, ends its copy
									// loop.
									mStreamInfo.get(pos).bStop = true;

									mDatabase.delete("urllist4", "id=" + mStreamInfo.get(pos).id, null);
									mStreamInfo.remove(pos);
									StreamAdapter.this.notifyDataSetChanged();
									dialog.dismiss();
								}
							}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									/* User clicked Cancel */
									dialog.dismiss();
								}
							}).show();

					return true;
				}
			});

			holder.btnStop.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					LOGE("DEL button pos:" + pos);

					// Only sets the flag; the download task deletes the partial file, the row and
					// the entry when its loop ends.
					mStreamInfo.get(pos).bStop = true;
				}
			});

			holder.btnPlay.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A file already in some list plays from that list's row with the same path.
					Cursor cur = mDatabase.query("mp3path", null, "path=?",
							new String[] { mStreamInfo.get(pos).path }, null, null, null);

					if (cur.moveToFirst()) {
						Intent res = new Intent();

						int sidx = cur.getColumnIndex("stardykey");
						res.putExtra("stardyId", cur.getInt(sidx));

						res.putExtra("startMp3Id", cur.getInt(0));
						cur.close();

						StarListManager.this.setResult(Activity.RESULT_OK, res);
						StarListManager.this.finish();
					} else {
						cur.close();

						/*
						 * Not registered yet: add the file to the end of the
						 * default list and start it from there.
						 */

						int stardyKey = genDefaultStdy();

						// An unregistered file is appended to the default list after its existing
						// order rows: with 3 rows it gets weight 4000.
						Cursor empcur = mDatabase.query("mp3order", null, "stardykey=" + stardyKey, null, null, null,
								null);
						int count = empcur.getCount();
						empcur.close();

						SPContentStore psctStore = SPContentStore.getInstance(StarListManager.this);
						SPContentStore.ContentInfo ctInfo = psctStore.getContent(mStreamInfo.get(pos).path);

						ContentValues values = new ContentValues();
						values.put("title", ctInfo.name);
						values.put("path", ctInfo.path);
						values.put("duration", ctInfo.duration);
						values.put("stardykey", stardyKey);
						values.put("dirkey", -1);

						int pathId = (int) mDatabase.insert("mp3path", null, values);

						ContentValues oValues = new ContentValues();
						oValues.put("mp3order", (count + 1) * WEIGHT_BASE);
						oValues.put("stardykey", stardyKey);
						oValues.put("mp3key", pathId);

						mDatabase.insert("mp3order", null, oValues);

						Intent res = new Intent();

						res.putExtra("stardyId", stardyKey); // default sd key
						res.putExtra("startMp3Id", pathId);

						StarListManager.this.setResult(Activity.RESULT_OK, res);
						StarListManager.this.finish();
					}
				}
			});

			holder.title = (TextView) view.findViewById(R.id.textView1);
			holder.url = (TextView) view.findViewById(R.id.textView2);

			int curPercent = 0;
			if (mStreamInfo.get(pos).targetSize > 0) {
				// Long arithmetic keeps curSize * 100 from overflowing int: 30,000,000 bytes times
				// 100 exceeds the int range. 2,500,000 of 5,000,000 gives 50.
				curPercent = (int) (mStreamInfo.get(pos).curSize * 100L / mStreamInfo.get(pos).targetSize);
			}
			LOGE("---si.curSize:" + mStreamInfo.get(pos).title + ":" + curPercent + " " + mStreamInfo.get(pos).curSize
					+ " / " + mStreamInfo.get(pos).targetSize);

			// Below 100 percent the row is grey with a stop button; at 100 or more it takes the
			// text color and a play button. A target size of 0 or less shows 0 percent.
			if (curPercent < 100) {
				holder.title.setText(mStreamInfo.get(pos).title + "(" + curPercent + "%)");
				holder.title.setTextColor(0xFFA0A0A0);
				holder.btnPlay.setVisibility(View.GONE);
				holder.btnStop.setVisibility(View.VISIBLE);
			} else {
				holder.title.setText(mStreamInfo.get(pos).title);
				holder.title.setTextColor(mThemeColorTxt);
				holder.btnPlay.setVisibility(View.VISIBLE);
				holder.btnStop.setVisibility(View.GONE);
			}

			holder.url.setText(mStreamInfo.get(pos).url);

			return view;
		}

	}

	/////////////////////////////////////////////////////////////////////////////////////
	// Start Pager Adapter
	private class CustomPagerAdapter extends PagerAdapter {
		
		/**
		 * Three pages: saved lists, browser, downloads.
		 */
		@Override public int getCount() { return 3; }
		@Override public boolean isViewFromObject(View pager, Object obj) { return pager == (View)obj; }
		
		@Override public void restoreState(Parcelable p, ClassLoader c) {}
		@Override public Parcelable saveState() { return null; }
		@Override public void startUpdate(View container) {}

		/**
		 * On the first layout with no saved lists, jumps to the browser page; the flag is cleared
		 * only when that jump happens.
		 */
		@Override public void finishUpdate(ViewGroup container) {
		    super.finishUpdate(container);
	    	if (bJustCreated==true) {
	    		if (totalDbInfo.size()==0) {
	    			bJustCreated=false;
	    			vp_main.setCurrentItem(1, true);
	    		}
		    }
		}

		@Override public void destroyItem(View container, int position, Object object) {
		    ((ViewPager) container).removeView((View) object);
			
		}
		
		/**
		 * Builds each page's view and its adapter; the adapter fields are assigned here rather
		 * than in onCreate.
		 */
		@Override public Object instantiateItem(View container, final int position) {
			Object obj = null;

			// Accessing the LayoutInflater
    		LayoutInflater inflater = (LayoutInflater)getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
    		
            if( position == 0 ) {
				// Using own customized adapter!!
    			DragSortListView dslv = new DragSortListView(StarListManager.this, null);
    			dslv.setCacheColorHint(Color.TRANSPARENT);
    			dslv.setDrawingCacheBackgroundColor(Color.TRANSPARENT);
    			dslv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
    			dslv.setDividerHeight(0);
				// The adapter holds vLstInfo itself, so genVInfo's rebuild shows after
				// notifyDataSetChanged.
				adapterStarList = new StarListAdapter(StarListManager.this, vLstInfo);
				dslv.setDropListener(adapterStarList);
				SectionController controller = new SectionController(dslv, adapterStarList);
				dslv.setFloatViewManager(controller);
				// The controller handles both the float view and the touch events that start a
				// drag on the handle.
				dslv.setOnTouchListener(controller);

				dslv.setAdapter(adapterStarList);

				obj = dslv;
            }
            else if( position == 1 ) {
            	
            	// Restores the tab shown last: 0 folders, 1 albums, 2 selectable files.
            	final int lastTab = prefs.getInt("lasttab", 0);
            	
            	
            	final int highlight = getResources().getColor(R.color.gcol_plt_15);
            	final int diviCol = getResources().getColor(R.color.gcol_grey_a);

    			final View itemView = inflater.inflate(R.layout.starlistalbum, null);
    			obj = itemView; 

    			final LinearLayout itemBtmView = (LinearLayout) itemView.findViewById(R.id.bottomView);
    			final ExpandableListView elv = (ExpandableListView) itemView.findViewById(R.id.elv);

    			// The three adapters share one ExpandableListView; tab clicks swap which adapter
    			// it shows.
    			adapterFolderList = new EFileAdapter();
    			adapterAlbumList = new AlbumAdapter();
    			adapterFolderList2 = new EFileAdapter2((TextView) itemBtmView.findViewById(R.id.textView));
    			
    			elv.setCacheColorHint(Color.TRANSPARENT);
    			elv.setDrawingCacheBackgroundColor(Color.TRANSPARENT);
    			elv.setGroupIndicator(null);
    			elv.setDivider(new ColorDrawable(diviCol));
    			elv.setDividerHeight(mDP);    			
    			elv.setChildDivider(new ColorDrawable(diviCol));

    			itemBtmView.setVisibility(View.GONE);
    			
				final ImageView folderTabIcon = (ImageView) itemView.findViewById(R.id.imageView1);
				final ImageView albumTabIcon = (ImageView) itemView.findViewById(R.id.imageView2);
				final ImageView folder2TabIcon = (ImageView) itemView.findViewById(R.id.imageView3);

				folderTabIcon.getDrawable().setColorFilter(mThemeColorTxt, PorterDuff.Mode.MULTIPLY);
				folderTabIcon.setOnClickListener(new View.OnClickListener() {
					@Override public void onClick(View v) {
						// The view's tag holds the current tab, set before any click by the
						// restore block below; a click on the tab already shown does nothing.
						if ((Integer)itemView.getTag()==0) return;

						elv.setAdapter(adapterFolderList);
						itemBtmView.setVisibility(View.GONE);
						
						itemView.setTag(0);
						folderTabIcon.setBackgroundColor(highlight);
						albumTabIcon.setBackgroundColor(Color.TRANSPARENT);
						folder2TabIcon.setBackgroundColor(Color.TRANSPARENT);

						SharedPreferences.Editor ed = prefs.edit();
						ed.putInt("lasttab", 0);
						ed.commit();
					}
				});

				albumTabIcon.getDrawable().setColorFilter(mThemeColorTxt, PorterDuff.Mode.MULTIPLY);
				albumTabIcon.setOnClickListener(new View.OnClickListener() {
					@Override public void onClick(View v) {
						if ((Integer)itemView.getTag()==1) return;

						elv.setAdapter(adapterAlbumList);
						itemBtmView.setVisibility(View.GONE);

						itemView.setTag(1);
						folderTabIcon.setBackgroundColor(Color.TRANSPARENT);
						albumTabIcon.setBackgroundColor(highlight);
						folder2TabIcon.setBackgroundColor(Color.TRANSPARENT); 
						
						SharedPreferences.Editor ed = prefs.edit();
						ed.putInt("lasttab", 1);
						ed.commit();
					}
				});

				folder2TabIcon.getDrawable().setColorFilter(mThemeColorTxt, PorterDuff.Mode.MULTIPLY);
				folder2TabIcon.setOnClickListener(new View.OnClickListener() {
					@Override public void onClick(View v) {
						if ((Integer)itemView.getTag()==2) return;

						elv.setAdapter(adapterFolderList2);
						// Only the selection tab shows the bottom bar with the count and the
						// create button.
						itemBtmView.setVisibility(View.VISIBLE);

						itemView.setTag(2);
						((TextView)itemBtmView.findViewById(R.id.textView)).setText(" 0");
						folderTabIcon.setBackgroundColor(Color.TRANSPARENT);
						albumTabIcon.setBackgroundColor(Color.TRANSPARENT);
						folder2TabIcon.setBackgroundColor(highlight);

						SharedPreferences.Editor ed = prefs.edit();
						ed.putInt("lasttab", 2);
						ed.commit();
					}
				});

				if (lastTab == 0) {
					itemView.setTag(0);
					elv.setAdapter(adapterFolderList);
					itemBtmView.setVisibility(View.GONE);
					
					folderTabIcon.setBackgroundColor(highlight);
					albumTabIcon.setBackgroundColor(Color.TRANSPARENT);
					folder2TabIcon.setBackgroundColor(Color.TRANSPARENT); 
				} else if (lastTab == 1) {
					itemView.setTag(1);
					elv.setAdapter(adapterAlbumList);
					itemBtmView.setVisibility(View.GONE);
					
					folderTabIcon.setBackgroundColor(Color.TRANSPARENT);
					albumTabIcon.setBackgroundColor(highlight);
					folder2TabIcon.setBackgroundColor(Color.TRANSPARENT); 
				} else {
					itemView.setTag(2);
					elv.setAdapter(adapterFolderList2);
					itemBtmView.setVisibility(View.VISIBLE);
					
					folderTabIcon.setBackgroundColor(Color.TRANSPARENT);
					albumTabIcon.setBackgroundColor(Color.TRANSPARENT);
					folder2TabIcon.setBackgroundColor(highlight); 
				}

				// Creates a list from the checked files: with at least one checked, the skin
				// picker opens, and OK inserts a list named by SPUtil.getCurDateHour with the
				// chosen skin, writes the files in click order and finishes.
				ImageButton ibtn = (ImageButton) itemBtmView.findViewById(R.id.imageButton1);
				ibtn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {

					GridView gd = new GridView(StarListManager.this); 
					gd.setNumColumns(2);
					gd.setHorizontalSpacing(m4DP);
					gd.setVerticalSpacing(0);
					gd.setAdapter(new SkinAdapter(gd));
					skinId = 0;

					LOGE("mFileSelection.size():"+mFileSelection.size());
					if (mFileSelection.size() > 0) {
						AlertDialog dialog = new AlertDialog.Builder(StarListManager.this) 
						.setTitle(R.string.alert_study_mood) 
						.setView(gd)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) {
							ContentValues values = new ContentValues();
							values.put("stardyname", SPUtil.getCurDateHour());
							values.put("catidx", skinId);
							int dicId = (int)mDatabase.insert("stardyname", null, values);
							startFilePlayNew(dicId, mFileSelection);
							
							clearSelection();
							dialog.dismiss();
						}})
						.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) { dialog.dismiss(); }})
						.create();

						dialog.show();
					}
				}});

            }
            else if( position == 2 ) {
            	
				// Download page: the header icons add a URL by typing it or by scanning a QR code.
				final View itemView = inflater.inflate(R.layout.starliststream, null);
            	obj = itemView; 

				ListView lv = (ListView) itemView.findViewById(R.id.listView);
				mStreamAdapter = new StreamAdapter();
				lv.setAdapter(mStreamAdapter);


				View.OnClickListener addUrlListener = new View.OnClickListener() { public void onClick(View _v) {

					final EditText et = new EditText(StarListManager.this);
					et.setHint("https://www.example.com/test1.mp3");
					et.setSingleLine();
					et.setInputType(160);
					
					new AlertDialog.Builder(StarListManager.this) 
					.setTitle("URL") 
			        .setIcon(R.drawable.vct_down)
			        	
					.setView(et)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) {
						
						// The typed text goes to updateDownFromURL exactly as entered.
						updateDownFromURL(et.getText().toString());

		                dialog.dismiss();
					}})
					.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) { dialog.dismiss(); }})
					.show();

				}};

				// Tint the header icons and set their click listeners
				ImageView iv = (ImageView)itemView.findViewById(R.id.imageView);
				iv.getDrawable().setColorFilter(mThemeColorTxt, PorterDuff.Mode.MULTIPLY);

				iv = (ImageView)itemView.findViewById(R.id.imageView1);
				iv.getDrawable().setColorFilter(mThemeColorTxt, PorterDuff.Mode.MULTIPLY);
				iv.setOnClickListener(addUrlListener);

				iv = (ImageView)itemView.findViewById(R.id.imageView2);
				iv.getDrawable().setColorFilter(mThemeColorTxt, PorterDuff.Mode.MULTIPLY);
				iv.setOnClickListener(new View.OnClickListener() { public void onClick(View _v) {

					// Starts the zxing scanner limited to QR codes, with request code INTENT_QR;
					// the result arrives in onActivityResult.
					IntentIntegrator in = new IntentIntegrator(StarListManager.this);
					in.setBeepEnabled(false);
					in.setOrientationLocked(true);
					in.setRequestCode(INTENT_QR);
					in.setCaptureActivity(QRScannerACtivity.class);
					in.setDesiredBarcodeFormats("QR_CODE");
					in.initiateScan();
				}});


            }
            
            ((ViewPager) container).addView((View) obj, position);

            return obj;
      }
}
/////////////////////////////////////////////////////////////////////////////////////

/////////////////////////////////////////////////////////////////////////////////////
// List item and data holder classes
class VInfo {
	/**
	 * filepath and nParantId are set only for member and "add new" rows; header rows get null and
	 * -1.
	 */
	String filepath;
	int nParantId;
	String starName;
	int nId;
	boolean isSong;
	boolean isDir;
	boolean isDirStardy;
	boolean isAlbumStardy;
	boolean isExpanded;
	int nSkin;

	VInfo(String _name, int _id, boolean _isSong, boolean _isDir, int _skin) {
		this(_name, _id, _isSong, _isDir, _skin, -1, null);
	}
	/**
	 * Names carrying a folder or album prefix are flagged and shown under the name SPGlobal
	 * derives from them; a skin outside 0 to SKIN_ID_LAST becomes 0, so member rows built with -1
	 * get skin 0.
	 */
	VInfo(String _name, int _id, boolean _isSong, boolean _isDir, int _skin, int _parantId, String _path) {
		filepath = _path;
		nParantId = _parantId;
		isDirStardy = isAlbumStardy = false;
		// Name prefixes mark folder and album studies
		if (_name.startsWith( "_F@" )) {
			starName = SPGlobal.getDirStudyName(_name);
			isDirStardy = true;
		} else if (_name.startsWith( "_A@" )) {
			starName = SPGlobal.getAlbumStudyName(_name);
			isAlbumStardy = true;
		} else starName = _name;
		nId = _id;
		isSong = _isSong;
		isDir = _isDir;
		if (_skin<=SPGlobal.SKIN_ID_LAST && _skin>=0) nSkin= _skin;
		else nSkin = 0;
		isExpanded = false;
	}
	String getName() { return starName; }
	String getPath() { return filepath; }
	int getId() { return nId; }
	int getSkin() { return nSkin; }
	boolean isSong() { return isSong; }
	void setSong(boolean _isSong) { isSong = _isSong; }
	boolean isExpanded() { return isExpanded; }
	/**
	 * isExpanded and toggleExpand are kept apart from GrGuiInfo, which is what genVInfo consults
	 * for expansion.
	 */
	void toggleExpand() { isExpanded = !isExpanded; }
}
}
