/*
 * Runs on a job queue thread. It POSTs the comment as JSON to the video's comments path and stores
 * the raw reply in SnappyDB under the job id of a new PostCommentEvent. That event is posted only
 * for a 2xx status. A database failure or any other status posts NetWorkErrorEvent instead, and an
 * IOException from the call leaves onRun without any event.
 */
package com.fenvilio.android.jobs;

import android.util.Log;

import com.fenvilio.android.FenvilioApplication;
import com.fenvilio.android.events.NetWorkErrorEvent;
import com.fenvilio.android.events.PostCommentEvent;
import com.fenvilio.android.jsons.PostCommentBodyJson;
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
 * Posts a timed comment on video vid and passes the raw reply to the receiver through the local
 * database.
 */
public class PostCommentsJob extends Job {
    /**
     * The Content-Type sent with the comment body, declaring JSON in UTF-8.
     */
    public static final MediaType JSON
            = MediaType.parse("application/json; charset=utf-8");
    private PostCommentBodyJson comment;
    private String vid;

    public PostCommentsJob(PostCommentBodyJson comment, String vid) {
        super(new Params(Priority.LOW));
        this.comment = comment;
        this.vid = vid;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        OkHttpClient client = FenvilioApplication.getInstance().getOkHttpClient();
        // The field names of PostCommentBodyJson become the JSON keys of the request body.
        String json = new Gson().toJson(comment);
        RequestBody body = RequestBody.create(JSON, json);
        FenvilioApplication app = (FenvilioApplication) getApplicationContext();
        // For example, vid "42" gives base + "video/42/comments".
        String url = app.getUrl() + "video/" + vid + "/comments";
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        // execute() blocks this job thread until the reply arrives, so the job must not run on the
        // main thread.
        Response response = client.newCall(request).execute();
        String responseString = response.body().string();
        Log.d("发送弹幕返回值", responseString);
        PostCommentEvent postCommentEvent = new PostCommentEvent();
        String jid = postCommentEvent.getJobId();
        try {
            DB snappyDB = DBFactory.open(getApplicationContext());
            // The reply is stored before the status is checked, so it is kept even when the post
            // fails.
            snappyDB.put(jid, responseString);
            snappyDB.close();
        } catch (SnappydbException e) {
            EventBus.getDefault().post(new NetWorkErrorEvent());
            return;
        }
        // isSuccessful() is true only for a 2xx status code.
        if (response.isSuccessful()) {
            EventBus.getDefault().post(postCommentEvent);
        } else {
            EventBus.getDefault().post(new NetWorkErrorEvent());
        }
    }

    @Override
    protected void onCancel() {

    }
}
