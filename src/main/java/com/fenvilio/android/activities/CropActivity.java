/*
 * Lets the user pick a time range and a fixed-ratio crop rectangle of a local video, then runs
 * ffmpeg on it and queues an upload. onCreate reads the video's metadata, sizes the VideoView and
 * builds the crop frame, dimming overlays, resize handle and orientation button, while onResume
 * fills a strip with one thumbnail per three seconds. Scrolling the strip or dragging the window
 * handle sets start and end through updateVideoTimeRange, and the player loops over that range by
 * seeking back each time the range has played. After the prompt dialog confirms, showAlert turns
 * the on-screen frame into video pixels and starts ffmpeg passes chained by execFFmpegCommand's
 * step names, ending in an UploadVideoJob whose outcome arrives as EventBus events.
 */
package com.fenvilio.android.activities;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.VideoView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.FileDescriptorBitmapDecoder;
import com.bumptech.glide.load.resource.bitmap.VideoBitmapDecoder;
import com.fenvilio.android.FenvilioApplication;
import com.fenvilio.android.R;
import com.fenvilio.android.events.NetWorkErrorEvent;
import com.fenvilio.android.events.UploadedVideoEvent;
import com.fenvilio.android.jobs.UploadVideoJob;
import com.fenvilio.android.tools.DSSScrollView;
import com.fenvilio.android.tools.PromptDialog;
import com.fenvilio.android.tools.PromptDialogType;
import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.path.android.jobqueue.JobManager;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/*
 *         Class used for trimming and cropping the selected video
 *
 *         The video is processed with ffmpeg commands:
 *           -1 Cut the chosen time range of the movie
 *           -2 Crop the output file to the chosen frame
 * */
public class CropActivity extends AppCompatActivity implements View.OnTouchListener, PromptDialog {
    VideoView videoView;

    private View frame;
    private View topBack;
    private View leftBack;
    private View bottomBack;
    private View rightBack;
    private View dragView;
    private Button rotateButton;
    /**
     * True while the crop frame is the tall 9:16 shape, false for the wide 16:9 shape; the rotate
     * button flips it and showAlert uses it to decide on a transpose.
     */
    private Boolean verFrame = true;
    /**
     * Set by setViews: true when the player is shown tall, filling a height equal to the screen
     * width, false when it fills the screen width.
     */
    private Boolean ver;
    private Handler progressHandler = new Handler(Looper.getMainLooper());
    /**
     * Selected range in milliseconds of the source video; the loop runnable and the ffmpeg -ss/-to
     * arguments read them.
     */
    private int start, end;
    private Runnable updateTask;
    private KProgressHUD progressHUD;

    private MediaMetadataRetriever mediaMetadataRetriever;
    private int duration;

    private FFmpeg ffmpeg;
    private int thumbnailCount;
    private JobManager jobManager;

    private long beginTime;
    private LinearLayout linearLayout;
    private int screenWidth;

    private ImageView panImageView;
    private DSSScrollView horizontalScrollView;
    private LinearLayout windowLinearLayout;

    private int imgCount = 0;

    /**
     * Horizontal scroll of the thumbnail strip in pixels at the last finger lift;
     * updateVideoTimeRange maps it to start.
     */
    private int finalScrollX = 0;

    /**
     * Right margin in pixels of the selection window over the strip, so the window is screenWidth
     * - distance wide and sets the range length.
     */
    private int distance;
    /**
     * Smallest allowed distance, fixed in onCreate from the video length; the window handle can't
     * widen the window past it.
     */
    private int limit;

    /**
     * Offsets between the finger's raw position and the touched view's margins, taken on
     * ACTION_DOWN so ACTION_MOVE can keep the view under the finger.
     */
    private int _xDelta;
    private int _yDelta;

    /*
    *      It refers to the path of the file
    * */
    String path;

    private List<Bitmap> bitmapList = new ArrayList<>();

    /**
     * Crop rectangle in source video pixels, filled by showAlert and read again by the "time" step
     * of the ffmpeg chain.
     */
    private int x = 0, y = 0, w = 0, h = 0;
    /**
     * Appended to the crop filter; showAlert sets it to a transpose when a wide frame must come
     * out tall.
     */
    private String stringRotate = "";
    private String timePath;
    private String cropPath;
    private String fileNamePrefix;
    private String finalPath;
    private String rotatePath;
    private String rotation;
    private int width;
    private int playerWidth;
    private int playerHeight;
    /**
     * Source video pixels per on-screen pixel of the player, e.g. a 1280-pixel-tall video shown
     * 1080 pixels tall gives about 1.185.
     */
    private float rate;
    /**
     * dpToPx uses the system resources, so this works in a field initializer before the activity
     * has a context; setViews may overwrite it.
     */
    private int playerTopMargin = dpToPx(50);
    private int playerLeftMargin = 0;
    private String currentVideoPath;

    private PromptDialogType promptType;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop);
        // This path feeds the metadata reader, the VideoView, the thumbnails and the first ffmpeg
        // pass.
        path = getIntent().getStringExtra("filePath");
        Log.d("crop,path3:", path);
        Log.d("裁剪视频", path);

        jobManager = FenvilioApplication.getInstance().getJobManager();
        // Registration lets the onEventMainThread handlers receive upload results; onDestroy
        // unregisters.
        EventBus.getDefault().register(this);

        mediaMetadataRetriever = new MediaMetadataRetriever();
        mediaMetadataRetriever.setDataSource(path);
        // The duration metadata is milliseconds as a decimal string; Integer.parseInt throws
        // NumberFormatException if it is missing.
        duration = Integer.parseInt(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));

        linearLayout = (LinearLayout) findViewById(R.id.video_thumbnail_layout);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;

        videoView = (VideoView) findViewById(R.id.cropVideoView);
        // Looping over the chosen range works by seeking: every completed seek starts playback and
        // schedules a runnable that seeks back to start once end - start milliseconds have passed,
        // which completes another seek and schedules the next round.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.setLooping(true);

                mp.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                    @Override
                    public void onSeekComplete(MediaPlayer mp) {
                        Log.d("ShootActivity", "MediaPlayer seek completed");
                        videoView.start();
                        // Drops the runnable left by an earlier seek, so a seek from
                        // updateVideoTimeRange doesn't leave two loops jumping back at different
                        // times.
                        progressHandler.removeCallbacks(updateTask);
                        beginTime = System.currentTimeMillis();
                        updateTask = new Runnable() {
                            @Override
                            public void run() {
                                videoView.seekTo(start);
                                Log.d("ShootActivity", "Runnable Start: " + String.valueOf(start) + "End: " + String.valueOf(end));
                            }
                        };
                        progressHandler.postDelayed(updateTask, end - start);
                    }
                });
            }
        });
        // Must run before playback begins: it sizes the VideoView from the video's width, height
        // and rotation and adds the crop frame views that showAlert later measures.
        setViews();
        videoView.requestLayout();
        videoView.setVideoPath(path);
        videoView.start();

        horizontalScrollView = (DSSScrollView) findViewById(R.id.video_thumbnail_scroll);
        horizontalScrollView.setClipToPadding(false);
        horizontalScrollView.setClipChildren(false);
        horizontalScrollView.imageViewCount = thumbnailCount;

        panImageView = (ImageView) findViewById(R.id.video_thumbnail_dragger);
        panImageView.setOnTouchListener(this);

        windowLinearLayout = (LinearLayout) findViewById(R.id.video_thumbnail_drag);
        windowLinearLayout.setClipToPadding(true);

        View windowView = findViewById(R.id.video_thumbnail_window);
        windowView.setEnabled(false);

        // One thumbnail per full three seconds, each a quarter screen wide; short videos are
        // widened below to one or two.
        imgCount = duration / 3000;

        // The window's right margin starts so that it covers about three quarters of the screen;
        // with screenWidth 1080, distance is 220 and the window 860 pixels, about 9.5 seconds.
        distance = screenWidth / 4 - 50;

        // Short videos get a narrower window so it can't cover more thumbnails than exist: 1080
        // wide and 2500 ms gives distance 760, a 320-pixel window and about 3.5 seconds; under
        // 6000 ms gives distance 490, about 6.5 seconds.
        if (duration <= 3000) {
            distance += screenWidth / 2;
            imgCount = 1;
        } else if (duration < 6000) {
            distance += screenWidth / 4;
            imgCount = 2;
        }

        limit = distance;

        // Returns false so the scroll view still scrolls; only the finger lift is used, to take
        // the scroll offset and move the range.
        horizontalScrollView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    Log.d("ShootActivity", "停止滚动");
                    Log.d("ShootActivity", String.valueOf(horizontalScrollView.getScrollX()));
                    Log.d("ShootActivity", String.valueOf(windowLinearLayout.getWidth()));
                    finalScrollX = horizontalScrollView.getScrollX();
                    updateVideoTimeRange();
                } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                }
                return false;
            }
        });

        // The window's right margin and the strip's right padding stay equal, so the strip can
        // scroll its last thumbnail up to the window's right edge; the window handle updates both
        // the same way.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) windowLinearLayout.getLayoutParams();
        layoutParams.rightMargin = distance;
        windowLinearLayout.setLayoutParams(layoutParams);
        horizontalScrollView.setPadding(0, 0, distance, 0);

        String intentPath = getIntent().getStringExtra(VideoPlayerActivity.VIDEO_PATH);
        if (intentPath != null) {
            currentVideoPath = path;
        }

        loadFFMpegBinary();
        fileNamePrefix = UUID.randomUUID().toString();

        Log.d("ShootActivity", "Duration: " + String.valueOf(imgCount));


        start = 0;
        end = imgCount * 3000;
        // Recomputes start and end from scroll 0 and the initial window, replacing the values set
        // just above, and seeks there to start the loop.
        updateVideoTimeRange();
    }

    /*
    * Adds one thumbnail per three seconds of video to the thumbnail strip
    * */
    private void getThumbnails() {

        // Glide's shared bitmap pool is handed to the decoder so decoded frames can reuse pooled
        // bitmaps.
        BitmapPool bitmapPool = Glide.get(getApplicationContext()).getBitmapPool();

        for (int i = 0; i < imgCount; i++) {
            ImageView imageView = new ImageView(CropActivity.this);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Each thumbnail is a quarter screen wide and 16:9 tall, e.g. 270 by 480 on a
            // 1080-pixel screen, which is what the 12000 ms per screen width in
            // updateVideoTimeRange assumes.
            imageView.setLayoutParams(new LinearLayout.LayoutParams(screenWidth / 4, screenWidth / 4 * 16 / 9));
            linearLayout.addView(imageView);

            // The frame time is in microseconds, so thumbnail i shows the frame at i times three
            // seconds.
            VideoBitmapDecoder videoBitmapDecoder = new VideoBitmapDecoder(3000000 * i);
            FileDescriptorBitmapDecoder fileDescriptorBitmapDecoder = new FileDescriptorBitmapDecoder(videoBitmapDecoder, bitmapPool, DecodeFormat.PREFER_RGB_565);

            Glide.with(getApplicationContext()).load(path).asBitmap().override(200, 200).videoDecoder(fileDescriptorBitmapDecoder).into(imageView);

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // progressHUD is created here; showAlert and both event handlers use it, so they rely on
        // onResume having run first. Later resumes, e.g. back from the prompt dialog, keep that
        // HUD and the thumbnail strip as they are.
        if (progressHUD != null) {
            return;
        }
        progressHUD = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("视频处理中")
                .setDimAmount(0.5f);
        progressHUD.show();
        getThumbnails();
        try {
            mediaMetadataRetriever.release();
        } catch (java.io.IOException e) {
        }
        progressHUD.dismiss();
        Log.d("ShootActivity", "加载完成");
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Balances the register call in onCreate so the bus drops this activity before it is gone.
        EventBus.getDefault().unregister(this);
        for (Bitmap bitmap : bitmapList) {
            bitmap.recycle();
        }
    }

    /**
     * Maps strip pixels to milliseconds at 12000 ms per screen width, i.e. 3000 ms per
     * quarter-width thumbnail; with screenWidth 1080, scroll 270 and distance 220, start is 3000
     * and end is 3000 + 860/1080 * 12000, about 12555. The seekTo then fires onSeekComplete, which
     * restarts the loop for the new range.
     */
    private void updateVideoTimeRange() {

        start = (int) (1.0 * finalScrollX / screenWidth * 12000);
        Log.d("ShootActivity", "Distance: " + String.valueOf(distance));
        end = (int) (start + 1.0 * (screenWidth - distance) / screenWidth * 12000);

        Log.d("ShootActivity", "视频播放跳转Start: " + String.valueOf(start) + "End: " + String.valueOf(end));
        Log.d("ShootActivity", String.valueOf(videoView.canSeekBackward()) + String.valueOf(videoView.canSeekForward()));
        videoView.seekTo(start);
        Log.d("ShootActivity", "Start: " + String.valueOf(start / 1000));
    }

    // Creates the FFmpeg instance if needed and loads its binary.
    private void loadFFMpegBinary() {
        try {
            if (ffmpeg == null) {
                Log.d("视频裁剪", "ffmpeg : era nulo");
                ffmpeg = FFmpeg.getInstance(this);
            }
            // Loading runs asynchronously; a failure only shows a toast, and later execute calls
            // rely on this instance.
            ffmpeg.loadBinary(new LoadBinaryResponseHandler() {
                @Override
                public void onFailure() {
                    Toast.makeText(getApplicationContext(), "此设备不支持视频处理", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onSuccess() {
                    Log.d("视频裁剪", "ffmpeg : correct Loaded");
                }
            });
        } catch (FFmpegNotSupportedException e) {
            Toast.makeText(getApplicationContext(), "此设备不支持视频处理", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Log.d("视频裁剪", "EXception no controlada : " + e);
        }
    }

    /**
     * Runs one ffmpeg pass, each element of command one argument; step names what onFinish should
     * start next when the pass succeeded.
     */
    private void execFFmpegCommand(final String[] command, final String step) {
        try {
            ffmpeg.execute(command, new ExecuteBinaryResponseHandler() {
                // Set by onFailure so onFinish stops the chain instead of starting the next pass
                // on a file that wasn't written.
                private boolean failed;

                @Override
                public void onFailure(String s) {
                    Log.e("ShootActivity", "FAILED with output : " + s);
                    failed = true;
                    // The HUD was shown by showAlert; dismissing it here ends processing for this
                    // attempt.
                    progressHUD.dismiss();
                    Toast.makeText(getApplicationContext(), "视频处理失败", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onSuccess(String s) {
                    Log.e("ShootActivity", "SUCCESS with output : " + s);
                }

                @Override
                public void onProgress(String s) {
                    Log.e("ShootActivity", "Started command : ffmpeg " + TextUtils.join(" ", command));
                    Log.e("crop", "progress : " + s);
                }

                @Override
                public void onStart() {
                    Log.e("ShootActivity", "Started command : ffmpeg " + TextUtils.join(" ", command));
                }

                @Override
                public void onFinish() {
                    Log.e("ShootActivity", "Finished command : ffmpeg " + TextUtils.join(" ", command));
                    if (failed) {
                        return;
                    }
                    if (step.equals("final")) {
                        // The HUD stays up with the upload label until one of the
                        // onEventMainThread handlers dismisses it.
                        progressHUD.setLabel("上传视频中");
                        jobManager.addJob(new UploadVideoJob(finalPath, VideoPlayerActivity.eid));
                    } else if (step.equals("time")) {
                        Log.d("crop", "时间裁剪已经结束了");
                        execFFmpegCommand(new String[]{"-i", timePath, "-filter:v", "crop=" + w + ":" + h + ":" + x + ":" + y,
                                "-threads", "5", "-preset", "ultrafast", "-strict", "-2", cropPath}, "crop");
                    } else if (step.equals("crop")) {
                        Log.d("crop", "大小裁剪已经结束了");
                        // transpose=1 turns the cropped picture 90 degrees clockwise, so a wide
                        // crop comes out tall; audio is copied unchanged.
                        execFFmpegCommand(new String[]{"-i", cropPath, "-vf", "transpose=1", "-strict", "-2", "-vcodec", "libx264",
                                "-preset", "veryfast", "-acodec", "copy", "-vcodec", "libx264", "-x264opts", "opencl", finalPath}, "final");
                    }
                }
            });
        } catch (FFmpegCommandAlreadyRunningException e) {
            // Handle if FFmpeg is already running
            Log.d("FFMPEG exception", String.valueOf(e));
        }
    }

    /**
     * Rounds toward zero, e.g. 50 dp at density 2.625 gives 131 pixels.
     */
    public static int dpToPx(int dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public void back(View view) {
        super.onBackPressed();
    }

    /**
     * EventBus delivers this on the main thread because of the method name; after dismissing the
     * HUD it broadcasts the "CropAndUploadSuccess" action and leaves the screen.
     */
    public void onEventMainThread(UploadedVideoEvent uploadedVideoEvent) {
        Log.d("ShootActivity", "上传成功 hahada");
        progressHUD.dismiss();
        Intent intent = new Intent("CropAndUploadSuccess");
        sendBroadcast(intent);
        super.onBackPressed();
    }

    public void onEventMainThread(NetWorkErrorEvent netWorkErrorEvent) {
        progressHUD.dismiss();
        Toast.makeText(getApplicationContext(), "网络错误", Toast.LENGTH_SHORT).show();
    }

    /**
     * Needs setViews and onResume to have run, since it reads frame, rate, the player fields and
     * progressHUD. It builds the crop rectangle in video pixels, picks the first pass and starts
     * the ffmpeg chain.
     */
    public void showAlert() {
        Log.d("ShootActivity", "开始剪辑视频并上传");
        progressHUD.show();
        progressHUD.setLabel("视频处理中");

        ViewGroup.MarginLayoutParams frameParams = (ViewGroup.MarginLayoutParams) frame.getLayoutParams();
        String cacheDir = getCacheDir().toString();
        // Each run writes into new random file names in the cache directory, so repeated runs
        // don't overwrite earlier outputs.
        finalPath = cacheDir + "/" + UUID.randomUUID().toString() + ".mp4";
        timePath = cacheDir + "/" + UUID.randomUUID().toString() + ".mp4";
        cropPath = cacheDir + "/" + UUID.randomUUID().toString() + ".mp4";
        rotatePath = cacheDir + "/" + UUID.randomUUID().toString() + ".mp4";

        // The frame's offset from the player's corner, scaled by rate, gives the crop in video
        // pixels; with rate 2, player left 0, frame left 100 and width 300, x is 200 and w is 600.
        h = (int) (frameParams.height * rate);
        w = (int) (frameParams.width * rate);
        x = (int) ((frameParams.leftMargin - playerLeftMargin) * rate);
        y = (int) ((frameParams.topMargin - playerTopMargin) * rate);


        // The stored frames are turned relative to the screen by the metadata rotation, so the
        // screen rectangle is mapped into stored axes. At "90" x comes from the frame's offset
        // below the player top and y from its gap to the player's right edge; "180" mirrors both
        // offsets; "270" takes x from the gap to the player bottom and y from the left offset. Any
        // other value keeps the unrotated mapping.
        switch (rotation) {
            case "0":
                break;
            case "90":
                w = (int) (frameParams.height * rate);
                h = (int) (frameParams.width * rate);
                x = (int) ((frameParams.topMargin - playerTopMargin) * rate);
                y = (int) ((playerWidth + playerLeftMargin - frameParams.leftMargin - frameParams.width) * rate);
                break;
            case "180":
                x = (int) ((playerWidth + playerLeftMargin - frameParams.leftMargin - frameParams.width) * rate);
                y = (int) ((playerHeight + playerTopMargin - frameParams.topMargin - frameParams.height) * rate);
                break;
            case "270":
                w = (int) (frameParams.height * rate);
                h = (int) (frameParams.width * rate);
                x = (int) ((playerHeight + playerTopMargin - frameParams.topMargin - frameParams.height) * rate);
                y = (int) ((frameParams.leftMargin - playerLeftMargin) * rate);
                break;
        }
        // A tall frame needs one pass straight to finalPath; a wide frame is made tall either by a
        // transpose inside this pass or by a second "crop" step.
        String type = "final";
        String firstPath = finalPath;
        if (!verFrame) {
            if (rotation.equals("0") || rotation.equals("180")) {
                if (playerWidth > playerHeight) {
                    // stringRotate follows the crop in the same filter chain, since ffmpeg keeps only
                    // the last video filter option. The default "" gives the crop alone.
                    stringRotate = ",transpose=1";
                } else {
                    type = "crop";
                    firstPath = cropPath;
                }
            } else {
                type = "crop";
                firstPath = cropPath;
            }
        }
        // -ss and -to come after -i, so they trim the output; they are seconds from the
        // millisecond range, e.g. start 4500 gives "4.5". The filter is crop=w:h:x:y, plus any
        // transpose.
        execFFmpegCommand(new String[]{"-i", path, "-filter:v", "crop=" + w + ":" + h + ":" + x + ":" + y + stringRotate,
                "-threads", "5", "-preset", "ultrafast", "-ss", String.valueOf((start / 1000.0)), "-to", String.valueOf(end / 1000.0),
                "-strict", "-2", "-async", "1", "-c:v", "libx264", "-preset", "ultrafast", "-vcodec", "libx264", "-x264opts", "opencl",
                firstPath}, type);
    }

    @Override
    public void confirmAction() {
        Log.d("提现", "点击确认方法");
        switch (promptType) {
            case Post:
                showAlert();
                break;
        }
    }

    public void cropAndUpload(View view) {
        promptType = PromptDialogType.Post;
        Intent intent = new Intent(this, PromptDialogActivity.class);
        // The dialog activity reaches this activity through this static field, so it is set before
        // the dialog starts.
        PromptDialogActivity.callingActivity = this;
        intent.putExtra("dialogType", promptType);
        startActivity(intent);
    }

    /**
     * Sizes the VideoView to the screen width from the video's width, height and rotation, and
     * sets playerWidth, playerHeight, the margins, ver and rate before setFrame builds the crop
     * views. At rotation 90 or 270 the stored width and height swap roles, since the picture is
     * shown turned.
     */
    public void setViews() {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        width = displaymetrics.widthPixels;
        MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
        metaRetriever.setDataSource(path);
        String stringheight = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
        String stringwidth = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
        String rotate = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
        try {
            metaRetriever.release();
        } catch (java.io.IOException e) {
        }
        Log.d("crop", stringheight + "'" + stringwidth);
        Log.d("crop", "rotation" + rotate);
        rotation = rotate;
        Integer intwidth = Integer.parseInt(stringwidth);
        Integer intheight = Integer.parseInt(stringheight);
        ViewGroup.MarginLayoutParams params;
        params = (ViewGroup.MarginLayoutParams) videoView.getLayoutParams();

        // A 720x1280 video at rotation 0 on a 1080 screen is shown 607 by 1080, centered with left
        // margin (1080 - 607) / 2 = 236, and rate = 1280 / 1080.
        if (rotate.equals("0") || rotate.equals("180")) {
            if (intheight > intwidth) {
                params.height = width;
                params.width = width * intwidth / intheight;
                playerWidth = params.width;
                playerHeight = params.height;
                params.leftMargin = (params.height - params.width) / 2;
                params.rightMargin = (params.height - params.width) / 2;
                playerLeftMargin = params.leftMargin;
                playerTopMargin = params.topMargin;
                Log.d("裁剪视频,高比宽大", "width:" + params.width + ";height" + ":" + params.height);

                ver = true;
                rate = (float) intheight / width;
                setFrame(params);
            } else {
                params.width = width;
                params.height = width * intheight / intwidth;
                playerWidth = params.width;
                playerHeight = params.height;
                Log.d("裁剪视频,宽比高大", "width:" + params.width + ";height" + ":" + params.height);

                ver = false;
                rate = (float) intwidth / width;
                setFrame(params);
            }
        } else {
            if (intheight > intwidth) {
                params.width = width;
                params.height = width * intwidth / intheight;
                playerWidth = params.width;
                playerHeight = params.height;
                Log.d("裁剪视频,宽比高大", "width:" + params.width + ";height" + ":" + params.height);

                ver = false;
                rate = (float) intheight / width;
                setFrame(params);
            } else {
                params.height = width;
                params.width = width * intheight / intwidth;
                playerWidth = params.width;
                playerHeight = params.height;
                params.leftMargin = (params.height - params.width) / 2;
                params.rightMargin = (params.height - params.width) / 2;
                playerLeftMargin = params.leftMargin;
                playerTopMargin = params.topMargin;
                Log.d("裁剪视频,高比宽大", "width:" + params.width + ";height" + ":" + params.height);

                ver = true;
                rate = (float) intwidth / width;
                setFrame(params);
            }
        }
    }

    /**
     * Adds the frame first because the overlays and the handle are placed from its layout params,
     * then the overlays, the handle and the orientation button, all in the root RelativeLayout.
     */
    private void setFrame(final ViewGroup.MarginLayoutParams params) {
        RelativeLayout rLayout;
        // Get the application's root view
        rLayout = (RelativeLayout) findViewById(R.id.cropRelativeLayout);
        frame = new View(this);
        frame.setOnTouchListener(this);
        setFrameFrame(params);
        rLayout.addView(frame);
        frame.setBackgroundResource(R.drawable.layout_bg);
        setBlackBackViews(params);

        rotateButton = new Button(this);
        rotateButton.setBackgroundColor(Color.RED);
        rotateButton.setBackground(getResources().getDrawable(R.drawable.rotate0));
        // Switches the frame between tall and wide and rebuilds it at its default place, then
        // re-fits the overlays and the handle to it; params is the VideoView's own layout params
        // object.
        rotateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                verFrame = !verFrame;
                if (verFrame) {
                    rotateButton.setBackground(getResources().getDrawable(R.drawable.rotate0));
                } else {
                    rotateButton.setBackground(getResources().getDrawable(R.drawable.rotate1));
                }
                setFrameFrame(params);
                setBlackViewsFrame(params);
                setDragViewFrame();
            }
        });
        rotateButton.setLayoutParams(new RelativeLayout.LayoutParams(dpToPx(40), dpToPx(40)));
        ViewGroup.MarginLayoutParams rotateButtonLayoutParams = (ViewGroup.MarginLayoutParams) rotateButton.getLayoutParams();
        // Puts the button 30 dp below the player's bottom edge, centered across the screen.
        rotateButtonLayoutParams.topMargin = playerTopMargin + playerHeight + dpToPx(30);
        ((RelativeLayout.LayoutParams) rotateButton.getLayoutParams()).addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        rLayout.addView(rotateButton);
    }

    /**
     * Places the frame at its default spot 50 dp from the top. Tall frame on a tall player: the
     * player's size at the player's margin; tall frame on a wide player: player height by 9/16 of
     * it, centered, e.g. 341 by 607 at left 369 on a 1080 by 607 player. Wide frame: player width
     * by 9/16 on a tall player, or a third of player width at 16:9 on a wide one, centered.
     */
    private void setFrameFrame(ViewGroup.MarginLayoutParams params) {
        if (verFrame) {
            if (ver) {
                frame.setLayoutParams(new RelativeLayout.LayoutParams(params.width, params.height));
                ViewGroup.MarginLayoutParams frameParams = (ViewGroup.MarginLayoutParams) frame.getLayoutParams();
                frameParams.leftMargin = (params.height - params.width) / 2;
                frameParams.topMargin = dpToPx(50);
            } else {
                frame.setLayoutParams(new RelativeLayout.LayoutParams(params.height * 9 / 16, params.height));
                ViewGroup.MarginLayoutParams frameParams = (ViewGroup.MarginLayoutParams) frame.getLayoutParams();
                frameParams.leftMargin = (width - params.height * 9 / 16) / 2;
                frameParams.topMargin = dpToPx(50);
            }
        } else {
            if (ver) {
                frame.setLayoutParams(new RelativeLayout.LayoutParams(params.width, params.width * 9 / 16));
                ViewGroup.MarginLayoutParams frameParams = (ViewGroup.MarginLayoutParams) frame.getLayoutParams();
                frameParams.leftMargin = params.leftMargin;
                frameParams.topMargin = dpToPx(50);
            } else {
                frame.setLayoutParams(new RelativeLayout.LayoutParams(params.width / 3, params.width / 3 * 9 / 16));
                ViewGroup.MarginLayoutParams frameParams = (ViewGroup.MarginLayoutParams) frame.getLayoutParams();
                frameParams.leftMargin = (width - params.width / 3) / 2;
                frameParams.topMargin = dpToPx(50);
            }
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        Log.d("视频裁剪", String.valueOf(event));
        final int X = (int) event.getRawX();
        final int Y = (int) event.getRawY();

        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_UP:
                if (v == panImageView) {
                    Log.d("ShootActivity", "停止拖动X: " + String.valueOf(X));
                    // The finger's raw x becomes the window's right margin, clamped to [limit,
                    // screenWidth]; releasing at x 600 on a 1080 screen gives 430, a 650-pixel
                    // window, about 7.2 seconds.
                    distance = screenWidth - X - 50;
                    if (distance < limit) {
                        distance = limit;
                    }
                    if (distance > screenWidth) {
                        distance = screenWidth;
                    }
                }
                // Runs for every touched view, so lifting after moving the frame also re-seeks and
                // restarts the range loop.
                updateVideoTimeRange();
                break;
            case MotionEvent.ACTION_DOWN:
                if (v == panImageView) {
                    RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) windowLinearLayout
                            .getLayoutParams();
                    // Only the horizontal offset is used for the window handle, taken from the
                    // window layout's left margin.
                    _xDelta = X - lParams.leftMargin;
                } else {
                    RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) v.getLayoutParams();
                    _xDelta = X - lParams.leftMargin;
                    _yDelta = Y - lParams.topMargin;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (v == frame) {
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) v.getLayoutParams();
                    layoutParams.leftMargin = X - _xDelta;
                    layoutParams.topMargin = Y - _yDelta;
                    // Negative right and bottom margins keep RelativeLayout from shrinking the
                    // frame when it is pushed near the parent's right or bottom edge.
                    layoutParams.rightMargin = -250;
                    layoutParams.bottomMargin = -250;
                    v.setLayoutParams(layoutParams);
                    // Clamps the frame into the player's rectangle, whose top is 50 dp down: first
                    // the top and bottom, then the left and right edges.
                    if (Y - _yDelta < dpToPx(50)) {
                        layoutParams.topMargin = dpToPx(50);
                    }
                    if (layoutParams.topMargin - dpToPx(50) + layoutParams.height > playerHeight) {
                        layoutParams.topMargin = playerHeight - layoutParams.height + dpToPx(50);
                    }
                    if (X - _xDelta < playerLeftMargin) {
                        layoutParams.leftMargin = playerLeftMargin;
                    }
                    if (layoutParams.leftMargin + layoutParams.width > playerWidth + playerLeftMargin) {
                        layoutParams.leftMargin = playerLeftMargin + playerWidth - layoutParams.width;
                    }

                    // The four dim overlays are re-fitted around the moved frame: top and bottom
                    // span the screen width above and below it inside the player, left and right
                    // fill the sides at the frame's height.
                    ViewGroup.MarginLayoutParams lineTopParams = (ViewGroup.MarginLayoutParams) topBack.getLayoutParams();
                    ViewGroup.MarginLayoutParams lineBottomParams = (ViewGroup.MarginLayoutParams) bottomBack.getLayoutParams();
                    ViewGroup.MarginLayoutParams lineLeftParams = (ViewGroup.MarginLayoutParams) leftBack.getLayoutParams();
                    ViewGroup.MarginLayoutParams lineRightParams = (ViewGroup.MarginLayoutParams) rightBack.getLayoutParams();

                    lineTopParams.leftMargin = 0;
                    lineBottomParams.leftMargin = 0;
                    lineLeftParams.leftMargin = 0;
                    lineRightParams.leftMargin = layoutParams.leftMargin + layoutParams.width;
                    lineTopParams.topMargin = dpToPx(50);
                    lineBottomParams.topMargin = layoutParams.topMargin + layoutParams.height;
                    lineLeftParams.topMargin = layoutParams.topMargin;
                    lineRightParams.topMargin = layoutParams.topMargin;

                    lineTopParams.width = width;
                    lineTopParams.height = layoutParams.topMargin - dpToPx(50);
                    lineBottomParams.width = width;
                    lineBottomParams.height = playerHeight - layoutParams.height - layoutParams.topMargin + dpToPx(50);
                    lineLeftParams.width = layoutParams.leftMargin;
                    lineLeftParams.height = layoutParams.height;
                    lineRightParams.width = width - layoutParams.leftMargin - layoutParams.width;
                    lineRightParams.height = layoutParams.height;

                    // The 30 dp handle is centered on the frame's bottom-right corner, hence the
                    // 15 dp offset.
                    ViewGroup.MarginLayoutParams dragViewParams = (ViewGroup.MarginLayoutParams) dragView.getLayoutParams();
                    dragViewParams.leftMargin = layoutParams.leftMargin + layoutParams.width - dpToPx(15);
                    dragViewParams.topMargin = layoutParams.topMargin + layoutParams.height - dpToPx(15);
                } else {
                    if (v == dragView) {
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) v.getLayoutParams();
                        ViewGroup.MarginLayoutParams frameParams = (ViewGroup.MarginLayoutParams) frame.getLayoutParams();

                        // Wide frame: the handle's x follows the finger and its y is set from it
                        // at 9:16. The checks limit it to the player's right and bottom edges and
                        // to a minimum size, then the frame is sized from the handle, e.g. frame
                        // left 100, handle left 385, 90-pixel handle: width 330, height 185.
                        if (!verFrame) {
                            layoutParams.leftMargin = X - _xDelta;
                            layoutParams.topMargin = ((X - _xDelta - frameParams.leftMargin) * 9 / 16) + frameParams.topMargin;
                            if (layoutParams.leftMargin + dpToPx(15) > playerLeftMargin + playerWidth) {
                                layoutParams.leftMargin = playerLeftMargin + playerWidth - dpToPx(15);
                                layoutParams.topMargin = frameParams.width * 9 / 16 + frameParams.topMargin - dpToPx(15);
                            }
                            if (layoutParams.topMargin + dpToPx(15) > playerTopMargin + playerHeight) {
                                layoutParams.topMargin = playerTopMargin + playerHeight - dpToPx(15);
                                layoutParams.leftMargin = ((layoutParams.topMargin - frameParams.topMargin) * 16 / 9) + frameParams.leftMargin - dpToPx(15);
                            }
                            if (layoutParams.topMargin + dpToPx(15) < frameParams.topMargin + dpToPx(30)) {
                                layoutParams.topMargin = frameParams.topMargin + dpToPx(15);
                                layoutParams.leftMargin = (layoutParams.topMargin - frameParams.topMargin) * 16 / 9 + frameParams.leftMargin;
                            }
                            frameParams.width = layoutParams.leftMargin - frameParams.leftMargin + layoutParams.width / 2;
                            frameParams.height = frameParams.width * 9 / 16;
                        } else {
                            layoutParams.leftMargin = ((Y - _yDelta - frameParams.topMargin) * 9 / 16) + frameParams.leftMargin;
                            layoutParams.topMargin = Y - _yDelta;
                            if (layoutParams.leftMargin + dpToPx(15) > playerLeftMargin + playerWidth) {
                                layoutParams.leftMargin = playerLeftMargin + playerWidth - dpToPx(15);
                                layoutParams.topMargin = ((layoutParams.leftMargin - frameParams.leftMargin) * 16 / 9) + frameParams.topMargin - dpToPx(15);
                            }
                            if (layoutParams.topMargin + dpToPx(15) > playerTopMargin + playerHeight) {
                                layoutParams.topMargin = playerTopMargin + playerHeight - dpToPx(15);
                                layoutParams.leftMargin = frameParams.height * 9 / 16 + frameParams.leftMargin - dpToPx(15);
                            }
                            if (layoutParams.leftMargin + dpToPx(15) < frameParams.leftMargin + dpToPx(30)) {
                                layoutParams.leftMargin = frameParams.leftMargin + dpToPx(15);
                                layoutParams.topMargin = (layoutParams.leftMargin - frameParams.leftMargin) * 16 / 9 + frameParams.topMargin;
                            }
                            frameParams.height = layoutParams.topMargin - frameParams.topMargin + layoutParams.width / 2;
                            frameParams.width = frameParams.height * 9 / 16;
                        }
                        layoutParams.rightMargin = -250;
                        layoutParams.bottomMargin = -250;
                        // The handle is snapped back to the frame's new bottom-right corner,
                        // replacing the positions computed above.
                        layoutParams.leftMargin = frameParams.leftMargin + frameParams.width - dpToPx(15);
                        layoutParams.topMargin = frameParams.topMargin + frameParams.height - dpToPx(15);
                        v.setLayoutParams(layoutParams);

                        ViewGroup.MarginLayoutParams lineTopParams = (ViewGroup.MarginLayoutParams) topBack.getLayoutParams();
                        ViewGroup.MarginLayoutParams lineBottomParams = (ViewGroup.MarginLayoutParams) bottomBack.getLayoutParams();
                        ViewGroup.MarginLayoutParams lineLeftParams = (ViewGroup.MarginLayoutParams) leftBack.getLayoutParams();
                        ViewGroup.MarginLayoutParams lineRightParams = (ViewGroup.MarginLayoutParams) rightBack.getLayoutParams();

                        lineTopParams.leftMargin = 0;
                        lineBottomParams.leftMargin = 0;
                        lineLeftParams.leftMargin = 0;
                        lineRightParams.leftMargin = frameParams.leftMargin + frameParams.width;
                        lineTopParams.topMargin = dpToPx(50);
                        lineBottomParams.topMargin = frameParams.topMargin + frameParams.height;
                        lineLeftParams.topMargin = frameParams.topMargin;
                        lineRightParams.topMargin = frameParams.topMargin;

                        lineTopParams.width = width;
                        lineTopParams.height = frameParams.topMargin - dpToPx(50);
                        lineBottomParams.width = width;
                        lineBottomParams.height = playerHeight - frameParams.height - frameParams.topMargin + dpToPx(50);
                        lineLeftParams.width = frameParams.leftMargin;
                        lineLeftParams.height = frameParams.height;
                        lineRightParams.width = width - frameParams.leftMargin - frameParams.width;
                        lineRightParams.height = frameParams.height;
                    } else if (v == panImageView) {

                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) windowLinearLayout.getLayoutParams();
                        // Same mapping as on ACTION_UP, but out-of-range positions are ignored
                        // here instead of clamped, so the window keeps its last valid width.
                        int panDistance = screenWidth - X - 50;
                        Log.d("ShootActivity", "Distance: " + String.valueOf(panDistance) + "Limit: " + String.valueOf(limit));
                        if (panDistance >= limit && panDistance <= screenWidth) {
                            layoutParams.rightMargin = panDistance;
                            horizontalScrollView.setPadding(0, 0, panDistance, 0);
                            windowLinearLayout.setLayoutParams(layoutParams);
                        }
                    }
                }
                break;
        }
        return true;
    }

    /**
     * Four black views at 80 percent opacity dim the player outside the crop frame; they are added
     * after the frame, and the handle after them, so the handle draws on top.
     */
    private void setBlackBackViews(ViewGroup.MarginLayoutParams params) {
        RelativeLayout rLayout;
        // Get the application's root view
        rLayout = (RelativeLayout) findViewById(R.id.cropRelativeLayout);

        topBack = new View(this);
        bottomBack = new View(this);
        leftBack = new View(this);
        rightBack = new View(this);

        topBack.setBackgroundColor(Color.BLACK);
        bottomBack.setBackgroundColor(Color.BLACK);
        leftBack.setBackgroundColor(Color.BLACK);
        rightBack.setBackgroundColor(Color.BLACK);
        topBack.setAlpha(0.8f);
        bottomBack.setAlpha(0.8f);
        leftBack.setAlpha(0.8f);
        rightBack.setAlpha(0.8f);
        setBlackViewsFrame(params);
        rLayout.addView(topBack);
        rLayout.addView(bottomBack);
        rLayout.addView(leftBack);
        rLayout.addView(rightBack);

        setDragView(params);
    }

    /**
     * Reads the frame's current layout params, so setFrameFrame must have run first; the overlays
     * start 50 dp down, where the player's top is taken to be.
     */
    private void setBlackViewsFrame(ViewGroup.MarginLayoutParams params) {
        ViewGroup.MarginLayoutParams frameParams = (ViewGroup.MarginLayoutParams) frame.getLayoutParams();

        topBack.setLayoutParams(new RelativeLayout.LayoutParams(width, frameParams.topMargin - dpToPx(50)));
        bottomBack.setLayoutParams(new RelativeLayout.LayoutParams(width, playerHeight + playerTopMargin - frameParams.topMargin - frameParams.height));
        leftBack.setLayoutParams(new RelativeLayout.LayoutParams(frameParams.leftMargin, frameParams.height));
        rightBack.setLayoutParams(new RelativeLayout.LayoutParams(width - frameParams.leftMargin - frameParams.width, frameParams.height));

        ViewGroup.MarginLayoutParams lineTopParams = (ViewGroup.MarginLayoutParams) topBack.getLayoutParams();
        ViewGroup.MarginLayoutParams lineBottomParams = (ViewGroup.MarginLayoutParams) bottomBack.getLayoutParams();
        ViewGroup.MarginLayoutParams lineLeftParams = (ViewGroup.MarginLayoutParams) leftBack.getLayoutParams();
        ViewGroup.MarginLayoutParams lineRightParams = (ViewGroup.MarginLayoutParams) rightBack.getLayoutParams();

        lineTopParams.leftMargin = 0;
        lineBottomParams.leftMargin = 0;
        lineLeftParams.leftMargin = 0;
        lineRightParams.leftMargin = frameParams.leftMargin + frameParams.width;
        lineTopParams.topMargin = dpToPx(50);
        lineBottomParams.topMargin = frameParams.topMargin + frameParams.height;
        lineLeftParams.topMargin = frameParams.topMargin;
        lineRightParams.topMargin = frameParams.topMargin;
    }

    private void setDragView(ViewGroup.MarginLayoutParams params) {
        RelativeLayout rLayout;
        // Get the application's root view
        rLayout = (RelativeLayout) findViewById(R.id.cropRelativeLayout);

        dragView = new ImageView(this);
        dragView.setBackground(getResources().getDrawable(R.drawable.scale));
        dragView.setOnTouchListener(this);

        setDragViewFrame();
        rLayout.addView(dragView);
    }

    /**
     * Gives the handle a fresh 30 dp square centered on the frame's bottom-right corner; the
     * rotate button calls it after reshaping the frame.
     */
    private void setDragViewFrame() {
        dragView.setLayoutParams(new RelativeLayout.LayoutParams(dpToPx(30), dpToPx(30)));
        ViewGroup.MarginLayoutParams dragViewParams = (ViewGroup.MarginLayoutParams) dragView.getLayoutParams();
        ViewGroup.MarginLayoutParams frameParams = (ViewGroup.MarginLayoutParams) frame.getLayoutParams();
        dragViewParams.leftMargin = frameParams.leftMargin + frameParams.width - dpToPx(15);
        dragViewParams.topMargin = frameParams.topMargin + frameParams.height - dpToPx(15);
    }

}
