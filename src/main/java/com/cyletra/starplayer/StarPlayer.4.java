package com.cyletra.starplayer;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.PowerManager;
import android.os.RemoteException;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.decoder.CharsetDetector;
import com.google.android.gms.ads.AdView;
import com.mpatric.mp3agic.ID3v2;
import com.cyletra.global.DisplayManager;
import com.cyletra.global.SPDialogDetail;
import com.cyletra.global.SPGlobal;
import com.cyletra.global.SPUtil;
import com.cyletra.global.Study;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class StarPlayer extends Activity {

	SharedPreferences prefs;
	PowerManager.WakeLock wl;
	
	boolean bSDSuccess = true;
	private AdView adView = null;
	
	int Language  = 0;
	boolean cfgTouchMode = false;
	boolean cfgStickShadow = false;
	boolean cfgWaveDisp = false;
    int  nSilenceIdx    = 1;

    DisplayManager mDispIf = new DisplayManager();
    
	TextView studyName;

	ImageButton playBtnView = null;
	
	TextView  textPadLyrics;
	ImageView textPadImg;
	ImageButton textPadBtn; 
	
	int fontSizeIdx;
	int txtDec;
	
	AudioInfo mpp = null;
	int nPlayPos = 0;
	private String lyricsMem;
	
	boolean bTextByUser = false;
	
	ArrayList<DBHistory>  aDBHistory = new ArrayList<DBHistory>();
	ArrayList<DBFHistory> aDBFHistory = new ArrayList<DBFHistory>();

	private IStarPlayerSvc iSPSvc = null;
	private Study stdy = Study.getInstance();

	/**
	 * One resume point read from starpos. Column 0 is the key, 1 the play seconds, 2 the study and
	 * 3 the song. An id is set to -1 when its row is missing.
	 */
	class DBHistory {
		int key;
		int stardy;
		int mp3;
		int nPlaySec;

		String stardyName;
		String mp3Name;
		String szPlaySec;
	}
	
	class DBFHistory {
		int key;
		int stardy;
		int mp3;
		long time;
		String name;
		DBFHistory(int key, int stardy, int mp3, long time, String name) {
			this.key   = key;
			this.stardy= stardy;
			this.mp3   = mp3;
			this.time  = time;
			this.name  = name;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		if(requestCode == 1) {
			
			if(resultCode == RESULT_OK) {
				// -1 marks a missing extra. A missing song id means start or resume the study.
				int stardyId = data.getIntExtra("stardyId",  -1);
				int startMp3Id = data.getIntExtra("startMp3Id", -1);
				LOGE("onActivityResult stardyId:" + stardyId + " startMp3Id:" + startMp3Id);
				SQLiteDatabase db = openOrCreateDatabase("stardylist.db", MODE_PRIVATE, null);
				Cursor       rows = db.query("stardyname", null, "id=" + stardyId, null, null, null, null);
				
				rows.moveToFirst();
				
				int startPlayTime = 0;
				int bResumeVal = 0;
				int strtSongId = -1;
				
				try {
					studyName.setText(rows.getString(1));
					if(startMp3Id == -1) {	// START OR RESUME
						bResumeVal = 0;
						strtSongId = Integer.parseInt(rows.getString(3));
						startPlayTime = Integer.parseInt(rows.getString(4));
					}
					else {	// START FROM GIVEN SONG
						bResumeVal = 1;
						strtSongId = startMp3Id;
					}
				}
				catch(NumberFormatException nfe) {
					strtSongId = -1;
				}
				
				rows.close();
				
				// Re-selecting the running study never passes a start time. A plain start or
				// resume also passes song -1 instead of the stored resume song; an explicit song
				// choice keeps its id.
				if(stdy.getRowId() == stardyId) {	// USER SELECT CURRENT
					if(bResumeVal == 0)	// START or RESUME
						strtSongId = -1;
					
					startPlayTime = 0;	// DON'T CARE
				}
				else {	// USER SELECT NEW
					if(stdy.getCurState() != 0) {
						if(stdy.getCurState() == 3) {
							ContentValues val = new ContentValues();
							val.put("stdycfg1", -1);
							val.put("stdycfg2", 0);
							
							db.update("stardyname", val, "id="+stdy.getRowId(), null);
						}
						else {
							// Counts the study as finished when the last song is current and the
							// saved position is within 5000 ms of its end, e.g. 180000 ms long and
							// position 175000 or later. A finished study has its resume point
							// cleared to song -1 at 0 ms; otherwise the current song id and
							// position are saved so it can resume later.
							if(stdy.getCurSongIndex() == (stdy.getSongCount()-1) && (nPlayPos+5000) >= stdy.getPlayTime()) {	// FINISHED FINAL SONG
								ContentValues val = new ContentValues();
								val.put("stdycfg1", -1);
								val.put("stdycfg2", 0);
								
								db.update("stardyname", val, "id="+stdy.getRowId(), null);
							}
							else {	// CONTINUE
								ContentValues val = new ContentValues();
								val.put("stdycfg1", stdy.getSongId(stdy.getCurSongIndex()));
								val.put("stdycfg2", nPlayPos);
								
								db.update("stardyname", val, "id="+stdy.getRowId(), null);
							}
						}
					}
				}
				
				db.close();

				newPlayCmd(stardyId, strtSongId, startPlayTime, 0);

				if(SPGlobal.aSKIN[stdy.getSkinId()].bLand)
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				else
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					
				setTheme(SPGlobal.aSKIN[stdy.getSkinId()].theme);
			
				// Skin category 1 uses music mode controls; every other category uses listening
				// mode.
				if(SPGlobal.aSKIN[stdy.getSkinId()].category == 1)
					initMusicModeControl();
				else
					initListeningModeControl();
			}
		}
		else if(requestCode == 2) {
			if(resultCode == RESULT_OK) {
				String szFilePath = data.getStringExtra("lfile");
				LOGE("RESULT_OK FILE:" + szFilePath);
				
				bTextByUser = true;
				
				SharedPreferences.Editor ed = prefs.edit();
				// Remembers the chosen file's folder. The path is expected to contain a '/'.
				ed.putString("dirl", szFilePath.substring(0, szFilePath.lastIndexOf("/")));
				ed.commit();
				
				if(szFilePath.toUpperCase().endsWith(".JPG") || szFilePath.toUpperCase().endsWith(".PNG") || szFilePath.toUpperCase().endsWith(".GIF")) {
					WindowManager mWM = (WindowManager)StarPlayer.this.getSystemService(Context.WINDOW_SERVICE);
			        int width = mWM.getDefaultDisplay().getWidth();
			        
			        Bitmap  bImage = BitmapFactory.decodeFile(szFilePath);
 			        // Scales to the screen width and keeps the aspect ratio, e.g. a 400x300 image
 			        // on a 720 px wide screen becomes 720x540.
 			        Bitmap  bScale = Bitmap.createScaledBitmap(bImage, width, (width*bImage.getHeight())/bImage.getWidth(), false);
			        textPadImg.setImageBitmap(bScale);			        
			        textPadImg.setVisibility(View.VISIBLE);
			        
			        textPadBtn.setBackgroundResource(android.R.drawable.ic_delete);
				}
				else
					updateTextPad(szFilePath);
			}
		}
		else if(requestCode == 3) {
				LOGE("Return From Configuration");

				int lang    = prefs.getInt("slc",   1);
				int fontIdx = prefs.getInt("font",  1);
				int tdec    = prefs.getInt("tdec",  1);
				boolean bWaveDisp = prefs.getBoolean("dblock", false);
				
				int dbSkin = prefs.getInt("stk", -1);
				
				// Only skin value 51 turns on the stick shadow.
				if(dbSkin == 51)
					cfgStickShadow = true;
				else
					cfgStickShadow = false;
				
				int inDuration = prefs.getInt("ffdur", 0);
				// A fast-forward duration of 0 selects touch mode.
				if(inDuration == 0)
					cfgTouchMode = true;
				else
					cfgTouchMode = false;
				
				// Text is decoded again only when the decoder setting changed and the pad already
				// shows text.
				if(tdec != txtDec) {
					txtDec = tdec;
					
					if(textPadLyrics.getText().length() > 0)
						updateTextPadEnc();
				}
				
				if(fontSizeIdx != fontIdx) {
					fontSizeIdx = fontIdx;
					textPadLyrics.setTextSize(TypedValue.COMPLEX_UNIT_SP, SPGlobal.CFG_TEXT_SIZE[fontSizeIdx]);
				}
				
				try {
					// The silence setting is sent on every return from configuration. The wave
					// setting below is sent only when it changed.
					iSPSvc.SetCommand(10010, nSilenceIdx, null);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
					
				if(bWaveDisp != cfgWaveDisp) {
					cfgWaveDisp = bWaveDisp;
					
					try {
						iSPSvc.SetCommand(1090, cfgWaveDisp ? 1 : 0, null);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
		}
	}
	
		
	@Override
	protected void onDestroy() {
		// Marks the UI gone before the service is told, whether or not the command can be sent.
		stdy.setUiAlive(false);
		
		if(bSDSuccess && (iSPSvc != null)) {
			try {
				iSPSvc.SetCommand(100001, 0, null);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		
		if(adView != null)
			adView.destroy();
		
		adView = null;
		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		LOGE("onPause");
		
		mDispIf.setUIActive(false);
		
		if(iSPSvc != null) {
			try {
				// Wave display is switched off while the screen is not shown.
				iSPSvc.SetCommand(1090, 0, null);
			} catch (RemoteException e) { e.printStackTrace(); }
		}
		
		if(bSDSuccess) {
			// Mirrors the bindService call in onResume; both depend on bSDSuccess.
			unbindService(con);
			
			// The preference is read again here, so the release matches the acquire in onResume
			// only while "lcd" is unchanged between the two.
			int val = prefs.getInt("lcd", 0);
			
			switch(val) {
			case 0: break;	// SYSTEM
			case 1: wl.release(); break;
			case 2:	wl.release();
					WindowManager.LayoutParams attr = getWindow().getAttributes();
					// A negative brightness hands control back to the system setting.
					attr.screenBrightness = -1;
					getWindow().setAttributes(attr);
					break;
			}
		}
		
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		mDispIf.setUIActive(true);

		if(playBtnView != null)
			playBtnView.requestFocus();

		// Refreshes only when the service is already connected from an earlier bind.
		if(iSPSvc != null)
			mDispIf.refreshScreen(0);
		
		if(bSDSuccess) {
			if(SPGlobal.aSKIN[stdy.getSkinId()].bLand)
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			else
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
			Intent svcIntent = new Intent("com.cyletra.starplayer.STARPLAYERSVC");
			svcIntent.setPackage("com.cyletra.starplayer");
			
			bindService(svcIntent, con, BIND_AUTO_CREATE);
			
			int val = prefs.getInt("lcd", 0);
			
			switch(val) {
			case 0: break;	// SYSTEM
			case 1: wl.acquire(); break;
			case 2:	wl.acquire();	// 1%
					WindowManager.LayoutParams attr = getWindow().getAttributes();
					// Forces the window to 1% brightness while the wake lock is held.
					attr.screenBrightness = (float)0.01;
					getWindow().setAttributes(attr);
					break;
			}
		}
		
		super.onResume();
	}

	private String getLyricsFromMP3(String szFileName) {
        AudioInfo aInfo = null;

        if (szFileName.toUpperCase().endsWith(".MP3")) {
			String szLyrics = null;
			byte[] bLyric = null;
			
			try {
				aInfo = new AudioInfo(szFileName, true);
				bLyric = aInfo.getId3v2Tag().getLyricBin();
				if (bLyric != null) {
					// Decoder index 0 means auto-detect. The ID3v2 text encoding byte (0 to 3)
					// picks the charset hint, and any other value keeps "unicode". A nonzero index
					// selects an entry of cfg_txt_dec directly.
					if (txtDec == 0) {
						String szEnc = "unicode";
						
						switch (aInfo.getId3v2Tag().getEnc()) {
						case 0: szEnc = "ISO-8859-1";	break;
						case 1: szEnc = "UTF-16";		break;
						case 2: szEnc = "UTF-16BE";		break;
						case 3: szEnc = "UTF-8";		break;
						}
						
						CharsetDetector cd = new CharsetDetector();
						cd.setText(bLyric);
						szLyrics = cd.getString(bLyric, szEnc);
					}
					else {
						String[] szArrEnc = getResources().getStringArray(R.array.cfg_txt_dec);
						szLyrics = new String(bLyric, szArrEnc[txtDec]);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
	    	
        	// Returns null for an MP3 without lyrics or one that fails to parse. Non-MP3 names
        	// also give null.
        	return szLyrics;
		}
        
		return null;
	}
	
	private void updateTextPad(String szFileName) {
		// Keeps the path so updateTextPadEnc can decode it again. A null path clears the pad.
		lyricsMem = szFileName;
		
		LOGE("updateTextPad Dec:" + txtDec + " path:" + szFileName);
		
		if (szFileName == null) {
			textPadLyrics.setText("");
			return;
		}

        boolean bMP3File = false;

        if (szFileName.toUpperCase().endsWith(".MP3"))
			bMP3File = true;
        
		if(bMP3File == true) {
			AudioInfo aInfo = null;
			String szLyrics = null;
			byte[] bLyric = null;
			
			try {
				aInfo = new AudioInfo(szFileName, true);
				bLyric = aInfo.getId3v2Tag().getLyricBin();
				if (bLyric != null) {
					if (txtDec == 0) {
						String szEnc = "unicode";
						
						switch (aInfo.getId3v2Tag().getEnc()) {
						case 0: szEnc = "ISO-8859-1";	break;
						case 1: szEnc = "UTF-16";		break;
						case 2: szEnc = "UTF-16BE";		break;
						case 3: szEnc = "UTF-8";		break;
						}
						
						CharsetDetector cd = new CharsetDetector();
						cd.setText(bLyric);
						szLyrics = cd.getString(bLyric, szEnc);
					}
					else {
						String[] szArrEnc = getResources().getStringArray(R.array.cfg_txt_dec);
						szLyrics = new String(bLyric, szArrEnc[txtDec]);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			if(szLyrics == null) {
				// "No lyrics" is shown only for a file the user picked. Automatic loads just leave
				// the pad blank.
				if(bTextByUser) {
					textPadLyrics.setText(R.string.no_lyrics);
					textPadBtn.setBackgroundResource(android.R.drawable.ic_delete);
				}
				else
					textPadLyrics.setText("");
			}
			else {
				textPadLyrics.setText(szLyrics);
				textPadBtn.setBackgroundResource(android.R.drawable.ic_delete);
			}
		}
		else {
			StringBuffer bufLyrics = new StringBuffer();
			
			try {
				File f = new File(szFileName);
				FileInputStream fis = new FileInputStream(f);
				
				if (txtDec == 0) {
					// For auto-detect on plain text files, the UI language chooses the charset
					// hint given to the detector.
					String szEnc = "UTF-8";
					
					switch(Language) {
					case 0:	break;
					case 1:	szEnc = "EUC-KR"; break;
					case 2: szEnc = "EUCJIS"; break;
					case 3: szEnc = "Big5"; break;
					}
					
					BufferedInputStream bis = new BufferedInputStream(fis); 
					CharsetDetector cd = new CharsetDetector();
					cd.setText(bis);
					BufferedReader in = new BufferedReader(cd.getReader(bis, szEnc));
					String line = null;
											
					while((line = in.readLine()) != null) {
						bufLyrics.append(line + "\n");
					}
					
					in.close();
				}
				else {
					String[] szArrEnc = getResources().getStringArray(R.array.cfg_txt_dec);
					InputStreamReader isr = new InputStreamReader(fis, szArrEnc[txtDec]);
					BufferedReader in = new BufferedReader(isr);
					String line = null;
											
					while((line = in.readLine()) != null) {
						bufLyrics.append(line + "\n");
					}

					in.close();
					isr.close();
				}
				
				fis.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
										
			textPadLyrics.setText(bufLyrics);
			textPadBtn.setBackgroundResource(android.R.drawable.ic_delete);
		}
		
		textPadLyrics.setTextSize(TypedValue.COMPLEX_UNIT_SP, SPGlobal.CFG_TEXT_SIZE[fontSizeIdx]);
	}
	
	private void updateTextPadEnc() {
		updateTextPad(lyricsMem);
	}
	
	private ArrayList<File> listAllFiles(File directory) {
		File[] entries = directory.listFiles();
		ArrayList<File> files = new ArrayList<File>();
		
		// unreadable directory
		if (entries == null)
			return files;
		
		for (int j = 0; j < entries.length; j++) {
		    File entry = entries[j];
		    
		    if (entry.isDirectory()) {
		        // Recurses into every subdirectory, so depth follows the folder tree.
		        ArrayList<File> deeperList = listAllFiles(entries[j]);
		        for (int nCount = 0; nCount < deeperList.size(); nCount++)
		        	files.add((File)(deeperList.get(nCount)));
		    }
		    else {
		    	// Matches any name ending in "MP3" in any case, with or without a dot before it.
		    	if (entry.getName().toUpperCase().endsWith("MP3"))
		    		files.add(entry);
		    }
		}
		
		return files;
	}
	
	private void genHistoryList() {
		LOGE("genHistoryList:");
		
		try {
			iSPSvc.SetCommand(1070, 0, null);
		} catch (RemoteException e2) {
			e2.printStackTrace();
		}
		
		DBHistory  nDB = null;
		Cursor rowsPos = null;
		Cursor rowsSongs = null;
		ArrayList<Integer> arrPosId = new ArrayList<Integer>();
		
		SQLiteDatabase db = openOrCreateDatabase("stardylist.db", MODE_PRIVATE, null);
		rowsPos = db.query("starpos", null, null, null, null, null, "id desc");
		rowsPos.moveToFirst();
		LOGE("HISTORY_TABLE cnt:" + rowsPos.getCount());
		
		aDBHistory.removeAll(aDBHistory);
		
		rowsPos.moveToFirst();
		
		boolean bUndetermined = false;
		
		for(int i=0 ; i<rowsPos.getCount() ; i++) {
			nDB = new DBHistory();

			if(bUndetermined == true) {
				int iPos = Integer.parseInt(rowsPos.getString(0)); 
				arrPosId.add(iPos);
				rowsPos.moveToNext();
				continue;
			}

			nDB.key = rowsPos.getInt(0);
			nDB.stardy = rowsPos.getInt(2);
			nDB.mp3 = rowsPos.getInt(3);
			nDB.nPlaySec = rowsPos.getInt(1);
			
			rowsSongs = db.query("stardyname", null, "id=" + nDB.stardy, null, null, null, null);
			rowsSongs.moveToFirst();
			
			if(rowsSongs.getCount() == 0) {
				nDB.stardy = -1;
				rowsSongs.close();
				rowsPos.moveToNext();
				continue;
			}
			
			if(rowsSongs.getString(1).startsWith("_F@"))
				nDB.stardyName = SPGlobal.getDirStudyName(rowsSongs.getString(1));
			else if(rowsSongs.getString(1).startsWith("_A@"))
				nDB.stardyName = SPGlobal.getAlbumStudyName(rowsSongs.getString(1));
			else
				nDB.stardyName = rowsSongs.getString(1);
			
			rowsSongs.close();

			rowsSongs = db.query("mp3path", null, "id=" + nDB.mp3, null, null, null, null);
			rowsSongs.moveToFirst();
			
			if(rowsSongs.getCount() == 0) {
				nDB.mp3 = -1;
				rowsSongs.close();
				rowsPos.moveToNext();
				continue;
			}
			
			nDB.mp3Name = rowsSongs.getString(1);
			rowsSongs.close();
			
			nDB.szPlaySec = SPUtil.getMMSS(nDB.nPlaySec);
			aDBHistory.add(nDB);
			
			LOGE("[" + i + "][2]" + "stardy:" + nDB.stardyName
					+ " song:" + nDB.mp3Name + " sec:" + nDB.szPlaySec);
			
			// Only history rows that resolve to both a study and a song count toward the 100 cap.
			// Once the cap is reached, the remaining rows only have their ids gathered into
			// arrPosId.
			if(aDBHistory.size() > 99) {
				bUndetermined = true;
			}
			
			rowsPos.moveToNext();
		}
		
		rowsPos.close();

		// Reorders the list by song id, then by play seconds ascending. This replaces the
		// newest-first order of the query.
		Collections.sort(aDBHistory, new Comparator<DBHistory>() {
								@Override
								public int compare(DBHistory lhs, DBHistory rhs) {
									if(lhs.mp3 == rhs.mp3)
										return (lhs.nPlaySec - rhs.nPlaySec);
									else
										return (lhs.mp3 - rhs.mp3);
								}
							});
		
		rowsSongs = db.query("filehistory", null, null, null, null, null, "time desc");
		rowsSongs.moveToFirst();
		
		aDBFHistory.removeAll(aDBFHistory);
		
		int nHistCnt = rowsSongs.getCount();
		// File history is capped at the 99 newest entries.
		if(nHistCnt > 99)
			nHistCnt = 99;
		
		for(int i=0 ; i<nHistCnt ; i++) {
			int val = Integer.parseInt(rowsSongs.getString(2)); 
			Cursor rowsHist = db.query("mp3path", null, "id="+val, null, null, null, null);
			
			// A file history entry whose song row has gone is kept, with song id -1. Columns read
			// are 0 key, 1 study, 2 song, 3 time and 5 name.
			if(rowsHist.getCount() <= 0)
				aDBFHistory.add(new DBFHistory(Integer.parseInt(rowsSongs.getString(0)),
                        Integer.parseInt(rowsSongs.getString(1)),
                        -1,
                        Long.parseLong(rowsSongs.getString(3)),
                        rowsSongs.getString(5)));
			else
				aDBFHistory.add(new DBFHistory(Integer.parseInt(rowsSongs.getString(0)),
						                       Integer.parseInt(rowsSongs.getString(1)),
						                       Integer.parseInt(rowsSongs.getString(2)),
						                       Long.parseLong(rowsSongs.getString(3)),
						                       rowsSongs.getString(5)));
			
			rowsHist.close();
			rowsSongs.moveToNext();
		}
		
		rowsSongs.close();
		db.close();
	}

	private void showSongInfo(String mp3, String title, int time) {
		if(mp3 == null)
			return;
		
		File f = new File(mp3);
		int fsize = (int)f.length();
		
		// time is in milliseconds, e.g. 185000 becomes 185 s and shows as 03:05.
		time = time/1000;
		int min = time / 60;
		int sec = time % 60;
		
		byte[] lyricBin = null;
		String szInfo = null;
		byte[] albumImg = null;
		
		// Lyrics and album art come only from the already loaded tag. Without it, the dialog gets
		// null for both.
		if(mpp != null) {
			try {
				ID3v2 id3v2Tag = mpp.getId3v2Tag();
				
				lyricBin = id3v2Tag.getLyricBin();
				if (lyricBin != null) {
					if (txtDec == 0) {
						String szEnc = "unicode";
						
						switch (mpp.getId3v2Tag().getEnc()) {
						case 0: szEnc = "ISO-8859-1";	break;
						case 1: szEnc = "UTF-16";		break;
						case 2: szEnc = "UTF-16BE";		break;
						case 3: szEnc = "UTF-8";		break;
						}
						
						CharsetDetector cd = new CharsetDetector();
						cd.setText(lyricBin);
						szInfo = cd.getString(lyricBin, szEnc);
					}
					else {
						String[] szArrEnc = getResources().getStringArray(R.array.cfg_txt_dec);
						szInfo = new String(lyricBin, szArrEnc[txtDec]);
					}
				}
				
				albumImg = id3v2Tag.getAlbumImage();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		SPDialogDetail dialog = new SPDialogDetail(this,
				                                   title,
				                                   f.getName(),
				                                   mp3,
				                                   (fsize/1000)+"KB",
				                                   String.format("%02d:%02d", min, sec),
				                                   albumImg,
				                                   szInfo);
		dialog.show();
	}
}
