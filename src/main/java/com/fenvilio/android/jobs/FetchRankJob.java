/*
 * Runs on a job queue thread. It GETs "rank" under the server URL, stores the whole body in
 * SnappyDB under the job id of a new FetchedRankEvent, and posts that event when the status is
 * 2xx. Receivers get only the key and read the body back themselves. A database failure or any
 * other status posts NetWorkErrorEvent instead.
 */
package com.fenvilio.android.jobs;

import android.util.Log;

import com.fenvilio.android.FenvilioApplication;
import com.fenvilio.android.events.FetchedRankEvent;
import com.fenvilio.android.events.NetWorkErrorEvent;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;
import com.snappydb.DB;
import com.snappydb.DBFactory;
import com.snappydb.SnappydbException;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import de.greenrobot.event.EventBus;

/**
 * Fetches the sponsor ranking and passes the raw body to the receiver through the local database.
 */
public class FetchRankJob extends Job {
    public FetchRankJob() {
        // Queued at low priority; no other Params options are set.
        super(new Params(Priority.LOW));
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        OkHttpClient client = FenvilioApplication.getInstance().getOkHttpClient();
        FenvilioApplication app = (FenvilioApplication) getApplicationContext();
        String url = app.getUrl() + "rank";
        Request request = new Request.Builder()
                .url(url)
                .build();
        // execute() blocks this job thread. An IOException propagates out of onRun, so no
        // NetWorkErrorEvent is posted for it.
        Response response = client.newCall(request).execute();
        String responseString = response.body().string();
        Log.d("排行榜返回值", responseString);
        FetchedRankEvent fetchedRankEvent = new FetchedRankEvent();
        String jid = fetchedRankEvent.getJobId();
        try {
            DB snappyDB = DBFactory.open(getApplicationContext());
            // The body is stored even for a failed status; only the event that is posted decides
            // whether anyone reads it.
            snappyDB.put(jid, responseString);
            snappyDB.close();
        } catch (SnappydbException e) {
            EventBus.getDefault().post(new NetWorkErrorEvent());
            return;
        }
        // isSuccessful() is true only for a 2xx status code.
        if (response.isSuccessful()) {
            EventBus.getDefault().post(fetchedRankEvent);
        } else {
            EventBus.getDefault().post(new NetWorkErrorEvent());
        }
    }

    @Override
    protected void onCancel() {

    }
}
