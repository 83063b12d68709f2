package com.fenvilio.android;

import android.os.Looper;

import com.fenvilio.server.Server;
import com.snappydb.DB;
import com.snappydb.DBFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import de.greenrobot.event.EventBus;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs each test against a fresh server stand-in on the port of the app's server_url setting, with a
 * fresh EventBus, so screens of earlier tests hear nothing.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static Server server;

    @After
    public void stopServer() {
        server.stop();
    }

    @Before
    public void startServerAndFreshEventBus() throws Exception {
        server = Server.start(18765, AppTestBase.class.getResourceAsStream("/server-seed.json"));
        if (System.getProperty("showLog") != null) org.robolectric.shadows.ShadowLog.stream = System.out;
        Field field = EventBus.class.getDeclaredField("defaultInstance");
        field.setAccessible(true);
        field.set(null, null);
    }

    /**
     * Runs the main looper until the condition holds, while the jobs work on their own threads.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("condition not met in time");
    }

    protected static void logIn(String uid) throws Exception {
        DB db = DBFactory.open(RuntimeEnvironment.getApplication());
        db.put("UUID", uid);
        db.putBoolean("LOGIN", true);
        db.close();
    }
}
