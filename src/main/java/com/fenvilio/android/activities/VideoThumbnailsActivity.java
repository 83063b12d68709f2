/*
 * Uses ffmpeg to extract one frame per second from the video path given in the intent, writing
 * PNGs into the cache directory under a random UUID prefix. When the command finishes, the frames
 * are loaded in numeric order into a horizontal strip inside a DSSScrollView, and each file is
 * deleted once loaded. A progress HUD stays up from onCreate until the frames are loaded or the
 * command cannot start. Dragging a handle moves the right margin of a drag overlay and the scroll
 * view's right padding together, following the finger's x position.
 */
package com.fenvilio.android.activities;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.fenvilio.android.FenvilioApplication;
import com.fenvilio.android.R;
import com.fenvilio.android.tools.DSSScrollView;
import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.io.File;
import java.util.UUID;

public class VideoThumbnailsActivity extends AppCompatActivity implements View.OnTouchListener{
    private DSSScrollView horizontalScrollView;
    private LinearLayout dragImage;

    private FFmpeg ffmpeg;

    /**
     * Stays null when the intent has no path extra.
     */
    private String currentVideoPath;
    /**
     * A fresh random prefix per activity keeps its frames apart from other files in the cache, and
     * the loader rebuilds file names from it.
     */
    private String fileNamePrefix;

    private KProgressHUD progressHUD;

    /**
     * Set only by the frame loader, to the number of frames shown.
     */
    private int thumbnailCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_thumbnails);
        horizontalScrollView = (DSSScrollView) findViewById(R.id.video_thumbnail_scroll);
        // With clipping off, thumbnails stay drawn inside the right padding that the drag handle
        // sets, instead of being cut at the padding edge.
        horizontalScrollView.setClipToPadding(false);
        horizontalScrollView.setClipChildren(false);
        // thumbnailCount still holds its default 0 here, because frames are loaded only after
        // ffmpeg finishes.
        horizontalScrollView.imageViewCount = thumbnailCount;
        ImageView dragger = (ImageView) findViewById(R.id.video_thumbnail_dragger);
        dragger.setOnTouchListener(this);

        dragImage = (LinearLayout) findViewById(R.id.video_thumbnail_drag);
        dragImage.setClipToPadding(true);
        View windowImage = findViewById(R.id.video_thumbnail_window);
        windowImage.setEnabled(false);
        horizontalScrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent ev) {
                // The last log gives the scroll offset as a fraction of the strip width, with each
                // thumbnail a quarter screen wide. For example, width 1080 and 10 thumbnails make
                // a 2700 px strip, so scrollX 540 logs 0.2. With 0 thumbnails, double division
                // yields Infinity or NaN, not an exception.
                if (ev.getAction() == MotionEvent.ACTION_UP) {
                    Log.d("ShootActivity", "" + v + " " + ev);
                    Log.d("ShootActivity", "offset: " + horizontalScrollView.getScrollX() + " " + horizontalScrollView.getScrollY());
                    Log.d("ShootActivity", "" + horizontalScrollView.getScrollX() / ((double) FenvilioApplication.getInstance().getDisplayMetrics().widthPixels / 4 * thumbnailCount));
                } else if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                    // Each new touch clears the scroll view's willStop flag.
                    horizontalScrollView.willStop = false;
                }
                // Returning false lets the scroll view still handle the touch and scroll.
                return false;
            }
        });

        int screenWidth = FenvilioApplication.getInstance().getDisplayMetrics().widthPixels;
        // Starting margin is a quarter screen minus 50 px; for example, 1080 px gives 220.
        int rightMargin = screenWidth / 4 - 50;
        RelativeLayout.LayoutParams dragLayoutParams = (RelativeLayout.LayoutParams) dragImage.getLayoutParams();
        dragLayoutParams.rightMargin = rightMargin;
        dragImage.setLayoutParams(dragLayoutParams);
        // The padding always takes the same value as the overlay's right margin, here and in
        // onTouch.
        horizontalScrollView.setPadding(0, 0, rightMargin, 0);

        String videoPath = getIntent().getStringExtra(VideoPlayerActivity.VIDEO_PATH);
        // If the extra is absent, String.valueOf later passes the text "null" to ffmpeg as its
        // input.
        if (videoPath != null) {
            currentVideoPath = videoPath;
        }
        // Loading errors only show a toast or a log, and extraction is attempted regardless.
        loadFFMpegBinary();
        String path = getCacheDir().toString();
        fileNamePrefix = UUID.randomUUID().toString();

        progressHUD = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("视频处理中")
                .setDimAmount(0.5f);
        // Dismissed either by the frame loader posted from onFinish or when the command is already
        // running.
        progressHUD.show();
        // fps=1 writes one PNG per second of video, scaled to the thumbnail width of a quarter
        // screen. %d numbers the files from 1, which the loading loop depends on.
        execFFmpegCommand(new String[]{"-i", String.valueOf(this.currentVideoPath), "-vf", "fps=1,scale=" + screenWidth / 4 + ":-1",
                path + "/" + fileNamePrefix + "%d.png"});

        Log.d("ShootActivity", getFilesDir().toString() + " " + getCacheDir().toString());
    }

    /**
     * Set on ACTION_DOWN to the finger's raw x minus the overlay's left margin.
     */
    private int _xDelta;
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Raw screen coordinates keep the position independent of where the dragger itself sits.
        final int X = (int) motionEvent.getRawX();
        final int Y = (int) motionEvent.getRawY();
        Log.d("ShootActivity", "OnTouch: " + X + " " + Y);

        // Masking strips the pointer index bits, so that the pointer down and up cases can match.
        switch (motionEvent.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) dragImage.getLayoutParams();
                _xDelta = X - lParams.leftMargin;
                break;
            case MotionEvent.ACTION_UP:
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                break;
            case MotionEvent.ACTION_POINTER_UP:
                break;
            case MotionEvent.ACTION_MOVE:
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) dragImage.getLayoutParams();

                int screenWidth = FenvilioApplication.getInstance().getDisplayMetrics().widthPixels;
                // The margin follows the finger from the right screen edge; for example, width
                // 1080 and X 800 give 230. It goes negative once X passes width minus 50.
                int rightMargin = screenWidth - X - 50;
                params.rightMargin = rightMargin;
                horizontalScrollView.setPadding(0, 0, rightMargin, 0);
                dragImage.setLayoutParams(params);
                break;
        }
        // Consuming every event, ACTION_DOWN included, is what keeps the MOVE events arriving for
        // this view.
        return true;
    }

    /**
     * Loads FFMpeg binary
     */
    private void loadFFMpegBinary() {
        try {
            // An existing instance is reused, and only the binary load is repeated.
            if (ffmpeg == null) {
                Log.d("视频裁剪", "ffmpeg : era nulo");
                ffmpeg = FFmpeg.getInstance(this);
            }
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
        }catch (Exception e){
            Log.d("视频裁剪", "EXception no controlada : " + e);
        }
    }

    /**
     * Executes the command, each element one argument, and, when it finishes, shows the extracted
     * frames as thumbnails
     */
    private void execFFmpegCommand(final String[] command) {
        try {
            ffmpeg.execute(command, new ExecuteBinaryResponseHandler() {

                @Override
                public void onFailure(String s) {
                    // Failure only logs here; the HUD is still dismissed through the onFinish
                    // path.
                    Log.e("ShootActivity", "FAILED with output : "+s);
                }

                @Override
                public void onSuccess(String s) {
                    Log.e("ShootActivity", "SUCCESS with output : "+s);
                }

                @Override
                public void onProgress(String s) {
                    Log.e("ShootActivity", "Started command : ffmpeg " + TextUtils.join(" ", command));
                    Log.e("ShootActivity", "progress : "+s);
                }

                @Override
                public void onStart() {
                    Log.e("ShootActivity", "Started command : ffmpeg " + TextUtils.join(" ", command));
                }

                @Override
                public void onFinish() {
                    Log.e("ShootActivity", "Finished command : ffmpeg " + TextUtils.join(" ", command));
                    Log.d("ShootActivity", "提取图片成功");
                    // Posting to the main looper makes the view changes below run on the UI
                    // thread, whatever thread delivers onFinish.
                    Handler mainHandler = new Handler(getMainLooper());
                    Runnable showFrames = new Runnable() {
                        @Override
                        public void run() {
                            // Starts at 1 to match ffmpeg's %d numbering.
                            int total = 1;
                            String path = getCacheDir().toString();
                            LinearLayout videoFramesLayout = (LinearLayout) findViewById(R.id.video_thumbnail_layout);
                            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
                            int screenWidth = displayMetrics.widthPixels;
                            while (true) {
                                File videoThumbnailFile = new File(path + "/" + fileNamePrefix + String.valueOf(total) + ".png");
                                Log.d("ShootActivity", videoThumbnailFile.toString());
                                // The first missing number ends the loop, so a gap hides every
                                // later frame. If no frames were written, the loop adds none.
                                if (!videoThumbnailFile.exists()) break;
                                Log.d("ShootActivity", videoThumbnailFile.length() + "==============================================================================================================");
                                ImageView imageView = new ImageView(VideoThumbnailsActivity.this);
                                imageView.setImageURI(Uri.fromFile(videoThumbnailFile));
                                // The file is deleted right after setImageURI, which relies on the
                                // image having been read during that call.
                                videoThumbnailFile.delete();
                                // Integer math runs left to right. With width 1080, each thumbnail
                                // is 270 wide and 270*16/9 = 480 tall.
                                imageView.setLayoutParams(new LinearLayout.LayoutParams(screenWidth / 4, screenWidth / 4 * 16 / 9));
                                videoFramesLayout.addView(imageView);
                                total++;
                            }
                            // total ends one past the last file found, so one is subtracted.
                            thumbnailCount = total - 1;
                            Log.d("ShootActivity", "文件不存在");
                            progressHUD.dismiss();
                        }
                    };

                    mainHandler.post(showFrames);
                }
            });
        } catch (FFmpegCommandAlreadyRunningException e) {
            Log.d("FFMPEG exception", ""+e);
            progressHUD.dismiss();
            Toast.makeText(getApplicationContext(), "视频处理失败", Toast.LENGTH_SHORT).show();
        }
    }
}
