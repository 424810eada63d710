/*
 * Robolectric tests for starting the app and for audio opened by another app. host() writes two
 * WAV files and builds a Host over them. launch() must end with the main screen at the bottom of
 * the stack and the service bound, and with the list manager on top while no list exists. opened()
 * sends a VIEW intent for media id 2, backs out of the list manager and returns the main screen,
 * where song two plays.
 */
package com.cyletra.starplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.cyletra.Host;
import com.cyletra.TestFiles;
import com.cyletra.global.Study;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class StarPlayerTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	Host host;

	@After
	public void close() {
		host.close();
	}

	Host host() throws Exception {
		File music = tmp.newFolder("music");
		// Lengths in ms: 3 s, a 500 ms part, then 3 s; two.wav is 30 s.
		TestFiles.wav(new File(music, "one.wav"), 3000, 500, 3000);
		TestFiles.wav(new File(music, "two.wav"), 30000);
		return host = new Host(music);
	}

	@Test
	public void startShowsTheMainScreenWithTheServiceBound() throws Exception {
		host().launch();
		host.run(2500);
		assertTrue(host.stack.get(0) instanceof StarPlayer);
		assertNotNull(host.service);
		// no list yet: the list manager comes up over the main screen, the media library scanned by Intro
		assertTrue(host.top() instanceof StarListManager);
		// Both generated files are in the content store after the scan.
		assertEquals(2, Study.getInstance().getContentStore().size());
		host.top().onBackPressed();
		host.run(300);
		assertTrue(host.top() instanceof StarPlayer);
		assertNotNull(host.top().findViewById(R.id.imgBtnPlay));
		// The binding made at start stays in place after returning to the main screen.
		assertFalse(shadowOf(host.app).getBoundServiceConnections().isEmpty());
	}

	/** another app opens song two; on a fresh start the list manager comes up over it: back to the main screen */
	StarPlayer opened() throws Exception {
		// Started with no caller and request code 0, as an outside app would start it.
		host().start(new Intent(Intent.ACTION_VIEW, Uri.parse("content://media/external/audio/media/2")), null, 0);
		host.run(2000);
		assertTrue(host.top() instanceof StarListManager);
		host.top().onBackPressed();
		host.run(300);
		return (StarPlayer) host.top();
	}

	@Test
	public void openedAudioLandsInItsListAndPlays() throws Exception {
		opened();
		SQLiteDatabase db = host.app.openOrCreateDatabase("stardylist.db", Context.MODE_PRIVATE, null);
		// Song two must have been stored in the list named "StarPlayer".
		Cursor c = db.rawQuery("SELECT p.title FROM mp3path p JOIN stardyname s ON p.stardykey = s.id WHERE s.stardyname = ?",
				new String[] {"StarPlayer"});
		assertTrue(c.moveToFirst());
		assertEquals("two", c.getString(0));
		c.close();
		db.close();
		assertEquals(1, Study.getInstance().getCurState());
		// By now play has moved past the start.
		assertTrue(Study.getInstance().nCurPlayPos > 0);
	}

	@Test
	public void playButtonPausesAndResumesAndTheTimeMoves() throws Exception {
		StarPlayer sp = opened();
		android.widget.TextView time = sp.findViewById(R.id.tvPlayTime);
		String before = time.getText().toString();
		// With play going on, 1.2 s must change the shown time.
		host.run(1200);
		assertFalse(before.equals(time.getText().toString()));
		sp.findViewById(R.id.imgBtnPlay).performClick();
		host.run(300);
		// State 2 is paused; another click goes back to state 1, playing.
		assertEquals(2, Study.getInstance().getCurState());
		assertFalse(host.service == null);
		sp.findViewById(R.id.imgBtnPlay).performClick();
		host.run(300);
		assertEquals(1, Study.getInstance().getCurState());
	}
}
