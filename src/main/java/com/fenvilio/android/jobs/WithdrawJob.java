/*
 * Requests a withdrawal on the job queue. onRun POSTs a body holding uid to the withdraw route and
 * saves the reply text in SnappyDB, keyed by the job id of a new WithdrawEvent. Only then does it
 * post that event for a 2xx status, or NetWorkErrorEvent otherwise. A failing database write posts
 * NetWorkErrorEvent and returns before the status is looked at.
 */
package com.fenvilio.android.jobs;

import android.util.Log;

import com.fenvilio.android.FenvilioApplication;
import com.fenvilio.android.events.NetWorkErrorEvent;
import com.fenvilio.android.events.WithdrawEvent;
import com.fenvilio.android.jsons.PostWithdrawBodyJson;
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
 * Asks to withdraw user uid's prize money and passes the raw reply to the receiver through the
 * local database.
 */
public class WithdrawJob extends Job {
    public static final MediaType JSON
            = MediaType.parse("application/json; charset=utf-8");
    /**
     * Taken from the caller rather than read from the stored UUID, so the caller picks the
     * account.
     */
    private String uid;

    public WithdrawJob(String uid) {
        super(new Params(Priority.LOW));
        this.uid = uid;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        OkHttpClient client = FenvilioApplication.getInstance().getOkHttpClient();
        // The uid is the whole request body; the route itself carries no ids.
        String json = new Gson().toJson(new PostWithdrawBodyJson(uid));
        RequestBody body = RequestBody.create(JSON, json);
        FenvilioApplication app = (FenvilioApplication) getApplicationContext();
        String url = app.getUrl() + "withdraw";
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        Response response = client.newCall(request).execute();
        String responseString = response.body().string();
        Log.d("提现返回值", responseString);
        // Made before the status is known because its job id keys the stored reply, which is kept
        // even for an error status.
        WithdrawEvent withdrawEvent = new WithdrawEvent();
        String jid = withdrawEvent.getJobId();
        try {
            DB snappyDB = DBFactory.open(getApplicationContext());
            snappyDB.put(jid, responseString);
            snappyDB.close();
        } catch (SnappydbException e) {
            EventBus.getDefault().post(new NetWorkErrorEvent());
            return;
        }
        if (response.isSuccessful()) {
            EventBus.getDefault().post(withdrawEvent);
        } else {
            EventBus.getDefault().post(new NetWorkErrorEvent());
        }
    }

    @Override
    protected void onCancel() {

    }
}
