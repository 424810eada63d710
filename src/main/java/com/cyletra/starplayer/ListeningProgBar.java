/*
 * A custom Android view that draws a scrolling gain strip and live waveform above a song progress
 * bar with a draggable knob, and turns touches into seek times. The constructor fixes the vertical
 * layout from the given height, and onDraw redoes the horizontal layout when the real width
 * differs. getPosition maps time to pixels and getMilliSec maps pixels back, both through nSongDur
 * over BAR_WIDTH, so init(songLen) must run with a real length before positions mean anything. The
 * knob follows setProgress except while it is dragged, and every seek goes out through the single
 * OnSeekPositionChangeListener, which may be null.
 */
package com.cyletra.starplayer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.cyletra.analyzer.SLAnalyzer;
import com.cyletra.global.ISongProgressBar;
import com.cyletra.starmp.StarEQ;

import java.util.ArrayList;

public class ListeningProgBar extends View implements ISongProgressBar {

	/**
	 * Empty pixels kept at each side; the bar spans SIZE_MARGINE to SIZE_MARGINE+BAR_WIDTH.
	 */
	final int SIZE_MARGINE = 8;
	final int MAX_SONG_NUM = 20;
	int MIN_SONG_WIDTH = 0; // 최소 곡폭이 15픽셀은 되어야 (동적)
	private float SONG_ROUND = 2.5f;
	
	/**
	 * Milliseconds per pixel column in the wave strip; onDraw resets it to 50 each frame, and wave
	 * dragging uses it too.
	 */
	private int MS_PER_BAR = 50;  // 50 ms 200 = 10초 
	private final int SL_SEC = 50;
	
	public interface OnSeekPositionChangeListener { 
        void OnSeekPositionChanged(int msec);
    }
    public interface OnSongIndexChangeListener { 
        void OnSongIndexChanged(int idx, boolean isScrollFinished);
    }
    Paint songPaint = new Paint();  // 지속 사용할 window paint
    Paint mForePaint = new Paint();
    private int PROG_COL = 0;
    private int STICK_TOUCH_SCALE = 5;
	private RectF progBar;    // 재생한 곡 표시 Bar 
	private Rect rptBar = new Rect();    // 반복위치 표시 Bar
	
	private int SONG_BAR_Y_POS;
	private int SONG_BAR_H  ;

	NinePatchDrawable progbg ;
	NinePatchDrawable progfg;
	NinePatchDrawable wavebg;
	private Drawable stick ; // 줄 끝에 롤려서 화면에 보여질 위치는 따로 계산
	private int VIEW_HEIGHT, 
		WAVE_Y_POS, WAVE_H, WAVE_MID_POS, 
		DISP_WIDTH ;
	private int BAR_WIDTH   ; // (양 끝에 2여유) 현재활성 바의 폭
	private int RED_BAR;
	/**
	 * Current play time, set only by setProgress and init; it centres the wave strip and is the
	 * base for wave-drag seeks.
	 */
	private int nCurMS  ; // 현재위치, 0, ms
	/**
	 * Duration used for the progress bar mapping; SL_DUR from the constructor only sizes the red
	 * bracket in onDraw.
	 */
	private int nSongDur;
	private int nImgH, nImgW;
	private int STICK_Y_POS; // 스틱 그림의 높이, 화면에 보여줄 위치
	private ArrayList<Integer> aStarPoint; 
	int aStarPointMarkSelIdx = -1; // 선택전이면 -1
	private int SL_DUR;
    /**
     * Repeat start and end in ms; -1 means unset, and onDraw draws repeat marks only when the
     * start is at least 0.
     */
    private int nCurMSA, nCurMSB;

	SLAnalyzer mp3Anal = SLAnalyzer.getInstance();   // MP3 분석기
	
	float m1DP, m2DP ;
	/**
	 * Last raw screen X during a wave drag, so each move seeks by the change since the previous
	 * event.
	 */
	int wOrigXPos = 0;
	private OnSeekPositionChangeListener client;

	/**
	 * Height 100 gives a wave band of 60 (middle 30), a gap of 4, then a bar at y 71 that is 21
	 * tall. The song length goes to SL_DUR, while init(0) leaves nSongDur at 0 until the caller
	 * sets it.
	 */
	ListeningProgBar(final Context context, Drawable image,
			int progressColor, int backColor, 
			int viewWidth, int viewHeight, int songLength) {
		super(context);
		
// NinePatchDrawable Setting 
		wavebg = (NinePatchDrawable) context.getResources().getDrawable(R.drawable.dhbtnbg);
		// MULTIPLY tints the nine-patch with the given colour while keeping its shading.
		wavebg.setColorFilter(backColor, PorterDuff.Mode.MULTIPLY);
		
		progbg = (NinePatchDrawable) context.getResources().getDrawable(R.drawable.dhbtnbgsm);
		progbg.setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
		
		progfg = (NinePatchDrawable) context.getResources().getDrawable(R.drawable.dhbtnsm);
		progfg.setColorFilter(progressColor, PorterDuff.Mode.MULTIPLY);
		
		VIEW_HEIGHT = viewHeight;
		WAVE_Y_POS = 0;
		WAVE_H = VIEW_HEIGHT*3/5;
		WAVE_MID_POS = WAVE_H/2;
		SONG_BAR_Y_POS = WAVE_Y_POS + WAVE_H + 4 + (VIEW_HEIGHT-(WAVE_H+4))/5;
		SONG_BAR_H = (VIEW_HEIGHT-(WAVE_H+4))*3/5 ;

		DISP_WIDTH  = viewWidth;
		BAR_WIDTH   = DISP_WIDTH - SIZE_MARGINE*2; // (양 끝에 2여유) 현재활성 바의 폭
		RED_BAR = DISP_WIDTH/2;
		// A width of 480 gives BAR_WIDTH 464 and 464*2/3/20 = 15, which is also the floor.
		MIN_SONG_WIDTH = BAR_WIDTH * 2/3 / MAX_SONG_NUM;
		if (MIN_SONG_WIDTH <  15) MIN_SONG_WIDTH =  15;

		// FIXED position values
		wavebg.setBounds(SIZE_MARGINE,   WAVE_Y_POS, DISP_WIDTH-SIZE_MARGINE, WAVE_Y_POS+WAVE_H) ;
		progbg.setBounds(SIZE_MARGINE, SONG_BAR_Y_POS, DISP_WIDTH-SIZE_MARGINE, SONG_BAR_Y_POS+SONG_BAR_H);
		
		nCurMS  = 0; // 현재위치, 0, ms
		SL_DUR  = songLength;  // 전체 곡시간 - SONG_DURATION
		
		progBar = new RectF();
		aStarPoint = new ArrayList<Integer>();
		stick = getResources().getDrawable(R.drawable.dhknob).mutate();

		stick.setColorFilter(backColor, PorterDuff.Mode.MULTIPLY);
		
		// The knob is taller than the bar: a bar of 21 gives 189/5-2 = 35 px and STICK_Y_POS =
		// 71+10-17 = 64, so it sits centred on the bar with its aspect ratio kept.
		nImgH = SONG_BAR_H*9/5 -2;
		nImgW = stick.getIntrinsicWidth()* nImgH /stick.getIntrinsicHeight()  ;
		STICK_Y_POS = SONG_BAR_Y_POS + (SONG_BAR_H/2) - (nImgH/2);  //낚시찌 그릴 위치 지정

		PROG_COL = progressColor ;

		// 1dp, 2dp 를 픽셀 크기로 바꾸어줌...
	    m1DP = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
	    m2DP = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());
		songPaint.setColor(PROG_COL);
		
		mForePaint.setStrokeWidth(m2DP);
        // Masking the top byte keeps the colour but lowers its alpha so the live waveform stays
        // translucent over the gain strip.
        mForePaint.setColor(PROG_COL & 0x70ffffff);
		
		bStickTouched = false;
		bWaveTouched = false;
		client = null;
		// A press is tested first against the knob, widened by a fifth of its width on each side,
		// then the wave band, then the bar. Returning true for every event keeps MOVE and UP
		// coming to this listener.
		this.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				
			    switch ( event.getAction() ) {
			        case MotionEvent.ACTION_DOWN: 
			        	// 스틱 영역을 잡았다.
			        	Rect stickRect = 
			        		new Rect(stick.getBounds().left-stick.getBounds().width()/STICK_TOUCH_SCALE, stick.getBounds().top, 
			        				stick.getBounds().right+stick.getBounds().width()/STICK_TOUCH_SCALE, stick.getBounds().bottom);
			        			
			        	if(stickRect.contains((int)event.getX(), (int)event.getY())) {
				            bStickTouched = true;
			        	}
			        	else if(wavebg.getBounds().contains((int)event.getX(), (int)event.getY())) {
			        		wOrigXPos = (int)event.getRawX();
				            bWaveTouched = true;
			        	}
			        	else if(progbg.getBounds().contains((int)event.getX(), (int)event.getY())) {
		            		// A tap on the bar seeks at once; the knob moves only when setProgress
		            		// is called back.
		            		if(client != null) client.OnSeekPositionChanged(getMilliSec((int) event.getX()));
			        	}
			            break;
			        case MotionEvent.ACTION_UP:
			        	if(bStickTouched || bWaveTouched) {
						}
			        	bWaveTouched = bStickTouched = false;
			            break;
			        case MotionEvent.ACTION_MOVE: 
			        	if(bStickTouched) {
			        		// The drag ends if the finger leaves the band from 10 px above the
			        		// knob to one knob height below it.
			        		if(event.getY() < STICK_Y_POS-10 || event.getY() > STICK_Y_POS + nImgH + nImgH) {
			        			bStickTouched = false;
			        			Log.i("SeekBar", "Stick Y Out Pos:" + event.getY());
			        			return true;
			        		} else {
			            		if(client != null) client.OnSeekPositionChanged(getMilliSec((int) event.getX()));
			        			// The knob is pinned at either margin while the seek time still
			        			// comes from the raw x.
			        			if((int) event.getX() < SIZE_MARGINE) stick.setBounds(SIZE_MARGINE-nImgW/2, STICK_Y_POS, 
			        					SIZE_MARGINE+nImgW/2, STICK_Y_POS + nImgH);
			        			else if((int) event.getX() > DISP_WIDTH - SIZE_MARGINE) 
			        				stick.setBounds(DISP_WIDTH-SIZE_MARGINE-nImgW/2, STICK_Y_POS, 
			        						DISP_WIDTH-SIZE_MARGINE+nImgW/2, STICK_Y_POS + nImgH);
			        			else stick.setBounds((int) event.getX()-nImgW/2, STICK_Y_POS, (int) event.getX()+nImgW/2, STICK_Y_POS + nImgH);
			        		}
						} else if(bWaveTouched) {
			        		if(event.getY() < WAVE_Y_POS || event.getY() > WAVE_Y_POS + WAVE_H) {
			        			bWaveTouched = false;
			        			return true;
			        		} else {
			            		int cx = (int)event.getRawX();
			        			// 좌로 움직이면 시간증가...
			            		if(client != null) client.OnSeekPositionChanged
			            					(nCurMS - (cx-wOrigXPos)*MS_PER_BAR*3/2);
			            		wOrigXPos = cx;
			        		}
						}
			            invalidate();
			            break;
			    }
			    return true;
			}
		});
	    init(0);

	}
	
    /**
     * Resets position, repeat points and star points, and puts the knob at the left margin. It
     * uses stick, so it can only run after the constructor has built it.
     */
    public void init(int songLen) {
    		nSongDur= songLen  ;
    		nCurMS  = 0; // 현재위치, 0, ms
    		nCurMSA = nCurMSB = -1;
    		aStarPoint.removeAll(aStarPoint);

    		stick.setBounds(getPosition(0)-nImgW/2, STICK_Y_POS, getPosition(0)+nImgW/2, STICK_Y_POS + nImgH);

    }

	@Override
	public int addStarPoint(int pos, boolean isSeek) {
		// Non-positive times are refused and return 0; equal times are appended again.
		if(pos <= 0) return 0;
		aStarPoint.add(pos);
		return aStarPoint.size();
	}
	
	@Override
	public int delStarPoint(int pos) {
		int i;
		// Returns the index of the first matching entry that was removed, or the list size when
		// none matches.
		if(pos <= 0) return 0;

		for(i=0;i < aStarPoint.size();i++) {
			if(aStarPoint.get(i).intValue() == pos) { 
				aStarPoint.remove(i);
				return (i); // 삭제된 위치 Return
			}
		}
		
		return (i);
	}
	
	@Override
	public void delAllStarPoint() {
		aStarPoint.removeAll(aStarPoint);
	}
	
	public void setRepeat(int posStart, int posEnd) {
		nCurMSA = posStart;
		nCurMSB = posEnd;
	}

	@Override
	public int setProgress(int ms) {
		if(bStickTouched) return -1;  // 스틱이 선택된 상태라면, 자동 갱신을 막아야 한다.
		// The knob is centred on the mapped x; nCurMS also moves the window of the wave strip on
		// the next draw.
		stick.setBounds(getPosition(ms)-nImgW/2, STICK_Y_POS, getPosition(ms)+nImgW/2, STICK_Y_POS + nImgH);
		nCurMS = ms;
		invalidate();
		return ms;
	}

    public void setOnPositionChangeListener(OnSeekPositionChangeListener listener)  { 
    	client = listener; 
    }

    private boolean bStickTouched, bWaveTouched;

	 /**프로그레스바를 그려준다. **/
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// The layout first uses the width given to the constructor and is recomputed when the real
		// width differs.
		if( DISP_WIDTH != this.getWidth()) { // DISPLAY Size가 바뀐 경우...
			DISP_WIDTH  = this.getWidth();
			BAR_WIDTH   = DISP_WIDTH - SIZE_MARGINE*2; // (양 끝에 2여유) 현재활성 바의 폭
			RED_BAR = DISP_WIDTH/2;
			MIN_SONG_WIDTH = BAR_WIDTH * 2/3 / MAX_SONG_NUM;
			if (MIN_SONG_WIDTH <  15) MIN_SONG_WIDTH =  15;
			
			// FIXED position values
			wavebg.setBounds(SIZE_MARGINE,   WAVE_Y_POS, DISP_WIDTH-SIZE_MARGINE, WAVE_Y_POS+WAVE_H);
			
			stick.setBounds(getPosition(nCurMS)-nImgW/2, STICK_Y_POS, getPosition(nCurMS)+nImgW/2, STICK_Y_POS + nImgH);
			
			progbg.setBounds(SIZE_MARGINE, SONG_BAR_Y_POS, 
						DISP_WIDTH-SIZE_MARGINE, SONG_BAR_Y_POS+SONG_BAR_H);
			
		}
		int xPos = getPosition(nCurMS);
		
		// A fresh Paint per frame, so colour changes here never reach songPaint or mForePaint.
		Paint paint = new Paint(); // 다른 Paint와 차단 위해
		
		progBar.set(SIZE_MARGINE, SONG_BAR_Y_POS, SIZE_MARGINE+BAR_WIDTH, SONG_BAR_Y_POS+SONG_BAR_H*2);

		paint.setColor(0xFF808080);
        paint.setStrokeWidth(m1DP);

        wavebg.draw(canvas);

        MS_PER_BAR = 50;
        
        // Display Wave...
        int i, nDispMS = MS_PER_BAR * (BAR_WIDTH-SIZE_MARGINE) / 2;

        int nVal, nMaxVal, nMinVal, nMaxGain;
        
        nMaxGain = mp3Anal.getMaxGain();
        nMinVal = mp3Anal.getMinGain();
        // At least 1, so the scale below never divides by zero when all gains are equal.
        nMaxVal = Math.max(1, nMaxGain -nMinVal);
        
		float fVal, fminVal;
        // 반복 구간 진하게 하고...
        if(nCurMSA >= 0 && nCurMSB >= 0) {
        	int nRepOff = 2;
        	int ptTop = WAVE_Y_POS+nRepOff;
        	int ptBot = ptTop + WAVE_H - nRepOff*2;
        	// ptSl and ptSr are the times at the left and right edges of the wave window.
        	int ptSl = nCurMS - (BAR_WIDTH-SIZE_MARGINE) * MS_PER_BAR / 2;
        	int ptSr = nCurMS + (BAR_WIDTH-SIZE_MARGINE) * MS_PER_BAR / 2;
        	int msReR, msReL;

        	/////////////////////////////////////////////////////////////////////////
        	if(ptSl < nCurMSA) msReL = SIZE_MARGINE+4 + (BAR_WIDTH-SIZE_MARGINE)/2 + (nCurMSA/MS_PER_BAR)-(nCurMS/MS_PER_BAR);
        	else msReL = SIZE_MARGINE+4;
        	if(ptSr > nCurMSB) msReR = SIZE_MARGINE+4 + (BAR_WIDTH-SIZE_MARGINE)/2 + nCurMSB/MS_PER_BAR-nCurMS/MS_PER_BAR;
        	else msReR = SIZE_MARGINE+4 + (BAR_WIDTH-SIZE_MARGINE)/1;

            paint.setColor(PROG_COL & 0x60ffffff);

        	canvas.drawRect(new Rect(msReL, ptTop, msReR, ptBot), paint);   
        }

        // 아래는 Bar형으로 그리는 파형
		paint.setColor(0x50FFFFFF);
        for(i=0;(i+1) < BAR_WIDTH-SIZE_MARGINE;i++) {  // Line Sample in Y-Axis
            
            float waveSize = WAVE_H-m2DP*2;
	        // The window start is rounded down to a multiple of MS_PER_BAR, and each column
	        // samples 50 ms further.
	        nVal = mp3Anal.getGain((nCurMS - nDispMS)/MS_PER_BAR*MS_PER_BAR + MS_PER_BAR*i);
	        // min() caps the line at full wave height. The max() below keeps every line at least 1 px
	        // tall, even for gains below the minimum.
	        fVal = waveSize * Math.min(nMaxVal, nVal-mp3Anal.getMinGain()) / nMaxVal;

            fminVal = Math.max(1, fVal);
			canvas.drawLine(SIZE_MARGINE+4 + i, WAVE_MID_POS - fminVal/2,
                        		SIZE_MARGINE+4 + i,  WAVE_MID_POS +fminVal/2, paint);
        }
        
        //////////////////////////////////////////////////////////////////////////
	    // 화면용 샘플 고속 출력 버전...
        // ----------------------------------------------------- 
		byte[] samps = StarEQ.getInstance().getWaveForm();
		if(samps != null) {
			float[] wDrawBuff = new float[samps.length*4];
			int nWidth = BAR_WIDTH-4;
	        for(i=0;i<samps.length-1;i++) {
	        	// Each segment joins sample i to sample i+1, spread across the bar width less 4
	        	// pixels.
	        	wDrawBuff[i*4  ] = SIZE_MARGINE+2 + nWidth*i/ (samps.length-1);
	            // Adding 128 and casting back to byte flips the sign bit, giving -128 to 127,
	            // scaled by half the band height about its middle.
	            wDrawBuff[i*4+1] = WAVE_Y_POS + WAVE_H/2 + (byte)(samps[i]+128)*(WAVE_H/2)/128 ;
	        	wDrawBuff[i*4+2] = SIZE_MARGINE+2 + nWidth*(i+1)/ (samps.length-1);
	            wDrawBuff[i*4+3] = WAVE_Y_POS + WAVE_H/2 + (byte)(samps[i+1]+128)*(WAVE_H/2)/128 ;
	        }
	        canvas.drawLines(wDrawBuff, mForePaint);
		}
        
		progbg.draw(canvas);
		// The filled part runs from the left margin to the current time's x.
		progfg.setBounds(SIZE_MARGINE, SONG_BAR_Y_POS+1, xPos, SONG_BAR_Y_POS+SONG_BAR_H);
		progfg.draw(canvas);

		
		if(nCurMSA >=0) { 
        	int ptTop = SONG_BAR_Y_POS-1;
        	int ptBot = SONG_BAR_Y_POS + SONG_BAR_H+1;
        	
        	// With only a start set, the green mark runs from the start to the current position
        	// and grows as playback goes on.
        	if(nCurMSB < 0) { // 끝 반복 안한 경우 특수 설정
            	paint.setColor(0x5000FF00);
				rptBar.set(getPosition(nCurMSA), ptTop, xPos, ptBot);
				canvas.drawRect(rptBar, paint);   
        	} else {
            	paint.setColor(0x5000FF00);
				rptBar.set(getPosition(nCurMSA), ptTop, getPosition(nCurMSB), ptBot);
				canvas.drawRect(rptBar, paint);   
        	}
		}

		// song Start Point 화면에 해당 위치에 Display가... 진행바 공중에...
	    for (int j = 0; j < aStarPoint.size(); j++) {
	    	int pos = aStarPoint.get(j);
	    	// Each star point gets a tick on the progress bar, plus a line in the wave band when
	    	// it lies inside the visible window.
	    	int xst = getPosition(pos);
	    	
        	paint.setColor(0xD000FF00);
        	canvas.drawLine(xst, SONG_BAR_Y_POS + 1, xst, SONG_BAR_Y_POS+SONG_BAR_H -1, paint);

        	// 화면 중심 기준에서 해당된 위치에 있다면 선을 그린다.
        	int ptTop = WAVE_Y_POS+2;
        	int ptBot = ptTop + WAVE_H - 4;
        	if(nCurMS-nDispMS < pos && pos < nCurMS+nDispMS) {
				// Same mapping as the repeat band: 12 px of margin, plus half the columns, plus
				// the offset in 50 ms columns.
				canvas.drawLine(SIZE_MARGINE+4+pos/MS_PER_BAR-nCurMS/MS_PER_BAR + (BAR_WIDTH-SIZE_MARGINE)/2/1, 
							ptTop, SIZE_MARGINE+4+pos/MS_PER_BAR-nCurMS/MS_PER_BAR + (BAR_WIDTH-SIZE_MARGINE)/2/1, ptBot, paint);   
        	}
	    }
		
        // 화면 중심을 잇는 세로 선을 그린다.
        float []lineXY = new float[12];
		// Three segments form a bracket under the centre line, SL_DUR/MS_PER_BAR pixels wide: 5000
		// ms gives 100 px, 50 on each side.
		lineXY[0] = BAR_WIDTH/2+SIZE_MARGINE-SL_DUR/MS_PER_BAR/2;     lineXY[1] = WAVE_Y_POS+WAVE_H - 8; 
		lineXY[2] = lineXY[0];              lineXY[3] = WAVE_Y_POS+WAVE_H - 2; 
		lineXY[4] = lineXY[2];              lineXY[5] = lineXY[3]; 
		lineXY[6] = BAR_WIDTH/2+SIZE_MARGINE+SL_DUR/MS_PER_BAR/2;           lineXY[7] = lineXY[3]; 
		lineXY[8] = lineXY[6];              lineXY[9] = lineXY[7];
		lineXY[10] = lineXY[6];             lineXY[11] = lineXY[1];
		
		paint = new Paint();
		paint.setStrokeWidth(m1DP);
		paint.setColor(Color.RED);
		canvas.drawLines(lineXY, paint);
		
		// The red centre line marks nCurMS in the wave strip.
		canvas.drawLine(BAR_WIDTH/2+SIZE_MARGINE, WAVE_Y_POS+2, BAR_WIDTH/2+SIZE_MARGINE, WAVE_Y_POS+WAVE_H-2, paint);

		stick.draw(canvas);
		
	}

	// ----------------------------------------------------------------
	private int getPosition(long progress) {
		// With no duration every time maps to the left margin.
		if(nSongDur == 0) return SIZE_MARGINE;
		// Computed in long so time times width cannot overflow: 100000 of 200000 ms on a 464 px
		// bar gives 232+8 = 240. Only the right end is clamped.
		long xPos = (progress * BAR_WIDTH)/ nSongDur + SIZE_MARGINE;
		if(xPos > (SIZE_MARGINE+BAR_WIDTH)) xPos = SIZE_MARGINE+BAR_WIDTH ;
	    return (int)xPos;
	}
	
	

    private  int getMilliSec(int pos){
    	// Above 30 minutes (1,800,000 ms), the duration is divided by BAR_WIDTH first. This loses
    	// the remainder per pixel: 3,600,000 / 1064 gives 3383 ms per pixel. Below it the product
    	// is taken in long, as a wide bar times a long song passes the int limit. The result is
    	// not clamped, so a touch left of the margin gives a negative time.
    	if(nSongDur>1800000)  // 30분 보다 크다면
    		return  (pos-SIZE_MARGINE)*(nSongDur/BAR_WIDTH);
    	else 
    		return  (int) ((long)(pos-SIZE_MARGINE)*nSongDur/BAR_WIDTH);
    }
    

}
