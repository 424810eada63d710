/*
 * Tests the list manager's three pager pages through Host: lists at 0, the library at 1 and
 * streams at 2. start() writes one.wav and two.wav, launches fresh, backs out of the manager that
 * comes up, and seeds lists and songs straight into stardylist.db; manager() then reopens the
 * manager from the main screen. The helpers click, find and text walk view trees, order reads
 * one-column SQL results, and playing checks that the player took over. The stream tests serve a
 * generated WAV from a local HttpServer and poll with until() while downloads run.
 */
package com.cyletra.starplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyletra.Host;
import com.cyletra.TestFiles;
import com.cyletra.global.Study;
import com.mobeta.android.dslv.DragSortListView;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

@RunWith(RobolectricTestRunner.class)
public class ListManagerTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	Host host;
	File one, two;
	ViewPager pager;

	@After
	public void close() {
		host.close();
	}

	/** a fresh start (the list manager comes up), back to the main screen; lists seeded: name, its songs ("*.wav") */
	void start(String... lists) throws Exception {
		File music = tmp.newFolder("music");
		// three.wav is written only when more than three names are given, which the drop test
		// needs.
		one = TestFiles.wav(new File(music, "one.wav"), 3000);
		two = TestFiles.wav(new File(music, "two.wav"), 3000);
		if (lists.length > 3) TestFiles.wav(new File(music, "three.wav"), 1000);
		host = new Host(music);
		host.launch();
		host.run(2000);
		// A fresh start opens the list manager; backing out reaches the main screen before any
		// seeding.
		host.top().onBackPressed();
		host.run(300);
		SQLiteDatabase db = db();
		for (String s : lists) {
			// A name without .wav becomes a list row with catidx 0, and each .wav name after it
			// joins the newest list.
			if (!s.endsWith(".wav")) db.execSQL("INSERT INTO stardyname (stardyname, catidx) VALUES (?, 0)", new Object[] {s});
			else {
				// max(id) ties the song to the most recently inserted list; duration 3000 and
				// dirkey -1 are fixed.
				db.execSQL("INSERT INTO mp3path (title, path, duration, stardykey, dirkey) SELECT ?, ?, 3000, max(id), -1 FROM stardyname",
						new Object[] {s.replace(".wav", ""), new File(music, s).getPath()});
				// The weight is 1000 plus 1000 times the rows already present, giving 1000, 2000
				// and 3000 for the first three songs. Each row points at the mp3path row just
				// inserted.
				db.execSQL("INSERT INTO mp3order (mp3order, stardykey, mp3key) SELECT (SELECT count(*) FROM mp3order) * 1000 + 1000, "
						+ "stardykey, id FROM mp3path WHERE id = last_insert_rowid()");
			}
		}
	}

	SQLiteDatabase db() {
		return host.app.openOrCreateDatabase("stardylist.db", 0, null);
	}

	/** the main screen's list button */
	StarListManager manager() {
		host.top().findViewById(R.id.imgBtnMngr).performClick();
		host.run(300);
		pager = host.top().findViewById(R.id.vp_main);
		return (StarListManager) host.top();
	}

	View page(int n) {
		pager.setCurrentItem(n, false);
		host.run(100);
		return pager.getChildAt(n);
	}

	static View find(View v, Predicate<View> p) {
		// Searches depth-first, testing the view itself before its children, and returns the first
		// match or null.
		if (p.test(v)) return v;
		for (int k = 0; v instanceof ViewGroup && k < ((ViewGroup) v).getChildCount(); k++) {
			View f = find(((ViewGroup) v).getChildAt(k), p);
			if (f != null) return f;
		}
		return null;
	}

	static View text(View v, String text) {
		return find(v, x -> x instanceof TextView && ((TextView) x).getText().toString().equals(text));
	}

	/** clicks the view of that id in the row around v, or (0) the row */
	View click(View v, int id) {
		// Climbs through parents until one has a click listener (id 0) or contains the id, so v
		// can be any view inside the row.
		while (id == 0 ? !v.hasOnClickListeners() : v.findViewById(id) == null)
			v = (View) v.getParent();
		(id == 0 ? v : v.findViewById(id)).performClick();
		host.run(200);
		// The newest dialog's decor view, or null if no dialog has been shown, so callers can
		// search what the click opened.
		return ShadowDialog.getLatestDialog() == null ? null : ShadowDialog.getLatestDialog().getWindow().getDecorView();
	}

	void ok(View dlg) {
		// button1 is the AlertDialog's positive button.
		dlg.findViewById(android.R.id.button1).performClick();
		host.run(300);
	}

	void ok() {
		ok(ShadowDialog.getLatestDialog().getWindow().getDecorView());
	}

	List<String> order(String sql, String... args) {
		List<String> l = new ArrayList<String>();
		Cursor c = db().rawQuery(sql, args);
		while (c.moveToNext()) l.add(c.getString(0));
		c.close();
		return l;
	}

	void playing(int song) {
		host.run(800);
		assertTrue(host.top() instanceof StarPlayer);
		// After 800 ms the player must be on top in state 1, with the given song index.
		assertEquals(1, Study.getInstance().getCurState());
		assertEquals(song, Study.getInstance().getCurSongIndex());
	}

	@Test
	public void freshStartShowsTheLibraryWithEachPageRendered() throws Exception {
		File music = tmp.newFolder("music");
		TestFiles.wav(new File(music, "one.wav"), 1000);
		TestFiles.wav(new File(music, "two.wav"), 1000);
		host = new Host(music);
		host.launch();
		host.run(2000);
		pager = host.top().findViewById(R.id.vp_main);
		// no list yet: the pager moves to the library, its folder filled by Intro's scan
		assertEquals(1, pager.getCurrentItem());
		assertEquals("[2, music]", Host.texts(pager.getChildAt(1)).toString());
		assertEquals(0, ((ListView) pager.getChildAt(0)).getCount());
		// imageView2 changes the library grouping, which then shows the folder and a [2] Unknown
		// group.
		click(pager.getChildAt(1), R.id.imageView2);
		assertEquals("[music, [2] Unknown]", Host.texts(pager.getChildAt(1)).toString());
		View streams = page(2);
		assertTrue(streams.findViewById(R.id.imageView1).isShown() && streams.findViewById(R.id.imageView2).isShown());
	}

	@Test
	public void listButtonShowsTheListsAndAPickedSongPlays() throws Exception {
		start("Study", "one.wav", "two.wav");
		manager();
		View lists = page(0);
		assertEquals("[Study]", Host.texts(lists).toString());
		assertTrue(text(lists, "Study").getWidth() > lists.getWidth() / 2);	// the row is as wide as the list
		click(text(lists, "Study"), R.id.textView1);
		// Clicking the list name expands it into its songs and an add row.
		assertEquals("[Study, one, two, + Add songs]", Host.texts(lists).toString());
		click(text(lists, "two"), R.id.textView1);
		playing(1);
	}

	@Test
	public void listIsRenamedAndReskinnedButLandscapeSkinsAreRefused() throws Exception {
		start("Study", "one.wav");
		manager();
		View dlg = click(text(page(0), "Study"), R.id.imageButtonCfg);
		((EditText) dlg.findViewById(R.id.editText1)).setText("Renamed");
		View skins = click(dlg, R.id.linearLayout2);
		click(text(skins, "Pink (landscape)"), 0);
		assertEquals(host.app.getString(R.string.land_err_notsupportfree), ShadowToast.getTextOfLatestToast());
		click(text(skins, "Pink"), 0);
		ok(skins);
		assertEquals("[Edit list name and skin, Renamed, Pink, Cancel, OK]", Host.texts(dlg).toString());
		ok(dlg);
		assertEquals("[Renamed 5]", order("SELECT stardyname || ' ' || catidx FROM stardyname").toString());
		assertEquals("[Renamed]", Host.texts(pager.getChildAt(0)).toString());
	}

	@Test
	public void songsAreRemovedAndAddedAndAListIsDeleted() throws Exception {
		start("Study", "one.wav", "two.wav");
		manager();
		View lists = page(0);
		click(text(lists, "Study"), R.id.textView1);
		click(text(lists, "one"), R.id.imageButtonDel);
		assertEquals("[Study, two, + Add songs]", Host.texts(lists).toString());
		// the dialog offers the library's songs not in the list
		View dlg = click(text(lists, "+ Add songs"), R.id.imageButtonDel);
		((ExpandableListView) find(dlg, x -> x instanceof ExpandableListView)).expandGroup(0);
		host.run(100);
		click(text(dlg, "one"), 0);
		ok();
		assertEquals("[Study, two, one, + Add songs]", Host.texts(lists).toString());
		// The re-added song sorts after two, and o.id orders any rows of equal weight.
		assertEquals("[two, one]", order("SELECT title FROM mp3path p JOIN mp3order o ON o.mp3key = p.id ORDER BY mp3order, o.id").toString());
		// A long press on the list name asks to delete the list, and OK removes it along with its
		// order rows.
		text(lists, "Study").performLongClick();
		host.run(100);
		ok();
		assertEquals("[]", Host.texts(lists).toString());
		assertEquals("[0]", order("SELECT count(*) FROM mp3order").toString());
	}

	@Test
	public void droppedSongTakesAWeightBetweenItsNeighboursOrAllAreWeighedAnew() throws Exception {
		start("Study", "one.wav", "two.wav", "three.wav");
		db().execSQL("UPDATE mp3order SET mp3order = 1000 + 2 * (mp3order / 1000 - 1)");	// 1000, 1002, 1004: too close to halve
		manager();
		DragSortListView lists = (DragSortListView) page(0);
		click(text(lists, "Study"), R.id.textView1);
		DragSortListView.DropListener drop = (DragSortListView.DropListener) lists.getInputAdapter();
		// Moving one past two finds no room between 1002 and 1004 for a new weight, so every song
		// is weighed again at 1000, 2000 and 3000.
		drop.drop(1, 2);
		host.run(100);
		String sql = "SELECT title || ' ' || mp3order FROM mp3path p JOIN mp3order o ON o.mp3key = p.id ORDER BY mp3order";
		assertEquals("[two 1000, one 2000, three 3000]", order(sql).toString());
		// Moving three to the top takes half the first weight: 1000 / 2 = 500.
		drop.drop(3, 1);
		host.run(100);
		assertEquals("[three 500, two 1000, one 2000]", order(sql).toString());
		assertEquals("[Study, three, two, one, + Add songs]", Host.texts(lists).toString());
	}

	@Test
	public void emptyListWarnsInsteadOfPlaying() throws Exception {
		start("Empty");
		manager();
		// Playing an empty list shows a warning, and OK leaves the manager on top.
		View warn = click(text(page(0), "Empty"), R.id.imageButton1);
		assertTrue(Host.texts(warn).contains(host.app.getString(R.string.alert_stardy_empty)));
		ok();
		assertTrue(host.top() instanceof StarListManager);
	}

	@Test
	public void folderOfTheLibraryBecomesAListThatPlays() throws Exception {
		start();
		manager();
		// Playing a library folder turns it into a list named after the folder that holds both
		// songs.
		click(text(page(1), "music"), R.id.imageButton1);
		ok();
		playing(0);
		assertEquals("[music 2]", order("SELECT stardyname || ' ' || (SELECT count(*) FROM mp3order) FROM stardyname").toString());
	}

	@Test
	public void albumSongAndSelectedFilesBecomeListsThatPlay() throws Exception {
		start();
		manager();
		View browse = page(1);
		click(browse, R.id.imageView2);
		((ExpandableListView) browse.findViewById(R.id.elv)).expandGroup(0);
		host.run(100);
		click(text(browse, "two"), 0);
		ok();
		playing(1);
		manager();
		browse = page(1);
		click(browse, R.id.imageView3);
		((ExpandableListView) browse.findViewById(R.id.elv)).expandGroup(0);
		host.run(100);
		click(text(browse, "one"), 0);
		// The bottom bar counts the selected files.
		assertEquals(" 1", ((TextView) browse.findViewById(R.id.bottomView).findViewById(R.id.textView)).getText().toString());
		click(browse.findViewById(R.id.bottomView), R.id.imageButton1);
		ok();
		playing(0);
		assertEquals("[one, two]", order("SELECT title FROM mp3path WHERE stardykey = 1").toString());
		assertEquals("[one]", order("SELECT title FROM mp3path WHERE stardykey = 2").toString());
	}

	HttpServer server(byte[] song) throws Exception {
		// Port 0 takes any free port, which is read back with getAddress().getPort().
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", ex -> {
			boolean found = ex.getRequestURI().getPath().equals("/lesson.wav");
			// Only /lesson.wav exists; any other path gets a 404, and length -1 sends it with no
			// body.
			ex.sendResponseHeaders(found ? 200 : 404, found ? song.length : -1);
			if (found) ex.getResponseBody().write(song);
			ex.close();
		});
		http.start();
		return http;
	}

	/** runs the app until the download ends (a result or an error shown) */
	boolean until(BooleanSupplier done) {
		// Up to 60 rounds of 250 ms, which is 15 s of host time; the last check decides the
		// result.
		for (int t = 0; t < 60 && !done.getAsBoolean(); t++)
			host.run(250);
		return done.getAsBoolean();
	}

	/** a URL typed into the stream page's add dialog */
	void type(View streams, String url) {
		((EditText) find(click(streams, R.id.imageView1), x -> x instanceof EditText)).setText(url);
		ok();
	}

	View downloaded(View streams) {
		// imageButton2 appears on the stream row once its download finishes.
		until(() -> streams.findViewById(R.id.imageButton2) != null && streams.findViewById(R.id.imageButton2).isShown());
		return streams.findViewById(R.id.imageButton2);
	}

	@Test
	public void typedStreamIsDownloadedAndPlays() throws Exception {
		byte[] song = Files.readAllBytes(TestFiles.wav(tmp.newFile("lesson.wav"), 3000).toPath());
		HttpServer http = server(song);
		String url = "http://127.0.0.1:" + http.getAddress().getPort();
		start();
		manager();
		View streams = page(2);
		type(streams, url + "/missing.wav");
		assertTrue(until(() -> Host.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("File Not Found")));
		// A failed download leaves no urllist4 row.
		assertEquals("[0]", order("SELECT count(*) FROM urllist4").toString());
		type(streams, url + "/lesson.wav");
		click(downloaded(streams), 0);
		// The server is stopped before the song plays, so playback comes from the downloaded file.
		http.stop(0);
		playing(0);
		String path = order("SELECT path FROM urllist4").get(0);
		assertArrayEquals(song, Files.readAllBytes(new File(path).toPath()));
		// The downloaded song joins a list named StarPlayer.
		assertEquals("[StarPlayer]", order("SELECT s.stardyname FROM mp3path p JOIN stardyname s ON s.id = p.stardykey WHERE path = ?",
				path).toString());
	}

	@Test
	public void aDownloadThatFailsAfterANewerOneStartedRemovesOnlyItself() throws Exception {
		byte[] song = Files.readAllBytes(TestFiles.wav(tmp.newFile("lesson.wav"), 1000).toPath());
		HttpServer http = server(song);
		CountDownLatch late = new CountDownLatch(1);
		http.createContext("/late.wav", ex -> {	// answers 404 once the newer download is there
			try { late.await(10, TimeUnit.SECONDS); } catch (InterruptedException e) { }
			ex.sendResponseHeaders(404, -1);
			ex.close();
		});
		String url = "http://127.0.0.1:" + http.getAddress().getPort();
		start();
		manager();
		View streams = page(2);
		type(streams, url + "/late.wav");
		type(streams, url + "/lesson.wav");
		// Released after the second URL is typed, so the 404 reaches the older download while the
		// newer one is running.
		late.countDown();
		assertTrue(until(() -> Host.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("File Not Found")));
		downloaded(streams);
		http.stop(0);
		// Only the newer stream's row survives the older one's failure.
		assertEquals("[" + url + "/lesson.wav]", order("SELECT url FROM urllist4").toString());
		assertArrayEquals(song, Files.readAllBytes(new File(order("SELECT path FROM urllist4").get(0)).toPath()));
	}

	@Test
	public void qrScanHandsItsUrlToTheDownloads() throws Exception {
		HttpServer http = server(Files.readAllBytes(TestFiles.wav(tmp.newFile("lesson.wav"), 1000).toPath()));
		start();
		manager();
		View streams = page(2);
		click(streams, R.id.imageView2);
		Activity scanner = host.top();
		assertTrue(scanner instanceof QRScannerACtivity);
		// Finishing the scanner without a result brings up a Cancelled toast.
		scanner.finish();
		host.run(200);
		assertEquals("Cancelled", ShadowToast.getTextOfLatestToast());
		click(streams, R.id.imageView2);
		// The URL comes back in the SCAN_RESULT extra, as it would from a real scan.
		host.top().setResult(Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT",
				"http://127.0.0.1:" + http.getAddress().getPort() + "/lesson.wav"));
		host.top().finish();
		assertTrue(downloaded(streams).isShown());
		host.run(500);
		http.stop(0);
		// Over 80000 bytes means the whole 1000 ms WAV arrived: 44 + 2 × 44100 × 1000 / 1000 =
		// 88244 bytes, by the arithmetic AudioInfoTest checks for these files.
		assertTrue(new File(order("SELECT path FROM urllist4").get(0)).length() > 80000);
	}
}
