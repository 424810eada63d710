/*
 * Cuts and joins MP3 and WAV files by copying raw byte ranges with FileChannel.transferTo, never
 * decoding audio. The MP3 methods ask mp3agic's Mp3File for the first frame's offset and whether
 * an ID3v1 tag trails the file. The WAV methods take offset, sample rate, channel count and sample
 * width from AudioInfo, and put a fresh 44-byte header from wavHeader before the copied data.
 * Merges return the number of files and cuts return the byte count; all but FastSaveWav turn
 * exceptions into -1.
 */
package com.cyletra.starplayer;

import android.util.Log;

import com.mpatric.mp3agic.InvalidDataException;
import com.mpatric.mp3agic.Mp3File;
import com.mpatric.mp3agic.UnsupportedTagException;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

public class SoundEdit
{
	/**
	 * Checks every input first, so an unreadable one returns -1 before the output exists. Then it
	 * appends each file from its first audio frame to its end, minus 128 bytes when an ID3v1 tag
	 * was found, and returns the number of inputs.
	 */
	public  static int FastMergeMP3(ArrayList<String> vFilePath, String strNewFile)
    {
        FileInputStream fis = null;
        FileChannel inChannel = null;

        FileOutputStream dos = null;
        FileChannel outChannel = null;

        ArrayList<Integer> vStartOffset = new ArrayList<Integer>();
        ArrayList<Boolean> vbLastFrame = new ArrayList<Boolean>();
        try
        {
            for(int i = 0; i < vFilePath.size(); i++)
            {
                Mp3File mp3file = new Mp3File(vFilePath.get(i), false);
                // The start offset skips any leading ID3v2 tag, so only frame data is copied.
                vStartOffset.add(mp3file.getStartOffset());

                if(mp3file.hasId3v1Tag())
                {
                    vbLastFrame.add(true);
                }
                else
                {
                    vbLastFrame.add(false);
                }
                Log.i("SoundEdit", "Len:" + mp3file.getLength());
            }
            Log.i("SoundEdit", "FastMergeFile Num:" + vFilePath.size());
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return -1;
        }
        try
        {
            dos = new FileOutputStream(strNewFile);
            outChannel = dos.getChannel();

            for(int i = 0; i < vFilePath.size(); i++)
            {
                fis = new FileInputStream(vFilePath.get(i));
                inChannel = fis.getChannel();

                long nCopyed = 0;
                // leave out the trailing 128-byte ID3v1 tag
                if(vbLastFrame.get(i))
                    nCopyed = inChannel.transferTo(vStartOffset.get(i), inChannel.size()-vStartOffset.get(i)-128, outChannel);
                else
                    nCopyed = inChannel.transferTo(vStartOffset.get(i), inChannel.size()-vStartOffset.get(i), outChannel);

                inChannel.close();
                fis.close();

                Log.i("SoundEdit", "FastMergeFile:" + vFilePath.get(i));
                Log.i("SoundEdit", "FastMergeFile:" + vStartOffset.get(i) + " copyed:" + nCopyed + ""+ vbLastFrame.size());
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return -1;
        }
        finally
        {
            try
            {
                if(outChannel != null) outChannel.close();
                if(inChannel != null) inChannel.close();
                if(dos != null) dos.close();
                if(fis != null) fis.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        return vFilePath.size();
    }

    /**
     * Copies a time span of one MP3 by byte position, taking the bitrate as constant, and returns
     * the requested size nSize or -1.
     */
    public  static int FastSaveMP3(String strFile, String strNewFile, int bitRate, int startTime, int endTime, boolean bLastFrame)
    {
        FileInputStream fis = null;
        FileChannel inChannel = null;

        FileOutputStream dos = null;
        FileChannel outChannel = null;

        int nBitRate;
        int nStartOffset;
        int nSize;
        try
        {
            Mp3File mp3file = new Mp3File(strFile, false);
            nBitRate = mp3file.getBitrate(bitRate);
            nStartOffset = mp3file.getStartOffset();

            // Time times bitrate over 8 gives bytes, e.g. startTime 1000 with nBitRate 128 gives
            // 1000 × 128 / 8 = 16000.
            int nStartPos = (int)(startTime * 1.0 * nBitRate/8.0);
            if(nStartPos < 0)
                nStartPos = 0;
            int nEndPos = (int)(endTime * 1.0 * nBitRate/8.0);

            // When the span runs to the file end, the end is pulled back 128 bytes so the ID3v1
            // tag is left out.
            if(bLastFrame && mp3file.hasId3v1Tag()) nEndPos -= 128;

            // Equal positions pass and write an empty file; only a start past the end fails.
            if(nStartPos > nEndPos)
            {
                return -1;
            }
            nSize = nEndPos-nStartPos;

            Log.i("SoundEdit", "startPos:" + nStartPos + " endPos:" + nEndPos + " bEndofFile:" + bLastFrame);

            // Turns the frame-relative start into an absolute file position.
            nStartOffset += nStartPos;
        }
        catch (Exception e)
        {
            e.printStackTrace();

            Log.i("SoundEdit", "FastSaveFile Init:" + strFile);

            return -1;
        }
        Log.i("SoundEdit", "FastSaveFile Init:" + strFile + " bitRate:" + nBitRate + " startOffset:" + (nStartOffset - 0));

        try
        {
            fis = new FileInputStream(strFile);
            dos = new FileOutputStream(strNewFile);

            inChannel = fis.getChannel();
            outChannel = dos.getChannel();

            long nCopyed = inChannel.transferTo(nStartOffset, nSize, outChannel);

            Log.i("SoundEdit", "FastSaveFile copyed:" + nCopyed );

            return nSize;
        }
        catch (Exception e)
        {
            e.printStackTrace();

            return -1;
        }
        finally
        {
            try
            {
                if(outChannel != null) outChannel.close();
                if(inChannel != null) inChannel.close();
                if(dos != null) dos.close();
                if(fis != null) fis.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }


    /**
     * Reads every header first and sums the data sizes, then writes one 44-byte header followed by
     * each file's data after its offset. The format fields come from the last file read, so the
     * inputs are taken to share one format.
     */
    public  static int FastMergeWav(ArrayList<String> vFilePath, String strNewFile)
    {
        AudioInfo info = null;

        ArrayList<Integer> vStartOffset = new ArrayList<Integer>();
        int nTotalSize = 0;

        try
        {
            for(int i = 0; i < vFilePath.size(); i++)
            {
                info = new AudioInfo(vFilePath.get(i));
                vStartOffset.add(info.getStartOffset());

                // E.g. getLength 1,000,044 with offset 44 adds 1,000,000 data bytes.
                nTotalSize += info.getLength() - info.getStartOffset();

                Log.i("SoundEdit", "Len:" + info.getLength());
            }
            Log.i("SoundEdit", "FastMergeFile Num:" + vFilePath.size());
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return -1;
        }

        //save file
        FileInputStream in = null;
        FileChannel inChannel = null;

        FileOutputStream fos = null;
        FileChannel outChannel = null;

        // The RIFF size counts all bytes after its 8-byte prefix: 36 header bytes plus the data.
        int nLen = nTotalSize + 36;
        // E.g. 44100 Hz × 2 bytes × 2 channels = 176400 bytes per second.
        long nByteRate = info.getSampleRate() * info.getOneFrameSz() * info.getChannelNum();

        ByteBuffer buffer = wavHeader(info, nLen, nByteRate);

        try
        {
            fos = new FileOutputStream(strNewFile);
            outChannel = fos.getChannel();
            outChannel.write(buffer);

            for(int i = 0; i < vFilePath.size(); i++)
            {
                in = new FileInputStream(vFilePath.get(i));
                inChannel = in.getChannel();
                inChannel.transferTo(vStartOffset.get(i), inChannel.size() - vStartOffset.get(i), outChannel);

                inChannel.close();
                in.close();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return -1;
        }
        finally
        {
            try
            {
                if(outChannel != null) outChannel.close();
                if(inChannel != null) inChannel.close();
                if(fos != null) fos.close();
                if(in != null) in.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        return vFilePath.size();
    }

    /**
     * Cuts the span between startTime and endTime, read as milliseconds by the /1000 below, into a
     * new WAV; exceptions propagate to the caller instead of becoming -1.
     */
    public  static int FastSaveWav(String strFile, String strNewFile, int bitRate, int startTime, int endTime, boolean bLastFrame) throws UnsupportedTagException, InvalidDataException, IOException
    {
        AudioInfo info = new AudioInfo(strFile);

        FileInputStream fis = new FileInputStream(strFile);
        FileOutputStream dos = new FileOutputStream(strNewFile);

        // positions are aligned to 4 bytes
        long nStartPos = (long) startTime*info.getSampleRate()*info.getChannelNum()*info.getOneFrameSz()/1000+info.getStartOffset();
        // The start rounds up and the end rounds down to a multiple of 4 bytes, one 16-bit stereo
        // frame, which keeps the cut inside the span. E.g. 3 ms at 44100 Hz, 2 channels, 2 bytes
        // and offset 44: 529200/1000 = 529, + 44 = 573, 573 % 4 = 1, so the start becomes 576.
        long nPos = nStartPos%4;
        if(nPos != 0)
        {
            nStartPos += 4-nPos;
        }

        long nEndPos = (long) endTime*info.getSampleRate()*info.getChannelNum()*info.getOneFrameSz()/1000+info.getStartOffset();
        nPos = nEndPos%4;
        if(nPos != 0)
        {
            nEndPos -= nPos;
        }

        long nSize = nEndPos-nStartPos;

        Log.e("SoundEdit", "nStartPos:" + nStartPos + " nEndPos:" + nEndPos + " Len:" + nSize);

        /////////save file//////////
        long nLen = nSize+36;
        long nByteRate = info.getSampleRate() * info.getOneFrameSz() * info.getChannelNum();

        ByteBuffer buffer = wavHeader(info, nLen, nByteRate);

        FileChannel inChannel = fis.getChannel();
        FileChannel outChannel = dos.getChannel();

        // The header goes first, which leaves the output position at byte 44 for the data.
        outChannel.write(buffer);
        inChannel.transferTo(nStartPos, nSize, outChannel);
        inChannel.close();
        outChannel.close();
        fis.close();
        dos.close();

        return (int) nSize;
    }

    // the 44-byte RIFF/WAVE header of 16-bit PCM; nLen is the RIFF length, the data's size + 36
    private static ByteBuffer wavHeader(AudioInfo info, long nLen, long nByteRate)
    {
        // Little-endian, as all RIFF integers are. After the tags come fmt size 16 and format code
        // 1 for PCM; block align is channels × bytes per sample and bits per sample is bytes × 8,
        // e.g. stereo 16-bit gives 4 and 16.
        ByteBuffer buffer = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        buffer.put("RIFF".getBytes()).putInt((int) nLen).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) info.getChannelNum()).putInt(info.getSampleRate())
                .putInt((int) nByteRate).putShort((short) (info.getChannelNum() * info.getOneFrameSz()))
                .putShort((short) (info.getOneFrameSz() * 8)).put("data".getBytes()).putInt((int) (nLen - 36));
        // flip sets the limit to 44 and the position to 0, so the caller's single write sends the
        // whole header.
        buffer.flip();
        return buffer;
    }
}
