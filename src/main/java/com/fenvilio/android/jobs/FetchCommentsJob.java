/*
 * Fetches the comments of one video from the server and stores the raw response text in SnappyDB
 * under the job id of a new FetchedCommentsEvent. It then posts either that event or a network
 * error, depending on the HTTP status. Subscribers read the stored text back using the event's id.
 */
package com.fenvilio.android.jobs;

import android.util.Log;

import com.fenvilio.android.FenvilioApplication;
import com.fenvilio.android.events.FetchedCommentsEvent;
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

public class FetchCommentsJob extends Job {
    private String vid;

    public FetchCommentsJob(String vid) {
        super(new Params(Priority.LOW));
        this.vid = vid;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        OkHttpClient client = FenvilioApplication.getInstance().getOkHttpClient();
        FenvilioApplication app = (FenvilioApplication) getApplicationContext();
        // The request path is the server base URL followed by video/<vid>/comments.
        String url = app.getUrl()+"video/" + vid + "/comments";
        Request request = new Request.Builder()
                .url(url)
                .build();

        Response response = client.newCall(request).execute();
        // The whole body is read before the status is checked. An error response's text is
        // therefore stored as well.
        String responseString = response.body().string();
        Log.d("弹幕请求成功，返回值是", responseString);
        FetchedCommentsEvent fetchedCommentsEvent = new FetchedCommentsEvent(vid);
        String jid = fetchedCommentsEvent.getJobId();

        // The response is stored under the event's job id for the receiver to read
        try {
            // Storage comes before the status check, so a database failure posts a network error
            // even when the HTTP call succeeded.
            DB snappyDB = DBFactory.open(getApplicationContext());
            snappyDB.put(jid, responseString);
            snappyDB.close();
        } catch (SnappydbException e) {
            EventBus.getDefault().post(new NetWorkErrorEvent());
            return;
        }
        // Only a 2xx status posts the event. Any other status posts NetWorkErrorEvent, although
        // the body has already been saved.
        if (response.isSuccessful()) {
            EventBus.getDefault().post(fetchedCommentsEvent);
        } else {
            EventBus.getDefault().post(new NetWorkErrorEvent());
        }
    }

    @Override
    protected void onCancel() {

    }
}
