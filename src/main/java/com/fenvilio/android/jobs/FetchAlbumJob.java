/*
 * Reads every video row from the device's external media store and groups the rows into per-album
 * lists, then posts the lists in one event. Rows are sorted so that each album's rows come one
 * after another, and the loop builds a new list whenever the album changes. A video with no album
 * is grouped under the name of its parent folder. The constructor also starts loading the FFmpeg
 * binary through the library's shared instance. onRun does not depend on that load.
 */
package com.fenvilio.android.jobs;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.MediaStore;
import android.util.Log;

import com.fenvilio.android.FenvilioApplication;
import com.fenvilio.android.events.FetchedAlbumEvent;
import com.fenvilio.android.tools.DSSVideoInfo;
import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FetchAlbumJob extends Job {
    private FFmpeg ffmpeg;
    /**
     * Outer list holds one inner list per album, in sort order. Each inner list keeps its rows in
     * cursor order.
     */
    private List<List<DSSVideoInfo>> videoInfos = new ArrayList<>();
    /**
     * The FFmpeg load starts when the job object is constructed, not when onRun executes.
     */
    public FetchAlbumJob() {
        super(new Params(Priority.LOW));
        loadFFMpegBinary();
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        ContentResolver contentResolver = getApplicationContext().getContentResolver();
        String[] projection = {MediaStore.Video.Media._ID,MediaStore.Video.Media.DATA,
                MediaStore.Video.Media.DURATION, MediaStore.Video.Media.TITLE,
                MediaStore.Video.VideoColumns.ALBUM};
        // Sorting by album, then by folder name for the rows without an album (which fall back to
        // it below), lets the loop group rows by comparing each row with the previous one only.
        // Without the sort, one album would split into several lists.
        String sortOrder = MediaStore.Video.Media.ALBUM + " asc, "
                + MediaStore.Video.Media.BUCKET_DISPLAY_NAME + " asc";
        Cursor videoCursor = contentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                projection, null, null, sortOrder);
        // On an empty result the loop below runs zero times, and an empty outer list is still
        // posted.
        videoCursor.moveToFirst();
        int fileNum = videoCursor.getCount();
        String lastAlbum = null;
        // Example with albums A, A, B in sort order: the first A differs from the starting null
        // and opens a list. The second A matches lastAlbum and is appended to it. B opens a second
        // list, giving [[A, A], [B]].
        for (int i = 0; i < fileNum; i++) {
            DSSVideoInfo dssVideoInfo = new DSSVideoInfo();
            dssVideoInfo.setPath(videoCursor.getString(videoCursor.
                    getColumnIndex(MediaStore.Video.Media.DATA)));
            dssVideoInfo.setDuration(videoCursor.getInt(videoCursor.
                    getColumnIndex(MediaStore.Video.Media.DURATION)));
            dssVideoInfo.setTitle(videoCursor.getString(videoCursor.
                    getColumnIndex(MediaStore.Video.Media.TITLE)));
            dssVideoInfo.setAlbum(videoCursor.getString(videoCursor.
                    getColumnIndex(MediaStore.Video.VideoColumns.ALBUM)));
            // Without an album, fall back to the name of the containing folder
            if (dssVideoInfo.getAlbum() == null) {
                // For a path such as /sdcard/DCIM/Camera/clip.mp4, the parent folder name gives
                // the album "Camera".
                File file = new File(dssVideoInfo.getPath());
                Log.d("ShootActivity", "Album: " + file.getParentFile().getName());
                dssVideoInfo.setAlbum(file.getParentFile().getName());
            }

            // Comparing only with the previous row is enough because the sort places equal albums
            // next to each other.
            if (dssVideoInfo.getAlbum().equals(lastAlbum)) {
                videoInfos.get(videoInfos.size() - 1).add(dssVideoInfo);
            } else {
                // A new album also becomes lastAlbum, so rows that follow with the same album join
                // this list.
                List<DSSVideoInfo> album = new ArrayList<>();
                album.add(dssVideoInfo);
                videoInfos.add(album);
                lastAlbum = dssVideoInfo.getAlbum();
            }
            videoCursor.moveToNext();
        }
        videoCursor.close();
        Log.d("ShootActivity", String.valueOf(videoInfos.size()));

        // The event is built from the same list that the loop filled.
        FetchedAlbumEvent fetchedAlbumEvent = new FetchedAlbumEvent(videoInfos);
        EventBus.getDefault().post(fetchedAlbumEvent);

    }

    @Override
    protected void onCancel() {

    }

    private void showUnsupportedExceptionDialog() {

    }

    /**
     * Creates the shared FFmpeg instance only when the field is still null, then asks the library
     * to load its binary. The outcome arrives through the handler callbacks. An unsupported device
     * is reported through the catch below, and any other exception is only logged.
     */
    private void loadFFMpegBinary() {
        try {
            if (ffmpeg == null) {
                Log.d("视频裁剪","ffmpeg : era nulo");
                ffmpeg = FFmpeg.getInstance(FenvilioApplication.getInstance().getApplicationContext());

            }
            // Success is only logged. Nothing in onRun waits for this callback.
            ffmpeg.loadBinary(new LoadBinaryResponseHandler() {
                @Override
                public void onFailure() {
                    showUnsupportedExceptionDialog();
                }

                @Override
                public void onSuccess() {
                    Log.d("视频裁剪","ffmpeg : correct Loaded");
                }
            });
        } catch (FFmpegNotSupportedException e) {
            showUnsupportedExceptionDialog();
        } catch (Exception e) {
            Log.d("视频裁剪", "EXception no controlada : " + e);
        }
    }

    /**
     * Runs one FFmpeg command on the loaded instance and logs each lifecycle callback with that
     * command. It needs loadFFMpegBinary to have set the ffmpeg field first. If the library
     * reports that another command is still running, the exception is logged and this command is
     * dropped.
     */
    private void execFFmpegCommand(final String command) {
        try {
            ffmpeg.execute(command, new ExecuteBinaryResponseHandler() {

                @Override
                public void onFailure(String s) {
                    Log.d("视频裁剪","FAILED with output : "+s);
                }

                @Override
                public void onSuccess(String s) {
                    Log.d("视频裁剪","SUCCESS with output : "+s);
                }

                @Override
                public void onProgress(String s) {
                    Log.d("视频裁剪","Started command : ffmpeg "+command);
                    Log.d("视频裁剪","progress : "+s);
                }

                @Override
                public void onStart() {
                    Log.d("视频裁剪","Started command : ffmpeg "+command);
                }

                @Override
                public void onFinish() {
                    Log.d("视频裁剪","Finished command : ffmpeg "+command);
                }
            });
        } catch (FFmpegCommandAlreadyRunningException e) {
            Log.d("视频裁剪 exception", String.valueOf(e));
        }
    }
}
