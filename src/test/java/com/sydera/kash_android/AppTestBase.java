package com.sydera.kash_android;

import android.os.Looper;
import android.preference.PreferenceManager;

import com.sydera.kash_android.system.KashApplication;
import com.sydera.kash_android.system.Settings;
import com.sydera.standin.StandInServer;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the screen tests: one stand-in server for the run, the app pointed at it, and fresh
 * settings for every test (Robolectric keeps static fields between tests).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static StandInServer server;

    @Before
    public void setUpServerAndSettings() throws Exception {
        if (server == null) {
            server = new StandInServer();
            server.start();
        }
        System.setProperty("kash.api.url", server.apiUrl());
        System.setProperty("kash.upload.address", server.uploadAddress());

        Field settings = KashApplication.class.getDeclaredField("sSettings");
        settings.setAccessible(true);
        settings.set(null, new Settings(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())));
    }

    protected static Settings settings() {
        return KashApplication.getSettings();
    }

    /**
     * Runs the main looper until the condition holds, as the app's answers arrive on it.
     */
    protected static void waitFor(String what, Callable<Boolean> condition) throws Exception {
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
