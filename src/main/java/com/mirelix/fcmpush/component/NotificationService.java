/*
 * Started service that takes the config from its intent and hands one task to the shared executor.
 * That task downloads the icon and background when their URLs are non-empty, shows the
 * notification, then stops this start of the service.
 */
package com.mirelix.fcmpush.component;

import app.model.NotificationConfig;
import app.push.PushHelper;
import app.task.Task;
import app.task.TaskExecutor;
import app.task.TaskPriority;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.IBinder;

/**
 * service that downloads a pushed notification's images and shows it, off the main thread.
 */

public class NotificationService extends Service
{
    @Override
    public int onStartCommand(Intent intent, int flags, final int startId)
    {
        final NotificationConfig config = (NotificationConfig) intent.getSerializableExtra("config");
        TaskExecutor.getInstance().execute(new Task(0, TaskPriority.DEFAULT)
        {
            @Override
            public Object doWork()
            {
                try
                {
                    // A missing URL leaves the bitmap null, and showNotification still posts the
                    // notification, as HostJobsTest shows.
                    Bitmap icon = PushHelper.hasText(config.icon) ? PushHelper.downloadImage(config.icon) : null;
                    Bitmap image = PushHelper.hasText(config.background) ? PushHelper.downloadImage(config.background) : null;
                    PushHelper.showNotification(NotificationService.this, config, icon, image);
                }
                finally
                {
                    // This sits in finally so that a failed download still ends the service;
                    // stopSelf(startId) stops it only if no later start has arrived.
                    stopSelf(startId);
                }
                return null;
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }
}
