/*
 * Fetches one user's profile from the server while a SnappyDB handle stays open around the whole
 * request. On a 2xx status the raw text is stored under the job id of a new FetchedProfileEvent,
 * and that event is posted. Any other status closes the body and posts a network error. A database
 * failure is only logged, with no event posted.
 */
package com.fenvilio.android.jobs;

import android.util.Log;

import com.fenvilio.android.FenvilioApplication;
import com.fenvilio.android.events.FetchedProfileEvent;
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

public class FetchProfileJob extends Job {
    private String uid;

    public FetchProfileJob(String uid) {
        super(new Params(Priority.LOW));
        this.uid = uid;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        try {
            // The database opens before the network call, so a failure to open prevents the
            // request from being sent at all.
            DB snappyDB = DBFactory.open(getApplicationContext()); //create or open database
            try {
                OkHttpClient client = FenvilioApplication.getInstance().getOkHttpClient();
                FenvilioApplication app = (FenvilioApplication) getApplicationContext();
                String url = app.getUrl() + "user/" + uid + "/profile";
                Log.d("登录界面,uid", uid);
                Request request = new Request.Builder()
                        .url(url)
                        .build();
                Response response = client.newCall(request).execute();
                // Only a successful response is read and stored. An error response never reaches
                // the database.
                if (response.isSuccessful()) {
                    String responseString = response.body().string();
                    Log.d("登录界面,成功", responseString);
                    FetchedProfileEvent fetchedProfileEvent = new FetchedProfileEvent();
                    String jid = fetchedProfileEvent.getJobId();
                    // If this write throws, the event on the next line is skipped, and the outer
                    // catch only logs the failure.
                    snappyDB.put(jid, responseString);
                    EventBus.getDefault().post(fetchedProfileEvent);
                } else {
                    // Closing the unread body releases the connection, because no other path
                    // consumes it.
                    response.body().close();
                    EventBus.getDefault().post(new NetWorkErrorEvent());
                }
            } finally {
                // The finally closes the handle on success, on an error status and when the call
                // throws.
                snappyDB.close();
            }
        } catch (SnappydbException e) {
            Log.d("登录界面snappy出错了?", e.toString());
        }
    }

    @Override
    protected void onCancel() {

    }
}
