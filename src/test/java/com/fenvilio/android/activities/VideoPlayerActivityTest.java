/*
 * Tests VideoPlayerActivity under Robolectric against the app's server. Each test seeds videos,
 * comments or logins through AppTestBase helpers and builds activities with Robolectric. It then
 * advances the main looper with later or waitFor until a view, a toast, the server's data or an
 * EventBus event shows the expected state. Two pieces of state are shared between tests. The first
 * is the static voted_vid and posted fields of VideoPlayerActivity, which are reset before each
 * test. The second is a Listener that records, for each event class, the job id of the last event
 * posted. page() always reads adapter position 0, so it gives null while the first video is
 * scrolled off screen.
 */
package com.fenvilio.android.activities;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenvilio.android.Adapters.VideoPlayerViewHolder;
import com.fenvilio.android.AppTestBase;
import com.fenvilio.android.FenvilioApplication;
import com.fenvilio.android.R;
import com.fenvilio.android.events.BaseEvent;
import com.fenvilio.android.events.FetchStatusEvent;
import com.fenvilio.android.events.NetWorkErrorEvent;
import com.fenvilio.android.events.ReportVideoEvent;
import com.fenvilio.android.jobs.DownloadVideoJob;
import com.fenvilio.android.tools.CommentView;
import com.fenvilio.android.tools.PromptDialogType;
import com.fenvilio.android.wxapi.WXEntryActivity;
import com.lsjwzh.widget.recyclerviewpager.RecyclerViewPager;
import com.snappydb.DBFactory;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.SubscriberExceptionEvent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class VideoPlayerActivityTest extends AppTestBase {
    /**
     * Follows the path from the event list into the player. On the first visit the video is
     * downloaded, its path is stored in SnappyDB under the video id, and playback starts. A second
     * activity opened with the same intent must play that same stored path.
     */
    @Test
    public void opensAnEventDownloadsAndPlaysItsFirstVideoThenPlaysItFromTheDbOnTheNextVisit() throws Exception {
        String vid = postVideo("2", "u1");
        EventListActivity list = Robolectric.buildActivity(EventListActivity.class).setup().get();
        RelativeLayout listView = (RelativeLayout) list.findViewById(R.id.listView);
        // The list view's first child becomes a RecyclerViewPager only once the event list has
        // arrived, so the test waits for it before clicking position 0.
        waitFor(() -> listView.getChildAt(0) instanceof RecyclerViewPager);
        ((RecyclerViewPager) listView.getChildAt(0)).getLayoutManager().findViewByPosition(0).performClick();
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals("2", intent.getStringExtra("eid"));

        // show() returns only after page 0's player has a video path, so the checks below run
        // after the download has finished.
        VideoPlayerActivity first = show(Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup());
        String path = shadowOf(page(first).player).getVideoPath();
        assertEquals(path, DBFactory.open(first).get(vid));
        assertTrue(new File(path).length() > 0);
        assertEquals(ShadowVideoView.START, shadowOf(page(first).player).getCurrentVideoState());
        assertNoSpinner();

        // This activity is not passed through show(). It only waits for page 0 and then expects
        // the path from the DB rather than a new download.
        VideoPlayerActivity second = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();
        waitFor(() -> page(second) != null);
        assertEquals(path, shadowOf(page(second).player).getVideoPath());
    }

    /**
     * A video the server answers 404 for leaves no file in DCIM; one that cannot be saved, as the
     * app's folder cannot be made, still closes the page's HUD with the network error.
     */
    @Test
    public void aRefusedOrUnsavableDownloadLeavesNoFileAndClosesTheHud() throws Exception {
        Listener listener = new Listener();
        EventBus.getDefault().register(listener);
        // The job runs on the app's job manager and its outcome reaches the test only over the
        // bus, so the test waits for a NetWorkErrorEvent to be recorded.
        FenvilioApplication.getInstance().getJobManager().addJob(new DownloadVideoJob(BASE + "media/video/none.mp4", "9"));
        waitFor(() -> listener.jobIds.containsKey(NetWorkErrorEvent.class));
        File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        // The app folder must exist but be empty. If it were missing, list() would give null and
        // this line would throw instead of failing the assertion.
        assertEquals(0, new File(dcim, "FenviLio").list().length);

        postVideo("2", "u1");
        // As without storage rights: a DCIM where no folder can be made.
        assertTrue(new File(dcim, "FenviLio").delete() && dcim.delete());
        Files.createSymbolicLink(dcim.toPath(), Paths.get("/proc"));
        Robolectric.buildActivity(VideoPlayerActivity.class, playerIntent("2")).setup();
        waitFor(() -> ShadowToast.showedToast("网络错误"));
        assertNoSpinner();
    }

    /** Opened without a type, an event without videos shows its status with the shoot button alone. */
    @Test
    public void anEventWithoutVideosShowsTheNoVideoView() throws Exception {
        Listener listener = new Listener();
        EventBus.getDefault().register(listener);
        Intent intent = playerIntent("3");
        // With the type extra removed, the activity is opened without a type, which is the case
        // this test covers.
        intent.removeExtra("type");
        VideoPlayerActivity activity = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();
        waitFor(() -> activity.findViewById(R.id.videoPlayerNoVideoView).getVisibility() == View.VISIBLE);
        // Putting later(100) first makes every poll advance the looper before the status event is
        // checked.
        waitFor(() -> later(100) && listener.jobIds.containsKey(FetchStatusEvent.class));
        later(100);
        // The extra idle lets the subscribers to FetchStatusEvent run. A recorded
        // SubscriberExceptionEvent would mean one of them threw, and its value would be the
        // throwable's text.
        assertNull(listener.jobIds.get(SubscriberExceptionEvent.class));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.shoot_button).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.like_button).getVisibility());
    }

    /**
     * A comment posted at time 0.05 s and position (0.1, 0.2) must appear as a CommentView on the
     * first page. Hiding it through the more sheet removes it, and showing it again brings it
     * back.
     */
    @Test
    public void showsTheCommentsAtTheirTimeAndHidesAndShowsThemFromTheMoreSheet() throws Exception {
        String vid = postVideo("2", "u1");
        post("video/" + vid + "/comments", "{\"content\":\"好看\",\"x\":\"0.1\",\"y\":\"0.2\",\"oid\":\"u1\",\"time\":\"0.05\"}");
        VideoPlayerActivity activity = openEvent("2");
        VideoPlayerViewHolder page = page(activity);
        // Robolectric's VideoView prepares nothing: the host tells the player it is prepared.
        shadowOf(page.player).getOnPreparedListener().onPrepared(new MediaPlayer());
        waitFor(() -> later(100) && comment(page) != null);
        assertEquals("好看", comment(page).getText().toString());

        // more(null) opens the action sheet, and tap presses its button with the given text. This
        // hides the comments and, further down, shows them again.
        activity.more(null);
        tap(activity, "隐藏弹幕");
        later(1000);
        assertNull(comment(page));

        activity.more(null);
        tap(activity, "显示弹幕");
        later(600);
        assertEquals("好看", comment(page).getText().toString());
    }

    /**
     * Only the page on screen plays on "play", and a page's comments show on that page: here after
     * paging to the second video and back, at a time between two polling ticks' old windows.
     */
    @Test
    public void eachPageShowsItsOwnCommentsAndOnlyThePageOnScreenPlays() throws Exception {
        String vid = postVideo("2", "u1");
        // A second video by another user gives the pager two pages.
        postVideo("2", "u2");
        post("video/" + vid + "/comments", "{\"content\":\"第一\",\"x\":\"0.1\",\"y\":\"0.2\",\"oid\":\"u1\",\"time\":\"0.2\"}");
        VideoPlayerActivity activity = openEvent("2");
        activity.playerList.smoothScrollToPosition(1);
        // Page 1 counts as reached once position 1 has a holder and position 0 has none.
        waitFor(() -> later(50) && activity.playerList.findViewHolderForAdapterPosition(1) != null && page(activity) == null);
        // The second page's holder is kept so that its player can still be checked after it
        // scrolls away.
        VideoPlayerViewHolder second = (VideoPlayerViewHolder) activity.playerList.findViewHolderForAdapterPosition(1);
        activity.playerList.smoothScrollToPosition(0);
        waitFor(() -> later(50) && page(activity) != null && activity.playerList.findViewHolderForAdapterPosition(1) == null);
        activity.more(null);
        // After the more sheet is cancelled, the second page, now off screen, must be paused.
        tap(activity, "取消");
        assertEquals(ShadowVideoView.PAUSE, shadowOf(second.player).getCurrentVideoState());

        // Page 0 is looked up again because position 0 had no holder while it was off screen.
        VideoPlayerViewHolder first = page(activity);
        shadowOf(first.player).getOnPreparedListener().onPrepared(new MediaPlayer());
        waitFor(() -> later(100) && comment(first) != null);
        assertEquals("第一", comment(first).getText().toString());
    }

    @Test
    public void aLoggedInUserPostsACommentThatTheServerHolds() throws Exception {
        String vid = postVideo("2", "u1");
        logIn("u2");
        VideoPlayerActivity activity = openEvent("2");
        // The wait gives the page time to settle before the post button is tapped.
        later(500);
        activity.findViewById(R.id.post_button).performClick();
        activity.postDanmuView.commentInputText.setText("加油");
        // The send action on the input field posts the comment. The test then polls the server's
        // list of comments rather than the UI.
        activity.postDanmuView.commentInputText.onEditorAction(EditorInfo.IME_ACTION_SEND);
        waitFor(() -> get("video/" + vid + "/comments").contains("\"content\":\"加油\""));
        assertTrue(get("video/" + vid + "/comments").contains("\"oid\":\"u2\""));
        // An index of -1 means the input view has been removed from the player's parent after
        // sending.
        assertEquals(-1, ((ViewGroup) activity.findViewById(R.id.video_player_parent)).indexOfChild(activity.postDanmuView));
    }

    /**
     * A logged-out user who taps vote is sent to LoginActivity; back on the player, logged in, the
     * vote is asked through PromptDialogActivity and cast under the user's uid.
     */
    @Test
    public void votesAfterLoggingInFromThePlayerAndSeesTheVoteAndPostOnTheNextVisit() throws Exception {
        String vid = postVideo("2", "u1");
        postVideo("2", "u2");
        // The end is an hour past now, in seconds, so the vote stays open and the countdown label
        // has time to run.
        Intent intent = playerIntent("2").putExtra("end", (int) (System.currentTimeMillis() / 1000) + 3600);
        ActivityController<VideoPlayerActivity> controller = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup();
        VideoPlayerActivity activity = show(controller);
        ImageButton voteButton = (ImageButton) activity.findViewById(R.id.like_button);
        voteButton.performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.shoot_button).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        later(0);
        // later(0) runs the pending tasks. No fragment, such as an action sheet, may be left after
        // the two taps while logged out.
        assertTrue(activity.getSupportFragmentManager().getFragments().isEmpty());

        logIn("u1");
        TextView hundredths = (TextView) activity.findViewById(R.id.playerListTimeMMLabel);
        // The hundredths label must not change over 100 ms while the activity is stopped. The
        // message is shown only if the text changed.
        controller.pause().stop();
        String stopped = hundredths.getText().toString();
        later(100);
        assertEquals("the countdown runs while stopped", stopped, hundredths.getText().toString());
        controller.restart().resume();
        // u1 already has a video in event 2, so once the status has been fetched the shoot button
        // is disabled.
        waitFor(() -> later(100) && !activity.findViewById(R.id.shoot_button).isEnabled());
        voteButton.performClick();
        Intent prompt = shadowOf(activity).getNextStartedActivity();
        assertEquals(PromptDialogType.Vote, prompt.getSerializableExtra("dialogType"));
        PromptDialogActivity dialog = Robolectric.buildActivity(PromptDialogActivity.class, prompt).setup().get();
        dialog.findViewById(R.id.promptConfirm).performClick();
        assertTrue(dialog.isFinishing());
        // After confirming, the button is disabled, shows the voted drawable, and the server's
        // status for u1 names the voted video.
        waitFor(() -> !voteButton.isEnabled());
        assertEquals(R.drawable.voted, shadowOf(voteButton.getDrawable()).getCreatedFromResId());
        assertEquals("{\"posted\":true,\"voted\":\"" + vid + "\"}", get("user/u1/event/2/status"));

        activity.playerList.smoothScrollToPosition(1);
        // Scrolling to u2's video dims the vote button and switches it back to the vote drawable,
        // since the vote belongs to the first video.
        waitFor(() -> later(50) && voteButton.getAlpha() < 1f);
        assertEquals(R.drawable.vote, shadowOf(voteButton.getDrawable()).getCreatedFromResId());

        // The statics are cleared so that the next activity must learn the vote and the post from
        // the server.
        forgetTheStatusOfEarlierScreens();
        VideoPlayerActivity next = openEvent("2");
        ImageButton nextVoteButton = (ImageButton) next.findViewById(R.id.like_button);
        waitFor(() -> later(100) && !nextVoteButton.isEnabled());
        assertEquals(R.drawable.voted, shadowOf(nextVoteButton.getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.cameraed, shadowOf(((ImageButton) next.findViewById(R.id.shoot_button)).getDrawable()).getCreatedFromResId());

        // In event 3, where the user has not voted, the button follows that event's status.
        postVideo("3", "u2");
        ImageButton otherVoteButton = (ImageButton) openEvent("3").findViewById(R.id.like_button);
        waitFor(() -> later(100) && otherVoteButton.isEnabled() && otherVoteButton.getAlpha() == 1f);
        assertEquals(R.drawable.vote, shadowOf(otherVoteButton.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void aSecondVoteInTheSameEventIsRefusedWithTheToast() throws Exception {
        String vid = postVideo("2", "u1");
        logIn("u2");
        Listener listener = new Listener();
        EventBus.getDefault().register(listener);
        VideoPlayerActivity activity = openEvent("2");
        // Waiting for the status first means the other device's vote comes after the activity has
        // loaded a status without a vote.
        waitFor(() -> later(100) && listener.jobIds.containsKey(FetchStatusEvent.class));
        // The same user votes from another device meanwhile.
        post("event/2/video/" + vid + "/vote", "{\"oid\":\"u2\"}");
        activity.findViewById(R.id.like_button).performClick();
        Robolectric.buildActivity(PromptDialogActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get()
                .findViewById(R.id.promptConfirm).performClick();
        waitFor(() -> "网络错误".equals(ShadowToast.getTextOfLatestToast()));
        // The refused vote leaves the button enabled.
        assertTrue(activity.findViewById(R.id.like_button).isEnabled());
    }

    @Test
    public void sharesToWeChatMomentsAndWeibo() throws Exception {
        postVideo("2", "u1");
        logIn("u2");
        VideoPlayerActivity activity = openEvent("2");
        // Both WeChat targets start WXEntryActivity, which must finish itself during setup.
        for (int button : new int[]{R.id.loginWechat, R.id.wxcircle}) {
            share(activity, button);
            Intent answer = nextStarted(activity);
            assertEquals(WXEntryActivity.class.getName(), answer.getComponent().getClassName());
            assertTrue(Robolectric.buildActivity(WXEntryActivity.class, answer).setup().get().isFinishing());
        }
        // Weibo goes through a system chooser that wraps an ACTION_SEND intent. The assertion
        // message is the shared text itself.
        share(activity, R.id.loginWeibo);
        Intent chooser = nextStarted(activity);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT), send.getStringExtra(Intent.EXTRA_TEXT).contains("一分钟美食"));
    }

    @Test
    public void reportsAVideoFromTheMoreSheet() throws Exception {
        postVideo("2", "u1");
        logIn("u2");
        VideoPlayerActivity activity = openEvent("2");
        Listener listener = new Listener();
        EventBus.getDefault().register(listener);
        activity.more(null);
        tap(activity, "举报");
        waitFor(() -> listener.jobIds.containsKey(ReportVideoEvent.class));
        // SnappyDB keeps the server's answer to the report under the job id carried by the
        // ReportVideoEvent.
        assertEquals("{\"error\":0}", DBFactory.open(activity).get(listener.jobIds.get(ReportVideoEvent.class)));
    }

    /**
     * Hears the jobs' answers: the job id of the last event of each class.
     */
    public static class Listener {
        /**
         * The map is concurrent because EventBus calls onEvent on the posting thread, which may be
         * a job thread, while the test thread polls the map.
         */
        final Map<Class<?>, String> jobIds = new ConcurrentHashMap<>();

        /**
         * This receives every BaseEvent subclass and keys it by runtime class, so a later event of
         * the same class overwrites the earlier job id.
         */
        public void onEvent(BaseEvent event) {
            jobIds.put(event.getClass(), event.getJobId());
        }

        public void onEvent(SubscriberExceptionEvent event) {
            jobIds.put(event.getClass(), String.valueOf(event.throwable));
        }

        /**
         * Only the presence of this key is checked, so its value is left empty.
         */
        public void onEvent(NetWorkErrorEvent event) {
            jobIds.put(NetWorkErrorEvent.class, "");
        }
    }

    /**
     * This runs before each test. The voting test also calls it partway through to mimic a fresh
     * screen.
     */
    @Before
    public void forgetTheStatusOfEarlierScreens() {
        VideoPlayerActivity.voted_vid = null;
        VideoPlayerActivity.posted = false;
    }

    /**
     * Opens event eid's videos and waits until the first one plays.
     */
    private static VideoPlayerActivity openEvent(String eid) throws Exception {
        return show(Robolectric.buildActivity(VideoPlayerActivity.class, playerIntent(eid)).setup());
    }

    /**
     * Waits until page 0 exists and its player has been given a video path, then returns the
     * activity.
     */
    private static VideoPlayerActivity show(ActivityController<VideoPlayerActivity> controller) throws Exception {
        VideoPlayerActivity activity = controller.get();
        waitFor(() -> page(activity) != null && shadowOf(page(activity).player).getVideoPath() != null);
        return activity;
    }

    private static VideoPlayerViewHolder page(VideoPlayerActivity activity) {
        return (VideoPlayerViewHolder) activity.playerList.findViewHolderForAdapterPosition(0);
    }

    /**
     * Advances the main looper by millis of virtual time. It returns true so it can start a
     * waitFor condition joined with &&.
     */
    private static boolean later(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        return true;
    }

    /**
     * Returns the first CommentView among the page's direct children, or null when no comment is
     * shown.
     */
    private static CommentView comment(VideoPlayerViewHolder page) {
        ViewGroup item = (ViewGroup) page.itemView;
        for (int i = 0; i < item.getChildCount(); i++) {
            if (item.getChildAt(i) instanceof CommentView) return (CommentView) item.getChildAt(i);
        }
        return null;
    }

    /**
     * Opens the more sheet, taps its share entry, then clicks the given button in the content of
     * the latest popup window.
     */
    private static void share(VideoPlayerActivity activity, int button) {
        activity.more(null);
        tap(activity, "分享");
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(button).performClick();
    }
}
