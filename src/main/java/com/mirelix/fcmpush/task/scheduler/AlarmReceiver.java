/*
 * cancels the notification whose id arrives in the "id" extra when an alarm fires; a null intent,
 * a missing or non-positive id, or no notification manager leaves it doing nothing.
 */
package com.mirelix.fcmpush.task.scheduler;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * receiver for getting alarm trigger, cancels the notification with the given id.
 */

public class AlarmReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        Log.e("AlarmReciver","onReceive");
        if(intent != null)
        {
            final int id = intent.getIntExtra("id",-1);
            // -1 is the default when the extra is absent, and id 0 and negative ids are skipped by
            // the same check.
            if(id > 0)
            {
                final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                if(manager != null)
                {
                    manager.cancel(id);
                }
            }
        }
    }
}
