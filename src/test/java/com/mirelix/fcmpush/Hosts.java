/*
 * Helpers shared by every Robolectric test: app() resets the prefs singleton and aims reports at a
 * closed port, drain() polls the executor's counters until it is idle, and push() replays what
 * Firebase and Android would do until a pushed message is posted. Tests call app() first, since
 * drain() counts queued tasks only once the core threads it prestarts are up.
 */
package com.mirelix.fcmpush;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;

import org.robolectric.Robolectric;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;

import app.store.PushPrefs;
import app.task.TaskExecutor;
import com.mirelix.fcmpush.component.NotificationService;
import com.mirelix.fcmpush.fcm.FirebaseService;

/**
 * The hosts' part in the tests: a fresh app whose reports go to this machine, and a wait for the
 * task pool.
 */
final class Hosts {

    /** The app of this test, its backend setting pointed at a local port where nothing listens. */
    static Application app() throws IOException {
        // Robolectric gives each test a new Application, so a cached PushPrefs would still hold
        // the previous one's preferences.
        PushPrefs.instance = null;
        // With every thread up, a task handed on waits in the queue, where drain() counts it.
        ((ThreadPoolExecutor) TaskExecutor.getInstance().executor).prestartAllCoreThreads();
        Application app = RuntimeEnvironment.getApplication();
        // Port 0 picks a free port; closing the socket at the end of the try leaves nothing
        // listening there, so reports are refused at once.
        try (ServerSocket closed = new ServerSocket(0)) {
            setServer(app, "http://127.0.0.1:" + closed.getLocalPort() + "/");
        }
        return app;
    }

    static void setServer(Application app, String url) {
        // commit() writes synchronously, so a task started right after already reads the new URL.
        PushPrefs.getInstance(app).prefs.edit().putString("server_url", url).commit();
    }

    /** Waits until every task handed to the pool, and every task those handed on, has run. */
    static void drain() throws InterruptedException {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) TaskExecutor.getInstance().executor;
        // Idle twice in a row: a task that a thread has just taken from the queue is briefly uncounted.
        for (int i = 0, idle = 0; i < 500 && idle < 2; i++) {
            Thread.sleep(20);
            idle = pool.getCompletedTaskCount() < pool.getTaskCount() ? 0 : idle + 1;
        }
    }

    /** Gives the app a launcher activity, which the library opens on a tap. */
    static ComponentName addLauncher(Application app) {
        ComponentName launcher = new ComponentName(app, "com.mirelix.fcmpush.Main");
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, main);
        return launcher;
    }

    /** What Firebase and Android do with a pushed message's data, up to the notification posted. */
    static void push(Application app, Bundle data) throws InterruptedException {
        Robolectric.buildService(FirebaseService.class).create().get().onMessageReceived(new RemoteMessage(data));
        drain();
        // Runs main-looper work due within two seconds, which may start NotificationService.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Robolectric only records a started service, so the service is built and started here by
        // hand with that intent.
        Intent started = shadowOf(app).getNextStartedService();
        if (started != null) {
            Robolectric.buildService(NotificationService.class, started).create().startCommand(0, 1);
            drain();
        }
    }
}
