/*
 * Drives the main StarPlayer screen through the Host harness. opened() writes WAV, MP3 or SAMI
 * files into a temporary music folder and opens one, and each test then clicks buttons, sends keys
 * and touches, or picks popup-menu items. Results are read from the Study and StarEQ singletons,
 * from the stardylist.db database, from the latest dialog and toast through Robolectric shadows,
 * and from positions reached while Host runs the clock. The dialog helpers dlg, bar, shown and
 * press all act on the most recently shown dialog, so they must follow the step that opens it.
 */
package com.cyletra.starplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cyletra.Host;
import com.cyletra.TestFiles;
import com.cyletra.global.Study;
import com.cyletra.starmp.StarEQ;

import kankan.wheel.widget.WheelView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.List;

/** jobs 9-16: the main screen's controls through SPService and back; gated ones at their refusal */
@RunWith(RobolectricTestRunner.class)
public class ControlsTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	Host host;
	StarPlayer sp;
	Study stdy;
	StarEQ eq;
	long t0;

	@After
	public void close() {
		// Only set when opened() got far enough to build a Host.
		if (host != null) host.close();
	}

	/** another app opens the folder's first song; the list manager of a fresh start is backed out of */
	void opened(String... files) throws Exception {
		File music = tmp.newFolder("music");
		// Each file's type follows its extension: WAVs last 30 s, MP3s carry the lyric la la
		// words, and anything else gets a three-line SAMI subtitle with lines at 0, 5000 and 9000
		// ms.
		for (String f : files)
			if (f.endsWith(".wav")) TestFiles.wav(new File(music, f), 30000);
			else if (f.endsWith(".mp3")) TestFiles.mp3(new File(music, f), "la la words", 1200);
			else TestFiles.write(new File(music, f), ("<SAMI><BODY>\n<SYNC Start=0><P>first line\n"
					+ "<SYNC Start=5000><P>second line\n<SYNC Start=9000><P>&nbsp;\n</BODY></SAMI>\n").getBytes());
		host = new Host(music);
		host.open(1, 2000);
		stdy = Study.getInstance();
		eq = StarEQ.getInstance();
		// The screen on top after opening must be the player, or the cast fails.
		sp = (StarPlayer) host.top();
	}

	void click(int id) {
		sp.findViewById(id).performClick();
	}

	static String text(Object o, int id) {
		// Looks up the TextView in an Activity, a Dialog or a plain View, whichever o is.
		return ((TextView) (o instanceof Activity ? ((Activity) o).findViewById(id)
				: o instanceof Dialog ? ((Dialog) o).findViewById(id) : ((View) o).findViewById(id))).getText().toString();
	}

	Dialog dlg() {
		return ShadowDialog.getLatestDialog();
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	String str(int id) {
		return sp.getString(id);
	}

	SeekBar bar(int id) {
		return (SeekBar) dlg().findViewById(id);
	}

	List<String> shown() {
		return Host.texts(dlg().getWindow().getDecorView());
	}

	/** an alert's button: its click comes through the main looper */
	void press(int which) {
		((AlertDialog) dlg()).getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	void touch(View v, int action) {
		// One event at (1, 1) with down time and event time 0; only the action decides between
		// press and release.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1, 1, 0));
	}

	static KeyEvent down(int code) {
		return new KeyEvent(KeyEvent.ACTION_DOWN, code);
	}

	int pos() {
		// Playback position in ms as Study tracks it.
		return stdy.nCurPlayPos;
	}

	long since() {
		// Wall time since t0, which each timing test sets just before the step it measures.
		return System.currentTimeMillis() - t0;
	}

	/** the popup menu of an EQ button (imageButtonEq in music mode), the window shown last: the item, tapped if tap */
	@SuppressWarnings("unchecked")
	MenuItem menu(int button, String title, boolean tap) throws Exception {
		click(button);
		// The popup is not reachable through the activity, so the window manager's private list of
		// root views is read by reflection and its last entry, the newest window, is taken.
		Object g = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null);
		java.lang.reflect.Field f = g.getClass().getDeclaredField("mViews");
		f.setAccessible(true);
		View v = ((List<View>) f.get(g)).get(((List<View>) f.get(g)).size() - 1);
		while (!(v instanceof ListView)) v = ((ViewGroup) v).getChildAt(0);
		ListView lv = (ListView) v;
		for (int i = 0; i < lv.getCount(); i++)
			if (title.equals(lv.getItemAtPosition(i).toString()) && (!tap || lv.performItemClick(null, i, 0) || true))
				return (MenuItem) lv.getItemAtPosition(i);
		// No item has that title, so the test fails and names it.
		throw new AssertionError(title);
	}

	void menu(String title) throws Exception {
		menu(R.id.imgBtnEq, title, true);
	}

	/** a preference set, then the settings screen opened from the menu and left: the app reloads its preferences */
	void settings(String key, int value) throws Exception {
		// commit writes synchronously, so the value is stored before the settings screen is opened
		// and left.
		sp.getSharedPreferences("starcfg", 0).edit().putInt(key, value).commit();
		menu("Settings");
		host.run(300);
		// Confirms that the menu item really opened the settings screen before backing out of it.
		assertTrue(host.top() instanceof SPConfig);
		host.top().onBackPressed();
		host.run(300);
	}

	SQLiteDatabase db() {
		return sp.openOrCreateDatabase("stardylist.db", 0, null);
	}

	// 9
	@Test
	public void speedButtonsMakeTheDecoderPlayFaster() throws Exception {
		opened("talk.wav");
		for (int i = 0; i < 11; i++) click(R.id.imgBtnSpdUp);	// +10 % each, up to 200 %
		sp.findViewById(R.id.imgBtnSpdDn).performLongClick();
		assertEquals("200 ", text(sp, R.id.tvSpeed));
		assertEquals(-2, eq.getPitch());
		int p = pos();
		t0 = System.currentTimeMillis();
		host.run(1500);
		// At 200 % the position must move more than 1.5 times the wall time, e.g. more than 2250
		// ms over a 1500 ms run.
		assertTrue(pos() - p > 1.5 * since());
	}

	// 10
	@Test
	public void equalizerDialogSetsSpeedBoostReverbAndRefusesToSave() throws Exception {
		opened("talk.wav");
		menu("Equalizer");
		Dialog d = dlg();
		// Progress maps to speed as 50 + 5 × progress at both points these tests use: 20 gives 150
		// % here, and 9 gives 95 % further down.
		bar(R.id.seekBarSpd).setProgress(20);
		// Pitch progress 12 is pitch 0, as the reset test shows, so 15 gives 3.
		bar(R.id.seekBar2).setProgress(15);
		assertEquals("150 ", text(sp, R.id.tvSpeed));
		assertEquals(3, eq.getPitch());
		d.findViewById(R.id.imageButton6).performClick();
		bar(R.id.seekBar3).setProgress(40);
		d.findViewById(R.id.imageButton5).performClick();
		// Boost progress 40 has become strength 400.
		assertEquals(400, eq.getBoost());
		assertEquals("SMALLROOM", text(d, R.id.textView11));
		d.findViewById(R.id.imageButton1).performClick();
		assertTrue(eq.isEnabled());
		// Saving is refused: the toast shows, the dialog stays open and the eqeffect table gets no
		// row.
		d.findViewById(R.id.button1).performClick();
		assertEquals(str(R.string.ctrl_pop_save_err), toast());
		assertTrue(d.isShowing());
		assertEquals(0, DatabaseUtils.queryNumEntries(db(), "eqeffect"));
	}

	@Test
	public void equalizerOpensAfterASongFailsToOpen() throws Exception {
		opened("one.wav", "two.wav");
		// A second VIEW intent opens the other song, so the first song can be removed while it is
		// not playing.
		host.start(new Intent(Intent.ACTION_VIEW, Uri.parse("content://media/external/audio/media/2")), null, 0);
		host.run(500);
		sp = (StarPlayer) host.top();
		new File(tmp.getRoot(), "music/one.wav").delete();
		sp.findViewById(R.id.imgBtnFBS).performLongClick();	// back to the first song, gone
		menu("Equalizer");
		// The equalizer must still open after the player fails to load a song.
		assertTrue(dlg().isShowing());
	}

	@Test
	public void speedStepsReachNormalSpeedAndTheDialogResetsIt() throws Exception {
		opened("talk.wav");
		menu("Equalizer");
		bar(R.id.seekBarSpd).setProgress(9);	// 95 %
		// button2 closes the dialog, and the next speed-up click starts from the 95 % set here.
		dlg().findViewById(R.id.button2).performClick();
		assertFalse(dlg().isShowing());
		click(R.id.imgBtnSpdUp);	// -5 steps to normal
		assertEquals("100 ", text(sp, R.id.tvSpeed));
		sp.findViewById(R.id.imgBtnSpdUp).performLongClick();
		menu("Equalizer");
		// button3 in the reopened dialog resets pitch to 0 and its bar to progress 12.
		dlg().findViewById(R.id.button3).performClick();
		assertEquals(0, eq.getPitch());
		assertEquals(12, bar(R.id.seekBar2).getProgress());
	}

	// 11
	@Test
	public void volumeKeyOpensTheVolumeDialogAndStepsTheVolume() throws Exception {
		opened("talk.wav");
		AudioManager am = (AudioManager) host.app.getSystemService(AudioManager.class);
		// The stream's volume before any key, which the dialog's label must show first.
		int v = am.getStreamVolume(AudioManager.STREAM_MUSIC);
		sp.dispatchKeyEvent(down(KeyEvent.KEYCODE_VOLUME_UP));
		Dialog d = dlg();
		assertEquals("Volum: " + v, text(d, R.id.textView4));
		// A volume key sent to the open dialog changes the stream volume by one, and the dialog's
		// bar and label follow.
		d.dispatchKeyEvent(down(KeyEvent.KEYCODE_VOLUME_UP));
		assertEquals(v + 1, am.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals(v + 1, bar(R.id.seekBar1).getProgress());
		assertEquals("Volum: " + (v + 1), text(d, R.id.textView4));
	}

	@Test
	public void volumeDialogOpensOnceAndClosesOnATapOutside() throws Exception {
		opened("talk.wav");
		sp.dispatchKeyEvent(down(KeyEvent.KEYCODE_VOLUME_DOWN));
		Dialog d = dlg();
		sp.dispatchKeyEvent(down(KeyEvent.KEYCODE_VOLUME_DOWN));
		// A second key while the dialog is showing must not create another dialog.
		assertTrue(d == dlg());
		// A release on the content's first child counts as a tap outside the panel, and the dialog
		// is dismissed once the main looper runs.
		touch(((ViewGroup) d.findViewById(android.R.id.content)).getChildAt(0), MotionEvent.ACTION_UP);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(d.isShowing());
		sp.dispatchKeyEvent(down(KeyEvent.KEYCODE_VOLUME_UP));
		assertTrue(d != dlg() && dlg().isShowing());
	}

	// 12
	@Test
	public void musicModeSubtitlesRefuseGoingToALineAndKeepTheirSync() throws Exception {
		opened("talk.wav", "talk.smi");
		db().execSQL("UPDATE stardyname SET catidx = 2");	// the list in the music skin, picked again
		click(R.id.imgBtnMngr);
		host.run(500);
		Activity lm = host.top();
		// The stardyId extra names the current list, and finishing with RESULT_OK hands it back to
		// the player.
		lm.setResult(Activity.RESULT_OK, new Intent().putExtra("stardyId", stdy.getRowId()));
		lm.finish();
		host.run(1000);
		click(R.id.imageButtonSMI);
		ListView lv = sp.findViewById(R.id.listView1);
		// The subtitle loads in the background, so this waits up to 30 × 100 ms of host time for
		// its three lines.
		for (int i = 0; i < 30 && lv.getAdapter().getCount() == 0; i++) host.run(100);
		assertEquals(3, lv.getAdapter().getCount());
		View line = lv.getAdapter().getView(1, null, lv);
		assertTrue(Host.texts(line).contains("second line"));
		int a = stdy.abA;
		// Tapping a line in this mode is refused and must leave the A point, abA, where it was.
		line.performClick();
		assertEquals(str(R.string.ctrl_pop_subtitle_goto_err), toast());
		assertEquals(a, stdy.abA);
		menu(R.id.imageButtonEq, "Subtitle sync", true);
		// button2 adds 0.2 s of sync, and button3 stores it in smisync as 200 ms.
		dlg().findViewById(R.id.button2).performClick();
		assertEquals("0.2 Sec.", text(dlg(), R.id.textView2));
		dlg().findViewById(R.id.button3).performClick();
		Cursor c = db().rawQuery("SELECT sync FROM smisync WHERE path LIKE ?", new String[] {"%talk.smi"});
		assertTrue(c.moveToFirst());
		assertEquals(200, c.getInt(0));
		for (int i = 0; i < 3; i++) click(R.id.imageButtonSMI);	// lines hidden, songs, lines again
		// Showing the lines again reloads the subtitle and reports the stored sync.
		assertEquals("Loading Subtitle\nSync set to 200 ms", toast());
	}

	@Test
	public void textPadShowsTheMp3LyricsThenAPickedFile() throws Exception {
		opened("song.mp3");
		File root = Environment.getExternalStorageDirectory();
		// Files in external storage for the picker: a text file, a 4170-byte all-zero MP3 with no
		// lyric, and a .jpg that is not an image.
		TestFiles.write(new File(root, "words.txt"), "hello text pad\n".getBytes());
		TestFiles.write(new File(root, "plain.mp3"), new byte[4170]);
		TestFiles.write(new File(root, "broken.jpg"), "not a picture".getBytes());
		click(R.id.imgBtnMenu);
		TextView pad = sp.findViewById(R.id.textViewPad);
		assertEquals("la la words", pad.getText().toString());
		for (String pick : new String[] {"words", "plain", "broken"}) {
			click(R.id.imageButtonTxt);	// clears the pad
			assertEquals("", pad.getText().toString());
			// The second click opens LyricsListManager, whose filter text narrows the list so that
			// item 0 is the picked file.
			click(R.id.imageButtonTxt);
			host.run(300);
			LyricsListManager ll = (LyricsListManager) host.top();
			((EditText) ll.findViewById(R.id.editText2)).setText(pick);
			ll.getListView().performItemClick(null, 0, 0);
			host.run(300);
			if (pick.equals("words")) assertEquals("hello text pad\n", pad.getText().toString());
			// An MP3 without lyrics puts the no-lyrics message in the pad.
			if (pick.equals("plain")) assertEquals(str(R.string.no_lyrics), pad.getText().toString());
		}
		assertTrue(host.top() == sp && sp.findViewById(R.id.imgViewer).getVisibility() != View.VISIBLE);	// a broken picture is not shown
	}

	// 13
	@Test
	public void shadowButtonPausesWhileHeldAndStickStartsStarRepeat() throws Exception {
		opened("talk.wav");
		touch(sp.findViewById(R.id.linearLayout12), MotionEvent.ACTION_DOWN);
		// While the shadow area is held the state is 2, and on release it returns to 1, the state
		// ListManagerTest checks as playing.
		assertEquals(2, stdy.getCurState());
		touch(sp.findViewById(R.id.linearLayout12), MotionEvent.ACTION_UP);
		assertEquals(1, stdy.getCurState());
		click(R.id.imgBtnStick);
		// The stick starts star repeat with count 10000, which the label shows as ∞.
		assertEquals(10000, stdy.starCount);
		assertEquals("∞", text(sp, R.id.textView1));
	}

	@Test
	public void stickActionsFollowTheSettings() throws Exception {
		opened("talk.wav");
		sp.findViewById(R.id.imgBtnStick).performLongClick();	// nothing mapped to the long press
		assertTrue(shown().contains(str(R.string.alert_stickl_notmapped)));
		// -1 leaves the short press unmapped as well.
		settings("stk", -1);
		click(R.id.imgBtnStick);
		assertTrue(shown().contains(str(R.string.alert_stick_notmapped)));
		settings("stk", 41);	// song info
		click(R.id.imgBtnStick);
		assertTrue(shown().contains("talk.wav"));
		// shdw is stored without reopening settings; the next settings() call reloads it together
		// with stk.
		sp.getSharedPreferences("starcfg", 0).edit().putInt("shdw", 3).commit();
		settings("stk", 51);	// the stick shadows, going back 1 s
		host.run(1500);
		touch(sp.findViewById(R.id.imgBtnStick), MotionEvent.ACTION_DOWN);
		assertEquals(2, stdy.getCurState());
		int p = pos();
		t0 = System.currentTimeMillis();
		touch(sp.findViewById(R.id.imgBtnStick), MotionEvent.ACTION_UP);
		host.run(100);
		// Releasing jumps back about 1 s. For example, with p at 4000 and 150 ms since t0, the
		// position must be under 3650.
		assertTrue(pos() < p - 1000 + since() + 500);
	}

	// 14
	@Test
	public void historyPicksJumpToTheStarAndToTheFile() throws Exception {
		opened("talk.wav");
		host.run(1500);
		click(R.id.imgBtnAddStar);
		// The first star in list 0, set 1.5 s into playback.
		int star = (Integer) stdy.getStarPositionList(0).get(0);
		host.run(2000);
		for (int k = 0; k < 2; k++) {	// star history, then file history from the start
			click(R.id.imgBtnSave);
			AlertDialog d = (AlertDialog) dlg();
			// For file history, the positive button switches the dialog before its first row is
			// read.
			if (k == 1) d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			assertEquals(k == 0 ? "StarPlayer" : "talk", text(d.getListView().getAdapter().getView(0, null, d.getListView()), R.id.textView1));
			t0 = System.currentTimeMillis();
			d.getListView().performItemClick(null, 0, 0);
			host.run(300);
			// With k = 0, playback must land at the star; with k = 1 the factor (1 - k) is 0, so
			// it must restart from 0. Either way, the margin is the time since the tap plus 300
			// ms.
			assertTrue(pos() >= star * (1 - k) && pos() < star * (1 - k) + since() + 300);
			host.run(2000);
		}
	}

	@Test
	public void starHistoryRowDeletesItsStar() throws Exception {
		opened("talk.wav");
		click(R.id.imgBtnSave);
		ListView lv = ((AlertDialog) dlg()).getListView();
		assertEquals(str(R.string.menu_no_history), text(lv.getAdapter().getView(0, null, lv), R.id.textView1));
		click(R.id.imgBtnAddStar);
		click(R.id.imgBtnSave);
		lv = ((AlertDialog) dlg()).getListView();
		// The row's imageView1 deletes that star from the starpos table and from Study's list.
		lv.getAdapter().getView(0, null, lv).findViewById(R.id.imageView1).performClick();
		assertEquals(str(R.string.tst_removed), toast());
		assertEquals(0, DatabaseUtils.queryNumEntries(db(), "starpos"));
		assertTrue(stdy.getStarPositionList(0).isEmpty());
	}

	// 15
	@Test
	public void sleepTimerFromTheWheelsStopsPlaybackWhenItRunsOut() throws Exception {
		opened("talk.wav");
		menu("Sleep timer");
		((WheelView) dlg().findViewById(R.id.min)).setCurrentItem(1);
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(str(R.string.timer_started) + "\n00:01", toast());
		menu("Sleep timer");
		assertTrue(shown().contains("Sleep timer (running)"));
		press(AlertDialog.BUTTON_NEGATIVE);
		SPService svc = host.service;
		// 61 s of looper time runs past the one-minute timer.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		assertEquals(str(R.string.timer_expired), toast());
		// Expiry stops the service. serve() lets Host start it again along with a new main screen,
		// so the old screen is destroyed and the service is a new instance.
		host.serve();	// the service stopped, the main screen started anew
		assertTrue(sp.isDestroyed() && host.service != svc && stdy.getCurState() != 1);
	}

	@Test
	public void sleepTimerResetAndZeroTurnItOff() throws Exception {
		opened("talk.wav");
		menu("Sleep timer");
		((WheelView) dlg().findViewById(R.id.hour)).setCurrentItem(1);
		press(AlertDialog.BUTTON_POSITIVE);
		menu("Sleep timer");
		// The neutral button resets the running one-hour timer.
		press(AlertDialog.BUTTON_NEUTRAL);
		assertEquals(str(R.string.timer_resetted), toast());
		menu("Sleep timer");
		assertFalse(shown().contains("Sleep timer (running)"));
		press(AlertDialog.BUTTON_POSITIVE);	// 0:00
		assertEquals(str(R.string.timer_resetted), toast());
	}

	// 16
	@Test
	public void popupMenuSharesShowsAboutOpensSettingsAndExits() throws Exception {
		opened("talk.wav");
		assertFalse(menu(R.id.imgBtnEq, "Subtitle sync", false).isEnabled());	// no subtitles shown
		menu("Share");
		// Share starts a chooser that wraps a plain-text intent.
		Intent chooser = shadowOf(host.app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("text/plain", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
		menu("About");
		assertTrue(shown().contains(str(R.string.app_ver)));
		// Saving ffdur 0 and leaving settings must return to the same player, not a restarted one.
		settings("ffdur", 0);
		assertTrue(host.top() == sp);
		menu("Exit");
		host.run(100);
		// Exit empties the activity stack and stops the service.
		assertTrue(host.stack.isEmpty() && host.service == null);
	}
}
