/*
 * Inflates one list row and keeps references to its icon, number, title, detail and button views.
 * The static setAs methods then restyle a holder for one kind of row: group, file, album or album
 * song. Each sets the root's background and padding, the title's size, style and colour, and which
 * child views show. Any property a method does not set keeps the value an earlier call gave it, so
 * a reused holder can carry settings from an earlier row kind.
 */
package com.cyletra.global;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyletra.starplayer.R;

public class FViewHolder {

	LinearLayout mMainV;
	FrameLayout fl;
	public ImageView icon;
	public TextView num;
	public TextView title;
	public TextView detail;
	public ImageButton ibtn;

	int highlight;
	
	public View getView() {
		return mMainV;
	}
	
	final public static int ALBUM_IMG_WIDTH = 48;
	final public static int TXT_SIZE_M = 14;
	final public static int TXT_SIZE_L = 20;
	
	public FViewHolder(Context ctx) {
		LayoutInflater inflater = (LayoutInflater) ctx.
				getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
		mMainV = (LinearLayout)inflater.inflate(R.layout.folderlist, null);
		fl = (FrameLayout)mMainV.findViewById(R.id.frameLayout1);
		icon = (ImageView)mMainV.findViewById(R.id.imageView);
		num = (TextView)mMainV.findViewById(R.id.textView) ;
		title = (TextView)mMainV.findViewById(R.id.textView1);
		detail = (TextView)mMainV.findViewById(R.id.textView2);
		ibtn = (ImageButton)mMainV.findViewById(R.id.imageButton1);
		// The mask keeps the theme colour's RGB and caps its alpha at 0x40, so 0xFF3366CC becomes
		// 0x403366CC.
		highlight = ctx.getResources().getColor(R.color.app_theme)& 0x40FFFFFF;
	}
	
	/**
	 * Only the root reference changes. The child view fields still point at the views inflated in
	 * the constructor, and the setAs methods then style the new root's background and padding.
	 */
	public void setView (View mv1) {
		 mMainV = (LinearLayout)mv1;

	}
	public static void setAsGroup (Context ctx,FViewHolder vh, int n1, boolean bHide, boolean bBtnVisible) {
		// The icon box is 36 dip in pixels, so 72 px at density 2.0, with the cast dropping any
		// fraction.
		int wid = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 36, 
				ctx.getResources().getDisplayMetrics());
		
		vh.mMainV.setBackgroundResource(0);
		// This 4 is raw pixels, while setAsFile converts 4 dip first.
		vh.mMainV.setPadding(4, 0, 0, 0);

		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(wid, wid, Gravity.CENTER);
		// This replaces the gravity passed to the constructor just above.
		lp.gravity = Gravity.LEFT|Gravity.CENTER;
		lp.leftMargin = 0;
		vh.icon.setLayoutParams(lp);
		vh.title.setTextSize(TypedValue.COMPLEX_UNIT_SP, TXT_SIZE_L);	
		vh.title.setTypeface(null, Typeface.NORMAL);
		vh.title.setTextColor(ctx.getResources().getColor(R.color.gcol_grey_4));
		vh.detail.setVisibility(View.GONE);
		if (bBtnVisible) {
			vh.ibtn.setVisibility(View.VISIBLE);
		} else {
			vh.ibtn.setVisibility(View.GONE);
		}
		// The number text is set even when bHide then hides it.
		vh.num.setText("" + n1);
		if(bHide)
			vh.num.setVisibility(View.GONE);
		else
			vh.num.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Same steps as setAsGroup, but the button is always visible.
	 */
	public static void setAsGroup2 (Context ctx,FViewHolder vh, int n1, boolean bHide) {
		int wid = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 36, 
				ctx.getResources().getDisplayMetrics());
		
		vh.mMainV.setBackgroundResource(0);
		vh.mMainV.setPadding(4, 0, 0, 0);

		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(wid, wid, Gravity.CENTER);
		lp.gravity = Gravity.LEFT|Gravity.CENTER;
		lp.leftMargin = 0;
		vh.icon.setLayoutParams(lp);
		vh.title.setTextSize(TypedValue.COMPLEX_UNIT_SP, TXT_SIZE_L);	
		vh.title.setTypeface(null, Typeface.NORMAL);
		vh.title.setTextColor(ctx.getResources().getColor(R.color.gcol_grey_4));
		vh.detail.setVisibility(View.GONE);
		vh.ibtn.setVisibility(View.VISIBLE);
		vh.num.setText("" + n1);
		if(bHide)
			vh.num.setVisibility(View.GONE);
		else
			vh.num.setVisibility(View.VISIBLE);
	}

	
	/**
	 * File rows use the 14 sp title, show the detail line and hide the button. The number is
	 * INVISIBLE, not GONE, so it still takes up its space in the row.
	 */
	public static void setAsFile(Context ctx,FViewHolder vh) {
		int wid = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 36, 
				ctx.getResources().getDisplayMetrics());
		int padding_left = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, 
				ctx.getResources().getDisplayMetrics());

		vh.mMainV.setBackgroundColor(Color.TRANSPARENT);
		vh.mMainV.setPadding(padding_left, 0, 0, 0);
		
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(wid, wid, Gravity.LEFT|Gravity.CENTER);
		lp.gravity = Gravity.LEFT|Gravity.CENTER;
		lp.leftMargin = 0;
		vh.icon.setLayoutParams(lp);
		vh.title.setTextSize(TypedValue.COMPLEX_UNIT_SP, TXT_SIZE_M);	
		vh.title.setTypeface(null, Typeface.NORMAL);
		vh.title.setTextColor(Color.DKGRAY);
		vh.ibtn.setVisibility(View.GONE);
		vh.detail.setVisibility(View.VISIBLE);
		vh.num.setVisibility(View.INVISIBLE);
	}
	
	public static void setAsAlbum(Context ctx,FViewHolder vh) {
		int wid = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, ALBUM_IMG_WIDTH, 
				ctx.getResources().getDisplayMetrics());
		// A 1 dip gap, set on every side below, but leftMargin is then reset to 0 so the image
		// stays flush left.
		int margin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, 
				ctx.getResources().getDisplayMetrics());		


		// Album rows take a drawable background and no padding, unlike the transparent background
		// used for file rows.
		vh.mMainV.setBackgroundResource(R.drawable.slist_btnsmallx);
		vh.mMainV.setPadding(0, 0, 0, 0);

		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(wid, wid, Gravity.LEFT|Gravity.TOP);

		lp.topMargin = margin;
		lp.bottomMargin = margin;
		lp.rightMargin = margin;
		lp.leftMargin = margin;
		
		// This replaces the LEFT|TOP gravity given to the constructor.
		lp.gravity = Gravity.LEFT|Gravity.CENTER;
		lp.leftMargin = 0;
		vh.icon.setLayoutParams(lp);
		vh.icon.setPadding(0, 0, 0, 0);
		vh.icon.setVisibility(View.VISIBLE);
		
		vh.title.setTextSize(TypedValue.COMPLEX_UNIT_SP, TXT_SIZE_M);	
		vh.title.setTypeface(null, Typeface.NORMAL);
		vh.title.setTextColor(Color.DKGRAY);
		vh.ibtn.setVisibility(View.VISIBLE);
		vh.detail.setVisibility(View.VISIBLE);
		vh.num.setVisibility(View.INVISIBLE);		
	}
	
	/**
	 * Leaves the icon's layout params untouched and hides both the icon and the number with GONE.
	 * The root gets 8 dip of left padding instead of the file row's 4.
	 */
	public static void setAsAlbumSong(Context ctx,FViewHolder vh) {
		int padding_left = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, 
				ctx.getResources().getDisplayMetrics());

		vh.mMainV.setBackgroundColor(Color.TRANSPARENT);
		vh.mMainV.setPadding(padding_left, 0, 0, 0);
		
		vh.icon.setVisibility(View.GONE);
		
		vh.title.setTextSize(TypedValue.COMPLEX_UNIT_SP, TXT_SIZE_M);	
		vh.title.setTypeface(null, Typeface.NORMAL);
		vh.title.setTextColor(Color.DKGRAY);
		vh.ibtn.setVisibility(View.GONE);
		vh.detail.setVisibility(View.VISIBLE);
		vh.num.setVisibility(View.GONE);
	}
	
	/**
	 * Runs the same steps as setAsFile: same sizes, colours and visibility.
	 */
	public static void setAsFile2(Context ctx,FViewHolder vh) {
		int wid = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 36, 
				ctx.getResources().getDisplayMetrics());
		int padding_left = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, 
				ctx.getResources().getDisplayMetrics());

		vh.mMainV.setBackgroundColor(Color.TRANSPARENT);
		vh.mMainV.setPadding(padding_left, 0, 0, 0);
		
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(wid, wid, Gravity.LEFT|Gravity.CENTER);
		lp.gravity = Gravity.LEFT|Gravity.CENTER;
		lp.leftMargin = 0;
		vh.icon.setLayoutParams(lp);
		vh.title.setTextSize(TypedValue.COMPLEX_UNIT_SP, TXT_SIZE_M);	
		vh.title.setTypeface(null, Typeface.NORMAL);
		vh.title.setTextColor(Color.DKGRAY);
		vh.ibtn.setVisibility(View.GONE);
		vh.detail.setVisibility(View.VISIBLE);
		vh.num.setVisibility(View.INVISIBLE);
	}
}
