package com.cyletra.starplayer;

import static org.junit.Assert.assertEquals;

import com.cyletra.TestFiles;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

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
}
