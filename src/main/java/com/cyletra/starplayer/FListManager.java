/*
 * Activity that lets the user browse folders under a start path taken from the launching intent,
 * or a flat list of every media item in the shared content store, then check files and append them
 * to a target play list kept in the local SQLite database. Rows live in mItems, which the adapter
 * reads directly. updateItems and getMP3List rebuild it in place, and callers then call
 * notifyDataSetChanged. Checked file rows are tracked both by a flag on each row and by their
 * positions in clickOrder, and each rebuild clears clickOrder so old positions are not kept.
 * Background tasks insert files or whole folders into the mp3path, mp3order and dirpath tables,
 * run a media scan of a folder, or load thumbnails into the store's image cache. After an
 * add-and-play, the activity finishes with RESULT_OK and an intent carrying the target list id.
 */
package com.cyletra.starplayer;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ibm.icu.text.CharsetDetector;
import com.mpatric.mp3agic.ID3v2;
import com.cyletra.global.NaturalCompare;
import com.cyletra.global.SPContentStore;
import com.cyletra.global.SPDialogDetail;
import com.cyletra.global.SPUtil;
import com.cyletra.global.Study;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

public class FListManager extends ListActivity {

	final static String LOG_TAG = "FListManager";
	/**
	 * Order values written to mp3order are spaced COUNT_MUL apart starting at COUNT_INIT, so with
	 * 3 existing rows the next value is 3*1000+1000 = 4000.
	 */
	static final int COUNT_INIT = 1000;
	static final int COUNT_MUL = 1000;

	/**
	 * When true, updateItems also lists readable folders and audio or video files found on disk
	 * that the content store lacks; onCreate sets it from the "showall" preference, where a stored
	 * 1 (also the default) makes it false.
	 */
	private boolean mbShowAllFile;
	ContentResolver conres;
	/**
	 * Depth below the start folder: raised on entering a subfolder, lowered on going up or
	 * pressing Back; onKeyDown only navigates up while it is still zero or more after lowering.
	 */
	int mLvl = 0;
	/**
	 * Set while the list is flinging; while it is true getView starts no thumbnail loads, and the
	 * scroll listener loads the visible rows' thumbnails once the fling ends.
	 */
	boolean mBusy = false;

	/**
	 * Placeholder icons for audio and video rows, drawn once in onCreate and shown until a cached
	 * thumbnail exists.
	 */
	Bitmap      defImgA;
	Bitmap      defImgV;

	/**
	 * Prefix of the path label; handlers strip it from the label text to recover the folder
	 * currently shown.
	 */
	static final String CUR_PATH = "Path:";
	private TextView myPath;
	/**
	 * True while browsing folders, false in the flat all-media list; decides whether refreshes
	 * call updateItems or getMP3List.
	 */
	private boolean bFileMode = true;
	/**
	 * Upper-cased search text; an empty filter shows everything and is also the only case in which
	 * the "../" row is added.
	 */
	private String filter = "";
	/**
	 * Replaced in onCreate by the TargetPath extra, which then gets a trailing slash.
	 */
	private String rootPath = SDCard.getRootDirectory();
	/**
	 * Name of the parent row that updateItems puts first; the adapter and the Back key recognise
	 * that row by this name.
	 */
	static final String UP_DIR = "../";
	private SPContentStore allContent = SPContentStore.getInstance(this);
	/**
	 * Shared by reference with SongAdapter, so it is always cleared and refilled in place, never
	 * replaced.
	 */
	private ArrayList<RowInfo> mItems = new ArrayList<RowInfo>();
	TextView mAddNumTV ;
	EditText fname;
	SongAdapter fileList;

	/**
	 * Background colour of checked file rows.
	 */
	int mCOL_SELECTED;

	/**
	 * Positions in mItems of checked file rows, in the order they were checked; AddToListProc
	 * inserts files in this order. The positions only hold for the current contents of mItems,
	 * which is why each rebuild clears the list.
	 */
	private ArrayList<Integer> clickOrder = new ArrayList<Integer>();
	int nSelectedSongCount = 0;
	int nMaxOrder;
	String targetDir;
	/**
	 * Id of the play list that receives added files, from the TargetId extra (-1 if absent);
	 * written as stardykey in every inserted row and returned to the caller.
	 */
	int nTargetId;
	int nTargetSongCnt;
	/**
	 * Toggle for the select-all button: true means the next press checks every file row, false
	 * means it unchecks all rows.
	 */
	boolean bClicked = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.flist);

		mCOL_SELECTED = getResources().getColor(R.color.gcol_plt_15);
		// Both placeholders are 96x96, the same size the thumbnail loader requests for audio art;
		// each drawable is inset by 6 pixels on every side (bounds 6 to 90).
		defImgA = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
		defImgV = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
		// One Canvas is reused by binding it to each bitmap in turn before drawing.
		Canvas canvas = new Canvas();
		Drawable d;
		d = getResources().getDrawable(R.drawable.trfile);
		d.setBounds(6, 6, 90, 90);
		canvas.setBitmap(defImgA);
		d.draw(canvas);

		d = getResources().getDrawable(R.drawable.trfile2);
		d.setBounds(6, 6, 90, 90);
		canvas.setBitmap(defImgV);
		d.draw(canvas);

		Intent intent = getIntent();
		nTargetId = intent.getIntExtra("TargetId", -1);
		// The caller must supply TargetPath, since endsWith below reads it; the trailing slash
		// makes prefix matching and slash arithmetic in updateItems work on a form such as
		// "/sdcard/Music/".
		rootPath = intent.getStringExtra("TargetPath");
		Log.i(LOG_TAG, "nTargetId:"+nTargetId+" "+targetDir);
		if (!rootPath.endsWith("/"))rootPath += "/";
		mLvl = 0;
		conres = getContentResolver();
		SharedPreferences settings = getSharedPreferences("starcfg", Context.MODE_PRIVATE);
		// A stored showall of 1, which is also what an unset preference gives, hides entries found
		// only on disk.
		if( settings.getInt("showall", 1) == 1) {
			mbShowAllFile = false;
		} else {
			mbShowAllFile = true;
		}
		Button AddBtn = (Button) findViewById(R.id.button2);
		mAddNumTV = (TextView) findViewById(R.id.textView3);
		Button mAddPlayBtn = (Button) findViewById(R.id.button3);

		// The adapter holds the same list object as mItems, so later changes only need
		// notifyDataSetChanged.
		fileList = new SongAdapter(mItems);
		setListAdapter(fileList);

		getListView().setFastScrollEnabled(true);
		getListView().setCacheColorHint(Color.TRANSPARENT);
		getListView().setDivider(new ColorDrawable(0xAA5699FF));
		getListView().setDividerHeight(2);

		// Thumbnail loading is put off during flings: FLING sets mBusy, and the next IDLE or
		// TOUCH_SCROLL state fills the icons of the visible rows and starts one ImageLoader for
		// every thumbnail not yet cached.
		getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
        	@Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                switch(scrollState) {
                case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                	if( mBusy ) {
                		mBusy = false;
                		// Child i of the list view shows row first+i, so both indices advance
                		// together.
                		int first = view.getFirstVisiblePosition();
                		int count = view.getChildCount();

                		ArrayList<ImageInfo> aInfo = new ArrayList<ImageInfo>();
                		ViewHolder     vh;
                		for (int i = 0; i < count; i++) {
                			// Folder rows have no ViewHolder tag and no thumbnail, so they are
                			// skipped.
                			if( !mItems.get(first+i).isDir()) {
                				vh = (ViewHolder)view.getChildAt(i).getTag();
                				// A negative id marks rows with no store id (files found only on
                				// disk), which keep the placeholder.
                				if( mItems.get(first+i)._id >= 0 ) {
    	            				Bitmap bm = allContent.albumImgMap.get(mItems.get(first+i)._id);
    	            				if( bm == null ) {
    	            					if( mItems.get(first+i).bAudio ) {
    	            						vh.icon.setImageBitmap(defImgA);
    	            					} else {
    	            						vh.icon.setImageBitmap(defImgV);
    	            					}
    	            					// Tagging the icon with the id lets ImageLoader check on
    	            					// completion whether the view still shows this row.
    	            					vh.icon.setTag(mItems.get(first+i)._id);
    	                				aInfo.add(new ImageInfo(vh.icon, mItems.get(first+i).bAudio, mItems.get(first+i)._id));
    	            				} else {
    	            					vh.icon.setImageBitmap(bm);
    	            				}
                				} else {
                					if( mItems.get(first+i).bAudio ) {
                						vh.icon.setImageBitmap(defImgA);
                					} else {
                						vh.icon.setImageBitmap(defImgV);
                					}
                				}
                			}
                		}
                		if( aInfo.size() > 0 ) {
            				new ImageLoader(aInfo).execute();
                		}
                	}
                	break;
                case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                	mBusy = true;
                	break;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });

		
		fname = (EditText)findViewById(R.id.editText1);
		fname.addTextChangedListener(new TextWatcher(){
	        public void afterTextChanged (Editable s) {
	        }
	        public void beforeTextChanged (CharSequence s, int start, int count, int after){
	        }
	        public void onTextChanged (CharSequence s, int start, int before, int count){ 
	        	// A change of the text, compared case-insensitively with the current filter,
	        	// rebuilds the current view with the new upper-cased filter.
	        	if( !filter.equalsIgnoreCase(s.toString())) {
	        		filter = s.toString().toUpperCase();
	        		Log.i(LOG_TAG, "String Changed:"+filter);
	        		if( bFileMode ) {
	        			// The current folder is read back from the path label by removing the
	        			// prefix.
	        			updateItems(myPath.getText().toString().replaceFirst(CUR_PATH, ""));
	        		} else {
	        			getMP3List();
	        		}
	        		fileList.notifyDataSetChanged();
	        	}
	        }
	    });
		// Keeps the soft keyboard hidden when the screen first opens.
		InputMethodManager imm = (InputMethodManager)(this.getSystemService(Context.INPUT_METHOD_SERVICE));
		imm.hideSoftInputFromWindow(findViewById(R.id.editText1).getWindowToken(), 0);


		ImageButton ibtn = (ImageButton)findViewById(R.id.imageButton1);
		ibtn.setOnClickListener( new View.OnClickListener() {
		     @Override
		     public void onClick(View v) {	    
	        	 // Switching back to file mode restarts at rootPath rather than at the folder last
	        	 // visited.
	        	 bFileMode = !bFileMode;
	        	 Log.i(LOG_TAG, "bFileMode:"+bFileMode);
	        	 if( bFileMode ) {
	        		 myPath.setText(CUR_PATH + rootPath);
	        		 updateItems(rootPath);
	        	 } else {
	        		 myPath.setText("All MP3 List");
	        		 getMP3List();
	        	 }
	     		fileList.notifyDataSetChanged();
		     }
		});
		myPath = (TextView) findViewById(R.id.textView2);
		myPath.setSelected(true);
		
		//Select & Unselect Button
		ImageButton btn = (ImageButton)findViewById(R.id.imageButton2);
		btn.setOnClickListener(new View.OnClickListener() {
		     @Override
		     public void onClick(View v) {	    
		    	 // clickOrder is emptied in both branches; select-all then refills it with every
		    	 // file row in list order, and unselect-all leaves it empty.
		    	 removeClickOrder(-1);
		    	 if(bClicked) {
		    		 //Select ALL
		    		 Log.i(LOG_TAG, "Select All");
		    		 bClicked = false;
	    			 for(int i=0; i<mItems.size(); i++) {
	    				 if( mItems.get(i).isDir() )continue;
	    				 mItems.get(i).setbChecked(true);
	    				 clickOrder.add(i);
	    			 }
		    		 fileList.notifyDataSetChanged();
		    	 } 
		    	 else {
		    		 //UnSelect ALL
		    		 Log.i(LOG_TAG, "Unselect All");
		    		 bClicked = true;
		    		 for(int i=0; i<mItems.size(); i++) {
		    			 mItems.get(i).setbChecked(false);
		    		 }
		    		 fileList.notifyDataSetChanged();
		    	 }
		     }
		});
		
		Button Btn = (Button)findViewById(R.id.button1);
		// Deletes the checked files after confirmation, removes their play list rows and content
		// store entries, then rebuilds the view.
		Btn.setOnClickListener( new View.OnClickListener() {
		     @Override
		     public void onClick(final View v) {	    	    	 
		    	 new AlertDialog.Builder(v.getContext())
		    			.setIcon(android.R.drawable.ic_dialog_alert)
		    			.setTitle(R.string.alert_warn)
		    			.setMessage(R.string.alert_del_selected)
		    			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
		    				//삭제선택 버튼정의하기 //Clear List Start
		    				@Override
		    				public void onClick(DialogInterface dialog, int whichButton) {

		    					// Deletion is refused with a toast when the shared state reports
		    					// 1.
		    					if( Study.getInstance().getCurState() == 1) {
									Toast.makeText(FListManager.this, R.string.tst_cannot_del_playing, Toast.LENGTH_SHORT).show();
									return;
								}

		    					int i;
		    					int nCheckedItemCount = 0;
		    					int nDelCount = 0;
		    					int nDelDirCount = 0;

		    					ArrayList<String> delFileLst = new ArrayList<String>();

		    					//1.체크수 구하기
		    					for(i=0; i<mItems.size(); i++) {
		    						// The checked count is used later: a failed delete stops the
		    						// handler only when a single item was checked.
		    						if (mItems.get(i).isChecked()) 
		    							nCheckedItemCount++;
		    					}

		    					//2.CHECK DIR EXIST
		    					for(i=0; i<mItems.size(); i++) {
		    						// Any checked folder stops the whole operation before any file
		    						// is touched.
		    						if (mItems.get(i).isChecked() && mItems.get(i).isDir()) {
		    							Toast.makeText(FListManager.this, R.string.tst_cannot_del_dir, Toast.LENGTH_SHORT).show();
		    							return;
		    						}
		    					}

		    					//3.DELETE FILES
		    					delFileLst.removeAll(delFileLst);
		    					SQLiteDatabase mDatabase = openOrCreateDatabase("stardylist.db", SQLiteDatabase.CREATE_IF_NECESSARY, null);
		    					// For each checked file that the file system actually deletes, its
		    					// mp3path rows are found by exact path, the starpos and mp3order
		    					// rows keyed by each row's id are removed, and then the mp3path
		    					// rows themselves.
		    					for(i=0; i<mItems.size(); i++) {
		    						if (mItems.get(i).isChecked() && !mItems.get(i).isDir()) {
		    							Log.i(LOG_TAG, "Try to Delete File:" + mItems.get(i).getPath());
		    							File f = new File(mItems.get(i).getPath());
		    							if(f.delete()){
		    								Log.i(LOG_TAG, "Song Deleted:"  + mItems.get(i).getPath());
		    								delFileLst.add(mItems.get(i).getPath());
		    								nDelCount++; //삭제된 화일 수 증가

		    								Cursor cd = mDatabase.query("mp3path", null,
		    										"path=?",
		    										new String[] { mItems.get(i).getPath() }, null, null, null) ;
		    								if( cd.getCount() != 0 ) {
		    									Log.i(LOG_TAG, "Remove Num:" + cd.getCount());

		    									cd.moveToFirst();
		    									while ( !cd.isAfterLast() ){
		    										int nNum = mDatabase.delete("starpos",
		    												"mp3key="+cd.getString(0), null);
		    										Log.i(LOG_TAG, "Removed from StarPosTable Num:" + nNum);
		    										//Clear mp3order table
		    										nNum = mDatabase.delete("mp3order",
		    												"mp3key="+cd.getString(0), null);
		    										Log.i(LOG_TAG, "Removed from MP3Order Num:" + nNum);
		    										cd.moveToNext();
		    									}

												//Clear mp3path table
												mDatabase.delete("mp3path", "path=?", new String[] { mItems.get(i).getPath() });
												cd.close();
		    								} else {
		    									Log.i(LOG_TAG, "Not Used File:" + mItems.get(i).getPath());
		    									cd.close();
		    								}
		    							} else {
		    								// With one checked item a failed delete shows its name
		    								// and stops; with several, failed files are passed
		    								// over and the rest continue.
		    								if( nCheckedItemCount == 1 ) {
		    									Toast.makeText(FListManager.this,
		    											mItems.get(i).getName()+" "+
		    													getResources().getString(R.string.tst_del_fail),
		    															Toast.LENGTH_SHORT).show();
		    									return;
		    								}
		    							}
		    						}
		    					}
		    					mDatabase.close();
		    					// The toast reports how many files were removed from disk.
		    					Toast.makeText(FListManager.this, (nDelCount+nDelDirCount) + " "+
		    							getResources().getString(R.string.tst_file_deleted),
		    							Toast.LENGTH_SHORT).show();
		    					Log.i(LOG_TAG, "Remove Fie Num:" + nDelCount + " Dir Num:" + nDelDirCount);

		    					//4.Rescan
		    					if( nDelCount > 0 ) {
		    						for(i=0; i<delFileLst.size(); i++) {
		    							int nNum = 0;
		    							Log.i(LOG_TAG, "Scanner:"+delFileLst.get(i));
		    							allContent.delFromContentDB( delFileLst.get(i) );
		    							Log.i(LOG_TAG, "CR Deleted Num:" + nNum );
		    						}
		    					} else if( nDelDirCount > 0 ) {
		    						updateItems(myPath.getText().toString().replaceFirst(CUR_PATH, ""));
		    						fileList.notifyDataSetChanged();
		    					}

		    					// Rebuilds whichever view is showing so deleted rows disappear and
		    					// selection is reset.
		    					if( bFileMode ) {
		    						updateItems(myPath.getText().toString().replaceFirst(CUR_PATH, ""));
		    					} else {
		    						getMP3List();
		    					}
		    					fileList.notifyDataSetChanged();
		    				}
		    				//삭제선택 버튼정의하기  //Clear List End
		    			})
		    			.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener(){
				    		//취소 버튼누름
		    				@Override
		    				public void onClick(DialogInterface dialog, int whichButton){
		    				}
		    			})
		    			.show();
		     }
		}); 
		
		AddBtn.setOnClickListener(new View.OnClickListener() {
		     @Override
		     public void onClick(View v) {
		    	 // Nothing happens when no file is checked; otherwise files are appended and the
		    	 // screen stays open.
		    	 if( clickOrder.size() > 0 ) {
		    		 new AddToListProc(false).execute();
		    	 }
		     }
		});
		
		mAddPlayBtn.setOnClickListener(new View.OnClickListener() {
		     @Override
		     public void onClick(View v) {
			    	 int chkedNum = clickOrder.size();
			    	 Log.i(LOG_TAG, "Add and Play Checked Num:"+chkedNum);
		    	 // With nothing checked the activity returns the target id at once; otherwise
		    	 // AddToListProc inserts first and then finishes the activity.
		    	 if( chkedNum == 0 ) {
		    	 	FListManager.this.setResult(RESULT_OK, (new Intent()).setAction("OK").putExtra("stardyId", nTargetId));
		    	 	FListManager.this.finish();
		    	 } else if( chkedNum > 0 ) {
		    		 new AddToListProc(true).execute();
		    	 }		    	 		    	 
		     }
		});

		// First fill: no selection, label and rows set to the start folder.
		this.removeClickOrder(-1);
		myPath.setText(CUR_PATH + rootPath);
		updateItems(rootPath);
		fileList.notifyDataSetChanged();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Rebuilds mItems for folder dirPath (ending in "/") from content store entries under that
	 * prefix and, when mbShowAllFile is set, from the file system. A store path deeper than the
	 * folder yields one folder row for its next path segment, and a path directly inside it yields
	 * a file row; the name filter applies to both. After sorting, a "../" row pointing at the
	 * parent goes first unless dirPath is "/" or a filter is active.
	 */
	private void updateItems(String dirPath) { 
		
		mItems.removeAll(mItems);
		removeClickOrder(-1);
		int i, j;
		// Prefix matching ignores case because both sides are upper-cased.
		String CURPATH = dirPath.toUpperCase();

		//1.Get DIR & File from contentResolver
		for(i=0; i < allContent.size(); i++) {
			if( allContent.getPath(i).toUpperCase().startsWith(CURPATH) ) {

				// Searching for "/" from one past the folder length finds the end of the next
				// segment: with dirPath "/sdcard/" and path "/sdcard/Music/a.mp3", splitPoint is
				// 13 and tgtString is "Music/". A path with no later slash gives -1 and is treated
				// as a file in this folder.
				int splitPoint = allContent.getPath(i).indexOf("/", CURPATH.length()+1);
				if( splitPoint > 0 ) {
	               	String tgtString = allContent.getPath(i).substring(CURPATH.length(), splitPoint+1);
	               	//Check Exist
	               	boolean bAdd = true;
	               	for(j=0; j<mItems.size(); j++) {
	               		RowInfo ri = mItems.get(j);
	               		// Folder rows are always inserted at index 0 and files appended, so the
	               		// duplicate check can stop at the first file row.
	               		if( ri.bDir == false ) break;
	               		if( ri.getName().equalsIgnoreCase(tgtString)) {
	               			bAdd = false;
	               			break;
	               		}
	               	}
	               	if( bAdd ) {
	               		// With a filter, a folder row is added only if its segment name contains
	               		// the filter.
	               		if( filter.length() == 0 ) {
		               		mItems.add(0, new RowInfo(-1,	//_id
		               				tgtString,	//name
		               				dirPath + tgtString,	//path
		               				-1,	//duration
		               				true,	//Dir
		               				true));    
	               		} else {
	               			if( tgtString.toUpperCase().contains(filter) ) {
			               		mItems.add(0, new RowInfo(-1,	//_id
			               				tgtString,	//name
			               				dirPath + tgtString,	//path
			               				-1,	//duration
			               				true,	//Dir
			               				true));    
			               	}
	               		}
	               	}
				} else {
					//accept "Songs" and "Videos"
					//filter search
					if( filter.length() == 0 ) {
						// Files directly in the folder keep the store's id, duration and audio
						// flag.
						mItems.add(new RowInfo(allContent.getId(i),	//_id
								allContent.getName(i),	//name
								allContent.getPath(i),	//path
								allContent.getDur(i),	//duration
								false, //Dir
								allContent.isAudio(i))); //bAudio	
					} else {
						if( allContent.getName(i).toUpperCase().contains(filter) ) {
							mItems.add(new RowInfo(allContent.getId(i),	//_id
									allContent.getName(i),	//name
									allContent.getPath(i),	//path
									allContent.getDur(i),	//duration
									false, //Dir
									allContent.isAudio(i))); //bAudio	
						}
					}
				}
			}
		}
		
		//2.Get DIR & File from File System
		if( mbShowAllFile ) {
			// Second pass over the folder on disk, adding entries the store pass did not produce.
			File mPath = new File(dirPath);
			if (mPath.exists()){
				File[] files = mPath.listFiles();
				for(i=0; files != null && i<files.length; i++) {

	        		//링크관련으로 인해 필리 중복이 발생되는 경우가 있음
	        		try {
	        			// Entries whose absolute and canonical paths differ are skipped; if
	        			// resolving the canonical path throws, the entry is still considered.
	        			if (!files[i].getAbsolutePath().equalsIgnoreCase(files[i].getCanonicalPath()))continue;
	        		} catch (IOException e) {
	        			e.printStackTrace();
	        		}
					if( (files[i].isDirectory()) && files[i].canRead() && !files[i].isHidden() ) {
               			// A folder is added only when no existing row's path contains its absolute
               			// path, ignoring case, so folders already built from the store are not
               			// repeated.
               			for(j=0; j<mItems.size(); j++) {
               				if( mItems.get(j).path.toUpperCase().contains(files[i].getAbsolutePath().toUpperCase())) break;
               			}
               			if( j==mItems.size() ) {
                    		mItems.add(0, new RowInfo(-1,	//_id
                    				files[i].getName()+"/",	//name
                    				files[i].getAbsolutePath()+"/", //path
                    				-1,	//duration
                    				true, //Dir
                    				true));  
               			}	              		
					} else {
						if( files[i].isFile() ) {
                   			for(j=0; j<mItems.size(); j++) {
                   				if( mItems.get(j).path.toUpperCase().contains(files[i].getAbsolutePath().toUpperCase())) break;
                   			}
                   			if( j==mItems.size() ) {
                   				// Files found only on disk get id -1 and duration 0; files that
                   				// are neither audio nor video by name are left out.
                   				if( SPUtil.isAudio(files[i].getName())) {
	                       			mItems.add(new RowInfo(-1,	//_id
	                       					files[i].getName(),	//name
	                       					files[i].getAbsolutePath(), //path
	                       					0,	//duration
	                       					false, //Dir
	                       					true));     //bAudio
                       				} else if( SPUtil.isVideo(files[i].getName())) {
                       					mItems.add(new RowInfo(-1,	//_id
		                       					files[i].getName(),	//name
		                       					files[i].getAbsolutePath(), //path
		                       					0,	//duration
		                       					false, //Dir
		                       					false));     //bAudio		    							    									
    								}
                   			}
						}
					}	
				}
			}
		}
		// Order follows RowInfo.compareTo.
		Collections.sort(mItems); 
		if( !dirPath.equals("/") && filter.length() == 0 ) {
			mItems.add(0, new RowInfo(-1,	//_id
					UP_DIR,	//name
					dirPath.substring(0, (dirPath.lastIndexOf("/", dirPath.lastIndexOf("/")-1))+1),  //path
					-1,	//duration
					true, //Dir
					true));
		}
	}
	
	/**
	 * Fills mItems with every content store entry whose upper-cased name contains the filter, or
	 * every entry when it is empty, with no folder rows, then sorts them.
	 */
	private void getMP3List() {
		mItems.removeAll(mItems);
		removeClickOrder(-1);
		for(int i=0; i < allContent.size(); i++) {
			if( filter.length() > 0 ) {
				if( allContent.getName(i).toUpperCase().contains(filter) ) {
					mItems.add(new RowInfo(allContent.getId(i),	//_id
							allContent.getName(i),	//name
							allContent.getPath(i),	//path
							allContent.getDur(i),	//duration
							false, //Dir
							allContent.isAudio(i)));     //bAudio			
				}
			} else {
				mItems.add(new RowInfo(allContent.getId(i),	//_id
						allContent.getName(i),	//name
						allContent.getPath(i),	//path
						allContent.getDur(i),	//duration
						false, //Dir
						allContent.isAudio(i)));     //bAudio			
			}
		}
		Collections.sort(mItems); 
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back moves up one folder through the "../" row at index 0 while in file mode and mLvl is
		// still zero or more after lowering; otherwise the default Back handling runs. mLvl is
		// lowered on every Back while rows exist, including when the default handling runs.
		if ((mItems.size() > 0) && (keyCode == KeyEvent.KEYCODE_BACK)) {
			Log.i(LOG_TAG, "KeyEvent.KEYCODE_BACK index:"+mItems.get(0).getPath());
			mLvl--;
			if ( bFileMode && mLvl >= 0 && mItems.get(0).getName().equalsIgnoreCase(UP_DIR) ) {
				File file = new File(mItems.get(0).getPath()); 
				if(file.isDirectory()) {
					myPath.setText(CUR_PATH + mItems.get(0).getPath());
					if( filter.length() == 0 ) {
						updateItems(mItems.get(0).getPath());
					} else {
						// With a filter active, clearing the search box makes the text watcher
						// rebuild from the label, which already holds the parent path.
						fname.setText("");
					}
					fileList.notifyDataSetChanged();
				} 				
        		return true;
		}
	}
		return super.onKeyDown(keyCode, event);
	}


	/**
	 * One list row, either a folder or a media file; _id is the content store id, or -1 for
	 * folders, the parent row and files found only on disk.
	 */
	class RowInfo implements Comparable<RowInfo>{
		boolean bDir;
		String fname;
		String path;
		int duration;
		boolean bChecked = false;
		int _id;
		boolean bAudio;

		public RowInfo(int id, String name, String path, int dur, boolean bDir, boolean bAudio) {
			this.fname = name;
			this.path = path;
			this.bDir = bDir;
			this.duration = dur;
			this.bAudio = bAudio;
			this._id = id;
		}

		public boolean isDir() {return this.bDir;}
		public String getName() {return this.fname;}
		public String getPath() {return this.path;}
		public int getDur()     {return this.duration;}
		public void setPath(String path) {this.path = path;}
		public boolean isChecked() { return this.bChecked; }
		public void setbChecked(boolean bChecked) { this.bChecked = bChecked; }
		/**
		 * Audio-flagged rows, which include every folder, sort before video rows; within the same
		 * flag, folders come before files and names are compared with NaturalCompare after
		 * upper-casing. Example: folder "B/", audio "a.mp3" and video "c.mp4" sort as B/, a.mp3,
		 * c.mp4.
		 */
		@Override
		public int compareTo(RowInfo another) {

			int i = -1;
			if( this.bAudio != another.bAudio ) {
				if( this.bAudio ) {
					i = -1; //Music
				} else {
					i = 1; //Video
				}
			} else {
				if( this.bDir == another.bDir ) {
					i = NaturalCompare.compare(this.fname.toUpperCase(), another.getName().toUpperCase());
				} else {
					if( this.bDir && !another.bDir ) {
						i = -1;
					} else  {
						i = 1;
					}
				}
			}

			return i;
		}
	}

	/**
	 * Pairs an icon view with the media id and type whose thumbnail belongs in it.
	 */
	class ImageInfo {
		ImageView iv;
		boolean bAudio;
		int mId;
		
		ImageInfo(ImageView iv, boolean bAudio, int mId) {
			this.iv = iv;
			this.bAudio = bAudio;
			this.mId = mId;
		}
	}
	
	private static final Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
	private static final BitmapFactory.Options sBitmapOptionsCache = new BitmapFactory.Options();
	 
	/**
	 * ImageLoader class.
	 */
	private class ImageLoader extends AsyncTask<Void, Void, Void> {

		/**
		 * Thumbnails to fetch: all missing ones of the visible rows from the scroll listener, or a
		 * single one from getView.
		 */
		ArrayList<ImageInfo> mArr;
		
		ImageLoader(ImageView iv, boolean bAudio, int mId) {
			this.mArr = new ArrayList<ImageInfo>();
			this.mArr.add(new ImageInfo(iv, bAudio, mId));
		}
		
		ImageLoader(ArrayList<ImageInfo> aInfo) {
			this.mArr = aInfo; 
		}

		@Override
		protected Void doInBackground(Void... params) {

			// Audio items get 96x96 art with defImgA as fallback, video items the media store
			// micro thumbnail; each result goes into the shared cache keyed by id, which getView
			// and the scroll listener check before loading again.
			for( int i=0; i < this.mArr.size(); i++ ) {
				ImageInfo info = this.mArr.get(i);
				
				Bitmap bm;
				if( info.bAudio ) {
					bm = SPUtil.getBitmapImage(getContentResolver(), info.mId, 96, 96, defImgA);
				} else {
					bm = MediaStore.Video.Thumbnails.getThumbnail(getContentResolver(), info.mId, MediaStore.Video.Thumbnails.MICRO_KIND, null);
				}
				allContent.albumImgMap.put(info.mId, bm);
            }
			return null;
 		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(Void result) {
			for( int i=0; i < this.mArr.size(); i++ ) {
				ImageInfo info = this.mArr.get(i);
				// A view is updated only if its tag still holds this id; a view since reused for
				// another row keeps its current image.
				if( (Integer)info.iv.getTag() == info.mId ) {
					info.iv.setImageBitmap(allContent.albumImgMap.get(info.mId));
				}
			}
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
		}
	}

	/**
	 * Views of a file row built in getView; stored as the row's tag, which also marks the view as
	 * reusable for file rows.
	 */
	static class ViewHolder {
        ImageView icon;
        TextView title;
        TextView detail;
    }
	
	/**
	 * Collects media files under a folder that the content store lacks and passes them to the
	 * media scanner; each path the scanner reports with a non-null uri is added to the store. A
	 * non-cancelable progress dialog shows meanwhile.
	 */
	private class FastScan extends AsyncTask<Void, Void, Void> {

		private ProgressDialog progress= null;
		String mScanroot;
		FastScan(String scanroot) { mScanroot = scanroot; }

		@Override
		protected Void doInBackground(Void... params) {
			
			//Retrieve all File
			File file = new File(mScanroot);
			
			// listAllFiles recurses into subfolders because bSub is true.
			ArrayList<File> aff = listAllFiles(file, true);
			String [] af = new String[aff.size()];
			for(int i=0; i< aff.size(); i++) {
				af[i] = aff.get(i).getAbsolutePath();
			}
			if( af.length > 0 ) {
				//Scan
				MediaScannerConnection.scanFile(FListManager.this, af, null, 
						new MediaScannerConnection.OnScanCompletedListener() {
				        public void onScanCompleted(String path, Uri uri) {
				        	if( uri != null ) {
				        		allContent.addToContentDB(path);
				            }
				        }
				    });
			}
			return null;
 		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPreExecute() {

			progress = ProgressDialog.show(FListManager.this,
					"",
					getResources().getString(R.string.prog_gen_list),
					true, false);
			progress.show();
			super.onPreExecute();
		}
		
		@Override
		protected void onPostExecute(Void result) {
			progress.dismiss();
			Toast.makeText(FListManager.this, "Media scanning completed", Toast.LENGTH_SHORT).show();
			// The list is refilled here, on the UI thread, where the list view reads it.
        	if( bFileMode ) {
        		updateItems(myPath.getText().toString().replaceFirst(CUR_PATH, ""));
        	} else {
        		getMP3List();
        	}
			fileList.notifyDataSetChanged();
			super.onPostExecute(result);
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
		}  
	}

	/**
	 * Registers a folder as a single play list entry: a dirpath row, one mp3order row pointing at
	 * it with mp3key -1, and an mp3path row for each matching store file linked by dirkey, all
	 * inserted in one transaction.
	 */
	private class AddFolderToListProc extends AsyncTask<Void, Void, Void> {

		private ProgressDialog progress= null;

		int mId = 0;
		String mPath; 
		String mTitle; 
		boolean bIncSub;
		int nCount = 0;
		
		AddFolderToListProc(int id, String path, String title, boolean bSub) {
			mId = id;
			mPath = path;
			mTitle = title;
			bIncSub = bSub;
		}

		@Override
		protected Void doInBackground(Void... params) {
			
			int i, nCurRowCnt;

			//1.Get Target ROW Number
			SQLiteDatabase mDatabase = openOrCreateDatabase("stardylist.db", SQLiteDatabase.CREATE_IF_NECESSARY, null);
			// The next order value comes from the number of mp3order rows in all lists: with 5
			// rows it is 5*1000+1000 = 6000.
			nCurRowCnt = (int)DatabaseUtils.queryNumEntries(mDatabase, "mp3order" );

			//Start Transaction
			mDatabase.beginTransaction();
			//Insert dirPATH table
			ContentValues values = new ContentValues();
			values.put("path", mPath);
			values.put("stardykey", nTargetId);
			values.put("title", mTitle);
			if( bIncSub ) {
				values.put("subdir", 1);
			} else {
				values.put("subdir", 0);
			}
			// The new dirpath row id becomes the dirkey of the order row and of every file row.
			int nDirRowId =  (int)mDatabase.insert("dirpath", null, values);

			//Insert the ORDER key
			values = new ContentValues();
			values.put("mp3order", nCurRowCnt*COUNT_MUL+COUNT_INIT);	//COUNT_INIT부터 시작 매번 +COUNT_MUL씩 증가
			values.put("stardykey", nTargetId);
			values.put("mp3key", -1);
			values.put("dirkey", nDirRowId);
			mDatabase.insert("mp3order", null, values);
			nCurRowCnt++;

			//mp3path table - ADD
			Log.i(LOG_TAG, "ADD Target: "+mPath);
			for(i=0; i<allContent.size(); i++) {
				// Store paths containing mPath qualify; without subfolders, what remains after
				// removing mPath must hold no "/". With mPath "/sdcard/Music/",
				// "/sdcard/Music/a.mp3" qualifies, but "/sdcard/Music/Live/b.mp3" only when
				// bIncSub is true.
				if( allContent.getPath(i).contains(mPath)) {
					if( bIncSub || (!allContent.getPath(i).replace(mPath, "").contains("/"))) {
						values = new ContentValues();
						values.put("title", allContent.getName(i));
						values.put("path", allContent.getPath(i));
						values.put("duration", allContent.getDur(i));
						values.put("stardykey", nTargetId);
						values.put("dirkey", nDirRowId);
						//insert
						mDatabase.insert("mp3path", null, values);		
						nCount++;
					}
				}
			}
			//End Transaction
			mDatabase.setTransactionSuccessful();
			mDatabase.endTransaction();
			mDatabase.close();
			return null;
 		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPreExecute() {

			progress = ProgressDialog.show(FListManager.this,
					"",
					getResources().getString(R.string.prog_adding),
					true, false);
			progress.show();
			super.onPreExecute();
		}
		
		@Override
		protected void onPostExecute(Void result) {
			progress.dismiss();
			// The message without subfolders reminds the user that a long click includes
			// subfolders.
			if( bIncSub ) {
				Toast.makeText(FListManager.this, nCount+" files have been registered.", Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(FListManager.this, nCount+" files have been registered\n(Long click to add including subfolder)",
						Toast.LENGTH_LONG).show();
			}
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
		}  
	}

	/**
	 * Returns media files under rootF whose path matches no content store path, ignoring case,
	 * recursing into subfolders when bSub is true. A folder for which listFiles yields null
	 * contributes nothing. Each candidate is compared with every store entry, so the cost grows
	 * with file count times store size.
	 */
	private ArrayList<File> listAllFiles(File rootF, boolean bSub){
		int i, j;
        ArrayList<File> af = new ArrayList<File>();
		
		File[] fileNames = rootF.listFiles();
		if( fileNames != null ) {
			for(i=0; i<fileNames.length; i++) {
				if( bSub && fileNames[i].isDirectory() ) {		
					ArrayList<File> tf = listAllFiles(fileNames[i], bSub);
					for(j=0; j<tf.size(); j++) {
						af.add(tf.get(j)); 
					}
				} else {
					boolean bScan = true;
					if( SPUtil.isMedia(fileNames[i].getAbsolutePath())) {
						for(j=0; j<allContent.size(); j++) {
							if(allContent.getPath(j).equalsIgnoreCase(fileNames[i].getAbsolutePath())) {
								bScan = false;
								break;
							}
						}
						if( bScan ) {
							af.add(fileNames[i]);
						}
					}
				}
			}	
		}
		return af;
	}
		
	/**
	 * Shows how many files are checked; getCount also calls it, so every adapter refresh updates
	 * the label.
	 */
	private void updateAddBtnTxt() {
		mAddNumTV.setText(clickOrder.size()+" Files");
	}
		
	/**
	 * A negative id empties clickOrder; otherwise entries equal to that position are removed.
	 */
	private void removeClickOrder(int id) {
		if(id < 0) {
			clickOrder.removeAll(clickOrder);
		} else {
			int i;
			for( i=0; i<clickOrder.size(); i++ ) {
				if( clickOrder.get(i) == id ) clickOrder.remove(i);
			}
		}
	}

	/**
	 * Appends the checked files to the target list in click order: each gets an mp3path row with
	 * dirkey -1 and an mp3order row pointing at it, all in one transaction; then the list's total
	 * mp3path row count is read for the toast.
	 */
	private class AddToListProc extends AsyncTask<Void, Void, Void> {

		private ProgressDialog progress= null;
		
		int newCnt=0;
		int totCnt=0;
		boolean bPlay;
		AddToListProc(boolean bPlayAfterAdd) {
			this.bPlay = bPlayAfterAdd;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			
			int i, nCurRowCnt;

			//1.Get Target ROW Number
			SQLiteDatabase mDatabase = openOrCreateDatabase("stardylist.db", SQLiteDatabase.CREATE_IF_NECESSARY, null);
			// Order values continue from the total mp3order row count, 1000 apart: with 2 existing
			// rows the first new file gets 3000, the next 4000.
			nCurRowCnt = (int)DatabaseUtils.queryNumEntries(mDatabase, "mp3order" );

			mDatabase.beginTransaction();
			for( i=0; i<clickOrder.size(); i++) {
				int idx = clickOrder.get(i);
				// Rows are unchecked as they are inserted, so the refreshed list shows no
				// selection.
				mItems.get(idx).bChecked = false;
				
				ContentValues values = new ContentValues();
				values.put("title", mItems.get(idx).getName());
				values.put("path", mItems.get(idx).getPath());
				values.put("duration", mItems.get(idx).getDur());
				values.put("stardykey", nTargetId);
				values.put("dirkey", -1);
				// The new mp3path row id is the mp3key of the order row for this file.
				int nRowId = (int)mDatabase.insert("mp3path", null, values);

				ContentValues values1 = new ContentValues();
				values1.put("mp3order", nCurRowCnt*COUNT_MUL+COUNT_INIT);	//COUNT_INIT부터 시작 매번 +COUNT_MUL씩 증가
				values1.put("stardykey", nTargetId);
				values1.put("mp3key", nRowId);
				mDatabase.insert("mp3order", null, values1);
				nCurRowCnt++;
				newCnt++;
			}

			//총 행수 으로 플레이 목록의 수 표시
			Cursor cd = mDatabase.query("mp3path", null,
					"stardykey=\""+nTargetId+"\"",
					null, null, null, null) ;
			totCnt =  cd.getCount();

			// Clears the click order once every checked file has been inserted.
			removeClickOrder(-1);
			mDatabase.setTransactionSuccessful();
			mDatabase.endTransaction();
			mDatabase.close();
			return null;
 		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPreExecute() {

			progress = ProgressDialog.show(FListManager.this,
					"",
					getResources().getString(R.string.prog_adding),
					true, false);
			progress.show();
			super.onPreExecute();
		}
		
		@Override
		protected void onPostExecute(Void result) {
			
			Toast.makeText(FListManager.this, (newCnt)+" "+
					getResources().getString(R.string.tst_song_inserted) + "\n" +
							totCnt+" "+
					getResources().getString(R.string.tst_song_listcnt)
					, Toast.LENGTH_SHORT).show();
			progress.dismiss();
			// Add-and-play returns the target list id and closes; a plain add refreshes the list
			// to drop the highlights.
			if( bPlay ) {
				FListManager.this.setResult(RESULT_OK, (new Intent()).setAction("OK").putExtra("stardyId", nTargetId));
				FListManager.this.finish();
			} else {
			fileList.notifyDataSetChanged();
			}
			super.onPostExecute(result);
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
		}  
	}

	/**
	 * Adapter over the same list as mItems: folder rows get a freshly inflated layout with scan
	 * and add buttons, file rows a layout built in code and reused through ViewHolder.
	 */
	private class SongAdapter extends BaseAdapter {

		ArrayList<RowInfo> thisitems;

		public SongAdapter(ArrayList<RowInfo> mItems) {
			thisitems = mItems;
		}
		@Override
		public int getCount() {updateAddBtnTxt();return thisitems.size();}
		@Override
		public String getItem(int position) {return thisitems.get(position).getPath();}
		/**
		 * The position serves as the row id.
		 */
		@Override
		public long getItemId(int position) {return position;}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int pos = position;
			View v = convertView;

			// Folder views are inflated every time and tagged null, so a folder view is never
			// reused as a file row.
			if(thisitems.get(pos).isDir()){
				//Directory
				LayoutInflater vi = (LayoutInflater)parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.lstdiritem, null);
				v.setTag(null);
				// The "../" row at position 0 hides the scan and add buttons.
				if( pos == 0 && mItems.get(0).getName().equals(UP_DIR)) {
					v.findViewById(R.id.imageButton1).setVisibility(View.GONE);
					v.findViewById(R.id.imageButton2).setVisibility(View.GONE);
				} else {
					ImageButton btn = (ImageButton)v.findViewById(R.id.imageButton1);
					// Buttons are non-focusable so the row itself still receives clicks.
					btn.setFocusable(false);
					btn.setOnClickListener( new View.OnClickListener() {
					     @Override
					     public void onClick(View v) {
				    	
					    	new AlertDialog.Builder(FListManager.this)
					    	.setTitle("[Fast Media Scan]")
					    	.setIcon(android.R.drawable.ic_dialog_alert)
					    	.setMessage("Start path:\n"+
					    			mItems.get(pos).getPath()+"\n\n"+
					    			getResources().getString(R.string.scan_warning))
					    	//Yes 버튼 설정 
					    	.setPositiveButton("Start", new DialogInterface.OnClickListener() 
					    	{ 
					    		public void onClick(DialogInterface dialog, int whichButton) 
					    		{ 
									// Scans the folder this row points to for media the store
									// lacks.
									new FastScan(mItems.get(pos).getPath()).execute();
									dialog.dismiss(); 
					    		} 
					    	}) 
					    	//No 버튼 설정 
					    	.setNegativeButton("Cancel", new DialogInterface.OnClickListener() 
					    	{ 
					    		public void onClick(DialogInterface dialog, int whichButton) 
					    		{ 
					    			dialog.dismiss(); 
					    		} 
					    	}) 
					    	.show();
					     }
					});

					btn = (ImageButton)v.findViewById(R.id.imageButton2);
					btn.setFocusable(false);
					btn.setOnClickListener( new View.OnClickListener() {
					     @Override
					     public void onClick(View v) {
					    	 
							// A click adds the folder without subfolders; a long click below adds
							// it with subfolders and appends "*" to the stored title.
							new AddFolderToListProc(nTargetId, mItems.get(pos).getPath(), mItems.get(pos).getName(), false).execute();
										
					     }
					});
					btn.setOnLongClickListener( new View.OnLongClickListener() {
					     @Override
					     public boolean onLongClick(View v) {
								new AddFolderToListProc(nTargetId, mItems.get(pos).getPath(), mItems.get(pos).getName()+"*", true).execute();
								return true;
					     }
					});
				}

				TextView tt = (TextView) v.findViewById(R.id.textView1);
				tt.setText(thisitems.get(position).getName());

				v.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
	
						// Opens the folder: with no filter, position 0 counts as going up and any
						// other as going down; with a filter, clearing the search box makes the
						// text watcher rebuild from the label just set.
						myPath.setText(CUR_PATH+mItems.get(pos).getPath());
						if( filter.length() == 0 ) {
							if( pos == 0 ) {
								mLvl--;
							} else {
								mLvl++;
							}
							updateItems(mItems.get(pos).getPath());
						} else {
							fname.setText("");
						}
						fileList.notifyDataSetChanged();
						// Resets select-all so its next press checks all rows of the new folder.
						bClicked = true;
					}
				});
			} else {
				//file
				if( v == null || v.getTag() == null) {
					ViewHolder vh = new ViewHolder();
					vh.icon   = new ImageView(FListManager.this);
					vh.title  = new TextView(FListManager.this);
					vh.title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
					vh.title.setTextColor(getResources().getColor(R.color.gcol_grey_4));
					vh.detail = new TextView(FListManager.this);
					vh.detail.setTextColor(getResources().getColor(R.color.gcol_mint));

					// Width 0 with weight 1 lets the text column take all width left beside the
					// icon.
					LinearLayout.LayoutParams subLP = new LinearLayout.LayoutParams(
							0,       // width
							LinearLayout.LayoutParams.WRAP_CONTENT);      // height
					subLP.leftMargin = 2;
			        subLP.weight = 1;
			      	subLP.gravity = Gravity.CENTER_VERTICAL;

					LinearLayout subLO = new LinearLayout(FListManager.this);
					subLO.setLayoutParams(subLP);
					subLO.setOrientation(LinearLayout.VERTICAL);

					subLO.addView(vh.title);
					subLO.addView(vh.detail);

					LinearLayout mainLO = new LinearLayout(FListManager.this);
					mainLO.setOrientation(LinearLayout.HORIZONTAL);
					mainLO.addView(vh.icon);
					mainLO.addView(subLO);
					// Blocking descendant focus keeps clicks on the row container.
					mainLO.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

					v = mainLO;
					v.setTag(vh);
				}
				ViewHolder vh = (ViewHolder)v.getTag();
				
				if( thisitems.get(pos).isChecked()) {
					v.setBackgroundColor(mCOL_SELECTED);
				} else {
					v.setBackgroundColor(Color.TRANSPARENT);
				}

				final View fiv = v;
				v.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// A toggle keeps the row flag, clickOrder and background in step; the
						// count label is updated directly since no refresh follows.
						thisitems.get(pos).bChecked = !thisitems.get(pos).bChecked;
						if( thisitems.get(pos).bChecked ) {
							clickOrder.add(pos);
							fiv.setBackgroundColor(mCOL_SELECTED);
						} else {
							removeClickOrder(pos);
							fiv.setBackgroundColor(Color.TRANSPARENT);
						}
						updateAddBtnTxt();
					}
				}); 
				v.setOnLongClickListener( new View.OnLongClickListener() {
				     @Override
				     public boolean onLongClick(View v) {
				    	    Log.i(LOG_TAG, "onListItemClick index:" + pos);
			    	    	// Duration is in milliseconds: 245000 gives sec 245, m 4, s 5, shown
			    	    	// as 04:05.
			    	    	int sec = mItems.get(pos).getDur()/1000;
			    	     	int m = sec/60;
			    	     	int s = sec%60;
			    	     	byte [] ba = null;
			    	     	String uLy = null;
					        File file = new File(mItems.get(pos).getPath());
					        //Get ID3v2 Image
							try {
						    	// Lyrics and album art come from the ID3v2 tag; any exception is
						    	// printed and the dialog still opens with whatever was read.
						    	AudioInfo mf = new AudioInfo(file.getAbsolutePath(), true);
								ID3v2 idTag = mf.getId3v2Tag();	          
								ba = idTag.getLyricBin();
								if( ba != null ) {
									//ENC
					    			SharedPreferences prefs = getSharedPreferences("starcfg", Context.MODE_PRIVATE);
					    			int cfgDecOpt = prefs.getInt("tdec", 0);
					    			// Option 0 takes the charset from the tag's encoding byte
					    			// (ISO-8859-1, UTF-16, UTF-16BE or UTF-8, else "unicode") and
					    			// decodes with ICU; any other option names a charset from the
					    			// cfg_txt_dec array.
					    			if( cfgDecOpt == 0) {
					    				String enc = "unicode";
					    	        	switch(mf.getId3v2Tag().getEnc()) {
					    	        	case 0: //"ISO-8859-1";
					    	        		enc = "ISO-8859-1";
					    	        		break;
					    	        	case 1: //"UTF-16";
					    	        		enc = "UTF-16";
					    	        		break;
					    	        	case 2: //"UTF-16BE";
					    	        		enc = "UTF-16BE";
					    	        		break;
					    	        	case 3: //"UTF-8";
					    	        		enc = "UTF-8";
					    	        		break;	    	        		
					    	        	default:
					    	        	}
					    	        	CharsetDetector cdet = new CharsetDetector();
					    	    		cdet.setText(ba);
					    	    		uLy = cdet.getString(ba, enc);
					    			} else {
					    				uLy = new String(ba, getResources().getStringArray(R.array.cfg_txt_dec)[cfgDecOpt]);
					    			}
					    		}
								// ba is reused for the album image bytes shown by the dialog.
								ba = idTag.getAlbumImage();
							} catch (Exception e) {
								e.printStackTrace();
							}
							SPDialogDetail newmsgDialog = new SPDialogDetail(FListManager.this, mItems.get(pos).getName(),
									file.getName(),
									file.getAbsolutePath(),
	       							file.length()/1024+"KB",
	       						String.format("%02d:%02d",m, s),
	       							ba, uLy);
	       					newmsgDialog.show();

				        return true;
				     }
				});
				
				// A cached bitmap is shown at once; otherwise the placeholder is shown and, unless
				// a fling is in progress, a loader starts for this one row.
				if( thisitems.get(position)._id >= 0 ) {
    				Bitmap bm = allContent.albumImgMap.get(thisitems.get(position)._id);
    				if( bm == null ) {
    					if( thisitems.get(position).bAudio ) {
    						vh.icon.setImageBitmap(defImgA);
    					} else {
    						vh.icon.setImageBitmap(defImgV);
    					}
    					if(!mBusy) {
        					vh.icon.setTag(thisitems.get(position)._id);
        					new ImageLoader(vh.icon, thisitems.get(position).bAudio, thisitems.get(position)._id).execute();
    					}
    				} else {
    					vh.icon.setImageBitmap(bm);
    				}
				} else {
					if( thisitems.get(position).bAudio ) {
						vh.icon.setImageBitmap(defImgA);		
					} else {
    					vh.icon.setImageBitmap(defImgV);
					}
				}
				vh.title.setText(thisitems.get(position).getName());
				// The detail line shows the formatted duration and the file format derived from
				// the path.
				vh.detail.setText(SPUtil.getMMSS(thisitems.get(position).getDur()) + " / " +
						SPUtil.getFormat(thisitems.get(position).getPath()));	
			}
			return v;
		}
	}
}
