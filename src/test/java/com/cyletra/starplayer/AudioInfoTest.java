/*
 * Checks that AudioInfo reads format fields and an ID3v2 lyric from generated MP3 and WAV files,
 * and that repeated parsing does not pile up open descriptors. It also checks that SoundEdit's
 * merge and cut calls produce WAVs that AudioInfo can read back, and that they answer -1 when the
 * output path cannot be written.
 */
package com.cyletra.starplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cyletra.TestFiles;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AudioInfoTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void mp3TagAndFirstFrameAreRead() throws Exception {
		File f = TestFiles.mp3(new File(tmp.getRoot(), "song.mp3"), "Line one\nLine two", 40);
		AudioInfo ai = new AudioInfo(f.getPath(), true, 1045);
		assertEquals(1, ai.getCodecType());
		assertEquals(44100, ai.getSampleRate());
		assertEquals(2, ai.getChannelNum());
		assertEquals(10 + 10 + 5 + 17, ai.getStartOffset());
		assertEquals(128, ai.getBitrate(1045));
		assertEquals(3, ai.getId3v2Tag().getEnc());
		assertEquals("Line one\nLine two", new String(ai.getId3v2Tag().getLyricBin(), "UTF-8"));
	}

	@Test
	public void wavFormatIsRead() throws Exception {
		File f = TestFiles.wav(new File(tmp.getRoot(), "a.wav"), 500);
		AudioInfo ai = new AudioInfo(f.getPath(), true, 500);
		assertEquals(3, ai.getCodecType());
		assertEquals(44100, ai.getSampleRate());
		assertEquals(1, ai.getChannelNum());
		assertEquals(44, ai.getStartOffset());
	}

	@Test
	public void parsingLeavesNoFileOpen() throws Exception {
		File wav = TestFiles.wav(new File(tmp.getRoot(), "a.wav"), 100);
		File amr = TestFiles.write(new File(tmp.getRoot(), "a.amr"), "#!AMR\n".getBytes());
		// Counts this process's open descriptors through /proc/self/fd. The loop makes 80 parses,
		// so leaking one descriptor per parse would add 80, well past the 20 allowed.
		int before = new File("/proc/self/fd").list().length;
		for (int i = 0; i < 40; i++) {
			new AudioInfo(wav.getPath(), true);
			new AudioInfo(amr.getPath(), true);
		}
		assertTrue(new File("/proc/self/fd").list().length < before + 20);
	}

	@Test
	public void wavMergeAndCutWriteAWavFileAndFailuresTellSo() throws Exception {
		String a = TestFiles.wav(new File(tmp.getRoot(), "a.wav"), 500).getPath();
		String b = TestFiles.wav(new File(tmp.getRoot(), "b.wav"), 300).getPath();
		String out = new File(tmp.getRoot(), "ab.wav").getPath();
		// The result counts the merged inputs: 2 here, and 0 for the empty list at the end.
		assertEquals(2, SoundEdit.FastMergeWav(new ArrayList<String>(Arrays.asList(a, b)), out));
		AudioInfo ai = new AudioInfo(out, true);
		assertEquals(44100, ai.getSampleRate());
		assertEquals(1, ai.getChannelNum());
		assertEquals(44, ai.getStartOffset());
		// Header plus 800 ms of audio at two bytes per mono frame: 44 + 2 × 44100 × 800 / 1000 =
		// 70604 bytes.
		assertEquals(44 + 2 * 44100 * 800 / 1000, ai.getLength());
		String cut = new File(tmp.getRoot(), "cut.wav").getPath();
		int n = SoundEdit.FastSaveWav(out, cut, 0, 100, 600, false);
		// The returned count is the number of data bytes written, so the file is that plus the
		// 44-byte header.
		assertEquals(44 + n, new File(cut).length());
		assertEquals(44, new AudioInfo(cut, true).getStartOffset());

		// Its parent directories do not exist, so each writer below fails to create the output.
		String nowhere = new File(tmp.getRoot(), "no/such/dir/x").getPath();
		assertEquals(-1, SoundEdit.FastMergeWav(new ArrayList<String>(Arrays.asList(a)), nowhere));
		String mp3 = TestFiles.mp3(new File(tmp.getRoot(), "s.mp3"), "x", 40).getPath();
		assertEquals(-1, SoundEdit.FastMergeMP3(new ArrayList<String>(Arrays.asList(mp3)), nowhere));
		assertEquals(-1, SoundEdit.FastSaveMP3(mp3, nowhere, 1045, 0, 500, false));
		assertEquals(0, SoundEdit.FastMergeMP3(new ArrayList<String>(), new File(tmp.getRoot(), "none.mp3").getPath()));
	}
}
