/*
 * Robolectric tests for the screens around the main player: settings, the lyrics picker, the file
 * browser and help. Each one builds a Host over a temporary music folder of generated WAV files
 * through host(). The tests then drive real views: clicks, list rows and dialog buttons. They
 * check what the screens leave behind in prefs, in the database, in toasts and in the service's
 * fields. Helpers need host() first, since host and music are set there. settings() and browser()
 * return the screen that ends up on top of the host's stack, cast to the expected class.
 */
package com.cyletra.starplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ListView;
import android.widget.TextView;

import com.cyletra.Host;
import com.cyletra.TestFiles;
import com.cyletra.global.SPDialogAbout;
import com.cyletra.global.SPDialogDetail;
import com.cyletra.global.SPDialogHelp;
import com.cyletra.global.SPGlobal;
import com.cyletra.global.Study;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	/**
	 * A fresh folder for each test, so files written by one test never reach another.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Set by host(), which every test reaches directly or through main() or browser(), so close()
	 * always has one.
	 */
	Host host;
	/**
	 * The root handed to the file browser as TargetPath.
	 */
	File music;

	@After
	public void close() {
		host.close();
	}

	/**
	 * One file at each depth (root, sub, sub/deep), which is what lets adding a folder with and
	 * without its subfolders give different counts (1 and 2). The lengths are in ms, so one.wav
	 * shows as 00:04.
	 */
	Host host() throws Exception {
		music = tmp.newFolder("music");
		TestFiles.wav(new File(music, "one.wav"), 4000);
		TestFiles.wav(new File(music, "sub/two.wav"), 1000);
		TestFiles.wav(new File(music, "sub/deep/three.wav"), 1000);
		return host = new Host(music);
	}

	/** a fresh start; back from the list manager to the main screen */
	StarPlayer main() throws Exception {
		host().launch();
		// Gives the launch time to settle before the list manager is expected on top.
		host.run(2500);
		// With no list yet the list manager covers the main screen; back returns to it.
		host.top().onBackPressed();
		host.run(300);
		return (StarPlayer) host.top();
	}

	/** the settings screen from the main screen's popup menu */
	SPConfig settings(StarPlayer sp) {
		// The Eq button opens the popup menu.
		sp.findViewById(R.id.imgBtnEq).performClick();
		// The popup is its own window, so its list is looked up under the newest view root, the
		// last of the names.
		WindowManagerGlobal g = WindowManagerGlobal.getInstance();
		String[] n = g.getViewRootNames();
		ListView l = list(g.getRootView(n[n.length - 1]));
		// Matched by item id, not position, so the menu's order does not matter.
		for (int i = 0; i < l.getAdapter().getCount(); i++)
			if (((MenuItem) l.getAdapter().getItem(i)).getItemId() == R.id.menu_cfg) touch(l, i);
		// After serving, the settings screen must be on top, or the cast fails.
		host.serve();
		return (SPConfig) host.top();
	}

	/**
	 * Depth first: returns the first ListView in child order, or null if there is none. The loop
	 * does not run for a view that is not a ViewGroup.
	 */
	static ListView list(View v) {
		if (v instanceof ListView) return (ListView) v;
		for (int k = 0; v instanceof ViewGroup && k < ((ViewGroup) v).getChildCount(); k++)
			if (list(((ViewGroup) v).getChildAt(k)) != null) return list(((ViewGroup) v).getChildAt(k));
		return null;
	}

	static void touch(ListView l, int pos) {
		// A freshly made row view, its position and the adapter's id go to performItemClick, which
		// fires the list's item click listener as a tap would.
		l.performItemClick(l.getAdapter().getView(pos, null, l), pos, l.getAdapter().getItemId(pos));
	}

	/** a choice in the dialog on screen */
	static void choose(int pos) {
		// pos is zero-based among the dialog's items.
		touch(((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getListView(), pos);
	}

	/** the row of a list whose path ends so, as the screen shows it */
	static View row(ListView l, String end) {
		// Compares String.valueOf of each adapter item, so the item's text must end with the given
		// path. With no match it throws an AssertionError naming the path.
		for (int k = 0; k < l.getAdapter().getCount(); k++)
			if (String.valueOf(l.getAdapter().getItem(k)).endsWith(end)) return l.getAdapter().getView(k, null, l);
		throw new AssertionError(end);
	}

	/** what a caller does: it starts the screen for a result */
	Activity startFrom(Activity caller, Intent i, int request) {
		caller.startActivityForResult(i, request);
		// The start is recorded on both the caller's and the application's shadow; these two calls
		// take it off both queues, and host.start then creates the screen with the caller and
		// request code.
		shadowOf(caller).getNextStartedActivityForResult();
		shadowOf(host.app).getNextStartedActivity();
		return host.start(i, caller, request);
	}

	static Object field(Object o, String name) throws Exception {
		// getDeclaredField looks only at the object's own class, so the field must be declared
		// there, not inherited.
		java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	static List<String> shown(Dialog d) {
		return Host.texts(d.getWindow().getDecorView());
	}

	@Test
	public void settingsRowsWriteTheirPrefsAndTheServiceReloadsThem() throws Exception {
		StarPlayer sp = main();
		host.app.getSharedPreferences("starcfg", 0).edit().remove("shdw").commit();	// a shadow key not chosen yet
		SPConfig cfg = settings(sp);
		// Every row is built once, including the one whose key was just removed.
		for (int i = 0; i < cfg.getListView().getAdapter().getCount(); i++)
			cfg.getListView().getAdapter().getView(i, null, cfg.getListView());
		// Row 2 is the rewind / fast forward step; choice 2 is 2 s.
		touch(cfg.getListView(), 2);	// rewind / fast forward step: 2 s
		choose(2);
		// Row 1 is the headset button; choice 7 is A-B repeat.
		touch(cfg.getListView(), 1);	// headset button: A-B repeat
		choose(7);
		assertEquals(2, host.app.getSharedPreferences("starcfg", 0).getInt("ffdur", -1));
		assertTrue(Host.texts(cfg.getListView().getAdapter().getView(2, null, cfg.getListView())).contains("2 s"));
		cfg.onBackPressed();
		host.run(300);
		assertTrue(host.top() instanceof StarPlayer);
		// The 2 s choice reaches the service as 2000 ms once the main screen is back.
		assertEquals(2000, field(host.service, "nFBms"));
		assertEquals(SPGlobal.KEYMAP_ID_AB, field(host.service, "nKeyMap"));
	}

	@Test
	public void silenceAnalysisTurnedOffMakesTheMainScreenRefuseSilenceJumps() throws Exception {
		StarPlayer sp = (StarPlayer) host().open(1, 2000);
		SPConfig cfg = settings(sp);
		// Row 10 is silence detection; choice 0 turns it off.
		touch(cfg.getListView(), 10);	// silence detection: off
		choose(0);
		cfg.onBackPressed();
		host.run(300);
		sp.findViewById(R.id.imgBtnFFSL).performClick();
		assertEquals(sp.getString(R.string.tst_sl_anal_off), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void lyricsPickerBrowsesFiltersAndPicksAText() throws Exception {
		StarPlayer sp = main();
		// Text files under external storage; the .dat file must not be listed.
		File dir = new File(Environment.getExternalStorageDirectory(), "texts");
		TestFiles.write(new File(dir, "one.txt"), "first".getBytes());
		TestFiles.write(new File(dir, "two.txt"), "second line".getBytes());
		TestFiles.write(new File(dir, "two.dat"), "none".getBytes());
		sp.findViewById(R.id.imageButtonTxt).performClick();
		host.serve();
		LyricsListManager ll = (LyricsListManager) host.top();
		// Row 0 is the texts folder; opening it lists ../ and the two .txt files.
		touch(ll.getListView(), 0);	// texts/
		assertEquals(3, ll.getListView().getAdapter().getCount());	// ../, one.txt, two.txt
		((TextView) ll.findViewById(R.id.editText2)).setText("two");
		assertEquals(1, ll.getListView().getAdapter().getCount());
		// Picking the one row left returns to the main screen with the text in the lyrics pad and
		// its folder kept as the dirl pref.
		touch(ll.getListView(), 0);
		host.run(300);
		assertTrue(host.top() instanceof StarPlayer);
		assertEquals("second line", ((TextView) field(sp, "textPadLyrics")).getText().toString().trim());
		assertEquals(dir.getPath(), host.app.getSharedPreferences("starcfg", 0).getString("dirl", null));
	}

	/** the file browser over the music folder, started for list "mine" as the list manager would */
	FListManager browser(Activity caller) {
		// A new row in stardyname gives the id of list "mine", passed as TargetId, with request
		// code 1.
		SQLiteDatabase db = host.app.openOrCreateDatabase("stardylist.db", 0, null);
		ContentValues v = new ContentValues();
		v.put("stardyname", "mine");
		long id = db.insert("stardyname", null, v);
		db.close();
		return (FListManager) startFrom(caller, new Intent(caller, FListManager.class).putExtra("TargetId", (int) id)
				.putExtra("TargetPath", music.getPath()), 1);
	}

	@Test
	public void fileBrowserAddsTheSelectedFileAndTheListPlays() throws Exception {
		// The browser is started from the list manager, so its result goes there.
		main().findViewById(R.id.imgBtnMngr).performClick();
		host.serve();
		FListManager fl = browser(host.top());
		row(fl.getListView(), "one.wav").performClick();
		fl.findViewById(R.id.button3).performClick();	// add and play
		host.run(800);
		assertTrue(host.top() instanceof StarPlayer);
		// After add and play only the main screen is left, playing list "mine".
		assertEquals(1, host.stack.size());
		assertEquals("mine", Study.getInstance().getName());
		assertEquals(1, Study.getInstance().getCurState());
	}

	@Test
	public void fileBrowserAddsFoldersScansDetailsAndDeletesOnlyWhenStopped() throws Exception {
		FListManager fl = browser(main());
		View sub = row(fl.getListView(), "sub/");
		// The folder alone holds just two.wav; with subfolders, three.wav adds a second file.
		sub.findViewById(R.id.imageButton2).performClick();	// the folder alone
		host.run(200);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("1 files"));
		sub.findViewById(R.id.imageButton2).performLongClick();	// with its subfolders
		host.run(200);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("2 files"));

		// A file made after the browser was shown, so only the scan can find it.
		File fresh = TestFiles.wav(new File(music, "sub/new.wav"), 500);
		sub.findViewById(R.id.imageButton1).performClick();	// fast scan
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.run(200);
		assertTrue(com.cyletra.MediaProvider.scanned.contains(fresh));
		assertEquals("Media scanning completed", ShadowToast.getTextOfLatestToast());

		View one = row(fl.getListView(), "one.wav");
		// The details dialog shows the name, the length (4000 ms as 00:04) and the kind.
		one.performLongClick();	// details
		assertTrue(ShadowDialog.getLatestDialog() instanceof SPDialogDetail);
		assertTrue(shown(ShadowDialog.getLatestDialog()).containsAll(List.of("one.wav", "00:04", "File Info-(Audio)")));

		one.performClick();
		fl.findViewById(R.id.button2).performClick();	// added to the list
		host.run(200);
		one.performClick();
		// State 1 (playing) makes the delete be refused with a toast and the file kept.
		Study.getInstance().setCurState(1);	// a song plays
		fl.findViewById(R.id.button1).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.serve();
		assertEquals(fl.getString(R.string.tst_cannot_del_playing), ShadowToast.getTextOfLatestToast());
		assertTrue(new File(music, "one.wav").exists());
		// At state 3 the delete goes through: the file and its mp3path rows are removed, and the
		// toast starts with the count.
		Study.getInstance().setCurState(3);
		fl.findViewById(R.id.button1).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.serve();
		assertFalse(new File(music, "one.wav").exists());
		SQLiteDatabase db = host.app.openOrCreateDatabase("stardylist.db", 0, null);
		assertEquals(0, DatabaseUtils.queryNumEntries(db, "mp3path", "path LIKE ?", new String[] {"%one.wav"}));
		db.close();
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("1 "));
	}

	@Test
	public void helpControlsOpenTheirPopupsUnderTheTrialBanner() throws Exception {
		HelpActivity h = (HelpActivity) host().start(new Intent(host.app, HelpActivity.class), null, 0);
		assertTrue(Host.texts(h.getWindow().getDecorView()).contains("Trial version"));
		int[] ids = {R.id.imageButton1, R.id.tvABTime, R.id.imgBtnLstncfg, R.id.imgBtnPlay, R.id.imgBtnStick, R.id.imgBtnMenu,
				R.id.imgBtnMngr, R.id.imgBtnFB, R.id.imgBtnFF, R.id.imgBtnAB, R.id.imgBtnFBS, R.id.imgBtnFFS, R.id.imgBtnABS,
				R.id.imgBtnFBSL, R.id.imgBtnFFSL, R.id.imgBtnABSL, R.id.imgBtnShd, R.id.imgBtnAddStar, R.id.imgBtnDelStar,
				R.id.imgBtnSave, R.id.imgBtnSpdDn, R.id.imgBtnSpdUp, R.id.imgBtnEq};
		// Each dialog is dismissed before the next click, so the latest dialog is always the one
		// that click opened.
		for (int id : ids) {
			h.findViewById(id).performClick();
			Dialog d = ShadowDialog.getLatestDialog();
			assertTrue(d instanceof SPDialogHelp && d.isShowing());
			d.dismiss();
		}
		// The last dialog, from imgBtnEq, carries the pitch help title.
		assertTrue(shown(ShadowDialog.getLatestDialog()).contains(h.getString(R.string.help_pitch_title)));
		// The about dialog is made directly, not through a control.
		new SPDialogAbout(h).show();
		assertTrue(shown(ShadowDialog.getLatestDialog()).contains(h.getString(R.string.about_sp)));
	}
}
