/*
 * Callback delivering a block of PCM samples with its time in ms, sample rate and channel count.
 */
package com.cyletra.starplayer;

public interface OnSampleListener {
	public void OnSampleDataRecieved(int ms, int sample_rate, int channels, short[] PCM);
}
