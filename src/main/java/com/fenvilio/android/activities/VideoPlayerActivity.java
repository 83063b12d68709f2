/*
 * Shows an event's videos in a vertically paged list and handles the actions a viewer can take on
 * them: posting on-screen comments (danmu), voting, uploading or shooting a video, sharing,
 * reporting, and showing or hiding the comment overlay. onStart reads the intent extras and the
 * stored UUID, queues a FetchVideoJob and shows a progress HUD. Job results come back as EventBus
 * events. Each handler reads the JSON response stored in SnappyDB under the event's job id, parses
 * it with Gson and updates the UI. The videos list and currentPosition pick the video that every
 * per-video action targets, while the static posted and voted_vid drive the camera and vote
 * buttons. Overlays pause playback by posting PlayPauseEvent("pause"), and closing them posts
 * "play".
 */
package com.fenvilio.android.activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baoyz.actionsheet.ActionSheet;
import com.fenvilio.android.Adapters.VideoPlayerAdapter;
import com.fenvilio.android.Adapters.VideoPlayerViewHolder;
import com.fenvilio.android.FenvilioApplication;
import com.fenvilio.android.R;
import com.fenvilio.android.events.FetchStatusEvent;
import com.fenvilio.android.events.FetchedVideoEvent;
import com.fenvilio.android.events.NetWorkErrorEvent;
import com.fenvilio.android.events.PlayPauseEvent;
import com.fenvilio.android.events.PostCommentEvent;
import com.fenvilio.android.events.PostVoteEvent;
import com.fenvilio.android.events.ReportVideoEvent;
import com.fenvilio.android.jobs.FetchStatusJob;
import com.fenvilio.android.jobs.FetchVideoJob;
import com.fenvilio.android.jobs.PostCommentsJob;
import com.fenvilio.android.jobs.PostVoteJob;
import com.fenvilio.android.jobs.ReportVideoJob;
import com.fenvilio.android.jobs.ShareJob;
import com.fenvilio.android.jsons.FetchStatusResponseJson;
import com.fenvilio.android.jsons.FetchVideoResponseJson;
import com.fenvilio.android.jsons.FetchVideoResponseVideo;
import com.fenvilio.android.jsons.PostCommentBodyJson;
import com.fenvilio.android.jsons.SingleErrorResponseJson;
import com.fenvilio.android.tools.PostDanmuView;
import com.fenvilio.android.tools.PromptDialog;
import com.fenvilio.android.tools.PromptDialogType;
import com.google.gson.Gson;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.lsjwzh.widget.recyclerviewpager.RecyclerViewPager;
import com.path.android.jobqueue.JobManager;
import com.snappydb.DB;
import com.snappydb.DBFactory;
import com.snappydb.SnappydbException;

import de.greenrobot.event.EventBus;

import java.util.List;

/**
 * Implements OnTouchListener so the comment box can be dragged, ActionSheetListener for every
 * action sheet it opens, and PromptDialog so PromptDialogActivity can call back into
 * confirmAction.
 */
public class VideoPlayerActivity extends AppCompatActivity implements View.OnTouchListener, ActionSheet.ActionSheetListener, PromptDialog {
    public static final String VIDEO_PATH = "com.fenvilio.android.video_path";

    /**
     * Holds the "type" intent extra. It stays "" when the extra is absent, so the equals("") check
     * in the video handler never sees null.
     */
    private String type = "";
    private JobManager jobManager;
    public RecyclerViewPager playerList;
    private List<FetchVideoResponseVideo> videos;
    private LinearLayout noVideoView;
    private TextView hourLabel;
    private TextView minLabel;
    private TextView secLabel;
    private TextView mmLabel;
    private InputMethodManager inputMethodManager;
    private String oid;
    private PromptDialogType promptType;
    private EditText commentEditText;
    /**
     * Static, so the value outlives this instance. It is set from the fetched status and read by
     * changePostVoteStatus to lock the camera button.
     */
    public static boolean posted;
    /**
     * The vid the user already voted for in this event, or null if there is none. The status
     * response and a successful vote both set it.
     */
    public static String voted_vid;
    private ImageButton voteButton;
    private ImageButton cameraButton;
    private RelativeLayout parentLayout;
    private ActionSheet videoSelectActionSheet;
    private ActionSheet actionSheet;
    private ActionSheet shareActionSheet;
    private KProgressHUD progressHUD;
    /**
     * Index into videos of the page on screen. The scroll and page-change listeners update it, and
     * vote, comment, share and report all read it.
     */
    private int currentPosition;





    /**
     * The "name" extra, shown as the screen title in onStart.
     */
    private String eventName;
    /**
     * Event end time in seconds, read with getIntExtra, so it defaults to 0. catTime converts it
     * to milliseconds.
     */
    private long end;
    private long time;
    /**
     * Countdown for the time labels. It is created in catTime only when the end time is still in
     * the future and is cancelled in onStop.
     */
    private MyCount myCount;
    /**
     * Event id from the "eid" extra. It is static and public, and it is passed to the status,
     * vote, share and shoot steps.
     */
    public static String eid;


    /**
     * Distance between the finger's raw screen position and the comment box's margins, recorded at
     * ACTION_DOWN. Keeping it means the grabbed point stays under the finger while dragging.
     */
    private int _xDelta;
    private int _yDelta;
    PostDanmuView postDanmuView;

    // Types of otherButtonTitles

    private String otherHideTitles[] = {"分享", "隐藏弹幕", "举报"};
    /**
     * Both arrays keep the order share, toggle comments, report, which matches cases 0, 1 and 2 in
     * onOtherButtonClick. Only the middle label differs, chosen by
     * VideoPlayerViewHolder.commentIsHide.
     */
    private String otherShowTitles[] = {"分享", "显示弹幕", "举报"};

    private String shareTitles[] = {"微信", "朋友圈", "微博"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);


        parentLayout = (RelativeLayout) findViewById(R.id.video_player_parent);
        // Job queue shared through the application object. Each job's result comes back to the
        // onEventMainThread handlers below.
        jobManager = FenvilioApplication.getInstance().getJobManager();

        String getType = getIntent().getStringExtra("type");
        if (getType != null) {
            type = getType;
        }
        // All four action buttons stay hidden until the video list has loaded; the
        // FetchedVideoEvent handler decides which ones to reveal.
        findViewById(R.id.post_button).setVisibility(View.INVISIBLE);
        findViewById(R.id.like_button).setVisibility(View.INVISIBLE);
        findViewById(R.id.shoot_button).setVisibility(View.INVISIBLE);
        findViewById(R.id.more_button).setVisibility(View.INVISIBLE);

        voteButton = (ImageButton) findViewById(R.id.like_button);
        cameraButton = (ImageButton) findViewById(R.id.shoot_button);

        playerList = (RecyclerViewPager) findViewById(R.id.videoPlayerList);
    }

    /**
     * Requires videos to be loaded; currentPosition must be a valid index unless the list is empty,
     * where voted_vid is null. After a post, the camera stays disabled. Once any vid is voted,
     * voting is disabled on every page: the voted video shows the voted icon at full opacity,
     * others are dimmed to 0.3. While voted_vid is null the vote button is enabled with the vote
     * icon.
     */
    private void changePostVoteStatus() {
        // Once posted, the camera shows its used icon and stops responding to taps.
        if (posted) {
            cameraButton.setImageResource(R.drawable.cameraed);
            cameraButton.setEnabled(false);
        } else {
            cameraButton.setImageResource(R.drawable.camera);
            cameraButton.setEnabled(true);
        }
        Log.d("视频播放", "change vote button " + voted_vid + " currentPosition: " + currentPosition + " " + (videos.isEmpty() ? "" : videos.get(currentPosition).getVid()));
        if (voted_vid != null) {
            if (videos.get(currentPosition).getVid().equals(voted_vid)) {
                voteButton.setImageResource(R.drawable.voted);
                voteButton.setEnabled(false);
                voteButton.setAlpha(1.0f);

            } else {
                Log.d("ShootActivity", "set vote button alpha");
                voteButton.setImageResource(R.drawable.vote);
                voteButton.setEnabled(false);
                voteButton.setAlpha(0.3f);
            }
        } else {
            voteButton.setImageResource(R.drawable.vote);
            voteButton.setEnabled(true);
            voteButton.setAlpha(1.0f);
        }
    }

    /**
     * Receives the result of the FetchStatusJob that is queued 500 ms after the videos load. A
     * SnappydbException while opening or reading skips the update, so posted and voted_vid keep
     * their earlier values.
     */
    public void onEventMainThread(FetchStatusEvent event) {
        DB snappydb = null;
        try {
            snappydb = DBFactory.open(this);
            // The exists check only logs. The get below runs either way.
            if (snappydb.exists(event.getJobId())) {
                Log.d("视频播放", "fuckthis");
            } else {
                Log.d("视频播放", "fuckuall");
            }
            String response = snappydb.get(event.getJobId());
            Gson gson = FenvilioApplication.getInstance().getGson();
            FetchStatusResponseJson json = gson.fromJson(response, FetchStatusResponseJson.class);
            posted = json.isPosted();
            voted_vid = json.getVoted();
            Log.d("视频播放", posted + "|" + voted_vid);
            changePostVoteStatus();
            Log.d("ShootActivity", response);
        } catch (SnappydbException e) {
            Log.d("视频播放", "fuck" + e);
        } finally {
            // Closing in finally releases the store whether parsing succeeded or failed, and an
            // error on close is ignored.
            try {
                if (snappydb != null) snappydb.close();
            } catch (SnappydbException e) {
            }
        }
    }

    /**
     * Receives the video list fetched in onStart. A new adapter is built on every delivery, so
     * each restart rebuilds the pager from fresh data.
     */
    public void onEventMainThread(FetchedVideoEvent event) {
        try {
            DB snappydb = DBFactory.open(getApplication().getApplicationContext());

            String response = snappydb.get(event.getJobId());
            Gson gson = FenvilioApplication.getInstance().getGson();
            FetchVideoResponseJson json = gson.fromJson(response, FetchVideoResponseJson.class);
            // The list is replaced outright, and currentPosition is not reset here.
            videos = json.getVideos();
            Log.d("呵呵", videos.size()+"");
            // changePostVoteStatus is called only for a non-empty list, because it indexes videos
            // at currentPosition.
            if (videos.size() > 0) {
                LinearLayoutManager layoutManager = new LinearLayoutManager(this);
                layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
                playerList.setLayoutManager(layoutManager);
                playerList.setAdapter(new VideoPlayerAdapter(this, videos));
                changePostVoteStatus();
            } else {
                // With no videos the pager is cleared and the empty view is shown. noVideoView is
                // already assigned, because onStart looks it up before this screen can receive any
                // event.
                playerList.removeAllViewsInLayout();
                noVideoView.setVisibility(View.VISIBLE);
            }
            Log.d("视频列表","完成下载视频列表");
            progressHUD.dismiss();
            snappydb.close();

            // An empty type means a regular event view. After 500 ms the posted/voted status is
            // fetched and all four buttons are revealed; an event without videos, with nothing to
            // comment on, vote for or share, shows the shoot button alone. Any other type only gets
            // the more button.
            if (type.equals("")) {
                Log.d("呵呵","fuckthis");
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Its result arrives as FetchStatusEvent, which sets posted and voted_vid
                        // and refreshes the buttons.
                        jobManager.addJob(new FetchStatusJob(eid));
                        // The post, like and more buttons appear only when there are videos, while
                        // the shoot button always appears.
                        int shown = videos.size() > 0 ? View.VISIBLE : View.INVISIBLE;
                        findViewById(R.id.post_button).setVisibility(shown);
                        findViewById(R.id.like_button).setVisibility(shown);
                        findViewById(R.id.shoot_button).setVisibility(View.VISIBLE);
                        findViewById(R.id.more_button).setVisibility(shown);
                    }
                }, 500);
            } else {
                Log.d("呵呵","进来了哈哈哈");
                findViewById(R.id.more_button).setVisibility(View.VISIBLE);
            }
        } catch (SnappydbException e) {
        }
    }

    @Override
    protected void onStop() {
        // Registration spans onStart to onStop only, so job results that arrive while stopped are
        // not delivered here. The video fetch and the countdown are started again on every onStart.
        EventBus.getDefault().unregister(this);
        if (myCount != null) {
            // The timer is rebuilt by catTime on the next onStart, so cancelling it here stops
            // tick updates while the screen is hidden.
            stopTime();
        }
        super.onStop();
    }

    @Override
    protected void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
        Log.d("asdfasfd", "onStart: ");
        Intent intent = getIntent();
        if (intent.getStringExtra("type") != null) {
            type = intent.getStringExtra("type");
        }
        // end falls back to 0 when the extra is missing, and catTime then computes a negative
        // time, so no countdown starts.
        eid = intent.getStringExtra("eid");
        end = intent.getIntExtra("end", 0);
        eventName = intent.getStringExtra("name");

        voteButton = (ImageButton) findViewById(R.id.like_button);
        cameraButton = (ImageButton) findViewById(R.id.shoot_button);

        // oid comes from the "UUID" key, read each time the screen comes back, so a login from
        // this screen takes effect. On a SnappydbException it stays null and is still passed to
        // the jobs.
        try {
            DB snappydb = DBFactory.open(getApplicationContext());
            oid = snappydb.get("UUID");
            snappydb.close();
        } catch (SnappydbException e) {
        }
        // The fetch is queued on every start. Its result is handled by the FetchedVideoEvent
        // handler, and a failure by the NetWorkErrorEvent handler.
        jobManager.addJob(new FetchVideoJob(type,eid,oid));
        // This HUD stays up until the video handler dismisses it or a network error arrives.
        progressHUD = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("请稍候")
                .setDimAmount(0.5f)
                .show();
        // When scrolling stops, currentPosition takes the first visible item. The page-change
        // listener below also sets it and refreshes the buttons for the new page.
        playerList.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                currentPosition=layoutManager.findFirstVisibleItemPosition();
            }
        });

        playerList.addOnPageChangedListener(new RecyclerViewPager.OnPageChangedListener() {
            @Override
            public void OnPageChanged(int oldPosition, int newPosition) {
                currentPosition=newPosition;
                // Refreshing on each page change lets the vote button switch between voted, dimmed
                // and enabled for that page's video.
                changePostVoteStatus();
                Log.d("ShootActivity", String.valueOf(oldPosition)+"   "+String.valueOf(newPosition));
            }
        });

        // Hidden on each start; only an empty video list shows it again.
        noVideoView = (LinearLayout) findViewById(R.id.videoPlayerNoVideoView);
        noVideoView.setVisibility(View.GONE);
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        hourLabel = (TextView) findViewById(R.id.playerListTimeHourLabel);
        minLabel = (TextView) findViewById(R.id.playerListTimeMinLabel);
        secLabel = (TextView) findViewById(R.id.playerListTimeSecLabel);
        mmLabel = (TextView) findViewById(R.id.playerListTimeMMLabel);
        TextView title=(TextView)findViewById(R.id.playerTitleLabel);
        title.setText(eventName);
        // The LED-style font asset is applied to the four countdown labels.
        Typeface face = Typeface.createFromAsset(this.getAssets(), "UnidreamLED.ttf");
        hourLabel.setTypeface(face);
        minLabel.setTypeface(face);
        secLabel.setTypeface(face);
        mmLabel.setTypeface(face);

        catTime(end);
        // posted and voted_vid are public statics and can change while this screen is stopped, so
        // an already loaded list re-applies them on return.
        if (videos != null && videos.size() > 0) {
            changePostVoteStatus();
        }

    }
    /**
     * Converts the end time in seconds to the remaining milliseconds. Example: if endtime is 90 s
     * after now, time = 90000, and a 10 ms timer starts. When time is 0 or less, no timer starts
     * and the labels keep their layout text.
     */
    private void catTime(long endtime) {

        long nowTime = System.currentTimeMillis();
        time = endtime * 1000 - nowTime;
        Log.d("倒计时nowTime", "" + nowTime);
        Log.d("倒计时endTime", "" + endtime);
        if (time > 0) {
            Log.d("倒计时time", "" + time);
            // A 10 ms interval lets the last label count hundredths of a second.
            myCount = new MyCount(time, 10);
            myCount.start();
        }
    }
    private void stopTime(){
        myCount.cancel();
    }
    /**
     * onFinish does nothing, so the labels keep the values from the last tick.
     */
    class MyCount extends CountDownTimer {

        public MyCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {

        }

        @Override
        public void onTick(long millisUntilFinished) {

            // Works in hundredths of a second. Example: 3,723,450 ms gives totle 372345, so hour =
            // 372345/360000 = 1, min = 12345/6000 = 2, sec = (372345 % 6000)/100 = 3, last = 45,
            // and the display reads 01 02 03 45.
            long totle = millisUntilFinished / 10;


            long hour = totle / (60 * 60 * 100);
            long min = (totle % ((60 * 60 * 100))) / (60 * 100);
            // % and / have equal precedence and evaluate left to right, so this is (totle % 6000)
            // / 100.
            long sec = (totle % (60 * 100) / 100);
            long last = totle % (100);

            hourLabel.setText(hour + "");
            minLabel.setText(min + "");
            secLabel.setText(sec + "");
            mmLabel.setText(last + "");
            // Values under 10 are padded to two digits. Hours of 100 or more simply show more
            // digits.
            if (hour < 10) {
                hourLabel.setText("0" + hour + "");
            }
            if (min < 10) {
                minLabel.setText("0" + min + "");
            }
            if (sec < 10) {
                secLabel.setText("0" + sec + "");
            }
            if (last < 10) {
                mmLabel.setText("0" + last + "");
            }
        }
    }

    /**
     * Result of PostCommentsJob. Only the error code is logged; the UI does not change.
     */
    public void onEventMainThread(PostCommentEvent event) {
        Log.d("ShootActivity", "发送弹幕完成");
        try {
            DB snappydb = DBFactory.open(getApplication().getApplicationContext());
            String response = snappydb.get(event.getJobId());
            Gson gson = FenvilioApplication.getInstance().getGson();
            SingleErrorResponseJson json = gson.fromJson(response, SingleErrorResponseJson.class);
            Log.d("ShootActivity", String.valueOf(json.getError()));
            snappydb.close();
        } catch (SnappydbException e) {
        }
    }

    /**
     * Result of PostVoteJob. An error code of "0" counts as success and records the event's vid as
     * voted, which disables voting on every page.
     */
    public void onEventMainThread(PostVoteEvent event) {
        try {
            DB snappydb = DBFactory.open(getApplication().getApplicationContext());

            String response = snappydb.get(event.getJobId());
            Gson gson = FenvilioApplication.getInstance().getGson();
            SingleErrorResponseJson json = gson.fromJson(response, SingleErrorResponseJson.class);
            Log.d("like", String.valueOf(json.getError()));
            Log.d("like", response);
            if (String.valueOf(json.getError()).equals("0")) {
                Log.d("like", "点赞成功");
                voted_vid = event.getVid();
                changePostVoteStatus();
            } else {
                // On failure the HUD is dismissed in case it is showing, and a network error toast
                // appears.
                progressHUD.dismiss();
                Log.d("like", "hhhhh");
                Toast.makeText(getApplicationContext(), "网络错误", Toast.LENGTH_SHORT).show();
            }
            snappydb.close();
        } catch (SnappydbException e) {
        }
    }

    /**
     * Result of ReportVideoJob; it only logs the error code.
     */
    public void onEventMainThread(ReportVideoEvent event) {
        Log.d("ShootActivity", "举报成功");
        try {
            DB snappydb = DBFactory.open(getApplication().getApplicationContext());
            String response = snappydb.get(event.getJobId());
            Gson gson = FenvilioApplication.getInstance().getGson();
            SingleErrorResponseJson json = gson.fromJson(response, SingleErrorResponseJson.class);
            Log.d("ShootActivity", String.valueOf(json.getError()));
            if (json.getError() == 0) {
                Log.d("ShootActivity", "举报成功");
            }
            snappydb.close();
        } catch (SnappydbException e) {
        }
    }

    /**
     * Any job's network failure ends the loading state and shows a toast.
     */
    public void onEventMainThread(NetWorkErrorEvent event) {
        progressHUD.dismiss();
        Toast.makeText(getApplicationContext(), "网络错误", Toast.LENGTH_SHORT).show();
    }

    public void back(View view) {
        super.onBackPressed();
    }

    /**
     * Opens the share / toggle comments / report sheet and pauses playback. onDismiss resumes it
     * when the sheet closes.
     */
    public void more(View view) {
        actionSheet = ActionSheet.createBuilder(this, getSupportFragmentManager())
                .setCancelButtonTitle("取消")
                .setOtherButtonTitles(VideoPlayerViewHolder.commentIsHide? otherShowTitles:otherHideTitles)
                .setCancelableOnTouchOutside(true).setListener(this).show();
        EventBus.getDefault().post(new PlayPauseEvent("pause"));
    }

    /**
     * Login is read from the "LOGIN" boolean in SnappyDB. A missing key or a store error counts as
     * logged out and opens LoginActivity.
     */
    public void postDanmu(View view) {

        Boolean loggedIn = false;
        try {
            DB snappydb = DBFactory.open(getApplication().getApplicationContext());
            if (snappydb.exists("LOGIN")) {
                loggedIn = snappydb.getBoolean("LOGIN");
            }
            snappydb.close();
        } catch (SnappydbException e) {}
        if (!loggedIn) {
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
        } else {
            // A new comment box is added on each call. makeDanmu removes it on both send and
            // cancel.
            postDanmuView = new PostDanmuView(this);
            parentLayout.addView(postDanmuView);


            EventBus.getDefault().post(new PlayPauseEvent("pause"));
            commentEditText = postDanmuView.commentInputText;
            commentEditText.requestFocus();
            inputMethodManager.showSoftInput(commentEditText, InputMethodManager.SHOW_IMPLICIT);
            postDanmuView.cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    makeDanmu(postDanmuView, false);
                }
            });
            commentEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    Log.d("ShootActivity", "============================================");
                    if (actionId == EditorInfo.IME_ACTION_SEND) {
                        Log.d("ShootActivity", "发布弹幕");
                        makeDanmu(postDanmuView, true);
                    }
                    // Returning false leaves the editor action to the default handling as well.
                    return false;
                }
            });
            // Touches on the box and on its drag handle both go to onTouch, which moves the box in
            // either case.
            postDanmuView.setOnTouchListener(this);
            postDanmuView.dragView.setOnTouchListener(this);
        }

    }


    /**
     * Hides the keyboard first. When push is true, it posts the comment text with the box position
     * as fractions of the screen and the current playback time in seconds. Example: left 270 px of
     * 1080 gives x "0.25", top 480 px of 1920 gives y "0.25", and a player at 12500 ms gives time
     * "12.5". The box is always removed and playback resumed.
     */
    public void makeDanmu(PostDanmuView pdm, boolean push) {
        inputMethodManager.hideSoftInputFromWindow(commentEditText.getWindowToken(), 0);
        if (push) {
            Rect danmuArea = new Rect();
            pdm.getGlobalVisibleRect(danmuArea);
            Log.d("ShootActivity",String.valueOf(danmuArea));
            Log.d("ShootActivity", commentEditText.getText().toString());
            // The holder at currentPosition supplies the player whose position stamps the comment.
            // The comment is posted against the same index's vid.
            VideoPlayerViewHolder vh = (VideoPlayerViewHolder) playerList.findViewHolderForAdapterPosition(currentPosition);
            DisplayMetrics dm = FenvilioApplication.getInstance().getResources().getDisplayMetrics();
            int width = dm.widthPixels;
            int height = dm.heightPixels;
            PostCommentBodyJson newComment = new PostCommentBodyJson(oid, commentEditText.getText().toString(),
                    String.valueOf(danmuArea.left*1.0/width),
                    String.valueOf(danmuArea.top*1.0/height),
                    String.valueOf((vh.player.getCurrentPosition())/1000.0));
            Log.d("ShootActivity", "time: " + newComment.time + "x: " + newComment.x + "y: " + newComment.y);
            jobManager.addJob(new PostCommentsJob(newComment, videos.get(currentPosition).vid));
        }
        parentLayout.removeView(pdm);
        EventBus.getDefault().post(new PlayPauseEvent("play"));

    }

    /**
     * Logged-in users get a confirmation dialog. The static callingActivity lets
     * PromptDialogActivity call confirmAction on this instance.
     */
    public void likeVideo(View view) {
        Boolean loggedIn = false;
        try {
            DB snappydb = DBFactory.open(getApplication().getApplicationContext());
            if (snappydb.exists("LOGIN")) {
                loggedIn = snappydb.getBoolean("LOGIN");
            }
            snappydb.close();
        } catch (SnappydbException e) {}
        if (!loggedIn) {
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
        } else {
            promptType = PromptDialogType.Vote;
            Intent promptIntent = new Intent(this, PromptDialogActivity.class);
            PromptDialogActivity.callingActivity = this;
            promptIntent.putExtra("dialogType", promptType);
            startActivity(promptIntent);
        }
    }

    /**
     * Logged-in users get an upload / shoot sheet, handled in the videoSelectActionSheet branch of
     * onOtherButtonClick.
     */
    public void shootVideo(View view) {
        Boolean loggedIn = false;
        try {
            DB snappydb = DBFactory.open(getApplication().getApplicationContext());
            if (snappydb.exists("LOGIN")) {
                loggedIn = snappydb.getBoolean("LOGIN");
            }
            snappydb.close();
        } catch (SnappydbException e) {}
        if (!loggedIn) {
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
            return;
        }

        videoSelectActionSheet = ActionSheet.createBuilder(this, getSupportFragmentManager())
                .setCancelButtonTitle("取消")
                .setOtherButtonTitles("上传", "拍摄")
                .setCancelableOnTouchOutside(true).setListener(this).show();
    }

    /**
     * Only the Vote prompt is handled. It votes for the video at currentPosition at the moment of
     * confirmation, and the result arrives as PostVoteEvent.
     */
    @Override
    public void confirmAction() {
        Log.d("提现", "点击确认方法");
        switch (promptType) {
            case Vote:
                jobManager.addJob(new PostVoteJob(eid, videos.get(currentPosition).vid,oid));
                break;
        }
    }

    /**
     * Reports whether the device declares PackageManager.FEATURE_CAMERA.
     */
    private boolean checkCameraHardware(Context context) {
        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)){
            return true;
        } else {// 设备没有摄像头
            return false;
        }
    }

    /**
     * Drags the comment box using raw screen coordinates. Example: DOWN at (500, 800) with margins
     * (100, 300) stores a delta of (400, 500); a MOVE to (650, 900) sets the margins to (250,
     * 400).
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        Log.d("ShootAcitvity", "" + v + event);
        final int X = (int) event.getRawX();
        final int Y = (int) event.getRawY();
        Log.d("清除缓存", X+"|"+Y);
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // Focus is cleared during the press and the drag, then given back with the
                // keyboard on ACTION_UP, so typing resumes after a move.
                commentEditText.clearFocus();
                RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) postDanmuView.getLayoutParams();
                _xDelta = X - lParams.leftMargin;
                _yDelta = Y - lParams.topMargin;
                break;
            case MotionEvent.ACTION_UP:
                commentEditText.requestFocus();
                inputMethodManager.showSoftInput(commentEditText, InputMethodManager.SHOW_IMPLICIT);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                break;
            case MotionEvent.ACTION_POINTER_UP:
                break;
            case MotionEvent.ACTION_MOVE:
                commentEditText.clearFocus();
                if (v == postDanmuView) {
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) v.getLayoutParams();
                    layoutParams.leftMargin = X - _xDelta;
                    layoutParams.topMargin = Y - _yDelta;
                    // Negative right and bottom margins keep RelativeLayout from shrinking the box
                    // as it nears the right or bottom edge.
                    layoutParams.rightMargin = -250;
                    layoutParams.bottomMargin = -250;
                    v.setLayoutParams(layoutParams);
                } else if (v == postDanmuView.dragView) {
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) postDanmuView.getLayoutParams();
                    layoutParams.leftMargin = X - _xDelta;
                    layoutParams.topMargin = Y - _yDelta;
                    layoutParams.rightMargin = -250;
                    layoutParams.bottomMargin = -250;
                    Log.d("清除缓存 hhhhhhhh      ", layoutParams.leftMargin+"|"+layoutParams.topMargin);
                    postDanmuView.setLayoutParams(layoutParams);
                }
                break;
        }
        // Consuming every event keeps the rest of the gesture coming to this listener.
        return true;
    }


    /**
     * Runs when any of this screen's sheets closes and resumes playback.
     */
    @Override
    public void onDismiss(ActionSheet actionSheet, boolean isCancel) {
        EventBus.getDefault().post(new PlayPauseEvent("play"));
        Log.d("ShootActivity", String.valueOf(isCancel));
    }

    /**
     * Bottom popup with three share targets. Each target queues a ShareJob for the current video
     * with its channel string ("wechat", "feeds" or "weibo") and closes the popup.
     */
    private void showPopupWindow() {
        View contentView = LayoutInflater.from(this).inflate(R.layout.popup_layout, null);
        ImageButton wechatButton = (ImageButton) contentView.findViewById(R.id.loginWechat);
        ImageButton wxCircleButton = (ImageButton) contentView.findViewById(R.id.wxcircle);
        ImageButton weibobutton = (ImageButton) contentView.findViewById(R.id.loginWeibo);
        Button cancelButton = (Button) contentView.findViewById(R.id.cancel_popup);
        RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.video_player_parent);
        final PopupWindow popupWindow = new PopupWindow(contentView, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        //微信分享
        wechatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                jobManager.addJob(new ShareJob( videos.get(currentPosition).getVid(), eid,"wechat", VideoPlayerActivity.this));
                popupWindow.dismiss();
                Log.d("ShootActivity", "wechat");

            }
        });
        //分享到朋友圈
        wxCircleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                jobManager.addJob(new ShareJob( videos.get(currentPosition).getVid(), eid,"feeds", VideoPlayerActivity.this));
                popupWindow.dismiss();
                Log.d("ShootActivity", "feeds");

            }
        });
        //分享到微博
        weibobutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                jobManager.addJob(new ShareJob( videos.get(currentPosition).getVid(), eid,"weibo", VideoPlayerActivity.this));
                popupWindow.dismiss();
                Log.d("ShootActivity", "weibo");
            }
        });
        popupWindow.showAtLocation(relativeLayout, Gravity.BOTTOM, 0, 0);
        // Set after the popup is already showing.
        popupWindow.setOutsideTouchable(false);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
    }

    /**
     * Dispatches by which sheet was tapped, comparing it to the stored instances: the more sheet,
     * the upload/shoot sheet, or any other sheet, which is treated as share.
     */
    @Override
    public void onOtherButtonClick(ActionSheet actionSheet, int index) {
        Log.d("ShootActivity", String.valueOf(index) + "============================");

        if (actionSheet == this.actionSheet) {
            switch (index) {
                case 0:
                    // Sharing requires login, checked the same way as in postDanmu.
                    Boolean loggedIn = false;
                    try {
                        DB snappydb = DBFactory.open(getApplication().getApplicationContext());
                        if (snappydb.exists("LOGIN")) {
                            loggedIn = snappydb.getBoolean("LOGIN");
                        }
                        snappydb.close();
                    } catch (SnappydbException e) {}
                    if (!loggedIn) {
                        Intent intent = new Intent(this, LoginActivity.class);
                        startActivity(intent);
                    } else {
                        Log.d("ShootActivity", "分享");
                        showPopupWindow();
                    }
                    break;
                case 1:
                    // Showing comments schedules VideoPlayerViewHolder's static updateTask after
                    // 500 ms, and hiding removes it. The flag also sets the label that more()
                    // shows next time.
                    if (VideoPlayerViewHolder.commentIsHide) {
                        Log.d("ShootActivity", "显示弹幕");
                        VideoPlayerViewHolder.progressHandler.postDelayed(VideoPlayerViewHolder.updateTask, 500);
                        VideoPlayerViewHolder.commentIsHide = false;
                    } else {
                        Log.d("ShootActivity", "隐藏弹幕");
                        VideoPlayerViewHolder.progressHandler.removeCallbacks(VideoPlayerViewHolder.updateTask);
                        VideoPlayerViewHolder.commentIsHide = true;

                    }
                    break;
                case 2:
                    Boolean loggedIn1 = false;
                    try {
                        DB snappydb = DBFactory.open(getApplication().getApplicationContext());
                        if (snappydb.exists("LOGIN")) {
                            loggedIn1 = snappydb.getBoolean("LOGIN");
                        }
                        snappydb.close();
                    } catch (SnappydbException e) {}
                    if (!loggedIn1) {
                        Intent intent = new Intent(this, LoginActivity.class);
                        startActivity(intent);
                    } else {
                        Log.d("ShootActivity", "举报");
                        // Reports the video at currentPosition, and the result comes back as
                        // ReportVideoEvent.
                        jobManager.addJob(new ReportVideoJob(videos.get(currentPosition).getVid()));
                        break;
                    }
            }
        } else if (actionSheet == videoSelectActionSheet) {
            switch (index) {
                case 0:
                    Log.d("ShootActivity", "上传");
                    Intent albumIntent = new Intent(this, AlbumListActivity.class);
                    startActivity(albumIntent);
                    break;
                case 1:
                    Log.d("ShootActivity", "拍摄");
                    Intent shootIntent = new Intent(this, ShootActivity.class);
                    // ShootActivity receives the event id. It starts only when checkCameraHardware
                    // finds a camera; otherwise the tap does nothing.
                    shootIntent.putExtra("eid", eid);
                    if (checkCameraHardware(this) == true) {
                        startActivity(shootIntent);
                    }
                    else if(checkCameraHardware(this) == false){
                        return;
                    }
                    break;
            }

        } else {
            // Indices follow the order WeChat, Moments, Weibo, and each queues a ShareJob for the
            // current video with the matching channel.
            switch (index) {
                case 0:
                    Log.d("ShootActivity", "微信");
                    jobManager.addJob(new ShareJob( videos.get(currentPosition).getVid(), eid, "wechat", this));
                    break;
                case 1:
                    Log.d("ShootActivity", "朋友圈");
                    jobManager.addJob(new ShareJob( videos.get(currentPosition).getVid(), eid, "feeds", this));
                    break;
                case 2:
                    Log.d("ShootActivity", "微博");
                    jobManager.addJob(new ShareJob( videos.get(currentPosition).getVid(), eid,"weibo", this));
                    break;
            }
        }
    }
}
