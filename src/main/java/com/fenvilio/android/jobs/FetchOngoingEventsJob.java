/*
 * Requests a fixed events listing from the server and stores the raw response text in SnappyDB
 * under the job id of a new FetchedOngoingEventsEvent. It then posts that event on a 2xx status,
 * or a network error otherwise. A failed database write also posts a network error. The retry hook
 * only logs before leaving the decision to the job queue's default.
 */
package com.fenvilio.android.jobs;

import android.util.Log;

import com.fenvilio.android.FenvilioApplication;
import com.fenvilio.android.events.FetchedOngoingEventsEvent;
import com.fenvilio.android.events.NetWorkErrorEvent;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;
import com.path.android.jobqueue.RetryConstraint;
import com.snappydb.DB;
import com.snappydb.DBFactory;
import com.snappydb.SnappydbException;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import de.greenrobot.event.EventBus;

public class FetchOngoingEventsJob extends Job {
    public FetchOngoingEventsJob() {
        super(new Params(Priority.LOW));
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        OkHttpClient client = FenvilioApplication.getInstance().getOkHttpClient();
        FenvilioApplication app = (FenvilioApplication) getApplicationContext();
        // The path segment "a" is fixed, so every instance requests the same URL.
        String url = app.getUrl()+"user/a/events";
        Request request = new Request.Builder()
                .url(url)
                .build();
        Response response = client.newCall(request).execute();
        String responseString = response.body().string();
        Log.d("OKHTTP in job", responseString);
        FetchedOngoingEventsEvent fetchedOngoingEventsEvent = new FetchedOngoingEventsEvent();
        String jid = fetchedOngoingEventsEvent.getJobId();
        try {
            DB snappyDB = DBFactory.open(getApplicationContext()); //create or open database
            snappyDB.put(jid, responseString);
            snappyDB.close();
        } catch (SnappydbException e) {
            EventBus.getDefault().post(new NetWorkErrorEvent());
            return;
        }
        Log.d("ShootActivity", response.toString());
        if (response.isSuccessful()) {
            EventBus.getDefault().post(fetchedOngoingEventsEvent);
        } else {
            EventBus.getDefault().post(new NetWorkErrorEvent());
        }
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        // Both counts are ints, so they are added before being joined to the string: runCount 1
        // with maxRunCount 20 logs "21" followed by the equals signs.
        Log.d("ShootActivity", runCount+maxRunCount +"===========================================================");
        // The retry decision itself is the job queue's default.
        return super.shouldReRunOnThrowable(throwable, runCount, maxRunCount);
    }

    @Override
    protected void onCancel() {

    }
}
