/*
 * Drives the article list and the article screen through Robolectric and checks both what a user
 * sees and what the server records, reading the server back with post. Every screen is opened
 * through start, which records its controller in the static OPENED list. tearDown first lets
 * pending replies land and then destroys those screens newest first, so a late reply cannot reach
 * the next test. The static helpers imitate a user: pull drags a finger to refresh or load more,
 * openArticle goes from the list to an article, and confirm taps OK on the latest dialog.
 * CollectHistoryTest imports these helpers, so both classes share OPENED and the same teardown.
 */
package com.beldavia.android;

import static com.beldavia.TestSupport.loggedIn;
import static com.beldavia.TestSupport.newUser;
import static com.beldavia.TestSupport.post;
import static com.beldavia.TestSupport.startServer;
import static com.beldavia.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldavia.R;
import com.beldavia.android.cache.CacheManager;
import com.beldavia.android.model.Reply;
import com.beldavia.android.view.InterskyApplication;
import com.beldavia.android.view.activity.ArticleDetialActivity;
import com.beldavia.android.view.activity.ArticleListActivity;
import com.beldavia.android.view.activity.LoginActivity;
import com.beldavia.android.view.activity.MainActivity;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.media.UMWeb;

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
import java.util.HashSet;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;

/** Issue 9: the article list (from the home "more") and the article screen, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ArticleTest {
    /** Screens a test started; destroyed after it, newest first (AppActivityManager keeps a static stack). */
    static final List<ActivityController<?>> OPENED = new ArrayList<>();

    @Before
    public void setUp() {
        // Every test either posts to the server directly or opens screens that load from it, so
        // the server is started before each one.
        startServer();
    }

    @After
    public void tearDown() {
        // This runs even after a failed assertion or a timed-out wait, so screens a broken test
        // left open are still destroyed.
        destroyAll();
    }

    /**
     * setup() carries the screen through its lifecycle up to resumed and visible. Adding the
     * controller to OPENED is what lets destroyAll tear it down; a screen built without this
     * helper would outlive its test.
     */
    static <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        OPENED.add(controller);
        return controller.get();
    }

    /** Lets the replies still on their way arrive: until the main looper has been quiet for 1.2 s (at most 5 s). */
    static void settle() {
        // quiet holds the last moment the looper had work queued, and end caps the whole wait at 5
        // s from the call.
        long quiet = System.currentTimeMillis();
        long end = quiet + 5000;
        // The loop stops once 1200 ms pass with nothing queued, or at the 5 s cap. For example, if
        // a reply posts at 1.0 s, quiet resets to 1.0 s and the loop ends at about 2.2 s.
        while (System.currentTimeMillis() - quiet < 1200 && System.currentTimeMillis() < end) {
            // Replies are posted from network threads, so tasks can appear between checks. Each
            // time some are run, the quiet clock restarts.
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).idle();
                quiet = System.currentTimeMillis();
            }
            // The sleep is real time, which gives the network threads a chance to post their
            // results before the next check.
            SystemClock.sleep(20);
        }
    }

    /** Settles, then destroys the screens: a reply that came after its screen was gone would reach the next test. */
    static void destroyAll() {
        // The finally block destroys the screens even if a task run by settle throws.
        try {
            settle();
        } finally {
            while (!OPENED.isEmpty()) {
                // Taking from the end destroys screens in the reverse of their opening order.
                // pause, stop, destroy is the order a resumed activity has to go through.
                OPENED.remove(OPENED.size() - 1).pause().stop().destroy();
            }
        }
    }

    /** A finger dragged dy pixels over the view (down, move, move, up), as a pull to refresh. */
    static void pull(View view, int dy) {
        // All four events share the down time t, and their event times step by 50 ms.
        long t = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < actions.length; i++) {
            // x stays at 50. y is 200 for the down and 200+dy for both moves and the up, so dy=300
            // gives 200, 500, 500, 500, a downward drag (refresh). A negative dy drags upward
            // (load more).
            MotionEvent event = MotionEvent.obtain(t, t + i * 50, actions[i], 50, 200 + (i == 0 ? 0 : dy), 0);
            view.dispatchTouchEvent(event);
            // The event is given back to the pool once it has been dispatched, so it must not be
            // touched afterwards.
            event.recycle();
        }
    }

    /** Confirms the dialog shown last (its OK button). */
    static void confirm() {
        // It must run after the code under test has shown its dialog, because only the most
        // recently shown dialog is touched.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    static String tokenOf(String mobile) throws Exception {
        // The password has to match the one newUser was given ("secret1") in the callers. The
        // token sits two levels deep, at data.token.token.
        return post("User", "method", "login.user.user", "username", mobile, "password", "secret1")
                .getJSONObject("data").getJSONObject("token").getString("token");
    }

    /** Opens the article list and taps a row, as a user does; the article screen that opens. */
    static ArticleDetialActivity openArticle(int row) {
        // A null intent opens the list directly rather than from the home screen.
        ArticleListActivity list = start(ArticleListActivity.class, null);
        // isall turning true is the sign that the first page has arrived.
        waitUntil(() -> list.isall, 10000);
        // populateItems makes the ListView create its child rows, so getChildAt returns real
        // views.
        shadowOf(list.mListView).populateItems();
        // The position passed equals the child index. That holds only while the list is unscrolled
        // and starts at row 0.
        list.mListView.performItemClick(list.mListView.getChildAt(row), row, 0);
        // The article screen is built from the intent the list actually fired, so it gets exactly
        // the extras a tap passes.
        return start(ArticleDetialActivity.class, shadowOf(list).getNextStartedActivity());
    }

    /** Collects an article on its own screen, as a user does. */
    static void collectArticle(int row) {
        ArticleDetialActivity article = openArticle(row);
        // A logged-in user is needed, otherwise the tap opens the login screen (see the last
        // test).
        article.collectimg.performClick();
        // Callers go on only once collected is true, and then rely on the favourite being there.
        waitUntil(() -> article.collected, 10000);
    }

    @Test
    public void homeMoreListsArticlesRefreshesAndOpensOne() {
        // A null intent makes this the plain main screen; the "more" tap below is what opens the
        // list.
        MainActivity main = start(MainActivity.class, null);
        main.findViewById(R.id.home_article_more).performClick();
        ArticleListActivity list = start(ArticleListActivity.class, shadowOf(main).getNextStartedActivity());
        waitUntil(() -> list.isall, 10000);
        shadowOf(list.mListView).populateItems();
        // The server returns three articles, so three rows are laid out.
        assertEquals(3, list.mListView.getChildCount());
        // This row view is kept across the refresh. The last check expects the tap on row 1 to
        // carry the title this view shows.
        TextView title = list.mListView.getChildAt(1).findViewById(R.id.article_item_name);

        // A 300 px downward drag starts a refresh. The list is emptied at once, before the reply
        // comes, as the next assertion checks.
        pull(list.mPullToRefreshView, 300);
        assertTrue(list.mArticles.isEmpty());
        // the user's touch puts the list in touch mode, which lays it out again, before the reply comes
        list.mListView.onTouchModeChanged(true);
        // The refresh is done when isall is set again and all three articles are back.
        waitUntil(() -> list.isall && list.mArticles.size() == 3, 10000);
        // scrolled to the end, then pulled up: all are there
        list.mListView.setSelection(2);
        shadowOf(list.mListView).populateItems();
        pull(list.mPullToRefreshView, -300);
        // When every article is already loaded, pulling up does not request another page and shows
        // the add_all toast instead.
        assertEquals(list.getString(R.string.add_all), ShadowToast.getTextOfLatestToast());

        list.mListView.performItemClick(list.mListView.getChildAt(1), 1, 0);
        // getNextStartedActivity consumes the intent, so a second call would not return it again.
        Intent detail = shadowOf(list).getNextStartedActivity();
        assertEquals(ArticleDetialActivity.class.getName(), detail.getComponent().getClassName());
        // The row's article id and the shown title travel as the extras id and title.
        assertEquals(list.mArticles.get(1).mArticleId, detail.getStringExtra("id"));
        assertEquals(title.getText().toString(), detail.getStringExtra("title"));
    }

    @Test
    public void articleShowsPageAndCountsPraisesCollectsUncollectsAndShares() throws Exception {
        loggedIn(InterskyApplication.mApp);
        // The token is read before the screen opens, so the collect checks below query as the same
        // user.
        String token = InterskyApplication.mApp.mUser.taken;
        ArticleDetialActivity a = openArticle(0);
        String id = a.getIntent().getStringExtra("id");
        // The article screen loads this page in its WebView, with the article id from the intent
        // as its query parameter.
        String url = "https://app.courses.example/index/article/item.html?article_id=" + id;
        assertEquals(url, shadowOf(a.mContent).getLastLoadedUrl());
        // what the WebView would fetch: the server's page of the article (which counts a view)
        String page = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute().body().string();
        // The fetched page has to contain the title the list passed in the intent.
        assertTrue(page.contains(a.getIntent().getStringExtra("title")));
        // These are the counts as the screen shows them now. After the praise below, views is
        // expected to have risen by one, the view counted by the page fetch above.
        int views = Integer.parseInt(a.lookcount.getText().toString());
        int praises = Integer.parseInt(a.zancount.getText().toString());

        a.zanimg.performClick();
        // The praise counts once the shown count reaches praises+1; the looked count is refreshed
        // by then too.
        waitUntil(() -> a.zancount.getText().toString().equals(String.valueOf(praises + 1)), 10000);
        assertEquals(String.valueOf(views + 1), a.lookcount.getText().toString());
        // A second tap on an article already praised sends nothing new and only shows the
        // play_prised toast.
        a.zancount.performClick();
        assertEquals(a.getString(R.string.play_prised), ShadowToast.getTextOfLatestToast());

        a.collectimg.performClick();
        // Both conditions are needed: collectid updates on the screen, and the server's favourite
        // list has to contain the id as well.
        waitUntil(() -> id.equals(a.collectid) && collects(token).contains("\"collect_id\":\"" + id + "\""), 10000);
        a.collectimg.performClick();
        // A second tap on the collect icon removes the favourite. The server list is checked again
        // once collected has turned false.
        waitUntil(() -> !a.collected, 10000);
        assertFalse(collects(token).contains("\"collect_id\":\"" + id + "\""));

        a.shareimg.performClick();
        // lastShared returns the web item of the latest share, so its url, title and description
        // can be compared with the screen.
        UMWeb shared = ShareAction.lastShared();
        assertEquals(url, shared.toUrl());
        assertEquals(a.getIntent().getStringExtra("title"), shared.getTitle());
        // The description shared is the screen's des field.
        assertEquals(a.des, shared.getDescription());
        assertEquals("success", ShadowToast.getTextOfLatestToast());
    }

    private static String collects(String token) {
        // This returns the user's article favourites as JSON text. Callers search it for the
        // substring "collect_id":"<id>".
        return post("Collect", "method", "get.collect.list", "token", token, "module", "article").toString();
    }

    @Test
    public void repliesPageAddByImeSendAndDeleteOwnAfterConfirm() throws Exception {
        // 41 replies by another user, who has no head picture: its avatar url answers 404
        String other = tokenOf(newUser("secret1"));
        // 41 replies, one more than the 40 that the first page holds below, so a second page is
        // needed.
        for (int i = 0; i < 41; i++) {
            post("ArticleReply", "method", "add.article.reply.item", "token", other, "article_id", "33", "reply_content", "r" + i);
        }
        // The total is taken after seeding. It includes any replies article 33 already had, so
        // total is at least 41.
        int total = post("ArticleReply", "method", "get.article.reply.list", "article_id", "33")
                .getJSONObject("data").getInt("total_results");
        loggedIn(InterskyApplication.mApp);
        ArticleDetialActivity a = openArticle(2);
        waitUntil(() -> a.mReplys.size() == 40, 10000);
        // The reply tab shows play_replay followed by the total in brackets, and replyhit shows
        // the bare total.
        assertEquals(a.getString(R.string.play_replay) + "(" + total + ")", a.mAnswer.getText().toString());
        assertEquals(String.valueOf(total), a.replyhit.getText().toString());
        // scrolled to the end of the replies, then pulled up
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        a.mScrollView.scrollTo(0, a.mScrollView.getChildAt(0).getHeight());
        pull(a.mPullToRefreshView, -300);
        // A second page adds up to 40 more, so the list grows to min(total, 80). With total 41
        // that is 41, with 100 it would be 80.
        waitUntil(() -> a.mReplys.size() == Math.min(total, 80), 10000);
        HashSet<String> ids = new HashSet<>();
        // HashSet.add returns false on a repeat, which would mean a reply that appears on both
        // pages was kept twice.
        for (Reply reply : a.mReplys) {
            assertTrue("loaded twice: " + reply.mReplyId, ids.add(reply.mReplyId));
        }

        a.mEdit.performClick();
        // Tapping the reply field shows the input bar buttom1.
        assertEquals(View.VISIBLE, a.buttom1.getVisibility());
        // Sending from the keyboard with empty text must not post a reply; the screen answers with
        // a toast.
        a.mEditTextContent.onEditorAction(EditorInfo.IME_ACTION_SEND);
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null, 10000);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("the reply is empty"));
        a.mEditTextContent.setText("mine");
        a.mEditTextContent.onEditorAction(EditorInfo.IME_ACTION_SEND);
        // The field is cleared at once on send, before the server replies.
        assertEquals("", a.mEditTextContent.getText().toString());
        // After the send the replies reload from page one: 40 again, with the new reply first.
        waitUntil(() -> a.mReplys.size() == 40 && a.mReplys.get(0).mReplyContent.equals("mine"), 10000);
        // The delete mark is visible only on the user's own reply; on another user's reply it is
        // INVISIBLE.
        assertEquals(View.VISIBLE, a.mReplys.get(0).view.findViewById(R.id.close_image).getVisibility());
        assertEquals(View.INVISIBLE, a.mReplys.get(1).view.findViewById(R.id.close_image).getVisibility());

        a.mReplys.get(0).view.findViewById(R.id.close_image).performClick();
        confirm();
        // After the confirmed delete, the list reloads without "mine" at the top.
        waitUntil(() -> a.mReplys.size() == 40 && !a.mReplys.get(0).mReplyContent.equals("mine"), 10000);
        // The server's total is back to its value from before the reply was added.
        assertEquals(total, post("ArticleReply", "method", "get.article.reply.list", "article_id", "33")
                .getJSONObject("data").getInt("total_results"));
    }

    @Test
    public void replyHeadDroppedFromMemoryBeforeItsEventIsLoadedAgain() throws Exception {
        // Unlike the 404 case above, this author gets a head picture that exists: the article's
        // own image url.
        String author = tokenOf(newUser("secret1"));
        JSONObject article = post("Article", "method", "get.article.item", "article_id", "31").getJSONObject("data");
        post("User", "method", "set.user.item", "token", author, "head_pic", article.getString("image"));
        post("ArticleReply", "method", "add.article.reply.item", "token", author, "article_id", "31", "reply_content", "hi");
        // Row 0 opens article 31, and the reply added above is listed under it.
        ArticleDetialActivity a = openArticle(0);
        waitUntil(() -> !a.mReplys.isEmpty(), 10000);
        ImageView head = a.mReplys.get(0).view.findViewById(R.id.conversation_img);
        // The drawable shown before the head picture arrives. The last check waits for it to be
        // replaced.
        Drawable placeholder = head.getDrawable();
        // the head is loaded into memory, then dropped (memory pressure) before its event is handled
        CacheManager cache = CacheManager.getInstance(a);
        long end = System.currentTimeMillis() + 10000;
        // The loop sleeps without idling the looper, so the event that would show the loaded head
        // stays queued while the cache is polled.
        while (cache.mMemoryCache.get((String) head.getTag()) == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        // The head is evicted after it was loaded and before its event runs, so the screen must
        // fetch it again.
        cache.mMemoryCache.evictAll();
        // The placeholder must still give way to a picture even though the memory copy is gone.
        waitUntil(() -> head.getDrawable() != placeholder, 10000);
    }

    @Test
    public void loggedOutUserIsSentToLoginThenActsAfterLogin() {
        // No loggedIn call here, so the user is logged out.
        ArticleDetialActivity a = openArticle(1);
        for (View view : new View[]{a.zanimg, a.collectimg, a.mEdit}) {
            view.performClick();
            // Each of praise, collect and reply opens the login screen instead of acting.
            assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        }
        // The reply input bar stays hidden, because tapping the field only sent the user to log
        // in.
        assertEquals(View.INVISIBLE, a.buttom1.getVisibility());
        // the login screen broadcasts this once the user has logged in
        loggedIn(InterskyApplication.mApp);
        // This action makes the screen reload for the now logged-in user. Only after it does a
        // collect tap work.
        a.sendBroadcast(new Intent("updta_article_detial"));
        a.collectimg.performClick();
        waitUntil(() -> a.collected, 10000);
    }
}
