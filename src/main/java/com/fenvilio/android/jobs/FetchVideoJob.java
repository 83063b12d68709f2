/*
 * Runs on a job queue thread. It GETs a video list, stores the whole body in SnappyDB under the
 * job id of a new FetchedVideoEvent, and posts that event when the status is 2xx. The receiver
 * reads the body back by that key. A database failure or a non-2xx status posts NetWorkErrorEvent
 * instead, and an IOException from the call leaves onRun without any event.
 */
package com.fenvilio.android.jobs;

import android.util.Log;

import com.fenvilio.android.FenvilioApplication;
import com.fenvilio.android.events.FetchedVideoEvent;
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
 * Fetches an event's videos, or only those of user oid of the given type ("posted" or "voted"),
 * and passes the raw body to the receiver through the local database.
 */
public class FetchVideoJob extends Job {
    /**
     * Must not be null, because onRun calls equals on it. The empty string selects the event-wide
     * list.
     */
    private String type;
    private String eid;
    private String oid;

    public FetchVideoJob(String type, String eid, String oid) {
        super(new Params(Priority.LOW));
        this.type = type;
        this.eid = eid;
        this.oid = oid;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        OkHttpClient client = FenvilioApplication.getInstance().getOkHttpClient();
        FenvilioApplication app = (FenvilioApplication) getApplicationContext();
        // An empty type lists all of the event's videos; any other type lists the user's own.
        String url = app.getUrl() + "event/" + eid + "/videos";
        // oid is used only when type is non-empty. For example, eid "3" with type "" gives base +
        // "event/3/videos".
        if (!type.equals("")) {
            // For example, oid "7", eid "3" and type "voted" give base +
            // "user/7/event/3/videos/voted".
            url = app.getUrl() + "user/" + oid + "/event/" + eid + "/videos/" + type;
        }
        Request request = new Request.Builder()
                .url(url)
                .build();
        Response response = client.newCall(request).execute();
        String responseString = response.body().string();
        Log.d("视频列表返回值", responseString);
        FetchedVideoEvent fetchedVideoEvent = new FetchedVideoEvent();
        // This id is the database key the receiver reads back after getting the event.
        String jid = fetchedVideoEvent.getJobId();
        try {
            DB snappyDB = DBFactory.open(getApplicationContext());
            snappyDB.put(jid, responseString);
            snappyDB.close();
        } catch (SnappydbException e) {
            EventBus.getDefault().post(new NetWorkErrorEvent());
            return;
        }
        // isSuccessful() is true only for a 2xx status; the body stored above is kept whatever the
        // status.
        if (response.isSuccessful()) {
            EventBus.getDefault().post(fetchedVideoEvent);
        } else {
            EventBus.getDefault().post(new NetWorkErrorEvent());
        }
    }

    @Override
    protected void onCancel() {

    }
}
