/*
 * Each page plays one entry of the shared video list, chosen by its adapter position, and overlays
 * timed comments on it. When the page is attached, it plays a file whose path is stored in
 * SnappyDB under the vid, or starts a download job and shows a progress dialog until a
 * DownloadedVideoEvent supplies the path. Once playback is prepared, a comments fetch job runs;
 * the resulting event loads the comments and starts the shared polling task. PlayPauseEvent then
 * starts or stops that polling, and detaching cancels the page's jobs and pauses the player.
 */
package com.fenvilio.android.Adapters;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.fenvilio.android.FenvilioApplication;
import com.fenvilio.android.R;
import com.fenvilio.android.activities.VideoPlayerActivity;
import com.fenvilio.android.events.DownloadVideoProgressEvent;
import com.fenvilio.android.events.DownloadedVideoEvent;
import com.fenvilio.android.events.FetchedCommentsEvent;
import com.fenvilio.android.events.NetWorkErrorEvent;
import com.fenvilio.android.events.PlayPauseEvent;
import com.fenvilio.android.jobs.DownloadVideoJob;
import com.fenvilio.android.jobs.FetchCommentsJob;
import com.fenvilio.android.jsons.FetchVideoResponseVideo;
import com.fenvilio.android.jsons.PostCommentBodyJson;
import com.fenvilio.android.jsons.VideoCommentsJson;
import com.fenvilio.android.tools.CommentView;
import com.fenvilio.android.tools.CustomVideoView;
import com.google.gson.Gson;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.path.android.jobqueue.JobManager;
import com.path.android.jobqueue.TagConstraint;
import com.snappydb.DB;
import com.snappydb.DBFactory;
import com.snappydb.SnappydbException;

import de.greenrobot.event.EventBus;

import java.util.List;

/**
 * Page of a vertical video list. It plays a cached file or downloads it first, and shows timed
 * comments over the video. A holder is registered on the default EventBus while its page is
 * attached to the window, so every page on screen receives every event.
 */
public class VideoPlayerViewHolder extends RecyclerView.ViewHolder {
    /**
     * Polling period in milliseconds. It also sets the matching window for comments: 500 / 2000.0
     * gives 0.25 seconds on each side of the playback position.
     */
    public static final int updateInterval = 500;
    /**
     * These static fields are shared by all holders. updateTask is the commentTask of the holder
     * whose comments were fetched last, so the handler polls the page on screen.
     */
    public static Handler progressHandler = new Handler(Looper.getMainLooper());
    public static Runnable updateTask;
    /**
     * Per-holder polling body. It only runs once it has been copied into updateTask and posted on
     * progressHandler.
     */
    private Runnable commentTask;
    /**
     * When true, no comment fetch jobs are queued on prepare or completion, and "play" does not
     * restart polling.
     */
    public static boolean commentIsHide = false;

    public ImageView cover;
    public CustomVideoView player;
    /**
     * Shared with the adapter. getAdapterPosition() indexes this list to find the page's own video
     * and vid.
     */
    public List<FetchVideoResponseVideo> videos;
    public VideoPlayerActivity videoPlayerActivity;
    public String currentVideoPath;
    /**
     * Determinate dialog scaled from 0 to 100. It is shown while a download runs and dismissed on
     * download, detach or network error.
     */
    private KProgressHUD progressHUD;
    private ScaleAnimation scaleAnimation = new ScaleAnimation(1.2f, 1.2f, 1.2f, 1.2f);
    private RelativeLayout itemLayout;
    /**
     * Application-wide job queue. Jobs are cancelled on detach by using the vid as their tag.
     */
    public JobManager jobManager;
    /**
     * Null until this page's FetchedCommentsEvent arrives. While it stays null, commentTask does
     * nothing and does not reschedule itself.
     */
    private List<PostCommentBodyJson> comments;
    private ImageView winnerImageView;

    public VideoPlayerViewHolder(final View itemView, final List<FetchVideoResponseVideo> videos, final VideoPlayerActivity videoPlayerActivity) {
        super(itemView);
        this.itemLayout = (RelativeLayout)itemView;
        this.cover = (ImageView) itemView.findViewById(R.id.videpPlayerCover);
        this.player = (CustomVideoView) itemView.findViewById(R.id.videoPlayerPlayer);

        // Built once per holder and reused for every download this page starts.
        progressHUD = KProgressHUD.create(videoPlayerActivity)
                .setStyle(KProgressHUD.Style.PIE_DETERMINATE)
                .setLabel("请稍候")
                .setMaxProgress(100)
                .setCancellable(true);

        this.videos = videos;
        this.videoPlayerActivity = videoPlayerActivity;
        winnerImageView = (ImageView)itemView.findViewById(R.id.event_winner);
        jobManager = FenvilioApplication.getInstance().getJobManager();


        // Periodically shows the comments whose timestamp matches the current playback position
        commentTask = new Runnable() {
            @Override
            public void run() {
                // Playback position converted from milliseconds to seconds, so that it can be
                // compared with comment.time. For example, 3250 ms becomes 3.25.
                float playerPosition = (float)(player.getCurrentPosition()/1000.0);

                if(VideoPlayerViewHolder.this.comments != null){
                    for(final PostCommentBodyJson comment: VideoPlayerViewHolder.this.comments){
                        // A comment is shown when its time is within half a polling interval of
                        // the position, so each time falls in one tick: 3.2 shows at 3.0.
                        if(Math.abs(Float.parseFloat(comment.time) - playerPosition) < updateInterval / 2000.0){
                            // Each match adds a new overlay view to the page's root layout. A
                            // comment whose time falls inside a later window is shown again then.
                            final CommentView commentView = new CommentView(comment);
                            itemLayout.addView(commentView);
                            AlphaAnimation animation = new AlphaAnimation(0f, 1.0f);
                            // A one-millisecond fade, so the comment appears almost at once.
                            animation.setDuration(1);
                            commentView.startAnimation(animation);


                            // Display time grows by 300 ms for every full seven characters, using
                            // integer division. For example, 20 characters give 300 * (2 + 1) =
                            // 900 ms, and 6 characters give 300 ms.
                            long delay = 300 * (comment.content.length()/7+ 1);
                            if(delay < 0.5){
                                delay = 500;
                            }
                            // Removal is posted on a separate main-thread handler, so removing
                            // polling callbacks from progressHandler does not cancel overlays that
                            // are already showing.
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    itemLayout.removeView(commentView);
                                }
                            }, delay);
                        }
                    }
                    // The task reschedules itself, so polling continues until another step removes
                    // it from progressHandler.
                    progressHandler.postDelayed(this, updateInterval);
                }
            }
        };

        scaleAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        this.player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Looping keeps the page playing until it is paused or detached.
                mp.setLooping(true);
                Log.d("ShootActivity", "准备好播放");
                if(!VideoPlayerViewHolder.commentIsHide){
                    // Looks up the vid by current adapter position when the callback fires, so the
                    // fetch matches whatever video this holder is bound to at that moment.
                    jobManager.addJob(new FetchCommentsJob(videos.get(getAdapterPosition()).vid));
                }
            }
        });


        this.player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if(!VideoPlayerViewHolder.commentIsHide){
                    jobManager.addJob(new FetchCommentsJob(videos.get(getAdapterPosition()).vid));
                }
            }
        });


        this.player.setPlayPauseListener(new CustomVideoView.PlayPauseListener() {
            @Override
            public void onPlay() {
                Log.d("ShootActivity", "自定义的正在播放的监听回调");
                // The cover stays visible for 500 ms after playback starts before it is hidden.
                // Detach makes it visible again.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        cover.setVisibility(View.INVISIBLE);
                    }
                }, 500);

            }

            @Override
            public void onPause() {

            }
        });

        // Tapping toggles the player directly. No PlayPauseEvent is posted, so comment polling is
        // not started or stopped by a tap.
        itemView.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                Log.d("视频播放", "onClick");
                if(VideoPlayerViewHolder.this.player.isPlaying()){
                    VideoPlayerViewHolder.this.player.pause();
                }else{
                    VideoPlayerViewHolder.this.player.start();
                }
            }
        });

        itemView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                Log.d("ShootActivity",v + "attached");
                // All events are delivered to every attached holder, which is why the download
                // handlers compare vids before acting.
                EventBus.getDefault().register(VideoPlayerViewHolder.this);


                try {
                    // Adapter position picks this page's entry in the shared list.
                    Integer position = getAdapterPosition();
                    FetchVideoResponseVideo video = videos.get(position);
                    // The database is opened for each lookup and closed at the end of the try
                    // block.
                    DB snappydb = DBFactory.open(FenvilioApplication.getInstance().getApplicationContext());
                    Log.d("ShootActivity", videoPlayerActivity.getApplicationContext().toString());
                    Log.d("ShootActivity", String.valueOf(snappydb.exists(video.getVid())) + video.getVid());

                    // A missing key means no local file is recorded for this vid. Playback then
                    // waits for the DownloadedVideoEvent that the job produces.
                    if(!snappydb.exists(video.getVid())){
                        Log.d("ShootActivity", "开始下载 =========================================================" + String.valueOf(getAdapterPosition()));
                        // The URL and the vid are given to the job. Events from the job carry the
                        // vid, and the vid is also the tag used to cancel the job on detach.
                        VideoPlayerViewHolder.this.jobManager.addJob(new DownloadVideoJob(video.getUrl(), video.getVid()));
                        progressHUD.setProgress(0);
                        progressHUD.show();
                    }else{
                        // The stored value is the local file path that the download handler wrote
                        // under this vid.
                        String filePath = snappydb.get(video.getVid());
                        Log.d("呵呵", "本地文件: " + filePath);
                        VideoPlayerViewHolder.this.currentVideoPath = filePath;
                        VideoPlayerViewHolder.this.player.setVideoPath(filePath);
                        VideoPlayerViewHolder.this.player.start();
                    }
                    // Winner badge visibility is set on every attach, because a holder can be
                    // rebound to a different video.
                    if(video.isWon()){
                        winnerImageView.setVisibility(View.VISIBLE);
                    }else{
                        winnerImageView.setVisibility(View.INVISIBLE);
                    }
                    snappydb.close();
                }catch (SnappydbException e){
                    Log.d("ShootActivity", String.valueOf(e));
                }
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                Log.d("ShootActivity", v + "detached");
                // Unregistering before the other steps stops this page from reacting to further
                // download or comment events once it leaves the window.
                EventBus.getDefault().unregister(VideoPlayerViewHolder.this);
                progressHUD.dismiss();
                String keyTag = videos.get(VideoPlayerViewHolder.this.getAdapterPosition()).getVid();
                // Cancels any queued or running jobs tagged with this page's vid, for example an
                // unfinished download, without waiting for the result.
                VideoPlayerViewHolder.this.jobManager.cancelJobsInBackground(null, TagConstraint.ANY, keyTag);

                Integer position = getAdapterPosition();
                Log.d("视频播放", "D" + position);
                // The cover is restored so the next attach shows it until onPlay hides it again.
                VideoPlayerViewHolder.this.cover.setVisibility(View.VISIBLE);
                VideoPlayerViewHolder.this.player.pause();
            }


        });
    }


    /**
     * "play" resumes comment polling unless comments are hidden; a pending run is dropped first so
     * polling runs once. "pause" removes the pending polling task. Any other message is ignored.
     */
    public void onEventMainThread(PlayPauseEvent event){
        switch (event.message){
            case "play":
                player.start();
                Log.d("ShootActivity", "play");
                if(!commentIsHide){
                    progressHandler.removeCallbacks(updateTask);
                    progressHandler.postDelayed(updateTask, updateInterval);
                }
                break;
            // Pausing stops polling but leaves the loaded comments in place, so "play" can resume
            // from the same list.
            case "pause":
                player.pause();
                progressHandler.removeCallbacks(updateTask);
                Log.d("ShootActivity", "pause ==============");
            default:
                break;
        }
    }


    /**
     * The job id is the DB key under which the fetched comments JSON was stored. Only the holder
     * showing that vid takes them: a new fetch replaces its comment list, and its task becomes
     * the polling task in place of the earlier one.
     */
    public void onEventMainThread(FetchedCommentsEvent event){
        // Every attached holder receives the event; only the one whose current vid matches
        // continues.
        if(!event.vid.equals(videos.get(getAdapterPosition()).getVid())){
            return;
        }
        DB snappydb = null;
        try {
            snappydb = DBFactory.open(FenvilioApplication.getInstance().getApplicationContext());
            // The comment JSON is read from the database under the job id and parsed with the
            // application's Gson instance.
            String commentsJson = snappydb.get(event.getJobId());
            Gson gson = FenvilioApplication.getInstance().getGson();
            VideoCommentsJson videoCommentsJson = gson.fromJson(commentsJson, VideoCommentsJson.class);
            this.comments = videoCommentsJson.comments;
            Log.d("ShootActivity", String.valueOf(this.comments.size()));
            // The previous polling task, possibly another holder's, is removed before the swap, so
            // only one task polls at a time.
            progressHandler.removeCallbacks(updateTask);
            updateTask = commentTask;
            progressHandler.postDelayed(updateTask, updateInterval);
        } catch (SnappydbException e) {
            Log.d("ShootActivity", e + event.getJobId());
        } finally {
            try {
                if (snappydb != null) snappydb.close();
            } catch (SnappydbException e) {
            }
        }


    }


    /**
     * Every attached holder records the vid-to-path mapping, so the key exists even when no page
     * shows that vid. Later attaches then play the file directly instead of downloading it.
     */
    public void onEventMainThread(DownloadedVideoEvent event) {
        Log.d("ShootActivity", event.getVid());
        try {
            // This write happens before the vid check below, so the read that follows finds the
            // path just stored.
            DB snappydb = DBFactory.open(FenvilioApplication.getInstance().getApplicationContext());
            snappydb.put(event.getVid(), event.getFilePath());
            snappydb.close();
        } catch (SnappydbException e) {
            e.printStackTrace();
        }

        // Only the page whose current vid matches the finished download starts playing it.
        if(event.getVid().equals((videos.get(getAdapterPosition()).getVid()))){

            DB snappydb = null;
            try {
                snappydb = DBFactory.open(FenvilioApplication.getInstance().getApplicationContext());
                String filePath = snappydb.get(event.getVid());
                Log.d("获取到下载视频的路径", filePath);

                // The first visible position is only logged. It does not affect which page plays.
                LinearLayoutManager linearLayoutManager = (LinearLayoutManager)videoPlayerActivity.playerList.getLayoutManager();
                Integer position = linearLayoutManager.findFirstVisibleItemPosition();
                Log.d("下载视频，当前显示的item的position", "" + position);

                // The path is kept on the holder and handed to the player, which starts at once.
                VideoPlayerViewHolder.this.currentVideoPath = filePath;
                VideoPlayerViewHolder.this.player.setVideoPath(filePath);
                VideoPlayerViewHolder.this.player.start();
                // The dialog is dismissed only after playback has been started.
                progressHUD.dismiss();
            }catch (SnappydbException e){
                Log.d("ShootActivity", String.valueOf(e));
            } finally {
                try {
                    if (snappydb != null) snappydb.close();
                } catch (SnappydbException e) {
                }
            }
        }
    }


    public void onEventMainThread(DownloadVideoProgressEvent event) {
        if(event.getVid().equals(videos.get(this.getAdapterPosition()).getVid())){
            // Progress is scaled to the 0–100 range of the dialog. For example, 250 of a target of
            // 1000 gives (250 * 1.0 / 1000) * 100 = 25.
            progressHUD.setProgress((int) ((event.getProgress() * 1.0 / event.getTarget()) * 100));
        }
    }


    public void onEventMainThread(NetWorkErrorEvent event){
        // No vid check is made here, so every attached holder dismisses its dialog and shows its
        // own toast for each error event.
        progressHUD.dismiss();
        Toast.makeText(FenvilioApplication.getInstance().getApplicationContext(), "网络错误", Toast.LENGTH_SHORT).show();
    }
}
