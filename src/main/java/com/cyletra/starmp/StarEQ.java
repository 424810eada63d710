/*
 * Keeps one process-wide set of Android audio effects (equalizer, bass boost, preset reverb and a
 * waveform visualizer) bound to one audio session, and caches every user setting so the effects
 * can be rebuilt on a new session without losing them. initEQ creates the effects. On its first
 * success it also reads the band layout and preset names that the band and preset getters depend
 * on. release drops the effects, and isCPUOK creates them again on the last session. Speed and
 * pitch changes are clamped, passed to the native emd call and reported to an optional listener.
 */
package com.cyletra.starmp;

import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.PresetReverb;
import android.media.audiofx.Visualizer;
import android.util.Log;

import java.util.ArrayList;

public class StarEQ {

    private static final String LOG_TAG = "StarEQ";

    /**
     * Command codes passed as nCmd to the native emd method; this class itself sends
     * CMD_EQU_SET_SPEED and CMD_EQU_SET_PITCH.
     */
    public static final int CMD_EQU_SET_ON = 1000000;
    public static final int CMD_EQU_GET_ON = 1000001;
    public static final int CMD_EQU_GET_LVLRANGE = 1000002;

    public static final int CMD_EQU_NUMBAND = 1000010;
    public static final int CMD_EQU_CENTERFREQ = 1000011;

    public static final int CMD_EQU_SETBANDLVL = 1000021;
    public static final int CMD_EQU_GETBANDLVL = 1000022;

    public static final int CMD_EQU_GETPRESETNUM = 1000030;
    public static final int CMD_EQU_GETPRESETNAME = 1000031;
    public static final int CMD_EQU_SETPRESET = 1000032;
    public static final int CMD_EQU_SETPRESETIDX = 1000033;

    public static final int CMD_BOOST_SET_ON = 1000301;
    public static final int CMD_BOOST_GET_ON = 1000302;
    public static final int CMD_BOOST_SET = 1000303;
    public static final int CMD_BOOST_GET = 1000304;
    public static final int CMD_BOOST_IS_OK = 1000305;

    public static final int CMD_REVERB_SET = 1000201;
    public static final int CMD_REVERB_GET = 1000202;

    public static final int CMD_VOL_GETMAX = 1000101;
    public static final int CMD_VOL_SET = 1000102;
    public static final int CMD_VOL_GET = 1000103;

    public static final int CMD_MUTE_SET = 1000104;
    public static final int CMD_MUTE_GET = 1000105;

    public static final int CMD_VOLLR_SET_ON = 1000110;
    public static final int CMD_VOLLR_GET_ON = 1000111;

    public static final int CMD_VOLLR_SET = 1000112;
    public static final int CMD_VOLLR_GET = 1000113;

    public static final int CMD_EQU_INIT_SPEED = 2000001;
    public static final int CMD_EQU_SET_SPEED = 2000002;
    public static final int CMD_EQU_GET_SPEED = 2000003;
    public static final int CMD_EQU_INIT_PITCH = 2000011;
    public static final int CMD_EQU_SET_PITCH = 2000012;
    public static final int CMD_EQU_GET_PITCH = 2000013;

    private static StarEQ sInstance;
    Visualizer mVisualizer = null;
    /**
     * Waveform buffer filled by getWaveForm; it holds 1024 bytes until setEnableWave creates the
     * visualizer and resizes it to the capture size.
     */
    private byte[] mBytes = new byte[1024];

    Equalizer mMainEQ = null;
    int[] aCenterFreq;
    int[] aBandLvl;

    BassBoost mBoost = null;
    PresetReverb mReverb = null;

    int numBand = 0;
    int nMaxLvl = 0;
    int nMinLvl = 0;

    boolean mEnabled = false;
    ArrayList<String> aPreset = new ArrayList<>();
    /**
     * -1 means no preset has been stepped to yet; setNextPreset then moves to 0.
     */
    short aPresetIdx = -1;
    int mSpeed = 100;
    int mPitch = 100;
    int maxVol = 0;

    /**
     * Cached boost strength and reverb id, stored even while no effect exists so restoreSettings
     * can apply them after the effects are created.
     */
    short mBoostVal = 0;
    short mReverbVal = 0;

    /**
     * Set false when effect creation throws, which makes isCPUOK retry initEQ.
     */
    boolean bCPUisOK = true;
    /**
     * Session id given to the latest initEQ call, -1 before any; it is reused by isCPUOK and by
     * the visualizer.
     */
    public int mLastSSID = -1;

    /**
     * Overrides the field initialisers of 100 so speed and pitch start at 0. Reached only through
     * getInstance.
     */
    private StarEQ()
    {
        mSpeed = 0;
        mPitch = 0;
        ospl = null;
    }

    // Speed & Pitch
    public void initSpeed()
    {
        mSpeed = 0;
        // Resets speed to 0 without notifying the listener.
        emd(CMD_EQU_SET_SPEED, 0, 0, null, null);
    }
    public int setSpeed(int val)
    {
        // Compares the raw argument with the clamped stored value, so setSpeed(150) stores 100 and
        // a second setSpeed(150) clamps and sends again, while setSpeed(100) returns at once.
        if ( mSpeed == val ) return mSpeed; // return old sp

        mSpeed = val;
        // Clamped to -50..100, e.g. -80 becomes -50.
        if ( mSpeed > 100 )
            mSpeed = 100;
        else if ( mSpeed < -50 )
            mSpeed = -50;

        emd(CMD_EQU_SET_SPEED, mSpeed, 0, null, null);

        if ( ospl != null )
            ospl.onChanged(mSpeed, mPitch);

        return mSpeed;
    }
    public int getSpeed()
    {
        return mSpeed;
    }

    public void initPitch()
    {
        emd(CMD_EQU_SET_PITCH, 0, 0, null, null);
        mPitch = 0;
    }
    public int setPitch(int val)
    {
        if ( mPitch == val ) return mPitch; // return old sp

        mPitch = val;
        // Clamped to -12..12, e.g. 20 becomes 12.
        if ( mPitch > 12 )
            mPitch = 12;
        else if ( mPitch < -12 )
            mPitch = -12;

        emd(CMD_EQU_SET_PITCH, mPitch, 0, null, null);

        if ( ospl != null )
            ospl.onChanged(mSpeed, mPitch);

        return mPitch;
    }
    public int getPitch()
    {
        return mPitch;
    }

    // Sound Affect
    public void    setEnable(boolean enable) {
        mEnabled = enable;
        // The flag is cached even without an equalizer; restoreSettings applies it once one is
        // created.
        if ( mMainEQ == null )
            return;

        mMainEQ.setEnabled(mEnabled);
    }
    public boolean isEnabled()
    {
        return mEnabled;
    }
    public int getNum() { return numBand; }
    public int getMaxLvl() { return nMaxLvl; }
    public int getMinLvl() { return nMinLvl; }
    public int[] getCFreq()
    {
        return aCenterFreq;
    }
    /**
     * Refreshes the cached array from the live equalizer, so levels changed by a preset are picked
     * up; needs a successful initEQ.
     */
    public int[] getBandLvl()
    {
        short i;
        for ( i = 0; i < numBand; i++ )
            aBandLvl[i] = mMainEQ.getBandLevel(i);
        return aBandLvl;
    }
    public void setBandLvl(int i, int nLvl)
    {
        // The cache is written first so the level survives effect recreation through
        // restoreSettings.
        aBandLvl[i] = nLvl;
        mMainEQ.setBandLevel((short) i, (short) nLvl);
    }
    public int         getPresetNum()
    {
        return aPreset.size();
    }
    public void        setPreset(int idx)
    {
        if ( mMainEQ == null )
            return;

        mMainEQ.usePreset((short) idx);
    }
    public void        initPreset()
    {
        aPresetIdx = -1;
    }
    public void        setNextPreset()
    {
        // Wraps forward: -1 or the last index moves to 0.
        aPresetIdx++;
        if ( aPresetIdx >= aPreset.size() )
            aPresetIdx = 0;
        mMainEQ.usePreset(aPresetIdx);
    }
    public void        setPrevPreset()
    {
        // Wraps backward: from -1 the index becomes -2 and is set to the last index, size-1.
        aPresetIdx--;
        if ( aPresetIdx < 0 )
            aPresetIdx = (short) (aPreset.size()-1);
        setPreset(aPresetIdx);
    }
    public String getPresetName()
    {
        // Uses the index left by setNextPreset or setPrevPreset.
        return aPreset.get(aPresetIdx);
    }
    public boolean isCPUOK()
    {
        // A failed earlier creation, or effects released since, are created again on the last
        // session id.
        if ( !bCPUisOK || mMainEQ == null )
            return initEQ(mLastSSID);

        return bCPUisOK;
    }
    boolean initEQ(int audioSessionId) {
        int i;

        // Turns off any visualizer on the old session before the session id changes.
        setEnableWave(false);
        mLastSSID = audioSessionId;

        // First call: the effects are created at priority -1, the band count, level range,
        // center frequencies and preset names are read once, and the cached settings are applied.
        // Any exception leaves all three effects null and returns false.
        if ( mMainEQ == null ) {
            try {
                mMainEQ = new Equalizer(-1, mLastSSID);
                mBoost  = new BassBoost(-1, mLastSSID);
                mReverb = new PresetReverb(-1, mLastSSID);
                bCPUisOK = true;
            } catch (Exception e)
            {
                bCPUisOK = false;

                mMainEQ = null;
                mBoost = null;
                mReverb = null;

                return bCPUisOK;
            }

            short nPresetSize = mMainEQ.getNumberOfPresets();

            numBand = mMainEQ.getNumberOfBands();
            short[] aBandLvlRange = mMainEQ.getBandLevelRange();
            nMinLvl = aBandLvlRange[0];
            nMaxLvl = aBandLvlRange[1];

            aCenterFreq = new int[numBand];
            aBandLvl = new int[numBand];

            for(i=0; i<numBand; i++)
                aCenterFreq[i] = mMainEQ.getCenterFreq((short)i);

            // Clears the preset list before it is refilled from the new equalizer.
            aPreset.removeAll(aPreset);
            for(i=0; i<nPresetSize; i++)
                aPreset.add(mMainEQ.getPresetName((short) i));
            restoreSettings();
        }
        else
        {
            // Later calls release the old effects and the visualizer, create the effects at priority
            // 0 on the new session and reapply the cached settings, keeping the band layout read on
            // the first call.
            release();
            mMainEQ = new Equalizer(0, mLastSSID);
            mBoost  = new BassBoost(0, mLastSSID);
            mReverb = new PresetReverb(0, mLastSSID);
            restoreSettings();
        }

        // Neither creation path changes the flag on success here, so a later call returns the
        // value set by the first creation.
        return bCPUisOK;
    }

    public void release()
    {
        // Release each effect, then null the fields; the setters keep caching values but skip
        // hardware calls until initEQ runs again.
        if ( mMainEQ != null ) mMainEQ.release();
        if ( mBoost != null ) mBoost.release();
        if ( mReverb != null ) mReverb.release();
        if ( mVisualizer != null )
        {
            mVisualizer.setEnabled(false);
            mVisualizer.release();
        }

        mMainEQ = null;
        mBoost = null;
        mReverb = null;
        mVisualizer = null;
    }

    public void setEnableWave(boolean enable)
    {
        Log.e("STAREQ", "setEnableWave:"+enable+" mVisualizer:"+(mVisualizer==null));

        if ( mVisualizer == null && enable )
        {
            // The visualizer is created on the first enable for the session, with a capture size of
            // at least 256 or the device minimum. mBytes is resized to match.
            mVisualizer = new Visualizer(mLastSSID);
            int[] range = Visualizer.getCaptureSizeRange();
            // With a device minimum of 128 the size is 256; with a minimum of 512 it is 512.
            int size = Math.max(256, range[0]);
            mVisualizer.setCaptureSize(size);
            mBytes = new byte[size];
        }

        if ( mVisualizer != null )
            mVisualizer.setEnabled(enable);
    }

    public void boostEnable(boolean enable)
    {
        // Both enable calls use mBoost directly, so they need effects created by initEQ.
        mBoost.setEnabled(enable);
    }
    public boolean isBoostEnabled()
    {
        return mBoost.getEnabled();
    }
    public void setBoost(int value)
    {
        // Truncated to short and cached before the null check, so the value is kept for
        // restoreSettings.
        short strength = (short)value;
        mBoostVal = strength;
        if ( mBoost == null ) return;

        // A strength of 0 disables the boost; any other value enables it and applies the strength.
        if ( value == 0 ) mBoost.setEnabled(false);
        else mBoost.setEnabled(true);
        mBoost.setStrength(strength);
    }
    public int getBoost()
    {
        // Reports the cached strength only while the boost is enabled, otherwise 0.
        if ( mBoost.getEnabled() )
            return mBoostVal;
        return 0;
    }
    /**
     * Parallel to aReverb by index; setReverb's id indexes aReverb, e.g. id 3 selects the
     * LARGEROOM preset.
     */
    String aReverbString[] = {
            "NONE", "SMALLROOM", "MEDIUMROOM", "LARGEROOM",
            "MEDIUMHALL", "LARGEHALL", "PLATE"
    };
    short aReverb[]        = {
            PresetReverb.PRESET_NONE, PresetReverb.PRESET_SMALLROOM,
            PresetReverb.PRESET_MEDIUMROOM, PresetReverb.PRESET_LARGEROOM,
            PresetReverb.PRESET_MEDIUMHALL, PresetReverb.PRESET_LARGEHALL,
            PresetReverb.PRESET_PLATE
    };
    public String[] getReverbString()
    {
        return aReverbString;
    }
    public void setReverb(int id)
    {
        mReverbVal = (short)id;
        if ( mReverb == null ) return;

        // Id 0 (NONE) disables the reverb; any other id enables it.
        if ( id == 0 ) mReverb.setEnabled(false);
        else mReverb.setEnabled(true);

        mReverb.setPreset(aReverb[id]);
    }
    public int getReverb()
    {
        return mReverbVal;
    }
    public int getTouchGap(boolean bSpeed)
    {
        // Speed 100 gives 600, speed -50 gives 300, and without bSpeed the gap is always 400.
        return 400 + (bSpeed?(2 * mSpeed):0);
    }

    // OnSpeedPitchChangedListener
    public interface OnSpeedPitchChangedListener {
        void onChanged(int speed, int pitch);
    }
    private OnSpeedPitchChangedListener ospl;
    public void setOnSpeedPitchChangedListener(OnSpeedPitchChangedListener listener) {
        ospl = listener;
    }

    public static synchronized StarEQ getInstance()
    {
        // Synchronized so concurrent first calls still create one instance.
        if ( sInstance == null ) {
            sInstance = new StarEQ();
        }
        return sInstance;
    }

    /**
     * Native command entry; speed and pitch values go in val1.
     */
    public native int emd(int nCmd, int val1, int val2, int[] aI, byte[] aB);

    private void restoreSettings()
    {
        int i;
        // Reapplies the enabled flag, the cached band levels, boost and reverb in that order. The
        // speed and pitch calls pass the cached values, so they return early without calling emd
        // or the listener.
        mMainEQ.setEnabled(mEnabled);
        for(i=0; i<numBand; i++)
            mMainEQ.setBandLevel((short)i, (short)aBandLvl[i]);

        setBoost(mBoostVal);
        setReverb(mReverbVal);
        setSpeed(mSpeed);
        setPitch(mPitch);
    }

    public byte[] getWaveForm()
    {
        // Returns null while the visualizer is off. Otherwise it returns the shared buffer, which
        // each call overwrites.
        if ( mVisualizer == null || !mVisualizer.getEnabled() )
            return null;
        mVisualizer.getWaveForm(mBytes);
        return mBytes;
    }

}
