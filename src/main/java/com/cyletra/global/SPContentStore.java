/*
 * Keeps an in-memory index of the device's audio and video files, built from MediaStore queries,
 * and serves it by position, by folder and by album. initContentDB rebuilds everything. It loads
 * albums first, then audio rows (each filed into its folder and its matching album), then video
 * rows (filed into folders only), and finally sorts the flat list with videos ahead of audio.
 * addToContentDB, addContent and delFromContentDB patch the index one file at a time afterwards.
 * One shared instance comes from getInstance, and the static getBitmapImage methods load scaled
 * album art.
 */
package com.cyletra.global;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.SparseArray;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

public class SPContentStore
{
	final String LOG_TAG = "SPContentStore";
	
	/**
	 * Albums from the Albums table in album-name order, each holding the audio items whose album
	 * id matched; addContent may append new albums at the end.
	 */
	public ArrayList<AlbumInfo> mAllAlbumFolder = new ArrayList<AlbumInfo>();
	/**
	 * One entry per distinct parent directory, in the order first seen; filled only through
	 * addFolder.
	 */
	public ArrayList<FolderInfo> mAllFolder = new ArrayList<FolderInfo>();
	
	private static SPContentStore std;
	Context cTxt;
	/**
	 * Chooses whether getName and ContentInfo.compareTo use the tag title (true) or the display
	 * file name (false).
	 */
	boolean bTagTitle = true;
	/**
	 * Flat list of every indexed item; the index passed to the getters below is a position in this
	 * list, so it shifts whenever the list is re-sorted or an item is removed.
	 */
	private ArrayList<ContentInfo> allContentPath = new ArrayList<ContentInfo>();
	/**
	 * Orders an album's items by ascending track number.
	 */
	private Comparator<ContentInfo> myTrackComparator = null;
	public SparseArray<Bitmap> albumImgMap = new SparseArray<Bitmap>();
	
	/**
	 * Keeps the context used for every provider query; reached only through getInstance.
	 */
	private SPContentStore(Context ctx)
	{
		cTxt = ctx;
		myTrackComparator = new Comparator<ContentInfo>() 
		{
			 @Override
			 public int compare(ContentInfo lhs, ContentInfo rhs) 
			 {
				 return lhs.track - rhs.track;
			 }
		 };
	}

	/**
	 * Does not re-sort; the new mode takes effect in ordering only at the next sort in
	 * initContentDB or addToContentDB.
	 */
	public void setTitleMode( boolean _bTagTitle )
	{
		bTagTitle = _bTagTitle;
	}
	
	public String getName(int index)
	{
		if( bTagTitle )
			return allContentPath.get(index).name;
		else
			return allContentPath.get(index).fname;
	}
	
	public String getTitle(int index)
	{
		return allContentPath.get(index).name;
	}
	
	public String getFileName(int index)
	{
		return allContentPath.get(index).fname;
	}
	
	public String getPath(int index)
	{
		return allContentPath.get(index).path;
	}
	
	public int getId(int index)
	{
		return allContentPath.get(index)._id;
	}
	
	public int getDur(int index)
	{
		return allContentPath.get(index).duration;
	}
	
	
	public boolean isAudio(int index)
	{
		return allContentPath.get(index).bAudio;
	}
	
	
	/**
	 * Removes from the flat list only; the provider row and any folder or album entry still hold
	 * the item.
	 */
	public void remove(int index)
	{
		allContentPath.remove(index);
	}
	
	public int size()
	{
		return allContentPath.size();
	}
	
	public int getSize()
	{
		return allContentPath.size();
	}

	
	/**
	 * Deletes provider audio rows whose _data equals szFilename exactly, then drops matching paths
	 * from the flat list ignoring case. Folder and album lists are left as they are.
	 */
	public void delFromContentDB(String szFilename)
	{
		cTxt.getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "_data=?", new String[] { szFilename });
		// Walks backwards so a removal does not shift entries still to be visited.
		for( int i=allContentPath.size()-1; i>=0; i-- )
		{
			if( allContentPath.get(i).path.equalsIgnoreCase(szFilename) )
				allContentPath.remove(i);
		}	
	}
	
	
	/**
	 * Looks up one audio file by exact path, appends it to the flat list and re-sorts. Unlike
	 * addContent, it neither checks for an existing entry nor files the item into a folder or
	 * album.
	 */
	public void addToContentDB( String szFilename )
	{
		int nDuration=0;
		int nAlbumID=-1;
		int nTrackNo=-1;
		
		final String[] columns = new String[] {
    			 MediaStore.Audio.Media.TITLE,
    			 MediaStore.Audio.Media.DATA,
    			 MediaStore.Audio.Media.DURATION,
    			 MediaStore.Audio.Media.DISPLAY_NAME,
    			 MediaStore.Audio.Media.ALBUM_ID,
    			 MediaStore.Audio.Media.TRACK
   			    };
        final String where = android.provider.MediaStore.Audio.Media.DATA+"=?";
        Cursor audioCursor = cTxt.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, columns, where, new String[] { szFilename }, null);
		        	
    	// Only the first matching row is used; when nothing matches, the list is still re-sorted.
    	if( audioCursor.moveToFirst() == true )
    	{
    		if( audioCursor.getString(1) != null )
    		{
    			try
    			{
    				// Duration and album id are parsed from strings, so a null or non-numeric
    				// value throws NumberFormatException and all three fields fall back to 0, -1
    				// and -1.
    				nDuration = Integer.parseInt(audioCursor.getString(2));
    				nAlbumID = Integer.parseInt(audioCursor.getString(4));
    				nTrackNo = audioCursor.getInt(5);
    			}
    			catch( NumberFormatException e )
    			{
    				e.printStackTrace();
    				nDuration = 0;
    				nAlbumID = -1;
    				nTrackNo = -1;
    			}
    			allContentPath.add(new ContentInfo(nAlbumID,audioCursor.getString(0),audioCursor.getString(3),audioCursor.getString(1),nDuration,nTrackNo,true));
    		}
    	}
    	audioCursor.close();
    	Collections.sort(allContentPath);	
	}
	
	
	/**
	 * Keeps items whose path contains szF anywhere. Without subfolders, szF is cut out and the
	 * item is kept only if no slash remains. For szF "/music/", "/music/a.mp3" leaves "a.mp3" and
	 * is kept, while "/music/rock/b.mp3" leaves "rock/b.mp3" and is dropped. szF needs its
	 * trailing slash, since "/music" leaves "/a.mp3" and drops every item.
	 */
	public ArrayList<ContentInfo> getContentList(String szF, boolean bIncludeSubFolder )
	{
		ArrayList<ContentInfo> curList = new ArrayList<ContentInfo>();

		for( int i=0; i<allContentPath.size(); i++ )
		{
			String f = allContentPath.get(i).path;
			if( f.contains(szF) )
			{
				if( bIncludeSubFolder )
					curList.add(allContentPath.get(i));
				else 
				{
						f = f.replace(szF,"");
						int slash = f.indexOf("/");
						if( slash == -1 )
							curList.add(allContentPath.get(i));
				}
			}
		}
        
		return curList;
	}

	/**
	 * Returns the live mItems list of the first album with this id, so changes by the caller
	 * affect the store; returns null when no album matches.
	 */
	public ArrayList<ContentInfo> getAlbumList(int nAlbumID, boolean bIncludeSubFolder )
	{
		for( int i=0; i<mAllAlbumFolder.size(); i++ )
			if( nAlbumID == mAllAlbumFolder.get(i)._id )
				return mAllAlbumFolder.get(i).mItems;
		
		return null;
	}
	
	/**
	 * Rebuilds all three lists from the provider and returns the item count. Albums must be loaded
	 * before audio rows, because addFolderAlbum only attaches items to albums already present.
	 */
	public int initContentDB()
	{
		int nDuration=0;
		int nAlbumID=-1;
		int nTrackNo=-1;

		// Each list is emptied by removing its own contents, so earlier AlbumInfo and FolderInfo
		// objects are dropped rather than reused.
		allContentPath.removeAll(allContentPath);
        mAllFolder.removeAll(mAllFolder);
        mAllAlbumFolder.removeAll(mAllAlbumFolder);        
		// init Album Infromation
		{
			final String[] columns = new String[] {
					MediaStore.Audio.Albums._ID,
					MediaStore.Audio.Albums.ALBUM,
					MediaStore.Audio.Albums.ARTIST,
					MediaStore.Audio.Albums.NUMBER_OF_SONGS
					};
	        
			Cursor audioCursor = cTxt.getContentResolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, columns, null, null, "album ASC"); 

			// A null cursor leaves the album list empty, and audio items then join folders only.
			if( audioCursor != null )
			{
				audioCursor.moveToFirst();
				while( audioCursor.isAfterLast() == false )
				{
					AlbumInfo ai = new AlbumInfo();
					ai._id = audioCursor.getInt(0);
					ai.name = audioCursor.getString(1);
					ai.artist = audioCursor.getString(2);
					ai.songnum = audioCursor.getInt(3);
					mAllAlbumFolder.add(ai);
					audioCursor.moveToNext();
				}
				audioCursor.close();
			}
		}

		{	
			final String[] columns = new String[] {
					MediaStore.Audio.Media.TITLE,
					MediaStore.Audio.Media.DATA,
					MediaStore.Audio.Media.DURATION,
					MediaStore.Audio.Media.DISPLAY_NAME,
					MediaStore.Audio.Media.ALBUM_ID,
					MediaStore.Audio.Media.TRACK
					};
			Cursor audioCursor = cTxt.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, columns, null, null, null); 

			if( audioCursor != null )
			{
				audioCursor.moveToFirst();
				while( audioCursor.isAfterLast() == false )
				{
					// Rows without a file path are skipped, since folder grouping and every path
					// lookup depend on it.
					if( audioCursor.getString(1) != null )
					{
						try
						{
							nDuration = audioCursor.getInt(2);
						}
						catch( NumberFormatException e )
						{
							e.printStackTrace();
							nDuration = 0;
						}
						try
						{
							nAlbumID   = audioCursor.getInt(4);
							nTrackNo   = audioCursor.getInt(5);
						}
						catch( NumberFormatException e )
						{
							e.printStackTrace();
							nAlbumID = -1;
						}

		    			// For audio, ContentInfo._id carries the album id, which is what
		    			// addFolderAlbum and getBitmapImage use.
		    			ContentInfo ci = new ContentInfo(nAlbumID,audioCursor.getString(0),audioCursor.getString(3),audioCursor.getString(1),nDuration,nTrackNo,true);
						addFolder(ci);
						addFolderAlbum(ci);
		    			allContentPath.add(ci);
					}
					audioCursor.moveToNext();
				}
				audioCursor.close();
			}
			
			// Items reach each album in provider order, so every album is sorted by track once all
			// rows are in.
			for( AlbumInfo ai : mAllAlbumFolder )
				Collections.sort(ai.mItems,myTrackComparator);
		}

		{
			final String[] videoColumns = new String[] {
									MediaStore.Video.Media._ID,
							        MediaStore.Video.Media.TITLE,
							        MediaStore.Video.Media.DATA,
							        MediaStore.Video.Media.DURATION,
								 	MediaStore.Video.Media.DISPLAY_NAME,
									 };
		 	
	        Cursor videoCursor = cTxt.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,videoColumns, null, null ,null);

	        if( videoCursor != null )
	        {
		        videoCursor.moveToFirst();
		        while( videoCursor.isAfterLast() == false )
		        {
		        	if( videoCursor.getString(2) != null )
		        	{
		        		try
		    			{
		        			nDuration = Integer.parseInt(videoCursor.getString(3));
		        			// For video, the row's own _id goes into ContentInfo._id; videos are
		        			// filed into folders but never into albums.
		        			nAlbumID = Integer.parseInt(videoCursor.getString(0));
		    			}
		    			catch( NumberFormatException e )
		    			{
		    				e.printStackTrace();
		    				nAlbumID = -1;
		    				nDuration = 0;
		    			}

						ContentInfo ci = new ContentInfo(nAlbumID,videoCursor.getString(1),videoCursor.getString(4),videoCursor.getString(2),nDuration,-1,false);
			    		addFolder(ci);
		        		allContentPath.add(ci);
		        	}
	        	
		        	videoCursor.moveToNext();
		        }
	        
		        videoCursor.close();
	        }
		}
		
		// Sorts with ContentInfo.compareTo: videos first, then by title or file name according to
		// bTagTitle.
		Collections.sort(allContentPath);
					
		return allContentPath.size();
	}

	
	/**
	 * Linear scan with an exact, case-sensitive path match; returns the first hit or null.
	 */
	public ContentInfo getContent(String filePath)
	{
		for( ContentInfo ci : allContentPath )
		{
			if( ci.path.equals(filePath) )
				return ci;
		}
		return null;
	}
	
	
	/**
	 * Indexes one file by exact path, checking both the audio and video tables. A row is added
	 * only if no item already has that path. Audio items are also filed into their folder and
	 * album. The flat list is not re-sorted here, so new items stay at the end until the next
	 * sort.
	 */
	public void addContent(String path)
	{
		LOGE("addContent path:"+path);
		int nDuration=0;
		int nAlbumID=-1;
		int nTrackNo=-1;

		{
			String where = "_data" + "=?";
			
			final String[] columns = new String[] {
    			 MediaStore.Audio.Media.TITLE,
    			 MediaStore.Audio.Media.DATA,
    			 MediaStore.Audio.Media.DURATION,
    			 MediaStore.Audio.Media.DISPLAY_NAME,
    			 MediaStore.Audio.Media.ALBUM_ID,
    			 MediaStore.Audio.Media.TRACK
   			    };
			Cursor audioCursor = cTxt.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, columns, where, new String[] { path }, null); 
			audioCursor.moveToFirst();
			
			if( audioCursor != null )
			{
				audioCursor.moveToFirst();
				while( audioCursor.isAfterLast() == false )
				{
					if( audioCursor.getString(1) != null )
					{
						try
						{
							nDuration = audioCursor.getInt(2);
						}
						catch( NumberFormatException e )
						{
							e.printStackTrace();
							nDuration = 0;
						}
						try
						{
							nAlbumID   = audioCursor.getInt(4);
							nTrackNo   = audioCursor.getInt(5);
						}
						catch( NumberFormatException e )
						{
							e.printStackTrace();
							nAlbumID = -1;
						}	
		    			ContentInfo ci = new ContentInfo(nAlbumID,audioCursor.getString(0),audioCursor.getString(3),audioCursor.getString(1),nDuration,nTrackNo,true);
	
		    			// Duplicate check by exact path, so a file indexed earlier is neither
		    			// added again nor refiled.
		    			boolean bFound = false;
		    			for( ContentInfo cii : allContentPath )
		    			{			
		    				if( cii.path.equals(path) )
		    				{
		    					LOGE("addContent FOUND bFound:");
		    					bFound = true;
		    					break;
		    				}
		    			}
	
		    			if( !bFound )
		    			{
		    				addFolder(ci);
		    				allContentPath.add(ci);
		    				
		    				// ci._id holds the album id here, so this query fetches only that
		    				// album's row.
		    				int id = ci._id;
		    				where = MediaStore.Audio.Albums._ID + "=" + id;
		    				final String[] columns2 = new String[] {
		    					MediaStore.Audio.Albums._ID,
		    					MediaStore.Audio.Albums.ALBUM,
		    					MediaStore.Audio.Albums.ARTIST,
		    					MediaStore.Audio.Albums.NUMBER_OF_SONGS
		    					};

		    				Cursor audioCursor2 = cTxt.getContentResolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, columns2, where, null, null); 
		    				LOGE("addContent Albums getCount:"+audioCursor2.getCount());

		    				if( audioCursor2 != null )
		    				{
		    					audioCursor2.moveToFirst();
		    					while( audioCursor2.isAfterLast() == false )
		    					{
		    						AlbumInfo ai = new AlbumInfo();
		    						ai._id = audioCursor2.getInt(0);
		    						ai.name = audioCursor2.getString(1);
		    						ai.artist = audioCursor2.getString(2);
		    						ai.songnum = audioCursor2.getInt(3);
		    						LOGE("addContent ai.songnum:"+ai.songnum);

		    						// add Album
		    						if( ai.songnum == 1 )
		    						{
		    							ai.mItems.add(ci);
		    							mAllAlbumFolder.add(ai);
		    						}
		    						else
		    						{
		    							Iterator it2 = mAllAlbumFolder.iterator();
		    							AlbumInfo aii;
		    							while( it2.hasNext() )
		    							{
		    								aii = (AlbumInfo) it2.next();
		    								if( aii._id == ai._id )
		    								{
		    									LOGE("addContent add to existing Album");
		    									aii.mItems.add(ci);
		    									aii.songnum = ai.songnum;
		    									break;
		    								}
		    							}
		    						}
		    						audioCursor2.moveToNext();
		    					}
		    				}
		    				audioCursor2.close();
		    			}

					}
					audioCursor.moveToNext();
				}
			}
			
			audioCursor.close();
		}

		{	
			String where = "_data" + "=?";
			
			final String[] videoColumns = new String[] {
									MediaStore.Video.Media._ID,
									MediaStore.Video.Media.TITLE,
									MediaStore.Video.Media.DATA,
									MediaStore.Video.Media.DURATION,
									MediaStore.Video.Media.DISPLAY_NAME,
									 };
		 	
	        Cursor videoCursor = cTxt.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,videoColumns, where, new String[] { path } ,null);

	        videoCursor.moveToFirst();
	        while( videoCursor.isAfterLast() == false )
	        {
	        	if( videoCursor.getString(2) != null )
	        	{
	        		try
	    			{
	        			nDuration = Integer.parseInt(videoCursor.getString(3));
	        			nAlbumID = Integer.parseInt(videoCursor.getString(0));
	    			}
	    			catch( NumberFormatException e )
	    			{
	    				e.printStackTrace();
	    				nAlbumID = -1;
	    				nDuration = 0;
	    			}

					ContentInfo ci = new ContentInfo(nAlbumID,videoCursor.getString(1),videoCursor.getString(4),videoCursor.getString(2),nDuration,-1,false);

	    			boolean bFound = false;
	    			for( ContentInfo cii : allContentPath )
	    			{
	    				if( cii.path.equals(path) )
	    				{
	    					bFound = true;
	    					break;
	    				}
	    			}

	    			if( !bFound )
	    			{
	    				addFolder(ci);
	    				allContentPath.add(ci);
	    			}

	        	}
	        	
	        	videoCursor.moveToNext();
	        }
	        
	        videoCursor.close();
		}
	}
	
    /**
     * Finds the audio row for an exact path and decodes its album art as a dirc-by-dirc square.
     * Returns null when the path is not in the audio table or the art fails to load, since null is
     * passed on as the default.
     */
    public static Bitmap getBitmapImage( ContentResolver cr, String path, int dirc )
    {
    	Bitmap fbm = null;
    	
    	final String columns[] = new String[] {
    			 MediaStore.Audio.Media.TITLE,
    			 MediaStore.Audio.Media.DATA,
    			 MediaStore.Audio.Media.DURATION,
    			 MediaStore.Audio.Media.DISPLAY_NAME,
    			 MediaStore.Audio.Media.ALBUM_ID,
    			 MediaStore.Audio.Media.TRACK
   			    };
        String where = android.provider.MediaStore.Audio.Media.DATA+"=?";

        Cursor audioCursorNew = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, columns, where, new String[] { path }, null);
		        	
    	if( audioCursorNew.moveToFirst() == true )
    	{
    		fbm = getBitmapImage( cr, audioCursorNew.getInt(4), dirc, dirc, null );
    	}
    	audioCursorNew.close();
    	
    	return fbm;
    	
    }
			
    /**
     * Loads album art for nAlbumID from the provider's albumart URI, first downsampled, then
     * scaled to exactly decodeWidth by decodeHeight. Any failure returns defaultImg, and the
     * descriptor is closed in the finally block on every path.
     */
    public static Bitmap getBitmapImage( ContentResolver cr, int nAlbumID, int decodeWidth, int decodeHeight, Bitmap defaultImg )
	{
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Get the Uri of the album art
	    Uri uri = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), nAlbumID);
	    ParcelFileDescriptor pfd= null;
		Bitmap fbm = null;
        if (uri != null)
        {
            try
            {
            	// get Descriptor
            	pfd = cr.openFileDescriptor(uri, "r");
            	// read only the image bounds first
            	options.inJustDecodeBounds = true;
            	BitmapFactory.decodeFileDescriptor(pfd.getFileDescriptor(), null, options);
            	
            	// Picks a power-of-two sample size from half the source size; the scale doubles
            	// while both halves still exceed the target. For 1000x1000 art and a 100x100
            	// target, w goes 500, 250 (scale 2), 125 (scale 4), 62 (scale 8), where the loop
            	// stops, so decoding yields 125x125.
            	int scale = 1;
            	int w = options.outWidth >> 1;
            	int h = options.outHeight >> 1;

            	while ((w > decodeWidth) && (h > decodeHeight))
            	{
            		scale *= 2;
            		w >>= 1;
            		h >>= 1;
            	}
            	options.inSampleSize = scale;
            	options.inJustDecodeBounds = false;
            	fbm = BitmapFactory.decodeFileDescriptor(pfd.getFileDescriptor(), null, options);
            	if( fbm != null )
            	{
	        		// After a real decode, outWidth and outHeight hold the decoded size, so any
	        		// mismatch is scaled to the exact target and the intermediate bitmap is
	        		// recycled.
	        		if( (options.outWidth != decodeWidth) || (options.outHeight != decodeHeight) )
	        		{       	
	        			Bitmap scaledbm = Bitmap.createScaledBitmap(fbm, decodeWidth, decodeHeight, true);
	        			fbm.recycle();
	        			fbm = scaledbm;
	        		}
            	}
    			
            } 
            catch(FileNotFoundException e)
            {
            	// A missing art entry for this album ends in defaultImg.
            	if( pfd != null )
            	{
            		try
            		{
            			pfd.close();
            			return defaultImg;
            		}
            		catch(IOException x)
            		{
            		}
            	}
            	return defaultImg;
            }
            catch( Exception e )
            {
            	if( pfd != null )
            	{
            		try
            		{
            			pfd.close();
            		}
            		catch(IOException x)
            		{
            		}
            	}
            	return defaultImg;
            }
            finally
            {
            	if( pfd != null )
				{
					try 
					{
						pfd.close();
					}
					catch (IOException e)
					{
					}
				}
            }
            return fbm;
        }

		return defaultImg;
	}

   
   	/**
   	 * Creates the single store on the first call; later calls ignore ctx, so the first caller's
   	 * context is kept.
   	 */
   	public static synchronized SPContentStore getInstance(Context ctx)
	{
		if( std == null )
			std = new SPContentStore(ctx);

		return std;
	}
	
	// Logging is disabled
	static void LOGE(String szMsg)
	{
	}

	/**
	 * Groups an item by its parent directory, including the trailing separator, compared ignoring
	 * case. A new folder's name is its last segment: "/sdcard/Music/a.mp3" gives path
	 * "/sdcard/Music/". Searching for a separator before the final character then yields name
	 * "Music/", trailing separator kept.
	 */
	private void addFolder( ContentInfo ci )
	{
		boolean bNew = true;
		String path = ci.path;
		int lastSlash = ci.path.lastIndexOf(File.separator);
		lastSlash++;
		
		path = path.substring(0,lastSlash);
		Iterator it = mAllFolder.iterator();
		while( it.hasNext() )
		{
			FolderInfo fi = (FolderInfo)it.next();
			if( fi.path.equalsIgnoreCase(path) )
			{
				fi.mItems.add(ci);
				bNew = false;
				break;
			}
		}

		if( bNew )
		{		
			FolderInfo fi = new FolderInfo();
			fi.path = path;
			
			lastSlash = path.lastIndexOf(File.separator,path.length()-2);
			fi.name = path.substring(lastSlash+1);
			fi.mItems.add(ci);		
			mAllFolder.add(fi);
		}
	}
	
 
	/**
	 * Appends the item to the first album whose id equals the item's _id and returns that album,
	 * or null when none matches; it never creates an album.
	 */
	private AlbumInfo addFolderAlbum( ContentInfo ci )
	{
		Iterator it = mAllAlbumFolder.iterator();
		while( it.hasNext() )
		{
			AlbumInfo ai = (AlbumInfo)it.next();
			if( ai._id == ci._id )
			{
				ai.mItems.add(ci);
				return ai;
			}
		}
 		
		return null;
	}
	
	
    /**
     * An inner, non-static class, so compareTo reads the owning store's current bTagTitle.
     */
    public class ContentInfo implements Comparable<ContentInfo>
    {
    	public int _id;
    	public String name;
    	public String fname;
    	public String path;
    	public int duration;
    	public boolean bAudio;
    	public boolean bChecked;
    	public int track;
    	
    	public ContentInfo(int _id, String name, String fname, String path, int duration, int track, boolean bAudio)
    	{
    		this.name = name;
    		this.fname = fname;
    		this.path = path;
    		this.duration = duration;
    		this._id = _id;
    		this.bAudio = bAudio;
    		this.track = track;
    		bChecked = false;
    	}
    	
		/**
		 * Audio sorts after video; items of the same kind compare their uppercased title or file
		 * name with NaturalCompare, according to bTagTitle.
		 */
		@Override
		public int compareTo(ContentInfo another) 
		{
			if( bAudio != another.bAudio )
			{
				if( bAudio )
					return 1;
				else
					return -1;
			}
			
			if( bTagTitle )
				return NaturalCompare.compare(name.toUpperCase(),  another.name.toUpperCase());
			else
				return NaturalCompare.compare(fname.toUpperCase(),  another.fname.toUpperCase());

		}
    }

    public class AlbumInfo implements Comparable<AlbumInfo>
    {
    	public int _id;
    	public String name;
    	public String artist;
    	public int songnum;
		public ArrayList<ContentInfo> mItems = new ArrayList<ContentInfo>();
		
    	@Override
		public int compareTo(AlbumInfo another) 
		{
			// A null name on this side sorts first; the other side's name is checked only when
			// this one is set.
			if( this.name == null )
				return -1;
			else if( another.name == null )
				return 1;
			
			return NaturalCompare.compare(this.name.toUpperCase(),  another.name.toUpperCase());
		}
    }
    
    public static class FolderInfo implements Comparable<FolderInfo>
    {
    	int _id;
    	public String name;
    	public String path;
		public ArrayList<ContentInfo> mItems = new ArrayList<ContentInfo>();
		
		@Override
		public int compareTo(FolderInfo another) 
		{
			return NaturalCompare.compare(this.name.toUpperCase(),  another.name.toUpperCase());
		}
    }
}
