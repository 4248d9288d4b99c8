/*
 * Tests downloads end to end through the screens: the download buttons on the Home, Learn and
 * favourites lists, the Download tab's list and its start, pause and edit controls, the My tab's
 * mobile-data switch, and LocalPlayActivity playing a finished file. setUp starts the server,
 * drops the DownloadManager singleton so each test begins with a new manager, and reports wifi.
 * kept() seeds downloads as if left from an earlier run. Downloads are found by the middle field
 * of their record id, and assertWhole compares each file with the bytes served at its url.
 * tearDown destroys whichever screens are still open.
 */
package com.beldavia.android;

import static com.beldavia.TestSupport.loggedIn;
import static com.beldavia.TestSupport.network;
import static com.beldavia.TestSupport.startServer;
import static com.beldavia.TestSupport.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.beldavia.R;
import com.beldavia.TestSupport;
import com.beldavia.android.cache.CacheManager;
import com.beldavia.android.manager.DownloadManager;
import com.beldavia.android.model.CourseVideo;
import com.beldavia.android.model.Download;
import com.beldavia.android.net.NetUtils;
import com.beldavia.android.view.InterskyApplication;
import com.beldavia.android.view.activity.ChargeActivity;
import com.beldavia.android.view.activity.CollectActivity;
import com.beldavia.android.view.activity.LocalPlayActivity;
import com.beldavia.android.view.activity.LoginActivity;
import com.beldavia.android.view.activity.MainActivity;
import com.beldavia.android.view.fragment.DownloadFragment;
import com.beldavia.android.view.fragment.HomeFragment;
import com.beldavia.android.view.fragment.LearnFragment;
import com.beldavia.android.view.fragment.MyFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import okhttp3.Request;

/** Downloads from the course cards, the Download tab and local play, driven from MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * A download's url is this base, then the third record field, then "/SD.mp4". For example,
     * "211,21,2101" gives MEDIA + "2101/SD.mp4".
     */
    private static final String MEDIA = "https://app.courses.example/media/";
    private ActivityController<MainActivity> controller;
    private ActivityController<LocalPlayActivity> player;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        startServer();
        restart();
        network(InterskyApplication.mApp, ConnectivityManager.TYPE_WIFI);
    }

    /** The manager is a process-wide singleton: dropping it is what a new start of the app does. */
    private static void restart() throws Exception {
        // Nulls the static instance so the next getInstance builds a new manager.
        // refusedPlayInfoMarksTheDownloadFailed shows the new manager still lists a download the
        // old one held, with its status as stored.
        Field single = DownloadManager.class.getDeclaredField("mDownloadManager");
        single.setAccessible(true);
        single.set(null, null);
    }

    @After
    public void tearDown() throws Exception {
        // Both are null-checked because some tests never open the player, and one closes the main
        // screen early and clears the field.
        if (player != null) {
            player.pause().stop().destroy();
        }
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    private void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
    }

    private static Download download(String courseId) {
        // Matches on the middle record field, the course id. It returns the first match, or null,
        // and the wait conditions check for null before reading a status.
        for (Download d : DownloadManager.getInstance().mDownloads) {
            if (d.mRecordId.split(",")[1].equals(courseId)) {
                return d;
            }
        }
        return null;
    }

    private static void assertWhole(Download d) throws Exception {
        assertEquals(Download.FINISH, d.mStatus);
        // The whole file must equal what the server now serves at the download's url, byte for
        // byte, not just have the right length.
        assertArrayEquals(served(d.mUrl), Files.readAllBytes(new File(d.mPath).toPath()));
    }

    private static byte[] served(String url) throws Exception {
        return NetUtils.getInstance().mOkHttpClient.newCall(new Request.Builder().url(url).build())
                .execute().body().bytes();
    }

    /** The download button of the card (a view tagged with its course) of courseId under parent. */
    private static View button(ViewGroup parent, String courseId) {
        // Looks only at direct children of parent. A child without a download button is skipped.
        for (int i = 0; i < parent.getChildCount(); i++) {
            View button = parent.getChildAt(i).findViewById(R.id.download);
            // The button's tag is cast to CourseVideo, so any other tag fails the test with a
            // ClassCastException.
            if (button != null && courseId.equals(((CourseVideo) button.getTag()).mCourseId)) {
                return button;
            }
        }
        return null;
    }

    @Test
    public void homeDownloadButtonFetchesTheCoursesFirstVideo() throws Exception {
        start();
        // In this file the main fragments are used by index: 0 Home, 1 Learn, 2 Download, 3 My.
        HomeFragment home = (HomeFragment) main.fragments.get(0);
        // The cards appear only after Home's course data arrives, so the test waits for course
        // 11's button.
        waitUntil(() -> button(home.mVideoLayer, "11") != null, 15000);
        button(home.mVideoLayer, "11").performClick();
        waitUntil(() -> download("11") != null && download("11").mStatus == Download.FINISH, 20000);
        // The record id is filled with course 11's first video, 1101, which also fixes its media
        // url.
        assertEquals("111,11,1101", download("11").mRecordId);
        assertWhole(download("11"));
    }

    /**
     * A download the app kept from an earlier run: a finished one with its file; a paused one with
     * half of it, its play info (url) still to be fetched.
     */
    private static Download kept(String record, String name, int status) throws Exception {
        String[] ids = record.split(",");
        // The video id, the third record field, picks the media file to copy.
        byte[] bytes = served(MEDIA + ids[2] + "/SD.mp4");
        File file = new File(CacheManager.getDownloadPath(), name + ".mp4");
        boolean done = status == Download.FINISH;
        // A finished one gets the whole file and its url. A paused one gets half the bytes and an
        // empty url, so the manager must fetch play info before resuming. Both record
        // file.length() as done and the full length as size, for example 500 of 1000.
        Files.write(file.toPath(), done ? bytes : Arrays.copyOf(bytes, bytes.length / 2));
        Download d = new Download(name, file.getPath(), done ? MEDIA + ids[2] + "/SD.mp4" : "", file.length(),
                bytes.length, record, status, "");
        DownloadManager.getInstance().addDownload(d);
        return d;
    }

    private DownloadFragment tab() {
        main.mBtnDownloadImg.performClick();
        // Idling the main looper lets the fragment transaction run, so fragments.get(2) is
        // attached with its list.
        shadowOf(Looper.getMainLooper()).idle();
        return (DownloadFragment) main.fragments.get(2);
    }

    /** The row the download list shows at position. */
    private View row(int position) {
        ListView list = ((DownloadFragment) main.fragments.get(2)).mDownloadList;
        // A null convertView makes the adapter build a fresh row each call, so calling row() again
        // after a change reads the current state.
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void downloadTabShowsProgressAndStartsAndPausesAll() throws Exception {
        kept("111,11,1101", "java1", Download.FINISH);
        Download colour1 = kept("211,21,2101", "colour1", Download.PAUSE);
        Download colour2 = kept("212,21,2102", "colour2", Download.PAUSE);
        start();
        DownloadFragment tab = tab();
        // The three kept downloads appear in the order they were added.
        assertEquals(3, tab.mDownloadList.getAdapter().getCount());
        assertEquals("java1", text(row(0), R.id.download_item_name));
        assertEquals("已缓存", text(row(0), R.id.download_item_status));
        assertEquals("已暂停", text(row(1), R.id.download_item_size));
        // A half file shows as 500, so the bar counts thousandths of the size.
        assertEquals(500, ((ProgressBar) row(1).findViewById(R.id.download_item_progress)).getProgress());
        assertTrue(tab.mCacheSize.getText().toString().startsWith("已缓存0.0MB, 剩余空间"));
        // toplayer is shown while unfinished downloads exist. At the end, with all three finished,
        // it is INVISIBLE.
        assertEquals(View.VISIBLE, tab.toplayer.getVisibility());

        // both wait for their play info: paused before it comes, they stay paused
        tab.startAlltxt.performClick();
        // The row shows the started status at once, before any play info has arrived.
        assertEquals("下载中", text(row(2), R.id.download_item_size));
        tab.pauseAllimg.performClick();
        // The urls being filled shows the play info came back while both were paused.
        waitUntil(() -> colour1.mUrl.length() > 0 && colour2.mUrl.length() > 0, 15000);
        assertEquals("已暂停", text(row(1), R.id.download_item_size));
        assertEquals(Download.PAUSE, colour2.mStatus);
        // This time the urls are known, so both downloads resume from their half files.
        tab.startAllimg.performClick();
        waitUntil(() -> colour1.mStatus == Download.FINISH && colour2.mStatus == Download.FINISH, 20000);
        assertWhole(colour1);
        assertWhole(colour2);
        assertEquals(View.INVISIBLE, tab.toplayer.getVisibility());
    }

    @Test
    public void aDownloadFinishesAfterTheMainScreenClosedAndAWholeFileIsNotAskedAgain() throws Exception {
        start();
        HomeFragment home = (HomeFragment) main.fragments.get(0);
        waitUntil(() -> button(home.mVideoLayer, "11") != null, 15000);
        button(home.mVideoLayer, "11").performClick();
        // The main screen is closed right after the tap, so the download has to complete without
        // it.
        controller.pause().stop().destroy();
        controller = null;
        waitUntil(() -> download("11") != null && download("11").mStatus == Download.FINISH, 20000);
        assertWhole(download("11"));
        ArticleTest.settle(); // the closed screen's late replies

        // kept paused with its whole file on disk: a tap finishes it
        byte[] bytes = served(MEDIA + "2101/SD.mp4");
        File file = new File(CacheManager.getDownloadPath(), "colour1.mp4");
        Files.write(file.toPath(), bytes);
        // Done size equals total size, with status PAUSE.
        Download whole = new Download("colour1", file.getPath(), MEDIA + "2101/SD.mp4", bytes.length, bytes.length,
                "211,21,2101", Download.PAUSE, "");
        DownloadManager.getInstance().addDownload(whole);
        start();
        // Tapping a kept download whose file is already whole marks it finished. The file's bytes
        // stay the ones the server serves.
        tab().mDownloadList.performItemClick(row(1), 1, 0);
        assertEquals("已缓存", text(row(0), R.id.download_item_status));
        assertEquals("已缓存", text(row(1), R.id.download_item_status));
        assertWhole(whole);
        ArticleTest.settle();
    }

    @Test
    public void overMobileDataOnlyTheMyPageSwitchLetsDownloadsRun() throws Exception {
        // Mobile data is set before the screen starts, so the first tap meets the data
        // restriction.
        network(InterskyApplication.mApp, ConnectivityManager.TYPE_MOBILE);
        start();
        learnButton("21").performClick();
        waitUntil(() -> download("21") != null, 15000);
        assertEquals(main.getString(R.string.download_flow), ShadowToast.getTextOfLatestToast());
        assertEquals(Download.PAUSE, download("21").mStatus);
        // Nothing was written, so the file is empty or absent; File.length() gives 0 either way.
        assertEquals(0, new File(download("21").mPath).length());

        main.mBtnMyImg.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        MyFragment my = (MyFragment) main.fragments.get(3);
        // Turns on the switch that allows downloads over mobile data. Start-all then runs the
        // paused one.
        my.flowDownload.performClick();
        tab().startAllimg.performClick();
        waitUntil(() -> download("21").mStatus == Download.FINISH, 20000);
        assertWhole(download("21"));

        // switched off again, a download under way on wifi is paused when only mobile data is left
        my.flowDownload.performClick();
        network(InterskyApplication.mApp, ConnectivityManager.TYPE_WIFI);
        learnButton("11").performClick();
        waitUntil(() -> download("11") != null, 15000);
        assertEquals(Download.START, download("11").mStatus);
        network(InterskyApplication.mApp, ConnectivityManager.TYPE_MOBILE);
        // The connectivity broadcast is what makes the app re-check the network and pause running
        // work.
        InterskyApplication.mApp.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("已暂停", text(row(1), R.id.download_item_size));
        ArticleTest.settle();
        // After the late replies settle, the status is still PAUSE, so nothing restarted the
        // download.
        assertEquals(Download.PAUSE, download("11").mStatus);
    }

    @Test
    public void editSelectsAndDeletesDownloadsWithTheirFiles() throws Exception {
        Download java = kept("111,11,1101", "java1", Download.FINISH);
        Download colour = kept("211,21,2101", "colour1", Download.FINISH);
        start();
        ListView list = tab().mDownloadList;
        TextView edit = main.mActionBar.findViewById(R.id.toolbar_right);
        // The toolbar's right-hand button starts edit mode. The bottom layer with select-all and
        // delete appears once it is tapped.
        assertEquals("编辑", edit.getText().toString());
        edit.performClick();
        assertEquals(View.VISIBLE, main.mButtomLayer.getVisibility());
        // In edit mode a tap selects the row instead of playing or starting it.
        list.performItemClick(row(0), 0, 0);
        assertTrue(java.isSelect);
        assertEquals("取消", main.mSelectAll.getText().toString());
        main.mDelete.performClick();
        assertFalse(new File(java.mPath).exists());
        // Deleting removes both the entry and its file, so only the unselected download is left.
        assertEquals(Arrays.asList(colour), DownloadManager.getInstance().mDownloads);
        assertEquals(View.INVISIBLE, main.mButtomLayer.getVisibility());

        edit.performClick();
        // Select-all marks every entry, so one delete empties the list.
        main.mSelectAll.performClick();
        assertTrue(colour.isSelect);
        main.mDelete.performClick();
        assertFalse(new File(colour.mPath).exists());
        assertEquals(0, list.getAdapter().getCount());
    }

    private View learnButton(String courseId) {
        main.mBtnLearnImg.performClick();
        // The Learn list is ready once the adapter holds at least four courses. The caller's
        // course is expected among them.
        waitUntil(() -> main.mVideoAdapter != null && main.mVideoAdapter.getCount() >= 4, 15000);
        ListView list = ((LearnFragment) main.fragments.get(1)).mVideoList;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View button = list.getAdapter().getView(i, null, list).findViewById(R.id.download);
            if (courseId.equals(((CourseVideo) button.getTag()).mCourseId)) {
                return button;
            }
        }
        // Fails with the course id instead of returning null, so a missing course is reported here
        // rather than as an NPE at the click.
        throw new AssertionError("no course " + courseId + " on Learn");
    }

    @Test
    public void favouritesDownloadButtonFetchesTheCoursesFirstVideo() throws Exception {
        loggedIn(InterskyApplication.mApp);
        // The server-side favourite is added with the logged-in user's token, so CollectActivity
        // lists exactly this course.
        TestSupport.post("Collect", "method", "add.collect.item", "token", InterskyApplication.mApp.mUser.taken,
                "module", "course", "module_id", "21");
        start();
        ActivityController<CollectActivity> favourites = Robolectric.buildActivity(CollectActivity.class).setup();
        ListView list = favourites.get().leftLList;
        waitUntil(() -> list.getAdapter().getCount() == 1, 10000);
        list.getAdapter().getView(0, null, list).findViewById(R.id.download).performClick();
        waitUntil(() -> download("21") != null && download("21").mStatus == Download.FINISH, 20000);
        assertWhole(download("21"));
        favourites.pause().stop().destroy();
    }

    @Test
    public void learnDownloadButtonFetchesTheCoursesFirstVideo() throws Exception {
        start();
        learnButton("21").performClick();
        waitUntil(() -> download("21") != null && download("21").mStatus == Download.FINISH, 20000);
        // The url came from the play info fetched after the tap, and matches the media path for
        // video 2101.
        assertEquals(MEDIA + "2101/SD.mp4", download("21").mUrl);
        assertWhole(download("21"));
    }

    @Test
    public void aCourseAlreadyDownloadedSaysSo() throws Exception {
        kept("111,11,1101", "java1", Download.FINISH);
        start();
        HomeFragment home = (HomeFragment) main.fragments.get(0);
        waitUntil(() -> button(home.mVideoLayer, "11") != null, 15000);
        button(home.mVideoLayer, "11").performClick();
        assertEquals("已在下载列表中", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        learnButton("11").performClick();
        assertEquals("已在下载列表中", ShadowToast.getTextOfLatestToast());
        // Neither tap added a second entry for the same course.
        assertEquals(1, DownloadManager.getInstance().mDownloads.size());
    }

    @Test
    public void vipCourseDownloadAsksForLoginThenForVip() {
        start();
        learnButton("12").performClick();
        // With nobody logged in, the tap for course 12 opens LoginActivity.
        assertEquals(LoginActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        loggedIn(main);
        learnButton("12").performClick();
        // Logged in but not VIP, the same tap opens ChargeActivity. Neither tap adds a download.
        assertEquals(ChargeActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals(0, DownloadManager.getInstance().mDownloads.size());
    }

    @Test
    public void aDownloadWhoseConnectionFailsIsPausedToTryAgain() throws Exception {
        // nothing listens at the download's port
        Download lost = new Download("java1", CacheManager.getDownloadPath() + "/java1.mp4",
                "https://app.courses.example:1/media/1101/SD.mp4", 0, 1000, "111,11,1101", Download.PAUSE, "");
        DownloadManager.getInstance().addDownload(lost);
        start();
        tab().mDownloadList.performItemClick(row(0), 0, 0);
        // START is set at the tap, before the failing connection returns.
        assertEquals(Download.START, lost.mStatus);
        waitUntil(() -> lost.mStatus == Download.PAUSE, 10000);
        assertEquals("已暂停", text(row(0), R.id.download_item_size));
    }

    @Test
    public void refusedPlayInfoMarksTheDownloadFailed() throws Exception {
        // kept from a VIP time; now the server refuses the video to this (anonymous) user
        Download vip = new Download("android1", CacheManager.getDownloadPath() + "/android1.mp4", "", 0, 0,
                "121,12,1201", Download.START, "");
        DownloadManager.getInstance().addDownload(vip);
        start();
        waitUntil(() -> vip.mStatus == Download.PAUSE, 15000);
        // The toast shows the server's message from the refused reply.
        assertEquals("this video is for VIP members", ShadowToast.getTextOfLatestToast());
        restart();
        // The new manager reads the download back as PAUSE.
        assertEquals(Download.PAUSE, DownloadManager.getInstance().mDownloads.get(0).mStatus);
    }

    /** Taps the first download and opens the play screen it starts; the device makes its surface. */
    private LocalPlayActivity play(ShadowMediaPlayer.InvalidStateBehavior behavior) {
        tab().mDownloadList.performItemClick(row(0), 0, 0);
        // Builds the player from the intent the tap started, so it receives the extras the list
        // passed.
        player = Robolectric.buildActivity(LocalPlayActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        LocalPlayActivity play = player.get();
        shadowOf(play.mMediaPlayer).setInvalidStateBehavior(behavior);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(play.surfaceView).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            // Robolectric never creates the surface itself, so the callbacks are called here as a
            // device would call them.
            callback.surfaceCreated(holder);
        }
        return play;
    }

    private static void drag(View view, float x0, float y0, float x1, float y1) {
        long t = SystemClock.uptimeMillis();
        // Sends down, four moves at quarter steps 10 ms apart, then up at 50 ms. For example, x
        // from 100 to 300 moves through 150, 200, 250 and 300.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= 4; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE,
                    x0 + (x1 - x0) * i / 4, y0 + (y1 - y0) * i / 4, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    @Test
    public void aFinishedDownloadTappedPlaysFromTheFile() throws Exception {
        Download d = kept("111,11,1101", "java1", Download.FINISH);
        // the device's media: a 40 minute video at the file's path
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(d.mPath), new ShadowMediaPlayer.MediaInfo(2400000, 0));
        start();
        LocalPlayActivity play = play(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
        ShadowMediaPlayer media = shadowOf(play.mMediaPlayer);
        waitUntil(() -> media.getState() == ShadowMediaPlayer.State.STARTED, 5000);
        // 100 ms of main-looper time lets the screen fill in the title and the total time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("java1", play.mTitle2.getText().toString());
        assertEquals("40:00", play.fullTime2.getText().toString());

        play.btnLocalPlayPause2.performClick();
        assertEquals(ShadowMediaPlayer.State.PAUSED, media.getState());
        play.btnLocalPlayPause2.performClick();
        assertEquals(ShadowMediaPlayer.State.STARTED, media.getState());

        // the seek bar touched at its middle
        SeekBar bar = play.mSeekBar2;
        // A drag that starts and ends at the same point is a tap at the bar's middle. The seek
        // should land near 1,200,000 ms, and the check allows 800,000 to 1,600,000.
        drag(bar, bar.getWidth() / 2f, bar.getHeight() / 2f, bar.getWidth() / 2f, bar.getHeight() / 2f);
        shadowOf(Looper.getMainLooper()).idle();
        int middle = play.mMediaPlayer.getCurrentPosition();
        assertTrue(middle > 800000 && middle < 1600000);
        // a finger drawn right over the picture seeks forward, one drawn up brightens
        View touch = play.tochLauer;
        int width = InterskyApplication.mAppScreenDenineModel.getScreenWidth();
        // A rightward swipe across half the screen width over the picture seeks forward by more
        // than 800,000 ms.
        drag(touch, width / 4f, 200, width * 3 / 4f, 200);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(play.mMediaPlayer.getCurrentPosition() > middle + 800000);
        // One second of main-looper time lets the bar catch up with the new position.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Progress is the position in thousandths of the duration. For example, 2,100,000 ms gives
        // 2100000 * 1000 / 2400000 = 875.
        assertEquals(play.mMediaPlayer.getCurrentPosition() * 1000L / 2400000, play.mSeekBar2.getProgress());
        assertEquals(View.INVISIBLE, play.fastLayer2.getVisibility());
        float before = play.getWindow().getAttributes().screenBrightness;
        // An upward drag at the left side raises the window's screenBrightness.
        drag(touch, 100, 400, 100, 200);
        assertTrue(play.getWindow().getAttributes().screenBrightness > before);

        play.mBack2.performClick();
        assertTrue(play.isFinishing());
        player.pause().stop().destroy();
        player = null;
        // After destroy, no message with what 1005 is left queued on the presenter's handler.
        assertFalse(play.mLocalPlayPresenter.mLocalPlayHandler.hasMessages(1005));
    }

    @Test
    public void aDownloadWhoseFileWasDeletedSaysSo() throws Exception {
        Download d = kept("111,11,1101", "java1", Download.FINISH);
        // The entry still says FINISH, but its file is gone before the screen starts.
        new File(d.mPath).delete();
        start();
        // as on a device, a call the player's state does not allow fails
        play(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        // The toast reports that the video file has been deleted.
        assertEquals("该视频已经被删除", ShadowToast.getTextOfLatestToast());
    }
}
