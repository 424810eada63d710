/*
 * Drives StarPlayer end to end under Robolectric and checks the results on the Study singleton:
 * play state, play position, stars, A-B marks and skin. Each test first calls opened(), which
 * fills the music folder and sets the host, music and s fields. Input then arrives as key events,
 * MEDIA_BUTTON and system broadcasts, or clicks on notification and widget views. restart() writes
 * settings into the "starcfg" preferences and the list database and then starts a new Host, so the
 * settings are read on that fresh start. The @After close() dereferences host, so a test that
 * never calls opened() fails there.
 */
package com.cyletra.starplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.TextView;

import com.cyletra.Host;
import com.cyletra.TestFiles;
import com.cyletra.global.Study;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SystemTest {
	/**
	 * Holds the music folder, so the WAV files are new for each test.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * restart() replaces this Host, so helpers read the field rather than keeping a local copy.
	 */
	Host host;
	File music;
	/**
	 * Re-read from Study.getInstance() after each new Host, since the instance read before a
	 * restart may not be the one in use.
	 */
	Study s;

	@After
	public void close() {
		host.close();
	}

	/** song two opened from another app; back from the list manager to the main screen, playing */
	StarPlayer opened() throws Exception {
		music = tmp.newFolder("music");
		TestFiles.wav(new File(music, "one.wav"), 3000);
		TestFiles.wav(new File(music, "two.wav"), 30000);
		host = new Host(music);
		StarPlayer sp = (StarPlayer) host.open(2, 2000);
		s = Study.getInstance();
		return sp;
	}

	/** a new process started from the launcher, the list in the given skin and the given settings; play pressed */
	StarPlayer restart(int skin, Object... prefs) throws Exception {
		// host.app is still used after close() to edit the preferences and database that the next
		// Host starts with.
		host.close();
		android.content.SharedPreferences.Editor e = host.app.getSharedPreferences("starcfg", 0).edit().putInt("lastskin", skin);
		// prefs are key/value pairs: a String key at each even index and an Integer at the next
		// index, so restart(0, "mkey", 6) writes mkey=6. An odd count throws
		// ArrayIndexOutOfBoundsException, and a wrong type throws ClassCastException.
		for (int i = 0; i < prefs.length; i += 2)
			e.putInt((String) prefs[i], (Integer) prefs[i + 1]);
		// commit() writes synchronously, so the values are on disk before the new Host launches.
		e.commit();
		SQLiteDatabase db = host.app.openOrCreateDatabase("stardylist.db", Context.MODE_PRIVATE, null);
		// Every row gets the skin, whichever list is current when the app starts.
		db.execSQL("UPDATE stardyname SET catidx = ?", new Object[] {skin});
		db.close();
		host = new Host(music);
		host.launch();
		host.run(1500);
		s = Study.getInstance();
		// Throws ClassCastException if any other activity is on top after launch.
		StarPlayer sp = (StarPlayer) host.top();
		sp.findViewById(R.id.imgBtnPlay).performClick();
		host.run(300);
		return sp;
	}

	/** the headset's button: the system's MEDIA_BUTTON broadcasts */
	void media(int code, int... actions) {
		// Every broadcast is sent before serve(), so DOWN, UP, DOWN, UP arrives as one burst. The
		// combined-key test relies on this to make a double click.
		for (int a : actions)
			host.app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(a, code)));
		host.serve();
	}

	void press(int code) {
		// A full click, then 150 ms for the service to act.
		media(code, KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP);
		host.run(150);
	}

	/**
	 * Depth-first search returning the first view that is an instance of c, has the given id (0
	 * matches any id) and is itself VISIBLE. Only the view's own visibility is checked, so the
	 * children of a hidden group are still searched.
	 */
	static View find(View v, Class<?> c, int id) {
		if (c.isInstance(v) && (id == 0 || v.getId() == id) && v.getVisibility() == View.VISIBLE) return v;
		for (int k = 0; v instanceof ViewGroup && k < ((ViewGroup) v).getChildCount(); k++) {
			View f = find(((ViewGroup) v).getChildAt(k), c, id);
			if (f != null) return f;
		}
		return null;
	}

	@Test
	public void keysHeadsetUnplugAndCallReachTheService() throws Exception {
		StarPlayer sp = opened();
		AudioManager am = (AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE);
		am.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);	// the device's volume: raising from 0 is refused by the host
		sp.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));	// opens the volume dialog
		host.run(100);
		// The volume dialog handles the key itself and raises the music stream by one step, from 5
		// to 6.
		ShadowDialog.getLatestDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertEquals(6, am.getStreamVolume(AudioManager.STREAM_MUSIC));
		ShadowDialog.getLatestDialog().dismiss();
		for (int a : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP})	// P: a star at the position
			sp.dispatchKeyEvent(new KeyEvent(a, KeyEvent.KEYCODE_P));
		host.run(100);
		// One star now sits in the current song's list.
		assertEquals(1, s.getStarPositionList(s.getCurSongIndex()).size());

		// In these tests, state 2 follows a pause and state 1 follows play.
		press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
		assertEquals(2, s.getCurState());
		press(KeyEvent.KEYCODE_HEADSETHOOK);
		assertEquals(1, s.getCurState());
		host.run(400);	// an unplug in the service's first 3 s is ignored
		host.app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));	// unplugged
		host.run(150);
		assertEquals(2, s.getCurState());
		press(KeyEvent.KEYCODE_MEDIA_PLAY);
		// A ringing call while playing must leave the player paused (state 2).
		host.app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
				.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
		host.run(150);
		assertEquals(2, s.getCurState());
	}

	@Test
	public void notificationAndWidgetButtonsDriveTheService() throws Exception {
		opened();
		NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The service's notification is looked up by its id 1088, and its RemoteViews are inflated
		// into a throwaway FrameLayout so their buttons can be clicked.
		View n = shadowOf(nm).getNotification(1088).contentView.apply(host.app, new FrameLayout(host.app));
		assertEquals("two", ((TextView) n.findViewById(R.id.textView2)).getText().toString());
		n.findViewById(R.id.imageButton2).performClick();	// play / pause
		host.run(150);
		assertEquals(2, s.getCurState());
		n.findViewById(R.id.imageButton3).performClick();	// memo: no memo app here, a toast tells so
		host.run(150);
		assertTrue(ShadowToast.getLatestToast() != null);
		// The last broadcast the app sent must be ACTION_CLOSE_SYSTEM_DIALOGS.
		assertEquals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS, shadowOf(host.app).getBroadcastIntents().get(shadowOf(host.app).getBroadcastIntents().size() - 1).getAction());
		n.findViewById(R.id.imageButton1).performClick();	// close: the service ends, the main screen too
		host.run(150);
		assertNull(host.service);
		assertTrue(host.stack.isEmpty());

		// two widgets put on the home screen while the service is idle show the last song; the first one is used
		ShadowAppWidgetManager wm = shadowOf(AppWidgetManager.getInstance(host.app));
		// Two widget ids are created, and only the first is driven.
		int id = wm.createWidgets(StarPlayerWidget.class, R.layout.widget, 2)[0];
		View w = wm.getViewFor(id);
		assertEquals("two", ((TextView) w.findViewById(R.id.textView1)).getText().toString());
		w.findViewById(R.id.imageButton2).performClick();	// play: the service starts and plays the last list
		host.run(300);
		assertEquals(1, s.getCurState());
		// The widget view is fetched again after each update, so clicks land on the current layout
		// rather than a stale one; the same holds at 162 and 164.
		w = wm.getViewFor(id);
		w.findViewById(R.id.imageButton4).performClick();	// repeat: one song
		host.run(150);
		// The "(1)" prefix shows repeat-one on the song title.
		assertEquals("(1)two", ((TextView) wm.getViewFor(id).findViewById(R.id.textView1)).getText().toString());
		int pos = s.nCurPlayPos;
		wm.getViewFor(id).findViewById(R.id.imageButton5).performClick();	// back 2.5 s
		host.run(150);
		assertTrue(s.nCurPlayPos < pos);
	}

	@Test
	public void listeningAndMusicSkinsComeUpAndPlayLandscapeIsRefused() throws Exception {
		opened();
		StarPlayer sp = null;
		// The loop ends on skin 7, which is why lm.skinId is expected to be 7 further down.
		for (int skin : new int[] {0, 1, 3, 5, 2, 7}) {
			sp = restart(skin);
			assertEquals(skin, s.getSkinId());
			// Only skins 2 and 7 have musicbg, and only skins 3 and 5 have imageView5.
			assertEquals("skin " + skin, skin == 2 || skin == 7, sp.findViewById(R.id.musicbg) != null);
			assertEquals("skin " + skin, skin == 3 || skin == 5, sp.findViewById(R.id.imageView5) != null);
			assertEquals("skin " + skin, 1, s.getCurState());
		}
		// landscape skins (list order 3 and 5) are behind the licence check: the skin picker refuses them
		sp.findViewById(R.id.imgBtnMngr).performClick();
		host.run(300);
		StarListManager lm = (StarListManager) host.top();
		find(lm.getWindow().getDecorView(), View.class, R.id.imageButtonCfg).performClick();
		host.run(100);
		find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), View.class, R.id.linearLayout2).performClick();
		host.run(100);
		GridView g = (GridView) find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), GridView.class, 0);
		for (int p : new int[] {3, 5}) {
			// The toast is reset each round, so the asserted text comes from this click alone.
			ShadowToast.reset();
			// getView builds a fresh item view for position p and clicks it directly, without
			// going through the grid's own children.
			g.getAdapter().getView(p, null, g).performClick();
			assertEquals(lm.getString(R.string.land_err_notsupportfree), ShadowToast.getTextOfLatestToast());
			assertEquals(7, lm.skinId);	// the list's own skin stays picked
		}
	}

	@Test
	public void mediaKeyActsAsTheMappedButton() throws Exception {
		opened();
		restart(0, "mkey", 6);	// A-B
		press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
		// With mkey 6, the first press sets mark A and the second sets a later mark B, while play
		// continues (state 1).
		assertTrue(s.abA > 0);
		press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
		assertTrue(s.abB > s.abA);
		assertEquals(1, s.getCurState());
	}

	@Test
	public void heldMediaKeyScansUntilReleased() throws Exception {
		opened();
		StarPlayer sp = restart(0, "mkey", 9, "ffdur", 0);	// FF, hold-to-scan
		// restart() left the song playing, so this second click pauses it.
		sp.findViewById(R.id.imgBtnPlay).performClick();	// paused: only the scan moves
		host.run(200);
		int pos = s.nCurPlayPos;
		media(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.ACTION_DOWN);
		host.run(500);
		media(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.ACTION_UP);
		host.run(200);
		int held = s.nCurPlayPos;
		// Holding the key for 500 ms of run time plus the 200 ms after release must move the
		// position by at least 1000.
		assertTrue(held - pos >= 1000);
		host.run(300);
		// After release, a further 300 ms must leave the position unchanged, so the scan has
		// stopped.
		assertEquals(held, s.nCurPlayPos);
	}

	@Test
	public void combinedKeyTellsClickDoubleClickAndHold() throws Exception {
		opened();
		restart(0, "mkey", 8, "cmbc", 0, "cmbd", 7, "cmbl", 2);	// click play, double A-B, hold add star
		media(KeyEvent.KEYCODE_HEADSETHOOK, KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP, KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP);
		// The 700 ms lets the double-click window close, so the burst counts as one double click
		// and sets A-B mark A.
		host.run(700);
		assertTrue(s.abA > 0);
		assertEquals(1, s.getCurState());
		media(KeyEvent.KEYCODE_HEADSETHOOK, KeyEvent.ACTION_DOWN);
		host.run(500);
		media(KeyEvent.KEYCODE_HEADSETHOOK, KeyEvent.ACTION_UP);
		host.run(100);
		assertEquals(2, s.getStarPositionList(s.getCurSongIndex()).size());	// A and the held key's star
		press(KeyEvent.KEYCODE_HEADSETHOOK);
		// The 600 ms lets the single click resolve as a click (play, which pauses here) rather
		// than waiting for a second press.
		host.run(600);
		assertEquals(2, s.getCurState());
	}
}
