/*
 * Wraps a streaming 16-bit PCM AudioTrack on the music stream and records its own play state on
 * every stop, pause and play call. flush reads that recorded state to put the track back into
 * playing or paused after clearing its buffer.
 */
package com.cyletra.starplayer;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

public class MyAudioTrack {
	
	boolean bFlushing = false;
	
	int atSR;
	int atMinBuf;
	int atType;
	private AudioTrack track;
	
	public MyAudioTrack(int _sr, int _audioType, int _minBuf) {
		atSR = _sr;
		atType = _audioType;
		atMinBuf = _minBuf;
		track = new AudioTrack(AudioManager.STREAM_MUSIC, atSR, atType,
				AudioFormat.ENCODING_PCM_16BIT, atMinBuf, AudioTrack.MODE_STREAM);
	}

	int state = AudioTrack.PLAYSTATE_STOPPED;
	
	public void stop() {
		state = AudioTrack.PLAYSTATE_STOPPED;
		track.stop();
	}
	
	/**
	 * Stores any caller-given state code; flush only restores playing or paused, so other codes
	 * just flush.
	 */
	public void stop(int nStop) {
		state = nStop;
		track.stop();
	}
	
	public void pause() {
		state = AudioTrack.PLAYSTATE_PAUSED;
		track.pause();
	}
	
	public void play() {
		state = AudioTrack.PLAYSTATE_PLAYING;
		track.play();
	}
		
	/**
	 * AudioTrack.flush only drops data when stopped or paused. This stops and flushes the track,
	 * then restores the recorded state.
	 */
	public void flush() {
		if (state == AudioTrack.PLAYSTATE_PLAYING) { //Playing state
			track.stop(); //Stop
			track.flush();
			track.play(); //Play
		} else if (state == AudioTrack.PLAYSTATE_PAUSED) //Pause state
		{
			track.stop();
			track.flush();
			track.pause();
		} else track.flush();
	}
	
	/**
	 * Returns the recorded state, not one queried from the track.
	 */
	public int getPlayState() {
		return state;
	}

	public void release() {
		track.release();
	}
	
	/**
	 * Changes the output sample rate, which changes speed and pitch together.
	 */
	public void setPlaybackRate(int _sr) {
		atSR = _sr;
		track.setPlaybackRate(atSR);
	}
	
	/**
	 * Returns the number of shorts written, or a negative AudioTrack error code.
	 */
	public int write(short[] lin, int off, int size) {
		return track.write(lin, off, size);
	}
}
