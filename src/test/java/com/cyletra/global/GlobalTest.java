package com.cyletra.global;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cyletra.MediaProvider;
import com.cyletra.starplayer.StarEQDB;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class GlobalTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	/** the media library, keeping the last cursor it answered with; no cursor while storage is unmounted */
	public static class Library extends MediaProvider {
		static boolean unmounted;
		static Cursor last;
		@Override
		public Cursor query(android.net.Uri uri, String[] projection, String selection, String[] args, String sort) {
			return last = unmounted ? null : super.query(uri, projection, selection, args, sort);
		}
	}

	@Test
	public void foldersSortAsAPersonReads() {
		ArrayList<SPContentStore.FolderInfo> l = new ArrayList<SPContentStore.FolderInfo>();
		String[] names = {"track10", "Track2", "track1b", "track01a", "Lesson", "track2x"};
		for (String n : names) {
			SPContentStore.FolderInfo f = new SPContentStore.FolderInfo();
			f.name = n;
			l.add(f);
		}
		Collections.sort(l);
		String[] got = new String[l.size()];
		for (int i = 0; i < got.length; i++) got[i] = l.get(i).name;
		assertArrayEquals(new String[] {"Lesson", "track01a", "track1b", "Track2", "track2x", "track10"}, got);
	}

	@Test
	public void equalizerSurvivesTheEqeffectRow() throws Exception {
		SQLiteDatabase db = SQLiteDatabase.create(null);
		db.execSQL(SPGlobal.CREATE_TABLE_EQ);
		ContentValues v = new ContentValues();
		v.put("eqdata", StarEQDB.toByteArray(new StarEQDB(3, new int[] {-300, 0, 450}, 200, 4)));
		db.insert("eqeffect", null, v);
		Cursor c = db.rawQuery("SELECT * FROM eqeffect", null);
		c.moveToFirst();
		StarEQDB eq = StarEQDB.toObject(c.getBlob(5));
		assertEquals(3, eq.getBandNum());
		assertEquals(450, eq.getBandLvl(2));
		assertEquals(200, eq.getBoost());
		assertEquals(4, eq.getReverb());
	}

	@Test
	public void mediaLibraryQueries() throws Exception {
		MediaProvider.root = tmp.getRoot();
		File song = tmp.newFile("a.mp3");
		Robolectric.setupContentProvider(Library.class, "media");
		// storage unmounted: the reload finds nothing instead of failing
		SPContentStore cs = SPContentStore.getInstance(RuntimeEnvironment.getApplication());
		cs.cTxt = RuntimeEnvironment.getApplication();
		Library.unmounted = true;
		assertEquals(0, cs.initContentDB());
		Library.unmounted = false;
		// album art looked up by path closes its query
		SPContentStore.getBitmapImage(RuntimeEnvironment.getApplication().getContentResolver(), song.getPath(), 48);
		assertTrue(Library.last.isClosed());
	}

	@Test
	public void playStateListenerHearsTheOldStateThenTheNew() {
		Study s = Study.getInstance();
		s.initAll();
		final ArrayList<Integer> got = new ArrayList<Integer>();
		s.setOnPlayStateChangedListener((oldState, newState) -> { got.add(oldState); got.add(newState); });
		s.setCurState(1);
		s.setCurState(2);
		s.initAll();
		assertEquals(Arrays.asList(0, 1, 1, 2), got);
	}

	@Test
	public void starPointForASongNotInTheListIsNotAdded() {
		Study s = Study.getInstance();
		s.initAll();
		s.addSongList("a", "/a.mp3", 1000, 7, new ArrayList<Integer>(), null);
		assertEquals(-1, s.addStarPoint(8, 500));
		assertEquals(0, s.addStarPoint(7, 500));
		s.initAll();
	}

	@Test
	public void timedRefreshWithoutRefreshListenerKeepsReportingPositions() {
		DisplayManager d = new DisplayManager();
		final ArrayList<Integer> got = new ArrayList<Integer>();
		d.setUIActive(true);
		d.setPosChangeIfListener(p -> got.add(p));
		d.setTimedRefresh(2);
		d.setPos(100);
		d.setPos(200);
		d.setPos(300);
		assertEquals(Arrays.asList(100, 200, 300), got);
	}
}
