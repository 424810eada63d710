package com.cyletra.starplayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import com.cyletra.global.FViewHolder;
import com.cyletra.global.NaturalCompare;
import com.cyletra.global.SPContentStore;
import com.cyletra.global.SPUtil;
import java.util.ArrayList;
import java.util.Collections;

public class StarListManager extends Activity  {
	SharedPreferences prefs ;
	SQLiteDatabase mDatabase = null;
	
	SPContentStore allContent = SPContentStore.getInstance(this);
	// list for selected files
	ArrayList<SPContentStore.ContentInfo> mFileSelection =new ArrayList<SPContentStore.ContentInfo>();
	/**
	 * Selection made in the directory dialog. It is kept apart from mFileSelection and is emptied
	 * each time an EFileAdapterDialog is built.
	 */
	ArrayList<SPContentStore.ContentInfo> mFileSelectionDlg =new ArrayList<SPContentStore.ContentInfo>();

	// cached resources
	Drawable mFolder,mFolderOpen,mItemMusic,mItemVideo,mChecked;
	
	int mThemeColorHL,mThemeColorTxt;
	int mDP, m4DP;

	/*****************************************************************************************
	 * Handle Selecting directory to load all media files
	 * UI : Dialog
	 *****************************************************************************************/
	class DirInfo implements Comparable<DirInfo>{
		int id;
		String fileName;
		String filePath;
		DirInfo(int ii,String fl){
			id=ii;
			fileName=fl;
			filePath=null;
		}
		DirInfo(int ii,String fl,String path){
			id=ii;
			fileName=fl;
			filePath=path;
		}
				
		/**
		 * Ordering is natural and ignores case, so "track2" sorts before "Track10". Both fileName
		 * values must be non-null.
		 */
		@Override
		public int compareTo(DirInfo arg0) {
			return NaturalCompare.compare(this.fileName.toUpperCase(),((DirInfo)arg0).fileName.toUpperCase());
		}
	}
	
	/**
	 * Rescans the given folder ids in the background, then shows the stored contents of folder
	 * mDirid in a dialog.
	 */
	private class FastFolderScan extends AsyncTask<Integer, Void, Void> {
		private ProgressDialog progress = null;
		int mStdyid;
		int mDirid;
		String mName;
		FastFolderScan(int ii,int j,String n){
			mStdyid=ii;
			mDirid=j;
			mName=n;
		}
		
	    @Override
	    protected void onPreExecute() {
	        // The progress dialog is indeterminate and cannot be cancelled, so the user waits
	        // until onPostExecute dismisses it.
	        progress = ProgressDialog.show(StarListManager.this, "", "Refreshing Folders...", true, false);
	        progress.show();
	        super.onPreExecute();
	    }

		@Override
	    protected void onPostExecute(Void result) {
			progress.dismiss();
			ArrayList<DirInfo> bList = new ArrayList<DirInfo>();
			
			// Column 0 is read as the numeric id and column 1 as the name. An empty result leaves
			// bList empty, because moveToFirst fails and isAfterLast is already true.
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
			// The pref is read once per task, and every folder in this run is scanned with the
			// same value. It defaults to true when unset.
			final boolean ttitle=prefs.getBoolean("ttitle", true);
			for(int i=0;i<dirid.length;i++){
				final int folderId=dirid[i];
				scanDiff(folderId,ttitle);
			} 
			return null;
		}
	}

	/*****************************************************************************************
	 * Handle select play list into the study list item parent directory.
	 * UI : Dialog
	 *****************************************************************************************/
	private class FastStudyScan extends AsyncTask<Integer, Void, Void> {
		private ProgressDialog progress = null;
		int mStdyid;
		int mMP3id;
		FastStudyScan(int ii,int j){
			mStdyid=ii;
			mMP3id=j;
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
			Log.i("StarListManager", "Selected ID:"+mStdyid);
			intent.putExtra("stardyId", mStdyid);
			intent.putExtra("startMp3Id", -1);
			setResult(Activity.RESULT_OK, intent);
			finish();	
	    }
	
	    @Override
		protected Void doInBackground(Integer... dirid) {
			final boolean ttitle=prefs.getBoolean("ttitle", true);
			for(int i=0;i<dirid.length;i++){
				final int folderId=dirid[i];
				scanDiff(folderId,ttitle);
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
	     * This holds the store's own list, not a copy. The sort below reorders
	     * allContent.mAllFolder for every other user of the store.
	     */
	    ArrayList<SPContentStore.FolderInfo> mFolderList;
	    TextView mTVCount;
		/**
		 * The sort must finish before the list is shown, because group ids and positions come
		 * straight from list order.
		 */
		EFileAdapter2(TextView tv){
			mFolderList=allContent.mAllFolder;
			mTVCount=tv;
			Collections.sort(mFolderList);
		}

		@Override
		public View getChildView(final int pos, final int itemPos, boolean isLastChild, View convertView, ViewGroup parent) {
			FViewHolder fHolder;
			View iView;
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
			
			// Padding is reset on every bind because a recycled view may still carry the
			// placeholder padding set below.
			fHolder.icon.setPadding(0, 0, 0, 0);
			Bitmap bitmap=allContent.albumImgMap.get(ci._id);
			if(bitmap==null){
				if(ci.bAudio) fHolder.icon.setImageDrawable(mItemMusic);
				else fHolder.icon.setImageDrawable(mItemVideo);
				// The tag records which item this possibly recycled icon now belongs to. It is set
				// before the image load starts.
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
			// The count is refreshed on every child bind, so it always shows the current selection
			// size.
			mTVCount.setText(" "+mFileSelection.size());

			iView.setOnLongClickListener(new View.OnLongClickListener(){
				@Override
				public boolean onLongClick(View v) {
					buildDetail(ci.fname, ci.path, ci.duration);
					return true;
				}	
			});			
			// The row listener and the button listener below run the same toggle and must be kept
			// identical. The rule is that bChecked is true exactly when ci is in mFileSelection.
			iView.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					if(ci.bChecked){
						ci.bChecked=false;
						fib.setImageDrawable(getResources().getDrawable(R.drawable.checkedf));
						// Matching is by path, and only the first match is removed. Adding does no
						// duplicate check and relies on the bChecked flag instead.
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
			// The group button shows as checked when at least one child is checked, not only when
			// all are.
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
					// Any checked child makes the press clear the whole folder. Otherwise every
					// child is added. In that case none was checked, so nothing is added twice.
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
				// The count is capped at 999 for display only. A folder of 1500 items shows "999".
				if(itemSize>999) itemSize=999;
				holder.num.setText(""+itemSize);
				holder.icon.setImageDrawable(mFolder);
			}
			holder.title.setTextColor(mThemeColorTxt);
			// Every "/" is removed from the folder name before display.
			holder.title.setText(mFolderList.get(pos).name.replace("/", ""));
			return view;
		}

		@Override
		public boolean hasStableIds() {
			// Ids are plain positions, which change whenever the list is sorted, so they are not
			// reported as stable.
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
	    ArrayList<SPContentStore.FolderInfo> mFolderList; 
	    ArrayList<String> mExistingPathList; 
		
		EFileAdapterDialog(ArrayList<String> existlist){
			// Removing the list from itself empties it.
			mFileSelectionDlg.removeAll(mFileSelectionDlg);
			mFolderList =new ArrayList<SPContentStore.FolderInfo>();
			mExistingPathList=existlist;
			for(int i=0;i<allContent.mAllFolder.size();i++){
				// Only name and path are copied, so the folder starts with no items. The
				// ContentInfo objects added later are the store's own, which means bChecked is
				// shared with the main list.
				SPContentStore.FolderInfo tmp=new SPContentStore.FolderInfo();
				tmp.name=allContent.mAllFolder.get(i).name;
				tmp.path=allContent.mAllFolder.get(i).path;
				mFolderList.add(tmp);
		
				// skip files already present in the existing path list
				for(int k=0;k<allContent.mAllFolder.get(i).mItems.size();k++){
					boolean foundDup=false;
					// Each match is removed from the caller's list, so one existing path hides
					// only one item. A second item with the same path is still shown. The caller's
					// list is consumed by this constructor.
					for(int l=mExistingPathList.size()-1;l>=0;l--){
						if(mExistingPathList.get(l).equals(allContent.mAllFolder.get(i).mItems.get(k).path)){
							LOGE("target deleted:"+mExistingPathList.size()+" :"+mExistingPathList.get(l));
							foundDup=true;
							mExistingPathList.remove(l);
							break;
						}	
					}
					if(!foundDup){
						// get(i) is the folder just added, because the sort runs only after this
						// loop.
						mFolderList.get(i).mItems.add(allContent.mAllFolder.get(i).mItems.get(k));
					}
				}
			}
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
			// Text size and background are set on every bind so that a recycled row does not keep
			// earlier values.
			fHolder.title.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
			convertView.setBackgroundColor(Color.TRANSPARENT);

			convertView.setOnLongClickListener(new View.OnLongClickListener(){
				@Override
				public boolean onLongClick(View v) {
					buildDetail(ci.fname, ci.path, ci.duration);
					return true;
				}	
			});			
			// Unlike the main list, this updates the row's button directly and does not call
			// notifyDataSetChanged. The group rows show no checked state.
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
			// The button listener must stay identical to the row listener above.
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

}
