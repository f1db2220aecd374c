package com.sydera.kash_android;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.loopj.android.http.AsyncHttpClient;
import com.sydera.api.kash.KashApi;
import com.sydera.kash_android.system.KashApplication;
import com.sydera.kash_android.system.Settings;
import com.sydera.kash_android.system.UserWatcherService;
import com.sydera.standin.StandInServer;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the screen tests: one stand-in server for the run, the app pointed at it, and fresh
 * settings for every test (Robolectric keeps static fields between tests), and the app's own
 * UserWatcherService for the screens that bind it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Static, so one server serves the whole run; KashStart stops it and sets this to null, and
     * the next setUp then starts a fresh one.
     */
    protected static StandInServer server;

    /**
     * loopj 1.4.5 runs every request with one shared HttpContext, from which httpclient's
     * interceptors read the request's connection; two requests at once can read each other's,
     * already released, and one fails at random. Here the app's requests go one at a time.
     */
    private static final ExecutorService REQUESTS = Executors.newSingleThreadExecutor(r -> {
        // A daemon thread, so the executor, which is never shut down, does not keep the JVM
        // running after the last test.
        Thread thread = new Thread(r, "app requests");
        thread.setDaemon(true);
        return thread;
    });

    @Before
    public void setUpServerAndSettings() throws Exception {
        // Only the first test, or the first after KashStart, starts a server; later tests reuse it
        // and the users it holds.
        if (server == null) {
            server = new StandInServer();
            server.start();
        }
        // Set again before every test, because a test may point kash.upload.address elsewhere, as
        // refusedUploadShowsTheErrorState does with a closed port.
        System.setProperty("kash.api.url", server.apiUrl());
        System.setProperty("kash.upload.address", server.uploadAddress());
        // asyncClient is a static field of KashApi, so the pool set here stays in place for every
        // later test.
        Field client = KashApi.class.getDeclaredField("asyncClient");
        client.setAccessible(true);
        ((AsyncHttpClient) client.get(null)).setThreadPool(REQUESTS);

        // Each test gets a new Settings over this test's default preferences, not the instance a
        // previous test left in the static field.
        Field settings = KashApplication.class.getDeclaredField("sSettings");
        settings.setAccessible(true);
        Application app = RuntimeEnvironment.getApplication();
        settings.set(null, new Settings(PreferenceManager.getDefaultSharedPreferences(app)));

        // Robolectric binds services without creating them: hand out the app's own UserWatcherService.
        UserWatcherService service = Robolectric.buildService(UserWatcherService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, UserWatcherService.class),
                service.onBind(new Intent(app, UserWatcherService.class)));
    }

    /**
     * An answer still on its way when a test ends would reach the main looper while Robolectric
     * sets up the next test, before it has an activity thread. Each test waits for the requests
     * it started.
     */
    @After
    public void waitForTheAppsRequests() throws Exception {
        // An empty task on the single thread runs only after every request queued before it; get()
        // blocks until then.
        REQUESTS.submit(() -> { }).get();
    }

    protected static Settings settings() {
        return KashApplication.getSettings();
    }

    /**
     * Runs the main looper until the condition holds, as the app's answers arrive on it.
     */
    protected static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // Gives up after 10 s. At 20 ms between passes, that is at most about 500 checks.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }
}
