/*
 * End-to-end tests with a real PushBackend on a local port. Each test points the server_url pref
 * at it, drives FirebaseService, NotificationActivity, NotificationDismissReceiver or
 * ScheduleReceiver directly, and waits with Hosts.drain(). It then checks the notification
 * manager's shadow, the SQLite tables and the backend's counters. Until setServer is called,
 * reports go to the refused address from Hosts.app(), which the retry test relies on.
 */
package com.mirelix.fcmpush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import app.model.PushMessage;
import app.push.PushHelper;
import app.push2.ClickTask;
import app.store.PushDatabase;
import app.store.PushPrefs;
import app.task.TaskExecutor;
import backend.PushBackend;
import com.mirelix.fcmpush.component.NotificationActivity;
import com.mirelix.fcmpush.component.NotificationDismissReceiver;
import com.mirelix.fcmpush.fcm.FirebaseService;
import com.mirelix.fcmpush.task.scheduler.ScheduleReceiver;

/** Register, show, tap, swipe and retry, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PushFlowTest {

    /**
     * One "Open" button, "high" importance and replace_key_1; the tests expect it as notification
     * 1193042 on channel push_channel_high.
     */
    static final String NOTIFICATION = "{\"title\":\"Hello\",\"body\":\"World\",\"replace_key\":\"replace_key_1\","
            + "\"importance\":\"high\",\"buttons\":[{\"id\":3,\"title\":\"Open\",\"action\":{\"name\":\"url\"}}]}";

    Application app;
    PushBackend backend;
    NotificationManager manager;

    @Before
    public void setUp() throws Exception {
        app = Hosts.app();
        backend = new PushBackend(0);
        manager = app.getSystemService(NotificationManager.class);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /**
     * The "json" payload comes back as the "data" extra when the app is opened, as the tap test
     * shows.
     */
    void push(String notification, String messageId) throws Exception {
        Bundle data = new Bundle();
        data.putString("notification", notification);
        data.putString("json", "{\"k\":\"v\"}");
        data.putString("message_id", messageId);
        Hosts.push(app, data);
    }

    @Test
    public void newTokenRegistersTheDeviceOncePerHour() throws Exception {
        Hosts.setServer(app, backend.url());
        FirebaseService service = Robolectric.buildService(FirebaseService.class).create().get();
        service.onNewToken("tok-1");
        Hosts.drain();
        assertEquals("tok-1", PushPrefs.getInstance(app).getString("token", null));
        // The registration broadcast is limited to this app's package and carries the token.
        Intent registered = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("com.mirelix.Registred", registered.getAction());
        assertEquals(app.getPackageName(), registered.getPackage());
        assertEquals("tok-1", registered.getStringExtra("token"));

        String deviceId = PushHelper.computeDeviceId(app);
        // The backend keys devices by RegisterId, so this lookup shows that the registration was
        // sent under the computed device id.
        JSONObject device = backend.devices.get(deviceId);
        assertEquals("tok-1", device.getString("Token"));
        assertEquals(Build.BRAND, device.getString("Brand"));
        assertEquals(Build.MODEL, device.getString("DeviceName"));
        assertEquals(String.valueOf(Build.VERSION.SDK_INT), device.getString("AndroidVersion"));
        assertTrue(device.getString("Display").matches("\\d+x\\d+ \\d+dpi"));
        assertEquals(app.getPackageName(), device.getString("PackageName"));
        assertEquals("1.0", device.getString("VersionName"));
        // The Auth header the backend stored is "acme-" followed by the device id.
        assertEquals("acme-" + deviceId, device.getString("Auth"));

        service.onNewToken("tok-2");
        Hosts.drain();
        // A second token within the hour posts nothing: the log still holds only the one
        // registration request.
        assertEquals(1, backend.log.size());

        // Clearing the "registration" time lifts that hourly guard, so the empty token that
        // follows is refused for its own sake, and there is still one request.
        PushPrefs.getInstance(app).prefs.edit().remove("registration").commit();
        service.onNewToken("");
        Hosts.drain();
        assertEquals(1, backend.log.size());
    }

    @Test
    public void pushedMessageIsShownAndDelivered() throws Exception {
        Hosts.setServer(app, backend.url());
        push(NOTIFICATION, "42");
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        Notification notification = shadowOf(manager).getNotification(1193042);
        // "high" importance selects the high channel.
        assertEquals("push_channel_high", notification.getChannelId());
        assertEquals("Hello", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Open", notification.actions[0].title.toString());
        // The note table maps message id "42" to notification id 1193042; the dismiss path deletes
        // this row.
        try (Cursor row = new PushDatabase(app).getReadableDatabase()
                .rawQuery("SELECT _note_key FROM _note_tbl WHERE _note_id = ?", new String[]{"42"})) {
            assertTrue(row.moveToFirst());
            assertEquals(1193042, row.getInt(0));
        }
        assertEquals(1, backend.count("42", "delivery"));

        // A message without a title posts nothing, so the count stays 1.
        push("{\"body\":\"no title\"}", "43");
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
    }

    @Test
    public void tapAndButtonReportClicksAndOpenTheApp() throws Exception {
        Hosts.setServer(app, backend.url());
        ComponentName launcher = Hosts.addLauncher(app);
        push(NOTIFICATION, "42");
        Notification notification = shadowOf(manager).getNotification(1193042);

        // The intent saved in contentIntent is what the system would deliver on a tap.
        NotificationActivity tapped = Robolectric.buildActivity(NotificationActivity.class,
                shadowOf(notification.contentIntent).getSavedIntent()).setup().get();
        // The activity finishes in onCreate and shows no UI.
        assertTrue(tapped.isFinishing());
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(launcher, opened.getComponent());
        // Both extras come from the tapped intent, which putExtras copies onto the launch intent.
        assertEquals("42", opened.getStringExtra("server_id"));
        assertEquals("{\"k\":\"v\"}", opened.getStringExtra("data"));

        Robolectric.buildActivity(NotificationActivity.class,
                shadowOf(notification.actions[0].actionIntent).getSavedIntent()).setup();
        Hosts.drain();
        // The button's intent carries note_id, so the activity cancels the notification.
        assertNull(shadowOf(manager).getNotification(1193042));
        // Two clicks for message 42: one from the tap, one from the button.
        assertEquals(2, backend.count("42", "click"));
    }

    @Test
    public void swipeReportsTheDismissalAndForgetsTheNotification() throws Exception {
        Hosts.setServer(app, backend.url());
        push(NOTIFICATION, "42");
        // The system sends deleteIntent when the user swipes the notification away.
        Intent swiped = shadowOf(shadowOf(manager).getNotification(1193042).deleteIntent).getSavedIntent();
        new NotificationDismissReceiver().onReceive(app, swiped);
        Hosts.drain();
        assertEquals(1, backend.count("42", "dismiss"));
        try (Cursor row = new PushDatabase(app).getReadableDatabase()
                .rawQuery("SELECT * FROM _note_tbl WHERE _note_id = ?", new String[]{"42"})) {
            // No row is left: the receiver removed the message's entry.
            assertFalse(row.moveToFirst());
        }
    }

    @Test
    public void failedReportsAreRetriedFromAlarmsAtMostTenTimes() throws Exception {
        // A token is stored while the server still points at the refused port, so both reports
        // below fail.
        PushPrefs.getInstance(app).prefs.edit().putString("token", "tok-5").commit();
        PushHelper.refreshRegistration(app);
        TaskExecutor.getInstance().execute(new ClickTask(app, "77"));
        Hosts.drain();
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        Map<String, Intent> retries = new HashMap<>();
        // Each failed report scheduled one alarm; keying by action and message_id works because
        // the registration's retry carries the token where a click's carries the message id.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            retries.put(intent.getAction() + " " + intent.getStringExtra("message_id"), intent);
        }
        assertEquals(2, retries.size());

        Hosts.setServer(app, backend.url());
        // Replaying the saved intents through ScheduleReceiver resends the reports, now to the
        // live backend.
        new ScheduleReceiver().onReceive(app, retries.get("com.mirelix.fcmpush.Action_SEND_Register tok-5"));
        new ScheduleReceiver().onReceive(app, retries.get("com.mirelix.fcmpush.Action_SEND_Clicked 77"));
        Hosts.drain();
        assertEquals("tok-5", backend.devices.get(PushHelper.computeDeviceId(app)).getString("Token"));
        assertEquals(1, backend.count("77", "click"));

        // Resets PushPrefs and writes a fresh closed port to server_url.
        Hosts.app(); // the backend's address is refused again
        PushMessage click = new PushMessage();
        click.messageId = "78";
        int before = alarms.getScheduledAlarms().size();
        for (int i = 0; i < 11; i++) {
            // Advances the clock by 1 ms before each attempt, so every report runs at a distinct
            // time.
            ShadowSystemClock.advanceBy(Duration.ofMillis(1));
            PushHelper.reportClick(app, click);
        }
        // Eleven failures but only ten new alarms: the eleventh schedules no retry.
        assertEquals(before + 10, alarms.getScheduledAlarms().size());
    }
}
