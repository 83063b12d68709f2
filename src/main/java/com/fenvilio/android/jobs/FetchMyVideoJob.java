/*
 * Loads the current user's id from SnappyDB and requests that user's event list of one type from
 * the server. The raw response is stored in SnappyDB under the job id of a new
 * FetchedMyVideoEvent. The job then posts that event, or a network error if storing fails or the
 * HTTP status is not 2xx.
 */
package com.fenvilio.android.jobs;

import android.util.Log;

import com.fenvilio.android.FenvilioApplication;
import com.fenvilio.android.events.FetchedMyVideoEvent;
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

public class FetchMyVideoJob extends Job {
    /**
     * The constructor always overwrites this initial value with its argument.
     */
    private String type = "posted";

    public FetchMyVideoJob(String type) {
        super(new Params(Priority.LOW));
        // The type becomes the last path segment of the request URL.
        this.type = type;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        // Do Job's work. Here, we're performing a network call.
        String uid = "";
        try {
            DB snappydb = DBFactory.open(getApplicationContext()); //create or open database
            // The inner finally closes the database even when the read throws, before the outer
            // catch handles the failure.
            try {
                uid = snappydb.get("UUID");
            } finally {
                snappydb.close();
            }
        } catch (SnappydbException e) {
            // A missing key or a failed read sends no request and posts a network error.
            EventBus.getDefault().post(new NetWorkErrorEvent());
            return;
        }

        Log.d("开始请求我的视频", "很稳");
        OkHttpClient client = FenvilioApplication.getInstance().getOkHttpClient();
        Log.d("ShootActivity", "请求视频: " + uid);
        FenvilioApplication app = (FenvilioApplication) getApplicationContext();
        // The URL has the form base/user/<uid>/events/<type>, with uid taken from the stored
        // "UUID" key.
        String url = app.getUrl()+"user/" + uid + "/events/" + type;
        Request request = new Request.Builder()
                .url(url)
                .build();

        Response response = client.newCall(request).execute();
        // The body text is read in full before the status check, so an error response's text is
        // stored too.
        String responseString = response.body().string();
        Log.d("ShootActivity，返回值是", responseString);
        FetchedMyVideoEvent fetchedMyVideoEvent = new FetchedMyVideoEvent();
        String jid = fetchedMyVideoEvent.getJobId();
        // The database is opened again here because the first handle was closed right after the id
        // was read.
        try {
            DB snappyDB = DBFactory.open(getApplicationContext()); //create or open database
            snappyDB.put(jid, responseString);
            snappyDB.close();
        } catch (SnappydbException e) {
            EventBus.getDefault().post(new NetWorkErrorEvent());
            return;
        }

        // Only a 2xx status posts the result event. Otherwise a network error follows, even though
        // the text is already stored.
        if (response.isSuccessful()) {
            EventBus.getDefault().post(fetchedMyVideoEvent);
        } else {
            EventBus.getDefault().post(new NetWorkErrorEvent());
        }
    }

    @Override
    protected void onCancel() {

    }
}
