/*
 * Scans an MP3 or PCM WAV file on a background thread, recording a loudness trace with one slot
 * per 50 ms and a list of quiet spans that last at least a configured time. It then answers
 * playback-position queries against those spans. StartAnalyzeFile stops any running scan through
 * forceStop, resets the shared lists and trace, and starts a thread that runs the WAV or the MP3
 * scanner depending on the file extension. Both scanners poll bForceStop and set bCompleted only
 * when they finish without being stopped. Span starts and lengths are kept in milliseconds in two
 * parallel lists in ascending order, and the lookups rely on that order when they search from
 * either end.
 */
package com.cyletra.analyzer;

import android.util.Log;

import com.cyletra.global.SPGlobal;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

public class SLAnalyzer {
    /**
     * Used as 50 ms per trace slot in getGain, and as 50 analysis frames per second (20 ms each)
     * in the WAV scanner.
     */
    static final int _RES_ = 50;

    /**
     * Margin in milliseconds: the lookups that take it ignore points less than this far behind the
     * position, so a repeated backward jump moves past the point just reached.
     */
    private static final int doubleclicktime = 500;

    /**
     * Built eagerly when the class loads and shared by all callers through getInstance.
     */
    private static SLAnalyzer instance = new SLAnalyzer();

    private SLAnalyzer() {	}

    /**
     * Clears the results but keeps the path, file and sample rate; the running scan is stopped
     * first so its thread cannot add to the lists while they are emptied.
     */
    public void initList() {
        forceStop();

        aSilenceFrPos.removeAll(aSilenceFrPos);
        aSilenceFrLen.removeAll(aSilenceFrLen);
        mWaveForm = null;
        nSkipLen = 0;
    }

    /**
     * Does what initList does, and also forgets the file and sets the sample rate back to its
     * unset value of -1.
     */
    public void init() {
        forceStop();

        fName = null;
        mInputFile = null;

        aSilenceFrPos.removeAll(aSilenceFrPos);
        aSilenceFrLen.removeAll(aSilenceFrLen);
        mWaveForm = null;
        nSkipLen = 0;
        mSampleRate = -1;
        Log.i("MPAnalyzer", "SLAnalyzer Init All");
    }

    public String getPath() {
        return fName;
    }

    public int getSilencePosNumber() {
        return aSilenceFrPos.size();
    }

    public boolean getCompleted() {
        return bCompleted;
    }

    /**
     * Returns 90% of the loudest trace value, e.g. a peak of 100 gives 90.
     */
    public short getMaxGain() {
        return (short)(mMaxGain * 0.9);
    }

    /**
     * 255 is the start value, so it means no frame lowered the minimum and 0 is returned;
     * otherwise the floor is raised by 10%, e.g. 20 gives 22.
     */
    public short getMinGain() {
        if(mMinGain == 255) return 0;

        return (short)(mMinGain * 1.1);
    }

    /**
     * Maps a millisecond position to its 50 ms slot, e.g. 1234 ms reads slot 24; a missing trace
     * or an out-of-range slot gives 0.
     */
    public short getGain(int position) {
        int index = position / _RES_;
        if(mWaveForm != null && index >= 0 && mWaveForm.length > index)
            return mWaveForm[index];

        return 0;
    }

    /**
     * Returns the start of the latest span that began more than 500 ms before the position, or -1.
     * E.g. with spans starting at 3000 and 8000 and a position of 8300, 8000 is too close, so 3000
     * is returned.
     */
    public long getPrevSilencePlayingPos(int CurPlayingPos) {
        if(CurPlayingPos < doubleclicktime) {
            // 启始位置,双击无效
            return -1;
        }

        // From Right
        for(int i = aSilenceFrPos.size() - 1; i >= 0; i--){
            if(aSilenceFrPos.get(i) + doubleclicktime < CurPlayingPos) {
                return aSilenceFrPos.get(i);
            }
        }

        // not found
        return -1;
    }

    /**
     * Finds the right-most span starting at or before the position and reports whether the
     * position lies before that span's end; only that span is checked, which holds because starts
     * are ascending. E.g. a span at 3000 of length 1000 gives true at 3999 and false at 4000.
     */
    public boolean isInSilenceDur(int CurPlayingPos) {
        // From Right
        for(int i = aSilenceFrPos.size() - 1; i >= 0; i--){
            if(aSilenceFrPos.get(i) <= CurPlayingPos) {
                if(aSilenceFrPos.get(i) + aSilenceFrLen.get(i) > CurPlayingPos) return true;
                else return false;
            }
        }

        // not found
        return false;
    }

    /**
     * Walks spans from the right and returns the nearest boundary strictly before the position: a
     * span's end if the whole span lies behind, otherwise its start if the position is inside it.
     * E.g. for a span at 3000 of length 1000, position 5000 gives 4000 and position 3500 gives
     * 3000.
     */
    public long getPrevSilencePoint(int CurPlayingPos) {
        // From Right
        for(int i = aSilenceFrPos.size() - 1; i >= 0; i--){
            if(aSilenceFrPos.get(i) + aSilenceFrLen.get(i) < CurPlayingPos){
                return aSilenceFrPos.get(i) + aSilenceFrLen.get(i);
            } else if(aSilenceFrPos.get(i) < CurPlayingPos){
                return aSilenceFrPos.get(i);
            }
        }

        // not found
        return -1;
    }

    /**
     * Same search as getPrevSilencePoint, but a boundary must lie more than 500 ms behind the
     * position, and positions under 500 ms give -1.
     */
    public long getPrevSilencePointWhilePlaying(int CurPlayingPos) {
        if(CurPlayingPos < doubleclicktime) {
            // 启始位置,双击无效
            return -1;
        }

        // From Right
        for(int i = aSilenceFrPos.size() - 1; i >= 0; i--){
            if(aSilenceFrPos.get(i) + aSilenceFrLen.get(i) + doubleclicktime < CurPlayingPos){
                return aSilenceFrPos.get(i) + aSilenceFrLen.get(i);
            } else if(aSilenceFrPos.get(i) + doubleclicktime < CurPlayingPos){
                return aSilenceFrPos.get(i);
            }
        }

        // not found
        return -1;
    }

    /**
     * Walks spans from the left and returns the first boundary after the position: the start of
     * the next span, or the end of the span that contains the position. E.g. for a span at 3000 of
     * length 1000, position 2000 gives 3000 and 3500 gives 4000; with no such boundary it returns
     * -1.
     */
    public long getNextSilencePoint(int CurPlayingPos) {
        // From Left
        for(int i = 0; i < aSilenceFrPos.size(); i ++){
            if(aSilenceFrPos.get(i) > CurPlayingPos){
                return aSilenceFrPos.get(i);
            } else if(aSilenceFrPos.get(i) + aSilenceFrLen.get(i) > CurPlayingPos){
                return aSilenceFrPos.get(i) + aSilenceFrLen.get(i);
            }
        }

        // not found
        return -1;
    }

    /**
     * The index must be below getSilencePosNumber, otherwise the list throws.
     */
    public long getSilencePos(int index) {
        return aSilenceFrPos.get(index);
    }

    public long getSilenceLen(int index) {
        return aSilenceFrLen.get(index);
    }

    /**
     * Lookup tables indexed by bit fields of the third frame-header byte; a 0 entry marks a value
     * that the MP3 scanner rejects.
     */
    private static int[] BITRATES_MPEG1_L3 =
            { 0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 0 };
    private static int[] BITRATES_MPEG2_L3 =
            { 0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160, 0 };
    private static int[] SAMPLERATES_MPEG1_L3 =
            { 44100, 48000, 32000, 0 };
    private static int[] SAMPLERATES_MPEG2_L3 =
            { 22050, 24000, 16000, 0 };

    /**
     * nPos becomes the skip offset, and nDurIdx selects the minimum span length in ms from
     * SPGlobal.CFG_SL_DUR_DB_2_SPD_MAP. An index of 0 only stops the current scan and leaves the
     * earlier results in place.
     */
    public void StartAnalyzeFile(String szPath, int nPos, int nDurIdx ) {
        forceStop();

        if(nDurIdx == 0) 
        	return;
        
        nSLDur = SPGlobal.CFG_SL_DUR_DB_2_SPD_MAP[nDurIdx];
        fName = szPath;
        mInputFile = new File(fName);

        aSilenceFrPos.removeAll(aSilenceFrPos);
        aSilenceFrLen.removeAll(aSilenceFrLen);

        nSkipLen = nPos;
        mWaveForm = null;

        // The extension check ignores case; other files stop here with empty lists and no thread
        // started.
        if (!fName.toUpperCase().endsWith(".MP3") && !fName.toUpperCase().endsWith(".WAV"))
            return;

        Log.e("MPAnalyzer", "StartAnalyzeFile Init:" + fName + " Skip:"  + nSkipLen);

        // Reset before the thread starts, so getCompleted reads false until the new scan finishes.
        bCompleted = false;

        bProcessing = true;

        // An exception from a scanner is printed and swallowed, so bProcessing is still cleared
        // while bCompleted stays false.
        analyzerThread = new Thread() {
            public void run() {
                try {
                    if (fName.toUpperCase().endsWith(".MP3")) {
                        AnalyzeFile();
                    } else if (fName.toUpperCase().endsWith(".WAV")) {
                        AnalyzeFileWav();
                    } else {
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                bProcessing = false;
            }
        };

        analyzerThread.setPriority(Thread.NORM_PRIORITY - 1);
        analyzerThread.start();
    }

    /**
     * Raises the stop flag that both scan loops poll, waits for a running scan thread to exit,
     * then lowers the flag so the next scan can run. The caller blocks until the old scan has
     * returned.
     */
    private void forceStop() {
        bForceStop = true; 

        if (bProcessing) {
            Log.i("MPAnalyzer", "StartAnalyzeFile: Stop Cur Processing");
            try {
                analyzerThread.join(); 
            } catch (InterruptedException e) {
                e.printStackTrace();
            }   }

        bForceStop = false;
    }

    // Scan a PCM WAV file, build the gain trace and collect the silent spans.
    public void AnalyzeFileWav() throws java.io.IOException {
        // Reads RIFF chunks in order, and the fmt chunk must come before data. Each 1/50 s data
        // frame gives one peak value. pos tracks the byte offset in the file, and both the trace
        // slot and the span positions are derived from it after subtracting nSkipLen.
        mNumFrames = 0;
        mMaxGain = 1;
        mMinGain = 255;
        int count = 64;
        mWaveForm = new short[64];

        // Files under 128 bytes are rejected before any header is read.
        mFileSize = (int)mInputFile.length();
        if (mFileSize < 128) {
            throw new java.io.IOException("File too small to parse");
        }

        FileInputStream in = new FileInputStream(mInputFile);
        int pos = 0;

        // A WAV file is a collection of chunks.
        byte[] buffer = new byte[12];
        in.read(buffer, 0, 12);
        pos += 12;
        // Bytes 0-3 must spell RIFF and bytes 8-11 must spell WAVE.
        if (buffer[0] != 'R' || buffer[1] != 'I' ||
                buffer[2] != 'F' || buffer[3] != 'F' || buffer[8] != 'W' ||
                buffer[9] != 'A' || buffer[10] != 'V' || buffer[11] != 'E') {
            in.close();
            throw new java.io.IOException("Not a WAV file");
        }

        mSampleRate = 0;
        mChannels = 0;
        long silenceStart = 0;

        while (!bForceStop) {
            // Each pass counts an 8-byte chunk header first and stops if that header would run
            // past the end of the file.
            pos += 8;
            if (pos > mFileSize)
                break;

            // read the next chunk out
            buffer = new byte[8];
            in.read(buffer, 0, 8);
            int chunkType = 0;   // 0 - other / 1 - fmt / 2 - data
            // The chunk size is a little-endian 32-bit value in bytes 4-7.
            int chunkSize = ((buffer[7]&0xff)<<24) + ((buffer[6]&0xff)<<16) +
                    ((buffer[5]&0xff)<<8) + (buffer[4]&0xff);

            if (buffer[0] == 'f' && buffer[1] == 'm' &&
                    buffer[2] == 't' && buffer[3] == ' ') {
                chunkType = 1;

                // Read in the header info
                if (chunkSize < 16 || chunkSize > 1024) {
                    in.close();
                    throw new java.io.IOException("WAV file has bad fmt chunk");
                }

                buffer = new byte[chunkSize];
                in.read(buffer, 0, chunkSize);
                pos += chunkSize;

                // The fmt body is little-endian: format code in bytes 0-1, channel count in 2-3,
                // sample rate in 4-7; only format 1 is accepted.
                int format = ((buffer[1]&0xff)<<8) + (buffer[0]&0xff);
                mChannels = ((buffer[3]&0xff)<<8) + (buffer[2]&0xff);
                mSampleRate = ((buffer[7]&0xff)<<24) + ((buffer[6]&0xff)<<16) +
                        ((buffer[5]&0xff)<<8) + (buffer[4]&0xff);
                if (format != 1) {
                    in.close();
                    throw new java.io.IOException("Unsupported WAV file encoding");
                }
            } else if (buffer[0] == 'd' && buffer[1] == 'a' &&
                    buffer[2] == 't' && buffer[3] == 'a') {

                // A channel count and sample rate still at 0 mean no fmt chunk was seen.
                if (mChannels == 0 || mSampleRate == 0) {
                    in.close();
                    throw new java.io.IOException(
                            "Bad WAV file: data chunk before fmt chunk");
                }
                if (mChannels < 0 || mSampleRate < 0) {
                    in.close();
                    throw new java.io.IOException("WAV file has bad fmt chunk");
                }
                chunkType = 2;

                // bytes in one 1/50-second frame
                int frameBytes = mSampleRate * mChannels / _RES_ * 2;
                if (frameBytes <= 0) {
                    in.close();
                    throw new java.io.IOException("WAV file has bad fmt chunk");
                }
                // Frame count rounded up, e.g. a 10000-byte chunk with 3528-byte frames gives 3;
                // it is used only to size the trace when it grows.
                int frames = (frameBytes - 1 + chunkSize) / frameBytes;
                long bytesPerSec = mSampleRate * mChannels * 2;

                // Read the .wav data.
                buffer = new byte[frameBytes];
                int bytesTotal = 0;

                while (!bForceStop) {
                    // Pulls the last partial frame back so that, after it, bytesTotal equals
                    // chunkSize exactly and the loop ends.
                    if (bytesTotal + frameBytes > chunkSize)
                        bytesTotal = chunkSize - frameBytes;

                    in.read(buffer, 0, frameBytes);

                    // peak of the high sample bytes in this frame
                    int maxAmplitude = 0;
                    // Samples the high byte of the first channel in every second sample frame,
                    // stepping channels * 4 bytes from offset 1; the absolute value of the signed
                    // byte gives a peak from 0 to 128.
                    for (int c = 1; c < frameBytes; c += mChannels * 4) {
                        int x = Math.abs(buffer[c]);

                        if (maxAmplitude < x) {
                            maxAmplitude = x;
                        }
                    }

                    // Slot from the millisecond offset after nSkipLen, e.g. 882000 bytes at 176400
                    // bytes/s is 5000 ms, which is slot 100; with 20 ms frames, several frames
                    // share a slot.
                    int index = Math.max(0, (int)((pos - nSkipLen) * 1000L / bytesPerSec / _RES_));
                    if (index < mWaveForm.length) {
                        // A slot holding 0 is treated as unset: the first frame stores its peak
                        // and counts a filled slot, and later frames are averaged in. Here
                        // mNumFrames therefore counts slots, not frames.
                        if (mWaveForm[index] == 0) {
                            mWaveForm[index] = (short) maxAmplitude;
                            mNumFrames++;
                        } else {
                            mWaveForm[index] = (short)((mWaveForm[index] + maxAmplitude) / 2);
                        }
                    }

                    if (maxAmplitude > mMaxGain)
                        mMaxGain = (short) maxAmplitude;

                    if (maxAmplitude < mMinGain)
                        mMinGain = (short) maxAmplitude;

                    // When filled slots reach the capacity, the trace is copied into an array of
                    // max(frames * 1.1, twice the capacity), e.g. 1000 frames grows it from 64 to
                    // 1100.
                    if (mNumFrames == count) {
                        int arraySize = frames * 11 / 10;
                        if (arraySize < count * 2)
                            arraySize = count * 2;

                        short[] traceNew = new short[arraySize];
                        for (int c = 0; c < mNumFrames; c++) {
                            traceNew[c] = mWaveForm[c];
                        }
                        mWaveForm = traceNew;
                        count = arraySize;
                    }

                    // Peaks above 5 count as sound and close any open quiet run. Peaks of 5 or
                    // less open a run at the current byte offset; a silenceStart of 0 means no run
                    // is open.
                    if(maxAmplitude > 5){
                        if (silenceStart != 0) {
                            // Minimum run length in bytes, e.g. 1000 ms at 176400 bytes/s needs
                            // 176400 bytes; the start and length are then stored in milliseconds.
                            int nMinPauseDurBuf = (int)(nSLDur * bytesPerSec / 1000);
                            long nPauseTime = pos - silenceStart;
                            if (nPauseTime >= nMinPauseDurBuf) {
                                long pos1 = (silenceStart - nSkipLen) * 1000 / bytesPerSec;
                                long len = nPauseTime * 1000 / bytesPerSec;
                                aSilenceFrPos.add(pos1);
                                aSilenceFrLen.add(len);
                            }
                            silenceStart = 0;
                        }
                    } else {
                        if (silenceStart == 0) {
                            silenceStart = pos;
                        }
                    }

                    pos += frameBytes;
                    bytesTotal += frameBytes;

                    // A quiet run still open at the end of the chunk is closed with the same rule,
                    // so trailing silence is kept.
                    if (bytesTotal >= chunkSize) {
                        if (silenceStart != 0) {
                            int nMinPauseDurBuf = (int)(nSLDur * bytesPerSec / 1000);
                            long nPauseTime = pos - silenceStart;
                            if (nPauseTime >= nMinPauseDurBuf) {
                                long pos1 = (silenceStart - nSkipLen) * 1000 / bytesPerSec;
                                long len = nPauseTime * 1000 / bytesPerSec;
                                aSilenceFrPos.add(pos1);
                                aSilenceFrLen.add(len);
                            }
                            silenceStart = 0;
                        }
                        break;
                    }
                }
                // Bypasses the generic chunk skip below because the data bytes were read frame by
                // frame; the outer loop then reads the next chunk header.
                continue;
            }

            // Only unknown chunks are skipped whole, since the fmt body was already read above.
            if (chunkType == 0) {
                in.skip(chunkSize);
                pos += chunkSize;
            }
        }
        in.close();

        // A stopped scan leaves bCompleted false and mAvgBitRate unchanged.
        if(bForceStop) return;

        // PCM bit rate divided by 1024, e.g. 44100 Hz stereo gives 1378.
        mAvgBitRate = mSampleRate * mChannels * 2 * 8 / 1024;
        bCompleted = true;
        Log.e("SLAnalyzer", "AnalyzeFileWav");
    }

    /*
     * Parse the file and build trace data.
     */
    private void AnalyzeFile()
            throws java.io.FileNotFoundException, java.io.IOException {

        // Walks MPEG audio frames starting nSkipLen bytes in, and resyncs on bad headers by
        // shifting a 12-byte window. From each frame it takes an 8-bit level value, stores it in a
        // 50 ms slot and uses it to track quiet runs. Byte offsets are converted to milliseconds
        // with the running average bit rate.
        mAvgBitRate = 0;
        mBitRateSum = 0;

        mNumFrames = 0;
        mMaxGain = 1;
        mMinGain = 255;
        mWaveForm = new short[64];

        mFileSize = (int) mInputFile.length();
        Log.i("MPAnalyzer", "AnalyzeFile Size:" + mFileSize + " SkipLen:" + nSkipLen);
        FileInputStream stream = new FileInputStream(mInputFile);
        stream.skip(nSkipLen);

        // pos mirrors the stream offset and starts at the skip, so the trace and the spans are
        // measured from nSkipLen.
        long pos = nSkipLen;

        int count = 64;
        byte[] header = new byte[12];
        int bytesRead = 0;

        long silenceStart = 0;
        // No need handle the last frame
        while (!bForceStop && pos < (mFileSize - 12)) {
            // read in the first 12 bytes
            while (bytesRead < 12) {
                // Tops up the 12-byte window, adding partial reads until it is full.
                int r = stream.read(header, bytesRead, 12 - bytesRead);
                bytesRead += r;
            }

            // check for frame sync
            int frame_sync = 0;
            // Finds the first 0xff byte; if it is not at index 0, the window is shifted so that it
            // is, and the tail is refilled on the next pass.
            for (frame_sync = 0; frame_sync < 12; frame_sync++){
                if (header[frame_sync] == (byte) 0xff)
                    break;
            }

            // No sync

            if (frame_sync > 0) {
                // drop these bytes
                for (int f = 0; f < 12 - frame_sync; f++) {
                    header[f] = header[frame_sync + f];
                }
                pos += frame_sync;
                bytesRead = 12 - frame_sync;
                continue;
            }

            // determine frame layer and bitrate

            int mpegVersion;
            // Only two second-byte values per version are accepted; any other value drops one byte
            // and tries again.
            if (header[1] == (byte) 0xfa || header[1] == (byte) 0xfb) {
                // mpeg1
                mpegVersion = 1;
            } else if (header[1] == (byte) 0xf2 || header[1] == (byte) 0xf3) {
                // mpeg2
                mpegVersion = 2;
            } else {
                // Not an supported mp3 sample
                for (int f = 0; f < 11; f++) {
                    header[f] = header[1 + f];
                }
                pos += 1;
                bytesRead = 11;

                continue;
            }

            int bitRate = 0;
            if (mpegVersion == 1) {
                // The bit rate comes from the high nibble of byte 2 and the sample rate from bits
                // 2-3; a 0 from either table drops two bytes and resyncs.
                bitRate = BITRATES_MPEG1_L3[((header[2] & 0xf0) >> 4)];
                mSampleRate = SAMPLERATES_MPEG1_L3[((header[2] & 0x0c) >> 2)];
            } else { // MPEG 2 !!!
                bitRate = BITRATES_MPEG2_L3[((header[2] & 0xf0) >> 4)];
                mSampleRate = SAMPLERATES_MPEG2_L3[((header[2] & 0x0c) >> 2)];
            }

            if (bitRate == 0 || mSampleRate == 0) {
                // drop the first 2 bytes
                for (int f = 0; f < 10; f++) {
                    header[f] = header[2 + f];
                }
                pos += 2;
                bytesRead = 10;

                continue;
            }

            // Running sum of table values; sum * 125 / mNumFrames is used as bytes per second for
            // every position below.
            mBitRateSum += bitRate;

            int paddingBit = (header[2] & 0x02) >> 1;
            // Frame length in bytes, e.g. table value 128 at 44100 Hz without padding gives 144000
            // * 128 / 44100 = 417.
            int FrameSize = 144 * 1000 * bitRate / mSampleRate + paddingBit;

            /**
             * 统计音量
             */
            mChannels = ((header[3] & 0xc0) == 0xc0) ? 1 : 2; // channelModeIndex

            // Both top bits of byte 3 set mean one channel. The level value is an 8-bit field
            // built from bytes 9-11 at an offset chosen by version and channel count; version 2
            // with two channels leaves it 0.
            int back = 0;
            if (mChannels == 1) {
                if (mpegVersion == 1) { // MPEG 1
                    back = ((header[10] & 1) << 7) + ((header[11] & 0xfe) >> 1);
                } else { // MPEG 2 !!!
                    back = ((header[9] & 0x3) << 6) + ((header[10] & 0xfc) >> 2);
                }
            } else {
                if (mpegVersion == 1) { // MPEG 1
                    back = ((header[9] & 0x7f) << 1) + ((header[10] & 0x80) >> 7);
                }
            }

            int minBackVal = mpegVersion == 1 ? 151 : 50; // 磁带底噪，MPEG1-151，MPEG2-50
            // Level above a per-version floor; values below the floor, or at least MAX_GAIN minus
            // the floor, become 0. E.g. version 1 with back 180 gives 29, and back 210 gives 0.
            int delta = (back & 0xff) - minBackVal;
            if(delta < 0 || delta >= MAX_GAIN - minBackVal) {
                delta = 0; // 过滤无音量的噪音
            }
            mNumFrames += 1;

            // Slot is the byte offset after the skip divided by bytes per second, times 20, which
            // makes 50 ms slots; e.g. 80000 bytes at an average of 16000 bytes/s gives slot 100.
            int index = Math.max(0, (int)((pos - nSkipLen) * 20L * mNumFrames / (mBitRateSum * 125L)));

            if (index < mWaveForm.length) {
                if(mWaveForm[index] == 0){
                    mWaveForm[index] = (short)delta;
                } else {
                    mWaveForm[index] = (short)((mWaveForm[index] + delta) / 2);
                }
            }

            if (delta > mMaxGain)
                mMaxGain = (short) delta;

            if (delta < mMinGain)
                mMinGain = (short) delta;

            // When frames reach the capacity, the trace grows to a frame estimate from file size,
            // average bit rate and sample rate plus 10%, and at least double. E.g. 4000000 bytes
            // at 128 and 44100 Hz estimates 9570 frames, giving 10527.
            if (mNumFrames == count) {
                mAvgBitRate = (int)(mBitRateSum / mNumFrames);
                int expectedFrames = mFileSize / mAvgBitRate * mSampleRate / 144000;
                int arraySize = expectedFrames * 11 / 10;
                if (arraySize < count * 2)
                    arraySize = count * 2;
                short[] traceNew = new short[arraySize];
                for (int f = 0; f < mNumFrames; f++) {
                    traceNew[f] = mWaveForm[f];
                }
                mWaveForm = traceNew;
                count = arraySize;
            }

            // Silence
            if(back != MAX_GAIN && back != 0 && back > minBackVal){
                if(silenceStart != 0){
                    long bytesPerSec = mBitRateSum * 125 / mNumFrames;
                    int nMinPauseDur = (int)(nSLDur * bytesPerSec / 1000);
                    long nPauseTime = pos - silenceStart;

                    if (nPauseTime >= nMinPauseDur) {
                        aSilenceFrPos.add((silenceStart - nSkipLen) * 1000 * mNumFrames / (mBitRateSum * 125));
                        aSilenceFrLen.add(nPauseTime * 1000 * mNumFrames / (mBitRateSum * 125));
                    }

                    silenceStart = 0;
                }
            } else {
                if(silenceStart == 0) silenceStart = pos;
            }

            // skip the rest of the frame
            stream.skip(FrameSize - 12);
            pos += FrameSize;
            bytesRead = 0;
        }
        stream.close();

        // A run still open at the end is flushed; mNumFrames is above 0 here because a run only
        // opens after a frame has been counted.
        if(silenceStart != 0){
            long bytesPerSec = mBitRateSum * 125 / mNumFrames;
            int nMinPauseDur = (int)(nSLDur * bytesPerSec / 1000);
            long nPauseTime = pos - silenceStart;

            if (nPauseTime >= nMinPauseDur) {
                aSilenceFrPos.add((silenceStart - nSkipLen) * 1000 * mNumFrames / (mBitRateSum * 125));
                aSilenceFrLen.add(nPauseTime * 1000 * mNumFrames / (mBitRateSum * 125));
            }
        }

        if(bForceStop) return;

        mAvgBitRate = mNumFrames > 0 ? (int)(mBitRateSum / mNumFrames) : 0;
        bCompleted = true;
    }

    /**
     * The instance is built at class load, so synchronized guards only this getter.
     */
    public static synchronized SLAnalyzer getInstance() {
        return instance;
    }

    /**
     * Byte offset that is skipped in the MP3 stream and subtracted from offsets in both scanners,
     * so results are relative to it.
     */
    private int nSkipLen; 

    String fName;
    File mInputFile;
    /**
     * One level value per 50 ms slot, with 0 for unset slots; replaced by a larger copy when it
     * fills.
     */
    short[] mWaveForm;

    short mMaxGain = 10;
    /**
     * 255 is the start value that getMinGain treats as no data.
     */
    short mMinGain = 255;
    private int mNumFrames = 0;
    private long mBitRateSum = 0;

    /**
     * Level value that the MP3 scanner treats as not sound; it also bounds delta.
     */
    final int MAX_GAIN = 210;
    private int mAvgBitRate = 0;
    private int mSampleRate = -1;
    private int mChannels = 1;

    private int mFileSize;

    /**
     * Parallel lists of span starts and lengths in ms, where index i of each describes the same
     * span.
     */
    ArrayList<Long> aSilenceFrPos;
    ArrayList<Long> aSilenceFrLen;

    private Thread analyzerThread;

    /**
     * Minimum span length in ms, replaced from the map on each StartAnalyzeFile call.
     */
    private int nSLDur = 1000;

    private boolean bCompleted = false;
    private boolean bProcessing = false;

    /**
     * Volatile so the scan thread sees a stop request made from the caller's thread.
     */
    private volatile boolean bForceStop = false;

    {
        // Runs before the private constructor body, so both lists exist for every method.
        aSilenceFrPos = new ArrayList<Long>();
        aSilenceFrLen = new ArrayList<Long>();
    }
}
