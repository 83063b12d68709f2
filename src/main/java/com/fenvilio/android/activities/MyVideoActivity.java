/*
 * Queues a FetchMyVideoJob for the type given in the intent and waits for its FetchedMyVideoEvent.
 * The job leaves the raw server reply in the local SnappyDB under the event's job id. The handler
 * reads the reply back by that key, parses it with Gson into FetchMyVideoResponseJson and hands
 * its events to MyVideoAdapter together with the type.
 */
package com.fenvilio.android.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.fenvilio.android.Adapters.MyVideoAdapter;
import com.fenvilio.android.FenvilioApplication;
import com.fenvilio.android.R;
import com.fenvilio.android.events.FetchedMyVideoEvent;
import com.fenvilio.android.jobs.FetchMyVideoJob;
import com.fenvilio.android.jsons.FetchMyVideoResponseJson;
import com.google.gson.Gson;
import com.snappydb.DB;
import com.snappydb.DBFactory;
import com.snappydb.SnappydbException;

import de.greenrobot.event.EventBus;

/**
 * Lists the events of the user's videos of the "type" extra ("posted" or "voted").
 */
public class MyVideoActivity extends AppCompatActivity {
    private String type;
    private RecyclerView myVideoList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_video);
        type = getIntent().getStringExtra("type");
        myVideoList = (RecyclerView) findViewById(R.id.myVideoRecyclerView);
        // Registered before the job is queued, so the result event cannot be missed.
        EventBus.getDefault().register(this);
        FenvilioApplication.getInstance().getJobManager().addJob(new FetchMyVideoJob(type));
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    public void onEventMainThread(FetchedMyVideoEvent event) {
        try {
            DB snappydb = DBFactory.open(getApplication().getApplicationContext());
            // The event carries only a key. The reply body is read from the database under that
            // job id.
            String response = snappydb.get(event.getJobId());
            Gson gson = FenvilioApplication.getInstance().getGson();
            FetchMyVideoResponseJson json = gson.fromJson(response, FetchMyVideoResponseJson.class);
            // The layout manager and the adapter are set only when a result arrives, so the list
            // stays empty until then.
            myVideoList.setLayoutManager(new LinearLayoutManager(this));
            myVideoList.setAdapter(new MyVideoAdapter(this, json.getEvents(), type));
            snappydb.close();
        } catch (SnappydbException e) {
        }
    }
}
