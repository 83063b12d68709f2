/*
 * Loads the logged-in user's profile through FetchProfileJob and shows the prize money and two
 * unread marks; it also starts withdrawals through WithdrawJob. Both jobs leave their raw reply in
 * SnappyDB under the posted event's job id, and the handlers read it back and parse it with Gson.
 * A withdraw answer is mapped to a PromptDialogType and shown by PromptDialogActivity, which calls
 * confirmAction here. Of all the answers, only the missing-WeChat one does something on confirm:
 * it sends a WeChat binding request. The uid is reread from the "UUID" key on every onStart.
 */
package com.fenvilio.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvilio.android.FenvilioApplication;
import com.fenvilio.android.R;
import com.fenvilio.android.events.FetchedProfileEvent;
import com.fenvilio.android.events.WithdrawEvent;
import com.fenvilio.android.jobs.FetchProfileJob;
import com.fenvilio.android.jobs.WithdrawJob;
import com.fenvilio.android.jsons.ProfileResponseJson;
import com.fenvilio.android.jsons.WithdrawResponseJson;
import com.fenvilio.android.tools.PromptDialog;
import com.fenvilio.android.tools.PromptDialogType;
import com.google.gson.Gson;
import com.path.android.jobqueue.JobManager;
import com.snappydb.DB;
import com.snappydb.DBFactory;
import com.snappydb.SnappydbException;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import de.greenrobot.event.EventBus;

/**
 * The logged-in user's prize money, with the entries to the posted and voted lists (marked when
 * unread) and the withdraw of the money.
 */
public class ProfileActivity extends AppCompatActivity implements PromptDialog {
    private static final String WXAPP_ID = "YOUR_WX_APP_ID";
    private IWXAPI api;
    private JobManager jobManager;
    /**
     * Set by the latest withdraw answer and read by confirmAction, so it stays null until a
     * withdraw reply has arrived.
     */
    private PromptDialogType withdrawType;
    /**
     * Filled in onStart and reused by WithdrawJob and by the profile refresh after a successful
     * withdrawal.
     */
    private String uid;
    private TextView moneyLabel;
    private ImageView postedUnreadImage;
    private ImageView votedUnreadImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        jobManager = FenvilioApplication.getInstance().getJobManager();
        moneyLabel = (TextView) findViewById(R.id.profileMoneyLabel);
        postedUnreadImage = (ImageView) findViewById(R.id.profilePostedUnreadImage);
        votedUnreadImage = (ImageView) findViewById(R.id.profileVotedUnreadImage);
        api = WXAPIFactory.createWXAPI(this, WXAPP_ID, true);
        api.registerApp(WXAPP_ID);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registration spans onStart to onStop, so events posted while another screen covers this
        // one are not delivered here.
        EventBus.getDefault().register(this);
        try {
            DB snappydb = DBFactory.open(getApplication().getApplicationContext());
            // The user id is stored under the "UUID" key. If the read fails, uid keeps its
            // previous value, which is null on the first start.
            uid = snappydb.get("UUID");
            snappydb.close();
        } catch (SnappydbException e) {
        }
        // Fetched each time the screen comes back, so the unread marks follow the lists just read.
        jobManager.addJob(new FetchProfileJob(uid));
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    public void onEventMainThread(FetchedProfileEvent event) {
        try {
            DB snappydb = DBFactory.open(getApplication().getApplicationContext());
            String response = snappydb.get(event.getJobId());
            Gson gson = FenvilioApplication.getInstance().getGson();
            ProfileResponseJson json = gson.fromJson(response, ProfileResponseJson.class);
            // Concatenating with a string turns the money value into text before it goes to
            // setText.
            moneyLabel.setText("" + json.money);
            // INVISIBLE rather than GONE keeps each mark's space, so the row layout does not shift
            // when the unread state changes.
            postedUnreadImage.setVisibility(json.punread ? View.VISIBLE : View.INVISIBLE);
            votedUnreadImage.setVisibility(json.vunread ? View.VISIBLE : View.INVISIBLE);
            snappydb.close();
        } catch (SnappydbException e) {
        }
    }

    public void showPosted(View view) {
        showMyVideo("posted");
    }

    public void showVoted(View view) {
        showMyVideo("voted");
    }

    private void showMyVideo(String type) {
        Intent intent = new Intent(this, MyVideoActivity.class);
        intent.putExtra("type", type);
        startActivity(intent);
    }

    public void withdraw(View view) {
        // The answer comes back as a WithdrawEvent whose job id keys the reply in the database.
        jobManager.addJob(new WithdrawJob(uid));
    }

    /**
     * Shows the answer of the withdraw: 0 or none succeeded, 1 not enough money, 2 no WeChat bound,
     * 3 too frequent, anything else failed.
     */
    public void onEventMainThread(WithdrawEvent event) {
        try {
            DB snappydb = DBFactory.open(getApplication().getApplicationContext());
            String response = snappydb.get(event.getJobId());
            // Closed right after the read, since the rest of the handler needs only the string.
            snappydb.close();
            WithdrawResponseJson json = FenvilioApplication.getInstance().getGson().fromJson(response, WithdrawResponseJson.class);
            Integer error = json.getError();
            // A reply with no error field parses to a null Integer, which counts as success just
            // like 0. For example, {"error":3} maps to WithdrawFailedTooFrequent and {} maps to
            // WithdrawSucceed.
            if (error == null || error == 0) {
                withdrawType = PromptDialogType.WithdrawSucceed;
                // After a success the profile is fetched again so that the money label shows the
                // new balance.
                jobManager.addJob(new FetchProfileJob(uid));
            } else if (error == 1) {
                withdrawType = PromptDialogType.WithdrawFailedMoneyNotEnough;
            } else if (error == 2) {
                withdrawType = PromptDialogType.WithdrawFailedNotHaveWeChatID;
            } else if (error == 3) {
                withdrawType = PromptDialogType.WithdrawFailedTooFrequent;
            } else {
                withdrawType = PromptDialogType.WithdrawFailed;
            }
            Intent intent = new Intent(this, PromptDialogActivity.class);
            // The dialog calls back through this static field, so it must be set before the dialog
            // starts. It keeps pointing at this activity until another screen replaces it.
            PromptDialogActivity.callingActivity = this;
            // The dialog uses the enum's ordinal to pick its text from prompt_dialog_texts, so the
            // enum order and the array order must match.
            intent.putExtra("dialogType", withdrawType);
            startActivity(intent);
        } catch (SnappydbException e) {
        }
    }

    @Override
    public void confirmAction() {
        Log.d("提现", "点击确认方法");
        // Only the missing-WeChat type has a confirm action; for every other type, confirming just
        // closes the dialog.
        switch (withdrawType) {
            case WithdrawFailedNotHaveWeChatID:
                // Binding goes on in WXEntryActivity, which posts the code as PostUsersJob(code).
                SendAuth.Req req = new SendAuth.Req();
                req.scope = "snsapi_userinfo";
                req.state = "fenvilio_binding";
                api.sendReq(req);
                break;
        }
    }
}
