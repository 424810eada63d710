/*
 * Static helpers for the player. Extension tests sort paths into audio and video, and formatters
 * turn millisecond counts and dates into display strings. The pixel helpers recolour or shadow a
 * bitmap by drawing into a new ARGB_8888 bitmap, leaving the source unchanged. A loader reads
 * album art from the media content provider at reduced size. The only state kept between calls is
 * the BitmapFactory.Options object shared by getBitmapImage.
 */
package com.cyletra.global;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.Time;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SPUtil {

	public static boolean isMedia(String path) {
		return isAudio(path) || isVideo(path);
	}

	/**
	 * Upper-cases and trims first, so "clip.mkv " matches. A null path throws
	 * NullPointerException. Some extensions, .MP4 among them, are also in isAudio's list.
	 */
	public static boolean isVideo(String path) {
		path = path.toUpperCase().trim();
		return path.endsWith(".MP4") || path.endsWith(".AVI")
				|| path.endsWith(".3GP") || path.endsWith(".3G2")
				|| path.endsWith(".3GPP2") || path.endsWith(".3GPP")
				|| path.endsWith(".WMV") || path.endsWith(".ASF")
				|| path.endsWith(".RM") || path.endsWith(".DAT")
				|| path.endsWith(".MPEG") || path.endsWith(".MKV")
				|| path.endsWith(".RM") || path.endsWith(".VOB")
				|| path.endsWith(".M2V") || path.endsWith(".MPG")
				|| path.endsWith(".TP") || path.endsWith(".MP4")
				|| path.endsWith(".ASX") || path.endsWith(".M4V")
				|| path.endsWith(".MOV") || path.endsWith(".VOB")
				|| path.endsWith(".VOB") || path.endsWith(".H264")
				|| path.endsWith(".264");
	}

	public static boolean isAudio(String path) {
		path = path.toUpperCase().trim();
		return path.endsWith(".MP3") || path.endsWith(".AMR")
				|| path.endsWith(".OGG") || path.endsWith(".WMA")
				|| path.endsWith(".MP4") || path.endsWith(".WAV")
				|| path.endsWith(".AAC") || path.endsWith(".M4A")
				|| path.endsWith(".MPA") || path.endsWith(".RA")
				|| path.endsWith(".FLAC") || path.endsWith(".AC")
				|| path.endsWith(".AC3");
	}

	/**
	 * With no dot, lastIndexOf gives -1 and the whole path is returned; "a/b.mp3" gives "mp3".
	 */
	public static String getFormat(String path) {
		int i = path.lastIndexOf(".");
		return path.substring(i + 1, path.length());
	}

	/**
	 * Minutes do not wrap at 60: 3725000 ms gives t = 3725, m = 62, s = 5, so the result is
	 * "62:05".
	 */
	public static String getMMSS(int dtime) {
		int t = dtime / 1000;
		int s = t % 60;
		int m = t / 60;

		return String.format("%02d:%02d", m, s);
	}

	/**
	 * Values of 1000 and up are split into thousands and remainder: 2005 gives "[2-05] " and 7
	 * gives "[07] ".
	 */
	public static String getTrack(int track) {
		if (track < 0) {
			return "[00] ";
		}
		if (track >= 1000) {
			return String.format("[%d-%02d] ", track / 1000, track % 1000);
		} else {
			return String.format("[%02d] ", track);
		}

	}

	/**
	 * 3725000 ms gives t = 3725, h = 1, m = 2, s = 5, so the result is "1:02:05"; hours are not
	 * padded.
	 */
	public static String getHHMMSS(int dtime) {
		int t = dtime / 1000;
		int s = t % 60;
		int m = t / 60 % 60;
		int h = t / 3600;

		return String.format("%d:%02d:%02d", h, m, s);
	}

	public static String getCurDate() {
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd",
				Locale.getDefault());
		Date curTime = new Date();
		return df.format(curTime);
	}

	public static String getCurDateHour() {
		SimpleDateFormat df = new SimpleDateFormat("MMdd_HHmm",
				Locale.getDefault());
		Date curTime = new Date();
		return df.format(curTime);
	}

	public static String getCurTime() {
		SimpleDateFormat df = new SimpleDateFormat("MMdd-HHmmss",
				Locale.getDefault());
		Date curTime = new Date();
		return df.format(curTime);
	}

	public static String dateString(String data) {
		// Time.parse is the inherited, deprecated Date.parse. It turns the text into milliseconds
		// since the epoch and throws IllegalArgumentException when it cannot parse it.
		long dateTaken = Time.parse(data);

		Date date = new Date();
		date.setTime(dateTaken);

		DateFormat dateFormat = SimpleDateFormat.getDateInstance(
				DateFormat.FULL);
		return dateFormat.format(date);
	}

	/**
	 * Gives the default locale's full date style, then " - " and a 24-hour time such as
	 * "14:05:09".
	 */
	public static String dateString(long date) {
		Date ddd = new Date();
		ddd.setTime(date);

		DateFormat dateFormat = SimpleDateFormat.getDateInstance(
				DateFormat.FULL);
		String strData = dateFormat.format(ddd);

		SimpleDateFormat ft = new SimpleDateFormat("HH:mm:ss");
		strData += " - " + ft.format(ddd);

		return strData;
	}

	public static boolean isAnalSupporting(String name) {
		return name.trim().toUpperCase().endsWith(".MP3")
				|| name.trim().toUpperCase().endsWith(".WAV");

	}

	/**
	 * Keeps each pixel's alpha and replaces its RGB. With color 0xFFFF0000, a pixel 0x80123456
	 * becomes 0x80FF0000, so the shape and transparency survive in the new colour. The copy is
	 * mutable, which setPixel needs.
	 */
	public static Bitmap changeColor(Bitmap sourceBitmap, int color) {
		Bitmap bitmap = sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);

		int modificationColor = color & 0x00FFFFFF;

		int w = bitmap.getWidth();
		int h = bitmap.getHeight();

		for (int i = 0; i < w; i++) {
			for (int j = 0; j < h; j++) {
				int pixelColor = bitmap.getPixel(i, j);

				pixelColor = (pixelColor & 0xFF000000) | modificationColor;

				bitmap.setPixel(i, j, pixelColor);
			}
		}

		return bitmap;
	}

	/**
	 * The output is 2*shadow larger each way, so 100x50 with shadow 4 gives 108x58. setPixel replaces
	 * rather than blends, so shadow shows only in the shadow-wide strips right of and below the
	 * image.
	 */
	public static Bitmap getShadowImg(Bitmap bitmap, int shadow, int color) {

		// Only the RGB of color is used; the shadow's alpha comes from the source pixels.
		int mc = color & 0x00FFFFFF;

		int oldw = bitmap.getWidth();
		int oldh = bitmap.getHeight();

		int neww = shadow * 2 + oldw;
		int newh = shadow * 2 + oldh;

		Bitmap dstBitmap = Bitmap.createBitmap(neww, newh,
				Bitmap.Config.ARGB_8888);

		int w = dstBitmap.getWidth();
		int h = dstBitmap.getHeight();

		// shadow: the source alpha in the given colour, shifted by twice the offset
		for (int i = shadow * 2; i < w; i++) {
			// For non-negative shadow, i - 2*shadow spans exactly 0..oldw-1 because w = oldw +
			// 2*shadow, so the source is read within its bounds.
			for (int j = shadow * 2; j < h; j++) {

				int pixelcolor = bitmap.getPixel(i - shadow * 2, j - shadow * 2);
				pixelcolor = (pixelcolor & 0xFF000000) | mc;

				dstBitmap.setPixel(i, j, pixelcolor);

			}
		}

		// the original image on top, shifted by the offset
		for (int i = shadow; i < w - shadow; i++) {
			// This pass runs after the shadow pass so that image pixels overwrite it. Source x = i
			// - shadow runs from 0 to oldw - 1 because w - shadow = oldw + shadow.
			for (int j = shadow; j < h - shadow; j++) {
				int pixelcolor = bitmap.getPixel(i - shadow, j - shadow);
				dstBitmap.setPixel(i, j, pixelcolor);
			}
		}

		return dstBitmap;
	}

	// recolours only pixels whose blue channel is non-zero, keeping alpha
	public static Bitmap changeColorBlue(Bitmap sourceBitmap, int color) {
		Bitmap bitmap = sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);

		int modificationColor = color & 0x00FFFFFF;

		int w = bitmap.getWidth();
		int h = bitmap.getHeight();

		for (int i = 0; i < w; i++) {
			for (int j = 0; j < h; j++) {
				int buff = bitmap.getPixel(i, j);
				buff = buff & 0x000000FF;
				if (buff != 0) {
					int pixelColor = bitmap.getPixel(i, j);

					pixelColor = (pixelColor & 0xFF000000) | modificationColor;

					bitmap.setPixel(i, j, pixelColor);
				}

			}
		}

		return bitmap;
	}

	/**
	 * Works like changeColorBlue, but columns left of w / 2 take colorl and the rest take colorr.
	 * With an odd width the middle column goes right: w = 5 gives columns 0–1 left and 2–4 right.
	 */
	public static Bitmap changeColorBlueLR(Bitmap sourceBitmap, int colorl,
			int colorr) {
		Bitmap bitmap = sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);

		int modificationColorl = colorl & 0x00FFFFFF;
		int modificationColorr = colorr & 0x00FFFFFF;

		int w = bitmap.getWidth();
		int h = bitmap.getHeight();

		for (int i = 0; i < w / 2; i++) {
			for (int j = 0; j < h; j++) {
				int buff = bitmap.getPixel(i, j);
				buff = buff & 0x000000FF;
				if (buff != 0) {
					int pixelColor = bitmap.getPixel(i, j);

					pixelColor = (pixelColor & 0xFF000000) | modificationColorl;

					bitmap.setPixel(i, j, pixelColor);
				}

			}
		}

		for (int i = w / 2; i < w; i++) {
			for (int j = 0; j < h; j++) {
				int buff = bitmap.getPixel(i, j);
				buff = buff & 0x000000FF;
				if (buff != 0) {
					int pixelColor = bitmap.getPixel(i, j);

					pixelColor = (pixelColor & 0xFF000000) | modificationColorr;

					bitmap.setPixel(i, j, pixelColor);
				}

			}
		}

		return bitmap;
	}

	private static final Uri sArtworkUri = Uri
			.parse("content://media/external/audio/albumart");
	/**
	 * One Options object is reused by every call. getBitmapImage sets inJustDecodeBounds and
	 * inSampleSize on each call before decoding.
	 */
	static private final BitmapFactory.Options sBitmapOptionsCache = new BitmapFactory.Options();

	public static Bitmap getBitmapImage(ContentResolver resolver, int id,
			int iw, int ih, Bitmap defaultImg) {

		Bitmap bitmap = null;

		Uri uri = ContentUris.withAppendedId(sArtworkUri, id);
		if (uri != null) {
			ParcelFileDescriptor fd = null;
			try {

				fd = resolver.openFileDescriptor(uri, "r");
				int sampleSize = 1;
				sBitmapOptionsCache.inJustDecodeBounds = true;
				BitmapFactory.decodeFileDescriptor(fd.getFileDescriptor(),
						null, sBitmapOptionsCache);
				// halve the sample size until the image no longer exceeds iw x ih
				int nextWidth = sBitmapOptionsCache.outWidth >> 1;
				int nextHeight = sBitmapOptionsCache.outHeight >> 1;
				// Stops once either half-size drops to iw or ih. A 1200x1200 image with iw = ih =
				// 300 gives sampleSize 2 (next 600, then 300), so it decodes at 600x600 and is
				// never below the target.
				while (nextWidth > iw && nextHeight > ih) {
					sampleSize <<= 1;
					nextWidth >>= 1;
					nextHeight >>= 1;
				}
				sBitmapOptionsCache.inSampleSize = sampleSize;
				sBitmapOptionsCache.inJustDecodeBounds = false;
				// Any thrown exception yields defaultImg. When the data cannot be decoded,
				// decodeFileDescriptor returns null without throwing, and that null is what the
				// method returns.
				bitmap = BitmapFactory.decodeFileDescriptor(
						fd.getFileDescriptor(), null, sBitmapOptionsCache);
			} catch (FileNotFoundException e) {

				bitmap = defaultImg;
			} catch (Exception e) {

				bitmap = defaultImg;
			} finally {
				// The descriptor is closed whether decoding succeeded or failed; an error while
				// closing is ignored.
				if (fd != null) {
					try {
						fd.close();
					} catch (IOException e) {

					}
				}
			}

		}

		if (uri == null) {

			bitmap = defaultImg;
		}

		return bitmap;

	}
}
