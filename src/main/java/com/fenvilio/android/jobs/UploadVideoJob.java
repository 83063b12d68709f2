/*
 * Uploads a local video and attaches it to an event in three requests: GET upload/token, PUT the
 * file to upload/<key> with the token in Authorization, then POST the key and the stored uid to
 * event/<eid>/videos. Each step runs only after the previous one got a 2xx status; otherwise
 * NetWorkErrorEvent is posted and the job stops. The streaming request body posts progress while
 * OkHttp writes the file, and UploadedVideoEvent is posted only after full success.
 */
package com.fenvilio.android.jobs;

import android.util.Log;

import com.fenvilio.android.FenvilioApplication;
import com.fenvilio.android.events.NetWorkErrorEvent;
import com.fenvilio.android.events.UploadedVideoEvent;
import com.fenvilio.android.events.UploadingVideoProgressEvent;
import com.fenvilio.android.jsons.FetchUploadTokenJson;
import com.fenvilio.android.jsons.PostVideoBodyJson;
import com.fenvilio.android.jsons.PostVideoResponseJson;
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

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

import okio.BufferedSink;

/**
 * Uploads the video at path for event eid: fetches an upload token, puts the file under a new
 * key while posting its progress in percent, then posts the video to the event.
 */
public class UploadVideoJob extends Job {
    public static final MediaType JSON
            = MediaType.parse("application/json; charset=utf-8");
    public static final MediaType MP4 = MediaType.parse("video/mp4");
    /**
     * Read only in onRun, so the file must still exist when the job runs.
     */
    private String path;
    private String eid;

    public UploadVideoJob(String path, String eid) {
        super(new Params(Priority.LOW));
        this.path = path;
        this.eid = eid;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        // Stays empty when no UUID is stored or the database throws, and is then sent as is in the
        // final body.
        String uid = "";
        try {
            DB snappydb = DBFactory.open(getApplicationContext());
            if (snappydb.exists("UUID")) uid = snappydb.get("UUID");
            snappydb.close();
        } catch (SnappydbException e) {

        }
        OkHttpClient client = FenvilioApplication.getInstance().getOkHttpClient();
        Gson gson = FenvilioApplication.getInstance().getGson();
        FenvilioApplication app = (FenvilioApplication) getApplicationContext();

        Response tokenResponse = client.newCall(new Request.Builder()
                .url(app.getUrl() + "upload/token")
                .build()).execute();
        if (!tokenResponse.isSuccessful()) {
            // The unread body is closed before returning to release the connection.
            tokenResponse.body().close();
            EventBus.getDefault().post(new NetWorkErrorEvent());
            return;
        }
        String token = gson.fromJson(tokenResponse.body().string(), FetchUploadTokenJson.class).getToken();

        final File file = new File(path);
        // A random name of the form "<uuid>.mp4"; each run gets a new key, and the same key is
        // later sent in the event post.
        String key = UUID.randomUUID().toString() + ".mp4";
        // Streams the file instead of loading it into memory; contentLength returns the file size
        // so the request carries an exact length.
        RequestBody fileBody = new RequestBody() {
            @Override
            public MediaType contentType() {
                return MP4;
            }

            @Override
            public long contentLength() {
                return file.length();
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                // A new stream per writeTo call means a repeated write reads the file again from
                // the start, with progress restarting at 0.
                InputStream input = new FileInputStream(file);
                byte[] data = new byte[8192];
                long total = 0;
                int count;
                EventBus.getDefault().post(new UploadingVideoProgressEvent(0));
                while ((count = input.read(data)) != -1) {
                    sink.write(data, 0, count);
                    total += count;
                    // Percent of bytes sent so far as a double, e.g. 8192 of 32768 bytes gives
                    // 25.0; an empty file never enters the loop, so there is no division by zero.
                    EventBus.getDefault().post(new UploadingVideoProgressEvent(total * 100.0 / file.length()));
                }
                input.close();
            }
        };
        Response uploadResponse = client.newCall(new Request.Builder()
                .url(app.getUrl() + "upload/" + key)
                .header("Authorization", token)
                .put(fileBody)
                .build()).execute();
        // Only the status matters here, so the body is closed unread.
        uploadResponse.body().close();
        if (!uploadResponse.isSuccessful()) {
            EventBus.getDefault().post(new NetWorkErrorEvent());
            return;
        }

        RequestBody body = RequestBody.create(JSON, gson.toJson(new PostVideoBodyJson(key, uid)));
        Response response = client.newCall(new Request.Builder()
                .url(app.getUrl() + "event/" + eid + "/videos")
                .post(body)
                .build()).execute();
        String responseString = response.body().string();
        Log.d("上传视频返回值", responseString);
        if (response.isSuccessful()) {
            // The new vid is only logged; UploadedVideoEvent is built without arguments.
            Log.d("上传视频", gson.fromJson(responseString, PostVideoResponseJson.class).getVid());
            EventBus.getDefault().post(new UploadedVideoEvent());
        } else {
            EventBus.getDefault().post(new NetWorkErrorEvent());
        }
    }

    @Override
    protected void onCancel() {

    }
}
