package com.cyletra.starplayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import com.google.zxing.integration.android.IntentIntegrator;
import com.mobeta.android.dslv.DragSortListView;
import com.cyletra.global.NaturalCompare;
import com.cyletra.global.SPContentStore;
import com.cyletra.global.SPGlobal;
import com.cyletra.global.SPUtil;
import java.util.ArrayList;

public class StarListManager extends Activity  {

	/**
	 * Pages are 0 for the study list, 1 for the folder and album browser and 2 for streams.
	 * instantiateItem builds exactly these three, so getCount must stay 3.
	 */
	ViewPager vp_main = null;

	/**
	 * Stays true until the empty-list jump in finishUpdate has been done once.
	 */
	boolean bJustCreated = true;
	int skinId = 0;
	boolean tabReverse = false;

	SQLiteDatabase mDatabase = null;
	
	// StarList
	ArrayList<VInfo> vLstInfo = new ArrayList<VInfo>();
	ArrayList<DBInfo> totalDbInfo = new ArrayList<DBInfo>();
	ArrayList<SPContentStore.ContentInfo> mFileSelection = new ArrayList<SPContentStore.ContentInfo>();

	
	// Various ListAdapter
	StarListAdapter adapterStarList = null;
	EFileAdapter adapterFolderList = null;
	AlbumAdapter adapterAlbumList = null;
	EFileAdapter2 adapterFolderList2 = null;
	StreamAdapter mStreamAdapter = null;

	// For Last Tab Memory
	SharedPreferences prefs = null;

	int mThemeColorTxt;
	int mDP;
	int m4DP;

	/////////////////////////////////////////////////////////////////////////////////////
	// Start Pager Adapter
	private class CustomPagerAdapter extends PagerAdapter {
		
		/**
		 * Must match the position branches in instantiateItem. A larger count would add a null
		 * page.
		 */
		@Override public int getCount() { return 3; }
		@Override public boolean isViewFromObject(View pager, Object obj) { return pager == (View)obj; }
		
		/**
		 * Pager state is never saved or restored; each page is rebuilt from the fields on
		 * recreation.
		 */
		@Override public void restoreState(Parcelable p, ClassLoader c) {}
		@Override public Parcelable saveState() { return null; }
		@Override public void startUpdate(View container) {}

		@Override public void finishUpdate(ViewGroup container) {
		    super.finishUpdate(container);
	    	// With no stored studies, page 0 would be empty, so the pager moves to the browser
	    	// page. The flag is cleared in the same step, so the move happens at most once.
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
		
		@Override public Object instantiateItem(View container, final int position) {
			Object obj = null;

			// Accessing the LayoutInflater
    		LayoutInflater mInflater = (LayoutInflater)getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
    		
            if( position == 0 ) {
				// Using own customized adapter!!
    			DragSortListView dslv = new DragSortListView(StarListManager.this, null);
    			dslv.setCacheColorHint(0);
    			dslv.setDrawingCacheBackgroundColor(0);
    			dslv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
    			dslv.setDividerHeight(0);
				// The adapter is also the drop listener, so reordering by drag goes through the
				// same object that owns vLstInfo.
				adapterStarList = new StarListAdapter(StarListManager.this, vLstInfo);
				dslv.setDropListener(adapterStarList);
				// One controller serves as both float view manager and touch listener, so the drag
				// it starts on touch is the one it draws.
				SectionController controller = new SectionController(dslv, adapterStarList);
				dslv.setFloatViewManager(controller);
				dslv.setOnTouchListener(controller);

				dslv.setAdapter(adapterStarList);

				obj = dslv;
            }
            else if( position == 1 ) {
            	
            	// Holds the last chosen sub-tab. Any value other than 0 or 1 selects the third
            	// sub-tab below.
            	final int lastTab = prefs.getInt("lasttab", 0);
            	
            	final int dp1px = mDP;
            	
            	final int highlight = getResources().getColor(R.color.gcol_plt_15);
            	final int diviCol = getResources().getColor(R.color.gcol_grey_a);

    			final View itemView = mInflater.inflate(R.layout.starlistalbum, null);
    			obj = itemView; 

    			final LinearLayout itemBtmView = (LinearLayout) itemView.findViewById(R.id.bottomView);
    			final ExpandableListView elv = (ExpandableListView) itemView.findViewById(R.id.elv);

    			adapterFolderList = new EFileAdapter();
    			adapterAlbumList = new AlbumAdapter();
    			adapterFolderList2 = new EFileAdapter2((TextView) itemBtmView.findViewById(R.id.textView));
    			
    			elv.setCacheColorHint(0);
    			elv.setDrawingCacheBackgroundColor(0);
    			elv.setGroupIndicator(null);
    			elv.setDivider(new ColorDrawable(diviCol));
    			// mDP is used as a one-pixel-per-dp divider height.
    			elv.setDividerHeight(dp1px);    			
    			elv.setChildDivider(new ColorDrawable(diviCol));

    			// The bottom bar belongs only to sub-tab 2. Every branch that selects a tab sets
    			// its visibility again.
    			itemBtmView.setVisibility(View.GONE);
    			
				final ImageView folderTabIcon = (ImageView) itemView.findViewById(R.id.imageView1);
				final ImageView albumTabIcon = (ImageView) itemView.findViewById(R.id.imageView2);
				final ImageView folder2TabIcon = (ImageView) itemView.findViewById(R.id.imageView3);

				folderTabIcon.getDrawable().setColorFilter(mThemeColorTxt, PorterDuff.Mode.MULTIPLY);
				folderTabIcon.setOnClickListener(new View.OnClickListener() {
					@Override public void onClick(View v) {
						// The tag holds the current sub-tab as an Integer. It is set by the
						// lastTab block below, before any click can happen. Clicking the tab
						// already shown does nothing, so its adapter is not reset.
						if ((Integer)itemView.getTag()==0) return;

						elv.setAdapter(adapterFolderList);
						itemBtmView.setVisibility(View.GONE);
						
						itemView.setTag(0);
						folderTabIcon.setBackgroundColor(highlight);
						// Color 0 is fully transparent, which clears the highlight from the other
						// tabs.
						albumTabIcon.setBackgroundColor(0);
						folder2TabIcon.setBackgroundColor(0);

						SharedPreferences.Editor ed = prefs.edit();
						ed.putInt("lasttab", 0);
						// Saved at once, so the choice survives even if the activity is killed
						// soon after.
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
						folderTabIcon.setBackgroundColor(0);
						albumTabIcon.setBackgroundColor(highlight);
						folder2TabIcon.setBackgroundColor(0); 
						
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
						itemBtmView.setVisibility(View.VISIBLE);

						itemView.setTag(2);
						((TextView)itemBtmView.findViewById(R.id.textView)).setText(" 0");
						folderTabIcon.setBackgroundColor(0);
						albumTabIcon.setBackgroundColor(0);
						folder2TabIcon.setBackgroundColor(highlight);

						SharedPreferences.Editor ed = prefs.edit();
						ed.putInt("lasttab", 2);
						ed.commit();
					}
				});

				// Restores the saved sub-tab with the same adapter, bar visibility and highlights
				// that the click handlers would set.
				if (lastTab == 0) {
					itemView.setTag(0);
					elv.setAdapter(adapterFolderList);
					itemBtmView.setVisibility(View.GONE);
					
					folderTabIcon.setBackgroundColor(highlight);
					albumTabIcon.setBackgroundColor(0);
					folder2TabIcon.setBackgroundColor(0); 
				} else if (lastTab == 1) {
					itemView.setTag(1);
					elv.setAdapter(adapterAlbumList);
					itemBtmView.setVisibility(View.GONE);
					
					folderTabIcon.setBackgroundColor(0);
					albumTabIcon.setBackgroundColor(highlight);
					folder2TabIcon.setBackgroundColor(0); 
				} else {
					itemView.setTag(2);
					elv.setAdapter(adapterFolderList2);
					itemBtmView.setVisibility(View.VISIBLE);
					
					folderTabIcon.setBackgroundColor(0);
					albumTabIcon.setBackgroundColor(0);
					folder2TabIcon.setBackgroundColor(highlight); 
				}

				ImageButton ibtn = (ImageButton) itemBtmView.findViewById(R.id.imageButton1);
				ibtn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {

					GridView gd = new GridView(StarListManager.this); 
					gd.setNumColumns(2);
					gd.setHorizontalSpacing(m4DP);
					gd.setVerticalSpacing(0);
					gd.setAdapter(new SkinAdapter(gd));
					// Reset before each dialog, so a skin picked in an earlier dialog does not
					// carry over.
					skinId = 0;

					LOGE("mFileSelection.size():"+mFileSelection.size());
					// The dialog opens only when files are selected. With an empty selection the
					// button does nothing.
					if (mFileSelection.size() > 0) {
						AlertDialog dialog = new AlertDialog.Builder(StarListManager.this) 
						.setTitle(R.string.alert_study_mood) 
						.setView(gd)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) {
							ContentValues values = new ContentValues();
							values.put("stardyname", SPUtil.getCurDateHour());
							values.put("catidx", skinId);
							// insert returns the new row id as a long, or -1 on failure. The id is
							// cast to int and passed on unchecked.
							int dicId = (int)mDatabase.insert("stardyname", null, values);
							startFilePlayNew(dicId, mFileSelection);
							
							// Cleared only after playback has been started with the selection.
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
            	
				final View itemView = mInflater.inflate(R.layout.starliststream, null);
            	obj = itemView; 

				ListView lv = (ListView) itemView.findViewById(R.id.listView);
				mStreamAdapter = new StreamAdapter();
				lv.setAdapter(mStreamAdapter);


				// Shared click handler that asks for a stream URL and hands the entered text to
				// updateDownFromURL.
				View.OnClickListener ntList = new View.OnClickListener() { public void onClick(View _v) {

					final EditText et = new EditText(StarListManager.this);
					et.setHint("https://www.example.com/test1.mp3");
					et.setSingleLine();
					et.setInputType(160);
					
					AlertDialog dialog = new AlertDialog.Builder(StarListManager.this) 
					.setTitle("URL") 
			        .setIcon(R.drawable.vct_down)
			        	
					.setView(et)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) {
						
						String s = et.getText().toString();
						updateDownFromURL(s);

		                dialog.dismiss();
					}})
					.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) { dialog.dismiss(); }})
					.show();

				}};

				// Tint the header icons and set their click listeners
				ImageView iv = (ImageView)itemView.findViewById(R.id.imageView);
				// The first header icon is only tinted and gets no click listener.
				iv.getDrawable().setColorFilter(mThemeColorTxt, PorterDuff.Mode.MULTIPLY);

				iv = (ImageView)itemView.findViewById(R.id.imageView1);
				iv.getDrawable().setColorFilter(mThemeColorTxt, PorterDuff.Mode.MULTIPLY);
				iv.setOnClickListener(ntList);

				iv = (ImageView)itemView.findViewById(R.id.imageView2);
				iv.getDrawable().setColorFilter(mThemeColorTxt, PorterDuff.Mode.MULTIPLY);
				iv.setOnClickListener(new View.OnClickListener() { public void onClick(View _v) {

					IntentIntegrator in = new IntentIntegrator(StarListManager.this);
					in.setBeepEnabled(false);
					in.setOrientationLocked(true);
					// The scan result comes back through onActivityResult under this request code.
					in.setRequestCode(10);
					in.setCaptureActivity(QRScannerACtivity.class);
					// Only QR codes are accepted.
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
static class ViewHolderChild {
	LinearLayout main;
	TextView title;
	ImageButton del;
	ImageButton refresh;
	ImageView updn;
}

static class ViewHolderDirList {
	TextView title;
	ImageButton play;
}

class VInfo {
	String filepath;
	/**
	 * -1 when no parent is given.
	 */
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
	 * _name must not be null. The prefixes below are read from it before anything else.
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
		// Skins outside 0..7 fall back to 0. For example, 9 becomes 0 and -1 becomes 0.
		if (_skin<=7 && _skin>=0) nSkin= _skin;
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
	void toggleExpand() { isExpanded = !isExpanded; }
}

/**
 * Tracks the expanded group ids. toggleExpandedGrId keeps each id at most once.
 */
class GrGuiInfo {
	String actionStr;
	int nId;
	ArrayList<Integer> lst = new ArrayList<Integer>();

	/**
	 * Returns true if the group is expanded after the call, false if it was collapsed.
	 */
	boolean toggleExpandedGrId(int _groupId) {
		int cnt = lst.size();
		for (int i = 0; i < cnt && cnt>0; ++i) {
			if (lst.get(i).intValue() == _groupId) {
				lst.remove(i);
				return false;
			}
		}
		lst.add(_groupId);
		return true;
	}
	boolean isExpanded(int _groupId) {
		int cnt = lst.size();
		for (int i = 0; i < cnt && cnt>0; ++i) if (lst.get(i).intValue() == _groupId) return true;
		return false;
	}
}

class DirInfo implements Comparable<DirInfo> {
	int id; String fileName; String filePath;
	DirInfo(int _id, String _fileName) {
		id = _id; fileName = _fileName; filePath = null;
	}
	DirInfo(int _id, String _fileName, String _filePath) {
		id = _id; fileName = _fileName; filePath = _filePath;
	}

	/**
	 * Case-insensitive natural order by name. fileName must be non-null on both sides.
	 */
	@Override public int compareTo(DirInfo _d) {
		int nCmp = NaturalCompare.compare(fileName.toUpperCase(), _d.fileName.toUpperCase());
		return nCmp;
	}
}


/**
 * An inner class, so sorting reads the activity's current tabReverse.
 */
class DBInfo implements Comparable<DBInfo> {
	ArrayList<DBMemberInfo> memberList;
	String starName;
	int nStarId;
	int nSkin;

	DBInfo(String _name, int _id, int _skin) {
		starName = _name;
		nStarId = _id;
		nSkin = _skin;
		memberList = new ArrayList<DBMemberInfo>();
	}
	String getName() { return starName; }
	int getId() { return nStarId; }
	int getSkin() { return nSkin; }
	void addMember(DBMemberInfo member) { memberList.add(member); }
	int getMemberNum() { return memberList.size(); }
	DBMemberInfo getMember(int memberIdx) { return memberList.get(memberIdx); }

	@Override public int compareTo(DBInfo _d) {
		int nRet = NaturalCompare.compare(this.starName.toUpperCase(), _d.getName().toUpperCase());
		// Flips the order when tabReverse is set. A list sorted before the flag changes keeps its
		// old order.
		if (tabReverse) nRet *= -1;
		return nRet;
	}
}

class DBMemberInfo {
	String name;
	int id;
	boolean isDir;
	boolean bIncSub;
	String path;

	DBMemberInfo(String _name, int _id, boolean _isDir) {
		name = _name;
		id = _id;
		isDir = _isDir;
		bIncSub = false;
	}
	DBMemberInfo(String _name, int _id, boolean _isDir, boolean _bIncSub) {
		name = _name;
		id = _id;
		isDir = _isDir;
		bIncSub = _bIncSub;
	}
	/**
	 * Only this constructor sets path; the others leave it null.
	 */
	DBMemberInfo(String _name, int _id, boolean _isDir, boolean _bIncSub, String _strPath) {
		name = _name;
		id = _id;
		isDir = _isDir;
		bIncSub = _bIncSub;
		path = _strPath;
	}
}
}
