/*
 * Base for Robolectric screen tests. Before each test it starts the local server and takes the
 * application object. open runs an activity through its whole setup and records its controller,
 * and next opens what a given activity last asked to start. After each test the main looper is
 * drained until it stays idle for 300 ms; only then are the recorded screens destroyed, newest
 * first.
 */
package com.beldavia.android;

import static com.beldavia.TestSupport.startServer;
import static com.beldavia.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.beldavia.android.utils.AppUtils;
import com.beldavia.android.view.InterskyApplication;
import com.beldavia.android.view.activity.MainActivity;
import com.beldavia.android.view.fragment.MyFragment;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** Screens opened by AccountTest and MyPageTest, closed after each test once the replies on their way have come. */
abstract class Screens {
    /**
     * Controllers in the order open built them; closeScreens empties the list, so each test starts
     * with none.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();
    InterskyApplication app;
    MainActivity main;

    @Before
    public void startApp() {
        startServer();
        app = InterskyApplication.mApp;
    }

    @After
    public void closeScreens() throws InterruptedException {
        // a reply reaching a closed MainActivity's handler in the next test would find no activity
        for (long quiet = System.currentTimeMillis(); System.currentTimeMillis() - quiet < 300; Thread.sleep(20)) {
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).idle();
                // Finding work restarts the 300 ms window, so the loop ends only after 300 ms of
                // idle checks taken every 20 ms. For example, work found at 250 ms stretches the
                // wait to at least 550 ms.
                quiet = System.currentTimeMillis();
            }
        }
        // Newest first, so a screen opened from another is destroyed before the one that opened
        // it.
        for (int i = opened.size() - 1; i >= 0; i--) {
            opened.remove(i).pause().stop().destroy();
        }
    }

    <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup runs create, start, postCreate and resume, and makes the window visible, so the
        // activity returned is on screen.
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        opened.add(c);
        return c.get();
    }

    /** The screen the activity started last, opened. */
    <T extends Activity> T next(Activity from, Class<T> type) {
        // The shadow hands out each started intent only once. If nothing was started it is null,
        // and the next line throws a NullPointerException rather than failing the assert.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return open(type, intent);
    }

    /** The app's start as the splash leaves it (the stored login loaded), then the My tab. */
    MyFragment startOnMyPage() {
        // Runs before MainActivity is built, so the screen starts with the stored login already
        // loaded.
        AppUtils.initUser(app);
        main = open(MainActivity.class, null);
        main.mBtnMyImg.performClick();
        // The My tab shows a wait dialog while it loads, and it gets 5 seconds to close.
        waitUntil(() -> !main.waitDialog.isShowing(), 5000);
        return (MyFragment) main.fragments.get(3);
    }

    SharedPreferences prefs() {
        return app.getSharedPreferences("login_info", Context.MODE_PRIVATE);
    }
}
