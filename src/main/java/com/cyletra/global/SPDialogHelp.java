/*
 * Shows a full-screen translucent help dialog by reusing the flistdetail layout. The description
 * goes into the first detail row, and optional click and long-click explanations fill two
 * label/text pairs. Every other detail row and the image are hidden. The constructor stores the
 * strings once and only onCreate reads them. A touch on the frame closes the dialog.
 */
package com.cyletra.global;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.cyletra.starplayer.R;

public class SPDialogHelp extends Dialog {

	String dlgTitle;
	String desc;
	String clk;
	String lclk;

	public SPDialogHelp(Context context, String dlgTitle, String desc, String clk,
			String lclk) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);

		this.dlgTitle = dlgTitle;
		this.desc = desc;
		this.clk = clk;
		this.lclk = lclk;

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
		layoutParams.width = LayoutParams.MATCH_PARENT;
		layoutParams.height = LayoutParams.MATCH_PARENT;

		LayoutInflater inflater = getLayoutInflater();
		View v = inflater.inflate(R.layout.flistdetail, null);

		TextView tv = (TextView) v.findViewById(R.id.textView1);
		tv.setText(desc);

		// A null or empty clk hides both the label and its text, so no empty Click row appears.
		// lclk below follows the same rule.
		if (clk != null && clk.length() != 0) {
			tv = (TextView) v.findViewById(R.id.textView7);
			tv.setText(" Click");

			// ARGB 0x20000000 is black at alpha 0x20 of 0xFF, a faint shade behind the label.
			tv.setBackgroundColor(0x20000000);

			tv = (TextView) v.findViewById(R.id.textView2);
			tv.setText(clk);
		} else {

			v.findViewById(R.id.textView2).setVisibility(View.GONE);
			v.findViewById(R.id.textView7).setVisibility(View.GONE);
		}

		if (lclk != null && lclk.length() != 0) {
			tv = (TextView) v.findViewById(R.id.textView8);
			tv.setText(" Long Click");

			tv.setBackgroundColor(0x20000000);

			tv = (TextView) v.findViewById(R.id.textView3);
			tv.setText(lclk);
		} else {
			v.findViewById(R.id.textView8).setVisibility(View.GONE);
			v.findViewById(R.id.textView3).setVisibility(View.GONE);
		}

		// These rows serve the file-detail use of the shared layout and have no content in help
		// mode.
		v.findViewById(R.id.textView6).setVisibility(View.GONE);
		v.findViewById(R.id.textView13).setVisibility(View.GONE);
		v.findViewById(R.id.textView14).setVisibility(View.GONE);
		v.findViewById(R.id.textView9).setVisibility(View.GONE);
		v.findViewById(R.id.textView4).setVisibility(View.GONE);
		v.findViewById(R.id.textView10).setVisibility(View.GONE);
		v.findViewById(R.id.textView11).setVisibility(View.GONE);
		v.findViewById(R.id.textView12).setVisibility(View.GONE);
		v.findViewById(R.id.textView5).setVisibility(View.GONE);
		v.findViewById(R.id.imageView1).setVisibility(View.GONE);

		tv = (TextView) v.findViewById(R.id.textViewTitle);
		tv.setText(this.dlgTitle);

		// Only the frame gets a dismiss listener here. It returns true, so the touch is consumed.
		FrameLayout fl = (FrameLayout) v.findViewById(R.id.frameLayout1);
		fl.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				dismiss();
				return true;
			}
		});

		setContentView(v);
		super.onCreate(savedInstanceState);
	}

}
