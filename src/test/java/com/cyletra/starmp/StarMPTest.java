package com.cyletra.starmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.cyletra.TestFiles;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;

/** StarMP over the native decoder, driven as SPService drives it. */
@RunWith(RobolectricTestRunner.class)
public class StarMPTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	private StarMP open(int... spans) throws Exception {
		StarMP mp = new StarMP(1000);
		File f = TestFiles.wav(new File(tmp.getRoot(), "s.wav"), spans);
		int ms = 0;
		for (int s : spans) ms += s;
		assertEquals(ms, mp.setDataSource(f.getPath(), 0), 30);
		return mp;
	}

	@Test
	public void playsToTheEndAndCompletes() throws Exception {
		StarMP mp = open(800);
		final boolean[] done = {false};
		mp.setOnCompletionListener(m -> done[0] = true);
		mp.start();
		assertTrue(mp.isPlaying());
		for (int i = 0; i < 60 && !done[0]; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
		assertTrue(done[0]);
		assertTrue(mp.isCompleted());
		assertEquals(800, mp.getCurrentPosition(), 30);
		mp.reset();
	}

	@Test
	public void seekAndSpeedMoveThePosition() throws Exception {
		StarMP mp = open(6000);
		mp.start();
		mp.seekTo(2000);
		Thread.sleep(400);
		int normal = mp.getCurrentPosition() - 2000;
		assertTrue("position after the seek: " + normal, normal >= 200 && normal < 700);
		StarEQ.getInstance().setSpeed(100);
		mp.seekTo(2000);
		Thread.sleep(400);
		int fast = mp.getCurrentPosition() - 2000;
		StarEQ.getInstance().setSpeed(0);
		mp.reset();
		assertTrue("normal " + normal + " fast " + fast, fast > normal * 3 / 2);
	}
}
