package com.cyletra.starplayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.widget.ImageView;
import com.cyletra.global.NaturalCompare;
import com.cyletra.global.SPContentStore;
import com.cyletra.global.SPUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class StarListManager extends Activity {

	// Logging is disabled.
	void LOGE(String s) {
	}
	
	SharedPreferences prefs;

    SQLiteDatabase mDatabase = null;

    Drawable mItemMusic;

    Drawable mItemAlbum;

    Drawable mItemVideo;

    boolean mbContentDBUpdated = false;
	
    class DirInfo implements Comparable<DirInfo> {
    	int id;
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
        public int compareTo(DirInfo o) {
        	// The comparison is natural ordering on upper-cased names, so case is ignored and
        	// digit runs sort numerically. fileName must be non-null.
        	return NaturalCompare.compare(this.fileName.toUpperCase(), o.fileName.toUpperCase());
        }
        
    }
    
    private int refreshUpdateFileDir(int dirkey, String directoryString) {
        ArrayList<DirInfo> dbFileList = new ArrayList<DirInfo>();
        Cursor cursor = mDatabase.query("mp3path", null, "stardykey=" + dirkey, null, null, null, null);
        cursor.moveToFirst();
        while (cursor.isAfterLast() == false) {
            DirInfo di;
            // Column 0 is the row id, 1 is the title, 2 is the file path. Rows whose file no
            // longer exists are deleted while the cursor is still open and are not counted.
            File file = new File(cursor.getString(2));
            if(file.exists()) { 
            	di = new DirInfo(Integer.parseInt(cursor.getString(0)), cursor.getString(1), cursor.getString(2));
                dbFileList.add(di);
            } else {
            	mDatabase.delete("mp3path", "id=" + Integer.parseInt(cursor.getString(0)), null);
            }
            cursor.moveToNext();
        }
        cursor.close();
        
        int addPlus = dbFileList.size();
        LOGE("refreshUpdateFileDir totCnt:" + addPlus + " " + directoryString);
	    // The media scan below runs on files found under this directory only, never on
	    // subdirectories.
	    ArrayList<String> scanlist = listUnidentifiedFiles(new File(directoryString), false);
	    LOGE("refreshUpdateFileDir scanlist:" + scanlist.size() + " " + directoryString);
	    if(scanlist.size() > 0) {
        	// scanFile returns at once and the callback runs later, so files it adds to the
        	// content store are not guaranteed to be in the list read below. They are picked up by
        	// a later refresh.
        	MediaScannerConnection.scanFile(this, scanlist.toArray(new String[0]), null, new MediaScannerConnection.OnScanCompletedListener() {
        		@Override
        		public void onScanCompleted(String path, Uri uri) {
        			if(uri != null) {
        				allContent.addToContentDB(path);
        			}
        		}
        	});    	
        }
        
        // The "ttitle" preference chooses the tag title over the file name and defaults to true.
        boolean useTag = prefs.getBoolean("ttitle", true);

        ArrayList<SPContentStore.ContentInfo> arrC = allContent.getContentList(directoryString, false);
        LOGE("refreshUpdateFileDir songLst:" + arrC.size() + " " + directoryString);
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
	        		// Paths are matched case-insensitively against every stored row, so the cost
	        		// is stored rows times listed files.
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
	                // Rows added here carry dirkey -1 rather than a dirpath id, so scanDiff's
	                // dirkey queries never match them.
	                inserter.bind(dirColumn, -1);
	                inserter.execute();
	                ++updateCnt;
	        	}
        	}
        } finally {
            inserter.close();
        	// setTransactionSuccessful sits in the finally block, so rows inserted before an
        	// exception are still committed and the exception then propagates to the caller.
        	mDatabase.setTransactionSuccessful();
        	mDatabase.endTransaction();
        } 
        // Returns surviving rows plus new rows. For example, 5 stored rows with 1 missing file and
        // 3 new files gives 4 + 3 = 7.
        return addPlus + updateCnt;
    }

    private void scanDiff(int dirkey, boolean useTag) {
    	Cursor c2;
    	Cursor mp3Cursor;
    	ContentValues cs;
    	
    	// dirpath columns used: 2 is the directory path, 3 is the stardy key, 4 is the
    	// include-subfolders flag.
    	c2 = mDatabase.query("dirpath", null, "id=" + dirkey, null, null, null, null);
    	
    	if(c2.moveToFirst() == true) {
    		String directoryString = c2.getString(2);
    		int starkey = Integer.parseInt(c2.getString(3));
            boolean includeSub = false;

            // A null or non-numeric subfolder column counts as not recursive, and so does 0 or a
            // negative value.
            try {
            	int subullk = Integer.parseInt(c2.getString(4));
            	if(subullk > 0) 
            		includeSub = true;
            } catch (Exception e) {
            	includeSub = false;
            }
            
    		File ff = new File(directoryString);
    		// A missing or non-directory path drops all of its mp3path rows and its own dirpath
    		// row, then updates the owning stardy entry.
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
	        // Every stored row for this dirkey removes its first case-insensitive match from arrC.
	        // Only files not yet stored are left for insertion. A row whose file is gone is
	        // deleted but still removes its match.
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
	            		arrC.remove(j);
	                    break;
	            	}
	            }
	        	
	        	mp3Cursor.moveToNext();
	    	}
	        mp3Cursor.close();
	        
	        // Leftover files are inserted one at a time without a transaction. Unlike
	        // refreshUpdateFileDir, they get both stardykey and dirkey.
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

    SPContentStore allContent = SPContentStore.getInstance(this);
    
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
    
	private class ImageLoader extends AsyncTask<Void, Void, Void> {
		ArrayList<ImageInfo> mArr;
		
		ImageLoader(ImageView v, boolean b, boolean a, int id) {
			mArr = new ArrayList<ImageInfo>();
			mArr.add(new ImageInfo(v, b, a, id));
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

            	Bitmap mBitmap = null;

        		if(ii.bAudio)
    				mBitmap = SPUtil.getBitmapImage(getContentResolver(), ii.mId, dpToPx(48), dpToPx(48), null);
            	else
            		mBitmap = MediaStore.Video.Thumbnails.getThumbnail(getContentResolver(), ii.mId, MediaStore.Video.Thumbnails.MICRO_KIND, null);

            	// A null result is cached as well, so onPostExecute shows the placeholder for that
            	// id.
            	allContent.albumImgMap.put(ii.mId, mBitmap);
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
            	// List views are reused, so the tag is compared with the id this image was loaded
            	// for. A view whose tag has since changed is left alone. The tag must be an
            	// Integer, because it is unboxed here.
            	if((Integer)ii.iv.getTag() == ii.mId) {
            		Bitmap abm = allContent.albumImgMap.get(ii.mId);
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
            			// Padding is cleared only for real artwork. Placeholders keep the view's
            			// padding.
            			ii.iv.setPadding(0, 0, 0, 0);
            			ii.iv.setImageBitmap(abm);
                    }
            	}
            }
        }
    }
    
    /**
     * Unchecks every item in every folder and empties both selection lists.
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
    
    String getFileName(String p) {
    	// Returns the text after the last '/', or the whole string when there is none.
    	return p.substring(p.lastIndexOf("/") + 1);
    }
	
    ArrayList<StreamInfo> mStreamInfo = new ArrayList<StreamInfo>();
    
    StreamAdapter mStreamAdapter = null;
    
	class DownloadTask extends AsyncTask<String, String, String> {
	    String dir;
	    /**
	     * siidx is a position in mStreamInfo, not an id. Every removal below shifts the position
	     * of each later entry.
	     */
	    int siidx; 
	    boolean bDownError = false;
	    boolean bNotSupported = false;
	    int code;
	    String urlfull;
	    boolean bNeedDBupdate;
	    
	    DownloadTask(String _dir, int _siidx) {
	    	dir = _dir;
	    	siidx = _siidx;
	    	bNeedDBupdate = true;
	    }
	 
	    @Override
	    protected void onPreExecute() {
	    }
	 
	    @Override
	    protected void onProgressUpdate(String... progress) {
	    	// Title, path, size and final URL are written to urllist4 once, on the first progress
	    	// update. After that only the list is refreshed.
	    	if(bNeedDBupdate) {
	    		LOGE("onProgressUpdate mStreamInfo.get(siidx).targetSize:" + mStreamInfo.get(siidx).targetSize);

		        ContentValues cs = new ContentValues();
		        cs.put("targetsize", mStreamInfo.get(siidx).targetSize);
		        cs.put("path", mStreamInfo.get(siidx).path);
		        cs.put("title", mStreamInfo.get(siidx).title);
		        cs.put("urlfull", mStreamInfo.get(siidx).url);
		        mDatabase.update("urllist4", cs, "id=" + mStreamInfo.get(siidx).id, null);
		        
	    		bNeedDBupdate = false;
	    	}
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


	        // This is the URL of the request that finally produced the response, after any
	        // redirects. The title and the stored url both come from it.
	        String url = response.networkResponse().request().url().toString();
	        

	        LOGE("LEN:"  + response.headers().toString());
	        LOGE("targetSize:"  + response.body().contentLength());
	        LOGE("LEN:"  + url);
	        LOGE("Location:"  + response.header("Location"));
			LOGE("code:"  + response.code());
			 // Any status other than 200, redirects included, ends the task as an error. The code
			 // is kept so 404 can get its own dialog title.
			 if(response.code() != 200) {
				 code = response.code();
				 bDownError = true;
				 
					return null;
				}
			
	        // The title is the current time, "-", and the last path segment of the final URL. The
	        // file is written as dir/title.
	        mStreamInfo.get(siidx).title = SPUtil.getCurTime() + "-" + url.substring(url.lastIndexOf("/") + 1);
	        mStreamInfo.get(siidx).path = dir + "/" + mStreamInfo.get(siidx).title;
	        mStreamInfo.get(siidx).targetSize = (int) response.body().contentLength();
	        mStreamInfo.get(siidx).url = response.networkResponse().request().url().toString();
	        
	        urlfull = response.networkResponse().request().url().toString(); 
	        
	        
	        LOGE("si.title:" + mStreamInfo.get(siidx).title);
	        LOGE("si.path:" + mStreamInfo.get(siidx).path);
	        LOGE("si.targetSize:" + mStreamInfo.get(siidx).targetSize);
	        LOGE("url2:" + urlfull);
	        
            byte data[] = new byte[8192];

            InputStream in  =  response.body().byteStream();
            OutputStream out = new FileOutputStream(mStreamInfo.get(siidx).path);
            
            // Publish progress every "noti" buffer reads, fewer updates for larger files
            int count;
            int noti = 2;
            int targetSize = mStreamInfo.get(siidx).targetSize;
            // contentLength is -1 when the server sends no length, which falls through to noti =
            // 2. A 500000-byte file gets noti = 50, which is roughly one update per 400 KB at
            // 8192-byte reads.
            if( targetSize > 819200 ) { 
            	noti = 100;
            } else if( targetSize > 409600 ) { 
            	noti = 50;
            } else if( targetSize > 81920 ) { 
            	noti = 10;
            }
            
            // bStop is checked before every read. A stop leaves a partial file, which
            // onPostExecute deletes.
            while (!mStreamInfo.get(siidx).bStop && (count = in.read(data)) != -1) { //file copy
            	mStreamInfo.get(siidx).curSize+=count;
                out.write(data, 0, count);
                
                // The first read always publishes, so the database row is updated as soon as data
                // arrives. After that it publishes every noti reads.
                if(progress++ % noti == 0) {
                	publishProgress("");
                }
            }
            out.flush();
            out.close();
            in.close();
            
	    	}
        catch (Exception ignored) {
			// Any network or file exception ends up on the same error path as a bad status code.
			bDownError = true;
        }
	   	
	    return null;
	    }
	 
	    @Override
	    protected void onPostExecute(String file_url) {

	    	if(bNotSupported) {
		    	new AlertDialog.Builder(StarListManager.this).setTitle("File Not Supported")
				        .setIcon(R.drawable.vct_err)
				        .setMessage("URL:\n" +  mStreamInfo.get(siidx).url)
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
	    		mDatabase.delete("urllist4", "id=" + mStreamInfo.get(siidx).id, null);
		        mStreamInfo.remove(siidx);
		        mStreamAdapter.notifyDataSetChanged();
	    	}


        	// On error the dialog, the row deletion and the list removal all happen, and the
        	// method returns before the stop/scan handling.
        	if(bDownError) {
        		String errstring = "Error";
        		if(code==404) 
        			errstring = "File Not Found";
        		
		    	new AlertDialog.Builder(StarListManager.this).setTitle(errstring)
				        .setIcon(R.drawable.vct_err)
				        .setMessage("URL:\n" +  mStreamInfo.get(siidx).url)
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
				
				LOGE("bDownError:" + mStreamInfo.get(siidx).url);
		        
        		mDatabase.delete("urllist4", "id=" + mStreamInfo.get(siidx).id, null);
		        mStreamInfo.remove(siidx);
		        mStreamAdapter.notifyDataSetChanged();
        		return;
        	}
        	
        	if(mStreamInfo.get(siidx).bStop) {
        		File file = new File(mStreamInfo.get(siidx).path);
    	        if(file.exists())
    	        	file.delete();

        		mDatabase.delete("urllist4", "id=" + mStreamInfo.get(siidx).id, null);
    	        mStreamInfo.remove(siidx);
    	        mStreamAdapter.notifyDataSetChanged();
    	     } else {
        		// After a complete download the file is registered with the media store. The
        		// callback marks the entry and flags that the content store changed.
        		MediaScannerConnection.scanFile(StarListManager.this, new String[] {mStreamInfo.get(siidx).path}, null, new MediaScannerConnection.OnScanCompletedListener() {
            		@Override
            		public void onScanCompleted(String path, Uri uri) {
            			LOGE("addContent onScanCompleted:" + path);
            			mStreamInfo.get(siidx).bMediaRegistered = true;
				SPContentStore.getInstance(StarListManager.this).addContent(path);
            			mbContentDBUpdated = true;
            		}	
        		});

	        mStreamAdapter.notifyDataSetChanged();
		}
	         
	    }
	 
	}
    
    ArrayList<SPContentStore.ContentInfo> mFileSelection = new ArrayList<SPContentStore.ContentInfo>();
    ArrayList<SPContentStore.ContentInfo> mFileSelectionDlg = new ArrayList<SPContentStore.ContentInfo>();
	
	/**
	 * Returns the id of the "StarPlayer" row, creating it with catidx 0 if absent. insert returns
	 * -1 on failure, and that value is passed through unchanged.
	 */
	int genDefaultStdy() {
		int stdKey;

		Cursor urlRes = mDatabase.query("stardyname", null, "stardyname=\"StarPlayer\"", null, null, null, null);
		if(urlRes.moveToFirst() == true) {
			stdKey = urlRes.getInt(0);
		} else {
			ContentValues cs = new ContentValues();
			cs.put("stardyname", "StarPlayer");
			cs.put("catidx", 0);
			stdKey = (int) mDatabase.insert("stardyname", null, cs);
		}
		urlRes.close();
		return stdKey;

	}
	
}
