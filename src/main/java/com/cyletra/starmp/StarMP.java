/*
 * Plays media through a native decoder library with a MediaPlayer-like API. setDataSource opens
 * the source natively, retrying local MP3s with header values read by mp3agic, then builds an
 * AudioTrack that matches the decoded format and moves StarEQ's effects onto its session. start
 * runs a producer thread that loops on decFrame and a consumer thread that writes PCM to the
 * track. PCM arriving through OnCodecEvent passes between the two in a synchronized two-frame
 * list. Both threads share the bForceStop and bLatePause flags. At end of decode the consumer
 * stops the track and posts completion through a handler.
 */
package com.cyletra.starmp;

import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.util.Log;

import com.mpatric.mp3agic.Mp3File;

import java.util.ArrayList;

public class StarMP {

    private static final String LOG_TAG = "StarMP";

    /**
     * Command codes for the native cmd(cmd, param) call.
     */
    public static final int CMD_DEC_STATUS = 1;
    public static final int CMD_DEC_PLAY = 2;
    public static final int CMD_DEC_PAUSE = 3;
    public static final int CMD_DEC_STOP = 4;

    public static final int CMD_DEC_SEEKTO = 10;
    public static final int CMD_DEC_GETPOS = 11;
    public static final int CMD_DEC_DURATION = 12;
    public static final int CMD_DEC_SETSPEED = 100;
    public static final int CMD_DEC_SETPITCH = 110;

    public static final int CMD_DEC_VIDEOSUPPORT = 201;
    public static final int CMD_DEC_VWIDTH = 210;
    public static final int CMD_DEC_VHEIGHT = 211;

    public static final int CMD_DEC_SAMPLERATE = 501;
    public static final int CMD_DEC_CHANNEL = 502;
    public static final int CMD_DEC_SAMPLESIZE = 503;

    /**
     * Passed to decFrame; this class leaves it at 0.
     */
    private int decHandle = 0;
    private boolean bForceStop = false;
    private boolean bLatePause = false;
    private Thread thProducer = null;
    private Thread thConsumer = null;
    private boolean bDecodeCompleted = false;
    /**
     * Set only by the consumer when decoding ends without a forced stop; isCompleted relies on it.
     */
    private boolean bDecodeCompletedByEOF = false;
    private AudioTrack track;

    int mVideoW = 480;
    int mVideoH = 320;
    /**
     * mScaling is bytes of PCM per second of audio, and mBufByte is the size of the frame queued
     * behind the head of the buffer; getCurrentPosition uses both.
     */
    int mScaling = 22050;
    int mBufByte = 0;
    Bitmap image;

    /**
     * A Handler built with no Looper binds to the creating thread's Looper, so completion is
     * delivered on that thread.
     */
    Handler compH = new Handler()
    {
        public void handleMessage(Message msg) {
            ocl.onCompletion(StarMP.this);
        }
    };

    public void OnCodecEvent(int cmd, int v1, int v2, byte[] aData)
    {
        // Code 100 carries a PCM frame for the buffer; code 0 with both values 0 reports
        // completion directly.
        if ( cmd == 100 )
            pcmBufInsert(aData);

        else if ( cmd == 0 && v1 == 0 && v2 == 0 )
            ocl.onCompletion(this);
    }

    public interface OnCompletionListener {
        void onCompletion(StarMP mp);
    }
    public interface OnDecStatusListener {
        void onInfo(StarMP mp, int what, int extra);
    }
    private OnCompletionListener ocl;
    private OnDecStatusListener oil;
    String mPath;
    int frSize;

    public void prepare()
    {
    }

    public StarMP(int sessionId)
    {
        // The native library must be loaded before the first native call, create.
        System.loadLibrary("starvcodec");
        create(sessionId);

        mPath = null;
        ocl = null;
        oil = null;

        lstPCMBuf = new ArrayList<byte[]>();

        // A default 44100 Hz stereo 16-bit track gives StarEQ a session before any source is
        // opened.
        int outRate = 44100;
        int size = AudioTrack.getMinBufferSize(outRate,
                AudioFormat.CHANNEL_CONFIGURATION_STEREO, AudioFormat.ENCODING_PCM_16BIT);
        track = new AudioTrack(AudioManager.STREAM_MUSIC,
                outRate, AudioFormat.CHANNEL_CONFIGURATION_STEREO,
                AudioFormat.ENCODING_PCM_16BIT, size, AudioTrack.MODE_STREAM);

        StarEQ.getInstance().initEQ(track.getAudioSessionId());
    }

    public int setDataSource(String path, int sound)
    {
        int channel = 2, rate = 44100, bitrate = 128000;
        int dur;
        mPath = path;

        int codec = 0;
        // A local path ending in .WMA, in any case, uses codec 2; everything else starts with
        // codec 0.
        if ( !mPath.contains("http://") && mPath.toUpperCase().endsWith(".WMA") )
            codec = 2;

        // default parameters
        dur = open(mPath, codec, 0, rate, channel, bitrate, sound);

        // 2nd try with parameters read from the mp3 file
        if ( dur < 0 ) {
            // Only local .MP3 paths are retried; any other failure returns the negative duration
            // unchanged.
            if ( mPath.contains("http://") || !mPath.toUpperCase().endsWith(".MP3") )
                return dur;

            int offset = 0;

            try {
                Mp3File file = new Mp3File(mPath);
                offset = file.getStartOffset();
                rate = file.getSampleRate();
                channel = file.getChannelNum();
                bitrate = file.getBitrate(sound);
                Log.e(LOG_TAG, "setDataSource sr:" + rate+" ch:"+channel+" br:"+bitrate +" offset:"+offset);
            } catch (Exception e) {
                e.printStackTrace();
                return -1;
            }

            // The retry uses codec 1 with the header's start offset, sample rate, channel count
            // and bitrate.
            dur = open(mPath, 1, offset, rate, channel, bitrate, sound);
        }
        Log.e(LOG_TAG, "setDataSource dur:" + dur);

        // VIDEO
        mVideoW = cmd(CMD_DEC_VWIDTH, 0);
        mVideoH = cmd(CMD_DEC_VHEIGHT, 0);
        if ( mVideoW > 0 && mVideoH > 0 )
            image = Bitmap.createBitmap(mVideoW, mVideoH, Bitmap.Config.RGB_565);

        // AudioTrack
        int decrate = cmd(CMD_DEC_SAMPLERATE, 0);
        int declayout = cmd(CMD_DEC_CHANNEL, 0);
        // A decoder channel count of 1 maps to mono; any other value maps to stereo.
        declayout = (declayout==1)?AudioFormat.CHANNEL_CONFIGURATION_MONO : AudioFormat.CHANNEL_CONFIGURATION_STEREO;
        int decsampleformat = cmd(CMD_DEC_SAMPLESIZE, 0);

        int sampleSize = 2;
        if ( decsampleformat == 1 ) {
            decsampleformat = AudioFormat.ENCODING_PCM_8BIT;
            sampleSize = 1;
        }
        else
            decsampleformat = AudioFormat.ENCODING_PCM_16BIT;

        // Replaces the track with one that matches the decoder's output. initEQ then recreates the
        // effects on the new track's session.
        int bufferSize = AudioTrack.getMinBufferSize(decrate, declayout, decsampleformat);
        track = new AudioTrack(AudioManager.STREAM_MUSIC,
                decrate, declayout, decsampleformat,
                bufferSize, AudioTrack.MODE_STREAM);

        StarEQ.getInstance().initEQ(track.getAudioSessionId());

        // buffer
        mBufByte = 0;
        // Stereo 16-bit at 44100 Hz gives 44100*2*2 = 176400 bytes per second.
        mScaling = decrate * (declayout == AudioFormat.CHANNEL_CONFIGURATION_MONO ? 1 : 2) * sampleSize;

        return dur;
    }

    public void start() {
        // The decoder is started before the track plays and the threads begin feeding it.
        cmd(CMD_DEC_PLAY, 0);
        track.play();
        startThread(false);
    }

    public void pause() {
        // notifyBuffer wakes any thread waiting in the buffer methods so it sees the flag before
        // the track pauses and the threads are joined.
        bForceStop = true;
        notifyBuffer();
        track.pause();
        pauseThread();
    }
    public void pauseLate() {
        // Only the producer stops at once; the consumer drains the buffered frames and then pauses
        // the track itself.
        bLatePause = true;
        pauseThread();
    }
    public void stop() {
        // The state is read before the threads end, and stop is called only if it was not already
        // stopped.
        int oldstate = track.getPlayState();
        bForceStop = true;
        notifyBuffer();
        finishThread();
        if (  oldstate != AudioTrack.PLAYSTATE_STOPPED )
            track.stop();
    }
    public void reset()
    {
        Log.e(LOG_TAG, "reset");
        // Effects are released, then the threads stop, the native source closes and the track is
        // released.
        StarEQ.getInstance().release();
        stop();
        close();
        track.release();
        mPath = null;
    }
    public void release() { reset(); }

    public int getCurrentPosition()
    {
        int cur = 0;
        if ( isCompleted() )
            cur = cmd(CMD_DEC_DURATION, 0);
        else
            cur = cmd(CMD_DEC_GETPOS, 0) - mBufByte * 1000 / mScaling;
        return cur >= 0 ?cur : 0;
    }

    public boolean isVideoSupport()
    {
        return 0 != cmd(CMD_DEC_VIDEOSUPPORT, 0);
    }
    public Bitmap getImage()
    {
        int ret = getVFrame(image);
        // Returns the shared bitmap only when getVFrame reports a positive result.
        if ( ret > 0 )  return image;
        return null;
    }

    public void seekTo(int ms)
    {
        // Negative targets are clamped to 0, and buffered PCM is dropped so audio from before the
        // seek is not played.
        if ( ms < 0 ) ms = 0;
        pcmEmptyBuffer();
        cmd(CMD_DEC_SEEKTO, ms);
    }
    public boolean isPlaying()
    {
        return track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING;
    }
    public boolean isPaused()
    {
        return track.getPlayState() == AudioTrack.PLAYSTATE_PAUSED;
    }
    public boolean isStopped()
    {
        return track.getPlayState() == AudioTrack.PLAYSTATE_STOPPED;
    }
    public boolean isCompleted()
    {
        // Completion needs both a track that is not playing and the end-of-file flag set by the
        // consumer.
        return track.getPlayState() != AudioTrack.PLAYSTATE_PLAYING
                && bDecodeCompletedByEOF;
    }

    public void setOnCompletionListener(OnCompletionListener listener)
    {
        ocl = listener;
    }
    public void setDecInfoListener(OnDecStatusListener listener)
    {
        oil = listener;
    }

    // For JNI Interface
    public native void create(int sessionId);
    public native void close();
    public native void destory();
    public native int  open(String url, int codec, int offset, int rate, int channel, int bitrate, int sound);

    public native int  cmd(int cmd, int param);
    public native int  decThread(int decHandle); // not used
    public native int  decFrame(int decHandle, short[] aPCM);
    private native int getVFrame(Bitmap imgBitmap);


    // THREAD
    final int BUF_MAX_FRAME_NUM = 2;
    final int BUF_WATER_MARK = BUF_MAX_FRAME_NUM / 2;

    public void startThread(boolean bOnlyUsedByDecInfo)
    {
        // Resets the shared flags for a new run; with bOnlyUsedByDecInfo set, only the producer is
        // started.
        bForceStop = false;
        bLatePause = false;
        bDecodeCompleted = false;
        bDecodeCompletedByEOF = false;

        thProducer = new Thread() {
            public void run() {
                android.os.Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);

                do {
                    frSize = decFrame(decHandle, null);

                    if ( bForceStop ) break;
                    if ( bLatePause ) break;
                    // The loop ends on a forced stop, a late pause or a negative frame size from
                    // the decoder.
                    if ( frSize < 0 ) break;

                } while (true);

                // A late pause leaves decoding unfinished, so the consumer pauses instead of
                // completing.
                bDecodeCompleted = !bLatePause;
            }
        };
        thProducer.start();

        if ( bOnlyUsedByDecInfo  )
            return;

        thConsumer = new Thread() {
            public void run() {
                byte[] newPCM;
                android.os.Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);

                while (true) {
                    if ( bForceStop ) break;

                    // pcmBufRemove waits up to 20 ms when empty, so this loop polls rather than
                    // spins.
                    newPCM = pcmBufRemove();
                    if ( newPCM != null )
                    {
                        track.write(newPCM, 0, newPCM.length);
                        continue;
                    }

                    // Once the buffer is empty and the producer has finished, the consumer marks
                    // end of file, stops the track and posts completion after 50 ms; a forced stop
                    // skips all three.
                    if ( bDecodeCompleted )
                    {
                        if ( !bForceStop )
                        {
                            bDecodeCompletedByEOF = true;
                            track.stop();
                            compH.sendEmptyMessageDelayed(0, 50);
                        }
                        break;
                    }

                    // A late pause is honoured only after the buffer has drained.
                    if ( bLatePause )
                    {
                        track.pause();
                        break;
                    }
                }
            }
        };
        thConsumer.start();
    }
    public void pauseThread()
    {
        try {
            // Each join waits at most one second, so this can block for up to two.
            if ( thProducer != null ) thProducer.join(1000);
            if ( thConsumer != null ) thConsumer.join(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
    public void finishThread()
    {
        bForceStop = true;

        try {
            if ( thProducer != null ) thProducer.join(1000);
            if ( thConsumer != null ) thConsumer.join(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        int i;
        // The buffer is cleared only after both threads have been joined.
        for(i=lstPCMBuf.size()-1; i>=0; i--)
            lstPCMBuf.remove(i);
    }

    // BUFFER
    private ArrayList<byte[]> lstPCMBuf;
    private synchronized void notifyBuffer()
    {
        notifyAll();
    }
    private synchronized void pcmEmptyBuffer()
    {
        mBufByte = 0;
        int i;
        for(i=lstPCMBuf.size()-1; i>=0; i--)
            lstPCMBuf.remove(i);

        notifyAll();
    }
    private synchronized void pcmBufInsert(byte[] newPCM)
    {
        // Frames are dropped once stopping or late-pausing.
        if ( bForceStop || bLatePause ) return;

        // When full, waits up to 200 ms for the consumer, then adds the frame even if the list is
        // still full.
        if ( lstPCMBuf.size() >= BUF_MAX_FRAME_NUM  )
            try {
                wait(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        // mBufByte counts a frame only when it queues behind another one.
        if ( lstPCMBuf.size() > 0 )
            mBufByte = newPCM.length;
        lstPCMBuf.add(newPCM);
        // With a watermark of 1 this notifies after every insert, waking a consumer waiting in
        // pcmBufRemove.
        if ( lstPCMBuf.size() >= BUF_WATER_MARK )
        {
            notify();
        }
    }
    private synchronized byte[] pcmBufRemove()
    {
        byte[] oldPCM;
        if ( bForceStop )   return null;

        if ( lstPCMBuf.size() == 0 )
            try {
                wait(20);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        if (  lstPCMBuf.size() > 0 ) {
            oldPCM = lstPCMBuf.remove(0);
            // The head frame goes to the track, so no frame is counted as waiting.
            mBufByte = 0;
        }
        else
            return null;

        // One frame or fewer left wakes a producer blocked in pcmBufInsert.
        if ( lstPCMBuf.size() <= (BUF_MAX_FRAME_NUM - BUF_WATER_MARK) ) {
            notify();
        }
        return oldPCM;
    }
}
