/*
 * Shows the currently running events as a vertically paged list of posters, each with a live
 * countdown to the event's end, and routes taps to video playback, profile or login, and ranking
 * screens. onStart registers with the EventBus and queues a FetchOngoingEventsJob; the job's
 * result arrives on the main thread as a FetchedOngoingEventsEvent carrying a job id, and the
 * reply JSON is read from SnappyDB under that id. Events still running are kept in the shared
 * events list, which HomeAdapter and its view holders index by adapter position. Each row's
 * CountDownTimer starts when the row attaches to the window and stops when it detaches, and a
 * finished countdown queues another fetch. onCreate also registers an IWXAPI client and loads the
 * FFmpeg binary.
 */
package com.fenvilio.android.activities;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvilio.android.FenvilioApplication;
import com.fenvilio.android.R;
import com.fenvilio.android.events.FetchedOngoingEventsEvent;
import com.fenvilio.android.events.NetWorkErrorEvent;
import com.fenvilio.android.events.UploadedVideoEvent;
import com.fenvilio.android.jobs.FetchOngoingEventsJob;
import com.fenvilio.android.jsons.ListEventsResponseEvent;
import com.fenvilio.android.jsons.ListEventsResponseJson;
import com.fenvilio.android.tools.PromptDialog;
import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;
import com.google.gson.Gson;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.lsjwzh.widget.recyclerviewpager.RecyclerViewPager;
import com.path.android.jobqueue.JobManager;
import com.snappydb.DB;
import com.snappydb.DBFactory;
import com.snappydb.SnappydbException;
import com.squareup.picasso.Picasso;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class EventListActivity extends AppCompatActivity implements PromptDialog {
    /**
     * Dismissed after a fetch result is handled and on a network error; both places check for
     * null, so no HUD is required.
     */
    private KProgressHUD progressHUD;
    private static final String WXAPP_ID = "YOUR_WX_APP_ID";
    private static final String WXAPP_SECRET = "YOUR_WX_APP_SECRET";
    private IWXAPI api;

    /**
     * Created on the first non-empty fetch result and inserted into relativeLayout; when a later
     * result has no running events it is removed and set back to null, so the next non-empty
     * result builds it again.
     */
    private RecyclerViewPager recyclerViewPager;
    private HomeAdapter mAdapter;
    private List<String> mDatas;
    JobManager jobManager;
    /**
     * Id returned by addJob for the fetch queued in onStart; each onStart overwrites it.
     */
    private long runningJobid;
    private RelativeLayout relativeLayout;
    /**
     * Shared by the adapter, the view holders' attach and click listeners and the fetch handler;
     * the handler replaces it with a new list before calling notifyDataSetChanged, so bound rows
     * read from the latest list.
     */
    private List<ListEventsResponseEvent> events = new ArrayList<ListEventsResponseEvent>();

    private ImageView nothingImageView;
    //ffmpeg
    FFmpeg ffmpeg;

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }


    /**
     * FFmpeg.getInstance is called only while the field is null, then loadBinary runs
     * asynchronously; both a load failure and FFmpegNotSupportedException lead to
     * showUnsupportedExceptionDialog, while any other exception is only logged.
     */
    private void loadFFMpegBinary() {
        try {
            if (ffmpeg == null) {
                Log.d("视频裁剪", "ffmpeg : era nulo");
                ffmpeg = FFmpeg.getInstance(this);
            }
            ffmpeg.loadBinary(new LoadBinaryResponseHandler() {

                @Override
                public void onFailure() {
                    showUnsupportedExceptionDialog();
                }

                @Override
                public void onSuccess() {
                    Log.d("视频裁剪", "ffmpeg : correct Loaded");
                }
            });
        } catch (FFmpegNotSupportedException e) {
            showUnsupportedExceptionDialog();
        } catch (Exception e) {
            Log.d("视频裁剪", "EXception no controlada : " + e);
        }
    }

    /**
     * Runs the command on the ffmpeg instance loaded in onCreate, and every callback only logs. If
     * another command is still running, FFmpegCommandAlreadyRunningException is caught and the new
     * command is dropped with no log.
     */
    private void execFFmpegCommand(final String command) {
        try {
            ffmpeg.execute(command, new ExecuteBinaryResponseHandler() {

                @Override
                public void onFailure(String s) {
                    Log.e("FFMPEG", "FAILED with output : " + s);
                }

                @Override
                public void onSuccess(String s) {
                    Log.e("FFMPEG", "SUCCESS with output : " + s);
                }

                @Override
                public void onProgress(String s) {
                    Log.e("FFMPEG", "Started command : ffmpeg " + command);
                    Log.e("FFMPEG", "progress : " + s);
                }

                @Override
                public void onStart() {
                    Log.e("FFMPEG", "Started command : ffmpeg " + command);
                }

                @Override
                public void onFinish() {
                    Log.e("FFMPEG", "Finished command : ffmpeg " + command);
                }
            });
        } catch (FFmpegCommandAlreadyRunningException e) {
        }
    }

    private void showUnsupportedExceptionDialog() {
    }

    /**
     * Login state is the "LOGIN" boolean in SnappyDB; it stays false when the key is missing or
     * the database can't be opened or read, so any storage failure sends the user to LoginActivity
     * instead of ProfileActivity.
     */
    public void showProfile(View view) {
        Boolean loginStatus = false;
        try {
            DB snappydb = DBFactory.open(getApplication().getApplicationContext());
            if (snappydb.exists("LOGIN")) {
                loginStatus = snappydb.getBoolean("LOGIN");
            }
            snappydb.close();
        } catch (SnappydbException e) {
        }

        if (loginStatus) {
            Intent profile = new Intent(this, ProfileActivity.class);
            startActivity(profile);
        } else {
            // jump to login page
            Intent login = new Intent(this, LoginActivity.class);
            startActivity(login);
        }
    }

    /**
     * Delivered by the EventBus on the main thread only while registered, between onStart and
     * onStop; it only logs.
     */
    public void onEventMainThread(UploadedVideoEvent event) {
        Log.d("上传视频成功", "hahada");
    }

    public void showRank(View view) {
        Intent intent = new Intent(this, RankRecyclerActivity.class);
        startActivity(intent);
    }

    /**
     * setContentView must come first so the findViewById lookups find the layout's views; the
     * empty-state image is hidden until a fetch result decides whether to show it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_list);
        jobManager = FenvilioApplication.getInstance().getJobManager();
        relativeLayout = (RelativeLayout) findViewById(R.id.listView);
        nothingImageView = (ImageView) findViewById(R.id.eventListNoEventImageView);
        nothingImageView.setVisibility(View.INVISIBLE);

        regToWx();
        loadFFMpegBinary();
    }


    /**
     * Registering before queuing the job ensures this activity can receive the job's result event;
     * every start, including returning from another screen, queues a new fetch.
     */
    @Override
    protected void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
        this.runningJobid = jobManager.addJob(new FetchOngoingEventsJob());
    }

    @Override
    protected void onStop() {
        // Unregistering on stop means fetch results and network errors that arrive while the
        // activity is hidden are not delivered here.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }



    /**
     * Called once from onCreate; the same app id is used both to create the client and to register
     * the app with it.
     */
    private void regToWx() {
        // 通过WXAPIFactory工厂，获取IWXAPI的实例
        api = WXAPIFactory.createWXAPI(this, WXAPP_ID, true);

        // 将该app注册到微信
        api.registerApp(WXAPP_ID);
    }

    /**
     * Runs on the main thread; a Toast is shown with the application context, and the HUD is
     * dismissed first if one exists. The fetch handler also calls this directly when it can't read
     * the reply.
     */
    public void onEventMainThread(NetWorkErrorEvent event) {
        if (this.progressHUD != null) {
            this.progressHUD.dismiss();
        }
        Toast.makeText(getApplicationContext(), "网络错误", Toast.LENGTH_SHORT).show();
    }

    /**
     * The job stores its reply JSON in SnappyDB under its job id, so the key comes from the event.
     * The database is opened per call and closed in the finally block even when reading fails.
     */
    public void onEventMainThread(FetchedOngoingEventsEvent event) {
        DB snappydb = null;
        try {
            snappydb = DBFactory.open(getApplication().getApplicationContext());
            String json = snappydb.get(event.getJobId());
            Gson gson = FenvilioApplication.getInstance().getGson();
            ListEventsResponseJson responseJson = gson.fromJson(json, ListEventsResponseJson.class);
            Log.d("主页活动列表返回值", json);

            Log.d("ShootActivity", "Fetch Ongoing Events success");

            if (responseJson.events != null) {
                // End times are compared in Unix seconds: with the clock at 1,700,000,500,000 ms,
                // timeNow is 1,700,000,500, so an event ending at 1,700,000,400 is dropped and one
                // ending at 1,700,000,600 is kept.
                Long timeNow = System.currentTimeMillis() / 1000;
                this.events = new ArrayList<>();
                for (ListEventsResponseEvent responseEvent : responseJson.events) {
                    if (responseEvent.getEnd().intValue() > timeNow) {
                         this.events.add(responseEvent);
                    }
                }
                if(this.events.size() > 0) {
                    nothingImageView.setVisibility(View.INVISIBLE);
                    // The pager and adapter are built only once and then reused; later results
                    // only replace the events list and notify the same adapter.
                    if (recyclerViewPager == null) {
                        recyclerViewPager = new RecyclerViewPager(this);
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                        recyclerViewPager.setLayoutParams(params);

                        recyclerViewPager.setLayoutManager(new LinearLayoutManager(this));
                        // Inserted at child index 0 so it is drawn under the layout's other
                        // children, such as the empty-state image and buttons.
                        relativeLayout.addView(recyclerViewPager, 0);
                        mAdapter = new HomeAdapter();
                        recyclerViewPager.setAdapter(mAdapter);
                    }
                    mAdapter.notifyDataSetChanged();
                }else {
                    // When every returned event has already ended, the pager is detached and
                    // cleared, and the empty-state image is shown instead.
                    relativeLayout.removeView(recyclerViewPager);
                    recyclerViewPager = null;
                    nothingImageView.setVisibility(View.VISIBLE);
                }
            } else {
                // A reply with no events array also shows the empty-state image but leaves an
                // existing pager and its list as they were.
                nothingImageView.setVisibility(View.VISIBLE);
            }
            if(this.progressHUD != null) {
                this.progressHUD.dismiss();
            }
        } catch (SnappydbException e) {
            // A reply that can't be read is shown as a network error.
            onEventMainThread(new NetWorkErrorEvent());
        } finally {
            try {
                if (snappydb != null) snappydb.close();
            } catch (SnappydbException e) {
            }
        }
    }

    protected void initData() {
        mDatas = new ArrayList<String>();
        for (char i = 'A'; i < 'z'; i++) {
            mDatas.add("" + i);
        }
    }

    /**
     * Inner class with no list of its own; it reads the activity's events field each time, so the
     * fetch handler can swap the list and then call notifyDataSetChanged.
     */
    class HomeAdapter extends RecyclerView.Adapter<HomeAdapter.MyViewHolder> {
        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            MyViewHolder holder = new MyViewHolder(LayoutInflater.from(
                    EventListActivity.this).inflate(R.layout.item_home,
                    parent, false));
            return holder;
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {
            // Only the poster is bound here; Picasso shows the loading drawable until the image
            // from the poster URL arrives. The countdown is started by the holder's attach
            // listener, not here.
            ListEventsResponseEvent event = events.get(position);

            Context context = holder.imageView.getContext();
            Uri uri = Uri.parse(event.getPoster());
            Picasso.with(context).load(uri).placeholder(R.drawable.loading).into(holder.imageView);
        }
        /**
         * Uses the system display density: 1080 px at density 2.75 gives 392 dp, with the fraction
         * cut off by the int cast.
         */
        public int pxToDp(int pxValue) {
            return (int) (pxValue / Resources.getSystem().getDisplayMetrics().density);
        }

        /**
         * Inverse of pxToDp, also truncated: 65 dp at density 2.75 gives 178.75, returned as 178
         * px.
         */
        public int dpToPx(int dp) {
            float density = Resources.getSystem().getDisplayMetrics().density;
            return (int) (dp * density);
        }
        @Override
        public int getItemCount() {
            return events.size();
        }

        /**
         * Layout sizes, the LED font and the attach and click listeners are all set once per
         * holder here; binding only loads the poster image.
         */
        class MyViewHolder extends RecyclerView.ViewHolder {
            ImageView imageView;
            private TextView hourLabel;
            private TextView minLabel;
            private TextView secLabel;
            private TextView mmLabel;
            private MyCount myCount;
            /**
             * Milliseconds left until the event ends, set by catTime; only values above zero start
             * a countdown.
             */
            private long time;

            public MyViewHolder(View view) {
                super(view);
                hourLabel =  (TextView) view.findViewById(R.id.eventListTimeHourLabel);
                minLabel =  (TextView) view.findViewById(R.id.eventListTimeMinLabel);
                secLabel =  (TextView) view.findViewById(R.id.eventListTimeSecLabel);
                mmLabel =  (TextView) view.findViewById(R.id.eventListTimeMMLabel);
                imageView = (ImageView) view.findViewById(R.id.id_num);
                TextView tv1 = (TextView) view.findViewById(R.id.eventListTime1);
                TextView tv2 = (TextView) view.findViewById(R.id.eventListTime2);
                TextView tv3 = (TextView) view.findViewById(R.id.eventListTime3);

                ViewGroup.MarginLayoutParams mark1 = (ViewGroup.MarginLayoutParams) minLabel.getLayoutParams();
                ViewGroup.MarginLayoutParams mark2 = (ViewGroup.MarginLayoutParams) secLabel.getLayoutParams();
                ViewGroup.MarginLayoutParams mark3 = (ViewGroup.MarginLayoutParams) mmLabel.getLayoutParams();


                // Sizes scale with the screen width in dp. With a 392 dp wide display, textSize is
                // 45, k1 is 65 and k2 is 45, so the minute and second labels get 65 dp width and
                // the hundredths label 45 dp.
                DisplayMetrics dm = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(dm);
                int width = pxToDp(dm.widthPixels);
                float textSize = 0.114795916f * width;


                float k1 = 0.16581632f * width;
                float k2 = 0.114795916f * width;

                mark1.width = dpToPx((int) k1);
                mark2.width = dpToPx((int) k1);
                mark3.width = dpToPx((int) k2);

                // The typeface is loaded from the asset file each time a holder is created.
                Typeface fontFace = Typeface.createFromAsset(getAssets(), "UnidreamLED.ttf");
                hourLabel.setTypeface(fontFace);
                minLabel.setTypeface(fontFace);
                secLabel.setTypeface(fontFace);
                mmLabel.setTypeface(fontFace);
                hourLabel.setTextSize(textSize);
                minLabel.setTextSize(textSize);
                secLabel.setTextSize(textSize);
                // setTextSize takes scaled pixels, so on the 392 dp example the hundredths label
                // gets 30 sp and tv3 gets 10 sp.
                mmLabel.setTextSize(0.07653061f * width);
                tv3.setTextSize(0.025510205f * width);
                tv1.setTextSize(textSize);
                tv2.setTextSize(textSize);
                tv1.setTypeface(fontFace);
                tv2.setTypeface(fontFace);
                // A recycled row detaches and attaches again for another position, so the timer is
                // cancelled on detach and rebuilt on attach from the event then at this holder's
                // position.
                view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                    @Override
                    public void onViewAttachedToWindow(View v) {

                        Log.d("倒计时", "onViewAttachedToWindow");
                        // The event's end time, in Unix seconds, is read from the shared events
                        // list at this holder's current adapter position.
                        Integer position = getAdapterPosition();
                        ListEventsResponseEvent event = events.get(position);
                        catTime(event.getEnd().intValue());
                    }

                    @Override
                    public void onViewDetachedFromWindow(View v) {
                        Log.d("倒计时", "onViewDetachedFromWindow");
                        stopTime();
                    }
                });
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A row tapped while a refresh is pending has no position yet.
                        if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                            return;
                        }
                        Intent video = new Intent(EventListActivity.this, VideoPlayerActivity.class);
                        // VideoPlayerActivity receives the event id, end time and description
                        // under "eid", "end" and "name", with an empty "type".
                        video.putExtra("eid", events.get(getAdapterPosition()).getEid());
                        video.putExtra("end", events.get(getAdapterPosition()).getEnd());
                        video.putExtra("name", events.get(getAdapterPosition()).getDescription());
                        video.putExtra("type", "");
                        startActivity(video);
                    }
                });
            }

            /**
             * endtime is in seconds and is scaled to milliseconds before subtracting the clock: an
             * end of 1,000 s with nowTime 995,000 ms gives time 5,000 ms, so a 5-second timer
             * ticking every 10 ms starts. An event already ended starts no timer.
             */
            private void catTime(long endtime) {
                long nowTime = System.currentTimeMillis();
                time = endtime * 1000 - nowTime;
                Log.d("倒计时nowTime", nowTime + "");
                Log.d("倒计时endTime", endtime + "");
                if(time > 0) {
                    Log.d("倒计时time", time + "");
                    myCount = new MyCount (time, 10);
                    myCount.start();
                }
            }
            /**
             * Cancels the timer started by the latest catTime; if no timer has been started,
             * nothing happens.
             */
            private void stopTime() {
                if (myCount != null) {
                    myCount.cancel();
                }
            }
            protected void onDraw(Canvas canvas) {
                //创建画笔
                Paint p = new Paint();
                p.setAntiAlias(true);

                p.setColor(Color.BLACK);
                //清屏
                canvas.drawColor(Color.WHITE);
                p.setStrokeWidth(3);

                //空心矩形
                p.setStyle(Paint.Style.STROKE);
                Rect r1 = new Rect();
                r1.left = 50;
                r1.top = 50;
                r1.right = 450;
                r1.bottom = 250;
                canvas.drawRect(r1, p);

                //空心圆角矩形
                RectF r2 = new RectF();
                r2.left = 50;
                r2.top = 400;
                r2.right = 450;
                r2.bottom = 600;
                canvas.drawRoundRect(r2, 10, 10, p);
            }
            /**
             * Ticks every 10 ms with the time remaining and writes hours, minutes, seconds and
             * hundredths into the holder's four labels.
             */
            class MyCount extends CountDownTimer {
                public MyCount(long millisInFuture, long countDownInterval) {
                    super(millisInFuture, countDownInterval);
                }
                @Override
                public void onTick(long millisUntilFinished) {

                    // remaining time in hundredths of a second
                    long millis = millisUntilFinished/10;
                    // With 3,723,456 ms left, millis is 372,345 hundredths, giving h 1, msm
                    // 12,345, m 2, s 3 and mm 45.
                    long h = millis / (60 * 60 * 100);
                    long msm = millis % (60 * 60 * 100);
                    long m = msm / (60 * 100);
                    long s = msm % (60 * 100) / 100;
                    long mm = millis % 100;
                    hourLabel.setText(h + "");
                    minLabel.setText(m + "");
                    secLabel.setText(s + "");
                    mmLabel.setText(mm + "");
                    // Each value below 10 is padded to two digits, so the example above shows 01,
                    // 02, 03 and 45.
                    if(h< 10)
                        hourLabel.setText("0"+h+"");
                    if(m< 10)
                        minLabel.setText("0"+m+"");
                    if(s< 10)
                        secLabel.setText("0"+s+"");
                    if(mm< 10)
                        mmLabel.setText("0"+mm+"");
                }

                @Override
                public void onFinish() {
                    // When a countdown reaches zero a new fetch is queued; the handler of its
                    // result drops the ended event and refreshes the list.
                    jobManager.addJob(new FetchOngoingEventsJob());
                }
            }


        }
    }


    @Override
    public void confirmAction() {
        Log.d("ShootActivity", "调到了");
    }

}
