/*
 * Exercises StarMP on Robolectric by playing generated WAV files with real sleeps: decoding runs
 * on its own thread, while anything posted to the main looper runs only when the test idles it.
 * Each test gets its player from open(), which writes the file and checks the duration
 * setDataSource returns, and each test ends with reset(). StarEQ is a process-wide singleton that
 * the player reads, so a test that changes speed, boost or reverb sets them back before it
 * finishes.
 */
package com.cyletra.starmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.audiofx.AudioEffect;
import android.media.audiofx.PresetReverb;
import android.media.audiofx.Visualizer;
import android.os.Looper;

import com.cyletra.TestFiles;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowVisualizer;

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
		// setDataSource returns the duration in ms, which must lie within 30 ms of the summed
		// spans, e.g. 800 for open(800).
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
		// Waits at most 60 rounds of 50 ms, about 3 s for an 800 ms file. Each round sleeps for
		// the decoder thread and then idles the main looper so anything posted there runs.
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
		// At normal speed, 400 ms of sleep should move the position by 200 to 699 ms, which leaves
		// slack for thread start-up.
		assertTrue("position after the seek: " + normal, normal >= 200 && normal < 700);
		StarEQ.getInstance().setSpeed(100);
		mp.seekTo(2000);
		Thread.sleep(400);
		int fast = mp.getCurrentPosition() - 2000;
		StarEQ.getInstance().setSpeed(0);
		mp.reset();
		// Speed 100 must move the position more than one and a half times as far: with normal at
		// 400, fast must exceed 600.
		assertTrue("normal " + normal + " fast " + fast, fast > normal * 3 / 2);
	}

	@Test
	public void latePauseDrainsAndPausesWithoutCompleting() throws Exception {
		StarMP mp = open(3000);
		final boolean[] done = {false};
		mp.setOnCompletionListener(m -> done[0] = true);
		ShadowAudioTrack.addAudioDataListener((t, b, f) -> {	// a device's write blocks while the frame plays
			try { Thread.sleep(100); } catch (InterruptedException e) { }
		});
		mp.start();
		Thread.sleep(300);
		// Called while each write is slowed to 100 ms, so buffered frames are still draining. The
		// pause must land without the completion listener firing.
		mp.pauseLate();
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertTrue(mp.isPaused());
		assertFalse(mp.isCompleted());
		assertFalse(done[0]);
		mp.reset();
	}

	/** the device's visualizer: a capture size range (Robolectric answers none) */
	@Implements(Visualizer.class)
	public static class DeviceVisualizer extends ShadowVisualizer {
		@Implementation
		protected static int[] getCaptureSizeRange() {
			// Robolectric's shadow answers no range, and 128 to 1024 lets StarEQ create its
			// visualizer.
			return new int[] {128, 1024};
		}
	}

	@Test
	@Config(shadows = DeviceVisualizer.class)
	public void effectsFollowTheSessionAndKeepTheirSettings() throws Exception {
		StarMP mp = open(800);	// the constructor's session, then the source's
		StarEQ eq = StarEQ.getInstance();
		eq.setEnableWave(true);
		AudioEffect[] old = {eq.mMainEQ, eq.mBoost, eq.mReverb};
		Visualizer v = eq.mVisualizer;
		// A session id one past the last forces StarEQ to rebuild its effects for a new session.
		eq.initEQ(eq.mLastSSID + 1);
		for (AudioEffect e : old)	// released: a released effect refuses every call
			assertThrows(IllegalStateException.class, e::getEnabled);
		eq.setEnableWave(true);
		// Turning the wave on again after the rebuild must give a fresh Visualizer, not the old
		// one.
		assertNotSame(v, eq.mVisualizer);
		mp.reset();	// the effects released, the settings kept
		eq.setEnable(true);
		eq.setBoost(500);
		eq.setReverb(2);
		// Reopening the same file builds the effects for the new session, and the assertions below
		// show that they pick up the settings made while no effects existed.
		assertEquals(800, mp.setDataSource(new File(tmp.getRoot(), "s.wav").getPath(), 0), 30);
		assertTrue(eq.mMainEQ.getEnabled());
		assertEquals(500, eq.mBoost.getRoundedStrength());
		assertEquals(PresetReverb.PRESET_MEDIUMROOM, eq.mReverb.getPreset());
		// Back to the defaults, so the singleton carries nothing into other tests.
		eq.setEnable(false);
		eq.setBoost(0);
		eq.setReverb(0);
		mp.reset();
	}
}
