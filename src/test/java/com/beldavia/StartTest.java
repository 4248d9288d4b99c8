/*
 * Checks start-up against the test server's own data. Titles fetched straight from the API are
 * compared with what the home page shows. After destroy, the test also checks that MainActivity's
 * presenter leaves no receiver registered and no message 1305 queued.
 */
package com.beldavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;

import com.beldavia.android.view.activity.MainActivity;
import com.beldavia.android.view.activity.SplashActivity;
import com.beldavia.android.view.fragment.HomeFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The app started from SplashActivity reaches MainActivity, whose home page lists the server's articles and courses. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Asks for page 1 of up to 30 items with the given method and returns their titles in the
     * order of the reply.
     */
    private static List<String> titles(String resource, String method) throws JSONException {
        JSONArray items = TestSupport.post(resource, "method", method, "page_no", "1", "page_size", "30")
                .getJSONObject("data").getJSONArray("items");
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            titles.add(items.getJSONObject(i).getString("title"));
        }
        return titles;
    }

    @Test
    public void splashLeadsToHomePageWithServerArticlesAndCourses() throws JSONException {
        ActivityController<MainActivity> main = AppStart.start();
        HomeFragment home = AppStart.home(main.get());
        // the home page asks for 3 of each
        List<String> articles = AppStart.texts(home.mArticleLayer, R.id.article_item_name);
        List<String> courses = AppStart.texts(home.mVideoLayer, R.id.video_item_name);
        // Articles must be the server's first three in order. Courses are checked only by count
        // and membership, so their order and choice may differ from the list.
        assertEquals(titles("Article", "get.article.list").subList(0, 3), articles);
        assertEquals(3, courses.size());
        assertTrue(titles("Course", "get.course.list").containsAll(courses));
        main.pause().stop().destroy();
        // closing the home screen unregisters its receiver and stops the banner
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .noneMatch(w -> w.broadcastReceiver == main.get().mMainPresenter.mMainReceiver));
        // No message 1305 may stay queued on the handler once the activity has been destroyed.
        assertFalse(main.get().mMainPresenter.mMainHandler.hasMessages(1305));
    }

    @Test
    public void splashLeftBeforeItsThreeSecondsOpensNoHomePage() {
        // With these permissions granted beforehand, the splash has nothing to ask and goes
        // straight to its timer.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_WIFI_STATE);
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        splash.pause().stop().destroy();
        // Idling past the splash's remaining time would run any start still pending after destroy;
        // none may be recorded.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
    }
}
