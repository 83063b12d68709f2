/*
 * Checks EventListActivity under Robolectric, reading views straight from the built activity. The
 * first test waits for the list layout's first child to become a RecyclerViewPager, then checks
 * its item count, the poster drawable and the countdown's hour label. The second calls startServer
 * with a different seed file before the first start and again before a restart, so the no-event
 * image shows first and hides once events are listed. Each condition that depends on loading is
 * handed to waitFor rather than asserted at once.
 */
package com.fenvilio.android.activities;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenvilio.android.AppTestBase;
import com.fenvilio.android.R;
import com.lsjwzh.widget.recyclerviewpager.RecyclerViewPager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class EventListActivityTest extends AppTestBase {

    @Test
    public void showsTheRunningEventsWithPosterAndCountdown() throws Exception {
        final EventListActivity activity = Robolectric.buildActivity(EventListActivity.class).setup().get();
        final RelativeLayout listView = (RelativeLayout) activity.findViewById(R.id.listView);
        // The pager is looked for as listView's first child, so the cast on the following line
        // holds only once this condition has passed.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return listView.getChildAt(0) instanceof RecyclerViewPager;
            }
        });
        RecyclerViewPager pager = (RecyclerViewPager) listView.getChildAt(0);
        // Two is the number of items the server's data yields here, and with events listed the
        // no-event image must be invisible.
        assertEquals(2, pager.getAdapter().getItemCount());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.eventListNoEventImageView).getVisibility());
        View row = pager.getLayoutManager().findViewByPosition(0);
        assertNotNull(((android.widget.ImageView) row.findViewById(R.id.id_num)).getDrawable());
        // The countdown of the first event, which ends in a day, shows 23 or 24 hours.
        org.robolectric.shadows.ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        String hours = ((TextView) row.findViewById(R.id.eventListTimeHourLabel)).getText().toString();
        // Either value passes because time spent before the label is read may take the countdown
        // below a full day; the text itself is the failure message.
        assertTrue(hours, hours.equals("23") || hours.equals("24"));
    }

    /** The empty image gives way to events that start running. */
    @Test
    public void showsTheEmptyImageOnlyWhileNoEventRuns() throws Exception {
        startServer("/ended-seed.json");
        ActivityController<EventListActivity> controller = Robolectric.buildActivity(EventListActivity.class).setup();
        final View nothing = controller.get().findViewById(R.id.eventListNoEventImageView);
        waitFor(() -> nothing.getVisibility() == View.VISIBLE);

        startServer("/server-seed.json");
        // Cycling the same controller through pause, stop, restart and resume makes the activity
        // load again against the new seed, while the image view found earlier stays the one
        // checked.
        controller.pause().stop().restart().resume();
        final RelativeLayout listView = (RelativeLayout) controller.get().findViewById(R.id.listView);
        waitFor(() -> listView.getChildAt(0) instanceof RecyclerViewPager);
        assertEquals(View.INVISIBLE, nothing.getVisibility());
    }
}
