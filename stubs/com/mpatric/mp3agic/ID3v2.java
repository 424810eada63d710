// Stand-in for mp3agic's ID3v2 tag: parses the frames of an ID3v2.2/2.3/2.4 tag body and keeps
// the lyrics text bytes (USLT/ULT frame) with their encoding byte and the attached picture (APIC/PIC frame).
package com.mpatric.mp3agic;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public class ID3v2 {
	private byte[] lyrics;
	private int enc = -1;
	private byte[] image;
	private int imageType = -1;

	/** body: the tag bytes after the 10-byte tag header; major: 2, 3 or 4; flags: the header flag byte. */
	ID3v2(int major, int flags, byte[] b) {
		if (major < 4 && (flags & 0x80) != 0)
			b = resync(b, 0, b.length);
		if (major == 2 && (flags & 0x40) != 0)
			return; // compressed v2.2 tag: no defined scheme, frames unreadable
		int p = 0;
		if (major > 2 && (flags & 0x40) != 0 && b.length >= 4)
			p = major == 3 ? 4 + int32(b, 0) : syncsafe(b, 0);
		int idLen = major == 2 ? 3 : 4, hdr = major == 2 ? 6 : 10;
		while (p >= 0 && p + hdr <= b.length) {
			String id = new String(b, p, idLen, java.nio.charset.StandardCharsets.ISO_8859_1);
			if (!id.matches("[A-Z0-9]+"))
				break; // padding or garbage
			int size;
			if (major == 2)
				size = (b[p + 3] & 255) << 16 | (b[p + 4] & 255) << 8 | b[p + 5] & 255;
			else if (major == 3 || ((b[p + 4] | b[p + 5] | b[p + 6] | b[p + 7]) & 0x80) != 0)
				size = int32(b, p + 4); // v2.3, or a v2.4 writer that ignored syncsafe sizes
			else
				size = syncsafe(b, p + 4);
			int start = p + hdr;
			if (size < 0 || size > b.length - start)
				break;
			byte[] d = frameData(major, major == 2 ? 0 : b[p + 9] & 255, (flags & 0x80) != 0, b, start, size);
			p = start + size;
			if (d == null)
				continue;
			if (id.equals("USLT") || id.equals("ULT"))
				readLyrics(d);
			else if (id.equals("APIC") || id.equals("PIC"))
				readPicture(d, major == 2);
		}
	}

	/** Raw bytes of the lyrics text (after encoding, language and descriptor), or null without lyrics. */
	public byte[] getLyricBin() {
		return lyrics;
	}

	/** Text-encoding byte of the lyrics frame: 0 ISO-8859-1, 1 UTF-16 with BOM, 2 UTF-16BE, 3 UTF-8; -1 without lyrics. */
	public int getEnc() {
		return enc;
	}

	/** Picture data of the attached picture (front cover preferred), or null. */
	public byte[] getAlbumImage() {
		return image;
	}

	private void readLyrics(byte[] d) {
		if (lyrics != null || d.length < 4)
			return;
		int e = d[0] & 255, pos = skipText(d, 4, e), end = d.length;
		if (pos < 0)
			return;
		if (e == 1 || e == 2) {
			if ((end - pos) % 2 != 0)
				end--;
			while (end - pos >= 2 && d[end - 1] == 0 && d[end - 2] == 0)
				end -= 2;
		} else {
			while (end > pos && d[end - 1] == 0)
				end--;
		}
		if (end > pos) {
			lyrics = Arrays.copyOfRange(d, pos, end);
			enc = e;
		}
	}

	private void readPicture(byte[] d, boolean v22) {
		if (d.length < 2)
			return;
		int e = d[0] & 255, pos = v22 ? 4 : skipText(d, 1, 0);
		if (pos < 0 || pos >= d.length)
			return;
		int type = d[pos] & 255;
		pos = skipText(d, pos + 1, e);
		if (pos < 0 || pos >= d.length)
			return;
		if (image == null || (type == 3 && imageType != 3)) {
			image = Arrays.copyOfRange(d, pos, d.length);
			imageType = type;
		}
	}

	/** Index just past the string terminator starting at from (two zero bytes for UTF-16), or -1. */
	private static int skipText(byte[] d, int from, int e) {
		if (e == 1 || e == 2) {
			for (int i = from; i + 1 < d.length; i += 2)
				if (d[i] == 0 && d[i + 1] == 0)
					return i + 2;
		} else {
			for (int i = from; i < d.length; i++)
				if (d[i] == 0)
					return i + 1;
		}
		return -1;
	}

	/** Frame content with flag-dependent extra bytes removed, resynchronised and inflated; null if encrypted or broken. */
	private static byte[] frameData(int major, int fl, boolean tagUnsync, byte[] b, int s, int n) {
		boolean zip = false, unsync = false;
		int skip = 0;
		if (major == 3) {
			if ((fl & 0x40) != 0)
				return null;
			zip = (fl & 0x80) != 0;
			skip = (zip ? 4 : 0) + ((fl & 0x20) != 0 ? 1 : 0);
		} else if (major == 4) {
			if ((fl & 0x04) != 0)
				return null;
			zip = (fl & 0x08) != 0;
			unsync = tagUnsync || (fl & 0x02) != 0;
			skip = ((fl & 0x40) != 0 ? 1 : 0) + ((fl & 0x01) != 0 ? 4 : 0);
		}
		if (skip > n)
			return null;
		byte[] d = unsync ? resync(b, s + skip, n - skip) : Arrays.copyOfRange(b, s + skip, s + n);
		if (!zip)
			return d;
		Inflater inf = new Inflater();
		inf.setInput(d);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		try {
			while (!inf.finished()) {
				int k = inf.inflate(buf);
				if (k == 0 && (inf.needsInput() || inf.needsDictionary()))
					return null;
				out.write(buf, 0, k);
			}
		} catch (DataFormatException ex) {
			return null;
		} finally {
			inf.end();
		}
		return out.toByteArray();
	}

	/** Undoes unsynchronisation: drops each 0x00 that follows 0xFF. */
	static byte[] resync(byte[] b, int s, int n) {
		ByteArrayOutputStream out = new ByteArrayOutputStream(n);
		for (int i = s; i < s + n; i++) {
			out.write(b[i]);
			if (b[i] == (byte) 0xFF && i + 1 < s + n && b[i + 1] == 0)
				i++;
		}
		return out.toByteArray();
	}

	static int int32(byte[] b, int p) {
		return (b[p] & 255) << 24 | (b[p + 1] & 255) << 16 | (b[p + 2] & 255) << 8 | b[p + 3] & 255;
	}

	static int syncsafe(byte[] b, int p) {
		return (b[p] & 127) << 21 | (b[p + 1] & 127) << 14 | (b[p + 2] & 127) << 7 | b[p + 3] & 127;
	}
}
