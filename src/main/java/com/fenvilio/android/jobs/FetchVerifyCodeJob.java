/*
 * Asks the server to send an SMS verification code to a phone number. The number is prefixed with
 * "+86", wrapped in a JSON object by Gson and POSTed to the sms endpoint. A 2xx status posts
 * FetchedVerifyCodeEvent, which carries no data, and any other status posts a network error.
 */
package com.fenvilio.android.jobs;

import com.fenvilio.android.FenvilioApplication;
import com.fenvilio.android.events.FetchedVerifyCodeEvent;
import com.fenvilio.android.events.NetWorkErrorEvent;
import com.fenvilio.android.jsons.FetchVerifyCodePostJson;
import com.google.gson.Gson;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import de.greenrobot.event.EventBus;

public class FetchVerifyCodeJob extends Job {
    public static final MediaType JSON
            = MediaType.parse("application/json; charset=utf-8");
    private String phoneNum;

    public FetchVerifyCodeJob(String phoneNum) {
        super(new Params(Priority.LOW));
        // The prefix is added once, at construction: "123" becomes "+86123", and an input that
        // already carries the prefix gets it twice.
        this.phoneNum = "+86" + phoneNum;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        // Do Job's work. Here, we're performing a network call.
        OkHttpClient client = FenvilioApplication.getInstance().getOkHttpClient();
        Gson gson = new Gson();
        FetchVerifyCodePostJson fetchVerifyCodePostJson = new FetchVerifyCodePostJson(phoneNum);
        // Gson serialises the request object's fields into the JSON body.
        String json = gson.toJson(fetchVerifyCodePostJson);
        RequestBody body = RequestBody.create(JSON, json);

        FenvilioApplication app = (FenvilioApplication) getApplicationContext();
        String url = app.getUrl() + "sms";
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();

        Response response = client.newCall(request).execute();
        if (response.isSuccessful()) {
            // Reading the body as a string consumes it and closes it. Its text is not passed on
            // with the event.
            String responseString = response.body().string();
            FetchedVerifyCodeEvent fetchedVerifyCodeEvent = new FetchedVerifyCodeEvent();
            EventBus.getDefault().post(fetchedVerifyCodeEvent);

        } else {
            // The failure branch does not read the body, so it is closed here to release the
            // connection.
            response.body().close();
            EventBus.getDefault().post(new NetWorkErrorEvent());
        }
    }

    @Override
    protected void onCancel() {

    }
}
