/*
 * Lets the user browse storage folders and pick a file whose name contains one of a fixed set of
 * text, subtitle, lyric, audio or image extensions, then returns that file's path to the caller.
 * onCreate reads the start folder from the "starcfg" preferences (key "dirl") and builds the rows
 * with updateItems. The search box, row clicks and the back key all rebuild the shared items list
 * through updateItems and then notify the adapter. The myPath text, with its "Path:" prefix,
 * records the current folder, so it must be set before any rebuild that reads it back. Picking a
 * file finishes with RESULT_OK and the path in extra "lfile".
 */
package com.cyletra.starplayer;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyletra.global.FViewHolder;
import com.cyletra.global.NaturalCompare;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class LyricsListManager extends ListActivity {
	
	/**
	 * Name of the parent-folder row; onKeyDown detects that row by comparing the first row's name
	 * with this.
	 */
	static final String UP_DIR = "../";
	
	static final String LOG_TAG = "LyricsList";
	/**
	 * Prefix shown before the folder in myPath; onTextChanged strips it with replaceFirst to get
	 * the folder back.
	 */
	static final String CUR_PATH = "Path:";
	
	/**
	 * Search text stored in upper case; empty means no filtering. Names match when their
	 * upper-cased form contains it.
	 */
	private String filter = "";
	//Root directory of the browser
	private String root = SDCard.getRootDirectory();
		
	//Rows of the directory and file list
	private ArrayList<RowInfo> items = new ArrayList<RowInfo>();
	
	SongAdapter fileList;
	ArrayList<String> scanlist = new ArrayList<String>();
	int nScanCompletedCount = 0;
	
	EditText fname;
	
	/**
	 * One shared folder icon, tinted with the app theme colour by multiply, set on every folder
	 * row.
	 */
	Drawable mFolder;

	ProgressDialog progDialog;
	Handler progHnd;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.llist);
		fileList = new SongAdapter(items);
		setListAdapter(fileList);
		getListView().setDivider(new ColorDrawable(0xAA5699FF));
		getListView().setDividerHeight(2);
		mFolder = getResources().getDrawable(R.drawable.slfolder);
		mFolder.setColorFilter(getResources().getColor(R.color.app_theme),PorterDuff.Mode.MULTIPLY);
		myPath = (TextView)findViewById(R.id.textView2);
		myPath.setSelected(true);

		((ImageView)findViewById(R.id.imageView1)).setImageResource(android.R.drawable.ic_search_category_default);

		fname = (EditText) findViewById(R.id.editText2);
		fname.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The compare ignores case because filter is stored upper-cased, and matching is
				// case-blind anyway, so a change of case alone causes no rebuild.
				if (!filter.equalsIgnoreCase(s.toString())) {
					filter = s.toString().toUpperCase();
					Log.i(LOG_TAG,"String Changed:"+filter);
					// The current folder is read back from the path label, not kept in a field.
					updateItems(myPath.getText().toString().replaceFirst(CUR_PATH, ""));
					fileList.notifyDataSetChanged();
				}
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,	int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		SharedPreferences share = getSharedPreferences("starcfg", MODE_PRIVATE);    	 
		String initPath = share.getString("dirl", SDCard.getRootDirectory());
		// A saved folder that no longer exists is handled later, since updateItems falls back to
		// the storage root.
		if (initPath != null) root = initPath;
		
		Log.e(LOG_TAG,"root:"+root);
		Log.e(LOG_TAG,"initPath:"+initPath);
		updateItems(root);
		// updateItems resets root on fallback, so the label shows the folder actually listed.
		myPath.setText(CUR_PATH + root);
		fileList.notifyDataSetChanged();
	}
	
	private TextView myPath;

	/**
	 * Refills items for one folder: readable subfolders first, then matching files, sorted, with a
	 * "../" row put in front. Example: in /sdcard/Music with no filter, holding sub "B" and
	 * "a.lrc", the rows become "../", "B/", "a.lrc".
	 */
	private void updateItems(String newpath) {
		// Cleared in place because the adapter holds this same list object; replacing it would
		// leave the adapter showing the old rows.
		items.removeAll(items);
		// fall back to the storage root for invalid paths
		File f = new File(newpath);
		// A missing path, a plain file or "/" all fall back to the storage root, so browsing never
		// goes above it.
		if (!f.exists() || !f.isDirectory() || newpath.equalsIgnoreCase("/")) {
			root = SDCard.getRootDirectory();
			newpath = root; 
			f = new File(newpath);
		}
		
		File[] files = f.listFiles();
		// listFiles gives null on an I/O error or when the folder cannot be read; treat that as
		// empty.
		if (files == null) files = new File[0];
		// directory list
		for (int i = 0; i < files.length; i++) {
			File file = files[i];
			if (file.isDirectory()
					&& (filter.length() > 0 ? file.getName().toUpperCase().contains(filter) : true)) {
				if (file.canRead()) {
					// Both name and path get a trailing "/". Unreadable folders are hidden.
					items.add(new RowInfo(file.getName() + "/", file.getPath() + "/", true));
				}
			}
		}
		// file list
		for (int i = 0; i < files.length; i++) {
			File file = files[i];
			if ((!file.isDirectory()) && (filter.length() > 0 ? file.getName().toUpperCase().contains(filter) : true)) {
				// contains rather than endsWith, so "song.mp3.bak" or "x.textile" also pass.
				if ((file.getName().toUpperCase().contains(".TXT")
						|| file.getName().toUpperCase().contains(".LOG")
						|| file.getName().toUpperCase().contains(".CAT")
						|| file.getName().toUpperCase().contains(".TEXT")
						|| file.getName().toUpperCase().contains(".SMI")
						|| file.getName().toUpperCase().contains(".SRT")
						|| file.getName().toUpperCase().contains(".LRC")
						|| file.getName().toUpperCase().contains(".MP3")
						|| file.getName().toUpperCase().contains(".PNG")
						|| file.getName().toUpperCase().contains(".JPG")
						|| file.getName().toUpperCase().contains(".GIF")
						)) {
					// Files list
					items.add(new RowInfo(file.getName(), file.getAbsolutePath(), false));
				}
			}
		} // for
		// compareTo puts folders before files, each group in case-blind natural order.
		Collections.sort(items);
		// Added after sorting so it stays first. It is left out at the storage root and while a
		// filter is active, so there the back key falls through to the default.
		if (!newpath.equals(SDCard.getRootDirectory()) && filter.length() == 0)
			items.add(0, new RowInfo(UP_DIR, f.getParent(), true));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int index, long id) {
		Log.i(LOG_TAG,"onListItemClick index:"+index);
		
		// The click index maps straight into items, since the adapter shows that same list.
		File sel = new File(items.get(index).getPath());

		if (sel.isDirectory()) {
			// Set before clearing the search box, because that clear fires onTextChanged, which
			// rebuilds from this label.
			myPath.setText(CUR_PATH + items.get(index).getPath());
			if (filter.length() == 0)
				updateItems(items.get(index).getPath());
			else {
				// Clear search field if filtering and a directory is selected.
				fname.setText("");
			}
			fileList.notifyDataSetChanged();
		} else {
			Intent iReturn = new Intent();
			Log.i(LOG_TAG,"Selected File:"+items.get(index).getPath());

			// The caller reads the chosen path from the "lfile" extra.
			iReturn.putExtra("lfile", items.get(index).getPath());
			setResult(RESULT_OK, iReturn);
			finish();

		}
	}

	/**
	 * Back moves up one folder when the first row is "../" and consumes the key; otherwise the
	 * default handling runs and closes the screen.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && 
				items.size() > 0 && 
				items.get(0).getName().equalsIgnoreCase(UP_DIR)) {

			File sel = new File(items.get(0).getPath());

			if (sel.isDirectory()) {
				
				myPath.setText(CUR_PATH + items.get(0).getPath());
				
				if(filter.length() == 0)
					updateItems(items.get(0).getPath());
				else {
					// Clear search field if filtering and a directory is selected.
					fname.setText("");
				}
				fileList.notifyDataSetChanged();
			}
			// The key is consumed even when the parent path is not a directory and nothing
			// changes.
			return true;
		} else return super.onKeyDown(keyCode, event);
	} 
	
	class RowInfo implements Comparable<RowInfo> {
		boolean bDir;
		String fname;
		String path;

		public RowInfo(String fname, String path, boolean bDir) {
			this.fname = fname;
			this.path = path;
			this.bDir = bDir;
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

		public void setPath(String s) {
			path = s;
		}
		
		/**
		 * Folders sort before files; within the same kind, names are compared upper-cased by
		 * NaturalCompare, so case is ignored.
		 */
		public int compareTo(RowInfo o) {
			if (this.bDir == o.isDir())
				return NaturalCompare.compare(this.fname.toUpperCase(), o.getName().toUpperCase());
			else if (this.bDir && !o.isDir()) {
				return -1;
			} else {
				return 1;
			}
		}
	}
	
	/**
	 * Rows are recycled, with each row's FViewHolder kept in its tag.
	 */
	private class SongAdapter extends BaseAdapter  {

		ArrayList<RowInfo> thisitems;
		
		public SongAdapter(ArrayList<RowInfo> _items) {
			thisitems = _items;
		}
		
		public View getView(int position, View row, ViewGroup parent) {
			
			FViewHolder holder = null;
			
			if (row == null) {
				holder = new FViewHolder(LyricsListManager.this);
				row = holder.getView();
				row.setTag(holder);
			} else {
				holder = (FViewHolder) row.getTag();			
			}

			TextView title = holder.title;
			// A recycled row may last have shown the other kind, so each branch sets icon, button
			// and line count for its own kind.
			if (thisitems.get(position).isDir()) {
				FViewHolder.setAsGroup(LyricsListManager.this, holder, 0, false, true);
				holder.ibtn.setVisibility(View.GONE);
				holder.icon.setImageDrawable(mFolder);
				title.setLines(1);
			} else {
				FViewHolder.setAsFile(LyricsListManager.this, holder);
				holder.detail.setVisibility(View.GONE);
				holder.ibtn.setVisibility(View.GONE);
				holder.icon.setImageResource(R.drawable.mpibook);
				title.setMaxLines(2);
			}

			title.setText(thisitems.get(position).getName());
			
			return row;
			
		
		} // method end
		
		@Override
		public int getCount() {
			return thisitems.size();
		}

		@Override
		public String getItem(int position) {
			// Returns the row's path rather than the RowInfo.
			return thisitems.get(position).getPath();
		}

		@Override
		public long getItemId(int position) {
			return position;
		}


	} // class end
	
}
