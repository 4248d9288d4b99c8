/*
 * Drives MainActivity from the app's start. setUp builds it through AppStart and waits until the
 * Learn list holds all four courses, so no late reply overwrites a filter. Each test then taps
 * banners, cards, shortcuts, drop-down headers, tabs or the toolbar search, and checks the pages
 * or the next started activity. The helpers poll with waitUntil because replies arrive
 * asynchronously.
 */
package com.beldavia.android.view;

import static com.beldavia.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.beldavia.AppStart;
import com.beldavia.R;
import com.beldavia.TestSupport;
import com.beldavia.android.model.CourseVideo;
import com.beldavia.android.view.activity.ArticleDetialActivity;
import com.beldavia.android.view.activity.ArticleListActivity;
import com.beldavia.android.view.activity.ChargeActivity;
import com.beldavia.android.view.activity.LoginActivity;
import com.beldavia.android.view.activity.MainActivity;
import com.beldavia.android.view.activity.PlayActivity;
import com.beldavia.android.view.fragment.HomeFragment;
import com.beldavia.android.view.fragment.LearnFragment;
import com.beldavia.android.view.fragment.MyFragment;
import com.beldavia.android.view.widget.PullToRefreshView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** MainActivity's home and learn pages and its four tabs, driven from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class MainPagesTest {
    /**
     * The four course titles in the order the Learn list shows them with no filter or ordering.
     */
    private static final List<String> ALL = Arrays.asList("Java 入门", "Android 进阶", "配色基础", "UI 设计实战");

    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private HomeFragment home;

    @Before
    public void setUp() {
        controller = AppStart.start();
        main = controller.get();
        home = AppStart.home(main);
        // the home page also asks for the Learn list: its reply must not land after a filter's
        waitUntil(() -> main.mCourseVideo.size() == 4, 5000);
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    private LearnFragment learn() {
        // The fragment index follows the tab order home, learn, download, my, as
        // tabsSwitchPagesAndToolbar checks.
        return (LearnFragment) main.fragments.get(1);
    }

    /** The activity the app starts next, once it is started. */
    private Intent started(Class<?> expected) {
        // A one-element array lets the lambda keep what it found. Each intent is handed out once,
        // so polling for up to 5 seconds both returns the next start and consumes it.
        Intent[] next = new Intent[1];
        waitUntil(() -> (next[0] = shadowOf(main).getNextStartedActivity()) != null, 5000);
        assertEquals(expected.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    /** A finger pulling the view down (dy > 0) or up (dy < 0) by dy pixels and letting go. */
    private static void pull(PullToRefreshView view, int dy) {
        long t = SystemClock.uptimeMillis();
        // Starts 10 px inside the edge the pull moves away from. For dy = 400 the finger goes down
        // at y 10, moves to 110 and then 410, and lifts at 410. For dy = -400 on a view h pixels
        // tall it runs h - 10, h - 110, h - 410.
        int y = dy > 0 ? 10 : view.getHeight() - 10;
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        float[] at = {y, y + dy / 4, y + dy, y + dy};
        for (int i = 0; i < actions.length; i++) {
            // All events share the down time t and x = 50 and follow each other by 10 ms, forming
            // one gesture.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, actions[i], 50, at[i], 0));
        }
    }

    /** The text textId of each row of the list, row by row as scrolling would show them. */
    private static List<String> rows(ListView list, int textId) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // getView with no view to reuse builds a fresh row for every position, so rows that
            // would be off screen are read too.
            texts.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(textId)).getText().toString());
        }
        return texts;
    }

    /** The course titles of the learn page once its list holds count rows. */
    private List<String> learnCourses(int count) {
        // mVideoList is null until the learn fragment has made its view, so it is checked first.
        // The wait ends only at the exact count asked for.
        waitUntil(() -> learn().mVideoList != null && learn().mVideoList.getAdapter().getCount() == count, 5000);
        return rows(learn().mVideoList, R.id.video_item_name);
    }

    /** Opens a learn-page header's drop-down and taps its entry named name. */
    private void choose(View header, String name) {
        header.performClick();
        // The drop-down is filled from a reply, so the wait is for the entry's name to appear.
        waitUntil(() -> rows(learn().mClassList, R.id.class_item_name).contains(name), 5000);
        ListView list = learn().mClassList;
        int i = rows(list, R.id.class_item_name).indexOf(name);
        // Position and id are both the row index.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        // Picking an entry must close the drop-down, leaving topLayer invisible.
        assertEquals(View.INVISIBLE, learn().topLayer.getVisibility());
    }

    @Test
    public void bannerPagesEveryThreeSecondsAndOpensItsTopic() {
        assertEquals(2, home.mDotLayer.getChildCount());
        // idleFor advances the main looper's clock and runs the banner's delayed paging. After 3
        // seconds it shows page 1; after 6 it is back on page 0, wrapping past the last of the
        // two.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(1, home.mTopLayer.getCurrentItem());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(0, home.mTopLayer.getCurrentItem());

        home.topViews.get(1).performClick(); // the article topic
        Intent article = started(ArticleDetialActivity.class);
        assertEquals("31", article.getStringExtra("id"));
        // The expected count is the article's page_view as the server reports it at this moment,
        // read with a direct request.
        assertEquals(TestSupport.post("Article", "method", "get.article.item", "article_id", "31").optJSONObject("data")
                .optInt("page_view"), article.getIntExtra("viewcount", 0));
        home.topViews.get(0).performClick(); // the VIP course topic, logged out
        // Logged out, the VIP course topic goes to login and carries the course as a parcel.
        CourseVideo course = started(LoginActivity.class).getParcelableExtra("video");
        assertEquals("12", course.mCourseId);
    }

    @Test
    public void aBannerOfAnotherTypeOpensNothing() {
        // Replaces the banner topics with a single one of type link, parsed directly without a
        // server round trip.
        main.mMainPresenter.praseTop("{\"data\":{\"items\":[{\"type\":\"link\",\"number\":\"5\","
                + "\"title\":\"Open day\",\"image\":\"\"}]}}");
        home.topViews.get(0).performClick();
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void mainScreenRecreatedByTheSystemShowsItsPages() {
        // recreate tears the activity down and builds a new one from saved state, so main and the
        // home fragment must be read again.
        controller.recreate();
        main = controller.get();
        HomeFragment again = AppStart.home(main);
        // Up to 10 seconds for the new home fragment to show course cards and banner topics.
        waitUntil(() -> again.mVideoLayer != null && again.mVideoLayer.getChildCount() > 0
                && !again.topViews.isEmpty(), 10000);
        main.mBtnMyImg.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((MyFragment) main.fragments.get(3)).isCreat);
    }

    @Test
    public void articleOpensItsDetailAndMoreOpensTheList() {
        home.mArticleLayer.getChildAt(1).performClick();
        Intent detail = started(ArticleDetialActivity.class);
        assertEquals("设计师的配色清单", detail.getStringExtra("title"));
        home.mbtnMore.performClick();
        started(ArticleListActivity.class);
    }

    @Test
    public void pullingTheHomePageReloadsIt() {
        // The first article card, course card and banner view from before the pull. The wait below
        // needs new objects in their places, so an unreloaded page cannot pass.
        View article = home.mArticleLayer.getChildAt(0), course = home.mVideoLayer.getChildAt(0), top = home.topViews.get(0);
        pull(home.mPullToRefreshView, 400);
        waitUntil(() -> home.mArticleLayer.getChildCount() == 3 && home.mArticleLayer.getChildAt(0) != article
                && home.mVideoLayer.getChildCount() == 3 && home.mVideoLayer.getChildAt(0) != course
                && home.topViews.size() == 2 && home.topViews.get(0) != top, 5000);
        // A scroll of 0 means the pulled header is hidden again after the reload.
        assertEquals(0, home.mPullToRefreshView.getScrollY());
    }

    @Test
    public void shortcutsOpenLearnWithTheirFilter() {
        home.btnHot.performClick();
        assertEquals(MainActivity.PAGE_LEARN, main.nowPage);
        assertEquals(Arrays.asList("Android 进阶", "UI 设计实战", "Java 入门", "配色基础"), learnCourses(4));
        // The shortcuts are on the home page, so home is selected again before the next one.
        main.mBtnHomeImg.performClick();
        home.btnFree.performClick();
        assertEquals(Arrays.asList("Java 入门", "配色基础"), learnCourses(2));
        main.mBtnHomeImg.performClick();
        // the new shortcut drops the free filter it shows as "all"
        home.btnNew.performClick();
        assertEquals(Arrays.asList("配色基础", "Android 进阶", "Java 入门", "UI 设计实战"), learnCourses(4));
        main.mBtnHomeImg.performClick();
        home.btnClass.performClick();
        // The category shortcut applies no filter and no order, so the default list comes back.
        assertEquals(ALL, learnCourses(4));
        assertEquals(MainActivity.PAGE_LEARN, main.nowPage);
    }

    @Test
    public void learnFiltersByCategoryOrderAndChargeThenRefreshesAndLoadsToTheEnd() {
        main.mBtnLearnImg.performClick();
        assertEquals(ALL, learnCourses(4));
        choose(learn().btnClasshensive, "设计创意");
        // The category drop-down holds the all entry and the two categories.
        assertEquals(Arrays.asList("全部", "编程开发", "设计创意"), rows(learn().mClassList, R.id.class_item_name));
        assertEquals(Arrays.asList("配色基础", "UI 设计实战"), learnCourses(2));
        choose(learn().btnOrderhensive, "最热");
        // The ordering applies on top of the category filter and swaps the two rows.
        assertEquals(Arrays.asList("UI 设计实战", "配色基础"), learnCourses(2));
        choose(learn().btnSelecthensive, "收费");
        // The charge choice narrows further: all three choices hold together.
        assertEquals(Arrays.asList("UI 设计实战"), learnCourses(1));

        pull(learn().mPullToRefreshView, 400);
        assertEquals(Arrays.asList("UI 设计实战"), learnCourses(1));
        // A refresh keeps the filters and leaves coursePage at 2.
        assertEquals(2, main.coursePage);
        pull(learn().mPullToRefreshView, -400); // page 2 is empty: the end
        waitUntil(() -> main.courseAll, 5000);
        // Once courseAll is set, another pull up changes neither coursePage nor the row shown.
        pull(learn().mPullToRefreshView, -400);
        assertEquals(2, main.coursePage);
        assertEquals(Arrays.asList("UI 设计实战"), learnCourses(1));
    }

    @Test
    public void searchFromTheToolbarListsMatchingCourses() {
        EditText search = main.mActionBar.findViewById(R.id.toolbar_search);
        search.setText("android");
        // Sends the keyboard's search action to the field, as pressing search would.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(MainActivity.PAGE_LEARN, main.nowPage);
        // The title match ignores case, and the query stays in the field.
        assertEquals(Arrays.asList("Android 进阶"), learnCourses(1));
        assertEquals("android", search.getText().toString());
    }

    @Test
    public void tappingACourseDependsOnItsChargeAndTheUser() {
        main.mBtnLearnImg.performClick();
        learnCourses(4);
        ListView list = learn().mVideoList;
        // A null view is enough for performItemClick. Row 0 is free and opens the player with its
        // course id.
        list.performItemClick(null, 0, 0); // free
        assertEquals("11", started(PlayActivity.class).getStringExtra("id"));
        list.performItemClick(null, 1, 1); // VIP, logged out
        assertEquals("12", ((CourseVideo) started(LoginActivity.class).getParcelableExtra("video")).mCourseId);
        // The VIP course's card on the home page opens charging, not login, even when logged out.
        home.mVideoLayer.getChildAt(0).performClick(); // the home card of the VIP course
        started(ChargeActivity.class);

        TestSupport.loggedIn(main); // a user who is not VIP
        // Row 3, a VIP course, now opens charging with type 1 and the course itself.
        list.performItemClick(null, 3, 3);
        Intent charge = started(ChargeActivity.class);
        assertEquals(1, charge.getIntExtra("type", 0));
        assertEquals("22", ((CourseVideo) charge.getParcelableExtra("video")).mCourseId);
    }

    @Test
    public void tabsSwitchPagesAndToolbar() {
        View title = main.mActionBar.findViewById(R.id.toolbar_title), search = main.mActionBar.findViewById(R.id.toolbar_search),
                right = main.mActionBar.findViewById(R.id.toolbar_right);
        View[] tabs = {main.mBtnHomeImg, main.mBtnLearnImg, main.mBtnDownloadImg, main.mBtnMyImg};
        // Null for home and learn, whose toolbar shows the search field instead of a title.
        String[] titles = {null, null, "下载", "我的"};
        // Runs from the last tab down, so every click changes the page.
        for (int page = 3; page >= 0; page--) {
            tabs[page].performClick();
            // Idles the looper so the fragment show and hide are committed before the checks.
            shadowOf(Looper.getMainLooper()).idle();
            for (int i = 0; i < 4; i++) {
                Fragment fragment = main.fragments.get(i);
                // Exactly the fragment of the chosen tab is added and not hidden.
                assertEquals(i == page, fragment.isAdded() && !fragment.isHidden());
            }
            assertEquals(titles[page] == null, search.getVisibility() == View.VISIBLE);
            if (titles[page] != null) {
                assertEquals(titles[page], ((TextView) title).getText().toString());
                assertEquals(View.VISIBLE, title.getVisibility());
            }
            // The right toolbar button shows only on the download page.
            assertEquals(page == 2, right.getVisibility() == View.VISIBLE);
        }
    }
}
