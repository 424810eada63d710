/*
 * Receives media-button, headset-plug and phone-state broadcasts and turns them into start
 * requests for SPService that carry a "cmd" extra and usually a "code" extra. Key presses become
 * CMD_RMT_PRESSED with a per-key code, and releases become CMD_RMT_RELEASED. An unplugged headset
 * and a non-idle phone during Study state 1 are both sent as the unplug code. Each broadcast is
 * then aborted.
 */
package com.cyletra.starplayer;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import com.cyletra.global.SPGlobal;
import com.cyletra.global.Study;

public class HeadSetButtonController extends BroadcastReceiver {
	
	boolean headsetConnected = true;
	static final String LOG_TAG = "SPsvc Remocon";

	@Override
	public void onReceive(Context context, Intent intent) {
		// The intent is built up front, so each branch only adds extras before starting it.
		Intent spService = new Intent(context, SPService.class);

		if (intent.getAction().equalsIgnoreCase(Intent.ACTION_MEDIA_BUTTON)) {
			KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
			if (event == null)
				return;
			// Auto-repeat events from a held key are dropped, so a long press yields one down and
			// one up.
			if (event.getRepeatCount() > 0) {   // handle only short key
				return;
			}
			int action = event.getAction();
			// An action that is neither down nor up still starts the service, with no cmd extra.
			if (action == KeyEvent.ACTION_DOWN) {
				spService.putExtra("cmd", SPGlobal.CMD_RMT_PRESSED);
				// A key not listed here sends the pressed cmd with no code extra.
				switch (event.getKeyCode()) {
				case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
				case KeyEvent.KEYCODE_HEADSETHOOK:
				case KeyEvent.KEYCODE_MEDIA_PLAY:
				case KeyEvent.KEYCODE_MEDIA_PAUSE:
					spService.putExtra("code", SPGlobal.RMT_CODE_FUNC);
					break;
				case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
					spService.putExtra("code", SPGlobal.RMT_CODE_PREV_SONG);
					break;
				case KeyEvent.KEYCODE_MEDIA_REWIND:
					spService.putExtra("code", SPGlobal.RMT_CODE_FB);
					break;
				case KeyEvent.KEYCODE_MEDIA_NEXT:
					spService.putExtra("code", SPGlobal.RMT_CODE_NEXT_SONG);
					break;
				case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
					spService.putExtra("code", SPGlobal.RMT_CODE_FF);
					break;
				case KeyEvent.KEYCODE_MEDIA_STOP:
					spService.putExtra("code", 500);
					break;
				}
			}
			else if (action == KeyEvent.ACTION_UP) {
				spService.putExtra("cmd", SPGlobal.CMD_RMT_RELEASED);
			}
			// From API 26 (Android O), a background start must go through startForegroundService.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
				context.startForegroundService(spService);
			} else {
				context.startService(spService);
			}
		}
		else if (intent.getAction().equalsIgnoreCase(Intent.ACTION_UMS_CONNECTED)) {
		
		}
		else if (intent.getAction().equalsIgnoreCase(Intent.ACTION_HEADSET_PLUG)) {
			// State 0 means unplugged; plugging in sends nothing.
			if (intent.getIntExtra("state", 0) == 0) {
				//headset disconnected
				spService.putExtra("cmd", SPGlobal.CMD_RMT_PRESSED);
				spService.putExtra("code", SPGlobal.RMT_CODE_UNPLUG);
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
					context.startForegroundService(spService);
				} else {
					context.startService(spService);
				}
			}
        }
		else if (intent.getAction().equalsIgnoreCase(TelephonyManager.ACTION_PHONE_STATE_CHANGED) ) {
            String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);

            // A ringing or off-hook phone is reported with the same unplug code, but only while
            // Study's current state is 1.
            if (!state.equals(TelephonyManager.EXTRA_STATE_IDLE) && Study.getInstance().getCurState() == 1) {
                spService.putExtra("cmd", SPGlobal.CMD_RMT_PRESSED);
                spService.putExtra("code", SPGlobal.RMT_CODE_UNPLUG);
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
					context.startForegroundService(spService);
				} else {
					context.startService(spService);
				}
			}
        }
		else if (intent.getAction().equalsIgnoreCase(BluetoothAdapter.ACTION_STATE_CHANGED)) {
		}
		// This stops lower-priority receivers from getting the broadcast, including for the UMS
		// and Bluetooth actions that do nothing here.
		this.abortBroadcast();
	}

}
