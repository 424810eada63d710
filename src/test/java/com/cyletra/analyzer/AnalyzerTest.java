package com.cyletra.analyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cyletra.TestFiles;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AnalyzerTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void silenceFoundInWav() throws Exception {
		File f = TestFiles.wav(new File(tmp.getRoot(), "a.wav"), 1000, 600, 1000);
		SLAnalyzer sl = SLAnalyzer.getInstance();
		sl.StartAnalyzeFile(f.getPath(), 44, 2);	// index 2: silences of 200 ms and more
		for (int i = 0; i < 100 && !sl.getCompleted(); i++) Thread.sleep(50);
		assertTrue(sl.getCompleted());
		assertEquals(1, sl.getSilencePosNumber());
		assertEquals(1000, sl.getSilencePos(0), 40);
		assertEquals(600, sl.getSilenceLen(0), 40);
		assertEquals(sl.getSilencePos(0), sl.getNextSilencePoint(200));
	}

	/** whether this process holds a descriptor open on f */
	private static boolean held(File f) throws IOException {
		for (File d : new File("/proc/self/fd").listFiles()) {
			try {
				if (Files.readSymbolicLink(d.toPath()).toString().equals(f.getCanonicalPath())) return true;
			} catch (IOException e) {
				// closed meanwhile
			}
		}
		return false;
	}

	@Test
	public void analysisLeavesNoFileOpen() throws Exception {
		SLAnalyzer sl = SLAnalyzer.getInstance();
		File wav = TestFiles.wav(new File(tmp.getRoot(), "b.wav"), 1000, 600, 1000);
		File mp3 = TestFiles.mp3(new File(tmp.getRoot(), "b.mp3"), "words", 200);
		for (File f : new File[] {wav, mp3}) {
			sl.StartAnalyzeFile(f.getPath(), 0, 2);
			for (int i = 0; i < 100 && !sl.getCompleted(); i++) Thread.sleep(50);
			assertTrue(sl.getCompleted());
			assertFalse(f.getName(), held(f));
		}
		sl.mInputFile = TestFiles.write(new File(tmp.getRoot(), "c.wav"), new byte[200]);
		try {
			sl.AnalyzeFileWav();
			fail();
		} catch (IOException e) {
			assertEquals("Not a WAV file", e.getMessage());
		}
		assertFalse(held(sl.mInputFile));
	}

	private SMIAnalyzer analyze(File media) throws Exception {
		return analyze(SMIAnalyzer.getInstance(), media);
	}

	private SMIAnalyzer analyze(SMIAnalyzer smi, File media) throws Exception {
		CountDownLatch done = new CountDownLatch(1);
		smi.setAnalyzeCompletionListener(a -> done.countDown());
		smi.StartAnalyzeFile(media.getPath());
		assertTrue(done.await(5, TimeUnit.SECONDS));
		return smi;
	}

	@Test
	public void smiReadBesideTheSong() throws Exception {
		File song = TestFiles.write(new File(tmp.getRoot(), "smi/song.mp3"), new byte[10]);
		TestFiles.write(new File(tmp.getRoot(), "smi/song.smi"), ("<SAMI><BODY>\n"
				+ "<SYNC Start=1000><P Class=ENCC>Hello <b>there</b>\n"
				+ "<SYNC Start=2500><P Class=ENCC>&nbsp;\n"
				+ "<SYNC Start=4000><P Class=ENCC>Second line\n"
				+ "<SYNC Start=6000><P Class=ENCC>&nbsp;\n</BODY></SAMI>\n").getBytes("UTF-8"));
		SMIAnalyzer smi = analyze(song);
		assertEquals(3, smi.mSMILst.size());	// the blank caption dropped, the last sync left open
		assertEquals("Hello there", smi.mSMILst.get(0).subTitle);
		assertEquals(2500, smi.mSMILst.get(0).end);
		assertEquals(4000, smi.mSMILst.get(1).start);
		assertEquals(1, smi.getCurIndex(4500 + smi.getSync()));
		assertNull(smi.getSMIfile(new File(tmp.getRoot(), "gone/song.mp3").getPath()));	// its folder removed
	}

	@Test
	public void srtInKoreanEncodingIsDetected() throws Exception {
		File song = TestFiles.write(new File(tmp.getRoot(), "srt/talk.mp3"), new byte[10]);
		String text = "1\n00:00:01,500 --> 00:00:03,000\n안녕하세요, 오늘은 날씨가 정말 좋네요.\n\n"
				+ "2\n00:01:02,000 --> 00:01:04,250\n우리는 같이 공부하고 노래를 듣습니다.\n두 번째 줄입니다.\n\n";
		TestFiles.write(new File(tmp.getRoot(), "srt/talk.srt"), text.getBytes("EUC-KR"));
		SMIAnalyzer smi = analyze(song);
		assertEquals(2, smi.mSMILst.size());
		assertEquals(1500, smi.mSMILst.get(0).start);
		assertEquals("안녕하세요, 오늘은 날씨가 정말 좋네요.", smi.mSMILst.get(0).subTitle);
		assertEquals(64250, smi.mSMILst.get(1).end);
		assertEquals("우리는 같이 공부하고 노래를 듣습니다.\n두 번째 줄입니다.", smi.mSMILst.get(1).subTitle);
	}

	/** a song and beside it a .smi of n lines: line i from (2i+1) s to (2i+2) s */
	private File smiSong(String dir, int n) throws IOException {
		TestFiles.write(new File(tmp.getRoot(), dir + "/song.smi"), smiText(n).getBytes("UTF-8"));
		return TestFiles.write(new File(tmp.getRoot(), dir + "/song.mp3"), new byte[10]);
	}

	private static String smiText(int n) {
		StringBuilder s = new StringBuilder("<SAMI><BODY>\n");
		for (int i = 0; i < n; i++)
			s.append("<SYNC Start=" + (2 * i + 1) * 1000 + "><P>Line " + i + "\n<SYNC Start=" + (2 * i + 2) * 1000 + "><P>&nbsp;\n");
		return s.append("</BODY></SAMI>\n").toString();
	}

	@Test
	public void subtitleLineFollowsThePosition() throws Exception {
		SMIAnalyzer smi = analyze(smiSong("five", 5));
		smi.setSync(0);
		assertEquals(-1, smi.getCurIndex(50000));	// past the last line
		assertEquals(-1, smi.getCurIndex(50000));	// and asked again, as while paused
		assertEquals(1, smi.getCurIndex(3500));
		assertEquals(4, smi.getCurIndex(9500));
		smi = analyze(smiSong("one", 1));	// a shorter file, asked at a position before the last one
		assertEquals(0, smi.getCurIndex(1500));
	}

	@Test
	public void subtitlesWithNoSyncSetShowAtTheirOwnTimes() throws Exception {
		Constructor<SMIAnalyzer> c = SMIAnalyzer.class.getDeclaredConstructor();
		c.setAccessible(true);
		SMIAnalyzer smi = analyze(c.newInstance(), smiSong("nosync", 2));
		assertEquals(0, smi.getCurIndex(1500));
		assertEquals(1, smi.getCurIndex(3500));
	}

	@Test
	public void aNewSubtitleFileStopsTheParseStillRunning() throws Exception {
		// The first file comes through a pipe that holds its lines back, as slow storage would.
		File slow = new File(tmp.getRoot(), "slow/song.smi");
		slow.getParentFile().mkdirs();
		assertEquals(0, new ProcessBuilder("mkfifo", slow.getPath()).start().waitFor());
		File song = TestFiles.write(new File(tmp.getRoot(), "slow/song.mp3"), new byte[10]);
		byte[] text = smiText(50).getBytes();
		RandomAccessFile pipe = new RandomAccessFile(slow, "rw");	// a writer held open: the app's opens do not wait
		pipe.write(text, 0, 100);	// for the charset probe
		SMIAnalyzer smi = SMIAnalyzer.getInstance();
		CountDownLatch done = new CountDownLatch(2);
		smi.setAnalyzeCompletionListener(a -> done.countDown());
		smi.StartAnalyzeFile(song.getPath());
		pipe.write(text, 0, 100);
		Thread.sleep(200);	// the parse has read the first lines and waits for more
		new Thread(() -> {
			try {
				Thread.sleep(500);
				pipe.write(text, 100, text.length - 100);
				pipe.close();
			} catch (Exception e) {
			}
		}).start();
		TestFiles.write(new File(tmp.getRoot(), "next/talk.srt"), "1\n00:00:01,000 --> 00:00:02,000\nNext\n\n".getBytes());
		smi.StartAnalyzeFile(TestFiles.write(new File(tmp.getRoot(), "next/talk.mp3"), new byte[10]).getPath());
		assertTrue(done.await(10, TimeUnit.SECONDS));
		assertEquals(1, smi.mSMILst.size());
		assertEquals("Next", smi.mSMILst.get(0).subTitle);
	}
}
