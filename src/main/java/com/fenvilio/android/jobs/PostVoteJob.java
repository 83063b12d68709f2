/*
 * Sends a vote on the job queue. onRun POSTs a body holding oid to event/<eid>/video/<vid>/vote
 * and stores the raw reply in SnappyDB under the job id of a new PostVoteEvent. It then posts that
 * event on a 2xx status, or NetWorkErrorEvent otherwise. The reply is stored before the status is
 * checked, so an error reply is saved too. A storage failure posts NetWorkErrorEvent and skips the
 * status check.
 */
package com.fenvilio.android.jobs;

import android.util.Log;

import com.fenvilio.android.FenvilioApplication;
import com.fenvilio.android.events.NetWorkErrorEvent;
import com.fenvilio.android.events.PostVoteEvent;
import com.fenvilio.android.jsons.PostVoteBodyJson;
import com.google.gson.Gson;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;
import com.snappydb.DB;
import com.snappydb.DBFactory;
import com.snappydb.SnappydbException;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import de.greenrobot.event.EventBus;

/**
 * Votes for video vid of event eid as user oid; the answering event carries vid.
 */
public class PostVoteJob extends Job {
    public static final MediaType JSON
            = MediaType.parse("application/json; charset=utf-8");
    private String eid;
    private String vid;
    private String oid;

    public PostVoteJob(String eid, String vid, String oid) {
        super(new Params(Priority.LOW));
        this.eid = eid;
        this.vid = vid;
        this.oid = oid;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        OkHttpClient client = FenvilioApplication.getInstance().getOkHttpClient();
        // Only oid travels in the body; eid and vid go into the path, so eid "7" and vid "42" give
        // <base>event/7/video/42/vote.
        String json = new Gson().toJson(new PostVoteBodyJson(oid));
        RequestBody body = RequestBody.create(JSON, json);
        FenvilioApplication app = (FenvilioApplication) getApplicationContext();
        String url = app.getUrl() + "event/" + eid + "/video/" + vid + "/vote";
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        Response response = client.newCall(request).execute();
        String responseString = response.body().string();
        Log.d("like", responseString);
        // Created before the status is known because its job id is the storage key.
        PostVoteEvent postVoteEvent = new PostVoteEvent(vid);
        String jid = postVoteEvent.getJobId();
        try {
            DB snappyDB = DBFactory.open(getApplicationContext());
            snappyDB.put(jid, responseString);
            snappyDB.close();
        } catch (SnappydbException e) {
            EventBus.getDefault().post(new NetWorkErrorEvent());
            return;
        }
        // Posting happens only after the reply is stored, so a subscriber can read it with the
        // event's job id.
        if (response.isSuccessful()) {
            EventBus.getDefault().post(postVoteEvent);
        } else {
            EventBus.getDefault().post(new NetWorkErrorEvent());
        }
    }

    @Override
    protected void onCancel() {

    }
}
