package com.cyletra.starplayer;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.os.RemoteException;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;
import com.cyletra.global.Study;
import com.cyletra.starmp.StarEQ;
import java.io.IOException;

public class StarPlayer extends Activity{
    Dialog mEqDlg=null;
	SeekBar sbVol=null;
	TextView tvVol=null;
	Toast globalTst;
	SharedPreferences prefs;
	//eq
	private StarEQ stareq=null;
	private IStarPlayerSvc iSPSvc=null;
	private Study stdy=Study.getInstance();

	private View getVolUI(final Dialog dialog,boolean bDark) {
		FrameLayout ll;
		if(bDark){
			ll=(FrameLayout)View.inflate(new ContextThemeWrapper(this, R.style.eqdialogdk), R.layout.ctrlvoldk, null);
		}else{
			ll=(FrameLayout)View.inflate(new ContextThemeWrapper(this, R.style.eqdialogdh), R.layout.ctrlvol, null);
		}
		TextView tv;
		int halfThumb_w=getResources().getDrawable(R.drawable.dkknob).getIntrinsicWidth()/2;
		/*set volume */
		tvVol=(TextView)ll.findViewById(R.id.textView4);
		sbVol=(SeekBar)ll.findViewById(R.id.seekBar1);
		int iVolMax;
		// The bar max comes from the service. If the remote call fails, it falls back to 10 so the
		// bar still has a usable range.
		try {
			iVolMax = iSPSvc.GetValue(161);
		} catch (RemoteException e1) {
			iVolMax=10;
			e1.printStackTrace();
		}
		sbVol.setMax(iVolMax);
		// Half-thumb padding and offset let the knob reach both ends of the track without being
		// clipped. The same is done for every bar below.
		sbVol.setPadding(halfThumb_w, 0, halfThumb_w, 0);
		sbVol.setThumbOffset(halfThumb_w);
		sbVol.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Programmatic setProgress is ignored here, so the initial sync does not send a
				// volume command back to the service.
				if(!fromUser)return;
				int val=seekBar.getProgress();
				try {
					iSPSvc.SetCommand(1080, val, null);
					tvVol.setText("Volum: "+val);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
        });   
		try {//get global setting
			int iVol=iSPSvc.GetValue(160);
			sbVol.setProgress(iVol);
			tvVol.setText("Volum: "+iVol);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		tv=(TextView)ll.findViewById(R.id.textView5);
		SeekBar sb =(SeekBar)ll.findViewById(R.id.seekBar2);
		sb.setMax(10);
		sb.setPadding(halfThumb_w, 0, halfThumb_w, 0);
		sb.setThumbOffset(halfThumb_w);
		sb.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Brightness is persisted only when the drag ends, not on every step. Reads fall
				// back to 5 when the key is missing.
				SharedPreferences.Editor editor=prefs.edit();
				editor.putInt("lcdbrght",seekBar.getProgress());
				editor.commit();
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
				if(!fromUser)return;
				int val=seekBar.getProgress();
				WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
				// Steps 0..10 map to brightness 0.0..1.0, so step 5 gives 0.5. A zero result is
				// raised to 0.01 so the lowest step stays a dim non-zero window brightness.
				layoutParams.screenBrightness =0.1f*val;
				if(layoutParams.screenBrightness==0){
					layoutParams.screenBrightness=0.01f;
				}
				getWindow().setAttributes(layoutParams);
				tv.setText("Brightness: "+val);
			}
        });   
		try {//get global setting
			int iVol=iSPSvc.GetValue(160);
			sbVol.setProgress(iVol);
			tvVol.setText("Volum: "+iVol);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		int iBrghtness=prefs.getInt("lcdbrght",5);
		tv.setText("Brightness: "+iBrghtness);
	    sb.setProgress(iBrghtness);
		// The root consumes every touch and closes the dialog on finger-up. Taps on empty dialog
		// area therefore dismiss it.
		ll.setOnTouchListener(new OnTouchListener()
		{//close on touch
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction()==MotionEvent.ACTION_UP){
					dialog.dismiss();
				}
				return true;
			}
		});
		return ll;
	}

	private FrameLayout getEqUI( boolean bDark){
		FrameLayout ctrleq;
		if(bDark){
			ctrleq=(FrameLayout)View.inflate(new ContextThemeWrapper(this, R.style.eqdialogdk), R.layout.ctrleqdk, null);
		}else{
			ctrleq=(FrameLayout)View.inflate(new ContextThemeWrapper(this, R.style.eqdialogdh), R.layout.ctrleq, null);
		}
		final int iBandNum=stareq.getNum();
		final int iEqlMin=stareq.getMinLvl();
		final int iEqlMax=stareq.getMaxLvl();
		// The prev/next listeners index aBar, which is filled later in the band loop. They can
		// only run once every slot is set.
		final SeekBar[] aBar=new SeekBar[iBandNum];
		final TextView tvPreset=(TextView)ctrleq.findViewById(R.id.textView1);

		final ImageButton prevEq=(ImageButton)ctrleq.findViewById(R.id.imageButton2);
		prevEq.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				stareq.setPrevPreset();
				tvPreset.setText(stareq.getPresetName());
				int[] aBandLvl=stareq.getBandLvl();
				// Bars are set from the new preset's levels. Their listeners then write the same
				// levels back.
				for(int i=0;i<iBandNum;i++){
					aBar[i].setProgress(aBandLvl[i]-iEqlMin);
				}
			}
		});
		final ImageButton nextEq=(ImageButton)ctrleq.findViewById(R.id.imageButton3);
		nextEq.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				stareq.setNextPreset();
				tvPreset.setText(stareq.getPresetName());
				int[] aBandLvl=stareq.getBandLvl();
				for(int i=0;i<iBandNum;i++){
					aBar[i].setProgress(aBandLvl[i]-iEqlMin);
				}
			}
		});
        // setSaturation(0) overwrites every entry of the matrix, so this filter is a plain
        // grayscale one whatever the array above holds. It greys out the band bars while the EQ is
        // off.
        ColorMatrix ma=new ColorMatrix(new float[]{
        			0.5f,0.5f,0.5f,0,0
        			,0.5f,0.5f,0.5f,0,0
        			,0.5f,0.5f,0.5f,0,0
        			,0,0,0,1,0,
        			0,0,0,0,0,1,0
					});
		ma.setSaturation(0);
		final ColorMatrixColorFilter cf=new ColorMatrixColorFilter(ma);
		final ImageButton onoffEq=(ImageButton)ctrleq.findViewById(R.id.imageButton1);
		onoffEq.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The preset buttons and band bars follow the EQ's enabled state. The initial
				// state is applied the same way further down.
				if(stareq.isEnabled()){
					stareq.setEnable(false);
					prevEq.setEnabled(false);
					nextEq.setEnabled(false);
					for(int i=0;i<aBar.length;i++){
						aBar[i].setEnabled(false);
						aBar[i].getProgressDrawable().setColorFilter(cf);
					}
					onoffEq.setImageResource(R.drawable.dkeqpwroff);
					tvPreset.setTextColor(Color.GRAY);
				}else{
					stareq.setEnable(true);
					prevEq.setEnabled(true);
					nextEq.setEnabled(true);
					for(int i=0;i<aBar.length;i++){
						aBar[i].setEnabled(true);
						aBar[i].getProgressDrawable().setColorFilter(null);
					}
					if(bDark)
						onoffEq.setImageResource(R.drawable.dkeqpwron);
					else
						onoffEq.setImageResource(R.drawable.dheqpwron);
					tvPreset.setTextColor(Color.WHITE);
				}
			}
		});
		
		int[] aFreq=stareq.getCFreq();//add eq
		int[] aLvl=stareq.getBandLvl();
		final TextView[] aTvBandLvl=new TextView[iBandNum];
		
		int halfThumb_w=getResources().getDrawable(R.drawable.dkknob).getIntrinsicWidth()/2;
		View ctrleqbardk;
		TextView tv;

		tv=(TextView)ctrleq.findViewById(R.id.textView2);
		// The range labels use whole dB, truncated by integer division of the stored level by 100.
		tv.setText(iEqlMin/100+" dB");
		
		tv=(TextView)ctrleq.findViewById(R.id.textView3);
		tv.setText(iEqlMax/100+" dB");
		
		LinearLayout layouteq=(LinearLayout)ctrleq.findViewById(R.id.layouteq);
		for(int i=0;i<iBandNum;i++){
			if(bDark)
				ctrleqbardk=View.inflate(new ContextThemeWrapper(this, R.style.eqdialogdk), R.layout.ctrleqbardk, null);
			else
				ctrleqbardk=View.inflate(new ContextThemeWrapper(this, R.style.eqdialogdh), R.layout.ctrleqbar, null);
			TextView tvFeq=(TextView)ctrleqbardk.findViewById(R.id.textView1);
			
			// aFreq is divided by 1e6 and shown as kHz. For example, 14000000 shows "14.0kHz" and
			// 60000 shows "0.06kHz". Values above 10 get one decimal, smaller ones two.
			float eqFreq=(float)aFreq[i]*1.0f/1000/1000;
			if(eqFreq>10){
				tvFeq.setText(String.format("%1.1fkHz ", eqFreq));
			}else{
				tvFeq.setText(String.format("%1.2fkHz ", eqFreq));
			}
			
			aBar[i]=(SeekBar)ctrleqbardk.findViewById(R.id.seekBar1);
			aBar[i].setPadding(halfThumb_w, 0, halfThumb_w, 0);
			aBar[i].setThumbOffset(halfThumb_w);
			aBar[i].setMax(iEqlMax-iEqlMin);
			final int fi=i;
			aBar[i].setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
					
				}
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					// This also runs on programmatic setProgress, so switching presets or the
					// initial sync writes each level back into stareq. Levels are stored offset by
					// iEqlMin. With min -1500 and max 1500, the bar max is 3000 and progress 1800
					// gives level 300, shown as "3" (integer /100, truncated toward zero).
					stareq.setBandLvl(fi,progress+iEqlMin);
					aTvBandLvl[fi].setText(String.format("%d", (progress+iEqlMin)/100));
				}
	        });
			
	        aTvBandLvl[i]=(TextView)ctrleqbardk.findViewById(R.id.textView2);
	        aTvBandLvl[i].setText(aLvl[i]/100+"");
	        layouteq.addView(ctrleqbardk);
		}
		 
		final TextView tvSpd=(TextView)ctrleq.findViewById(R.id.textView6);
		final TextView tvPtch=(TextView)ctrleq.findViewById(R.id.textView7);
		tvSpd.setText((stareq.getSpeed()+100)+"%");
		tvPtch.setText(String.format("%+02d", stareq.getPitch()));
		
		tv=(TextView)ctrleq.findViewById(R.id.textView4);
		tv.setText("Playback Speed (50%~200%)");
		
		tv=(TextView)ctrleq.findViewById(R.id.textView5);
		tv.setText("Pitch (12 means one octave)");
		
		final SeekBar spdBar=(SeekBar)ctrleq.findViewById(R.id.seekBarSpd);
		spdBar.setMax(30);
		spdBar.setPadding(halfThumb_w, 0, halfThumb_w, 0);
		spdBar.setThumbOffset(halfThumb_w);
		spdBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar arg0) {
			}
			@Override
			public void onStartTrackingTouch(SeekBar arg0) {
				
			}
			@Override
			public void onProgressChanged(SeekBar arg0, int progress,
					boolean arg2) {
				// Progress 0..30 maps to speed -50..100, shown as 50%..200%. For example, progress
				// 12 gives 10, shown "110%". This listener ignores fromUser, so programmatic syncs
				// call setSpeed too.
				stareq.setSpeed(5*(progress-10));
				tvSpd.setText(String.format("%03d%%", stareq.getSpeed()+100));
			}
        });
		
		final SeekBar ptchBar =(SeekBar)ctrleq.findViewById(R.id.seekBar2);
		ptchBar.setMax(24);
		ptchBar.setPadding(halfThumb_w, 0, halfThumb_w, 0);
		ptchBar.setThumbOffset(halfThumb_w);
		ptchBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar arg0) {
			}
			@Override
			public void onStartTrackingTouch(SeekBar arg0) {
				
			}
			@Override
			public void onProgressChanged(SeekBar arg0, int progress,boolean arg2) {
				// Progress 0..24 maps to pitch -12..+12. Progress 12 is no shift.
				stareq.setPitch(progress-12);
				tvPtch.setText(String.format("%+02d", stareq.getPitch()));
			}
        });   
		((Button)ctrleq.findViewById(R.id.button3)).setOnClickListener(new OnClickListener() {//reset
			@Override
			public void onClick(View arg0) {
				stareq.setSpeed(0);
				tvSpd.setText(String.format("%03d%%", stareq.getSpeed()+100));
				// This is the inverse of the speed mapping (speed/5+10). A speed that is not a
				// multiple of 5 is snapped when the bar is synced: 7 gives progress 11, which the
				// listener writes back as 5.
				spdBar.setProgress(stareq.getSpeed()*2/10+10);

	        	stareq.setPitch(0);
	        	tvPtch.setText(String.format("%+02d", stareq.getPitch()));
				ptchBar.setProgress(stareq.getPitch()+12);
			}
		});
		
		tv=(TextView)ctrleq.findViewById(R.id.textView8);//bast boost
		tv.setText("Bast Boost: (0~100)");
		
		final TextView tvBoostVal=(TextView)ctrleq.findViewById(R.id.textView9);
		getContentBodyView(8);

		final SeekBar boostBar =(SeekBar)ctrleq.findViewById(R.id.seekBar3);
		boostBar.setMax(100);
		// The boost is stored as 10x the bar value, so the bar's 0..100 covers 0..1000. Reading it
		// back divides by 10.
		boostBar.setProgress(stareq.getBoost()/10);
		boostBar.setPadding(halfThumb_w, 0, halfThumb_w, 0);
		boostBar.setThumbOffset(halfThumb_w);
		tvBoostVal.setText(""+boostBar.getProgress());
		boostBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar arg0) {
			}
			@Override
			public void onStartTrackingTouch(SeekBar arg0) {
				
			}
			@Override
			public void onProgressChanged(SeekBar arg0,int progress, boolean arg2) {
				stareq.setBoost(10*progress);
				tvBoostVal.setText(""+progress);
			}
        });   

		final  String[] aReb=stareq.getReverbString();
		final TextView tvReverbTitle=(TextView)ctrleq.findViewById(R.id.textView10);
		        
        final ImageButton btnLR=(ImageButton)ctrleq.findViewById(R.id.imageButton4);
        final ImageButton btnRR=(ImageButton)ctrleq.findViewById(R.id.imageButton5);
        final TextView tvReb=(TextView)ctrleq.findViewById(R.id.textView11);
        btnLR.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Stepping left from index 0 wraps to the last reverb. aReb must be non-empty and
				// getReverb must index into it.
				int iIdx=stareq.getReverb()-1;
				if(iIdx<0)iIdx=aReb.length-1;
				stareq.setReverb(iIdx);
				tvReverbTitle.setText("Reveb: ("+(stareq.getReverb()+1)+"/"+aReb.length+")");
				tvReb.setText(aReb[iIdx]);
			}
		});
        
        btnRR.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				int iIdx=stareq.getReverb()+1;
				// Stepping right past the last reverb wraps to 0.
				if(iIdx>=aReb.length)iIdx=0;
				stareq.setReverb(iIdx);
				tvReverbTitle.setText("Reveb: ("+(stareq.getReverb()+1)+"/"+aReb.length+")");
				tvReb.setText(aReb[iIdx]);
			}
		});
		Button bt=(Button)ctrleq.findViewById(R.id.button4);
		bt.setText("Reset Boost/Reverb");
		bt.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Index 0 is both the zero boost and the first reverb entry.
				int iIdx=0;
				stareq.setBoost(iIdx);
				stareq.setReverb(iIdx);
				boostBar.setProgress(iIdx);
				tvReb.setText(aReb[iIdx]);
				tvReverbTitle.setText("Reveb: ("+(stareq.getReverb()+1)+"/"+aReb.length+")");
			}
		});
        
        final ImageButton btnSpark=(ImageButton)ctrleq.findViewById(R.id.imageButton6);
        final View vEff=ctrleq.findViewById(R.id.layouteffect);
		btnSpark.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(vEff.getVisibility()==View.GONE){
					vEff.setVisibility(View.VISIBLE);
				}else{
					vEff.setVisibility(View.GONE);
				}
			}
		});

		bt=(Button)ctrleq.findViewById(R.id.button1);//save
		bt.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// If the check fails, the handler returns before dismissing, so the dialog stays
				// open.
				if(!SecurityManager.getInstance().checkSecurity()){
					globalTst.setText(R.string.ctrl_pop_save_err);
					globalTst.show();
					return;
				}
				/*save the eq*/
				if(stdy.getRowId()>=0){
					StarEQDB eqdb=new StarEQDB(stareq.getNum(),stareq.getBandLvl(),stareq.getBoost(),stareq.getReverb());
					byte[] eq=null;
					try {
						eq=StarEQDB.toByteArray(eqdb);
					} catch (IOException e) {
						e.printStackTrace();
					}
			    	ContentValues cv;
			    	int ret;
					SQLiteDatabase mDatabase=StarPlayer.this.openOrCreateDatabase("stardylist.db", Context.MODE_PRIVATE, null);
			    	cv=new ContentValues();
					cv.put("stdy3key",stdy.getRowId());
					cv.put("speed",stareq.getSpeed());
					cv.put("pitch",stareq.getPitch());
					cv.put("eqen",stareq.isEnabled()?1:0);
					// If serialization failed, eq is null and the eqdata column is left untouched.
					if(eq!=null)cv.put("eqdata", eq);
					
					// Update first, then insert only when no row matched. This keeps at most one
					// eqeffect row per stdy3key written from here.
					ret=mDatabase.update("eqeffect", cv,"stdy3key="+stdy.getRowId() , null);
					Log.e("StarPlayer","update loadEQ cnt:"+ret+" id:"+stdy.getRowId()+" content:"+eq.length);
					if(ret==0){
						mDatabase.insert("eqeffect", null, cv);
				    }
					globalTst.setText("EQ is saved to current list.");
					globalTst.show();
					mDatabase.close();
				}else{
					globalTst.setText("List is empty. Please add song first.");
					globalTst.show();
				}
				// Both branches close the dialog and clear mEqDlg.
				mEqDlg.dismiss();
				mEqDlg=null;
			}
		});

		bt=(Button)ctrleq.findViewById(R.id.button2);//cancel
		bt.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				mEqDlg.dismiss();
				mEqDlg=null;
			}
		});
	    if(stareq.isEnabled()){
	    	prevEq.setEnabled(true);
	    	nextEq.setEnabled(true);
			// Setting progress here fires the band listeners, which push aLvl back into stareq
			// through setBandLvl. That is why the preset label is then forced to "User defined".
			for(short i=0;i<iBandNum;i++){
				aBar[i].setProgress(aLvl[i]-iEqlMin);
				aBar[i].setEnabled(true);
				aBar[i].getProgressDrawable().setColorFilter(null);
			}
			if(bDark)
				onoffEq.setImageResource(R.drawable.dkeqpwron);
			else
				onoffEq.setImageResource(R.drawable.dheqpwron);
			tvPreset.setTextColor(Color.WHITE);
	    }else{
	    	prevEq.setEnabled(false);
	    	nextEq.setEnabled(false);
	    	for(short i=0;i<iBandNum;i++){
				aBar[i].setProgress(aLvl[i]-iEqlMin);
				aBar[i].setEnabled(false);
				aBar[i].getProgressDrawable().setColorFilter(cf);
			}
			onoffEq.setImageResource(R.drawable.dkeqpwroff);
			tvPreset.setTextColor(Color.GRAY);
	    }
	    tvPreset.setText("User defined");

	    tvSpd.setText(String.format("%03d%%", stareq.getSpeed()+100));
		spdBar.setProgress(stareq.getSpeed()*2/10+10);
		tvPtch.setText(String.format("%+02d", stareq.getPitch()));
		ptchBar.setProgress(stareq.getPitch()+12);
        
		// The effects panel always starts hidden and is toggled by btnSpark.
		vEff.setVisibility(View.GONE);
		tvReb.setText(aReb[stareq.getReverb()]);
		tvReverbTitle.setText("Reveb: ("+(stareq.getReverb()+1)+"/"+aReb.length+")");
		ctrleq.setOnTouchListener(new OnTouchListener()
		{//close on touch
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_UP)
				{
					mEqDlg.dismiss();
					mEqDlg=null;
				}
				return true;
			}
		});
		return ctrleq;
	}
}
