/*
 * Receives WeChat SDK callbacks for this app: onCreate hands the launching intent to the SDK,
 * which reports back through onResp. An approved authorization posts the returned code through a
 * background job, and the activity then waits on the event bus for that job's outcome. Registering
 * in onCreate and unregistering in onDestroy bound when the three onEventMainThread handlers can
 * fire. Each handler, and every non-OK authorization response, closes the screen with
 * onBackPressed.
 */
package com.fenvilio.android.wxapi;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.fenvilio.android.FenvilioApplication;
import com.fenvilio.android.R;
import com.fenvilio.android.events.BindingSuccedEvent;
import com.fenvilio.android.events.NetWorkErrorEvent;
import com.fenvilio.android.events.PostedUsersEvent;
import com.fenvilio.android.events.WeChatLoginSucessfulEvent;
import com.fenvilio.android.jobs.PostUsersJob;
import com.path.android.jobqueue.JobManager;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import de.greenrobot.event.EventBus;

public class WXEntryActivity extends AppCompatActivity implements IWXAPIEventHandler {

    private String openid;
    private IWXAPI api;
    private ProgressBar progressBar;
    private String WXAPP_ID = "YOUR_WECHAT_APP_ID";
    private String WXAPP_SECRET = "YOUR_WECHAT_APP_SECRET";
    JobManager jobManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wxentry);
        jobManager = FenvilioApplication.getInstance().getJobManager();
        EventBus.getDefault().register(this);
        api = WXAPIFactory.createWXAPI(this,WXAPP_ID,true);
        // Comes after jobManager is assigned and the bus is registered, because the SDK may call
        // onResp from here and that path adds a job.
        api.handleIntent(getIntent(), this);
        progressBar = (ProgressBar) findViewById(R.id.wxProgress);
        progressBar.animate();
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onReq(BaseReq baseReq) {

    }

    @Override
    public void onResp(BaseResp baseResp) {
        // Compares exact classes, so a subclass of either response type matches neither branch,
        // and any other response is ignored.
        if(baseResp.getClass()== SendAuth.Resp.class) {
            SendAuth.Resp resp = (SendAuth.Resp) baseResp;
            Log.d("微信Resp返回的ErrCode的值是",""+resp.errCode);
            switch (resp.errCode){
                case BaseResp.ErrCode.ERR_OK:
                    //用户同意微信授权，提交授权码
                    jobManager.addJob(new PostUsersJob(resp.code));
                    break;
                // Any code other than ERR_OK, such as a user cancel or denial, closes the screen
                // without starting the job.
                default:
                    super.onBackPressed();
            }
        }else if(baseResp.getClass()== SendMessageToWX.Resp.class){
            super.onBackPressed();
        }
    }

    //所有登录过程全都完毕
    public void onEventMainThread(PostedUsersEvent result) {
        Log.d("所有登录过程都已完毕","呵呵");
        super.onBackPressed();
        // Tells other subscribers that login finished once this screen has started closing.
        EventBus.getDefault().post(new WeChatLoginSucessfulEvent());
    }

    public void onEventMainThread(NetWorkErrorEvent result) {
        Toast.makeText(getApplicationContext(), "网络错误", Toast.LENGTH_SHORT).show();
        super.onBackPressed();
    }

    public void onEventMainThread(BindingSuccedEvent result) {
        Handler handler = new Handler(Looper.getMainLooper());
        // Waits 1000 ms on the main looper before posting, so the event arrives about a second
        // after this screen starts closing.
        handler.postDelayed(new Runnable(){
            public void run(){
                Log.d("绑定","微信界面发送通知给绑定界面了嘛");
                EventBus.getDefault().post(new WeChatLoginSucessfulEvent());
            }
        }, 1000);
        super.onBackPressed();
    }
}
