package com.cyletra;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

/**
 * The device's media library (authority "media") for the host: audio files under one folder, each folder
 * an album. Answers the projections and the "col=?" / "col=N" selections the app asks with.
 */
public class MediaProvider extends ContentProvider {
	public static File root;
	/** files the media scanner added (MediaScanner), outside the folder */
	public static final List<File> scanned = new ArrayList<File>();

	@Override public boolean onCreate() { return true; }

	static List<File> songs() {
		List<File> l = new ArrayList<File>();
		collect(root, l);
		for (File f : scanned) if (!l.contains(f) && f.getName().matches("(?i).*\\.(mp3|wav)")) l.add(f);
		return l;
	}

	private static void collect(File d, List<File> l) {
		File[] fs = d == null ? null : d.listFiles();
		if (fs == null) return;
		java.util.Arrays.sort(fs);
		for (File f : fs) {
			if (f.isDirectory()) collect(f, l);
			else if (f.getName().matches("(?i).*\\.(mp3|wav)")) l.add(f);
		}
	}

	static int durationMs(File f) {
		try (RandomAccessFile r = new RandomAccessFile(f, "r")) {
			if (!f.getName().toLowerCase().endsWith(".wav")) return 0;
			r.seek(28);
			int byteRate = Integer.reverseBytes(r.readInt());
			return (int) ((f.length() - 44) * 1000 / byteRate);
		} catch (Exception e) {
			return 0;
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
		List<String> seg = uri.getPathSegments();
		boolean albums = seg.contains("albums");
		List<File> songs = seg.contains("video") ? new ArrayList<File>() : songs();
		List<String> dirs = new ArrayList<String>();
		for (File s : songs)
			if (!dirs.contains(s.getParent())) dirs.add(s.getParent());
		if (projection == null) projection = new String[] {"_id", "title", "_data", "duration"};
		MatrixCursor c = new MatrixCursor(projection);
		int n = albums ? dirs.size() : songs.size();
		for (int i = 0; i < n; i++) {
			File f = albums ? null : songs.get(i);
			String dir = albums ? dirs.get(i) : f.getParent();
			int album = dirs.indexOf(dir) + 1, count = 0;
			for (File s : songs) if (s.getParent().equals(dir)) count++;
			Object[] row = new Object[projection.length];
			for (int k = 0; k < projection.length; k++) {
				switch (projection[k]) {
				case "_id": row[k] = albums ? album : i + 1; break;
				case "_data": row[k] = f.getPath(); break;
				case "title": row[k] = f.getName().replaceFirst("\\.[^.]*$", ""); break;
				case "_display_name": row[k] = f.getName(); break;
				case "duration": row[k] = durationMs(f); break;
				case "album_id": row[k] = album; break;
				case "track": row[k] = i + 1; break;
				case "album": row[k] = new File(dir).getName(); break;
				case "artist": row[k] = "Unknown"; break;
				case "numsongs": row[k] = count; break;
				default: row[k] = null;
				}
			}
			if (matches(uri, projection, row, albums ? album : i + 1, selection, args)) c.addRow(row);
		}
		return c;
	}

	private static boolean matches(Uri uri, String[] cols, Object[] row, int id, String sel, String[] args) {
		String last = uri.getLastPathSegment();
		if (last.matches("\\d+") && Integer.parseInt(last) != id) return false;
		if (sel == null) return true;
		String[] p = sel.split("=");
		String want = p[1].trim().equals("?") ? args[0] : p[1].trim();
		if (p[0].trim().equals("_id")) return want.equals(String.valueOf(id));
		for (int k = 0; k < cols.length; k++)
			if (cols[k].equals(p[0].trim())) return want.equals(String.valueOf(row[k]));
		return true;
	}

	@Override public String getType(Uri uri) { return "audio/*"; }
	@Override public Uri insert(Uri uri, ContentValues v) { return null; }
	@Override public int delete(Uri uri, String s, String[] a) { return 0; }
	@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
}
