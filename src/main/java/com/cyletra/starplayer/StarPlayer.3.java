package com.cyletra.starplayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.RemoteException;
import android.support.v4.app.ShareCompat;
import android.support.v7.widget.PopupMenu;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import com.cyletra.global.SPGlobal;
import com.cyletra.global.Study;
import com.cyletra.starmp.StarEQ;
import java.util.Random;

import kankan.wheel.widget.NumericWheelAdapter;
import kankan.wheel.widget.WheelView;

public class StarPlayer extends Activity {
				
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent kevent) {	/* 25/24/4 */		
		
		// Focus is moved back to the play button before every key is handled.
		if(playBtnView != null && !playBtnView.hasFocus())
			playBtnView.requestFocus();
		
		if(keyCode == KeyEvent.KEYCODE_BACK)
			return super.onKeyDown(keyCode, kevent);
		if(keyCode == KeyEvent.KEYCODE_MENU) {
			// Only the tenth repeat of a held MENU restarts the current song from 0 ms. Shorter
			// presses and later repeats do nothing here. The key is always reported as unhandled.
			if(kevent.getRepeatCount() == 10) {
				stdy.setCurStartMs(0);
				if(stdy.getSongCount() > 0) {
					newPlayCmd(stdy.getRowId(), -1, 0, 0);
				}				
			}
			return false;
		}		
		
		if(keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			// A non-null sbVol means the volume dialog is already open, so another key press only
			// gets consumed. The dismiss listener nulls sbVol and tvVol, which allows the next
			// press to open a new dialog.
			if(sbVol == null) {
				Dialog dlg = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar) {
					@Override
					public boolean onKeyDown(int keyCode, KeyEvent event) {
						// While the dialog is open, only volume keys are handled here. All other
						// keys take the dialog's default handling, so BACK still closes it.
						if(keyCode != KeyEvent.KEYCODE_VOLUME_UP && keyCode != KeyEvent.KEYCODE_VOLUME_DOWN)
							return super.onKeyDown(keyCode, event);
						try {
							int curVol = iSPSvc.GetValue(160);	// current volume
							if(keyCode == KeyEvent.KEYCODE_VOLUME_UP)
								iSPSvc.SetCommand(1080, curVol + 1, "");
							else
								iSPSvc.SetCommand(1080, curVol - 1, "");
							
							// The value is read back from the service rather than using curVol ±
							// 1, so the bar and label show whatever the service actually holds.
							int curVol2 = iSPSvc.GetValue(160);	// current volume after volume up/down								
							sbVol.setProgress(curVol2);
							tvVol.setText("Volum: " + curVol2);
						}
						catch(RemoteException e) { e.printStackTrace(); }			
						
						return true;
					}
				};
				dlg.getWindow().getAttributes().width = ViewGroup.LayoutParams.MATCH_PARENT;;
				dlg.getWindow().getAttributes().height = ViewGroup.LayoutParams.MATCH_PARENT;;
				dlg.setContentView(getVolUI(dlg, SPGlobal.aSKIN[stdy.getSkinId()].bUseDarkEq));
				dlg.setOnDismissListener(new DialogInterface.OnDismissListener() { @Override public void onDismiss(DialogInterface dialog) { sbVol = null; tvVol = null; } });
				dlg.show();
			}				
			return true;
		}
		if(processKeyDn(keyCode, kevent.getRepeatCount()))
			return true;
		if(keyCode == KeyEvent.KEYCODE_TAB)
			return true;						
		
		return false;
    }	
	
	boolean bIgnoreKeyUp = false;
	private boolean processKeyDn(int keyCode, int aCount) {		
		switch(keyCode) {
		case KeyEvent.KEYCODE_DPAD_LEFT : 
		case KeyEvent.KEYCODE_Q :
			// In touch mode, left and right send a press (1) here and a release (0) on key-up.
			// Otherwise nothing is sent until key-up, which uses 112 and 113 instead.
			if(cfgTouchMode) {
				try { iSPSvc.SetCommand(102, 1, null); } catch(RemoteException e) { e.printStackTrace(); }
			}
			return true;							
		case KeyEvent.KEYCODE_DPAD_RIGHT : 
		case KeyEvent.KEYCODE_W :
			if(cfgTouchMode) {
				try { iSPSvc.SetCommand(103, 1, null); } catch(RemoteException e) { e.printStackTrace(); }
			}
			return true;				
		case KeyEvent.KEYCODE_C:
			// Only the tenth repeat of a held C fires the long-press command. The flag makes the
			// next key-up send nothing, so 114 is not sent as well.
			if(aCount == 10) 
				try { bIgnoreKeyUp = true; iSPSvc.SetCommand(115, 1, null); } catch(RemoteException e) { e.printStackTrace(); }
			return true;		
		// With no break, SPACE runs its press command and then shares the return true below. Its
		// matching release (1061) is sent from processKeyUp.
		case KeyEvent.KEYCODE_SPACE :
			try { iSPSvc.SetCommand(1060, 0, null); } catch(RemoteException e) { e.printStackTrace(); }
			if(shadowBtn != null )
				shadowBtn.setPressed(true);
		case KeyEvent.KEYCODE_Z:
		case KeyEvent.KEYCODE_ENTER:
		case KeyEvent.KEYCODE_X:
			return true;
		}
		return false;		
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent kevent) {		
		
		if(playBtnView != null && !playBtnView.hasFocus())
			playBtnView.requestFocus();

		if(keyCode == KeyEvent.KEYCODE_BACK) {
			// If bSDSuccess is false, BACK closes the activity at once instead of taking the
			// default key-up handling.
			if(!bSDSuccess) {
				finish();
				return true;
			}
			return super.onKeyUp(keyCode, kevent);
		}
		if(keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {			 			
			return true;
		}		
				
		return processKeyUp(keyCode, kevent.getRepeatCount());	
	}		
	
	private boolean processKeyUp(int keyCode, int aCount) {
		// The flag is cleared by the next key-up of any key, not only C. A different key released
		// first is the one swallowed.
		if(bIgnoreKeyUp) {
			bIgnoreKeyUp = false;
			return true;
		}
		
		switch(keyCode) {
		case KeyEvent.KEYCODE_A: 
			try { iSPSvc.SetCommand(105, 1, null); } catch(RemoteException e) {	e.printStackTrace(); }
			return true;						
		case KeyEvent.KEYCODE_E :
			try { iSPSvc.SetCommand(104, 0, null); } catch(RemoteException e) { e.printStackTrace(); }
			// falls through to the Z command
		case KeyEvent.KEYCODE_Z : 
			try { iSPSvc.SetCommand(110, 1, null); } catch(RemoteException e) { e.printStackTrace(); }			
			return true;								
		case KeyEvent.KEYCODE_SPACE :
			try { iSPSvc.SetCommand(1061, 0, null); } catch(RemoteException e) { e.printStackTrace(); }
			if(shadowBtn != null)
				shadowBtn.setPressed(false);
			return true;
		case KeyEvent.KEYCODE_ENTER :
			try { iSPSvc.SetCommand(100, 0, null); } catch(RemoteException e) { e.printStackTrace(); }
			return true;
		case KeyEvent.KEYCODE_P :
			try { iSPSvc.SetCommand(132, 0, null); } catch(RemoteException e) { e.printStackTrace(); }
			return true;		
		case KeyEvent.KEYCODE_DPAD_UP :
			try {
				int curVol = iSPSvc.GetValue(160);	// current volume
				iSPSvc.SetCommand(1080, curVol + 1, "");
				
				// The bar is updated only while the volume dialog is open.
				if (sbVol!=null) {
					int curVol2 = iSPSvc.GetValue(160);	// current volume after volume up/down								
					sbVol.setProgress(curVol2);
				}
			}
			catch(RemoteException e) {	e.printStackTrace(); }
			return true;						
		case KeyEvent.KEYCODE_DPAD_DOWN :
			try {
				int curVol = iSPSvc.GetValue(160);	// current volume
				iSPSvc.SetCommand(1080, curVol - 1, "");
				
				if (sbVol!=null) {
					int curVol2 = iSPSvc.GetValue(160);	// current volume after volume up/down								
					sbVol.setProgress(curVol2);
				}
			}
			catch(RemoteException e) {	e.printStackTrace(); }
			return true;						
		case KeyEvent.KEYCODE_DPAD_LEFT :
		case KeyEvent.KEYCODE_Q :
			if(cfgTouchMode) {			
				try { iSPSvc.SetCommand(102, 0, null); } catch(RemoteException e) {	e.printStackTrace(); }	
			}
			else {
				try { iSPSvc.SetCommand(112, 0, null); } catch(RemoteException e) { e.printStackTrace(); }
			}				
			return true;	
		case KeyEvent.KEYCODE_DPAD_RIGHT :
		case KeyEvent.KEYCODE_W :
			if(cfgTouchMode) {			
				try { iSPSvc.SetCommand(103, 0, null); } catch(RemoteException e) { e.printStackTrace(); }
			}
			else {
				try { iSPSvc.SetCommand(113, 0, null); } catch(RemoteException e) { e.printStackTrace();}
			}
			return true;
		case KeyEvent.KEYCODE_S	:			
			try { iSPSvc.SetCommand(106, 1, null); } catch(RemoteException e) { e.printStackTrace(); }	
			return true;
		case KeyEvent.KEYCODE_T	:					
			try { iSPSvc.SetCommand(130, 0, null); } catch(RemoteException e) { e.printStackTrace(); }		
			// Unlike the other keys, T is reported as unhandled after its command is sent.
			return false;
		case KeyEvent.KEYCODE_X :
			try { iSPSvc.SetCommand(111, 1, null); } catch(RemoteException e) { e.printStackTrace(); }
			return true;
		case KeyEvent.KEYCODE_C :			
			try { iSPSvc.SetCommand(114, 1, null); } catch(RemoteException e) { e.printStackTrace(); }	
			return true;	
		case KeyEvent.KEYCODE_D :			
			try { iSPSvc.SetCommand(107, 1, null); } catch(RemoteException e) { e.printStackTrace(); }	
			return true;			
		}
		return false;
	}
	
	Toast globalTst;
	boolean bSDSuccess = true;
	boolean cfgTouchMode = false;	
	
	Dialog mEqDlg = null;
	ImageButton playBtnView  = null;
	int smiStatus = 0;
	ImageButton shadowBtn = null;
	SeekBar sbVol = null;
	TextView tvVol = null;
	private StarEQ stareq = null;
	private IStarPlayerSvc iSPSvc = null;
	private Study stdy = Study.getInstance();

	public void showPopup(View v) {
	    final PopupMenu popup = new PopupMenu(this, v);
	    popup.getMenuInflater().inflate(R.menu.main_menu, popup.getMenu());
	    // Subtitle sync is only enabled when smiStatus is 2.
	    popup.getMenu().findItem(R.id.menu_sub_sync).setEnabled(smiStatus==2);

	    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
	    	@Override 
	    	public boolean onMenuItemClick(MenuItem item) {
	            switch (item.getItemId()) {
	                case R.id.menu_cfg:
	                	// The config screen is started with request code 3, so its result comes
	                	// back under that code.
	                	startActivityForResult(new Intent(StarPlayer.this, SPConfig.class), 3);
	                    break;	                
	                case R.id.menu_eq:
		    	    	// The equalizer dialog opens only when stareq reports the CPU is OK.
		    	    	// Otherwise a toast is shown instead.
		    	    	if (stareq.isCPUOK()) {
		    	    		mEqDlg = new Dialog(StarPlayer.this, R.style.eqdialogdk);		      
		    	    		mEqDlg.getWindow().getAttributes().width = ViewGroup.LayoutParams.MATCH_PARENT;;
		    	    		mEqDlg.getWindow().getAttributes().height = ViewGroup.LayoutParams.MATCH_PARENT;;
		    	    		mEqDlg.setContentView(getEqUI(SPGlobal.aSKIN[stdy.getSkinId()].bUseDarkEq));
		    	    		mEqDlg.setOnDismissListener(new DialogInterface.OnDismissListener() { 
		    	    			@Override 
		    	    			public void onDismiss(DialogInterface dialog) 
		    	    			{ 
		    	    				// mEqDlg holds the equalizer dialog only while it is showing.
		    	    				mEqDlg = null; 
		    	    			} 
		    	    		});
		    	    		mEqDlg.show();
		    	    	}
		    	    	else {
		    	    		globalTst.setText("CPU is busy for Equalizer at this moment.");
		    	    		globalTst.show();
		    	    	}
	                    break;
	                case R.id.menu_share:
	                	String text = "Study Player" + "\n"
	        					+ "https://play.google.com/store/apps/details?id=com.cyletra.starplayer";
	                	ShareCompat.IntentBuilder
							.from(StarPlayer.this).setType("text/plain")
							.setChooserTitle("Share").setText(text).startChooser();
	                	break;
	                case R.id.menu_about:
	                	String aDots[] = { "●②③④⑤", "①●③④⑤", "①②●④⑤", "①②③●⑤", "①②③④●" };
	                	String sAbout = ""; 
						Random rand = new Random();
						// The about text is six lines, each holding two random picks from aDots.
						for(int i=0; i<6; i++) {
							sAbout += (aDots[rand.nextInt(5)] + "  " + aDots[rand.nextInt(5)]) + "\n";
						}
						sAbout = "ⓖⓞⓞⓓ ⓛⓤⓒⓚ (-_-)v" + "\n\n" + sAbout;
						new AlertDialog.Builder(StarPlayer.this).setTitle(R.string.app_ver).setMessage(sAbout).
							setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() { 
								@Override public void onClick(DialogInterface dialog, int which) { dialog.dismiss(); } 
							}).show();							
	                    break;
	                case R.id.menu_sleep_timer:
                        LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        View timepick = inflater.inflate(R.layout.timepicker, null);
                        
                        final WheelView hours = (WheelView)timepick.findViewById(R.id.hour);                      
                        hours.setAdapter(new NumericWheelAdapter(0, 5));
                        hours.setLabel("hours");
                        
                        final WheelView mins = (WheelView)timepick.findViewById(R.id.min);                      
                        mins.setAdapter(new NumericWheelAdapter(0, 59, "%02d"));
                        mins.setLabel("mins");                        
                        mins.setCyclic(true);
                        
                        String sTitle = getResources().getString(R.string.menu_sleep_timer);
						int msTimerExi = 0;
						try { msTimerExi = iSPSvc.GetValue(250); } catch (RemoteException e) { e.printStackTrace(); }
                        if (msTimerExi>0) {
                        	sTitle += getResources().getString(R.string.timer_running);
                        	// The remaining time is shown in whole minutes, and leftover seconds
                        	// are dropped. For example, 5,430,000 ms gives 90 min, so the wheels
                        	// show hour 1 and minute 30.
                        	int minTimerExi = msTimerExi/(1000*60);
                        	hours.setCurrentItem(minTimerExi/60);
                        	mins.setCurrentItem(minTimerExi%60);
                        }	
                        
                        new AlertDialog.Builder(new ContextThemeWrapper(StarPlayer.this, R.style.dialog_light)).setView(timepick).setTitle(sTitle).
                        	setNeutralButton(R.string.menu_reset, new DialogInterface.OnClickListener() { 
	    						@Override
	    						public void onClick(DialogInterface dialog, int which) 
	    						{
	    							try { iSPSvc.SetCommand(150000, 0, null); } catch (RemoteException e) { e.printStackTrace(); }
	    							globalTst.setText(R.string.timer_resetted);
	    							globalTst.show();
	    							dialog.dismiss();
	    						}
	                    	}).
	                    	setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() { 
	    						@Override
	    						public void onClick(DialogInterface dialog, int which) { dialog.dismiss(); }
	                    	}).
	                    	setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() { 
	    						@Override
	    						public void onClick(DialogInterface dialog, int which) 
	    						{
	    							try {
	    								// The wheel indices are the values themselves, since both
	    								// adapters start at 0. For example, 1 h 30 min sends
	    								// 3,600,000 + 1,800,000 = 5,400,000 ms.
	    								iSPSvc.SetCommand(150000, 
	    												  (hours.getCurrentItem())*60*60*1000+(mins.getCurrentItem())*60*1000, null);
									} catch (RemoteException e) {
										e.printStackTrace();
									}
	    							// 0:00 sends 0, the same value the reset button sends, so it
	    							// is reported as a reset.
	    							if (hours.getCurrentItem()==0 && mins.getCurrentItem()==0)
	    								globalTst.setText(R.string.timer_resetted);
	    							else {
	    								String sTime = String.format("%02d:%02d", hours.getCurrentItem(), mins.getCurrentItem());
	    								globalTst.setText( getResources().getString(R.string.timer_started) + "\n" + sTime );
	    							}
	    							globalTst.show();
	    							dialog.dismiss();
	    						}
	    					}).show();	      
	                    break;
	                case R.id.menu_exit:		 
	            		// The service is stopped before the activity finishes, so exiting ends
	            		// playback, not just this screen.
	            		stopService(new Intent(StarPlayer.this, SPService.class));
	        			finish();
	                    break;	                
	                case R.id.menu_sub_sync:      	
	                	Dialog dlgSync = new Dialog(StarPlayer.this, android.R.style.Theme_Translucent_NoTitleBar);	
	                	dlgSync.getWindow().getAttributes().width = ViewGroup.LayoutParams.MATCH_PARENT;;
	    	    		dlgSync.getWindow().getAttributes().height = ViewGroup.LayoutParams.MATCH_PARENT;;
	                	dlgSync.setContentView(getSyncUI(dlgSync, SPGlobal.aSKIN[stdy.getSkinId()].bUseDarkEq));
	    	    		dlgSync.show();
	    	    		break;	    	    	
	            }
	            // Every item returns false, including the ones handled above.
	            return false;
	        }
	    });
		popup.show();
	}
}
