/*
 * Runs the app's event list against a local server stub, started from server-seed.json on the port
 * taken from the app's URL. The main looper is driven by hand, first until the list appears and
 * then for about a second more. The listed events are read from the activity by reflection. The
 * visible texts are printed and the window is saved as a PNG under target/start. The server is
 * stopped in the finally block whatever happens.
 */
package com.fenvilio.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenvilio.android.activities.EventListActivity;
import com.fenvilio.android.jsons.ListEventsResponseEvent;
import com.fenvilio.server.Server;
import com.lsjwzh.widget.recyclerviewpager.RecyclerViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (the host's part, not a test): starts the server stand-in where the app's server_url
 * setting points, opens EventListActivity under Robolectric against it, waits until the event
 * list shows, prints the texts on the screen and writes a screenshot. Run: mvn test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

    @Test
    public void start() throws Exception {
        FenvilioApplication app = (FenvilioApplication) org.robolectric.RuntimeEnvironment.getApplication();
        // Taking the port from app.getUrl() makes the app's requests reach this server.
        Server server = Server.start(Uri.parse(app.getUrl()).getPort(), Start.class.getResourceAsStream("/server-seed.json"));
        try {
            EventListActivity activity = Robolectric.buildActivity(EventListActivity.class).setup().get();
            RelativeLayout listView = (RelativeLayout) activity.findViewById(R.id.listView);
            // The wait is bounded at 30 seconds of wall time. If the pager never shows, the code
            // goes on and prints whatever is on screen.
            long end = System.currentTimeMillis() + 30000;
            while (!(listView.getChildAt(0) instanceof RecyclerViewPager) && System.currentTimeMillis() < end) {
                // Each pass runs queued main-looper tasks, and the sleep gives the network threads
                // real time to answer.
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            // Lets Picasso bring the posters in and the countdowns tick.
            for (int i = 0; i < 50; i++) {
                // Fifty passes of 20 ms give about one second of both looper time and wall time.
                shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS);
                Thread.sleep(20);
            }
            // events is private to EventListActivity, so it is read by reflection and cast without
            // a check.
            Field field = EventListActivity.class.getDeclaredField("events");
            field.setAccessible(true);
            System.out.println("Events listed:");
            for (ListEventsResponseEvent event : (List<ListEventsResponseEvent>) field.get(activity)) {
                System.out.println("  " + event.getDescription() + " (prize " + event.getMoney() + ", ends "
                        + new java.util.Date(event.getEnd() * 1000L) + ")");
            }
            View decorView = activity.getWindow().getDecorView();
            System.out.println("Texts on the screen:");
            printTexts(decorView);
            // The bitmap takes the decor view's size, so it covers the whole window laid out for
            // the @Config screen.
            Bitmap bitmap = Bitmap.createBitmap(decorView.getWidth(), decorView.getHeight(), Bitmap.Config.ARGB_8888);
            decorView.draw(new Canvas(bitmap));
            File file = new File("target/start/event-list.png").getAbsoluteFile();
            file.getParentFile().mkdirs();
            FileOutputStream out = new FileOutputStream(file);
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            System.out.println("Screenshot: " + file);
        } finally {
            server.stop();
        }
    }

    /**
     * Walks the tree depth first. A view that is not VISIBLE is skipped along with all its
     * children, and only non-empty TextView texts are printed.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
