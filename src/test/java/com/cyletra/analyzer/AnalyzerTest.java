package com.cyletra.analyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cyletra.TestFiles;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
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

	private SMIAnalyzer analyze(File media) throws Exception {
		SMIAnalyzer smi = SMIAnalyzer.getInstance();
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
}
