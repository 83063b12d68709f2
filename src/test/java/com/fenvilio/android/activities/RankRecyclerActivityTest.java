/*
 * Checks RankRecyclerActivity under Robolectric with native graphics, so decoded avatar bitmaps
 * hold real pixels. One test checks three rows in order, their round avatars, that a reused holder
 * loses the top row's styling, and that destroying the activity unregisters it from the default
 * EventBus. The other puts a server that answers 500 on the app's port and checks that the
 * progress view hides and a toast appears.
 */
package com.fenvilio.android.activities;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvilio.android.AppTestBase;
import com.fenvilio.android.R;
import com.sun.net.httpserver.HttpServer;

import de.greenrobot.event.EventBus;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RankRecyclerActivityTest extends AppTestBase {

    @Test
    public void listsTheSponsorsHighestFirstWithRoundAvatars() throws Exception {
        ActivityController<RankRecyclerActivity> controller = Robolectric.buildActivity(RankRecyclerActivity.class).setup();
        RankRecyclerActivity rank = controller.get();
        RecyclerView list = (RecyclerView) rank.findViewById(R.id.rank_recyclerview);
        waitFor(() -> list.getChildCount() == 3);
        assertEquals(View.INVISIBLE, rank.findViewById(R.id.rankProgress).getVisibility());
        String[] names = {"Green Kitchen", "Stride Sports", "Lumen Cameras"};
        for (int i = 0; i < names.length; i++) {
            View row = list.getChildAt(i);
            assertEquals(names[i], ((TextView) row.findViewById(R.id.rankItemName)).getText().toString());
            ImageView avatar = (ImageView) row.findViewById(R.id.rankItemAvatar);
            // Picasso hands its results over in timed batches: the clock has to move on.
            waitFor(() -> {
                // idleMainLooper with a duration advances the clock as well as running due tasks,
                // which a plain idle would not; each poll moves it by 20 ms.
                ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
                return avatar.getDrawable() != null;
            });
            Bitmap bitmap = ((BitmapDrawable) avatar.getDrawable()).getBitmap();
            // A transparent corner pixel shows the avatar was cropped round, while the centre
            // pixel keeps an exact opaque colour.
            assertEquals(0, Color.alpha(bitmap.getPixel(0, 0)));
            assertEquals(0xFF40A060, bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2));
        }
        // A holder that showed the top entry, reused for another row, loses its top styling.
        RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, 0);
        list.getAdapter().bindViewHolder(holder, 0);
        list.getAdapter().bindViewHolder(holder, 1);
        // Rows other than the top one have the yellow back image at 0.3 alpha and white name text,
        // so binding must reset both.
        assertEquals(0.3f, holder.itemView.findViewById(R.id.rankItemBackYellowImage).getAlpha(), 0.001f);
        assertEquals(Color.WHITE, ((TextView) holder.itemView.findViewById(R.id.rankItemName)).getCurrentTextColor());
        controller.destroy();
        assertFalse(EventBus.getDefault().isRegistered(rank));
    }

    @Test
    public void aServerErrorHidesTheSpinnerAndShowsTheToast() throws Exception {
        // The shared server is stopped so its port is free for one that answers every request with
        // 500 and, given -1 as the length, no body.
        server.stop();
        // The port comes from the server_url resource, so the app's requests reach the failing
        // server without any other change.
        int port = Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.server_url)).getPort();
        HttpServer failing = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        failing.createContext("/", exchange -> {
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        failing.start();
        try {
            RankRecyclerActivity rank = Robolectric.buildActivity(RankRecyclerActivity.class).setup().get();
            View spinner = rank.findViewById(R.id.rankProgress);
            waitFor(() -> spinner.getVisibility() == View.INVISIBLE);
            assertEquals("网络错误", ShadowToast.getTextOfLatestToast());
        } finally {
            // Stopped in finally so the port is released even when an assertion fails.
            failing.stop(0);
        }
    }
}
