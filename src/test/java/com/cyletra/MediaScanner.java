package com.cyletra;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;

/**
 * The device's media scanner for the host (robolectric.properties names it): a scanned audio file enters the
 * media library that MediaProvider serves, and the caller's listener is told its content URI.
 */
@Implements(MediaScannerConnection.class)
public class MediaScanner {
	@Implementation
	protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
			final MediaScannerConnection.OnScanCompletedListener callback) {
		for (final String p : paths) {
			File f = new File(p);
			if (f.isFile() && !MediaProvider.scanned.contains(f)) MediaProvider.scanned.add(f);
			final int i = MediaProvider.songs().indexOf(f);
			if (callback != null)
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					public void run() {
						callback.onScanCompleted(p, i < 0 ? null : Uri.parse("content://media/external/audio/media/" + (i + 1)));
					}
				});
		}
	}
}
