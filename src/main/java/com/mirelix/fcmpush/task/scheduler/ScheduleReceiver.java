/*
 * routes a broadcast to one of four push tasks by its action and runs that task on the shared
 * TaskExecutor; the click, deliver and dismiss tasks get the "message_id" extra, while the
 * register task gets only the context.
 */
package com.mirelix.fcmpush.task.scheduler;

import app.push2.ClickTask;
import app.push2.DeliverTask;
import app.push2.DismissTask;
import app.push2.RegisterTask;
import app.task.TaskExecutor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * receiver that dispatches scheduled push tasks by action.
 */

public class ScheduleReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (intent != null)
        {
            Log.e("ScheduleReceiver","onReceive");
            final String action = intent.getAction();
            final String messageId = intent.getStringExtra("message_id");
            // a register broadcast also needs a message_id extra to pass this check, even though
            // the id is never passed to RegisterTask.
            if (action != null && messageId != null)
            {
                // actions are matched ignoring case, so an action spelled in all lower case still
                // selects the click task; an action matching none of the four falls through and no
                // task runs.
                if ("com.mirelix.fcmpush.Action_SEND_Clicked".equalsIgnoreCase(action))
                {
                    final ClickTask task = new ClickTask(context,messageId);
                    TaskExecutor.getInstance().execute(task);
                }
                else if ("com.mirelix.fcmpush.Action_SEND_Register".equalsIgnoreCase(action))
                {
                    final RegisterTask task = new RegisterTask(context);
                    TaskExecutor.getInstance().execute(task);
                }
                else if ("com.mirelix.fcmpush.Action_SEND_Deliver".equalsIgnoreCase(action))
                {
                    final DeliverTask task = new DeliverTask(context,messageId);
                    TaskExecutor.getInstance().execute(task);
                }
                else if ("com.mirelix.fcmpush.Action_SEND_Dismiss".equalsIgnoreCase(action))
                {
                    final DismissTask task = new DismissTask(context,messageId);
                    TaskExecutor.getInstance().execute(task);
                }
            }
        }
    }
}
