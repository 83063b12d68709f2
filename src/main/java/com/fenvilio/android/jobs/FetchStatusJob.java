/*
 * Reads the stored user id and requests that user's status for one event from the server. The raw
 * response text is stored in SnappyDB under the job id of a new FetchStatusEvent, and the event is
 * posted only on a 2xx status. A non-2xx status or a failed database write is only logged.
 */
package com.fenvilio.android.jobs;

import android.util.Log;

import com.fenvilio.android.FenvilioApplication;
import com.fenvilio.android.events.FetchStatusEvent;
import com.fenvilio.android.jsons.FetchStatusRequestJson;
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

public class FetchStatusJob extends Job {
    public static final MediaType JSON
            = MediaType.parse("application/json; charset=utf-8");
    private String eid;

    public FetchStatusJob(String eid) {
        super(new Params(Priority.LOW));
        this.eid = eid;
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
            // A missing "UUID" key leaves uid empty, which gives a URL of the form
            // base/user//event/<eid>/status.
            if (snappydb.exists("UUID")) uid = snappydb.get("UUID");
            snappydb.close();
        } catch (SnappydbException e) {
            // A stored id that cannot be read sends no request for an empty user.
            return;
        }
        OkHttpClient client = FenvilioApplication.getInstance().getOkHttpClient();
        Gson gson = new Gson();
        FetchStatusRequestJson fetchStatusRequestJson = new FetchStatusRequestJson(uid, eid);
        String json = gson.toJson(fetchStatusRequestJson);
        RequestBody body = RequestBody.create(JSON, json);

        FenvilioApplication app = (FenvilioApplication) getApplicationContext();
        // The URL has the form base/user/<uid>/event/<eid>/status.
        String url = app.getUrl() + "user/" + uid + "/event/" + eid + "/status";
        Request request = new Request.Builder()
                .url(url)
                .build();
        Response response = client.newCall(request).execute();
        // The text is read before the status check, so error responses are stored as well.
        String responseString = response.body().string();
        Log.d("视频播放界面的返回值", responseString);
        FetchStatusEvent fetchStatusEvent = new FetchStatusEvent();
        String jid = fetchStatusEvent.getJobId();
        try {
            DB snappyDB = DBFactory.open(getApplicationContext());
            // A failed write is logged, and no event is posted.
            snappyDB.put(jid, responseString);
            snappyDB.close();
        } catch (SnappydbException e) {
            Log.d("视频播放", "snappyDBError" + e);
            return;
        }
        // Unlike the other jobs, a non-2xx status posts no NetWorkErrorEvent here, only a log
        // line.
        if (response.isSuccessful()) {
            Log.d("视频播放", "hhhhhhhhhh");
            EventBus.getDefault().post(fetchStatusEvent);
        } else {
            Log.d("视频播放","xxxxxxxxxxxx");
        }

    }

    @Override
    protected void onCancel() {

    }
}
