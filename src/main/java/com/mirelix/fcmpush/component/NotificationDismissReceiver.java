/*
 * Handles a swiped notification's delete intent: it queues a dismissal report and deletes the
 * stored row on the calling thread.
 */
package com.mirelix.fcmpush.component;

import app.push2.DismissTask;
import app.store.PushDatabase;
import app.task.TaskExecutor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * receiver for a swiped notification: reports the dismissal and forgets the shown notification.
 */

public class NotificationDismissReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Here note_id is the server message id as a string (PushFlowTest sees "42"), not the int
        // notification id that NotificationActivity reads under the same key.
        final String noteId = intent.getStringExtra("note_id");
        TaskExecutor.getInstance().execute(new DismissTask(context, noteId));
        PushDatabase database = new PushDatabase(context);
        database.deleteNote(noteId);
        database.close();
    }
}
