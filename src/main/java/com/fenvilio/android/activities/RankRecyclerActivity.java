/*
 * Shows a ranking list. onCreate subscribes to the default EventBus, queues a FetchRankJob and
 * leaves a progress bar visible. A FetchedRankEvent then makes the activity read the stored
 * response from SnappyDB under the event's job id, parse it with the application's Gson and hand
 * the sponsors to a RankListAdapter. A NetWorkErrorEvent only hides the bar and shows a toast. The
 * subscription is dropped in onDestroy.
 */
package com.fenvilio.android.activities;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.fenvilio.android.Adapters.RankListAdapter;
import com.fenvilio.android.FenvilioApplication;
import com.fenvilio.android.R;
import com.fenvilio.android.events.FetchedRankEvent;
import com.fenvilio.android.events.NetWorkErrorEvent;
import com.fenvilio.android.jobs.FetchRankJob;
import com.fenvilio.android.jsons.RankResponseJson;
import com.fenvilio.android.jsons.RankResponseSponsor;
import com.google.gson.Gson;
import com.path.android.jobqueue.JobManager;
import com.snappydb.DB;
import com.snappydb.DBFactory;
import com.snappydb.SnappydbException;

import de.greenrobot.event.EventBus;

import java.util.List;

public class RankRecyclerActivity extends AppCompatActivity {
    private Handler mHandler = new Handler();
    private JobManager jobManager;
    private RecyclerView richmanList;
    private ImageView backImage;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rank_recycler);
        jobManager = FenvilioApplication.getInstance().getJobManager();
        // Registering before the job is queued means any event posted after the job finishes finds
        // this activity already subscribed.
        EventBus.getDefault().register(this);
        jobManager.addJob(new FetchRankJob());

        progressBar = (ProgressBar)findViewById(R.id.rankProgress);
    }

    /**
     * Runs on the UI thread because of the onEventMainThread naming that this EventBus uses. The
     * database is opened for each event and closed in the finally block.
     */
    public void onEventMainThread(FetchedRankEvent fetchedRankEvent) {
        DB snappydb = null;
        try {
            snappydb = DBFactory.open(getApplication().getApplicationContext());
            // The event's random job id is the key, so this reads only the response stored for
            // that job.
            String response = snappydb.get(fetchedRankEvent.getJobId());
            Gson gson = FenvilioApplication.getInstance().getGson();
            RankResponseJson rankResponseJson = gson.fromJson(response, RankResponseJson.class);
            List<RankResponseSponsor> rankResponseSponsorList = rankResponseJson.getSponsors();

            // The bar is hidden only after parsing gets this far; a failure goes through the catch
            // instead.
            progressBar.setVisibility(View.INVISIBLE);

            richmanList = (RecyclerView) findViewById(R.id.rank_recyclerview);
            richmanList.setLayoutManager(new LinearLayoutManager(this));
            // Each event builds a new adapter and replaces any earlier one on the list.
            RankListAdapter rankListAdapter = new RankListAdapter(this, rankResponseSponsorList);
            richmanList.setAdapter(rankListAdapter);
        } catch (SnappydbException snappyDbException) {
            // A response that can't be read ends the wait as a network error does.
            onEventMainThread(new NetWorkErrorEvent());
        } finally {
            try {
                // A failure to close is swallowed so it cannot replace the outcome above.
                if (snappydb != null) snappydb.close();
            } catch (SnappydbException e) {
            }
        }
    }

    /**
     * Reached both from the EventBus and directly from the catch in the handler above.
     */
    public void onEventMainThread(NetWorkErrorEvent netWorkErrorEvent) {
        progressBar.setVisibility(View.INVISIBLE);
        Toast.makeText(getApplicationContext(), "网络错误", Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    public void back(View view) {
        // Takes a View so it can act as a layout click handler; it falls back to the default back
        // behaviour.
        super.onBackPressed();
    }
}
