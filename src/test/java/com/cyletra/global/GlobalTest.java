package com.cyletra.global;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cyletra.starplayer.StarEQDB;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class GlobalTest {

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
}
