/*
 * refreshes the push registration when a package-replaced broadcast names this app's own package,
 * ignores other actions and packages, and logs rather than rethrows any exception raised by the
 * check or the refresh.
 */
package com.mirelix.fcmpush.recivers;

import app.push.PushHelper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

/**
 * receiver to listen to apk update to refresh the push registration when the current
 * app is upgraded.
 */

public class UpdateReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        try
        {
            final String action = intent.getAction();
            final Uri data = intent.getData();
            if (action != null && data != null)
            {
                Log.e("FCMPush", "UpdateReceiver:");
                // for a package URI such as package:com.example.app the scheme-specific part is
                // the bare package name, which is compared with this app's own below.
                final String packageName = data.getSchemeSpecificPart();
                if (action.equals(Intent.ACTION_PACKAGE_REPLACED) && packageName.equals(context.getPackageName()))
                {
                    PushHelper.refreshRegistration(context);
                }
            }
        }
        catch (Exception e)
        {
            Log.e("FCMPush", "UpdateReceiver: ", e);
        }
    }
}
