// Stand-in for mp3agic's Mp3File: reads an MP3 file's ID3v2 tag (via ID3v2), checks for an ID3v1 tag and
// locates the first MPEG audio frame to report its offset, sample rate, bitrate and channel count.
package com.mpatric.mp3agic;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class Mp3File {
	private static final int[][] KBPS = {
		{32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448}, // MPEG-1 Layer I
		{32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384},    // MPEG-1 Layer II
		{32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320},     // MPEG-1 Layer III
		{32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256},    // MPEG-2/2.5 Layer I
		{8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160}};        // MPEG-2/2.5 Layer II/III
	private static final int[] RATES = {44100, 48000, 32000};

	private long length, audioEnd;
	private int startOffset, sampleRate, channels, frames, durationMs;
	private long kbpsSum;
	private boolean id3v1;
	private ID3v2 id3v2;

	private RandomAccessFile raf;
	private final byte[] buf = new byte[65536];
	private long bufPos;
	private int bufLen;

	public Mp3File(String path) throws IOException, UnsupportedTagException, InvalidDataException {
		this(path, true, 0);
	}

	/** scan: walk every frame so getBitrate() is the average over the file (VBR), not the first frame's. */
	public Mp3File(String path, boolean scan) throws IOException, UnsupportedTagException, InvalidDataException {
		this(path, scan, 0);
	}

	/** durationMs: the song's known duration, used by getBitrate(int) when it is given none. */
	public Mp3File(String path, boolean scan, int durationMs) throws IOException, UnsupportedTagException, InvalidDataException {
		File f = new File(path);
		if (!f.isFile())
			throw new FileNotFoundException(path);
		this.durationMs = durationMs;
		raf = new RandomAccessFile(f, "r");
		try {
			length = raf.length();
			id3v1 = length >= 128 && at(length - 128) == 'T' && at(length - 127) == 'A' && at(length - 126) == 'G';
			audioEnd = id3v1 ? length - 128 : length;
			long p = findFrame(readId3v2());
			if (p < 0)
				throw new InvalidDataException("No MPEG audio frame found");
			int h = header(p);
			startOffset = (int) p;
			sampleRate = sampleRate(h);
			channels = ((h >> 6) & 3) == 3 ? 1 : 2;
			frames = 1;
			kbpsSum = kbps(h);
			for (p += frameLen(h); scan && (p = findFrame(p)) >= 0; p += frameLen(h)) {
				h = header(p);
				frames++;
				kbpsSum += kbps(h);
			}
		} finally {
			raf.close();
			raf = null;
		}
	}

	public long getLength() {
		return length;
	}

	/** Byte offset of the first MPEG audio frame. */
	public int getStartOffset() {
		return startOffset;
	}

	public int getSampleRate() {
		return sampleRate;
	}

	/** 1 for mono, 2 for stereo, joint stereo and dual channel. */
	public int getChannelNum() {
		return channels;
	}

	/** kbps: the first frame's, or the mean over all frames when the file was scanned. */
	public int getBitrate() {
		return (int) ((kbpsSum + frames / 2) / frames);
	}

	/** Average kbps of the audio bytes (first frame to ID3v1 tag or end) over durationMs; getBitrate() without a duration. */
	public int getBitrate(int durationMs) {
		int d = durationMs > 0 ? durationMs : this.durationMs;
		if (d <= 0)
			return getBitrate();
		long bits = (audioEnd - startOffset) * 8;
		return (int) ((bits + d / 2) / d);
	}

	public boolean hasId3v1Tag() {
		return id3v1;
	}

	public boolean hasId3v2Tag() {
		return id3v2 != null;
	}

	public ID3v2 getId3v2Tag() {
		return id3v2;
	}

	/** Parses a leading ID3v2 tag; returns the offset just past it (0 without one). */
	private long readId3v2() throws IOException, UnsupportedTagException, InvalidDataException {
		if (length < 10 || at(0) != 'I' || at(1) != 'D' || at(2) != '3' || at(3) == 0xFF || at(4) == 0xFF
				|| ((at(6) | at(7) | at(8) | at(9)) & 0x80) != 0)
			return 0;
		int major = at(3), flags = at(5);
		if (major < 2 || major > 4)
			throw new UnsupportedTagException("Unsupported ID3v2." + major + " tag");
		int size = at(6) << 21 | at(7) << 14 | at(8) << 7 | at(9);
		long end = 10L + size + (major == 4 && (flags & 0x10) != 0 ? 10 : 0);
		if (end > length)
			throw new InvalidDataException("ID3v2 tag runs past the end of the file");
		byte[] body = new byte[size];
		raf.seek(10);
		raf.readFully(body);
		id3v2 = new ID3v2(major, flags, body);
		return end;
	}

	/** First offset >= p holding a frame header whose successor is also a matching header (or the audio end). */
	private long findFrame(long p) throws IOException {
		for (; p + 4 <= audioEnd; p++) {
			if (at(p) != 0xFF)
				continue;
			int h = header(p);
			if (!valid(h))
				continue;
			long next = p + frameLen(h);
			if (next + 4 > audioEnd)
				return p;
			int n = header(next);
			if (valid(n) && (n & 0xFFFE0C00) == (h & 0xFFFE0C00))
				return p;
		}
		return -1;
	}

	private int header(long p) throws IOException {
		if (p + 4 > audioEnd)
			return 0;
		return at(p) << 24 | at(p + 1) << 16 | at(p + 2) << 8 | at(p + 3);
	}

	private static boolean valid(int h) {
		int idx = (h >> 12) & 15;
		return (h & 0xFFE00000) == 0xFFE00000 && ((h >> 19) & 3) != 1 && ((h >> 17) & 3) != 0
				&& idx != 0 && idx != 15 && ((h >> 10) & 3) != 3 && (h & 3) != 2;
	}

	private static int kbps(int h) {
		int ver = (h >> 19) & 3, layer = (h >> 17) & 3;
		int row = ver == 3 ? 3 - layer : (layer == 3 ? 3 : 4);
		return KBPS[row][((h >> 12) & 15) - 1];
	}

	private static int sampleRate(int h) {
		int ver = (h >> 19) & 3;
		return RATES[(h >> 10) & 3] >> (ver == 3 ? 0 : ver == 2 ? 1 : 2);
	}

	private static int frameLen(int h) {
		int layer = (h >> 17) & 3, pad = (h >> 9) & 1;
		long br = kbps(h) * 1000L;
		int sr = sampleRate(h);
		if (layer == 3)
			return (int) ((12 * br / sr + pad) * 4);
		return (int) ((layer == 1 && ((h >> 19) & 3) != 3 ? 72 : 144) * br / sr + pad);
	}

	/** Byte at pos (0..255) through a 64 KiB read window, -1 past the end. */
	private int at(long pos) throws IOException {
		if (pos < bufPos || pos >= bufPos + bufLen) {
			if (pos < 0 || pos >= length)
				return -1;
			raf.seek(pos);
			bufPos = pos;
			bufLen = Math.max(0, raf.read(buf));
			if (bufLen == 0)
				return -1;
		}
		return buf[(int) (pos - bufPos)] & 255;
	}
}
