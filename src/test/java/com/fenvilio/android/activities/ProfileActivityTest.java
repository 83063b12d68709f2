/*
 * Checks ProfileActivity under Robolectric: the prize money label, the unread marks on the posted
 * and voted lists, the MyVideoActivity rows those lists open, and withdrawal. winEventOne makes
 * the user's clip the voted winner of event "1" on the server, after which the profile is expected
 * to show 500.0. withdraw taps the button and checks the type of the PromptDialogActivity the
 * profile starts. After changing server state the tests cycle the controller through stop and
 * start and wait for the label. BindingListener records the WeChat binding result posted on the
 * default EventBus.
 */
package com.fenvilio.android.activities;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.fenvilio.android.Adapters.MyVideoAdapter;
import com.fenvilio.android.AppTestBase;
import com.fenvilio.android.R;
import com.fenvilio.android.events.BindingSuccedEvent;
import com.fenvilio.android.tools.PromptDialogType;
import com.fenvilio.android.wxapi.WXEntryActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.TimeZone;

import de.greenrobot.event.EventBus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ProfileActivityTest extends AppTestBase {

    /** Hears the BindingSuccedEvent of the WeChat binding. */
    public static class BindingListener {
        /**
         * Volatile because onEvent may run on a thread other than the one that polls the flag
         * inside waitFor.
         */
        volatile boolean bound;

        public void onEvent(BindingSuccedEvent event) {
            bound = true;
        }
    }

    /** Posts uid's clip to the ended event "1" and votes for it as uid: the clip has won. */
    private static void winEventOne(String uid) throws Exception {
        String vid = postVideo("1", uid);
        // The path is built from the video id postVideo returned, and the JSON body names uid as
        // the voter under oid.
        post("event/1/video/" + vid + "/vote", "{\"oid\":\"" + uid + "\"}");
    }

    /** Withdraws and returns the prompt shown, checking its type. */
    private static PromptDialogActivity withdraw(ProfileActivity profile, PromptDialogType type) throws Exception {
        profile.withdraw(null);
        Intent intent = nextStarted(profile);
        // The prompt's kind travels as the serializable dialogType extra, so this checks which
        // outcome the profile chose before the dialog is even built.
        assertEquals(type, intent.getSerializableExtra("dialogType"));
        return Robolectric.buildActivity(PromptDialogActivity.class, intent).setup().get();
    }

    @Test
    public void showsTheWonMoneyAndUnreadMarksAndMyListsLeadToThePlayer() throws Exception {
        logIn("u7");
        winEventOne("u7");
        ActivityController<ProfileActivity> controller = Robolectric.buildActivity(ProfileActivity.class).setup();
        ProfileActivity profile = controller.get();
        TextView money = (TextView) profile.findViewById(R.id.profileMoneyLabel);
        View postedMark = profile.findViewById(R.id.profilePostedUnreadImage);
        View votedMark = profile.findViewById(R.id.profileVotedUnreadImage);
        waitFor(() -> money.getText().toString().equals("500.0"));
        assertEquals(View.VISIBLE, postedMark.getVisibility());
        assertEquals(View.VISIBLE, votedMark.getVisibility());

        // Both lists are checked the same way; the type extra decides which list MyVideoActivity
        // loads and is carried on to the player intent.
        for (String type : new String[]{"posted", "voted"}) {
            if (type.equals("posted")) profile.showPosted(null); else profile.showVoted(null);
            Intent intent = shadowOf(profile).getNextStartedActivity();
            assertEquals(type, intent.getStringExtra("type"));
            MyVideoActivity myVideo = Robolectric.buildActivity(MyVideoActivity.class, intent).setup().get();
            RecyclerView list = (RecyclerView) myVideo.findViewById(R.id.myVideoRecyclerView);
            // One row is expected: the winning clip, posted and voted for by the same user.
            waitFor(() -> list.getChildCount() == 1);
            View row = list.getChildAt(0);
            assertEquals("500.0", ((TextView) row.findViewById(R.id.myVideoMoney)).getText().toString());
            assertEquals(View.VISIBLE, row.findViewById(R.id.myVideoCup).getVisibility());
            // A holder that showed a video that did not win, reused for this one, shows the cup.
            RecyclerView.ViewHolder holder = list.getChildViewHolder(row);
            holder.itemView.findViewById(R.id.myVideoCup).setVisibility(View.INVISIBLE);
            // Binding position 0 again into the holder whose cup was hidden checks that binding
            // sets the cup's visibility every time instead of only ever showing it.
            list.getAdapter().bindViewHolder(holder, 0);
            assertEquals(View.VISIBLE, row.findViewById(R.id.myVideoCup).getVisibility());
            // An end at 2026-12-16 20:00 in Shanghai is listed under that day there.
            TimeZone zone = TimeZone.getDefault();
            // The formatted day depends on the default zone, so the zone is set for this one
            // assertion and restored in finally so later tests keep the original.
            TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
            try {
                assertEquals("2026-12-16", ((MyVideoAdapter) list.getAdapter()).getDateCurrentTimeZone(1797422400L));
            } finally {
                TimeZone.setDefault(zone);
            }
            row.performClick();
            Intent play = shadowOf(myVideo).getNextStartedActivity();
            assertEquals(VideoPlayerActivity.class.getName(), play.getComponent().getClassName());
            assertEquals("1", play.getStringExtra("eid"));
            assertEquals(type, play.getStringExtra("type"));
        }
        // Back on the profile, both lists have been read.
        controller.stop().start();
        // The marks are waited for rather than asserted at once, since the stop and start above
        // make the profile reload its state.
        waitFor(() -> postedMark.getVisibility() == View.INVISIBLE && votedMark.getVisibility() == View.INVISIBLE);
    }

    @Test
    public void withdrawSucceedsOnlyWithPrizeMoney() throws Exception {
        LoginActivityTest.logInByWeChat();
        ActivityController<ProfileActivity> controller = Robolectric.buildActivity(ProfileActivity.class).setup();
        ProfileActivity profile = controller.get();
        // A fresh WeChat login has no prize money yet, so the first withdrawal is refused for the
        // balance.
        PromptDialogActivity prompt = withdraw(profile, PromptDialogType.WithdrawFailedMoneyNotEnough);
        assertEquals("余额不足，无法提现", ((TextView) prompt.findViewById(R.id.promptText)).getText().toString());
        winEventOne("u1");
        // Restarting the profile after the win makes it fetch the new amount, which the label
        // shows once it arrives.
        controller.stop().start();
        TextView money = (TextView) profile.findViewById(R.id.profileMoneyLabel);
        waitFor(() -> money.getText().toString().equals("500.0"));
        withdraw(profile, PromptDialogType.WithdrawSucceed);
        // The prompt is a dialog, so the profile stays started; it shows the server's new amount.
        waitFor(() -> money.getText().toString().equals("0.0"));
    }

    @Test
    public void withoutWeChatConfirmingBindsWeChat() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // A phone login leaves the account without a WeChat id, which is the case this test needs.
        LoginActivityTest.enterCode(login, LoginActivityTest.askCode(login, "13900139000"));
        waitFor(login::isFinishing);
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        PromptDialogActivity prompt = withdraw(profile, PromptDialogType.WithdrawFailedNotHaveWeChatID);
        BindingListener listener = new BindingListener();
        // Registered before confirm so the binding event posted later is not missed.
        EventBus.getDefault().register(listener);
        prompt.confirm(null);
        assertTrue(prompt.isFinishing());
        Intent answer = shadowOf(profile).getNextStartedActivity();
        assertEquals(WXEntryActivity.class.getName(), answer.getComponent().getClassName());
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, answer).setup().get();
        waitFor(() -> listener.bound && entry.isFinishing());
        // Bound now, the user is told of the money instead.
        withdraw(profile, PromptDialogType.WithdrawFailedMoneyNotEnough);
    }
}
