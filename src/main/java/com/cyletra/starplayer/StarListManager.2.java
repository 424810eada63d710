package com.cyletra.starplayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.view.ContextThemeWrapper;

import com.decoder.CharsetDetector;
import com.mpatric.mp3agic.ID3v2;
import com.cyletra.global.NaturalCompare;
import com.cyletra.global.SPContentStore;
import com.cyletra.global.SPDialogDetail;
import com.cyletra.global.SPUtil;

import java.io.File;
import java.util.ArrayList;

public class StarListManager extends Activity {
	SQLiteDatabase mDatabase = null;
	SharedPreferences prefs;
	int cfgTxtDecode = 0;
	
	ArrayList<DBInfo> totalDbInfo = new ArrayList<DBInfo>();
	ArrayList<VInfo> vLstInfo = new ArrayList<VInfo>();

	// content parser
	SPContentStore allContent = SPContentStore.getInstance(this);

	StarListAdapter adapterStarList = null;

	GrGuiInfo grGuiInfo = new GrGuiInfo(); // stardyname id => expended mark

	/**
	 * Ordering is by upper-cased file name under NaturalCompare, so case never affects order; id
	 * and filePath are not compared.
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
			String me = fileName.toUpperCase();
			String he = another.fileName.toUpperCase();
			return NaturalCompare.compare(me, he);
		}
	}

	/**
	 * Rebuilds vLstInfo from totalDbInfo. Each group adds one header row; an expanded group also
	 * adds its members and then an "add new song" row with id -1. The adapter is notified only
	 * after the whole list is rebuilt.
	 */
	private void genVInfo() {

		// Passing the list to its own removeAll empties it.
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
		Log.i("StarListManager", "genVInfo num:" + vLstInfo.size());

		if (adapterStarList != null)
			adapterStarList.notifyDataSetChanged();
	}

	/**
	 * Looks up one mp3path row by id. Columns 1, 2 and 3 are read as title, path and duration in
	 * milliseconds. With no match, no dialog is shown.
	 */
	void buildDetail(int index) {
		String title;
		String path;
		int duration;
		String fileName;
		int fileSize;
		Cursor c;

		c = mDatabase.query("mp3path", null, "id=" + index, null, null, null,
				null);
		if (0 == c.getCount()) {

			return;
		} else {
			c.moveToFirst();
			title = c.getString(1);
			path = c.getString(2);
			duration = Integer.parseInt(c.getString(3));
			// The text after the last '/' becomes the file name, e.g. "/music/a/b.mp3" gives
			// "b.mp3"; a path with no '/' is used whole.
			fileName = path.substring(path.lastIndexOf('/') + 1);
			c.close();

			Log.i("StarListManager", "Detail path:" + path + " Decoding:" + cfgTxtDecode);

			if (path.length() == 0)
				return;

			// The byte size is cast to int and later shown as size / 1000, e.g. 2,500,000 bytes
			// shows as "2500KB".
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
						// Setting 0 decodes by the encoding byte of the ID3v2 tag (0 to 3). Any
						// other byte keeps "unicode". Other settings index R.array.cfg_txt_dec and
						// use that entry as the charset name.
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
			// For example, 125000 ms gives "02:05". Minutes are not capped, so 6,000,000 ms gives
			// "100:00".
			int min = (duration / 1000) / 60;
			int sec = (duration / 1000) % 60;

			String mDuration = String.format("%02d:%02d", min, sec);

			SPDialogDetail dg = new SPDialogDetail(StarListManager.this, title,
					fileName, path, fileSize / 1000 + "KB", mDuration, bImage,
					source);
			dg.show();

		}
	}

	/**
	 * Same dialog as the id-based overload, but title, path and duration come from the caller
	 * instead of the database.
	 */
	void buildDetail(String title, String path, int duration) {
		String fileName;
		int fileSize;

		fileName = path.substring(path.lastIndexOf('/') + 1);

		Log.i("StarListManager", "Detail path:" + path + " Decoding:" + cfgTxtDecode);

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

		String mDuration = String.format("%02d:%02d", min, sec);

		SPDialogDetail dg = new SPDialogDetail(StarListManager.this, title,
				fileName, path, fileSize / 1000 + "KB", mDuration, bImage,
				source);
		dg.show();

	}

	/**
	 * Collects media files under parentDir whose absolute path matches no allContent entry,
	 * ignoring case. Subfolders are searched only when needdir is true. A null listFiles result
	 * gives an empty list. Each file is checked against the whole content list in turn.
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

	private int checkFolderStudyExists(String path) {
		// Folder entries are stored under the name "_F@" plus the path, matched ignoring case. The
		// method returns the row id, or -1 when there is none.
		String target = "_F@" + path;
		LOGE("checkFolderStudyExists:" + path);
		for (int i = 0; i < totalDbInfo.size(); i++) {
			if (totalDbInfo.get(i).getName().equalsIgnoreCase(target)) {
				return totalDbInfo.get(i).getId();
			}
		}
		return -1;
	}

	private int checkAlbumStudyExists(String name) {
		// Expects the full stored name, as built by genAlbumStudyName.
		LOGE("checkAlbumStudyExists:" + name);
		for (int i = 0; i < totalDbInfo.size(); i++) {
			if (totalDbInfo.get(i).getName().equalsIgnoreCase(name)) {
				return totalDbInfo.get(i).getId();
			}
		}
		return -1;
	}

	private String genAlbumStudyName(String albumName, int albumID) {
		// For example, album 12 named "Blue" gives "_A@12_@_Blue".
		return "_A@" + albumID + "_@_" + albumName;
	}

	private void startFolderPlay(int rowId, String path) {
		int songCnt = refreshUpdateFileDir(rowId, path);

		LOGE("startFolderPlayn SongCnt:" + songCnt + " " + path);
		LOGE("startFolderPlayn rowId:" + rowId + " " + path);
		// With no songs, the stardyname row is deleted and only an alert shows. No result is set,
		// and the activity stays open.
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
		// The caller reads stardyId and startMp3Id; -1 means no particular starting track.
		intent.putExtra("stardyId", rowId);
		intent.putExtra("startMp3Id", -1);

		setResult(RESULT_OK, intent);
		finish();
	}

	private void startFolderPlayNew(int rowId, String path, String playedFile) {
		// When "ttitle" is true (the default), the title is each entry's name; otherwise it is its
		// fname.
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
			// Order values run in steps of 1000: 1000, 2000, 3000 and so on.
			values2.put("mp3order", (i + 1) * 1000);
			values2.put("stardykey", rowId);
			values2.put("mp3key", id);
			mDatabase.insert("mp3order", null, values2);
			// The start track is the first inserted row whose path equals playedFile, ignoring
			// case. It stays -1 when playedFile is null or nothing matches.
			if (startMp3ID == -1 && playedFile != null){
				if(songLst.get(i).path.equalsIgnoreCase(playedFile)){
					startMp3ID = id;
				}
			}
		}

		LOGE("startFolderPlayNew SongCnt:" + songCnt + " " + path);
		LOGE("startFolderPlayNew rowId:" + rowId + " " + path);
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
	 * Unlike the folder variant, this has no empty-list check and always uses name as the title.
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
			values2.put("mp3order", (i + 1) * 1000);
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
	 * Every given file is appended in list order, and playback always starts with startMp3Id -1.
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
			values2.put("mp3order", (i + 1) * 1000);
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
	 * Brings an existing list in line with the album. Rows whose file no longer exists are
	 * deleted, and album songs not yet listed are appended. A matching startFile row that already
	 * exists is chosen as the start.
	 */
	private void startAlbumPlay(int rowId, int albumId, String startFile) {
		int startMp3ID = -1;

		ArrayList<DirInfo> inDBMp3Lst = new ArrayList<DirInfo>();
		Cursor c;
		c = mDatabase.query("mp3path", null, "stardykey=" + rowId, null, null,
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

		DatabaseUtils.InsertHelper ih;
		ih = new DatabaseUtils.InsertHelper(mDatabase, "mp3path");
		ih.getColumnIndex("title");
		ih.getColumnIndex("path");
		ih.getColumnIndex("duration");
		ih.getColumnIndex("stardykey");
		ih.getColumnIndex("dirkey");
		// This counts the rows of the whole mp3order table, not only this list. With 7 rows, new
		// entries get orders 8000, 9000 and so on.
		int cnt = (int) DatabaseUtils.queryNumEntries(mDatabase, "mp3order");

		// If the loop throws, setTransactionSuccessful is never reached, and endTransaction then
		// discards the inserts. The deletions above are done before the transaction begins.
		mDatabase.beginTransaction();
		try {
			for (int i = 0; i < songLst.size(); ++i) {
				boolean bExist = false;
				for (int j = 0; j < inDBMp3Lst.size(); j++) {
					// A song counts as present when its path matches a surviving row, ignoring
					// case.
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
					values2.put("mp3order", 1000 * (cnt + 1));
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

	private void startFilePlay(int rowId, String startFile) {

		int startMp3ID = -1;

		// The directory keeps its trailing slash, e.g. "/music/a/b.mp3" gives "/music/a/".
		refreshUpdateFileDir(rowId,
				startFile.substring(0, startFile.lastIndexOf("/") + 1));

		Cursor c;
		c = mDatabase.query("mp3path", null, "stardykey=" + rowId, null, null,
				null, null);

		c.moveToFirst();

		while (!c.isAfterLast()) {

			String pathInfo = c.getString(2);
			// The start is the first row whose path equals startFile, ignoring case, or -1 when
			// none does.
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


}
