package com.cyletra.starplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.cyletra.Host;
import com.cyletra.TestFiles;
import com.cyletra.analyzer.SLAnalyzer;
import com.cyletra.global.SPUtil;
import com.cyletra.global.Study;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The listening screen (skin 0, layout main): its controls through SPService and back to the screen. */
@RunWith(RobolectricTestRunner.class)
public class ListeningTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	Host host;
	StarPlayer sp;
	Study st;

	@After
	public void close() {
		if (host != null) host.close();
	}

	/** one.wav (36.6 s): silences 5.0-6.2, 7.7-8.9, 10.4-11.6 s; two.wav: 30 s of tone. Another app opens
	 *  one (then two: the list "StarPlayer" holds both); back from the list manager to the main screen. */
	void opened(boolean both) throws Exception {
		File music = tmp.newFolder("music");
		TestFiles.wav(new File(music, "one.wav"), 5000, 1200, 1500, 1200, 1500, 1200, 25000);
		TestFiles.wav(new File(music, "two.wav"), 30000);
		host = new Host(music);
		st = Study.getInstance();
		host.open(1, 1000);
		if (both) {
			host.start(new Intent(Intent.ACTION_VIEW, Uri.parse("content://media/external/audio/media/2")), null, 0);
			host.run(500);
		}
		sp = (StarPlayer) host.top();
		assertEquals(1, st.getCurState());
	}

	void click(int id) {
		sp.findViewById(id).performClick();
		host.run(150);
	}

	void longClick(int id) {
		sp.findViewById(id).performLongClick();
		host.run(150);
	}

	void touch(View v, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	String text(int id) {
		return ((TextView) sp.findViewById(id)).getText().toString();
	}

	int pos() {
		host.run(150);
		return st.nCurPlayPos;
	}

	void await(BooleanSupplier c) {
		for (int t = 0; t < 4000 && !c.getAsBoolean(); t += 50)
			host.run(50);
		assertTrue(c.getAsBoolean());
	}

	/** a tap on the lower bar of the progress bar (as drawn), at ms of the song */
	void seek(int ms) {
		ListeningProgBar bar = sp.listeningBar;
		bar.draw(new Canvas(Bitmap.createBitmap(bar.getWidth(), bar.getHeight(), Bitmap.Config.ARGB_8888)));
		touch(bar, MotionEvent.ACTION_DOWN, 8 + (float) ms * (bar.getWidth() - 16) / st.getPlayTime(), bar.progbg.getBounds().centerY());
		touch(bar, MotionEvent.ACTION_UP, 0, 0);
		host.run(100);
	}

	/** the settings screen (as the popup menu opens it, request 3) with a pref changed there; back from it
	 *  the main screen reloads the prefs and tells the service */
	void settings(String key, int value) {
		sp.startActivityForResult(new Intent(sp, SPConfig.class), 3);
		host.run(100);
		sp.getSharedPreferences("starcfg", 0).edit().putInt(key, value).commit();
		host.top().onBackPressed();
		host.run(200);
	}

	long stars() {
		SQLiteDatabase db = host.app.openOrCreateDatabase("stardylist.db", Context.MODE_PRIVATE, null);
		long n = DatabaseUtils.queryNumEntries(db, "starpos", "mp3key=?", new String[] {"" + st.getSongId()});
		db.close();
		return n;
	}

	static void near(int want, int got, int tol) {
		assertTrue(want + " ~ " + got, Math.abs(want - got) <= tol);
	}

	@Test
	public void playPauseTimeAndSeekOnTheBar() throws Exception {
		opened(false);
		click(R.id.imgBtnPlay);
		assertEquals(2, st.getCurState());
		String time = text(R.id.tvPlayTime);
		assertTrue(time, time.endsWith("/00:36[1/1]"));
		seek(20000);	// paused: the bar's seek waits for play
		host.run(300);
		assertEquals(time, text(R.id.tvPlayTime));
		click(R.id.imgBtnPlay);
		assertEquals(1, st.getCurState());
		near(20300, pos(), 300);
		seek(30500);
		assertTrue(text(R.id.tvPlayTime), text(R.id.tvPlayTime).startsWith("00:30/00:36"));
	}

	@Test
	public void songButtonsAndHeldJumps() throws Exception {
		opened(true);
		assertEquals("two", text(R.id.tvSong));
		longClick(R.id.imgBtnFBS);
		assertEquals("one", text(R.id.tvSong));
		longClick(R.id.imgBtnFFS);
		assertEquals("two", text(R.id.tvSong));
		assertEquals(1, st.getCurSongIndex());
		seek(10000);
		click(R.id.imgBtnPlay);
		int p = pos();
		View ff = sp.findViewById(R.id.imgBtnFF), fb = sp.findViewById(R.id.imgBtnFB);
		touch(ff, MotionEvent.ACTION_DOWN, 1, 1);	// held: ever longer jumps until let go
		host.run(500);
		touch(ff, MotionEvent.ACTION_UP, 1, 1);
		assertTrue(pos() > p + 1000);
		p = pos();
		touch(fb, MotionEvent.ACTION_DOWN, 1, 1);
		host.run(500);
		touch(fb, MotionEvent.ACTION_UP, 1, 1);
		assertTrue(pos() < p - 1000);
		touch(fb, MotionEvent.ACTION_DOWN, 1, 1);	// a hold the system cancels ends as a release does
		host.run(300);
		touch(fb, MotionEvent.ACTION_CANCEL, 1, 1);
		p = pos();
		host.run(500);
		assertEquals(p, pos());
		assertFalse(fb.isPressed());
	}

	@Test
	public void barsSeekWhereTappedAtTheSizeTheyWereMadeWith() {
		Context c = RuntimeEnvironment.getApplication();
		int[] got = {-1, -1};
		ListeningProgBar lb = new ListeningProgBar(c, null, 0, 0, 1440, 72, 1000);	// a wide screen, a 28 min song
		lb.init(1680000);
		lb.setOnPositionChangeListener(ms -> got[0] = ms);
		lb.layout(0, 0, 1440, 72);
		touch(lb, MotionEvent.ACTION_DOWN, 8 + 1424 * 0.9f, 58);	// the lower bar at 9/10
		near(1512000, got[0], 2000);
		MusicProgBar mb = new MusicProgBar(c, R.drawable.dkknob, R.drawable.nsstarmk, R.drawable.dkprogbg, R.drawable.dkprogfg);
		mb.setSongDuration(60000);
		mb.setOnPositionChangeListener(ms -> got[1] = ms);
		mb.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(32, View.MeasureSpec.EXACTLY));
		mb.layout(0, 0, 320, 32);
		touch(mb, MotionEvent.ACTION_DOWN, 160, 21);	// the bar's middle
		near(30000, got[1], 500);
	}

	@Test
	public void starsAddedWalkedRepeatedAndDeleted() throws Exception {
		opened(false);
		for (int ms : new int[] {13000, 15000, 17000}) {
			seek(ms);
			click(R.id.imgBtnAddStar);
		}
		assertEquals(3, stars());
		List<Integer> s = st.getStarPositionList(0);
		near(12800, s.get(0), 400);
		click(R.id.imgBtnPlay);
		click(R.id.imgBtnFBS);	// previous star
		near(s.get(2), pos(), 2);
		click(R.id.imgBtnFBS);
		near(s.get(1), pos(), 2);
		click(R.id.imgBtnFFS);	// next star
		near(s.get(2), pos(), 2);
		click(R.id.imgBtnFBS);
		click(R.id.imgBtnABS);	// star A-B around the position, endless (pref rptcntinc)
		assertEquals("∞", text(R.id.textView1));
		assertEquals(SPUtil.getMMSS(s.get(0)) + "-" + SPUtil.getMMSS(s.get(2) + 150), text(R.id.tvABTime));
		click(R.id.imgBtnPlay);
		host.run(2500);	// past B: back to A
		int p = pos();
		assertTrue(s + " " + p, p >= s.get(0) && p <= s.get(2) + 150);
		longClick(R.id.imgBtnABS);	// off
		assertEquals("", text(R.id.textView1));
		click(R.id.imgBtnDelStar);	// the star after the position
		assertEquals(2, stars());
		assertEquals(2, s.size());
		longClick(R.id.imgBtnAddStar);	// all in the song, asked first
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.run(100);
		assertEquals(0, stars());
		assertEquals(0, s.size());
	}

	@Test
	public void abRepeatCyclesWithItsPause() throws Exception {
		opened(false);
		seek(3000);
		click(R.id.imgBtnAB);
		int a = st.abA;
		assertEquals(SPUtil.getMMSS(a) + "-", text(R.id.tvABTime));
		host.run(1000);
		click(R.id.imgBtnAB);
		int b = st.abB;
		assertEquals(SPUtil.getMMSS(a) + "-" + SPUtil.getMMSS(b), text(R.id.tvABTime));
		assertEquals(2, stars());	// both points kept as stars (pref abstar)
		host.run(1500);
		int p = pos();
		assertTrue(a + " " + p + " " + b, p >= a && p <= b + 200);
		click(R.id.imgBtnAB);	// third press: off
		assertEquals(-1, st.abA);
		assertEquals("", text(R.id.tvABTime));
		settings("abpause", 1000);
		seek(20000);
		click(R.id.imgBtnAB);
		host.run(500);
		click(R.id.imgBtnAB);
		await(() -> st.getCurState() == 2);	// at each loop-back a pause
		await(() -> st.getCurState() == 1);
	}

	@Test
	public void silencesAnalysedWalkedAndRepeated() throws Exception {
		opened(false);
		SLAnalyzer sl = SLAnalyzer.getInstance();
		assertTrue(sl.getCompleted());
		assertEquals(3, sl.getSilencePosNumber());
		seek(2000);
		click(R.id.imgBtnPlay);
		click(R.id.imgBtnFFSL);	// next silence: its start, then its end, then the next one
		near(5000, pos(), 100);
		click(R.id.imgBtnFFSL);
		near(6200, pos(), 100);
		click(R.id.imgBtnFFSL);
		near(7700, pos(), 100);
		click(R.id.imgBtnFBSL);	// previous silence
		near(6200, pos(), 100);
		click(R.id.imgBtnFFSL);
		click(R.id.imgBtnABSL);	// between the silences around
		assertEquals("∞", text(R.id.textView10));
		near(6200, st.silenceA, 100);
		near(7850, st.silenceB, 100);
		click(R.id.imgBtnPlay);
		host.run(1000);
		int p = pos();
		assertTrue(p + "", p >= st.silenceA && p <= st.silenceB);
		click(R.id.imgBtnABSL);	// a press at endless: off
		assertEquals("", text(R.id.textView10));
		settings("slc", 0);	// analysis off
		click(R.id.imgBtnFFSL);
		assertEquals(sp.getString(R.string.tst_sl_anal_off), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void repeatModesCycle() throws Exception {
		opened(true);
		click(R.id.imgBtnRptRand);	// song repeat
		assertEquals("1", text(R.id.tvSongRepeat));
		seek(29500);
		await(() -> st.nCurPlayPos < 5000);
		assertEquals(1, st.getCurSongIndex());
		click(R.id.imgBtnRptRand);	// listening repeat: the last song wraps to the first
		assertEquals("A", text(R.id.tvSongRepeat));
		seek(29500);
		await(() -> st.getCurSongIndex() == 0);
		click(R.id.imgBtnRptRand);	// none: the last song ends the play
		assertEquals(" ", text(R.id.tvSongRepeat));
		longClick(R.id.imgBtnFFS);
		seek(29500);
		await(() -> st.getCurState() == 3);
		longClick(R.id.imgBtnRptRand);	// random order
		assertEquals("List is Shuffled.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void repeatCountRunsDown() throws Exception {
		opened(false);
		settings("rptcntinc", 2);
		seek(6600);	// between the silences at 6.2 and 7.7 s
		click(R.id.imgBtnPlay);
		click(R.id.imgBtnABSL);
		assertEquals("2", text(R.id.textView10));
		click(R.id.imgBtnABSL);	// each press adds the increment
		assertEquals("4", text(R.id.textView10));
		longClick(R.id.imgBtnABSL);
		click(R.id.imgBtnABSL);
		click(R.id.imgBtnPlay);
		await(() -> "1".equals(text(R.id.textView10)));
		await(() -> "".equals(text(R.id.textView10)));	// run out: the section is gone, play goes on
		assertEquals(-1, st.silenceA);
		await(() -> st.nCurPlayPos > 8000);
	}

	@Test
	public void ffdurSwitchesHoldingForClicking() throws Exception {
		opened(false);
		seek(10000);
		click(R.id.imgBtnPlay);
		int p = pos();
		click(R.id.imgBtnFF);	// ffdur 0: a click does not jump, holding does
		near(p, pos(), 50);
		settings("ffdur", 2);	// 2 s a click; a touch is a plain click now
		View ff = sp.findViewById(R.id.imgBtnFF);
		touch(ff, MotionEvent.ACTION_DOWN, 1, 1);
		touch(ff, MotionEvent.ACTION_UP, 1, 1);
		near(p + 2000, pos(), 50);
		click(R.id.imgBtnFB);
		near(p, pos(), 50);
	}

	@Test
	public void starAndSilenceWalksKeepTheirBounds() throws Exception {
		opened(true);
		click(R.id.imgBtnPlay);
		click(R.id.imgBtnFBS);	// no star before: the song's start
		assertEquals(0, pos());
		click(R.id.imgBtnFBS);	// and at the start: the song before, playing
		assertEquals(0, st.getCurSongIndex());
		assertEquals(1, st.getCurState());
		click(R.id.imgBtnFFS);	// no star after: the song's end, on to the next song
		await(() -> st.getCurSongIndex() == 1);
		longClick(R.id.imgBtnFBS);
		await(() -> st.nCurPlayPos > 1000);
		click(R.id.imgBtnAB);	// while A is set: no silence walk, no star A-B
		click(R.id.imgBtnPlay);
		int p = pos();
		click(R.id.imgBtnFFSL);
		click(R.id.imgBtnABS);
		assertEquals(p, pos());
		assertEquals(0, st.starCount);
		assertEquals("", text(R.id.textView1));
	}
}
