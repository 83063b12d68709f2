/*
 * Drives VideoPlayerActivity's shoot button and sheet into AlbumListActivity and AlbumActivity or
 * into ShootActivity, each of which ends in CropActivity, whose confirmed upload puts the clip on
 * the server. Further tests cover an upload the server refuses, a clip ffmpeg cannot read and the
 * thumbnail strip. What a device would supply comes from MediaStoreProvider rows,
 * ShadowMediaMetadataRetriever entries written by describeClip and Robolectric's camera shadows.
 * Static state such as MediaStoreProvider.rows and VideoPlayerActivity.eid is set before the
 * screens that read it are built, and the uploaded file is fetched back and measured with ffprobe.
 */
package com.fenvilio.android.activities;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.ImageDecoder;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.net.Uri;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvilio.android.AppTestBase;
import com.fenvilio.android.R;
import com.fenvilio.android.events.UploadedVideoEvent;
import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.lsjwzh.widget.recyclerviewpager.RecyclerViewPager;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowImageDecoder;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.Callable;

import de.greenrobot.event.EventBus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Uploading a clip to a running event: from the album or shot with the camera, through the crop
 * screen, ffmpeg and the server.
 */
public class UploadTest extends AppTestBase {

    /**
     * The host's media store: rows of _id, _data, duration, title, album, with their folder's
     * name as bucket_display_name, answered in the query's sort order.
     */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Set by the test before the provider is queried; every query reads it afresh.
         */
        static Object[][] rows;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Each query builds a new in-memory database, created with a null path, so rows from
            // an earlier query never pile up.
            SQLiteDatabase db = SQLiteDatabase.create(null);
            db.execSQL("create table v(_id, _data, duration, title, album, bucket_display_name)");
            // The sixth column is derived from the path: /storage/Movies/c.mp4 lies in the folder
            // Movies, which is what bucket_display_name then holds.
            for (Object[] row : rows) db.execSQL("insert into v values(?,?,?,?,?,?)", new Object[]{
                    row[0], row[1], row[2], row[3], row[4], new File((String) row[1]).getParentFile().getName()});
            // Projection, selection, arguments and sort order go straight to SQLite, so the app's
            // own query decides the columns and order it gets; group by and having are null.
            return db.query("v", projection, selection, args, null, null, sortOrder);
        }

        public boolean onCreate() { return true; }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void uploadsAClipFromTheAlbumAndTheEventListsIt() throws Exception {
        logIn("u1");
        // The clip's folder and file names both contain a space, so the whole upload runs on a
        // path with spaces.
        File clip = clipWithSpaces(4);
        describeClip(clip.getPath(), 4);
        // Two rows share one folder, one sits in Movies, and the clip carries the album Camera;
        // durations are in milliseconds, so 4000 is the clip's four seconds.
        MediaStoreProvider.rows = new Object[][]{
                {1, "/storage/DCIM/FenviLio/a.mp4", 2000, "a", null},
                {2, "/storage/Movies/c.mp4", 1000, "c", null},
                {3, "/storage/DCIM/FenviLio/b.mp4", 3000, "b", null},
                {4, clip.getPath(), 4000, "clip", "Camera"}};
        // Registered under the media authority, the provider answers the app's media store
        // queries.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        ActivityController<VideoPlayerActivity> player = startPlayer("2");

        chooseInSheet(player.get(), "上传");
        Intent intent = shadowOf(player.get()).getNextStartedActivity();
        // The player is paused and stopped as it would be behind the album screens, and is
        // restarted later to see the new video.
        player.pause().stop();
        AlbumListActivity albumList = Robolectric.buildActivity(AlbumListActivity.class, intent).setup().get();
        final ListView rows = (ListView) albumList.findViewById(R.id.albumListView);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return rows.getChildCount() > 0;
            }
        });
        // Albumless videos take their folder's name, one row per folder.
        assertEquals(3, rows.getChildCount());
        // The first row holds both videos of its folder, and the Camera row comes from the album
        // column, so the clip's temporary folder never appears as a row.
        assertEquals("FenviLio", text(rows.getChildAt(0), android.R.id.text1));
        assertEquals("2 个视频", text(rows.getChildAt(0), android.R.id.text2));
        assertEquals("Movies", text(rows.getChildAt(1), android.R.id.text1));
        assertEquals("Camera", text(rows.getChildAt(2), android.R.id.text1));
        assertEquals("1 个视频", text(rows.getChildAt(2), android.R.id.text2));

        // Position 2 is the Camera row, whose only video is the clip.
        rows.performItemClick(rows.getChildAt(2), 2, 2);
        intent = shadowOf(albumList).getNextStartedActivity();
        AlbumActivity album = Robolectric.buildActivity(AlbumActivity.class, intent).setup().get();
        final RecyclerView grid = (RecyclerView) album.findViewById(R.id.albumRecyclerView);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return grid.findViewHolderForAdapterPosition(0) != null;
            }
        });
        // Four grid columns; the duration of 4000 ms is shown as 0:04.
        assertEquals(4, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        assertEquals("0:04", text(grid.findViewHolderForAdapterPosition(0).itemView, R.id.albumTextView));

        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        intent = shadowOf(album).getNextStartedActivity();
        assertEquals(clip.getPath(), intent.getStringExtra("filePath"));
        // true turns the frame landscape before uploading, which the ffprobe check at the end
        // depends on.
        final CropActivity crop = confirmUpload(intent, true).get();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return crop.isFinishing();
            }
        });
        // Idling the main looper delivers pending work, such as what the crop screen sent while
        // finishing, after which both album screens are finishing.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(album.isFinishing());
        assertTrue(albumList.isFinishing());

        // Back on the event, which lists the new video, served by the server.
        player.restart().resume();
        final RecyclerViewPager pager = (RecyclerViewPager) player.get().findViewById(R.id.videoPlayerList);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return pager.getAdapter() != null;
            }
        });
        // One item, since the player showed its no-video view before the upload.
        assertEquals(1, pager.getAdapter().getItemCount());
        // The greedy prefix means the regex keeps the value of the last url field in the JSON of
        // event 2's videos.
        String url = get("event/2/videos").replaceAll(".*\"url\":\"([^\"]*)\".*", "$1");
        Response served = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute();
        assertEquals("video/mp4", served.header("Content-Type"));
        File uploaded = File.createTempFile("uploaded", ".mp4");
        Files.write(uploaded.toPath(), served.body().bytes());
        // The landscape frame's part of the 320x240 clip, turned.
        Process probe = new ProcessBuilder("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries",
                "stream=width,height", "-of", "csv=p=0", uploaded.getPath()).start();
        // With csv=p=0, ffprobe prints the first video stream's width and height as bare values,
        // width first.
        assertEquals("58,106", new BufferedReader(new InputStreamReader(probe.getInputStream())).readLine());
    }

    @Test
    public void anUploadTheServerRefusesShowsTheNetworkErrorAndKeepsTheCropScreen() throws Exception {
        File clip = makeClip(3);
        describeClip(clip.getPath(), 3);
        // As if the player had shown an event the server does not know.
        VideoPlayerActivity.eid = "9";
        // No player is built: the crop screen gets its event from the static eid set above, and
        // false leaves the frame as it is.
        ActivityController<CropActivity> crop = confirmUpload(new Intent(RuntimeEnvironment.getApplication(), CropActivity.class)
                .putExtra("filePath", clip.getPath()), false);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.showedToast("网络错误");
            }
        });
        assertFalse(crop.get().isFinishing());
        assertNoSpinner();
        // Once closed, the screen no longer hears upload events.
        crop.pause().stop().destroy();
        // An event posted after destroy must cause no broadcast, which shows the closed screen has
        // left the EventBus.
        EventBus.getDefault().post(new UploadedVideoEvent());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().isEmpty());
    }

    @Test
    public void aClipFfmpegCannotReadShowsTheFailureInPlaceOfTheSpinner() throws Exception {
        // A recording cut off half way.
        File clip = makeClip(3);
        // Truncating to half its length leaves a file ffmpeg cannot decode, while describeClip
        // still reports a three-second 320x240 clip.
        FileChannel.open(clip.toPath(), StandardOpenOption.WRITE).truncate(clip.length() / 2).close();
        describeClip(clip.getPath(), 3);
        confirmUpload(new Intent(RuntimeEnvironment.getApplication(), CropActivity.class)
                .putExtra("filePath", clip.getPath()), false);
        waitFor(() -> ShadowToast.showedToast("视频处理失败"));
        assertNoSpinner();
    }

    @Test
    public void shootsAClipOnADeviceWithACameraAndHandsItToTheCropScreen() throws Exception {
        logIn("u1");
        ActivityController<VideoPlayerActivity> player = startPlayer("2");
        chooseInSheet(player.get(), "拍摄");
        // Without the camera feature, the first choice in the sheet starts nothing.
        assertNull(shadowOf(player.get()).getNextStartedActivity());

        // The host's camera: a back camera that records in high quality.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        // One back-facing camera with id 0 and a high-quality profile recording MPEG-4 with H.264
        // video at 1920x1080 and AAC audio.
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_HIGH, ShadowCamcorderProfile.createProfile(
                30, CamcorderProfile.QUALITY_HIGH, MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264,
                8000000, 30, 1920, 1080, MediaRecorder.AudioEncoder.AAC, 96000, 48000, 1));
        chooseInSheet(player.get(), "拍摄");
        Intent intent = shadowOf(player.get()).getNextStartedActivity();
        // The shoot screen is told which event the clip is for.
        assertEquals("2", intent.getStringExtra("eid"));
        ShootActivity shoot = Robolectric.buildActivity(ShootActivity.class, intent).setup().get();
        SurfaceView preview = (SurfaceView) shoot.findViewById(R.id.shootSurfaceView);
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) shadowOf(preview)).getFakeSurfaceHolder();
        // Robolectric creates no surface by itself, so each callback the screen registered is told
        // the surface now exists.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);

        Button record = (Button) shoot.findViewById(R.id.recordButton);
        // The first click starts recording and relabels the button; the second stops it, after
        // which CropActivity is started with the file's path.
        record.performClick();
        assertEquals("停止", record.getText().toString());
        record.performClick();
        intent = shadowOf(shoot).getNextStartedActivity();
        String path = intent.getStringExtra("filePath");
        assertTrue(path, path.matches(".*/DCIM/FenviLio/[^/]+\\.mp4"));

        // The host's recorder wrote the clip there.
        Files.copy(makeClip(3).toPath(), new File(path).toPath());
        // Metadata is keyed by path, so the recorded path needs its own entry.
        describeClip(path, 3);
        CropActivity crop = Robolectric.buildActivity(CropActivity.class, intent).setup().get();
        // The crop screen plays the very file it was handed.
        assertEquals(path, shadowOf(crop.videoView).getVideoPath());
        // Sending the success broadcast by hand and idling the looper delivers it, after which the
        // shoot screen is finishing.
        crop.sendBroadcast(new Intent("CropAndUploadSuccess"));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(shoot.isFinishing());
    }

    /**
     * The host's decoding of image files: Robolectric's image decoder has no file-descriptor
     * entry on SDK 35, so it reads the file as a stream.
     */
    @Implements(ImageDecoder.class)
    public static class ShadowFileImageDecoder extends ShadowImageDecoder {
        /**
         * Wraps the descriptor in a stream and passes it to the stream-reading nCreate with a
         * 16384-byte scratch buffer; length goes unused.
         */
        @Implementation
        protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation,
                                              ImageDecoder.Source source) throws IOException {
            return nCreate(new FileInputStream(fd), new byte[16384], preferAnimation, source);
        }
    }

    @Test
    @Config(shadows = ShadowFileImageDecoder.class)
    public void thumbnailsShowOneImagePerSecondOfTheClip() throws Exception {
        File clip = clipWithSpaces(4);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoThumbnailsActivity.class)
                .putExtra(VideoPlayerActivity.VIDEO_PATH, clip.getPath());
        VideoThumbnailsActivity activity = Robolectric.buildActivity(VideoThumbnailsActivity.class, intent).setup().get();
        final LinearLayout strip = (LinearLayout) activity.findViewById(R.id.video_thumbnail_layout);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return strip.getChildCount() > 0;
            }
        });
        // A four-second clip, so four thumbnails.
        assertEquals(4, strip.getChildCount());
        // The last second's frame, as ffmpeg wrote it: a thumbnail a quarter of the screen wide.
        int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
        // Integer division: on a screen 1080 pixels wide the drawable must be 270 pixels wide.
        assertEquals(screenWidth / 4, ((ImageView) strip.getChildAt(3)).getDrawable().getIntrinsicWidth());

        // Opened while another video command runs, the screen says so in place of the spinner.
        FFmpeg ffmpeg = FFmpeg.getInstance(activity);
        // -re reads the two-second test source at its own rate, so the command keeps running while
        // the second screen is set up.
        ffmpeg.execute(new String[]{"-re", "-f", "lavfi", "-i", "testsrc=duration=2", "-f", "null", "-"},
                new ExecuteBinaryResponseHandler());
        Robolectric.buildActivity(VideoThumbnailsActivity.class, intent).setup();
        assertNoSpinner();
        assertEquals("视频处理失败", ShadowToast.getTextOfLatestToast());
        // Waiting for the command to end keeps it from running into the next test, since
        // getInstance hands out a shared FFmpeg object.
        waitFor(() -> !ffmpeg.isFFmpegCommandRunning());
    }

    /** A clip of makeClip's in a folder whose name, like the clip's, has a space. */
    private static File clipWithSpaces(int seconds) throws Exception {
        // createTempDirectory adds random characters after the prefix, so the folder keeps its
        // space and is new on each call.
        File clip = new File(Files.createTempDirectory("my clips").toFile(), "clip 1.mp4");
        Files.move(makeClip(seconds).toPath(), clip.toPath());
        return clip;
    }

    /** The host's media metadata of a clip made by makeClip. */
    private static void describeClip(String path, int seconds) {
        // Duration is in milliseconds, hence the three zeros: 4 seconds becomes 4000; width,
        // height and rotation describe a 320x240 clip.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, seconds + "000");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "0");
    }

    /** Opens the event's videos as the event list does, and waits for them. */
    private static ActivityController<VideoPlayerActivity> startPlayer(String eid) throws Exception {
        final ActivityController<VideoPlayerActivity> player = Robolectric.buildActivity(VideoPlayerActivity.class, playerIntent(eid)).setup();
        // The no-video view becoming visible shows the player has loaded event 2, which has no
        // videos yet; that is the state the upload tests start from.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return player.get().findViewById(R.id.videoPlayerNoVideoView).getVisibility() == View.VISIBLE;
            }
        });
        return player;
    }

    /** Taps the camera button, then the sheet's button with that title. */
    private static void chooseInSheet(VideoPlayerActivity player, String title) {
        player.findViewById(R.id.shoot_button).performClick();
        tap(player, title);
    }

    /**
     * Opens the crop screen, turns the frame landscape with the rotate button (the one without
     * text) when asked, taps its upload button and confirms the prompt, which pauses the screen
     * until it closes; the thumbnail strip stays as it was.
     */
    private static ActivityController<CropActivity> confirmUpload(Intent intent, boolean landscapeFrame) {
        ActivityController<CropActivity> controller = Robolectric.buildActivity(CropActivity.class, intent).setup();
        CropActivity crop = controller.get();
        if (landscapeFrame) tap(crop, "");
        tap(crop, "上传");
        // The strip's size is read before the prompt so the check after resuming shows that
        // resuming did not rebuild it.
        int thumbnails = ((LinearLayout) crop.findViewById(R.id.video_thumbnail_layout)).getChildCount();
        Intent promptIntent = shadowOf(crop).getNextStartedActivity();
        // The crop screen is paused while the prompt runs on top of it and resumed only after the
        // confirm click.
        controller.pause();
        PromptDialogActivity prompt = Robolectric.buildActivity(PromptDialogActivity.class, promptIntent).setup().get();
        prompt.findViewById(R.id.promptConfirm).performClick();
        controller.resume();
        assertEquals(thumbnails, ((LinearLayout) crop.findViewById(R.id.video_thumbnail_layout)).getChildCount());
        return controller;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
