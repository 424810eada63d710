package com.cyletra;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** Files the tests make: 16-bit PCM WAV files of tone and silence. */
public class TestFiles {

	/** spans: ms of tone, ms of silence, ms of tone, ... (mono, 44.1 kHz) */
	public static File wav(File f, int... spans) throws IOException {
		int rate = 44100, n = 0;
		for (int ms : spans) n += rate * ms / 1000;
		ByteBuffer b = ByteBuffer.allocate(44 + n * 2).order(ByteOrder.LITTLE_ENDIAN);
		b.put("RIFF".getBytes()).putInt(36 + n * 2).put("WAVEfmt ".getBytes()).putInt(16)
				.putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2)
				.putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(n * 2);
		int i = 0;
		for (int s = 0; s < spans.length; s++) {
			for (int k = 0; k < rate * spans[s] / 1000; k++, i++)
				b.putShort(s % 2 == 0 ? (short) (12000 * Math.sin(2 * Math.PI * 440 * i / rate)) : 0);
		}
		f.getParentFile().mkdirs();
		try (FileOutputStream o = new FileOutputStream(f)) {
			o.write(b.array());
		}
		return f;
	}

	/** an MP3 file: an ID3v2.3 tag with UTF-8 lyrics (USLT), then frames of 128 kbps, 44.1 kHz, joint stereo */
	public static File mp3(File f, String lyrics, int frames) throws IOException {
		byte[] text = lyrics.getBytes("UTF-8");
		int uslt = 5 + text.length, tag = 10 + uslt;
		ByteBuffer b = ByteBuffer.allocate(10 + tag + frames * 417);
		b.put("ID3".getBytes()).put(new byte[] {3, 0, 0, 0, 0, (byte) (tag >> 7), (byte) (tag & 0x7f)});
		b.put("USLT".getBytes()).putInt(uslt).putShort((short) 0).put((byte) 3).put("eng".getBytes()).put((byte) 0).put(text);
		for (int i = 0; i < frames; i++)
			b.putInt(0xFFFB9064).position(b.position() + 413);
		return write(f, b.array());
	}

	public static File write(File f, byte[] data) throws IOException {
		f.getParentFile().mkdirs();
		try (FileOutputStream o = new FileOutputStream(f)) {
			o.write(data);
		}
		return f;
	}
}
