package com.cyletra;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as a device would (scripts/start.sh): launcher, the device's part done by Host, the main
 * looper run for some seconds; prints the texts on the screen and writes target/screen.png.
 * -Dmusic=DIR names the folder of audio files; else a sample folder gets a few generated WAV files.
 * -Dseconds=N (8), -Dpress=ID presses the view with that id name after the start (e.g. imgBtnPlay).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	@Test
	public void start() throws Exception {
		File music = new File(System.getProperty("music", "target/sample-music"));
		if (System.getProperty("music") == null)
			for (int i = 1; i <= 3; i++)
				TestFiles.wav(new File(music, "Lesson " + i + ".wav"), 4000, 700, 3000 + 1000 * i);
		Host host = new Host(music.getAbsoluteFile());
		host.launch();
		long ms = 1000L * Integer.parseInt(System.getProperty("seconds", "8"));
		host.run(ms / 2);
		String press = System.getProperty("press");
		if (press != null) {
			Activity a = host.top();
			a.findViewById(a.getResources().getIdentifier(press, "id", a.getPackageName())).performClick();
		}
		host.run(ms / 2);
		Activity top = host.top();
		System.out.println("screen: " + top.getClass().getSimpleName());
		for (String t : Host.texts(top.getWindow().getDecorView()))
			System.out.println("  " + t);
		View root = top.getWindow().getDecorView();
		Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(b));
		try (FileOutputStream o = new FileOutputStream("target/screen.png")) {
			b.compress(Bitmap.CompressFormat.PNG, 100, o);
		}
		System.out.println("picture: target/screen.png");
	}
}
