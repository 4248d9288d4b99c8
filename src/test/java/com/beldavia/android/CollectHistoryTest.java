/*
 * Checks the favourites screen (course and article tabs) and the watch history screen for a
 * logged-in user. Each test first seeds the server with the user's token through collectCourse,
 * watched or collectArticle, then opens a screen and compares its lists and taps with the server.
 * Screens are opened with ArticleTest.start, so they join ArticleTest.OPENED and are settled and
 * destroyed by ArticleTest.destroyAll in tearDown. The row, tap and longPress helpers fill the
 * ListView's rows before touching them; next consumes and checks the intent a screen started.
 */
package com.beldavia.android;

import static com.beldavia.TestSupport.loggedIn;
import static com.beldavia.TestSupport.post;
import static com.beldavia.TestSupport.startServer;
import static com.beldavia.TestSupport.waitUntil;
import static com.beldavia.android.ArticleTest.confirm;
import static com.beldavia.android.ArticleTest.collectArticle;
import static com.beldavia.android.ArticleTest.pull;
import static com.beldavia.android.ArticleTest.settle;
import static com.beldavia.android.ArticleTest.start;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.beldavia.R;
import com.beldavia.android.cache.CacheManager;
import com.beldavia.android.view.InterskyApplication;
import com.beldavia.android.view.activity.ArticleDetialActivity;
import com.beldavia.android.view.activity.ChargeActivity;
import com.beldavia.android.view.activity.CollectActivity;
import com.beldavia.android.view.activity.HistoryActivity;
import com.beldavia.android.view.activity.MainActivity;
import com.beldavia.android.view.activity.PlayActivity;
import com.beldavia.android.view.fragment.MyFragment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Issue 10: favourites (CollectActivity) and watch history (HistoryActivity), logged in. */
@RunWith(RobolectricTestRunner.class)
public class CollectHistoryTest {
    /**
     * The logged-in user's token, used to seed favourites and history and to read them back.
     */
    private String token;

    @Before
    public void setUp() {
        startServer();
        loggedIn(InterskyApplication.mApp);
        token = InterskyApplication.mApp.mUser.taken;
    }

    @After
    public void tearDown() {
        // Settles pending replies and destroys the screens opened through ArticleTest.start,
        // newest first.
        ArticleTest.destroyAll();
    }

    private void collectCourse(String id) {
        // Adds a course favourite straight on the server, without going through any screen.
        post("Collect", "method", "add.collect.item", "token", token, "module", "course", "module_id", id);
    }

    private void watched(String course, String lesson, int seconds, int total) {
        // seconds is the watched position and total the course length, both in seconds and sent as
        // text.
        post("CourseHistory", "method", "add.course.history.item", "token", token, "course_id", course,
                "course_directory_id", lesson, "duration", String.valueOf(seconds), "total_duration", String.valueOf(total));
    }

    /** The My tab's button (collect or learn, the watch history), tapped; the screen it opens. */
    private static <T extends Activity> T fromMyTab(Class<T> type, boolean collect) {
        MainActivity main = start(MainActivity.class, null);
        // Taps the My tab, then waits below for the fragment's buttons to exist before tapping
        // one.
        main.findViewById(R.id.my).performClick();
        MyFragment my = (MyFragment) main.fragments.get(MainActivity.PAGE_MY);
        waitUntil(() -> my.mBtnCollect != null, 5000);
        (collect ? my.mBtnCollect : my.mBtnLearn).performClick();
        // The screen is built from the intent the My page fired.
        return start(type, shadowOf(main).getNextStartedActivity());
    }

    private static String row(ListView list, int index, int textId) {
        // Rows must exist before getChildAt is called, so every helper fills them first.
        shadowOf(list).populateItems();
        return ((TextView) list.getChildAt(index).findViewById(textId)).getText().toString();
    }

    private static void tap(ListView list, int index) {
        shadowOf(list).populateItems();
        list.performItemClick(list.getChildAt(index), index, 0);
    }

    private static void longPress(ListView list, int index) {
        shadowOf(list).populateItems();
        // The long-press listener is called directly with the row, because no gesture is
        // simulated.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(index), index, 0);
    }

    private static Intent next(Activity activity, Class<?> type) {
        // Consumes the intent, so each started screen can be checked only once.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void favouritesTabsListTheCollectedCoursesAndArticles() {
        collectCourse("11");
        collectArticle(0);
        CollectActivity c = fromMyTab(CollectActivity.class, true);
        waitUntil(() -> c.mCourseVideo.size() == 1, 10000);
        assertEquals(0, c.mViewPager.getCurrentItem());
        // The course tab is shown first, at page 0, and lists the collected course's title.
        assertEquals(c.mCourseVideo.get(0).mTitle, row(c.leftLList, 0, R.id.video_item_name));
        // Tapping the right tab switches the pager to page 1, where the collected article is
        // listed.
        c.mRightTeb.performClick();
        assertEquals(1, c.mViewPager.getCurrentItem());
        waitUntil(() -> c.mArticles.size() == 1, 10000);
        assertEquals(c.mArticles.get(0).mTitle, row(c.rightLList, 0, R.id.article_item_name));
    }

    @Test
    public void rowsShowImagesNotYetInMemory() {
        collectCourse("21");
        collectArticle(1);
        watched("22", "221", 30, 600);
        // Empties the memory cache, so every image these rows show has to be loaded again.
        CacheManager.getInstance(InterskyApplication.mApp).mMemoryCache.evictAll();
        CollectActivity c = start(CollectActivity.class, new Intent(InterskyApplication.mApp, CollectActivity.class));
        waitUntil(() -> c.mCourseVideo.size() == 1, 10000);
        imageShows(c.leftLList, R.id.video_item_image);
        c.mRightTeb.performClick();
        waitUntil(() -> c.mArticles.size() == 1, 10000);
        imageShows(c.rightLList, R.id.article_item_image);
        HistoryActivity h = start(HistoryActivity.class, new Intent(InterskyApplication.mApp, HistoryActivity.class));
        waitUntil(() -> h.mCourseVideos.size() == 1, 10000);
        imageShows(h.listView, R.id.video_item_image);
    }

    private static void imageShows(ListView list, int imageId) {
        shadowOf(list).populateItems();
        // Each list's first row must end up with a drawable, even though nothing was in memory.
        waitUntil(() -> ((ImageView) list.getChildAt(0).findViewById(imageId)).getDrawable() != null, 10000);
    }

    @Test
    public void favouriteTapPlaysCourseFromItsHistoryOrOpensArticle() {
        collectCourse("11");
        collectCourse("12");
        watched("11", "111", 90, 725);
        collectArticle(2);
        CollectActivity c = start(CollectActivity.class, new Intent(InterskyApplication.mApp, CollectActivity.class));
        waitUntil(() -> c.mCourseVideo.size() == 2, 10000);
        // newest first: 12 (VIP) then 11 (free, watched to 90 s)
        tap(c.leftLList, 1);
        waitUntil(() -> shadowOf(c).peekNextStartedActivity() != null, 10000);
        Intent play = next(c, PlayActivity.class);
        assertEquals("11", play.getStringExtra("id"));
        assertEquals(90000L, play.getLongExtra("current", -1));
        // Row 0 is VIP course 12, and a user without VIP is sent to the charge screen.
        tap(c.leftLList, 0);
        waitUntil(() -> shadowOf(c).peekNextStartedActivity() != null, 10000);
        next(c, ChargeActivity.class);

        c.mRightTeb.performClick();
        waitUntil(() -> c.mArticles.size() == 1, 10000);
        tap(c.rightLList, 0);
        // Tapping an article row opens the article screen with that article's id.
        assertEquals(c.mArticles.get(0).mArticleId, next(c, ArticleDetialActivity.class).getStringExtra("id"));
    }

    @Test
    public void favouriteLongPressDeletesAfterConfirm() {
        collectCourse("21");
        collectArticle(0);
        CollectActivity c = start(CollectActivity.class, new Intent(InterskyApplication.mApp, CollectActivity.class));
        waitUntil(() -> c.mCourseVideo.size() == 1, 10000);
        // A long press asks for confirmation first; only after OK does the favourite go away.
        longPress(c.leftLList, 0);
        confirm();
        waitUntil(() -> c.mCourseVideo.isEmpty(), 10000);
        c.mRightTeb.performClick();
        waitUntil(() -> c.mArticles.size() == 1, 10000);
        longPress(c.rightLList, 0);
        confirm();
        waitUntil(() -> c.mArticles.isEmpty(), 10000);
        for (String module : new String[]{"course", "article"}) {
            // For both modules the server reports 0 favourites; optInt yields 0 when total_results
            // is absent.
            assertEquals(0, total(post("Collect", "method", "get.collect.list", "token", token, "module", module)));
        }
    }

    @Test
    public void articleFromFavouritesShowsCollectedAndOneTapRemovesIt() {
        collectArticle(0);
        CollectActivity c = start(CollectActivity.class, new Intent(InterskyApplication.mApp, CollectActivity.class));
        c.mRightTeb.performClick();
        waitUntil(() -> c.mArticles.size() == 1, 10000);
        tap(c.rightLList, 0);
        ArticleDetialActivity a = start(ArticleDetialActivity.class, next(c, ArticleDetialActivity.class));
        // Opened from favourites, the article shows the collected icon scs_ico, and one tap
        // removes it on the server.
        assertEquals(R.drawable.scs_ico, shadowOf(a.collectimg.getDrawable()).getCreatedFromResId());
        a.collectimg.performClick();
        waitUntil(() -> !a.collected, 10000);
        assertEquals(0, total(post("Collect", "method", "get.collect.list", "token", token, "module", "article")));
    }

    private static int total(JSONObject reply) {
        // Reads data.total_results from a list reply.
        return reply.optJSONObject("data").optInt("total_results");
    }

    @Test
    public void favouritesReloadOnCollectBroadcasts() {
        collectCourse("11");
        CollectActivity c = start(CollectActivity.class, new Intent(InterskyApplication.mApp, CollectActivity.class));
        waitUntil(() -> c.mCourseVideo.size() == 1, 10000);
        // a course collected on the play screen, which then broadcasts updata_collect_video
        collectCourse("22");
        // The course is added on the server and the broadcast alone makes the open screen reload.
        c.sendBroadcast(new Intent("updata_collect_video"));
        waitUntil(() -> c.mCourseVideo.size() == 2, 10000);
        // an article collected on its own screen, which broadcasts updata_collect_article itself
        collectArticle(1);
        // No broadcast is sent here: the article screen that collectArticle opens sends its own.
        waitUntil(() -> c.mArticles.size() == 1, 10000);
    }

    @Test
    public void historyListsWatchedCoursesWithTheTimeLeft() {
        watched("11", "111", 600, 725);
        HistoryActivity h = fromMyTab(HistoryActivity.class, false);
        waitUntil(() -> h.mCourseVideos.size() == 1, 10000);
        assertEquals(h.mCourseVideos.get(0).mTitle, row(h.listView, 0, R.id.video_item_name));
        // 725 − 600 = 125 seconds left, shown as 2 minutes 5 seconds.
        assertEquals("剩余2分5秒", row(h.listView, 0, R.id.video_item_view));
    }

    @Test
    public void historyPullsToRefreshAndStopsLoadingAtTheEnd() {
        watched("11", "111", 600, 725);
        HistoryActivity h = start(HistoryActivity.class, new Intent(InterskyApplication.mApp, HistoryActivity.class));
        waitUntil(() -> h.isall && h.mCourseVideos.size() == 1, 10000);
        // Added after the first load, so only a refresh can bring it in.
        watched("21", "211", 30, 600);
        pull(h.mPullToRefreshView, 300);
        waitUntil(() -> h.isall && h.mCourseVideos.size() == 2, 10000);
        // Newest first: course 21 was watched last.
        assertEquals("21", h.mCourseVideos.get(0).mCourseId);
        pull(h.mPullToRefreshView, -300);
        // Lets the load-more reply arrive. Every row is already loaded, so nowpage ends at 2 and
        // the list keeps its two items.
        settle();
        assertEquals(2, h.nowpage);
        assertEquals(2, h.mCourseVideos.size());
    }

    @Test
    public void historyTapPlaysFromTheWatchedPositionAndVipNeedsCharge() {
        watched("12", "121", 30, 600);
        // Watched last, so course 11 is row 0. Its 600 s position goes out as 600000 ms.
        watched("11", "112", 600, 725);
        HistoryActivity h = start(HistoryActivity.class, new Intent(InterskyApplication.mApp, HistoryActivity.class));
        waitUntil(() -> h.mCourseVideos.size() == 2, 10000);
        tap(h.listView, 0);
        waitUntil(() -> shadowOf(h).peekNextStartedActivity() != null, 10000);
        Intent play = next(h, PlayActivity.class);
        assertEquals("11", play.getStringExtra("id"));
        assertEquals(600000L, play.getLongExtra("current", -1));
        // Row 1 is VIP course 12, and tapping it leads to the charge screen.
        tap(h.listView, 1);
        waitUntil(() -> shadowOf(h).peekNextStartedActivity() != null, 10000);
        next(h, ChargeActivity.class);
    }

    @Test
    public void historyLongPressDeletesAfterConfirm() {
        watched("21", "211", 30, 600);
        HistoryActivity h = start(HistoryActivity.class, new Intent(InterskyApplication.mApp, HistoryActivity.class));
        waitUntil(() -> h.mCourseVideos.size() == 1, 10000);
        longPress(h.listView, 0);
        confirm();
        waitUntil(() -> h.mCourseVideos.isEmpty(), 10000);
        // The confirmed delete leaves the server with no history for the user.
        assertEquals(0, total(post("CourseHistory", "method", "get.course.history.list", "token", token)));
    }

    @Test
    public void historyShowsThePositionThePlayScreenBroadcasts() {
        watched("11", "111", 600, 725);
        HistoryActivity h = start(HistoryActivity.class, new Intent(InterskyApplication.mApp, HistoryActivity.class));
        waitUntil(() -> h.mCourseVideos.size() == 1, 10000);
        // as the play screen sends it on leaving: course id and the position in seconds
        h.sendBroadcast(new Intent("updata_mistory").putExtra("id", "11").putExtra("current", 700L));
        waitUntil(() -> h.mCourseVideos.get(0).lastDuring == 700, 5000);
        assertEquals("剩余0分25秒", row(h.listView, 0, R.id.video_item_view));
    }
}
