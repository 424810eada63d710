/*
 * Shows a full-screen translucent about panel with credits for bundled third-party components as
 * tappable links, plus translation and thanks text, and the app version as the title; a touch on
 * the frame closes it.
 */
package com.cyletra.global;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.cyletra.starplayer.R;

public class SPDialogAbout extends Dialog
{
	
	public SPDialogAbout(Context context)
	{
		super(context,android.R.style.Theme_Translucent_NoTitleBar);
	}	
	
    /**
     * Builds the panel by reusing the flistdetail layout and filling its text views by id; the
     * layout's image view is hidden.
     */
    protected void onCreate(Bundle savedInstanceState) 
    {
    	// Stretches the window to the full screen before the content is set.
    	getWindow().getAttributes().width = WindowManager.LayoutParams.FILL_PARENT;
    	getWindow().getAttributes().height = WindowManager.LayoutParams.FILL_PARENT;
    	View dView = getLayoutInflater().inflate(R.layout.flistdetail, null);
    	
    	TextView tv = (TextView)dView.findViewById(R.id.textView00);
		tv.setText(R.string.about_sp);
		tv.setVisibility(View.VISIBLE);

    	tv = (TextView)dView.findViewById(R.id.textView6);
		tv.setText(" FFMPEG");
		
    	tv = (TextView)dView.findViewById(R.id.textView1);
		// Html.fromHtml turns the anchor into a link, and LinkMovementMethod makes it react to
		// taps; each linked view needs its own call.
		tv.setText(Html.fromHtml("<a href=\"http://www.ffmpeg.org\">Various Audio/Video Codecs under LGPLv2.1</a>"));
		tv.setMovementMethod(LinkMovementMethod.getInstance());

    	
    	tv = (TextView)dView.findViewById(R.id.textView7);
		tv.setText(" SoundTouch");
		
    	tv = (TextView)dView.findViewById(R.id.textView2);
		tv.setText(Html.fromHtml("<a href=\"http://www.surina.net/soundtouch/\">Audio Speed/Pitch control under LGPLv2.1</a>"));
		tv.setMovementMethod(LinkMovementMethod.getInstance());

    	tv = (TextView)dView.findViewById(R.id.textView8);
		tv.setText(" Dark/White UI");
		
    	tv = (TextView)dView.findViewById(R.id.textView3);
		tv.setText(Html.fromHtml("<a href=\"http://ui-designer.example/\">StarPlayer is inspired by his simple and nice design.</a>"));
		tv.setMovementMethod(LinkMovementMethod.getInstance());

    	tv = (TextView)dView.findViewById(R.id.textView13);
		tv.setText(" Drag Sort List");
		
    	tv = (TextView)dView.findViewById(R.id.textView14);
		tv.setText(Html.fromHtml("<a href=\"https://dragsort-author.example/\">Drag and drop list in StarPlayer Listening manager under Apache Lic.2.0</a>"));
		tv.setMovementMethod(LinkMovementMethod.getInstance());
	
    	tv = (TextView)dView.findViewById(R.id.textView9);
		tv.setText(" Wheel View");
		
    	tv = (TextView)dView.findViewById(R.id.textView4);
		tv.setText(Html.fromHtml("<a href=\"http://wheel-author.example/\">Sleep Timer Wheel under Apache Lic.2.0</a>"));
		tv.setMovementMethod(LinkMovementMethod.getInstance());
		
    	tv = (TextView)dView.findViewById(R.id.textView11);
		tv.setText(R.string.about_trans);

		String szD = getContext().getResources().getString(R.string.about_trans_d);
    	tv = (TextView)dView.findViewById(R.id.textView12);
		// The localized description text is wrapped in a mailto anchor, so tapping it starts an
		// email.
		tv.setText(Html.fromHtml("<a href=\"mailto:translators@app.example\">"+szD+"</a>"));
		tv.setMovementMethod(LinkMovementMethod.getInstance());
		
    	tv = (TextView)dView.findViewById(R.id.textView10);
		tv.setText(R.string.about_thx);
		
		tv = (TextView)dView.findViewById(R.id.textView5);
		tv.setText(R.string.about_thx_d);

		dView.findViewById(R.id.imageView1).setVisibility(View.GONE);
		
		tv = (TextView) dView.findViewById(R.id.textViewTitle);

		tv.setText( getContext().getResources().getString(R.string.app_ver) );

		
		View fl = dView.findViewById(R.id.frameLayout1);
		// Any touch on the frame closes the dialog and consumes the event.
		fl.setOnTouchListener( new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) 
			{
				SPDialogAbout.this.dismiss();
				return true;
			}

			});


		setContentView(dView);
		super.onCreate(savedInstanceState);
    }		
}
