package com.cyletra.starplayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Rect;
import android.os.RemoteException;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.cyletra.global.ISongProgressBar;
import com.cyletra.global.Study;
import com.cyletra.starmp.StarEQ;

public class StarPlayer extends Activity {

	View textPadScroll;

	View vPageMain;
	View vBtnMain;

	private IStarPlayerSvc iSPSvc = null;
	private Study stdy = Study.getInstance();

	ISongProgressBar commProgBar;
	SharedPreferences prefs;
	TextView playTime;
	TextView repeatTime;
	TextView playSpeed;
	ImageButton mSpdUp;
	ImageButton mSpdDn;
	private StarEQ stareq = null;
	private StarEQ.OnSpeedPitchChangedListener starCb = null;

	ImageView abView;
	ImageButton textPadBtn;

	Toast globalTst;

	boolean cfgTouchMode = false;
	boolean cfgStickShadow = false;
	Dialog mEqDlg = null;

	ImageButton playBtnView = null;

	int menuState = 1;
	boolean bShadowPressed = false;
	TextView studyName;
	TextView songName;

	private AdView adView = null;

	/**
	 * This must run after the layout is set. The listeners use iSPSvc, stareq, prefs, globalTst
	 * and commProgBar only when an event fires, so those must be set before any input arrives.
	 */
	private void initCommonCtrl() {
		studyName = findViewById(R.id.tvListening);
		songName = findViewById(R.id.tvSong);
		playTime = findViewById(R.id.tvPlayTime);
		repeatTime = findViewById(R.id.tvABTime);
		playSpeed = findViewById(R.id.tvSpeed);

		starCb = new StarEQ.OnSpeedPitchChangedListener() {

			@Override
			public void onChanged(int speed, int pitch) {
				// The speed is an offset from 100 percent, so -10 shows as 90 and 20 as 120.
				playSpeed.setText((speed + 100) + " ");

				// The toast is skipped while the EQ dialog is open.
				if (mEqDlg == null) {
					globalTst.setText("Speed:" + (speed + 100) + "%" + "  " + "Pitch:" + pitch);
					globalTst.show();
				}
			}
		};

		playBtnView = findViewById(R.id.imgBtnPlay);
		playBtnView.setFocusable(true);
		playBtnView.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				LOGE("Play Button " + stdy.getCurState());

				// A negative row id means no list is selected. Both alerts open StarListManager
				// with request code 1 instead of sending play command 100.
				if(stdy.getRowId()<0) {
					new AlertDialog.Builder(new ContextThemeWrapper(StarPlayer.this, R.style.dialog_light))
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setTitle(R.string.alert_select_stardy_first)
							.setPositiveButton(android.R.string.ok,
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int whichButton) {
											startActivityForResult(new Intent(StarPlayer.this, StarListManager.class), 1);
										}
									}).show();
				}else if (stdy.getSongCount() == 0) {
					new AlertDialog.Builder(new ContextThemeWrapper(StarPlayer.this, R.style.dialog_light))
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setTitle(R.string.alert_stardy_empty)
							.setPositiveButton(android.R.string.ok,
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int whichButton) {
											startActivityForResult(new Intent(StarPlayer.this, StarListManager.class), 1);
										}
									}).show();
				} else {
					try {
						iSPSvc.SetCommand(100, 0, null);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			}
		});

		// SpeedPad
		mSpdUp = findViewById(R.id.imgBtnSpdUp);
		mSpdUp.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				int nSpeed = stareq.getSpeed();
				// A step of 10 from -5 would skip 0, so -5 goes to 0 and then steps by 10 from
				// there: -15, -5, 0, 10. This keeps normal speed reachable from an odd offset.
				if (nSpeed == -5) stareq.setSpeed(nSpeed + 5);
				else stareq.setSpeed(nSpeed + 10);
			}
		});
		mSpdUp.setOnLongClickListener(new ImageButton.OnLongClickListener() {
			public boolean onLongClick(View v) {
				int nPitch = stareq.getPitch();
				// Pitch steps by 2, but -1 lands on 0 first, the same way speed treats -5.
				if (nPitch == -1) stareq.setPitch(nPitch + 1);
				else stareq.setPitch(nPitch + 2);
				return true;
			}
		});
		mSpdDn = findViewById(R.id.imgBtnSpdDn);
		mSpdDn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				int nSpeed = stareq.getSpeed();
				// Mirrors the speed-up rule: 5 goes to 0, otherwise down by 10, so 15, 5, 0, -10.
				if (nSpeed == 5) stareq.setSpeed(nSpeed - 5);
				else stareq.setSpeed(nSpeed - 10);
			}
		});
		mSpdDn.setOnLongClickListener(new ImageButton.OnLongClickListener() {
			public boolean onLongClick(View v) {
				int nPitch = stareq.getPitch();
				// Mirrors the pitch-up rule: 1 goes to 0, otherwise down by 2.
				if (nPitch == 1) stareq.setPitch(nPitch - 1);
				else stareq.setPitch(nPitch - 2);
				return true;
			}
		});

		ImageButton stImgBtn = findViewById(R.id.imgBtnStick);
		stImgBtn.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// Returning false lets the click and long-click listeners below run. Once shadow
				// mode is on, returning true consumes every event, so those listeners never fire.
				if (!cfgStickShadow) return false;

				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
					case MotionEvent.ACTION_MOVE: {
						// A held finger sends many MOVE events. The flag makes sure 1060 goes out
						// once per press and that 1061 is sent only after a matching 1060.
						if (!bShadowPressed) {
							try {
								iSPSvc.SetCommand(1060, 0, null);
							} catch (RemoteException e) {
								e.printStackTrace();
							}
							stImgBtn.setPressed(true);
							bShadowPressed = true;
						}
					}
					break;
					case MotionEvent.ACTION_UP: {
						if (bShadowPressed) {
							try {
								iSPSvc.SetCommand(1061, 0, null);
							} catch (RemoteException e) {
								e.printStackTrace();
							}
							stImgBtn.setPressed(false);
							bShadowPressed = false;
						}
					}
					break;
				}
				return true;
			}
		});
		stImgBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				LOGE("MAGIC STICK");

				// A stored value of 41 shows song info instead of sending 130. Short press
				// defaults to 21, and long press ("lstk") defaults to -1.
				if (prefs.getInt("stk", 21)== 41) {
					if (stdy.getSongCount() > 0) {
						showSongInfo(stdy.getPath(), stdy.getSongName(), stdy.getPlayTime(stdy.getCurSongIndex()));
					}					
				} else {
					try {
						// A negative result means nothing is mapped to this press, so the user is
						// warned.
						if(iSPSvc.SetCommand(130, 0, null) < 0)	{
							new AlertDialog.Builder(new ContextThemeWrapper(StarPlayer.this, R.style.dialog_light))
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setTitle(R.string.alert_warn)
							.setMessage(getResources().getString(R.string.alert_stick_notmapped))
							.setPositiveButton(android.R.string.ok,
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int whichButton) {
											dialog.dismiss();
										}
									}).show();
						}
					} catch (RemoteException e) {
						e.printStackTrace();
					}

				}			
				
				
			}});

		stImgBtn.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				LOGE("MAGIC STICK Long");
				if (prefs.getInt("lstk", -1)== 41) {
					if (stdy.getSongCount() > 0) {
						showSongInfo(stdy.getPath(), stdy.getSongName(), stdy.getPlayTime(stdy.getCurSongIndex()));
					}
					
					// Returning true consumes the long press, so the short-press handler does not
					// also run.
					return true;
				}

				try {
					int err = iSPSvc.SetCommand(131, 0, null);
					if(err < 0) {

						new AlertDialog.Builder(new ContextThemeWrapper(StarPlayer.this, R.style.dialog_light))
								.setIcon(android.R.drawable.ic_dialog_alert)
								.setTitle(R.string.alert_warn)
								.setMessage(getResources().getString(R.string.alert_stickl_notmapped))
								.setPositiveButton(android.R.string.ok,
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int whichButton) {
												dialog.dismiss();
											}
										}).show();
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				return true;
			}});

		ImageButton b = findViewById(R.id.imgBtnFB);
		b.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				LOGE("CMD_FB_CLK onClick ");

				try {
					iSPSvc.SetCommand(112, 0, null);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		});
		b.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent m) {
				LOGE("CMD_FB onTouch "+ m.getAction()+ "state:"+ stdy.getCurState());
				// In touch mode the click listener (112) is bypassed. Command 102 is sent with 1
				// on press and with 0 on release or when the finger leaves the button.
				if (!cfgTouchMode) return false;

				switch (m.getAction()) {
					case MotionEvent.ACTION_DOWN: {
						v.setPressed(true);
						try {
							iSPSvc.SetCommand(102, 1, null);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
						break;
					}
					case MotionEvent.ACTION_MOVE: {
						Rect r = new Rect();
						v.getDrawingRect(r);

						// getDrawingRect and getX/getY both use the view's own coordinates, so
						// this checks whether the finger is still inside the button. A 0 is sent
						// on every move outside, and moving back in does not press the button
						// again.
						if (!r.contains((int) m.getX(), (int) m.getY())) {
							v.setPressed(false);
							try {
								iSPSvc.SetCommand(102, 0, null);
							} catch (RemoteException e) {
								e.printStackTrace();
							}
						}
						break;
					}
					case MotionEvent.ACTION_UP: {
						v.setPressed(false);
						try {
							iSPSvc.SetCommand(102, 0, null);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
						break;
					}
				}
				return true;
			}
		});

		ImageButton f = findViewById(R.id.imgBtnFF);
		f.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				LOGE("FF onClick ");
				try {
					iSPSvc.SetCommand(113, 0, null);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		});
		f.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent m) {
				LOGE("FB onTouch " + m.getAction() + " state" + stdy.getCurState());
				if (!cfgTouchMode) return false;

				switch (m.getAction()) {
					case MotionEvent.ACTION_DOWN: {
						v.setPressed(true);
						try {
							iSPSvc.SetCommand(103, 1, null);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
						break;
					}
					case MotionEvent.ACTION_MOVE: {
						Rect r = new Rect();
						v.getDrawingRect(r);

						if (!r.contains((int) m.getX(), (int) m.getY())) {
							v.setPressed(false);
							try {
								iSPSvc.SetCommand(103, 0, null);
							} catch (RemoteException e) {
								e.printStackTrace();
							}
						}
						break;
					}
					case MotionEvent.ACTION_UP: {
						v.setPressed(false);
						try {
							iSPSvc.SetCommand(103, 0, null);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
						break;
					}
				}
				return true;
			}
		});

		abView = (ImageView) findViewById(R.id.ivAB);

		ImageButton btnAdd = findViewById(R.id.imgBtnAddStar);
		btnAdd.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				LOGE("STAR ADD Button Clicked");
				// Stars are added only when the state is not 0. The gap passed depends on whether
				// the state is 1, and the position returned by the service is drawn on the bar.
				if(stdy.getCurState() != 0) {

					try {
						int ret = iSPSvc.SetCommand(132, stareq.getTouchGap( (stdy.getCurState() == 1) ), null );
						commProgBar.addStarPoint(ret, true);
					} catch (RemoteException e) {
						e.printStackTrace();
					}

				}

			}
		});

		btnAdd.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				// The song id is captured when the dialog opens, so OK deletes stars from that
				// song even if playback has moved on.
				final int cursongid = stdy.getSongId();

				new AlertDialog.Builder(new ContextThemeWrapper(StarPlayer.this, R.style.dialog_light))
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setTitle(R.string.alert_warn)
						.setMessage(R.string.alert_del_insong)
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										try {
											// The service is told first. If it throws, the local
											// star list and the progress bar keep their points.
											iSPSvc.SetCommand(232, cursongid, null);
											stdy.delAllStarPos(cursongid);
											commProgBar.delAllStarPoint();
										} catch (RemoteException e) {
											e.printStackTrace();
										}
										dialog.dismiss();
									}
								})
						.setNegativeButton(android.R.string.cancel,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {

									}
								}).show();
				return true;
			}
		});

		/** Lyrics View 인플레이션 **/
		textPadScroll = View.inflate(this, R.layout.textpad, null);
		// The text pad is inflated without a parent, so it is not on screen until it is added
		// elsewhere.
		textPadScroll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		textPadLyrics = (TextView) textPadScroll.findViewById(R.id.textViewPad);
		textPadLyrics.setTextIsSelectable(true);
		textPadImg = (ImageView) textPadScroll.findViewById(R.id.imgViewer);
		textPadBtn = textPadScroll.findViewById(R.id.imageButtonTxt);

		/** 광고 인플레이션 **/
		FrameLayout fTop = (FrameLayout) findViewById(R.id.frameLayout4);
		fTop.setVisibility(View.VISIBLE);
		fTop.setPadding(0, 4, 0, 0);

		TextView adTop = (TextView) findViewById(R.id.textView8);
		adTop.setTextSize(TypedValue.COMPLEX_UNIT_SP, 34);
		adTop.setVisibility(View.VISIBLE);

		// Create an ad.
		adView = new AdView(this);
		adView.setAdSize(AdSize.BANNER);
		adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

		// Create an ad request.
		AdRequest adRequest = new AdRequest.Builder().build();

		// Start loading the ad in the background.
		adView.loadAd(adRequest);
		fTop.addView(adView);
	}


	private void newPlayCmd(int ppSong, int ppStar, int ppInc, int ppAB) {
		LOGE("newPlayCmd:"+ ppSong+" "+ ppStar+" "+ ppInc);

		try {
			// Command 0 goes out before the four settings, and 200 goes last. A RemoteException
			// stops the sequence, leaving the earlier commands applied.
			iSPSvc.SetCommand(0, 0, null);
			iSPSvc.SetCommand(201, ppSong, null);
			iSPSvc.SetCommand(202, ppStar, null);
			iSPSvc.SetCommand(203, ppInc, null);
			iSPSvc.SetCommand(200, ppAB, null);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	TextView textPadLyrics;

	ImageView textPadImg;

	/**
	 * Returning to the button page resets menuState to 1 and hides the text pad button together
	 * with the page.
	 */
	private void changeToBtnMain() {
		menuState = 1;

		vPageMain.setVisibility(View.INVISIBLE);
		textPadBtn.setVisibility(View.INVISIBLE);
		vBtnMain.setVisibility(View.VISIBLE);
	}

	private View getSyncUI(final Dialog dialog, boolean bDark)
	{
		FrameLayout v;

		if(bDark) v = (FrameLayout) View.inflate(new ContextThemeWrapper(this, R.style.eqdialogdk), R.layout.ctrlsyncdk, null);
		else v = (FrameLayout) View.inflate(new ContextThemeWrapper(this, R.style.eqdialogdh), R.layout.ctrlsyncdh, null);

		TextView tv1 = (TextView) v.findViewById(R.id.textView1);

		TextView tv2 = (TextView) v.findViewById(R.id.textView2);
		// The sync value is in milliseconds and is shown as seconds with one decimal: 1500 shows
		// as "1.5 Sec." and -200 as "-0.2 Sec.".
		tv2.setText(String.format("%02.1f Sec.", stdy.mSMIAnal.getSync() * 1.f / 1000));

		Button btnm = (Button) v.findViewById(R.id.button1);
		btnm.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// A tap moves the sync by 200 ms. A long press moves it by 3000 ms and returns
				// true, so no 200 ms step is added on release.
				stdy.mSMIAnal.setSync(stdy.mSMIAnal.getSync() - 200);
				tv2.setText(String.format("%02.1f Sec.", stdy.mSMIAnal.getSync() * 1.f / 1000));
			}
		});

		btnm.setOnLongClickListener(new Button.OnLongClickListener() {
			public boolean onLongClick(View view) {
				stdy.mSMIAnal.setSync(stdy.mSMIAnal.getSync() - 3000);
				tv2.setText(String.format("%02.1f Sec.", stdy.mSMIAnal.getSync() * 1.f / 1000));
				return true;
			}
		});

		Button btnp = (Button) v.findViewById(R.id.button2);
		btnp.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				stdy.mSMIAnal.setSync(stdy.mSMIAnal.getSync() + 200);
				tv2.setText(String.format("%02.1f Sec.", stdy.mSMIAnal.getSync() * 1.f / 1000));
			}
		});
		btnp.setOnLongClickListener(new Button.OnLongClickListener() {
			public boolean onLongClick(View view) {
				stdy.mSMIAnal.setSync(stdy.mSMIAnal.getSync() + 3000);
				tv2.setText(String.format("%02.1f Sec.", stdy.mSMIAnal.getSync() * 1.f / 1000));
				return true;
			}
		});

		Button btnok = (Button) v.findViewById(R.id.button3);
		btnok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				SQLiteDatabase db = openOrCreateDatabase("stardylist.db",  MODE_PRIVATE,  null);

				ContentValues values = new ContentValues();
				values.put("path", stdy.mSMIAnal.getPath());
				values.put("sync", stdy.mSMIAnal.getSync());
				values.put("reserved", -1);
				// This is an upsert keyed on path: update the row first, and insert only when no
				// row matched.
				int ret = db.update("smisync", values, "path=?", new String[] { stdy.mSMIAnal.getPath() });

				if(ret==0) db.insert("smisync", null, values);

				// The database is opened and closed on each save.
				db.close();
				
				globalTst.setText("Sync information is saved for this file.");
				globalTst.show();

				dialog.dismiss();
			}
		});
		Button btncl = (Button) v.findViewById(R.id.button4);
		btncl.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				dialog.dismiss();
			}
		});

		// Touches that no button consumes dismiss the dialog without saving.
		v.setOnTouchListener(new View.OnTouchListener(){
			public boolean onTouch(View v, MotionEvent m){
				dialog.dismiss();
				return true;
			}
		});

		return v;
	}

}
