package com.cyletra.analyzer;

import android.text.Html;
import android.util.Log;

import com.ibm.icu.text.CharsetDetector;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * Singleton that finds a subtitle file beside a media file, parses it on a background thread into
 * mSMILst, and maps playback positions in ms to list indexes.
 */
public class SMIAnalyzer {
	static final String LOG_TAG = "SMIAnalyzer";

	private static SMIAnalyzer instance = new SMIAnalyzer();
	/** 실제 재생 위치와 등록된 위치의 차이를 보정하기 위하여 적용하는 값. mili second 기준 */
	private int mSync = 0;
	/**
	 * Widens each entry's match window by 150 ms on both sides.
	 */
	private static final int margin = 150;

	/** 마지막으로 찾은 position(ms 단위) */
	private int lastMs;
	/** 위의것과 매칭되는 어레이의 index */
	private int lastIdx;
	private boolean bCompleted = false;
	private boolean bProcessing = false;
	private volatile boolean bForceStop = false;
	private Thread analyzeThread;
	private OnSMIAnalyzeCompletionListener completionListener = null;
	String ENCODE = "UTF-8";
	String fName;

	public ArrayList<SMIContent> mSMILst = new ArrayList<SMIContent>();

	private SMIAnalyzer() {

	}

	public void initList() {
		forceStop();
		fName = null;
		mSMILst.removeAll(mSMILst);
		bCompleted = false;
		bProcessing = false;
	}

	public void init() {
		forceStop();
		fName = null;
		mSMILst.removeAll(mSMILst);
		completionListener = null;
	}

	public String getPath() {
		return fName;
	}

	/**
	 * 분석 완료 이벤트를 등록한다.
	 */
	public void setAnalyzeCompletionListener(OnSMIAnalyzeCompletionListener acl){
		completionListener = acl;
	}

	public int getSilencePosNumber() {
		return mSMILst.size();
	}

	public boolean getCompleted() {
		return bCompleted;
	}

	/**
	 * 리턴값이 양수이면 등록된 포지션보다 msec만큼 빠른 위치에서 감지. 음수이면 등록된 위치보다 늦어서 감지.
	 */
	public int getSync() {
		return mSync;
	}

	/**
	 * 값이 양수이면 등록된 포지션보다 msec만큼 빠른 위치에서 감지. 음수이면 등록된 위치보다 늦어서 감지.
	 */
	public void setSync(int sync) {
		mSync = sync;
	}


	public int getCurIndex(){
		return lastIdx;
	}
	/**
	 * Returns -1 until parsing completes. Matching starts at the previous index and walks forward
	 * or backward, so steady playback needs few steps. An entry matches when cms lies in [start -
	 * margin + mSync, end + margin + mSync]; with start 1000, end 3000 and mSync 16000 that is
	 * 16850..19150.
	 */
	public int getCurIndex (int cms) {
		if (!bCompleted ) return -1;
		if (cms == lastMs) return lastIdx;
		// A previous miss left -1, so the scan restarts from the first entry, or from the last
		// when the position moved back.
		if (lastIdx == -1) lastIdx = cms > lastMs ? 0 : mSMILst.size() - 1;

		if (cms > lastMs) {
			while (lastIdx < mSMILst.size()) {
				// The position falls before this entry's window, so it lies between captions. The
				// list must be sorted by start for this early stop to hold.
				if (cms < mSMILst.get(lastIdx).start - margin + mSync) {
					lastMs = cms;
					lastIdx = -1;
					return -1;
				} else if (cms <= mSMILst.get(lastIdx).end + margin + mSync) {
					lastMs = cms;
					return lastIdx;
				} else {
					lastIdx ++;
				}
			}

			//maybe end of file.. just return..
			lastMs = cms;
			lastIdx = -1;
			return -1;
		} else { //cms < lastMs
			while (lastIdx >= 0) {
				if (cms < mSMILst.get(lastIdx).start - margin + mSync) {
					lastIdx --;
				} else if (cms <= mSMILst.get(lastIdx).end + margin + mSync) {
					lastMs = cms;
					return lastIdx;
				} else {
					// The position falls after this entry's window, so it lies between captions.
					lastMs = cms;
					lastIdx = -1;
					return -1;
				}
			}
			//maybe end of file.. just return..
			lastMs = cms;
			lastIdx = -1;
			return -1;
		}
	}

	public boolean isCompleted() {
		return bCompleted;
	}

	/**
	 * completionListener must be set before this call. The listener is not called when no subtitle
	 * file is found; the list is left as it was. For the file already loaded, the list is kept and
	 * the listener runs on the calling thread.
	 */
	public void StartAnalyzeFile(String inputFile) {
		 String smiFile = getSMIfile(inputFile);
		 if (smiFile == null) {
			 bCompleted = true;
			 bProcessing = false;
			 fName = smiFile;
			 return;
		 }
		 if (smiFile.equalsIgnoreCase(fName)) {
			 bCompleted = true;
			 bProcessing = false;
			 fName = smiFile;
			 completionListener.onCompletion(SMIAnalyzer.getInstance());
			 return;
		 }
		forceStop();
		 mSMILst.removeAll(mSMILst);
		 lastIdx = -1;
		 lastMs = -1;	// no position asked of the new list yet
		 fName = smiFile;

		Log.e	("SMIAnalyzer", "StartAnalyzeFile inputFile:" + inputFile + " fName:" + fName);

		bCompleted = false;
		bProcessing = true;
		ENCODE = "UTF-8";
		try {
			// Only the first 4096 bytes are sampled for charset detection. If the read fails,
			// ENCODE stays UTF-8.
			byte[] bb = new byte[4096]; 
			FileInputStream fi = new FileInputStream(fName);
				fi.read(bb);
			fi.close();

			CharsetDetector csd = new CharsetDetector();
			csd.setText(bb);
			ENCODE = csd.detect().getName();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e){
			e.printStackTrace();
		}

				
		// The listener runs on this background thread. bCompleted is set first so getCurIndex
		// works inside the callback. Other extensions complete with an empty list.
		analyzeThread = new Thread() {
			public void run() {
				if (fName.toUpperCase().endsWith(".SMI") || fName.toUpperCase().endsWith(".SAMI")) {
					parseSMI(fName);
				} else if (fName.toUpperCase().endsWith(".SRT")) {
					parseSRT(fName);
				}
				bCompleted = true;
				completionListener.onCompletion(SMIAnalyzer.getInstance());
			}
		};
		analyzeThread.setPriority(Thread.NORM_PRIORITY - 1);
		analyzeThread.start();
	}
	
	/**
	 * The parse loops check bForceStop once per line. The wait lasts until the running parse has
	 * ended, then the flag is cleared again.
	 */
	private void forceStop() {
		bForceStop = true;
		if (bProcessing) {
			Log.i(LOG_TAG, "StartAnalyzeFile: Stop Cur Processing");
			try {
				analyzeThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		bForceStop = false;
	}
	
	/**
	 * Each SYNC START line opens an entry. The lines up to the next sync become the previous
	 * entry's text, and that next sync time becomes its end. The last entry gets no text or end
	 * here.
	 */
	void parseSMI(String fName) {
		Log.e	("SMIAnalyzer", "parseSMI:" + fName);

		try {
			FileInputStream fis = new FileInputStream(fName);
			DataInputStream in = new DataInputStream(fis);
			BufferedReader br = new BufferedReader(new InputStreamReader(in,
					ENCODE));
			String strLine = "";
			String prvst = "";
			// keeps the last parsed sync time if a later value cannot be parsed
			int syncMs = 0;
			int rowidx = 0;
			
			while (!bForceStop && (strLine = br.readLine()) != null) {

				if (strLine.toUpperCase().contains("SYNC START=")) {
					// Expects "=" and ">" on the same line. The value between them is the start
					// time.
					String syncText = strLine.substring(strLine.indexOf("=") + 1,
							strLine.indexOf(">")).trim();
					try {
						// An unparsable time reuses the previous one.
						syncMs = Integer.parseInt(syncText);
					} catch (Exception ne) {
						ne.printStackTrace();
					}


					mSMILst.add(new SMIContent(syncMs, ""));

					if (mSMILst.size() > 1) {
						String ct = Html.fromHtml(prvst).toString().trim();
						if (ct == null || ct.length() == 0) {
							// Captions that are empty after HTML stripping are dropped, so only
							// visible text stays in the list.
							mSMILst.remove(mSMILst.size() -2);
						} else {
							Log.e	("SMI PSR", "ct:" + ct + "!!!:");
							mSMILst.get(mSMILst.size() - 2).subTitle = ct;
							mSMILst.get(mSMILst.size() - 2).end = syncMs;
						}

						if (mSMILst.size() > 1) {

							// Parsing stops when times go backwards, keeping the list ordered by
							// start.
							if (mSMILst.get(mSMILst.size() - 2).start > syncMs) {
								break;
							}
						}
						
					}

					// &nbsp; becomes a space before Html.fromHtml, so a blank caption trims to
					// empty.
					prvst = strLine.replace("&nbsp;", " ");

				} else if (mSMILst.size() > 0) {
					prvst = prvst + strLine.replace("&nbsp;", " ");
				}

				rowidx++;
	
				// Caps input at 1,000,000 lines.
				if (rowidx > 1000000) {
					break;
				}
			}

			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		Log.e	("SMIAnalyzer", "END size:" + mSMILst.size());
	}
	
	void parseSRT(String fName) {
		Log.e	("SMIAnalyzer", "parseSRT:" + fName);


		try {
			FileInputStream fis = new FileInputStream(fName);
			DataInputStream in = new DataInputStream(fis);
			BufferedReader br = new BufferedReader(new InputStreamReader(in,
					ENCODE));
			String strLine = "";
			int rowidx = 0;
			
			while (!bForceStop && (strLine = br.readLine()) != null) {
				// Only timing lines start a cue; index lines are skipped here.
				if (!strLine.contains("-->")) continue;
				
				String ct = "";
				String tmp = null;
				// Text runs until a blank line or end of file, joined with newlines.
				while((tmp = br.readLine()) != null) {
					if (tmp.trim().equals("")) break;
					
					ct += tmp + "\n";

				}

				// A malformed time throws to the outer catch, which ends the parse with the
				// entries read so far.
				int st = parseSRTTime(strLine.split("-->")[0]);
				int ed = parseSRTTime(strLine.split("-->")[1]);

				mSMILst.add(new SMIContent(st, ed, ct.trim()));
		
				rowidx++;

				
				if (rowidx > 1000000) {
					break;
				}
			}

			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		Log.e	("SMIAnalyzer", "END size:" + mSMILst.size());
	}


	/**
	 * Returns the first .smi, .sami or .srt file in the same directory whose path contains the
	 * media path without its extension. For /m/a.mp4 this matches /m/a.smi and also /m/ab.srt.
	 * Returns null for a path without "/" or whose folder cannot be listed, as when it was removed.
	 */
	public String getSMIfile(String fName) {

		int p = fName.lastIndexOf("/");
		int q = fName.lastIndexOf(".");
		if (p < 0) return null;

		String path = fName.substring(0, p);
		String name = fName.substring(0, q);
		File f = new File(path);
		File[] files = f.listFiles();
		if (files == null) return null;
				
		for (int i = 0; i < files.length; i++) {
			if ((files[i].getAbsolutePath().toUpperCase().endsWith(".SMI")
					|| files[i].getAbsolutePath().toUpperCase()
							.endsWith(".SAMI")
							|| files[i].getAbsolutePath().toUpperCase().endsWith(".SRT"))
					&& files[i].getAbsolutePath().contains(name)) {
				return files[i].getAbsolutePath();
			}
		}
		
		return null;
	}


	/**
	 * Converts "HH:MM:SS,mmm" to ms; 01:02:03,450 gives 3723450.
	 */
	private static int parseSRTTime(String time) {
		int hh = Integer.parseInt(time.split(":")[0].trim());
		int mm = Integer.parseInt(time.split(":")[1].trim());
		int ss = Integer.parseInt(time.split(":")[2].split(",")[0].trim());
		int ms = Integer.parseInt(time.split(":")[2].split(",")[1].trim());

		return hh * 60 * 60 * 1000 + mm * 60 * 1000 + ss * 1000
				+ ms;
	}


	public static synchronized SMIAnalyzer getInstance() {
		return instance;
	}
}
