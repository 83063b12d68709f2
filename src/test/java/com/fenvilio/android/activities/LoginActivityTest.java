/*
 * Checks logging in by phone code and by WeChat under Robolectric, judged by the LOGIN and UUID
 * entries in the application's SnappyDB database. The static helpers askCode, enterCode and
 * logInByWeChat call LoginActivity's handlers directly with a null view, and ProfileActivityTest
 * reuses them. A code must be asked for before it is entered, and a login counts as done only once
 * the activities involved are finishing.
 */
package com.fenvilio.android.activities;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;

import com.fenvilio.android.AppTestBase;
import com.fenvilio.android.R;
import com.fenvilio.android.tools.PostDanmuView;
import com.fenvilio.android.wxapi.WXEntryActivity;
import com.snappydb.DB;
import com.snappydb.DBFactory;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginActivityTest extends AppTestBase {

    /** Types the phone number, taps "get code" and waits for the toast; returns the code sent. */
    static String askCode(LoginActivity login, String phone) throws Exception {
        ((EditText) login.findViewById(R.id.loginPhoneEditText)).setText(phone);
        login.getVerifyCode(null);
        waitFor(() -> "验证码已发送".equals(ShadowToast.getTextOfLatestToast()));
        // The code is read back from the server under the number with +86 in front, so the test
        // never has to guess it.
        return server.smsCode("+86" + phone);
    }

    static void enterCode(LoginActivity login, String code) {
        ((EditText) login.findViewById(R.id.loginCodeEditText)).setText(code);
        login.login(null);
    }

    /** Logs in through the WeChat button and WXEntryActivity, as the WeChat stand-in answers. */
    static void logInByWeChat() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.weChatLogin(null);
        Intent answer = shadowOf(login).getNextStartedActivity();
        assertEquals(WXEntryActivity.class.getName(), answer.getComponent().getClassName());
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, answer).setup().get();
        // The helper returns only once both screens are finishing, so the stored login state is
        // ready to read.
        waitFor(() -> login.isFinishing() && entry.isFinishing());
    }

    private static boolean loggedIn() throws Exception {
        DB db = DBFactory.open(RuntimeEnvironment.getApplication());
        // exists is checked first so a database where LOGIN was never written reads as logged out
        // rather than reading a missing key.
        return db.exists("LOGIN") && db.getBoolean("LOGIN");
    }

    @Test
    public void phoneLoginOpensTheVoteAndCommentGatesAndAWrongCodeDoesNot() throws Exception {
        VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, playerIntent("2")).setup().get();
        player.likeVideo(null);
        Intent toLogin = shadowOf(player).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), toLogin.getComponent().getClassName());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, toLogin).setup().get();

        String code = askCode(login, "13800138000");
        // Any code other than the one sent is wrong: choosing 1111 when the real code is 0000, and
        // 0000 otherwise, always gives a mismatch.
        enterCode(login, code.equals("0000") ? "1111" : "0000");
        waitFor(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());
        assertFalse(loggedIn());

        enterCode(login, code);
        waitFor(login::isFinishing);
        assertTrue(loggedIn());
        // Once logged in, liking opens PromptDialogActivity and posting a comment adds a
        // PostDanmuView to the player's parent layout; neither starts LoginActivity again.
        player.likeVideo(null);
        assertEquals(PromptDialogActivity.class.getName(),
                shadowOf(player).getNextStartedActivity().getComponent().getClassName());
        ViewGroup parent = (ViewGroup) player.findViewById(R.id.video_player_parent);
        player.postDanmu(null);
        assertTrue(parent.getChildAt(parent.getChildCount() - 1) instanceof PostDanmuView);
        assertNull(shadowOf(player).getNextStartedActivity());
    }

    @Test
    public void weChatLoginStoresTheServersUid() throws Exception {
        logInByWeChat();
        assertTrue(loggedIn());
        assertEquals("u1", DBFactory.open(RuntimeEnvironment.getApplication()).get("UUID"));
    }
}
