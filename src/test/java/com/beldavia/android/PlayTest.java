/*
 * Tests the play screen and the history list by driving them as a user would, against the server
 * that TestSupport starts. Every test logs in, opens PlayActivity with the same extras a course
 * start uses, waits for its video to load, and then checks player state, the on-screen counts and
 * what the server has stored. Activities are created through open, which records their controllers
 * so tearDown can take each one through pause, stop and destroy. Most network effects show up
 * later, so checks wait with until for up to 10 s.
 */
package com.beldavia.android;

import static com.beldavia.TestSupport.loggedIn;
import static com.beldavia.TestSupport.post;
import static com.beldavia.TestSupport.startServer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.aliyun.vodplayer.media.IAliyunVodPlayer.PlayerState;
import com.beldavia.R;
import com.beldavia.TestSupport;
import com.beldavia.android.view.InterskyApplication;
import com.beldavia.android.view.activity.HistoryActivity;
import com.beldavia.android.view.activity.PlayActivity;
import com.umeng.socialize.ShareAction;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Issue 6: the play screen against the server stand-in, driven as a user does. */
@RunWith(RobolectricTestRunner.class)
public class PlayTest {
    /**
     * Every activity opened in a test, so none is left running into the next test.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    @Before
    public void setUp() {
        startServer();
        loggedIn(InterskyApplication.mApp);
    }

    @After
    public void tearDown() {
        for (ActivityController<?> c : controllers) {
            // Follows the normal lifecycle order; a test that has already destroyed an activity
            // has to remove its controller from this list first.
            c.pause().stop().destroy();
        }
    }

    private static void until(BooleanSupplier condition) {
        TestSupport.waitUntil(condition, 10000);
    }

    private <T extends android.app.Activity> ActivityController<T> open(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start and resume, so its views are ready when
        // this returns.
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        controllers.add(c);
        return c;
    }

    /** The play screen as the Learn page starts a course (MainPresenter.startVideo). */
    private PlayActivity play(String courseId, long currentMs) {
        // Type 101 with the course id, start position in milliseconds and the praise count the
        // server reports for that course.
        Intent intent = new Intent(InterskyApplication.mApp, PlayActivity.class).putExtra("type", 101)
                .putExtra("id", courseId).putExtra("title", "t").putExtra("speaker", "s").putExtra("des", "d")
                .putExtra("current", currentMs)
                .putExtra("prisecount", server("Course", "method", "get.course.item", "course_id", courseId).optInt("praise"));
        PlayActivity a = open(PlayActivity.class, intent).get();
        // mVideo stays null until the course has loaded, and the tests click nothing before that.
        until(() -> a.mVideo != null);
        return a;
    }

    private static boolean playing(PlayActivity a) {
        return a.aliyunVodPlayer.getPlayerState() == PlayerState.Started;
    }

    private static JSONObject server(String resource, String... fields) {
        // Puts the token pair in front of the fields; ("method", "m") becomes ["token", token,
        // "method", "m"].
        String[] all = new String[fields.length + 2];
        all[0] = "token";
        all[1] = InterskyApplication.mApp.mUser.taken;
        System.arraycopy(fields, 0, all, 2, fields.length);
        // optJSONObject returns null when the reply has no "data" object.
        return post(resource, all).optJSONObject("data");
    }

    @Test
    public void playsFromThePositionAfterTheMobileDataNotice() {
        PlayActivity a = play("11", 95000);
        // mobile data: the notice shows and nothing plays until it is tapped
        until(() -> a.flowTitle.getVisibility() == View.VISIBLE);
        assertFalse(playing(a));
        a.flowTitle.performClick();
        until(() -> playing(a));
        // Playback begins at the 95000 ms passed in "current", in a course 300000 ms long.
        assertEquals(95000, a.aliyunVodPlayer.getCurrentPosition());
        assertEquals(300000, a.aliyunVodPlayer.getDuration());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // One idle second moves 95 s on to 96 s, shown as 01:36; the total of 300 s is shown as
        // 05:00.
        assertEquals("01:36", a.mTime.getText().toString());
        assertEquals("05:00", a.fullTime.getText().toString());
        a.btnPlayPause.performClick();
        assertEquals(PlayerState.Paused, a.aliyunVodPlayer.getPlayerState());
    }

    @Test
    public void repliesAreAddedAndDeletedWithTheCount() {
        PlayActivity a = play("21", 0);
        a.startEdit.performClick();
        assertEquals(View.VISIBLE, a.buttom1.getVisibility());
        a.mEditTextContent.setText("very clear");
        // Sends the text the way the keyboard's send key would.
        a.mEditTextContent.onEditorAction(EditorInfo.IME_ACTION_SEND);
        until(() -> a.mReplyItemLayer.getChildCount() == 1);
        View row = a.mReplyItemLayer.getChildAt(0);
        assertEquals("very clear", ((TextView) row.findViewById(R.id.conversation_subject)).getText().toString());
        // The reply count goes up together with the new row, and the reply bar switches to
        // buttom2.
        assertEquals("1", a.replyhit.getText().toString());
        assertEquals(View.VISIBLE, a.buttom2.getVisibility());

        row.findViewById(R.id.close_image).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // When the last reply has been deleted, mAnswer shows the "no reply" text.
        until(() -> a.mAnswer.getText().toString().equals(a.getString(R.string.play_replay_norepy)));
        assertEquals(0, a.mReplyItemLayer.getChildCount());
        assertEquals(0, server("CourseReply", "method", "get.course.reply.list", "course_id", "21")
                .optInt("total_results"));
    }

    @Test
    public void praiseCountsOnceAndIsThenRefused() {
        PlayActivity a = play("11", 0);
        int before = Integer.parseInt(a.zancount.getText().toString());
        a.zanimg.performClick();
        // Waits for the count to go up by exactly one, for example from 7 to 8.
        until(() -> a.zancount.getText().toString().equals(String.valueOf(before + 1)));
        assertTrue(a.prised);
        a.zanimg.performClick();
        // A second click is refused on the device with a toast, using the prised flag.
        assertEquals(a.getString(R.string.play_prised), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void collectAndUncollectTellTheFavouritesList() {
        PlayActivity a = play("21", 0);
        a.collectimg.performClick();
        until(() -> a.collected);
        assertEquals(1, server("Collect", "method", "get.collect.list", "module", "course").optInt("total_results"));
        a.collectimg.performClick();
        until(() -> !a.collected);
        assertEquals(0, server("Collect", "method", "get.collect.list", "module", "course").optInt("total_results"));
        // Collecting and uncollecting each send one "updata_collect_video" broadcast, making 2 in
        // total.
        long told = shadowOf(InterskyApplication.mApp).getBroadcastIntents().stream()
                .filter(i -> "updata_collect_video".equals(i.getAction())).count();
        assertEquals(2, told);
    }

    @Test
    public void shareCarriesTheCoursePage() {
        PlayActivity a = play("21", 0);
        a.shareimg.performClick();
        assertEquals("https://app.courses.example/index/course/item.html?course_id=21", ShareAction.lastShared().toUrl());
        ArticleTest.settle(); // the screen's other replies, before it closes
    }

    @Test
    public void leavingSavesTheHistoryThatHistoryShows() {
        // A history entry at 30 s of a 240 s lesson, created on the server before the list opens.
        server("CourseHistory", "method", "add.course.history.item", "course_id", "21", "course_directory_id", "211",
                "duration", "30", "total_duration", "240");
        HistoryActivity history = open(HistoryActivity.class, new Intent(InterskyApplication.mApp, HistoryActivity.class)).get();
        until(() -> history.listView.getCount() == 1);
        // 240 - 30 seconds left
        String left = history.getString(R.string.history_last) + "3" + history.getString(R.string.history_min) + "30"
                + history.getString(R.string.history_second);
        assertEquals(left, rowText(history));

        history.listView.performItemClick(null, 0, 0);
        until(() -> shadowOf(history).peekNextStartedActivity() != null);
        Intent start = shadowOf(history).getNextStartedActivity();
        // The stored 30 s is handed to the player as 30000 ms.
        assertEquals(30000, start.getLongExtra("current", 0));
        // Set before opening, because this test waits for playback without tapping the mobile-data
        // notice.
        InterskyApplication.mApp.mUser.flowWatch = true;
        ActivityController<PlayActivity> player = open(PlayActivity.class, start);
        until(() -> playing(player.get()));
        // Sixty seconds of play takes the position from 30 s to 90 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        // Removed so tearDown does not try to destroy this player a second time.
        controllers.remove(player);
        player.pause().stop().destroy();

        // the broadcast updates the open list; the server keeps the position for the next visit
        shadowOf(Looper.getMainLooper()).idle();
        String now = history.getString(R.string.history_last) + "2" + history.getString(R.string.history_min) + "30"
                + history.getString(R.string.history_second);
        assertEquals(now, rowText(history));
        until(() -> server("CourseHistory", "method", "get.course.history.item", "course_id", "21").optLong("duration") == 90);
        // onHead loads the list again from the server, which has to give the same 90 s and the
        // same text.
        history.mHistoryPresenter.onHead();
        until(() -> history.mCourseVideos.size() == 1 && history.mCourseVideos.get(0).lastDuring == 90);
        assertEquals(now, rowText(history));
    }

    private static String rowText(HistoryActivity history) {
        // Builds the first row directly from the adapter, so its text matches the current data
        // even if the list has not been laid out again.
        View row = history.listView.getAdapter().getView(0, null, history.listView);
        return ((TextView) row.findViewById(R.id.video_item_view)).getText().toString();
    }
}
