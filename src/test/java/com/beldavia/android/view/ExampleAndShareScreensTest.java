/*
 * Opens ExampleActivity and checks that its content is the toolbar followed by an empty vertical
 * LinearLayout. It also checks that the presenter's receiver is registered with the application
 * while the screen lives and gone once it is destroyed. Then, for each share callback activity, it
 * checks that the manifest exports it, that an intent naming it by class resolves to it, and that
 * it opens without finishing.
 */
package com.beldavia.android.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.beldavia.android.view.activity.ExampleActivity;
import com.beldavia.ddshare.DDShareActivity;
import com.beldavia.wxapi.WXEntryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

/** The template screen and the two share-callback screens the share SDK starts from outside the app. */
@RunWith(RobolectricTestRunner.class)
public class ExampleAndShareScreensTest {

    /**
     * Compares by identity, so only that very receiver object counts, not another of the same
     * class.
     */
    private static boolean registered(ShadowApplication app, Object receiver) {
        return app.getRegisteredReceivers().stream().anyMatch(w -> w.broadcastReceiver == receiver);
    }

    @Test
    public void exampleScreenKeepsItsReceiverWhileOpenAndShareCallbacksOpenFromOutside() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<ExampleActivity> example = Robolectric.buildActivity(ExampleActivity.class).setup();
        ExampleActivity screen = example.get();
        // the toolbar, then activity_example (an empty vertical LinearLayout)
        ViewGroup content = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(screen.mActionBar, content.getChildAt(0));
        LinearLayout page = (LinearLayout) content.getChildAt(1);
        assertEquals(LinearLayout.VERTICAL, page.getOrientation());
        assertEquals(0, page.getChildCount());
        assertTrue(registered(shadowOf(app), screen.mExamplePresenter.mExampleReceiver));
        example.pause().stop().destroy();
        // After pause, stop and destroy, the same receiver must no longer be in the application's
        // list.
        assertFalse(registered(shadowOf(app), screen.mExamplePresenter.mExampleReceiver));

        for (Class<? extends Activity> callback : new Class[] {WXEntryActivity.class, DDShareActivity.class}) {
            // getActivityInfo throws NameNotFoundException when the activity is not declared, and
            // the test passes that on through throws Exception.
            ActivityInfo info = app.getPackageManager().getActivityInfo(new ComponentName(app, callback), 0);
            assertTrue(info.exported);
            // started by name from another app, as WeChat or DingTalk does
            Intent intent = new Intent().setClassName(app.getPackageName(), callback.getName())
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // With MATCH_DEFAULT_ONLY and an explicit component, the same class name must come
            // back, so the manifest entry is what resolves the intent.
            assertEquals(callback.getName(), app.getPackageManager()
                    .resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.name);
            ActivityController<? extends Activity> opened = Robolectric.buildActivity(callback, intent).setup();
            // A callback screen that had called finish during setup would already report finishing
            // here.
            assertFalse(opened.get().isFinishing());
            opened.pause().stop().destroy();
        }
    }
}
