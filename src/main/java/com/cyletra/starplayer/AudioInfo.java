/*
 * Reads basic stream facts from an audio file chosen by its extension: MP3 goes to mp3agic's
 * Mp3File, while AMR and WAV headers are parsed here. Each constructor sets mCodecType (1 MP3, 2
 * WMA, 3 WAV, 4 AMR, 0 otherwise), and every getter branches on it, delegating to mpp for MP3 and
 * returning the locally filled fields for the rest. For WMA or an unknown extension nothing is
 * read, so mpp stays null and the getters return zero defaults.
 */
package com.cyletra.starplayer;

import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.InvalidDataException;
import com.mpatric.mp3agic.Mp3File;
import com.mpatric.mp3agic.UnsupportedTagException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class AudioInfo {

	/**
	 * Set only for MP3; every getter checks mCodecType == 1 before using it.
	 */
	Mp3File  mpp;
	/**
	 * Byte position where audio data starts for AMR and WAV: 6 or 9 after an AMR magic, or just
	 * past the WAV data chunk header.
	 */
	int  mOffset = 0;
	int  mSampleRate = 0;
	int  mBitRate = 0;
	int  mChannels = 0;
	int  mFileSize = 0;
	String mPath;
	int mCodecType = 0;
	
	
	AudioInfo(String path) throws UnsupportedTagException, InvalidDataException, IOException
	{
		mCodecType = 0;
		// Matching is case-insensitive, so "song.Mp3" counts as MP3; the first matching branch
		// wins.
		if (path.toUpperCase().endsWith(".MP3")) {
			mCodecType = 1;
			mpp = new Mp3File(path);
		}
		else if (path.toUpperCase().endsWith(".AMR")) {
			mCodecType = 4;
			initAMR(path);
		}
		else if (path.toUpperCase().endsWith(".WAV")) {
			mCodecType = 3;
			initWav(path);
		}
		else if (path.toUpperCase().endsWith(".WMA")) {
			mCodecType = 2;
			//ignore for now
		}
	}
	AudioInfo(String path, boolean fullScan) throws UnsupportedTagException, InvalidDataException, IOException
	{
		mCodecType = 0;
		if (path.toUpperCase().endsWith(".MP3")) {
			mpp = new Mp3File(path, fullScan);
			mCodecType = 1;
		}
		else if (path.toUpperCase().endsWith(".AMR")) {
			mCodecType = 4;
			initAMR(path);
		}
		else if (path.toUpperCase().endsWith(".WAV")) {
			mCodecType = 3;
			initWav(path);
		}
		else if (path.toUpperCase().endsWith(".WMA")) {
			mCodecType = 2;
			//ignore for now
		}
	}
	
	/**
	 * specifiedSampleRate reaches Mp3File for MP3 and becomes initAMR's durationToUse divisor for
	 * AMR; WAV ignores it.
	 */
	public AudioInfo(String path, boolean fullScan, int specifiedSampleRate) throws UnsupportedTagException, InvalidDataException, IOException {
		try {
			if (path.toUpperCase().endsWith(".MP3")) {
				mpp = new Mp3File(path, fullScan, specifiedSampleRate);
				mCodecType = 1;
			}
			else if (path.toUpperCase().endsWith(".AMR")) {
				mCodecType = 4;
				initAMR(path, specifiedSampleRate);
			}
			else if (path.toUpperCase().endsWith(".WAV")) {
				mCodecType = 3;
				initWav(path);
			}
			else if (path.toUpperCase().endsWith(".WMA")) {
				mCodecType = 2;
				//ignore for now
			}
		} catch (UnsupportedTagException e) {
			throw e;
		} catch (InvalidDataException e) {
			throw e;
		} catch (IOException e) {
			throw e;
		}
	}


	public int getCodecType()
	{
		return mCodecType;
	}
	
	public int getStartOffset()
	{
		if (mCodecType == 1)
			return mpp.getStartOffset();
		else
			return mOffset;
	}

	public int getBitrate()
	{
		if (mCodecType == 1)
			return mpp.getBitrate();
		else
			return mBitRate;
	}
	public int getBitrate(int pttMultifier)
	{
		if (mCodecType == 1)
			return mpp.getBitrate(pttMultifier);
		else
			return mBitRate;
	}

	public int getSampleRate()
	{
		if (mCodecType == 1)
			return mpp.getSampleRate();
		else
			return mSampleRate;
	}

	/**
	 * AMR always reports mono, since initAMR never sets mChannels.
	 */
	public int getChannelNum()
	{
		if (mCodecType == 1)
			return mpp.getChannelNum();
		else if (mCodecType == 4)
			return 1;
		else
			return mChannels;
	}
	
	public ID3v2 getId3v2Tag()
	{
		if (mCodecType == 1)
			return mpp.getId3v2Tag();
		else
			return null;
	}

	public boolean hasId3v2Tag()
	{
		if (mCodecType == 1)
			return mpp.hasId3v2Tag();
		else
			return false;
	}

	/**
	 * For non-MP3 files this is the whole file size in bytes, header included.
	 */
	public long getLength()
	{
		if (mCodecType == 1)
			return mpp.getLength();
		else
			return  mFileSize;
	}

	public int getOneFrameSz()
	{
		return 2;
	}
	
	private void initAMR(String path) throws IOException
	{
		initAMR(path, 1);
	}
	
	/**
	 * Recognises AMR from its first six bytes and sets the data offset, sample rate and a
	 * size-based bit rate; any other header raises IOException.
	 */
	private void initAMR(String path, int durationToUse) throws IOException
	{
		mOffset = 0;

		File file = new File(path);
		mFileSize = (int)file.length();

		FileInputStream is = new FileInputStream(file);
		
		byte[] buffer = new byte[6];
		is.read(buffer, 0, 6);
		is.close();

		// The narrowband magic "#!AMR\n" is six bytes, so audio starts at offset 6 with 8000 Hz.
		if (buffer[0] == '#' && buffer[1] == '!' && buffer[2] == 'A' && 
			buffer[3] == 'M' && buffer[4] == 'R' && buffer[5] == '\n') {
			mOffset = 6;
			// set bit rate
			mBitRate = 0;
			
			mSampleRate = 8000;
		}
		else if (buffer[0] == '#' && buffer[1] == '!' && buffer[2] == 'A' && 
				buffer[3] == 'M' && buffer[4] == 'R' && buffer[5] == '-') {
				// Only six bytes are compared; the offset of 9 skips the longer header that begins
				// "#!AMR-", with 16000 Hz.
				mOffset = 9;
				// set bit rate
				mBitRate = 0;
				
				mSampleRate = 16000;
		}
		else
			throw new IOException("Not a AMR file");
		
		// Example: a 12000-byte file with durationToUse 4 gives 12000*8/4 = 24000, then 24000000;
		// integer division truncates before the multiply.
		mBitRate = (mFileSize*8/durationToUse)*1000;
		
		
	}
	
	// parse the header of wav file
	private void initWav(String path)	throws IOException
	{
		// mOffset counts bytes consumed, so on return it marks the first PCM byte.
		mOffset = 0;

		File file = new File(path);
		mFileSize = (int)file.length();
		if (mFileSize < 128)
			throw new IOException("File too small to parse");

		FileInputStream is = new FileInputStream(file);
		try {
			byte[] buffer = new byte[12];
			is.read(buffer, 0, 12);
			mOffset += 12;
			// Only the "RIFF" and "WAVE" tags must match; bytes 4-7 are not checked.
			if (buffer[0] != 'R' || buffer[1] != 'I' || 
				buffer[2] != 'F' || buffer[3] != 'F' ||
				buffer[8] != 'W' || buffer[9] != 'A' ||
				buffer[10] != 'V' || buffer[11] != 'E')
				throw new IOException("Not a WAV file");

			mChannels = 0;
			mSampleRate = 0;
		
			// Walks chunks, each an 8-byte header of a four-character id and a length; if no data
			// chunk appears, the loop ends with mBitRate still 0.
			while (mOffset + 8 <= mFileSize) {
				buffer = new byte[8];
				is.read(buffer, 0, 8);
				mOffset += 8;
				// Little-endian: bytes 10 00 00 00 at positions 4-7 give 16.
				int chunkLen = ((buffer[7]&255)<<24) | ((buffer[6]&255)<<16) |
								((buffer[5]&255)<<8) | ((buffer[4]&255)<<0);
				if (buffer[0] == 'f' && buffer[1] == 'm' &&
					buffer[2] == 't' && buffer[3] == ' ') {
					// fmt chunk
					if (chunkLen < 16 || chunkLen > 1024)
						throw new IOException("WAV file has bad fmt chunk");

					// The 16..1024 bound above keeps this buffer small and guarantees the fixed
					// field offsets below exist.
					buffer = new byte[chunkLen];
					is.read(buffer, 0, chunkLen);
					mOffset += chunkLen;
					int formatTag = ((buffer[1]&255)<<8) | ((buffer[0]&255)<<0);
					mChannels = ((buffer[3]&255)<<8) | ((buffer[2]&255)<<0);
					mSampleRate = ((buffer[7]&255)<<24) | ((buffer[6]&255)<<16) |
									((buffer[5]&255)<<8) | ((buffer[4]&255)<<0);
					// Together with formatTag 1, only 16-bit PCM passes the check below.
					int bitsPerSample = buffer[14];

					if (formatTag != 1 || bitsPerSample != 16)
						throw new IOException("Unsupported WAV file encoding");
				}
				else if (buffer[0] == 'd' && buffer[1] == 'a' &&
							buffer[2] == 't' && buffer[3] == 'a') {
					// data chunk
					if (mChannels == 0 || mSampleRate == 0)
						throw new IOException("Bad WAV file: data chunk before fmt chunk");

					// Requires the fmt chunk to come first. Example: 44100 Hz stereo gives
					// 44100*2/64 = 1378.
					mBitRate = mSampleRate * mChannels / 64;
					return;
				} 
				else {
					// other chunk
					is.skip(chunkLen);
					// Unrecognised chunks are skipped by their declared length.
					mOffset += chunkLen;
				}
			}
		} finally {
			// The stream is closed on every exit, including the IOExceptions thrown above.
			is.close();
		}
	}
	
	
	
}
