/*
 * Keeps one process-wide counter, capped at 999, beside a fixed user level, and plays a short
 * sound from a one-stream SoundPool. Call initSecurity or init2Security before playError, because
 * they load the sound id it plays; only initSecurity also resets the counter.
 */
package com.cyletra.starplayer;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.Log;
import android.widget.Toast;

import com.cyletra.global.SPGlobal;

public class SecurityManager
{
    /**
     * Built eagerly when the class loads, so getInstance only returns it.
     */
    private static SecurityManager instance = new SecurityManager();

    private int nUserLevel = 10;
    private int nMineral = 999;

    private OnSecurityChangeListener client = null;

    private SoundPool soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
    int sound;

    Toast notEnoughTst;

    private SecurityManager()
    {
    }

    public boolean checkSecurity()
    {
        if( SPGlobal.SEC_EDOC == 0x89 )
            return true; // security
        return false;
    }

    public void playError()
    {
        // Plays at full volume on both sides, priority 0, no loop, at 1.5 times the normal rate.
        soundPool.play(sound, 1, 1, 0, 0, 1.5f);
    }

    public void setGasMode(boolean bVal)
    {
        return ;
    }

    public void initSecurity(Context _ctx, int nInitState)
    {
        nMineral = nInitState;

        sound = soundPool.load(_ctx, R.raw.snd, 1);

        notEnoughTst = Toast.makeText(_ctx, "security initialized", Toast.LENGTH_SHORT);
    }

    public void init2Security(Context _ctx)
    {
        sound = soundPool.load(_ctx, R.raw.snd, 1);

        notEnoughTst = Toast.makeText(_ctx, "security initialized", Toast.LENGTH_SHORT);
    }

    public int addSecurity(int nCount)
    {
        nMineral += nCount;

        // Clamps from above only, e.g. 990 + 20 becomes 999.
        if(nMineral > 999)
        {
            nMineral = 999;
        }

        Log.i("SecurityManager", "Remain:" + nMineral);

        return nMineral;
    }

    public int getSecurity()
    {
        return nMineral;
    }

    public int getUserLevel()
    {
        return nUserLevel;
    }

    public void setSecurityChangeListener(OnSecurityChangeListener _client)
    {
        client = _client;
    }

    public int checkUserLevel(String dDay, int eDoc)//user level ret
    {
        return nUserLevel;
    }

    public static synchronized SecurityManager getInstance()
    {
        return instance;
    }

    int uByteToInt(byte nByte)
    {
        // Masking drops the sign extension, so bytes map to 0..255, e.g. -1 gives 255.
        return (int) (nByte & 0xff);
    }
}
