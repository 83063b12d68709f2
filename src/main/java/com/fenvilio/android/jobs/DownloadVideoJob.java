package com.fenvilio.android.jobs;

import android.os.Environment;
import android.util.Log;

import com.fenvilio.android.FenvilioApplication;
import com.fenvilio.android.events.DownloadVideoProgressEvent;
import com.fenvilio.android.events.DownloadedVideoEvent;
import com.fenvilio.android.events.NetWorkErrorEvent;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import de.greenrobot.event.EventBus;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Streams a video URL into a new .mp4 file under DCIM/FenviLio, posts a progress event per chunk
 * tagged with vid, then posts a result event.
 */
public class DownloadVideoJob extends Job {
    private String videoUrl;
    private String vid;

    /**
     * The vid is also the job's tag, so this video's download can be found through the queue by
     * that tag.
     */
    public DownloadVideoJob(String videoUrl, String vid) {
        // This job requires network connectivity,
        // and should be persisted in case the application exits before job is completed.
        super(new Params(Priority.LOW).requireNetwork().persist().addTags(vid));
        this.videoUrl = videoUrl;
        this.vid = vid;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        Log.d("发起下载视频的请求", "hehe");
        OkHttpClient client = FenvilioApplication.getInstance().getOkHttpClient();

        Request request = new Request.Builder()
                .url(videoUrl)
                .build();

        Response response = client.newCall(request).execute();
        Log.d("下载视频中", "写入文件");
        File file = getFile();
        // An error status, or a folder that cannot be created, writes no file and posts a network
        // error.
        if (!response.isSuccessful() || file == null) {
            response.body().close();
            EventBus.getDefault().post(new NetWorkErrorEvent());
            return;
        }
        InputStream is = response.body().byteStream();
        BufferedInputStream input = new BufferedInputStream(is);
        OutputStream output = new FileOutputStream(file);
        try {
            byte[] data = new byte[1024];
            long total = 0;
            int count;
            // OkHttp reports -1 when the server sends no length, so progress events then carry -1
            // as the total.
            long fileLength = response.body().contentLength();

            while (true) {
                count = is.read(data);
                if (count == -1) {
                    break;
                }
                output.write(data, 0, count);
                total += count;
                // One event per read of up to 1024 bytes; a 10 MB file posts about 10,240 events.
                EventBus.getDefault().post(new DownloadVideoProgressEvent(total, fileLength, vid));
                // A cancelled download stops here without reporting completion and deletes its
                // partial file
                if (isCancelled()) {
                    file.delete();
                    return;
                }
            }

            output.flush();
        } finally {
            output.close();
            is.close();
        }
        Log.d("ShootActivity", "下载成功");
        DownloadedVideoEvent downloadedVideoEvent = new DownloadedVideoEvent(vid, file.toString());
        EventBus.getDefault().post(downloadedVideoEvent);
    }

    @Override
    protected void onCancel() {
        Log.d("ShootActivity", "取消视频下载任务");
    }

    /**
     * Builds a new random-UUID .mp4 path under DCIM/FenviLio and creates the folder first if needed;
     * returns null when that folder cannot be created.
     */
    private File getFile() {
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DCIM), "FenviLio");
        // create the storage directory if it does not exist
        File mediaFile = null;
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                Log.d("MyCameraApp", "failed to create directory");

            } else {
                mediaFile = new File(mediaStorageDir.getPath() + File.separator +
                        UUID.randomUUID().toString() + ".mp4");
            }
        } else {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator +
                    UUID.randomUUID().toString() + ".mp4");
        }
        return mediaFile;
    }
}
