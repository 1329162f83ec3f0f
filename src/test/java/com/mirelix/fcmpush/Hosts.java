package com.mirelix.fcmpush;

import android.app.Application;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.concurrent.ThreadPoolExecutor;

import app.store.PushPrefs;
import app.task.TaskExecutor;

/**
 * The hosts' part in the tests: a fresh app whose reports go to this machine, and a wait for the
 * task pool.
 */
final class Hosts {

    /** The app of this test, its backend setting pointed at a local port where nothing listens. */
    static Application app() throws IOException {
        PushPrefs.instance = null;
        Application app = RuntimeEnvironment.getApplication();
        try (ServerSocket closed = new ServerSocket(0)) {
            setServer(app, "http://127.0.0.1:" + closed.getLocalPort() + "/");
        }
        return app;
    }

    static void setServer(Application app, String url) {
        PushPrefs.getInstance(app).prefs.edit().putString("server_url", url).commit();
    }

    /** Waits until every task handed to the pool, and every task those handed on, has run. */
    static void drain() throws InterruptedException {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) TaskExecutor.getInstance().executor;
        for (int i = 0; i < 500 && pool.getCompletedTaskCount() < pool.getTaskCount(); i++) {
            Thread.sleep(20);
        }
    }
}
