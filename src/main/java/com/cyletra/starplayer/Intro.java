/*
 * A splash screen that blocks Back and makes sure storage and phone-state permissions are granted.
 * It then builds the content database off the main thread while a minimum display time runs
 * alongside. A Handler schedules both tasks, and the activity finishes once both bScan and bTime
 * are set; whichever is set last calls finish().
 */
package com.cyletra.starplayer;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;

import com.cyletra.global.SPContentStore;
import com.cyletra.global.Study;

public class Intro extends Activity {
	/**
	 * This is the minimum splash time in milliseconds. It is read each time the 1001 message is
	 * scheduled.
	 */
	public static int DISP_TIME = 1000;
    final static int MY_PERMISSIONS_REQUEST_PHONESTATE = 77100;
    final static int MY_PERMISSIONS_REQUEST_STORAGE = 771000;

    /**
     * Both flags are written only on the main thread, from the Handler and from onPostExecute.
     */
    boolean bTime=false;
    boolean bScan=false;
    // 1000 starts the content scan, 1001 marks the minimum display time as elapsed
    Handler start = new Handler() {
    	// Trace: ContentInit starts at 200 ms and bTime is set at 1000 ms. A scan ending at 3000
    	// ms finishes from onPostExecute. A scan ending at 600 ms waits, and the 1001 case
    	// finishes at 1000 ms.
    	public void handleMessage(Message msg){
    		switch(msg.what){
    		case 1001:
    			bTime=true;
    			if(bScan && bTime) finish();
    			break;
    		case 1000:
    			new ContentInit().execute();
    			break;
    		}

    	}
	};

    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
   		setContentView(R.layout.intro);

        // When a permission is missing, nothing is scheduled here. onRequestPermissionsResult
        // schedules the same two messages instead.
        if(requestPermission())
        {
       		start.sendEmptyMessageDelayed(1000, 200);
    		start.sendEmptyMessageDelayed(1001, DISP_TIME);
		}
    }
    @Override
	protected void onResume(){
		super.onResume();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) { 
		switch(keyCode){
		case KeyEvent.KEYCODE_BACK: return true;
		}		
		return super.onKeyDown(keyCode, event);
	}


    public boolean requestPermission()
    {
        // Runtime permissions exist only from API 23. Below that, this returns true at once.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M)
        {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE}, MY_PERMISSIONS_REQUEST_STORAGE);
                return false;
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // If request is cancelled, the result arrays are empty.
        boolean bGranted = true;
        // Any other request code leaves bGranted true, so the messages are still scheduled.
        if ( MY_PERMISSIONS_REQUEST_STORAGE == requestCode )
        {
            // A cancelled request is taken as refused.
            if (grantResults.length == 0) {
                finishAffinity();
                bGranted = false;
            }
            // A single refused permission closes the whole task through finishAffinity, and the
            // work is not scheduled.
            for (int i= 0; i< grantResults.length; i++)
            {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    finishAffinity();
                    bGranted = false;
                }
            }
        }
        if ( bGranted ) {
            start.sendEmptyMessageDelayed(1000, 200);
            start.sendEmptyMessageDelayed(1001, DISP_TIME);
        }
    }
    private class ContentInit extends AsyncTask<Void, Void, Void> {
        private ProgressDialog progress = null;

        @Override
        protected Void doInBackground(Void... param) {
            SPContentStore contentStore = SPContentStore.getInstance(Intro.this);
            contentStore.initContentDB();
            Study.getInstance().setKeepContentStore(contentStore);
            return null;
        }

        protected void onCancelled() {
            super.onCancelled();
        }

        protected void onPreExecute() {
            // The last two arguments make the dialog indeterminate and not cancelable, so it stays
            // up until onPostExecute dismisses it.
            progress = ProgressDialog.show(Intro.this, "",getResources().getString(R.string.prog_gen_list), true, false);
            progress.show();
            super.onPreExecute();
        }

        protected void onPostExecute(Void result) {
            progress.dismiss();
            bScan = true;
            if ( bScan && bTime ) finish();

            super.onPostExecute(result);
        }

        protected void onProgressUpdate( Void... values ) {
            super.onProgressUpdate(values);
        }
    }
}
