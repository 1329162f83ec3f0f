/*
 * hands each incoming push message to a NotificationTask run on the shared TaskExecutor, and on a
 * new token stores it in PushPrefs under "token" before refreshing the push registration.
 */
package com.mirelix.fcmpush.fcm;

import app.push2.NotificationTask;
import app.store.PushPrefs;
import app.push.PushHelper;
import app.task.TaskExecutor;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * firebase service in charge of notification receiving and token updating.
 */

public class FirebaseService extends FirebaseMessagingService
{
    @Override
    public void onMessageReceived(@NonNull RemoteMessage message)
    {
        final NotificationTask notificationTask = new NotificationTask(this,message);
        TaskExecutor.getInstance().execute(notificationTask);
    }

    @Override
    public void onNewToken(@NonNull String token)
    {
        final PushPrefs prefs = PushPrefs.getInstance(this);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a read through these prefs during the refresh below already returns the new token.
        prefs.prefs.edit().putString("token",token).apply();
        PushHelper.refreshRegistration(this);
    }
}
