/*
 * Signs a user in on the job queue, or attaches WeChat to the account that is already signed in.
 * onRun first reads the LOGIN flag and the UUID from SnappyDB. A WeChat code with LOGIN true is
 * POSTed to user/<uid>/wechat; every other case POSTs a login body to users. A successful login
 * writes the raw reply, the returned uid and LOGIN = true before PostedUsersEvent goes out. Each
 * path that returns normally ends with exactly one EventBus post.
 */
package com.fenvilio.android.jobs;

import android.util.Log;

import com.fenvilio.android.FenvilioApplication;
import com.fenvilio.android.events.BindingSuccedEvent;
import com.fenvilio.android.events.NetWorkErrorEvent;
import com.fenvilio.android.events.PostUsersVerifyCodeErrorEvent;
import com.fenvilio.android.events.PostedUsersEvent;
import com.fenvilio.android.jsons.BindingWeChatPostBodyJson;
import com.fenvilio.android.jsons.PostUsersBodyJson;
import com.fenvilio.android.jsons.PostUsersResponseJson;
import com.fenvilio.android.jsons.SingleErrorResponseJson;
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
 * Logs in with a WeChat authorization code or a phone number and SMS code, storing the user id
 * as "UUID" and "LOGIN" = true. A WeChat code while logged in binds WeChat to the user instead.
 */
public class PostUsersJob extends Job {
    public static final MediaType JSON
            = MediaType.parse("application/json; charset=utf-8");
    /**
     * Either "wechat" or "phone", fixed by the constructor used; onRun branches on it.
     */
    private String type;
    private String code;
    private String phone;

    public PostUsersJob(String code) {
        super(new Params(Priority.LOW));
        this.type = "wechat";
        this.code = code;
    }

    /**
     * Takes the number without a country code: onRun prefixes "+86", so "5551234" is sent as
     * "+865551234".
     */
    public PostUsersJob(String phone, String smscode) {
        super(new Params(Priority.LOW));
        this.type = "phone";
        this.phone = phone;
        this.code = smscode;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        // These stay false and empty when a key is missing or the database throws, which sends the
        // job down the login path.
        Boolean loggedIn = false;
        String uid = "";
        try {
            DB snappydb = DBFactory.open(getApplicationContext());
            if (snappydb.exists("LOGIN")) {
                loggedIn = snappydb.getBoolean("LOGIN");
            }
            if (snappydb.exists("UUID")) uid = snappydb.get("UUID");
            snappydb.close();
        } catch (SnappydbException e) {

        }
        OkHttpClient client = FenvilioApplication.getInstance().getOkHttpClient();
        Gson gson = FenvilioApplication.getInstance().getGson();
        FenvilioApplication app = (FenvilioApplication) getApplicationContext();

        // Binding needs both a WeChat code and a stored LOGIN of true; a phone login always goes
        // to users.
        if (type.equals("wechat") && loggedIn) {
            // Binding WeChat to the logged-in user.
            RequestBody body = RequestBody.create(JSON, gson.toJson(new BindingWeChatPostBodyJson(code)));
            Request request = new Request.Builder()
                    .url(app.getUrl() + "user/" + uid + "/wechat")
                    .post(body)
                    .build();
            Response response = client.newCall(request).execute();
            String responseString = response.body().string();
            Log.d("绑定微信返回值", responseString);
            // Success needs a 2xx status and an error field of 0; anything else posts
            // NetWorkErrorEvent.
            if (response.isSuccessful() && gson.fromJson(responseString, SingleErrorResponseJson.class).getError() == 0) {
                EventBus.getDefault().post(new BindingSuccedEvent());
            } else {
                EventBus.getDefault().post(new NetWorkErrorEvent());
            }
            return;
        }

        PostUsersBodyJson postUsersBodyJson;
        if (type.equals("wechat")) {
            postUsersBodyJson = new PostUsersBodyJson("wechat", code, "", "");
        } else {
            postUsersBodyJson = new PostUsersBodyJson("phone", "+86" + phone, "", "", code);
        }
        RequestBody body = RequestBody.create(JSON, gson.toJson(postUsersBodyJson));
        Request request = new Request.Builder()
                .url(app.getUrl() + "users")
                .post(body)
                .build();
        Response response = client.newCall(request).execute();
        String responseString = response.body().string();
        Log.d("登录返回值", responseString);
        // Built before the outcome is known because its job id is the key the raw reply is stored
        // under.
        PostedUsersEvent postedUsersEvent = new PostedUsersEvent(type, false);
        if (!response.isSuccessful()) {
            EventBus.getDefault().post(new NetWorkErrorEvent());
            return;
        }
        PostUsersResponseJson json = gson.fromJson(responseString, PostUsersResponseJson.class);
        // Only error 1 means a bad verify code; a missing error field or any other value falls
        // through to storing the login.
        if (json.getError() != null && json.getError() == 1) {
            EventBus.getDefault().post(new PostUsersVerifyCodeErrorEvent());
            return;
        }
        // If any put throws, the later ones are skipped and NetWorkErrorEvent goes out instead of
        // PostedUsersEvent.
        try {
            DB snappyDB = DBFactory.open(getApplicationContext());
            snappyDB.put(postedUsersEvent.getJobId(), responseString);
            snappyDB.put("UUID", json.getUid());
            snappyDB.putBoolean("LOGIN", true);
            snappyDB.close();
        } catch (SnappydbException e) {
            EventBus.getDefault().post(new NetWorkErrorEvent());
            return;
        }
        // Posted only after the writes, so a subscriber that reads UUID or LOGIN sees the new
        // values.
        EventBus.getDefault().post(postedUsersEvent);
    }

    @Override
    protected void onCancel() {

    }
}
