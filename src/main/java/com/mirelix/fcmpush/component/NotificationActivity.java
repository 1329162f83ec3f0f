/*
 * Invisible trampoline activity: it queues a click report for server_id, cancels the notification
 * a button names, opens the app's launch intent with every extra of the tapping intent, and always
 * finishes within onCreate.
 */
package com.mirelix.fcmpush.component;

import app.push.PushHelper;
import app.push2.ClickTask;
import app.task.TaskExecutor;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;

/**
 * target of a notification's tap and of its buttons: reports the click and opens the app with
 * the message's extras.
 */

public class NotificationActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        final Intent intent = getIntent();
        // The report runs on the shared executor, so onCreate never waits on the network.
        TaskExecutor.getInstance().execute(new ClickTask(getApplicationContext(), intent.getStringExtra("server_id")));
        // A button does not auto-cancel its notification, so it names the one to cancel.
        if (intent.hasExtra("note_id"))
        {
            final NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.cancel(intent.getIntExtra("note_id", 0));
        }
        final Intent launch = PushHelper.launchIntent(this, getPackageName());
        // With no launch intent nothing opens, but the click is still reported.
        if (launch != null)
        {
            launch.putExtras(intent);
            startActivity(launch);
        }
        finish();
    }
}
