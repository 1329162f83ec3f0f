/*
 * Each test drives a receiver or provider directly through Robolectric shadows instead of waiting
 * for the system; setUp resets the prefs and points the backend at a refused port, so reports fail
 * quietly.
 */
package com.mirelix.fcmpush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import app.model.NotificationConfig;
import app.push.PushHelper;
import app.store.PushPrefs;
import com.mirelix.fcmpush.recivers.UpdateReceiver;
import com.mirelix.fcmpush.task.scheduler.AlarmReceiver;

/** What the host starts on its own: the alive-time alarm, the update broadcast and the file provider. */
@RunWith(RobolectricTestRunner.class)
public class HostJobsTest {

    Application app;

    @Before
    public void setUp() throws Exception {
        app = Hosts.app();
    }

    @Test
    public void aliveTimeAlarmCancelsTheNotification() throws Exception {
        // alive_time 30 in the pushed JSON is what makes showNotification schedule the cancelling
        // alarm.
        NotificationConfig config = PushHelper.parseConfig(
                new JSONObject("{\"title\":\"T\",\"body\":\"B\",\"replace_key\":\"replace_key_2\",\"alive_time\":30}"));
        config.serverId = "5";
        // Null icon and image show the notification without any download.
        PushHelper.showNotification(app, config, null, null);
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // 1193043 is the notification id the test expects for replace_key_2.
        assertNotNull(shadowOf(manager).getNotification(1193043));

        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        // Robolectric never fires alarms itself, so the intent saved in the next alarm's
        // PendingIntent is handed to AlarmReceiver by hand.
        Intent fired = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        new AlarmReceiver().onReceive(app, fired);
        assertNull(shadowOf(manager).getNotification(1193043));
    }

    @Test
    public void packageReplacedRegistersOnlyForOwnPackage() throws Exception {
        UpdateReceiver receiver = new UpdateReceiver();
        receiver.onReceive(app, new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:com.other.app")));
        // The "registration" pref stays 0: another package's replacement starts nothing.
        assertEquals(0L, PushPrefs.getInstance(app).prefs.getLong("registration", 0L));

        receiver.onReceive(app, new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:" + app.getPackageName())));
        assertNotEquals(0L, PushPrefs.getInstance(app).prefs.getLong("registration", 0L));
        // Waits for whatever the receiver handed to the pool, so it does not run on into the next
        // test.
        Hosts.drain();
    }

    @Test
    public void providerSharesAFileByContentUri() throws Exception {
        File file = new File(app.getFilesDir(), "shared.txt");
        try (FileWriter writer = new FileWriter(file)) {
            writer.write("hello");
        }
        // The authority must match the provider the app declares; FileProvider throws
        // IllegalArgumentException for an unknown authority or for a file outside its configured
        // paths.
        Uri uri = FileProvider.getUriForFile(app, "com.mirelix.fcmpush.provider", file);
        assertEquals("content", uri.getScheme());
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            assertEquals("hello", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
