/*
 * Returns paths on the primary external storage: the first two methods give its root path, and the
 * third gives the StarPlayer folder under it.
 */
package com.cyletra.starplayer;

import android.os.Environment;

public class SDCard
{
    public static String getMicroSDCardDirectory()
    {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    public static String getRootDirectory()
    {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    public static String getAppRootDirectory()
    {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/StarPlayer" ;
    }
}
