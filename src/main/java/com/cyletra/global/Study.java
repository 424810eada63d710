/*
 * Holds one process-wide playback session: an ordered playlist of songs, each with id, path,
 * title, duration and an ascending list of star positions in milliseconds, plus the current song
 * index, play state, repeat-section markers and five optional listener callbacks. Callers get the
 * shared object through getInstance, fill the playlist with addSongList, then read and change it
 * through index-based getters and star-point methods. The star lookups all assume the ascending
 * order that addStarPoint keeps. State changes reach the UI only through the registered listeners.
 * initAll clears those listeners, so they must be registered again after it.
 */
package com.cyletra.global;

import android.graphics.Bitmap;
import android.util.Log;

import com.cyletra.analyzer.SMIAnalyzer;

import java.util.ArrayList;
import java.util.Random;

public class Study {
	/**
	 * setSkinId stores negative ids as 0, so this field never drops below 0.
	 */
	private int nSkinIdx = 0; 
		
	// singleton
	private static Study std = new Study();
	private String name;
	// for keep content
	SPContentStore spcs = null;
	
	public Bitmap vimg;
	
	/**
	 * Tolerance in milliseconds that getPrevStarPosWhilePlay allows for the delay of a button
	 * press.
	 */
	private static final int  doubleclicktime = 500;
	// for repeat section
	public SMIAnalyzer mSMIAnal = SMIAnalyzer.getInstance();
	public int listenRepeat = 0;
	public int songRepeat = 0;
	/**
	 * For every section marker, -1 means unset; the reset methods restore that value.
	 */
	public int abA = -1, abB = -1;
	public int starCount = 0, starA = -1, starB = -1;
	public int silenceCount = 0, silenceA = -1, silenceB = -1;
	
	public int nCurPlayPos = -1;
	
	public static final int ERROR_TIMER_EXPIRY = 100;
	public static final int ERROR_UI_ENDCMD = 105;
	public static final int ERROR_GEN_STUDY = 110;
	
	public static final int REPEAT_AB = 12;
	public static final int REPEAT_SONG = 11;
	public static final int REPEAT_LISTEN = 10;
	public static final int REPEAT_INFINITE = 10000;
	public static final int REPEAT_SILENCE = 14;
	public static final int REPEAT_STAR = 13;
	
	/**
	 * Evaluates to 1000.
	 */
	public static final int REPEAT_INFINITE_DISP = REPEAT_INFINITE/10; 
	
	// private variable 
	private OnPlayStateChangeListener client=null;
	private OnPositionChangedListener posClient=null;
	private OnSongChangedListener songClient=null;
	private OnRepeatChangedListener rptClient=null;
	private OnSystemChangedListener sysClient=null;
	
	// from service intent
	private int nRowId = -1; 		// 재생 콘텐츠의 아이디
	private int nCurSongIndex = 0;  // 현재 플레이되는 곡의 인덱스
	private int nCurStartMS = 0; 	// 재생 시작 위치
	private int nCurStarIndex = 0; 	// starlist로부터 재생 스타시작 위치
	private int nTotalPlayTime = 0;	// 재생 시간
	private int nCurState = 0; 
	
	// flags
	private boolean bUIAlive = false;
	
	// for favorite song
	class SongInfo {
		int 	id;
		String	path;
		String	title;
		ArrayList<Integer> aStarPoint; 
		int dur;
		// a zero duration is stored as 4
		SongInfo(int rid, int rdur, String rpath, String rtitle, ArrayList<Integer> ralist, ArrayList<Integer> alyclist) {
			id 	= rid;
			dur 	= (rdur == 0) ? 4 : rdur;
			path 	= rpath;
			title	= rtitle;
			aStarPoint= ralist;
		}
	}
	private ArrayList<SongInfo> aSongInfo = new ArrayList<SongInfo>();

	// for study file
	private ArrayList<String> aDelFileName = new ArrayList<String>();
	private ArrayList<Integer> aDelFileKey = new ArrayList<Integer>();

	/**
	 * songRepeat is cleared here because RESET_REPEAT_ALL leaves it untouched.
	 */
	private Study(){ 
		RESET_REPEAT_ALL();
		songRepeat	= 0;
		client = null;
		posClient = null;
		songClient = null;
		rptClient = null;
		sysClient = null;
	}


	public void initAll() {
		nRowId = -1; 		// 재생 콘텐츠의 아이디
		nCurSongIndex = 0;  // 현재 플레이되는 곡의 인덱스
		nCurStartMS = 0; 	// 재생 시작 위치
		nCurStarIndex = 0; 	// starlist로부터 재생 스타시작 위치
		nTotalPlayTime = 0;	// 재생 시간
		// Calling removeAll on a list with itself as the argument empties it; the same idiom
		// clears the other lists below.
		nCurState = 0; 

		// flags
		bUIAlive = false;
		
		//for favorite song
		aSongInfo.removeAll(aSongInfo);

		// for study file
		aDelFileName.removeAll(aDelFileName);
		aDelFileKey.removeAll(aDelFileKey);
		
		RESET_REPEAT_ALL();
		songRepeat	= 0;
		
		// Unlike initSong, this also resets the analyzer, the UI flag, song repeat and all five
		// listeners.
		mSMIAnal.init();
		
		client 	= null;
		posClient = null;
		songClient = null;
		rptClient = null;
		sysClient = null;
	}

	/**
	 * Same as RESET_REPEAT_SECTION, but also clears listenRepeat.
	 */
	public void RESET_REPEAT_ALL() {
		listenRepeat = 0;
		abA = -1; abB = -1;
		starCount = 0; starA = -1; starB = -1;
		silenceCount = 0; silenceA = -1; silenceB = -1;
		nCurPlayPos = -1;
	}
	
	public void RESET_REPEAT_SECTION() {
		abA = -1; abB = -1;
		starCount = 0; starA = -1; starB = -1;
		silenceCount = 0; silenceA = -1; silenceB = -1;
		nCurPlayPos = -1;
	}
	
	/**
	 * Keeps the listeners, bUIAlive, listenRepeat and songRepeat, so a new playlist can be loaded
	 * while the UI stays registered.
	 */
	public void initSong() {
		nRowId = -1; 		// 재생 콘텐츠의 아이디
		nCurSongIndex = 0;  // 현재 플레이되는 곡의 인덱스
		nCurStartMS = 0; 	// 재생 시작 위치
		nCurStarIndex = 0; 	// starlist로부터 재생 스타시작 위치
		nTotalPlayTime = 0;	// 재생 시간
		nCurState = 0; 

		//for favorite song
		aSongInfo.removeAll(aSongInfo);

		// for study file
		aDelFileName.removeAll(aDelFileName);
		aDelFileKey.removeAll(aDelFileKey);
		
		RESET_REPEAT_SECTION();
	}
	
	public String getName() {	
		return name;
	}

	public void setName(String spname) {
		name = spname;
	}
	
	public void setSkinId(int nSkinId) {
		nSkinIdx = (nSkinId < 0) ? 0 : nSkinId; 
	}
	
	public int getSkinId() {
		return nSkinIdx;
	}
	
	public int getSongCount() {
		return aSongInfo.size();
	}
	
	public int getCurSongIndex() {
		return nCurSongIndex;
	}

	/**
	 * Acts only on a real change: it clears the start position and section markers but leaves
	 * listenRepeat and nCurPlayPos, then reports the old and new index.
	 */
	public void setCurSongIndex(int nCurSongIdx) {
		if (nCurSongIndex != nCurSongIdx) {
			int oldval = nCurSongIndex;
			nCurSongIndex = nCurSongIdx; 
			nCurStartMS = 0;
	
			// init repeat info
			abA = -1; abB = -1;
			starCount = 0; starA = -1; starB = -1;
			silenceCount = 0; silenceA = -1; silenceB = -1;
			
			if(songClient != null) {
				songClient.OnSongChanged(oldval, nCurSongIndex);
			}
		}
	}

	/**
	 * Swaps each slot i with a random slot j, seeded from the clock. While playing or paused, any
	 * swap that touches the current index is skipped, so the current song keeps its position and
	 * nCurSongIndex stays valid.
	 */
	public void setRand() {
		Random rand = new Random(System.currentTimeMillis());
		// playing or paused: keep the current song in place
		if (nCurState == SPGlobal.STATE_PLAYING || nCurState == SPGlobal.STATE_PAUSED) {
			for (int i=0;i<aSongInfo.size();i++) {
				int j = rand.nextInt(aSongInfo.size());
				if (i == nCurSongIndex || j == nCurSongIndex) continue;
				SongInfo si = aSongInfo.get(i);
				aSongInfo.set(i, aSongInfo.get(j));
				aSongInfo.set(j, si);
			}
		} else {
			for (int i=0;i<aSongInfo.size();i++) {
				int j = rand.nextInt(aSongInfo.size());
				SongInfo si = aSongInfo.get(i);
				aSongInfo.set(i, aSongInfo.get(j));
				aSongInfo.set(j, si);
			}

		}
	}

	public void setCurStartMs(int nStartMS) {
		nCurStartMS = nStartMS;
	}
	
	public int getCurStartMS() { 
		return nCurStartMS; 
	}
	
	
	/**
	 * Falls back to index 0 when no song has the id. Unlike setCurSongIndex, it neither resets
	 * section markers nor notifies songClient.
	 */
	public void setSongIndexWithMP3ID(int nID) {
		boolean findSongIndex = false;
		
		for (int j=0;j<aSongInfo.size();j++) {
			if (aSongInfo.get(j).id == nID) {
				nCurSongIndex = j;
				findSongIndex = true;
				Log.i("Stardy", "setSongIndexWithMP3ID idx:" + j);
				break;
			}
		}
		if (findSongIndex == false) nCurSongIndex = 0;
	}
	
	public int getCurStarIndex() { 
		return nCurStarIndex; 
	}
	
	/**
	 * Every add resets the current index to 0. The total adds the raw length, so a zero-length
	 * song adds 0 here even though SongInfo stores its duration as 4.
	 */
	public void addSongList(String rtitle, String rpath, int rlength, int rid, ArrayList<Integer>  ralist, ArrayList<Integer> alyclist ) {
		aSongInfo.add(new SongInfo(rid, rlength, rpath, rtitle, ralist, alyclist));
		nCurSongIndex = 0;
		nTotalPlayTime += rlength; 
	}
	
	/**
	 * The index-based getters call ArrayList.get, which throws IndexOutOfBoundsException on an
	 * empty playlist or an index out of range.
	 */
	public int getPlayTime(int i_nIndex) {
		return aSongInfo.get(i_nIndex).dur;
	}
	
	public int getPlayTime() {
		return aSongInfo.get(nCurSongIndex).dur;
	}
	
	public void setPlayTime(int dur) {
		aSongInfo.get(nCurSongIndex).dur = dur;
	}
	
	public ArrayList<Integer> getPlayTimeList() {
		ArrayList<Integer> aTimeList = new ArrayList<Integer>();
		for (int i=0;i<aSongInfo.size();i++)
			aTimeList.add(aSongInfo.get(i).dur);
		return aTimeList;
	}
	
	// total duration of songs 0..i_nIndex
	public int getPlayUntil(int i_nIndex) {
		// The sum includes index i_nIndex itself. With durations 3000, 0 (stored as 4) and 2000,
		// getPlayUntil(1) returns 3004.
		int total=0;
		for(int j=0;j<= i_nIndex;j++) {
			total += aSongInfo.get(j).dur;
		}
		return total;
	}
	
	public int getTotalPlayTime() {
		return nTotalPlayTime;
	}

	/**
	 * Finds the first song with the given id and returns -1 if there is none. It inserts the
	 * position before the first larger value and returns that insert index. Example: the list
	 * [1000, 5000] with 3000 becomes [1000, 3000, 5000] and returns 1. An equal value goes after
	 * the existing one.
	 */
	public int addStarPoint(int annotationID, int i_nPosMS) {
		// annotation
		int sidx = 0;
		for (sidx = 0;sidx < aSongInfo.size();sidx++) {
			Log.i("Stardy", "Comp: " + aSongInfo.get(sidx).id + ".vs." + annotationID);
			if (aSongInfo.get(sidx).id == annotationID)
				break;
		}
		if (sidx == aSongInfo.size()) return -1;
		
		int idx = 0;
		
		for (idx=0;idx<aSongInfo.get(sidx).aStarPoint.size();idx++) {
			if (aSongInfo.get(sidx).aStarPoint.get(idx) > i_nPosMS) {
				aSongInfo.get(sidx).aStarPoint.add(idx, i_nPosMS);
				return idx;
			}
		}
		
		// largest value: append at the end
		aSongInfo.get(sidx).aStarPoint.add(idx, i_nPosMS);
		
		return idx;
	}
	
	public ArrayList<Integer> getStarPositionList(int sidx) {
		return aSongInfo.get(sidx).aStarPoint;
	}
	
	// used while playing
	// return previous star position, -1: 이전 start 없음, 0: 첫번째연습
	public int getPrevStarPosWhilePlay(int nCurPos) {
		// 0.5초 전에 누를경우 -1 반환
		if (nCurPos < doubleclicktime) {
			return -1;
		}
		for (int i=aSongInfo.get(nCurSongIndex).aStarPoint.size()-1;i >= 0;i--) {
			// 0.5초 정도 누르는 딜레이 때문에 0.5초 전에 누를경우 현재 스타값 반환
			if (aSongInfo.get(nCurSongIndex).aStarPoint.get(i) + doubleclicktime < (nCurPos)) {
				return aSongInfo.get(nCurSongIndex).aStarPoint.get(i);
			} 
		}
		return 0;
	}

	/**
	 * Uses a strict comparison with no tolerance, so any position above 0 with no lower star
	 * returns 0.
	 */
	public int getPrevStarPos(int nCurPos) {
		// 0보다 큰값에서는 무조건 Prev를 반환한다.
		if (nCurPos == 0) {
			return -1;
		}
		for (int i=aSongInfo.get(nCurSongIndex).aStarPoint.size()-1;i >= 0;i--) {
			if (aSongInfo.get(nCurSongIndex).aStarPoint.get(i) < (nCurPos)) {
				return aSongInfo.get(nCurSongIndex).aStarPoint.get(i);
			} 
		}
		return 0;
	}

	/**
	 * Returns the first star strictly after nCurPos. With no later star it returns the current
	 * song's stored duration, which callers can use as a section end.
	 */
	public int getNextStarPos(int nCurPos) {
		// next star position, or the song duration if there is none
		for (int i=0;i < aSongInfo.get(nCurSongIndex).aStarPoint.size();i++) {
			if (aSongInfo.get(nCurSongIndex).aStarPoint.get(i) > (nCurPos)) {
				return aSongInfo.get(nCurSongIndex).aStarPoint.get(i);
			} 
		}
		return aSongInfo.get(nCurSongIndex).dur;
	}
	
	/**
	 * Removes the nearest star strictly below pos and returns its value, or -1 when none exists.
	 */
	public int delPrevStarPos(int pos) {
		for (int i=aSongInfo.get(nCurSongIndex).aStarPoint.size()-1;i >= 0;i--) {
			int cur = aSongInfo.get(nCurSongIndex).aStarPoint.get(i);
			if (cur < (pos)) {
				aSongInfo.get(nCurSongIndex).aStarPoint.remove(i);
				return cur;
			} 
		}
		return -1;
	}
	
	/**
	 * Removes the nearest star strictly above pos and returns its value, or -1.
	 */
	public int delNextStarPos(int pos) {
		for (int i=0;i < aSongInfo.get(nCurSongIndex).aStarPoint.size();i++) {
			int cur = aSongInfo.get(nCurSongIndex).aStarPoint.get(i);
			if (cur > (pos)) {
				aSongInfo.get(nCurSongIndex).aStarPoint.remove(i);
				return cur;
			} 
		}
		return -1;
	}
	
	/**
	 * Exact match on the current song only; when a value appears twice, only the first copy is
	 * removed.
	 */
	public int delStarPos(int pos) {
		for (int i=0;i < aSongInfo.get(nCurSongIndex).aStarPoint.size();i++) {
			int cur = aSongInfo.get(nCurSongIndex).aStarPoint.get(i);
			if (cur == pos) {
				aSongInfo.get(nCurSongIndex).aStarPoint.remove(i);
				return cur;
			} 
		}
		return -1;		
	}
	/**
	 * Same as delStarPos(pos), but it looks up the first song with annotationID instead of using
	 * the current index.
	 */
	public int delStarPos(int annotationID, int pos) {
		int sidx = 0;
		
		for (sidx=0;sidx < aSongInfo.size();sidx++) {
			if (aSongInfo.get(sidx).id == annotationID) break;
		}
		if (sidx == aSongInfo.size()) return -1;
		
		for (int i=0;i < aSongInfo.get(sidx).aStarPoint.size();i++) {
			int cur = aSongInfo.get(sidx).aStarPoint.get(i);
			if (cur == pos) {
				aSongInfo.get(sidx).aStarPoint.remove(i);
				return cur;
			}
		}
		return -1;
	}
	
	/**
	 * Unlike the id lookups above, the loop does not stop at a match, so it clears the star lists
	 * of every song sharing the id.
	 */
	public void delAllStarPos(int annotationID) {		
		// annoation - shared content
		for (int sidx=0;sidx < aSongInfo.size();sidx++) {
			if (aSongInfo.get(sidx).id == annotationID) {
				aSongInfo.get(sidx).aStarPoint.removeAll(aSongInfo.get(sidx).aStarPoint);
			}
		}		
	}
	
	public String getSongName(int i_nIndex) {
		return aSongInfo.get(i_nIndex).title;
	} 
	
	public String getSongName() {
		return aSongInfo.get(nCurSongIndex).title;
	} 
	
	public String getPath(int i_nIndex) {
		return aSongInfo.get(i_nIndex).path;
	}
	
	public String getPath() {
		return aSongInfo.get(nCurSongIndex).path;
	}

	public int getSongId(int idx) {
		return aSongInfo.get(idx).id;
	}
	public int getSongId() {
		return aSongInfo.get(nCurSongIndex).id;
	}		

	public void setRowId(int nId) {
		nRowId = nId;
	}
	
	public int getRowId() {
		return nRowId;
	}
	
	public int getCurState() {
		return nCurState; 
	}
	
	public void setCurState(int nState) {
		if (nCurState != nState) {
			int nOldState = nCurState;
			nCurState = nState;
			if(client != null) {
				client.OnPlayStateChanged(nOldState, nState);
			}
		}
		Log.i("SPSvc", "setCurState:" + nCurState);
	}
	
	/**
	 * Pure notification: no repeat field is changed here.
	 */
	public void setRepeatStateChanged(int nRepeatType, int nCount) {
		if(rptClient != null) {
			rptClient.OnRepeatStatusChanged(nRepeatType, nCount);
		}
	}
	
	public void setPlayPosition(int nPos) {
		// Repeated positions are dropped. The resets set this field to -1, so the next real
		// position is always reported.
		if (nCurPlayPos == nPos) return;
		
		nCurPlayPos = nPos;
		if(posClient != null) {
			posClient.OnPositionChanged(nCurPlayPos);
		}
	}
	
	/**
	 * The service counts as active from setRowId until initAll or initSong sets the id back to -1.
	 */
	public boolean isSvcActive() {
		return nRowId != -1;
	}
	
	public boolean isUiAlive() {
		return bUIAlive;
	}

	
	public void setUiAlive(boolean bUIAlive) {
		this.bUIAlive = bUIAlive;
	}

	// del file name
	public void setDelFileName(ArrayList<String>aDelFile) {
		// Replaces the list by reference and reports ERROR_GEN_STUDY with the number of names.
		aDelFileName = aDelFile;
		if(sysClient != null) {
			sysClient.OnSystemStatusChanged(ERROR_GEN_STUDY, aDelFile.size());
		}
	}
	
	public void setTimerExpired() {
		if(sysClient != null) {
			sysClient.OnSystemStatusChanged(ERROR_TIMER_EXPIRY, 0);
		}
	}
	
	public void setUIEnd() {
		// The end command is sent only while the UI has marked itself alive through setUiAlive.
		if (bUIAlive == true && sysClient != null) {
			sysClient.OnSystemStatusChanged(ERROR_UI_ENDCMD, 0);
		}
	}
	
	public ArrayList<String> getDelFileName() {
		return aDelFileName;
	}
	
	// del file key
	public void setDelFileKey(ArrayList<Integer> aDelKey) {
		aDelFileKey = aDelKey;
	}
	
	public ArrayList<Integer> getDelFileKey() {
		return aDelFileKey;
	}


	/**
	 * Stores the image even when it is null and returns false in that case. A non-null image is
	 * announced through the position callback with the SPGlobal.MAGIC_IMG_REDAY value, so that
	 * listener must tell this value apart from real positions.
	 */
	public boolean setImage(Bitmap img) {
		vimg = img;
		if (vimg == null) return false;
		if (posClient != null) {
			posClient.OnPositionChanged(SPGlobal.MAGIC_IMG_REDAY);
		}
		return true;
	}
	
	// for keep
	public void setKeepContentStore(SPContentStore input) {
		// Only stores the reference; getContentStore returns null until this is called.
		spcs = input;
	}

	public SPContentStore getContentStore() {
		return spcs;
	}

	public void setOnPlayStateChangedListener(OnPlayStateChangeListener input) {
		client = input;
	}
		
	public void setOnSongChangedListener(OnSongChangedListener input) {
		songClient = input;
	}
	
	public void setOnRepeatChangedListener(OnRepeatChangedListener input) {
		rptClient = input;
	}
	
	public void setOnSystemChangedListener(OnSystemChangedListener input) {
		sysClient = input;
	}
	
	public void setOnPositionChangedListener(OnPositionChangedListener input) {
		posClient = input;		
	}
	
	public static synchronized Study getInstance() {
		return std;
	}

}
