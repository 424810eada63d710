package com.cyletra.starplayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.GridView;
import com.mobeta.android.dslv.DragSortListView;
import com.cyletra.global.FViewHolder;
import com.cyletra.global.NaturalCompare;
import com.cyletra.global.SPContentStore;
import com.cyletra.global.SPGlobal;
import com.cyletra.global.SPUtil;
import java.util.ArrayList;
import java.util.Collections;

public class StarListManager extends Activity{
	SQLiteDatabase mDatabase=null;
	Drawable mItemVideo;
	Drawable mItemMusic;
	Drawable mItemAlbum;	
	Drawable mFolder, mFolderOpen;
	int mThemeColorHL;
	int mThemeColorTxt;
	int mDP;
	int m4DP;
	SPContentStore allContent = SPContentStore.getInstance(this);
	int skinId = 0;
	
	private class AlbumAdapter extends BaseExpandableListAdapter{
		ArrayList<SPContentStore.AlbumInfo> mAlbumList = allContent.mAllAlbumFolder;
		AlbumAdapter(){
			// Sorts the shared allContent.mAllAlbumFolder list in place, not a copy, so positions
			// here match the allContent lookups in getGroupView.
			Collections.sort(mAlbumList);
		}
		@Override
		public Object getChild(int arg0, int arg1) {
			return null;
		}

		@Override
		public long getChildId(int arg0, int arg1) {
			// Ids are plain positions, so they change whenever the list is re-sorted. That is why
			// hasStableIds returns false.
			return arg1;
		}

		@Override
		public View getChildView(final int groupPos, final int childPos, boolean arg2, View arg3, ViewGroup arg4) {
			FViewHolder holder;
			
			if(arg3==null){
				holder = new FViewHolder(StarListManager.this);
				arg3 = holder.getView();
				arg3.setTag(holder);
			}

			holder = (FViewHolder)arg3.getTag();
			final SPContentStore.ContentInfo ci = mAlbumList.get(groupPos).mItems.get(childPos);
			
			FViewHolder.setAsAlbumSong(StarListManager.this, holder);
			
			holder.detail.setText(SPUtil.getTrack(ci.track) + SPUtil.getMMSS(ci.duration) + " / " + SPUtil.getFormat(ci.path));
			holder.title.setText(mAlbumList.get(groupPos).mItems.get(childPos).name);
			
			// Listeners are set again on every bind. A recycled row would otherwise keep listeners
			// that captured an earlier row's ci.
			arg3.setOnLongClickListener(new View.OnLongClickListener() {           
			    public boolean onLongClick(View v) {
			    	buildDetail(ci.fname, ci.path, ci.duration);
			        return true;
			    }
			});			
			arg3.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					// Study Mood를 Dialog로 선택
					GridView grid = new GridView(StarListManager.this);
					grid.setNumColumns(2);
					grid.setHorizontalSpacing(m4DP);
					grid.setVerticalSpacing(0);
					grid.setAdapter(new SkinAdapter(grid));
					// skinId is one field shared by every mood dialog. It is reset before each
					// dialog opens, so pressing OK without picking a mood stores catidx 0.
					skinId = 0; 
					new AlertDialog.Builder(StarListManager.this)
					.setTitle(R.string.alert_study_mood)
					.setView(grid)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							
							ContentValues insertValues = new ContentValues();
							insertValues.put("stardyname",mAlbumList.get(groupPos).name);
							insertValues.put("catidx",skinId);
							// insert returns the new row id, or -1 if the insert fails. The id is
							// narrowed to int and passed on unchanged.
							int id = (int)mDatabase.insert("stardyname", null, insertValues);
							// Passes the tapped song's path. The group button passes null for the
							// same album instead.
							startAlbumPlayNew(id, mAlbumList.get(groupPos)._id, ci.path);
						}
					})
					.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				        public void onClick(DialogInterface arg0, int arg1) {
							arg0.dismiss();
						}
					}).create().show();
					
				}
			});			

			return (arg3);
		}

		@Override
		public int getChildrenCount(int groupIdx) {
			return mAlbumList.get(groupIdx).mItems.size();
		}

		@Override
		public Object getGroup(int arg0) {
			return null;
		}

		@Override
		public int getGroupCount() {
			return mAlbumList.size();
		}

		@Override
		public long getGroupId(int arg0) {
			return arg0;
		}

		@Override
		public View getGroupView(final int pos, boolean isExpanded, View view, ViewGroup arg3) {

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

			// Reads allContent.mAllAlbumFolder directly. This is the same list object as
			// mAlbumList, so pos indexes both alike.
			holder.title.setText(allContent.mAllAlbumFolder.get(pos).name);
			holder.detail.setText("["+ allContent.mAllAlbumFolder.get(pos).songnum + "]"
											+ " "
											+ allContent.mAllAlbumFolder.get(pos).artist);

			// The bitmap cache is keyed by album _id. On a miss, a placeholder is shown and
			// ImageLoader is started with the same id the icon is tagged with.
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
							// null path here, where a child row passes the tapped song's path.
							startAlbumPlayNew(id, mAlbumList.get(pos)._id, null);
							dialog.dismiss();
						}
					})
					.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				        public void onClick(DialogInterface arg0, int arg1) {
							arg0.dismiss();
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
		public boolean isChildSelectable(int arg0, int arg1) {
			return true;
		}
	}
	private class EFileAdapter extends BaseExpandableListAdapter{
		ArrayList<SPContentStore.FolderInfo> mFolderList = allContent.mAllFolder;
		EFileAdapter(){
			Collections.sort(mFolderList);
		}
		@Override
		public Object getChild(int arg0, int arg1) {
			return null;
		}

		@Override
		public long getChildId(int arg0, int arg1) {
			return arg1;
		}

		@Override
		public View getChildView(final int groupPos, final int childPos, boolean arg2, View arg3, ViewGroup arg4) {
			FViewHolder holder;
			View view;
			
			if(arg3==null){
				holder = new FViewHolder(StarListManager.this);
				view = holder.getView();
				view.setTag(holder);
			} else{
				view = arg3;
			}

			holder = (FViewHolder)view.getTag();
			final SPContentStore.ContentInfo ci = mFolderList.get(groupPos).mItems.get(childPos);
			
			FViewHolder.setAsFile(StarListManager.this, holder);
			
			holder.detail.setText(SPUtil.getMMSS(ci.duration) + " / " + SPUtil.getFormat(ci.path));
			
			// Padding is cleared first because the placeholder branch below sets its own padding
			// and the bitmap branch does not. Without this, a recycled row would keep stale
			// padding.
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
				// Audio and video get different placeholders, and bAudio is passed to the loader
				// too. The third argument is false here but true for album groups.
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
					
					// Keeps the directory part including the trailing slash, e.g.
					// "/sdcard/Music/a.mp3" gives "/sdcard/Music/". A path with no "/" gives an
					// empty string, since lastIndexOf returns -1.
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
							
							// The study row is named after the directory, while album rows use the
							// album name.
							String studyName = SPGlobal.getDirStudyName(tgtDir);
							
							ContentValues insertValues = new ContentValues();
							insertValues.put("stardyname",studyName);
							insertValues.put("catidx",skinId);
							int id = (int)mDatabase.insert("stardyname", null, insertValues);
							// Starts the folder from the tapped file. The folder button passes
							// null instead.
							startFolderPlayNew(id, tgtDir, ci.path);
							dialog.dismiss();
						}
					})
					.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				        public void onClick(DialogInterface arg0, int arg1) {
							arg0.dismiss();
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
		public Object getGroup(int arg0) {
			return null;
		}

		@Override
		public int getGroupCount() {
			return mFolderList.size();
		}

		@Override
		public long getGroupId(int arg0) {
			return arg0;
		}

		@Override
		public View getGroupView(final int pos, boolean isExpanded, View view, ViewGroup arg3) {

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
				// Capped so the badge never shows more than three digits, e.g. 1500 items shows
				// "999". The count is only set while the group is collapsed.
				int fcount = mFolderList.get(pos).mItems.size();
				if(fcount>999) 
					fcount = 999;
				holder.num.setText(fcount+""); 
				holder.icon.setImageDrawable(mFolder);
			}

			holder.title.setTextColor(mThemeColorTxt);
			// Removes every "/" in the name, e.g. "Music/" shows as "Music".
			holder.title.setText(mFolderList.get(pos).name.replace("/", ""));
			
			holder.ibtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					// The folder's own path is used as is, unlike child rows, which derive the
					// directory from a file path.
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
				        public void onClick(DialogInterface arg0, int arg1) {
							arg0.dismiss();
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
		public boolean isChildSelectable(int arg0, int arg1) {
			return true;
		}
		
	}
	
	/**
	 * A list row that is either a directory or a media file. It starts unchecked.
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
			// Both names are upper-cased, so case is ignored, and NaturalCompare orders them.
			// Directories always sort before files, e.g. dir "b" < file "A".
			if(bDir == another.bDir)
				return NaturalCompare.compare(fname.toUpperCase(), another.getName().toUpperCase());
			if(bDir&&!another.bDir)
				return -1;
			return 1;
		}
	}
	/**
	 * Keeps the list it is given, not a copy, so changes to that list show up here.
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
			// Returns the element's getName() value rather than the element itself.
			return vInfo.get(position).getName();
		}
	}
}
