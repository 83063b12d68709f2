/*
 * Offers two login paths. The phone path queues FetchVerifyCodeJob to have a code sent, then
 * PostUsersJob with the number and the typed code. The WeChat path sends a SendAuth request
 * through the WeChat SDK. Results come back as EventBus events on the main thread: a posted user
 * or a WeChat login success finishes the screen, while a sent code, a wrong code and a network
 * error each show a short toast.
 */
package com.fenvilio.android.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.fenvilio.android.FenvilioApplication;
import com.fenvilio.android.R;
import com.fenvilio.android.events.FetchedVerifyCodeEvent;
import com.fenvilio.android.events.NetWorkErrorEvent;
import com.fenvilio.android.events.PostUsersVerifyCodeErrorEvent;
import com.fenvilio.android.events.PostedUsersEvent;
import com.fenvilio.android.events.WeChatLoginSucessfulEvent;
import com.fenvilio.android.jobs.FetchVerifyCodeJob;
import com.fenvilio.android.jobs.PostUsersJob;
import com.path.android.jobqueue.JobManager;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import de.greenrobot.event.EventBus;

/**
 * Logs in with a phone number and an SMS code, or through WeChat, and closes once logged in.
 */
public class LoginActivity extends AppCompatActivity {
    private static final String WXAPP_ID = "YOUR_WX_APP_ID";
    private IWXAPI api;
    private JobManager jobManager;
    private EditText phoneEditText;
    private EditText codeEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        jobManager = FenvilioApplication.getInstance().getJobManager();
        phoneEditText = (EditText) findViewById(R.id.loginPhoneEditText);
        codeEditText = (EditText) findViewById(R.id.loginCodeEditText);
        // The api is created with signature checking on and registered under the app id before
        // weChatLogin sends any request through it.
        api = WXAPIFactory.createWXAPI(this, WXAPP_ID, true);
        api.registerApp(WXAPP_ID);
        // Registered for the whole life of the screen: the WeChat result arrives while
        // WXEntryActivity is in front.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    public void getVerifyCode(View view) {
        // The phone number is sent as typed; nothing here checks that it is filled in.
        jobManager.addJob(new FetchVerifyCodeJob(phoneEditText.getText().toString()));
    }

    public void login(View view) {
        // Both fields are read at click time, so the number may differ from the one the code was
        // requested for.
        jobManager.addJob(new PostUsersJob(phoneEditText.getText().toString(), codeEditText.getText().toString()));
    }

    /**
     * ProfileActivity sends the same scope with state "fenvilio_binding"; the state string is what
     * tells a login request apart from a binding request.
     */
    public void weChatLogin(View view) {
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "fenvilio_login";
        api.sendReq(req);
    }

    /**
     * Both success events close the screen, so whichever login path finishes first ends it.
     */
    public void onEventMainThread(PostedUsersEvent event) {
        finish();
    }

    public void onEventMainThread(WeChatLoginSucessfulEvent event) {
        finish();
    }

    public void onEventMainThread(FetchedVerifyCodeEvent event) {
        Toast.makeText(getApplicationContext(), "验证码已发送", Toast.LENGTH_SHORT).show();
    }

    /**
     * Each of the three toasts shows fixed Chinese text: code sent, wrong code and network error.
     */
    public void onEventMainThread(PostUsersVerifyCodeErrorEvent event) {
        Toast.makeText(getApplicationContext(), "验证码错误", Toast.LENGTH_SHORT).show();
    }

    public void onEventMainThread(NetWorkErrorEvent event) {
        Toast.makeText(getApplicationContext(), "网络错误", Toast.LENGTH_SHORT).show();
    }
}
