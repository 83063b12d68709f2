/*
 * Shares a video's text on the job queue. onRun GETs event/<eid>/video/<vid>/share, reads the say
 * field of the reply, and hands the sharing to the activity's UI thread. A non-2xx status posts
 * NetWorkErrorEvent and nothing is shared; a successful share posts no event. The WeChat path
 * builds a text message and sends it through the WeChat SDK, with the channel choosing the scene.
 */
package com.fenvilio.android.jobs;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.fenvilio.android.FenvilioApplication;
import com.fenvilio.android.events.NetWorkErrorEvent;
import com.fenvilio.android.jsons.FetchShareSayJson;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXTextObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import de.greenrobot.event.EventBus;

/**
 * Fetches the share text of video vid and shares it: "wechat" to a WeChat chat, "feeds" to the
 * WeChat timeline, "weibo" through the system share sheet.
 */
public class ShareJob extends Job {
    private static final String WXAPP_ID = "YOUR_WX_APP_ID";
    private String vid;
    private String eid;
    private String channel;
    /**
     * Held for the job's lifetime; it supplies the UI thread, starts the chooser and is the
     * context for the WeChat API.
     */
    private Activity activity;

    public ShareJob(String vid, String eid, String channel, Activity activity) {
        super(new Params(Priority.LOW));
        this.vid = vid;
        this.eid = eid;
        this.channel = channel;
        this.activity = activity;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        OkHttpClient client = FenvilioApplication.getInstance().getOkHttpClient();
        FenvilioApplication app = (FenvilioApplication) getApplicationContext();
        String url = app.getUrl() + "event/" + eid + "/video/" + vid + "/share";
        // No method is set, so the builder sends a GET.
        Request request = new Request.Builder()
                .url(url)
                .build();
        Response response = client.newCall(request).execute();
        String responseString = response.body().string();
        Log.d("分享返回值", responseString);
        if (!response.isSuccessful()) {
            EventBus.getDefault().post(new NetWorkErrorEvent());
            return;
        }
        // Final so the anonymous Runnable below can capture it.
        final String say = FenvilioApplication.getInstance().getGson().fromJson(responseString, FetchShareSayJson.class).getSay();
        // onRun runs on a job-queue thread, so starting an activity and calling the WeChat SDK are
        // moved to the UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (channel.equals("weibo")) {
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, say);
                    activity.startActivity(Intent.createChooser(intent, "分享到"));
                } else {
                    IWXAPI api = WXAPIFactory.createWXAPI(activity, WXAPP_ID, true);
                    api.registerApp(WXAPP_ID);
                    WXTextObject textObject = new WXTextObject();
                    textObject.text = say;
                    WXMediaMessage message = new WXMediaMessage();
                    message.mediaObject = textObject;
                    message.description = say;
                    SendMessageToWX.Req req = new SendMessageToWX.Req();
                    // The current time in milliseconds gives a distinct transaction id to each
                    // share made in a different millisecond.
                    req.transaction = String.valueOf(System.currentTimeMillis());
                    req.message = message;
                    // Only "feeds" selects the timeline; "wechat" and any other value except
                    // "weibo" end up in a chat.
                    req.scene = channel.equals("feeds") ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
                    api.sendReq(req);
                }
            }
        });
    }

    @Override
    protected void onCancel() {

    }
}
