/*
 * Sets up the home-screen widget views for every id passed in. A tap on the image opens the
 * StarPlayer activity, and five buttons each send SPService an intent whose cmd extra names one
 * command: CMD_WGT_PREV_SONG, FB, PLAY_PAUSE, NEXT_SONG or RPT. The title text comes from Study's
 * shared state. When getCurState() is 0 it shows, in gcol_grey_c, the name from the latest
 * file-history row in the local database; otherwise it shows the current song's name in
 * gcol_plt_11. Each finished RemoteViews is pushed with updateAppWidget.
 */
package com.cyletra.starplayer;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.util.Log;
import android.widget.RemoteViews;

import com.cyletra.global.SPGlobal;
import com.cyletra.global.Study;

public class StarPlayerWidget extends AppWidgetProvider
{
    static final String LOG_TAG = "SPWidget";
    /**
     * In this method, the AppWidgetProvider updates all the widgets it provides by passing the RemoteViews object and
     * appWidgetId to AppWidgetManager.updateAppWidget().
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager widgetManager, int[] appWidgetIds)
    {
        Log.e(LOG_TAG, "onUpdate: " + context.getPackageName());

        Study study = Study.getInstance();

        for (int i = 0; i < appWidgetIds.length; i++)
        {
            // Fresh views are built per widget id, so each id gets its own click targets and
            // request codes.
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);

            Intent starIntent = new Intent(context, StarPlayer.class);

            // NEW_TASK is needed to start an activity from a non-activity context; SINGLE_TOP with
            // CLEAR_TOP brings an open StarPlayer forward instead of stacking another.
            starIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            views.setOnClickPendingIntent(R.id.imageView1, PendingIntent.getActivity(context, i, starIntent, PendingIntent.FLAG_UPDATE_CURRENT));

            Intent player = new Intent(context, SPService.class);
            // The five service intents differ only in extras, which PendingIntent matching
            // ignores. The request codes i*5+1 to i*5+5 keep them from overwriting each other
            // under FLAG_UPDATE_CURRENT, e.g. widget index 2 uses 11 to 15.
            player.setAction("");
            player.putExtra("cmd", SPGlobal.CMD_WGT_PREV_SONG);

            // From Android 8.0, a service started from the background must come through
            // getForegroundService, and the service then has to call startForeground promptly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                views.setOnClickPendingIntent(R.id.imageButton1, PendingIntent.getForegroundService(context, i*5 + 1, player, PendingIntent.FLAG_UPDATE_CURRENT));
            } else
            {
                views.setOnClickPendingIntent(R.id.imageButton1, PendingIntent.getService(context, i*5 + 1, player, PendingIntent.FLAG_UPDATE_CURRENT));
            }

            player = new Intent(context, SPService.class);
            player.setAction("");
            player.putExtra("cmd", SPGlobal.CMD_WGT_FB);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                views.setOnClickPendingIntent(R.id.imageButton5, PendingIntent.getForegroundService(context, i*5 + 5, player, PendingIntent.FLAG_UPDATE_CURRENT));
            } else
            {
                views.setOnClickPendingIntent(R.id.imageButton5, PendingIntent.getService(context, i*5 + 5, player, PendingIntent.FLAG_UPDATE_CURRENT));
            }

            player = new Intent(context, SPService.class);
            player.setAction("");
            player.putExtra("cmd", SPGlobal.CMD_WGT_PLAY_PAUSE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                views.setOnClickPendingIntent(R.id.imageButton2, PendingIntent.getForegroundService(context, i*5 + 2, player, PendingIntent.FLAG_UPDATE_CURRENT));
            } else
            {
                views.setOnClickPendingIntent(R.id.imageButton2, PendingIntent.getService(context, i*5 + 2, player, PendingIntent.FLAG_UPDATE_CURRENT));
            }

            // Every update resets the play/pause button to the play icon.
            views.setImageViewResource(R.id.imageButton2, R.drawable.vct_play);

            player = new Intent(context, SPService.class);
            player.setAction("");
            player.putExtra("cmd", SPGlobal.CMD_WGT_NEXT_SONG);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                views.setOnClickPendingIntent(R.id.imageButton3, PendingIntent.getForegroundService(context, i*5 + 3, player, PendingIntent.FLAG_UPDATE_CURRENT));
            } else
            {
                views.setOnClickPendingIntent(R.id.imageButton3, PendingIntent.getService(context, i*5 + 3, player, PendingIntent.FLAG_UPDATE_CURRENT));
            }

            player = new Intent(context, SPService.class);
            player.setAction("");
            player.putExtra("cmd", SPGlobal.CMD_WGT_RPT);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                views.setOnClickPendingIntent(R.id.imageButton4, PendingIntent.getForegroundService(context, i*5 + 4, player, PendingIntent.FLAG_UPDATE_CURRENT));
            } else
            {
                views.setOnClickPendingIntent(R.id.imageButton4, PendingIntent.getService(context, i*5 + 4, player, PendingIntent.FLAG_UPDATE_CURRENT));
            }

            if (study.getCurState() == 0)
            {
                views.setTextColor(R.id.textView1, context.getResources().getColor(R.color.gcol_grey_c));
                // Opens the app's private stardylist.db, creating it if it is absent.
                SQLiteDatabase db = context.openOrCreateDatabase("stardylist.db", Context.MODE_PRIVATE, null);
                // Newest first, so the first row is the latest history entry; its column 2 is the
                // id looked up in mp3path.
                Cursor rs = db.query("filehistory", null, null, null, null, null, ("time desc"));
                if (rs.moveToFirst())
                {
                    int nMp3Key = rs.getInt(2);

                    Cursor song = db.query("mp3path", null, "id=?", new String[] {"" + nMp3Key}, null, null, null);
                    if (song.moveToFirst())
                    {
                        // Column 1 of that mp3path row becomes the title.
                        views.setTextViewText(R.id.textView1, song.getString(1));
                    }
                    song.close();
                }
                rs.close();
                // The cursors and the database are closed inside the loop, once per widget id.
                db.close();
            } else
            {
                views.setTextColor(R.id.textView1, context.getResources().getColor(R.color.gcol_plt_11));
                // With no songs, the text keeps whatever the layout sets.
                if (study.getSongCount() > 0)
                {
                    // Each branch shows the current song's name, whatever the repeat flags hold.
                    if (study.songRepeat == 1)
                        views.setTextViewText(R.id.textView1, "" + study.getSongName(study.getCurSongIndex()));
                    else if (study.listenRepeat == 1)
                        views.setTextViewText(R.id.textView1, "" + study.getSongName(study.getCurSongIndex()));
                    else
                        views.setTextViewText(R.id.textView1, study.getSongName(study.getCurSongIndex()));
                }
            }

            // Looks the manager up again before pushing this id's views.
            widgetManager = AppWidgetManager.getInstance(context);
            widgetManager.updateAppWidget(appWidgetIds[i], views);
        }
    }
}
