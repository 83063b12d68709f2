package com.fenvilio.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.fenvilio.android.activities.VideoPlayerActivity;

import com.fenvilio.server.Server;
import com.snappydb.DB;
import com.snappydb.DBFactory;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.UUID;
import java.util.concurrent.Callable;

import de.greenrobot.event.EventBus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs each test against a fresh server stand-in on the port of the app's server_url setting,
 * with a fresh EventBus, so screens of earlier tests hear nothing.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static final String BASE = RuntimeEnvironment.getApplication().getString(R.string.server_url);
    protected static Server server;

    @Before
    public void startServerAndFreshEventBus() throws Exception {
        if (System.getProperty("showLog") != null) org.robolectric.shadows.ShadowLog.stream = System.out;
        startServer("/server-seed.json");
        Field field = EventBus.class.getDeclaredField("defaultInstance");
        field.setAccessible(true);
        field.set(null, null);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Restarts the server with the seed of the given class path resource.
     */
    protected static void startServer(String seed) {
        if (server != null) {
            server.stop();
        }
        int port = Uri.parse(BASE).getPort();
        server = Server.start(port, AppTestBase.class.getResourceAsStream(seed));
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

    /**
     * Makes a clip of the given length with Debian's ffmpeg.
     */
    protected static File makeClip(int seconds) throws Exception {
        File clip = File.createTempFile("clip", ".mp4");
        Process process = new ProcessBuilder("ffmpeg", "-y", "-f", "lavfi", "-i",
                "testsrc=duration=" + seconds + ":size=320x240:rate=10", "-pix_fmt", "yuv420p", clip.getPath())
                .redirectErrorStream(true).redirectOutput(new File("/dev/null")).start();
        assertEquals(0, process.waitFor());
        return clip;
    }

    /**
     * Posts a clip to event eid as user uid straight through the server's API; returns its vid.
     */
    protected static String postVideo(String eid, String uid) throws Exception {
        String token = get("upload/token").replaceAll(".*\"token\":\"([^\"]*)\".*", "$1");
        String key = UUID.randomUUID() + ".mp4";
        new OkHttpClient().newCall(new Request.Builder().url(BASE + "upload/" + key).header("Authorization", token)
                .put(RequestBody.create(MediaType.parse("video/mp4"), makeClip(2))).build()).execute().body().close();
        return post("event/" + eid + "/videos", "{\"key\":\"" + key + "\",\"oid\":\"" + uid + "\"}")
                .replaceAll(".*\"vid\":\"([^\"]*)\".*", "$1");
    }

    /**
     * GETs a route of the server's API; returns the body.
     */
    protected static String get(String path) throws Exception {
        return new OkHttpClient().newCall(new Request.Builder().url(BASE + path).build()).execute().body().string();
    }

    /**
     * POSTs a JSON body to a route of the server's API; returns the answer's body.
     */
    protected static String post(String path, String json) throws Exception {
        return new OkHttpClient().newCall(new Request.Builder().url(BASE + path)
                .post(RequestBody.create(MediaType.parse("application/json"), json)).build()).execute().body().string();
    }

    /**
     * The intent the event list opens event eid's videos with.
     */
    protected static Intent playerIntent(String eid) {
        return new Intent(RuntimeEnvironment.getApplication(), VideoPlayerActivity.class)
                .putExtra("eid", eid).putExtra("name", "event " + eid).putExtra("type", "");
    }

    /**
     * Checks that no dialog, such as a progress HUD, is left open.
     */
    protected static void assertNoSpinner() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) assertFalse("a progress HUD is left open", dialog.isShowing());
    }

    /**
     * Waits for the next activity that the given one starts.
     */
    protected static Intent nextStarted(Activity activity) throws Exception {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /**
     * Taps the button carrying the given text in the activity's window (an action sheet's too).
     */
    protected static void tap(Activity activity, String text) {
        shadowOf(Looper.getMainLooper()).idle();
        Button button = findButton(activity.getWindow().getDecorView(), text);
        if (button == null) throw new AssertionError("no button " + text);
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Button findButton(View view, String text) {
        if (view instanceof Button && text.contentEquals(((Button) view).getText())) return (Button) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = findButton(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
