/*
 * A custom seek bar view that draws song progress, an A-B repeat range and marked time points, and
 * turns touches into seek times. Times map to x pixels through getPosition and back through
 * getMilliSec, both using BAR_WIDTH and SIZE_MARGINE set by refreshScale during onMeasure, plus
 * nSongDur from setSongDuration. Playback moves the thumb with setProgress, which is refused while
 * the user drags it. A touch on the thumb starts a drag that reports each move to the
 * OnSeekPositionChangeListener, and a tap elsewhere on the bar reports one seek. Star points stay
 * sorted ascending in aStarPoint.
 */
package com.cyletra.starplayer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.cyletra.global.ISongProgressBar;

import java.util.ArrayList;

public class MusicProgBar extends View implements ISongProgressBar {

	NinePatchDrawable progbarbg;
	NinePatchDrawable progbarfg;

	private Drawable star;
	private Drawable stick;
	private RectF progBar;
	private int nCurPos;
	private int nCurPosA;
	private int nCurPosB;
	/**
	 * Reset to half the thumb width in the constructor; the bar is inset by this on each side so
	 * the thumb centre can reach both ends.
	 */
	private int SIZE_MARGINE = 8;
	private ArrayList<Integer> aStarPoint;
	private int nImgStarW;
	private int nImgStarH;
	private int nImgW;
	private int nImgH;
	private int BAR_WIDTH;
	private int SONG_BAR_H;
	private int STICK_Y_POS;
	private int SONG_BAR_Y_POS;
	private boolean bStickTouched;
	private float SONG_ROUND = 5 ;
	private int VIEW_WIDTH;
	private int VIEW_HEIGHT;
	private int VIEW_OFFSET;
	private int drawCal;
	/**
	 * The thumb hit box is widened by width/4 on each side; a 40 px thumb gains 10 px left and
	 * right.
	 */
	private int STICK_TOUCH_SCALE;
	
	MusicProgBar(Context context, int resStick, int starId, int resProgBg, int resProgFg) {
		super(context);
		
		VIEW_OFFSET = 0;
		// Placeholder size until onMeasure; refreshScale replaces these.
		VIEW_WIDTH  = 320;
		VIEW_HEIGHT = 32;

		drawCal = 0;
		STICK_TOUCH_SCALE = 4;
		aStarPoint = new ArrayList<Integer>();
		rptBar = new Rect();
		 
		progbarbg = (NinePatchDrawable) context.getResources().getDrawable(resProgBg);
		progbarfg = (NinePatchDrawable) context.getResources().getDrawable(resProgFg);
		stick = context.getResources().getDrawable(resStick);
		nImgW = stick.getIntrinsicWidth();
		nImgH = stick.getIntrinsicHeight();
		SIZE_MARGINE = nImgW/2;
		if (starId == 0) star = null;
		else star = context.getResources().getDrawable(starId);

		nCurPos = 0;
		nCurPosA = -1;
		nCurPosB = -1;
		progBar = new RectF();
		bStickTouched = false;
		client = null;

		this.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// A press inside the widened thumb starts a drag instead of a seek.
					if (new Rect(stick.getBounds().left
							- stick.getBounds().width() / STICK_TOUCH_SCALE,
							stick.getBounds().top,
							stick.getBounds().right
									+ stick.getBounds().width() / STICK_TOUCH_SCALE,
							stick.getBounds().bottom).contains((int) event.getX(),
							(int) event.getY())) {
						Log.i("SeekBar", "Stick Clicked");
						bStickTouched = true;
					} else if (progbarbg.getBounds().contains(
							(int) event.getX(), (int) event.getY())) {
						if (client != null)
							client.OnSeekPositionChanged(getMilliSec((int) event.getX()));
					}
					break;
				case MotionEvent.ACTION_MOVE:
					if (!bStickTouched) // Stick is not being dragged
						break;
					// The drag ends when the finger leaves the band from 10 px above the thumb to
					// one thumb height below it; setProgress is then accepted again.
					if ((event.getY() < STICK_Y_POS-10)
							|| (event.getY() > STICK_Y_POS + nImgH + nImgH)) {
						bStickTouched = false;
						Log.i("SeekBar", "Stick Y Out Pos:" + event.getY());
						break;
					}
					if (client != null)
						client.OnSeekPositionChanged(getMilliSec((int) event.getX()));
					// The thumb centre is clamped between SIZE_MARGINE and BAR_WIDTH+SIZE_MARGINE,
					// the ends of the bar.
					if ((int) event.getX() < SIZE_MARGINE)
						stick.setBounds(SIZE_MARGINE - nImgW / 2,
								STICK_Y_POS, SIZE_MARGINE + nImgW / 2,
								STICK_Y_POS + nImgH);
					else if ((int) event.getX() > BAR_WIDTH + SIZE_MARGINE) 
						stick.setBounds(
								BAR_WIDTH + SIZE_MARGINE - nImgW / 2,
								STICK_Y_POS, BAR_WIDTH + SIZE_MARGINE
										+ nImgW / 2, STICK_Y_POS
										+ nImgH);
					else
						stick.setBounds(((int) event.getX() - nImgW / 2),
								STICK_Y_POS, ((int) event.getX() + nImgW / 2),
								STICK_Y_POS + nImgH);
					invalidate();
					break;
				case MotionEvent.ACTION_UP:
					bStickTouched = false;
					break;
				}
				return true;
			}
			
		});	
		init();
	}

	public void init() {
		nSongDur = 0;
		nCurPos = 0;
		nCurPosA = -1;
		nCurPosB = -1;
		
        this.aStarPoint.removeAll(aStarPoint);
		
		// STICK_Y_POS is still 0 before the first measure; refreshScale places the thumb again
		// once sizes are known.
		stick.setBounds(getPosition(0), STICK_Y_POS, getPosition(0)+nImgW, STICK_Y_POS+nImgH);
	}
	
	private int nSongDur;
	
	public void setSongDuration(int _dur) {
		nSongDur = _dur;
	}
	
	/**
	 * Times in ms, -1 meaning unset. With only A set, onDraw shades from A to the current
	 * position.
	 */
	public void setRepeat(int a, int b) {
		nCurPosA = a;
		nCurPosB = b;
	}

	/**
	 * Inserts before the first larger value to keep ascending order and returns that index; an
	 * equal value goes after existing ones. Example: [1000, 3000] plus 2000 returns 1. Times of 0
	 * or less are ignored and return 0.
	 */
	public int addStarPoint(int nTime, boolean bAutoOffset) {
		int n = 0;
		if (nTime <= 0) return 0;
		for (; n < aStarPoint.size(); n++) {
			if (aStarPoint.get(n) > nTime) {
				aStarPoint.add(n,nTime);
				return n;
			}
		}
		aStarPoint.add(n,nTime);
		return n;
	}

	/**
	 * Removes the first equal entry and returns its index, or the list size when none matches.
	 */
	public int delStarPoint(int nTime) {
		int n = 0;
		for (n = 0; n < aStarPoint.size(); n++) {
			if (aStarPoint.get(n) == nTime) {
				aStarPoint.remove(n);
				break;
			}
		}
		return n;
	}
	
	public void delAllStarPoint() {
			aStarPoint.removeAll(aStarPoint);
	}

	public interface OnSeekPositionChangeListener {
		public void OnSeekPositionChanged(int nTime);
	}
	
	private OnSeekPositionChangeListener client;
	
	public int setProgress(int nPos) {
		
		// While dragging, the position is not stored, so the next call after release moves the
		// thumb.
		if (bStickTouched) return -1; // Busy Status.
		
		Rect stickUp = new Rect(getPosition(nPos)-nImgW/2,
				STICK_Y_POS,
				getPosition(nPos)+nImgW/2,
				STICK_Y_POS+nImgH);
		stick.setBounds(stickUp);

		// Only the thumb region is redrawn, its left edge pushed back to the old position so the
		// previous thumb is cleared when playback moves forward.
		stickUp.left = getPosition(nCurPos)-nImgW;
		invalidate(stickUp);
		
		nCurPos = nPos;

		return nCurPos;
	}

	public void setOnPositionChangeListener(OnSeekPositionChangeListener lis) {
		this.client = lis;
	}
	
	private Rect rptBar;

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int sticks = getPosition(nCurPos);
		
		Paint pt = new Paint();
			
		progbarbg.draw(canvas);
		progbarfg.setBounds(SIZE_MARGINE,SONG_BAR_Y_POS, sticks, SONG_BAR_Y_POS+SONG_BAR_H);
		// The filled part is drawn only once it reaches past half a thumb width from the start.
		if (sticks > SIZE_MARGINE+(nImgW/2))
			progbarfg.draw(canvas);
		
		// Translucent green overlay for the repeat range.
		if (nCurPosA >= 0) {
			int y0 = SONG_BAR_Y_POS+(SONG_BAR_H/2)-nImgStarH/2;
			int y1 = SONG_BAR_Y_POS+SONG_BAR_H+1;
			if (nCurPosB < 0) {
				pt.setColor(0x4000FF00);
				rptBar.set(getPosition(nCurPosA), y0, sticks, y1);
				canvas.drawRect(rptBar, pt);
			} else {
				pt.setColor(0x4000FF00);
				rptBar.set(getPosition(nCurPosA), y0, getPosition(nCurPosB), y1);
				canvas.drawRect(rptBar, pt);
			}
		}
		
		Rect currect = new Rect();
		pt.setColor(0xFFFF6000);
		// Without a star image, each point is a 2 px orange line across the bar; with one, the
		// image sits just above the bar's centre line.
		if (star == null) { 
			for (int i = 0; i < aStarPoint.size(); i++) {
				currect.set(getPosition(aStarPoint.get(i)) - 1, SONG_BAR_Y_POS
						, getPosition(aStarPoint.get(i)) + 1, SONG_BAR_Y_POS+SONG_BAR_H);
				canvas.drawRect(currect, pt);
			}
		} else {
			int y0 = SONG_BAR_Y_POS+SONG_BAR_H/2;
			int y1 = y0 - nImgStarH;
			for (int i = 0; i < aStarPoint.size(); i++) {
				star.setBounds(getPosition(aStarPoint.get(i)) - nImgStarW/2, y1,
						getPosition(aStarPoint.get(i)) + nImgStarW/2, y0);
				star.draw(canvas);
			}
		}
		
		stick.draw(canvas);
	}
	
	/**
	 * Maps ms to x. Example: duration 200000, BAR_WIDTH 300, margin 10, time 50000 gives
	 * 50000*300/200000 = 75, plus 10 = 85. The long product avoids overflow; the result is clamped
	 * to the bar, and a zero duration gives the left end.
	 */
	private int	getPosition(long nPlayTime)  {
		if (nSongDur == 0) return SIZE_MARGINE;
		long t = (nPlayTime*BAR_WIDTH)/nSongDur;
		t += SIZE_MARGINE; 
		if (t > (BAR_WIDTH+SIZE_MARGINE)) {
			t = (BAR_WIDTH+SIZE_MARGINE);
		} else if (t < SIZE_MARGINE) t = SIZE_MARGINE;
		return (int)t;
	}
	
	private int getMilliSec(int nX) {
		int nVal = 0;
		// Above 1,800,000 ms, the duration is scaled per pixel first. Example: 3,600,000 over 300 px
		// is 12000 ms per pixel, precise only to whole pixels. Below it x*duration is taken in
		// long, as a wide bar can pass the int limit. The result is not clamped, so x
		// left of the margin gives a negative time.
		if (nSongDur > 1800000) {
			// Long songs: scale per pixel first to avoid int overflow
			int nPixelTime = (nSongDur/BAR_WIDTH);//ms per pixel
			nVal = (nX-SIZE_MARGINE)*nPixelTime;
		} else {
			nVal = (int) (((long)(nX-SIZE_MARGINE)*nSongDur)/BAR_WIDTH);
		}
		return nVal;
	}
	
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int measureWidth = measure(widthMeasureSpec);
        int measureHeight = measure(heightMeasureSpec);
        setMeasuredDimension(measureWidth, measureHeight);
        
        refreshScale(measureWidth, measureHeight);
    }

    /**
     * Takes the spec size in every mode, so the view fills whatever space it is offered.
     */
    private int measure(int measureSpec) {
    	int result = 0;
    	
    	int mode   = MeasureSpec.getMode(measureSpec);
    	int size   = MeasureSpec.getSize(measureSpec);
    	
    	switch (mode) {
    		case MeasureSpec.EXACTLY:
    		case MeasureSpec.AT_MOST:
    		case MeasureSpec.UNSPECIFIED:
    			result = size;
    			break;
    		default:
    			break;
    	}
    	
    	return result;
    }

    private void refreshScale(int width, int height) {
    	
    	// Layout values are recomputed only when the size changes, or first computed (BAR_WIDTH 0).
    	if ((VIEW_WIDTH == width)&&(VIEW_HEIGHT == height)&&(BAR_WIDTH != 0)) {
    		return;
    	}
    	
    	VIEW_WIDTH  = width;
    	VIEW_HEIGHT = height;
    	
    	int location[] = new int[2];
    	this.getLocationInWindow(location);
    	VIEW_OFFSET = location[0];
    	
    	// The bar sits at 4/7 of the height and is 1/4 of it tall; the thumb is centred on it.
    	// Example: height 56 gives bar y 32, height 14, thumb top 39 - nImgH/2.
    	SONG_BAR_Y_POS = 4*VIEW_HEIGHT/7;
    	SONG_BAR_H = VIEW_HEIGHT/4;
    	STICK_Y_POS = SONG_BAR_Y_POS + SONG_BAR_H/2 - nImgH/2;
    	BAR_WIDTH = (VIEW_WIDTH-(SIZE_MARGINE*2));
    	// Stars are 3/5 of the thumb width, their height keeping the image's aspect ratio.
    	nImgStarW = (nImgW*3)/5;
    	if (star != null)
    		nImgStarH = nImgStarW * star.getIntrinsicHeight() / star.getIntrinsicWidth();
    	else
    		nImgStarH = 0;
    	progbarbg.setBounds(SIZE_MARGINE,SONG_BAR_Y_POS, BAR_WIDTH+SIZE_MARGINE, SONG_BAR_Y_POS+SONG_BAR_H);
    	stick.setBounds(getPosition(nCurPos) - nImgW/2,
				STICK_Y_POS,
				getPosition(nCurPos) + nImgW/2,
				STICK_Y_POS + nImgH);
    }

}
