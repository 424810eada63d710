/*
 * Runs the barcode library's capture screen unchanged; onCreate only calls through to the
 * superclass.
 */
package com.cyletra.starplayer;

import android.os.Bundle;

import com.journeyapps.barcodescanner.CaptureActivity;

public class QRScannerACtivity extends CaptureActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
    }
}
