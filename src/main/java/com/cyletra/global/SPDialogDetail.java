/*
 * Shows a full-screen translucent dialog with one media file's details: name, path, size, title,
 * duration, lyrics and an optional picture. onCreate fills the flistdetail layout from values that
 * either constructor captured. The picture comes from a ready Bitmap or from encoded bytes decoded
 * at reduced size, and each constructor sets the other source to null. SPUtil's extension tests
 * choose the type label and hide the lyric and picture rows for video. A touch on the main layout
 * or the frame closes the dialog.
 */
package com.cyletra.global;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyletra.starplayer.R;

public class SPDialogDetail extends Dialog {

	String title;
	String name;
	String path;
	String size;
	String dur;
	/**
	 * Encoded image bytes, decoded only in onCreate; null when the Bitmap constructor is used.
	 */
	byte[] ba;
	Bitmap bm;
	String lyrc;

	public SPDialogDetail(Context context, String title, String name,
			String path, String size, String dur, byte[] ba, String lyrc) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);

		this.title = title;
		this.name = name;
		this.path = path;
		this.size = size;
		this.dur = dur;
		this.ba = ba;
		this.bm = null;
		this.lyrc = lyrc;
	}

	public SPDialogDetail(Context context, String title, String name,
			String path, String size, String dur, Bitmap bm, String lyrc) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);

		this.title = title;
		this.name = name;
		this.path = path;
		this.size = size;
		this.dur = dur;
		this.ba = null;
		this.bm = bm;
		this.lyrc = lyrc;

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
		layoutParams.width = LayoutParams.MATCH_PARENT;
		layoutParams.height = LayoutParams.MATCH_PARENT;

		LayoutInflater inflater = getLayoutInflater();
		View v = inflater.inflate(R.layout.flistdetail, null);

		TextView tv = (TextView) v.findViewById(R.id.textView1);
		tv.setText(name);

		tv = (TextView) v.findViewById(R.id.textView2);
		tv.setText(path);

		tv = (TextView) v.findViewById(R.id.textView3);
		tv.setText(size);

		tv = (TextView) v.findViewById(R.id.textView14);
		tv.setText(title);

		tv = (TextView) v.findViewById(R.id.textView4);
		tv.setText(dur);

		tv = (TextView) v.findViewById(R.id.textView12);
		// A null lyric string shows a placeholder; an empty one is shown as it is.
		if (lyrc == null) {
			tv.setText("no Lyrics");
		} else {
			tv.setText(lyrc);
		}

		tv = (TextView) v.findViewById(R.id.textView5);
		tv.setText("No Images");

		// A ready bitmap wins, and the byte branch runs only when bm is null. With neither, the
		// "No Images" label stays visible and the image view is left as the layout defines it.
		if (bm != null) {

			tv.setVisibility(View.GONE);

			ImageView iv = (ImageView) v.findViewById(R.id.imageView1);
			iv.setImageBitmap(bm);
			iv.setVisibility(View.VISIBLE);

		} else if (ba != null) {

			tv.setVisibility(View.GONE);

			// read the bounds first, then decode scaled down to about 320x640
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(ba, 0, ba.length, o);
			int iw = o.outWidth;
			int ih = o.outHeight;

			// Integer division, so 1280x960 gives max(4, 1) = 4. An image within 320x640 gives 0,
			// which BitmapFactory treats as 1, so it decodes at full size.
			int sc = Math.max(iw / 320, ih / 640);
			o.inJustDecodeBounds = false;
			o.inSampleSize = sc;

			Bitmap bitmap = BitmapFactory.decodeByteArray(ba, 0, ba.length, o);

			ImageView iv = (ImageView) v.findViewById(R.id.imageView1);
			iv.setImageBitmap(bitmap);
			iv.setVisibility(View.VISIBLE);
		}

		LinearLayout ll = (LinearLayout) v.findViewById(R.id.LinearLayoutmain);
		// Children are kept from taking focus. Each touch listener closes the dialog and returns
		// true, so the event is consumed.
		ll.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		ll.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				dismiss();
				return true;
			}
		});

		FrameLayout fl = (FrameLayout) v.findViewById(R.id.frameLayout1);
		fl.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				dismiss();
				return true;
			}
		});

		String typ = "Unkown";

		// Audio is tested first, so a path found in both lists, such as one ending in .MP4, is
		// labelled Audio and keeps its lyric and image rows.
		if (SPUtil.isAudio(path)) {
			typ = "Audio";
		} else if (SPUtil.isVideo(path)) {
			typ = "Video";

			v.findViewById(R.id.textView10).setVisibility(View.GONE);
			v.findViewById(R.id.textView11).setVisibility(View.GONE);
			v.findViewById(R.id.textView5).setVisibility(View.GONE);
			v.findViewById(R.id.textView12).setVisibility(View.GONE);
		}

		tv = (TextView) v.findViewById(R.id.textViewTitle);
		tv.setText("File Info-(" + typ + ")");

		setContentView(v);
		super.onCreate(savedInstanceState);
	}

}
