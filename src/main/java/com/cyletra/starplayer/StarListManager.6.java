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
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.mobeta.android.dslv.DragSortListView;
import com.cyletra.global.NaturalCompare;
import com.cyletra.global.SPContentStore;
import com.cyletra.global.SPGlobal;
import java.util.ArrayList;

/**
 * Activity listing stardy groups and their songs. A choice is returned to the caller through the
 * result intent, then the activity finishes.
 */
public class StarListManager  extends Activity {

	SQLiteDatabase mDatabase = null;

	boolean bIncSubDir;
	int m4DP;
	int refreshDirKey;
	
	int nLastPlayedRow = -1;
	
	int mDP;
	
	ArrayList<DBInfo> totalDbInfo = new ArrayList<DBInfo>();
	ArrayList<VInfo> vLstInfo = new ArrayList<VInfo>();				// rows shown in the list
 	ArrayList<SPContentStore.ContentInfo> mFileSelectionDlg = new ArrayList<SPContentStore.ContentInfo>(); // files picked in the add-song dialog

	SharedPreferences prefs;
 	
	GrGuiInfo grGuiInfo = new GrGuiInfo();	
	
	int skinId = 0;
	
	/**
	 * Directory entry ordered by natural, case-insensitive comparison of fileName. filePath stays
	 * null with the two-argument constructor.
	 */
	class DirInfo implements Comparable<DirInfo>{
		DirInfo(int id, String fileName){
			this.id = id;
			this.fileName = fileName;				
			filePath = null;
		}
		DirInfo(int id, String fileName, String filePath){
			this.id = id;
			this.fileName = fileName;				
			this.filePath = filePath;				
		}
		int id;
		String fileName;
		String filePath;
		@Override
		public int compareTo(DirInfo obj) {
			// Both names are upper-cased so case does not affect the order.
			return NaturalCompare.compare(this.fileName.toUpperCase(), obj.fileName.toUpperCase());
		}
	}
	

	static class ViewHolderChild {
		LinearLayout main;
		TextView title;
		ImageButton refresh;
		ImageView updn;
		ImageButton del;
	}
	
	/**
	 * Adapter over vInfo, where group rows and song rows share one list and songs follow their
	 * group header.
	 */
	private class StarListAdapter extends BaseAdapter implements DragSortListView.DropListener {

		private LayoutInflater mInflater;
		ArrayList<VInfo> vInfo;

		@Override
		public View getView(int position, View v, ViewGroup parent) {
			// Listeners use this copy and read vInfo at click time, not at bind time.
			final int pos = position;
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final boolean bDir;
			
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
				// Each bind appends one divider view at index 1 of main, so a recycled row must
				// drop the one from its last bind or the dividers pile up.
				if(holder.main.getChildCount()== 2)
					holder.main.removeViewAt(1);
				
				// A negative id marks the add-new placeholder at the end of a group.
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
							// A directory row starts a folder scan. A file row returns its group
							// and this song.
							if (bDir){
								int i = pos;
								// Walk up from this row to the nearest non-song row, its group
								// header, whose id is sent as stardyId. Idx is the song's place
								// under that header: header at 3 and song at 5 give Idx 1. This
								// relies on a group row above every song row.
								while (i >= 0) {
									if (vInfo.get(i).isSong()) 
										i--;
									else 
										break;
								}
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
								Intent intent = new Intent();
		                        Log.i("StarListManager", "Selected ID:" + vInfo.get(i).getId() + " Idx:" + (pos-i-1));  
				            			intent.putExtra("stardyId", vInfo.get(i).getId());
				            			intent.putExtra("startMp3Id", vInfo.get(pos).getId());
								setResult(RESULT_OK, intent);
								finish();
							}
						}
					});
					holder.title.setOnLongClickListener(new View.OnLongClickListener() {
						public boolean onLongClick(View v) {
							// A long click on a directory row opens its group with no start song.
							// On a file row it shows the song's detail.
							if (bDir){
								int i = pos;
								while (i >= 0) {
									if (vInfo.get(i).isSong()) 
										i--;
									else 
										break;
								}
								Intent intent = new Intent();
		                        Log.i("StarListManager", "Selected ID:" + vInfo.get(i).getId() + " Idx:" + (pos-i-1));  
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
							if (vInfo.get(pos).isDir) {
								// Deleting a directory removes its order rows, its dirpath row and
								// every song path filed under it.
								mDatabase.delete("mp3order","dirkey=" + vInfo.get(pos).getId(),null);
								mDatabase.delete("dirpath","id=" + vInfo.get(pos).getId(),	null);
								mDatabase.delete("mp3path","dirkey=" + vInfo.get(pos).getId(),	null);
							} else {
								// Deleting a song also removes its saved positions in starpos.
								mDatabase.delete("mp3order","mp3key=" + vInfo.get(pos).getId(),null);
								mDatabase.delete("mp3path","id=" + vInfo.get(pos).getId(),	null);
								mDatabase.delete("starpos","mp3key=" + vInfo.get(pos).getId(),	null);
							}
							// Cached DB info is rebuilt before the rows, since genVInfo builds
							// rows from it.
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
					
					// Indent the add-new label so it reads apart from the songs.
					holder.title.setPadding(m4DP*2, 0, 0, 0);
					holder.updn.setVisibility(View.GONE);
					holder.del.setImageResource(R.drawable.vct_add18);
					holder.del.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							final int rowId = vInfo.get(pos).nParantId;
							ArrayList<String> dirList = new ArrayList<String>();
							int i = pos-1;	 
							// Collect the paths of the songs listed above this add-new row, up to
							// its group header. The loop has no lower bound, so an add-new row
							// must follow a group row.
							while (vInfo.get(i).isSong()){ 
								dirList.add(vInfo.get(i).getPath());	
								i--;
							}
							
							final ExpandableListView elView = new ExpandableListView(StarListManager.this);
							final EFileAdapterDialog	eFileND = new EFileAdapterDialog(dirList);
							elView.setCacheColorHint(0);
							elView.setDrawingCacheBackgroundColor(0);
							elView.setAdapter(eFileND); 
							elView.setGroupIndicator(null);			
							elView.setDivider(new ColorDrawable(0xAA5699FF));
							elView.setDividerHeight(mDP);
							elView.setChildDivider(new ColorDrawable(0xAA5699FF));
							
							// Clear picks left from an earlier dialog so only this dialog's picks
							// are inserted.
							clearSelection();
							new AlertDialog.Builder(StarListManager.this)
								.setTitle(R.string.add_new_song)
								.setView(elView)
								.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
									    // The "ttitle" setting chooses between the content name
									    // and the file name as the stored title.
									    boolean bTitle = prefs.getBoolean("ttitle", true);
										ContentValues values;
										int i;
										// Existing rows are counted so new order values come after
										// them.
										final Cursor cursor = mDatabase.query(
												"mp3order", null, 
												"stardykey=" + rowId, null, null, null, null);	
										int count = cursor.getCount();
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
				                            // -1 dirkey marks songs added one by one, not through
				                            // a directory.
				                            values.put("dirkey", -1);
				                            long ret = mDatabase.insert("mp3path", null, values);
				                            values = new ContentValues();
				                            // Order values step by 1000 after the rows already in
				                            // the group: with 3 existing rows, the second picked
				                            // file gets 5000.
				                            values.put("mp3order", 1000*(i+1+count));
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
				// Group rows are always inflated fresh and untagged, so a group view handed back
				// for a song row fails the tag check and is inflated again.
				v = inflater.inflate(R.layout.starlistgroup, null);
				v.setTag(null);
				TextView title = (TextView) v.findViewById(R.id.textView1);
				if (vInfo.get(position).getId() >= 0) {
					final String name = vInfo.get(position).getName();
					title.setText(name);
					final int skin = vInfo.get(position).getSkin();
					// Highlight the group played last.
					if (nLastPlayedRow == vInfo.get(position).getId()){
						title.setTextColor(getResources().getColor(
								R.color.gcol_mint)); 
					}
					title.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							if(vInfo.get(pos).isDirStardy){
								final ArrayList<DirInfo> dList = new ArrayList<DirInfo>();

								final Cursor cursor = mDatabase.query("mp3path",
										null, "stardykey=" + vInfo.get(pos).getId(), null, null, null, null);
								cursor.moveToFirst(); 
								while (! cursor.isAfterLast()){
									// Column 0 is read as the id and column 1 as the name, so this
									// depends on the column order of mp3path.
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
								// Expand or collapse the group, then rebuild the rows to show it.
								grGuiInfo.toggleExpandedGrId(vLstInfo.get(pos).getId());
								genVInfo();
							}
						}
					});
					title.setOnLongClickListener(new View.OnLongClickListener() {
						public boolean onLongClick(View v) {
                            Drawable dela = getResources().getDrawable(R.drawable.vct_del);
							new AlertDialog.Builder(StarListManager.this)
							.setIcon(dela)
							.setTitle(name)
							.setPositiveButton(android.R.string.ok,
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,	int whichButton) {
                                            // Deleting a group clears every table keyed by its id.
                                            // Each log line shows how many rows were deleted.
                                            Log.i("StarListManager", "DEL sql STARDYNAME_TABLE:" + (	mDatabase.delete(
													"stardyname","id=" + vInfo.get(pos).getId(), null))	);
                                            Log.i("StarListManager", "DEL sql MP3PATH_TABLE:" + (	mDatabase.delete(
													"mp3path","stardykey=" + vInfo.get(pos).getId(), null))	);
                                            Log.i("StarListManager", "DEL sql DIRPATH_TABLE:" + (	mDatabase.delete(
													"dirpath","stardykey=" + vInfo.get(pos).getId(), null))	);
                                            Log.i("StarListManager", "DEL sql STARPOS_TABLE:" + (	mDatabase.delete(
													"starpos","stardykey=" + vInfo.get(pos).getId(), null))	);
                                            Log.i("StarListManager", "DEL sql MP3ORDER_TABLE:" + (	mDatabase.delete(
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
						 Log.i("StarListManager", "OnLongClickListener name:" + vInfo.get(pos).getName());
							 // skinId starts from the row's saved skin. The OK handlers below read
							 // this field, not the row, so the chosen skin is carried here.
							 skinId = vInfo.get(pos).getSkin();
					         View iView = mInflater.inflate(R.layout.newlistening, null);
					         final EditText et = (EditText) iView.findViewById(R.id.editText1);
					         et.setText(vInfo.get(pos).getName());
					         et.setSelection(vInfo.get(pos).getName().length());
					         // Folder and album stardies cannot be renamed here.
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
								 

					         View svView = iView.findViewById(R.id.linearLayout2);
					         final View bgView = svView;
					       	TextView tv = (TextView) iView.findViewById(R.id.textView2);
					       	final TextView tv2 = tv;
							// An iconcolor of 0 means the skin takes its colours from the colour
							// resources instead.
							if (SPGlobal.aSKIN[skinId].iconcolor == 0){
								svView.setBackgroundColor(getResources().getColor(SPGlobal.aSKIN[skinId].colGenBack));
								tv.setTextColor(getResources().getColor(SPGlobal.aSKIN[skinId].colGenTxt));								
							}else{
								svView.setBackgroundColor(SPGlobal.aSKIN[skinId].iconcolor);
							}
						tv.setText( SPGlobal.aSKINDB[SPGlobal.aSKIN[skinId].dbIdx].name);

							svView.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									// Reset to the saved skin each time the picker opens.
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
											// Folder stardies keep their name. The skin index is
											// written for every kind.
											if (! vInfo.get(pos).isDirStardy)
												values.put("stardyname", et.getText().toString());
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
						final ArrayList<Integer> dboList = new ArrayList<Integer>();
						int iDB;
						// The row's id must be present in totalDbInfo; otherwise iDB ends at
						// size() and the get below throws.
						for (iDB =0; iDB < totalDbInfo.size();iDB++){
							 if (vInfo.get(pos).getId() == totalDbInfo.get(iDB).getId()){ 
								 break;
							 }
						 }
						int iMemberNum;
						if(vInfo.get(pos).isDirStardy) {
							// The "_F@" marker is removed from the stored name before it goes to
							// refreshUpdateFileDir.
							iMemberNum = refreshUpdateFileDir(vInfo.get(pos).getId(), totalDbInfo.get(iDB).getName().replace("_F@", ""));
						}else{
							iMemberNum = totalDbInfo.get(iDB).getMemberNum(); 
							for (int i=0;i< iMemberNum ; i++){
								if (totalDbInfo.get(iDB).getMember(i).isDir){
									dboList.add(totalDbInfo.get(iDB).getMember(i).id);
								}
							}
						}
						// An empty group only shows a warning; the activity stays open.
						if(iMemberNum == 0){
							new AlertDialog.Builder(new ContextThemeWrapper(StarListManager.this, R.style.dialog_light)) 
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setTitle(R.string.alert_warn)
							.setMessage(R.string.alert_stardy_empty)
							.setPositiveButton(android.R.string.ok,	new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {}})
							.show(); 
						}else{
							// If the group holds directory members, they are scanned first.
							// Otherwise the group is returned at once, with -1 meaning no start
							// song.
							if (dboList.size() > 0){
								new FastStudyScan(vInfo.get(pos).getId(),- 1)
							.execute(dboList.toArray(new Integer[0]));
							}else{
								Intent intent = new Intent();
		                        Log.i("StarListManager", "Selected ID:" + vInfo.get(pos).getId());  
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
	}
	
}
