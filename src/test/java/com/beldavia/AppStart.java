/*
 * Drives the whole start-up inside a Robolectric test. Permission requests are answered from the
 * shadow activity's queue of started-for-result intents, and the splash timer runs by idling the
 * main looper. MainActivity is then built from the intent the splash started. Other tests reuse
 * start, home, texts and bannerTitles to reach and read the home page.
 */
package com.beldavia;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.beldavia.android.model.Article;
import com.beldavia.android.model.CourseVideo;
import com.beldavia.android.model.Top;
import com.beldavia.android.view.activity.MainActivity;
import com.beldavia.android.view.activity.SplashActivity;
import com.beldavia.android.view.fragment.HomeFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The README's start command: the server stand-in, then the app from SplashActivity to the home
 * page, whose banner, articles and courses are printed. Not a surefire default name, so `mvn test`
 * leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    /**
     * These are the extras Android puts on a permission request intent and expects back in its
     * reply.
     */
    private static final String PERMISSION_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
    private static final String PERMISSION_RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS";

    /**
     * Starts the server stand-in and the app as a user would: SplashActivity, each permission it
     * asks for granted, the 3 s splash, then MainActivity until its home page is filled.
     */
    public static ActivityController<MainActivity> start() {
        TestSupport.startServer();
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        ShadowActivity shadow = shadowOf(splash.get());
        // Each request is answered as the system answers it: through the activity result, which
        // ends the pending request before onRequestPermissionsResult (calling that directly would
        // leave it pending, and the splash's next request would be refused at once).
        for (ShadowActivity.IntentForResult asked; (asked = shadow.getNextStartedActivityForResult()) != null; ) {
            String[] names = asked.intent.getStringArrayExtra(PERMISSION_NAMES);
            // Granting in the shadow application first makes later permission checks pass, not
            // only the answered request.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names);
            Intent answer = new Intent().putExtra(PERMISSION_NAMES, names)
                    .putExtra(PERMISSION_RESULTS, new int[] {PackageManager.PERMISSION_GRANTED});
            shadow.receiveResult(asked.intent, Activity.RESULT_OK, answer);
        }
        // Idling three seconds lets the splash's delayed start of MainActivity run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent next = shadow.getNextStartedActivity(); // the latest start
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // Empties the queue so that later reads of started activities see only new starts.
        while (shadow.getNextStartedActivity() != null) {
            // the permission screens started before it
        }
        // The splash is taken through to destroy before the home screen is built.
        splash.pause().stop().destroy();
        // MainActivity is built from the splash's own intent, so it receives whatever the splash
        // put in it.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
        HomeFragment home = home(main.get());
        // The null check on mVideoLayer comes first, so the && stops before the other fields are
        // read while it is null. The 10 s limit leaves room for the network replies.
        TestSupport.waitUntil(() -> home.mVideoLayer != null && home.mVideoLayer.getChildCount() > 0
                && home.mArticleLayer.getChildCount() > 0 && !home.topViews.isEmpty(), 10000);
        return main;
    }

    public static HomeFragment home(MainActivity main) {
        // Index 0 of main.fragments is cast to HomeFragment, so it must be the home tab.
        return (HomeFragment) main.fragments.get(0);
    }

    /** The text of the TextView textId in each child of the layout. */
    public static List<String> texts(ViewGroup layout, int textId) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < layout.getChildCount(); i++) {
            // Every child must contain a TextView with id textId, or the cast or the call fails.
            texts.add(((TextView) layout.getChildAt(i).findViewById(textId)).getText().toString());
        }
        return texts;
    }

    /** The title of the article or course each banner page carries. */
    public static List<String> bannerTitles(HomeFragment home) {
        List<String> titles = new ArrayList<>();
        for (View page : home.topViews) {
            Object item = ((Top) page.getTag()).mItem;
            // Any item that is not an Article is cast to CourseVideo, so each banner Top must
            // carry one of the two.
            titles.add(item instanceof Article ? ((Article) item).mTitle : ((CourseVideo) item).mTitle);
        }
        return titles;
    }

    @Test
    public void start_showsHomePage() {
        ActivityController<MainActivity> main = start();
        HomeFragment home = home(main.get());
        // Only prints; start itself already fails if the home page does not fill in time.
        System.out.println("Banner:   " + bannerTitles(home));
        System.out.println("Articles: " + texts(home.mArticleLayer, R.id.article_item_name));
        System.out.println("Courses:  " + texts(home.mVideoLayer, R.id.video_item_name));
        main.pause().stop().destroy();
    }
}
