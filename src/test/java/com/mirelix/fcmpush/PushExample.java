/*
 * A manual run rather than a check. It registers a token, pushes one message, prints the
 * notification, performs one gesture on it and prints what PushBackend recorded, with no
 * assertions. The system properties token, notification, json, message_id and gesture override the
 * defaults.
 */
package com.mirelix.fcmpush;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import backend.PushBackend;
import com.mirelix.fcmpush.component.NotificationActivity;
import com.mirelix.fcmpush.component.NotificationDismissReceiver;
import com.mirelix.fcmpush.fcm.FirebaseService;

/**
 * The library started in its hosts, run only when named (README): a new token, one pushed
 * message, and a gesture on its notification (tap, buttonN or swipe), against the backend
 * stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PushExample {

    @Test
    public void run() throws Exception {
        Application app = Hosts.app();
        // Port 0 lets the server pick any free port; url() then gives the real one.
        PushBackend backend = new PushBackend(0);
        Hosts.setServer(app, backend.url());
        Hosts.addLauncher(app);

        // onNewToken is called directly; the drain below lets its registration task reach the
        // backend.
        Robolectric.buildService(FirebaseService.class).create().get()
                .onNewToken(System.getProperty("token", "example-token"));
        Hosts.drain();
        for (Intent broadcast : shadowOf(app).getBroadcastIntents()) {
            System.out.println("broadcast: " + broadcast.getAction() + " token=" + broadcast.getStringExtra("token"));
        }

        Bundle data = new Bundle();
        data.putString("notification", System.getProperty("notification",
                "{\"title\":\"Hello\",\"body\":\"From the example\",\"importance\":\"high\",\"replace_key\":\"replace_key_1\","
                        + "\"buttons\":[{\"id\":1,\"title\":\"Open\",\"action\":{\"name\":\"url\",\"subaction1\":\"https://example.org\"}}]}"));
        // "json" is set only when the property is given; without it the message carries no app
        // data.
        if (System.getProperty("json") != null) {
            data.putString("json", System.getProperty("json"));
        }
        data.putString("message_id", System.getProperty("message_id", "1001"));
        Hosts.push(app, data);

        NotificationManager manager = app.getSystemService(NotificationManager.class);
        for (StatusBarNotification posted : manager.getActiveNotifications()) {
            Notification note = posted.getNotification();
            StringBuilder buttons = new StringBuilder();
            // actions is null for a notification without buttons, so the null check comes first.
            for (int i = 0; note.actions != null && i < note.actions.length; i++) {
                buttons.append(i == 0 ? "" : ", ").append(note.actions[i].title);
            }
            System.out.println("notification: id=" + posted.getId() + " channel=" + note.getChannelId()
                    + " title=" + note.extras.getString(Notification.EXTRA_TITLE)
                    + " text=" + note.extras.getCharSequence(Notification.EXTRA_TEXT)
                    + " buttons=[" + buttons + "]");

            String gesture = System.getProperty("gesture", "tap");
            if (gesture.equals("swipe")) {
                manager.cancel(posted.getId()); // the system takes a swiped notification down, then sends its delete intent
                new NotificationDismissReceiver().onReceive(app, shadowOf(note.deleteIntent).getSavedIntent());
                System.out.println("swipe: NotificationDismissReceiver ran");
            } else {
                // "buttonN" is 1-based: "button2" gives substring(6) = "2", so actions[1]; a
                // number past the last button throws ArrayIndexOutOfBoundsException.
                PendingIntent target = gesture.startsWith("button")
                        ? note.actions[Integer.parseInt(gesture.substring(6)) - 1].actionIntent : note.contentIntent;
                // setup() runs the activity's create, start and resume, so onCreate reports the
                // click and starts the app.
                Robolectric.buildActivity(NotificationActivity.class, shadowOf(target).getSavedIntent()).setup();
                // This is null when NotificationActivity opened nothing, for instance when the app
                // has no launch intent.
                Intent opened = shadowOf(app).getNextStartedActivity();
                System.out.println(gesture + ": NotificationActivity ran, opened " + (opened == null ? null : opened.getComponent())
                        + " with " + (opened == null ? null : opened.getExtras()));
            }
        }
        // Waits for the click or dismissal report queued by the gesture before the backend's state
        // is printed.
        Hosts.drain();
        System.out.println("backend devices: " + backend.devices.values());
        System.out.println("backend messages: " + backend.messages.values());
        System.out.println("notifications still shown: " + manager.getActiveNotifications().length);
        // Frees the port; this class has no @After to do it.
        backend.stop();
    }
}
