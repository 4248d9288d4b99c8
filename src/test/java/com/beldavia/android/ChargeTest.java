/*
 * Drives buying VIP on the charge screen and the VIP gate on courses, starting from a logged-in
 * user's main screen. Tests reach the charge screen either from the My page's VIP row or by
 * tapping a VIP course on the Learn page. next waits for and opens whatever screen the previous
 * one started. PayTask.setPaidForTest decides whether a payment succeeds. It is static, so
 * tearDown sets it back to false. Results are checked both on the screens and by reading
 * expiry_date from the server.
 */
package com.beldavia.android;

import static com.beldavia.TestSupport.loggedIn;
import static com.beldavia.TestSupport.startServer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.aliyun.vodplayer.media.IAliyunVodPlayer.PlayerState;
import com.beldavia.R;
import com.beldavia.TestSupport;
import com.beldavia.android.model.CourseVideo;
import com.beldavia.android.utils.AppUtils;
import com.beldavia.android.view.InterskyApplication;
import com.beldavia.android.view.activity.ChargeActivity;
import com.beldavia.android.view.activity.MainActivity;
import com.beldavia.android.view.activity.PlayActivity;
import com.beldavia.android.view.fragment.LearnFragment;
import com.beldavia.android.view.fragment.MyFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Issue 11: buying VIP on the charge screen, and the VIP gate, from the app's main screen. */
@RunWith(RobolectricTestRunner.class)
public class ChargeTest {
    /**
     * Controllers are kept in opening order, and tearDown destroys them in that same order.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();
    private MainActivity main;

    @Before
    public void setUp() {
        startServer();
        loggedIn(InterskyApplication.mApp);
        // The main screen opens with an explicit intent, and every test starts from it.
        main = open(MainActivity.class, new Intent(InterskyApplication.mApp, MainActivity.class));
    }

    @After
    public void tearDown() {
        // The paid flag is static, so it is reset here; otherwise one test's successful payment
        // would carry into the next.
        PayTask.setPaidForTest(false);
        for (ActivityController<?> c : controllers) {
            c.pause().stop().destroy();
        }
    }

    /**
     * A 10 s cap on polling, shared by every wait in this class.
     */
    private static void until(BooleanSupplier condition) {
        TestSupport.waitUntil(condition, 10000);
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        controllers.add(c);
        return c.get();
    }

    /** Opens the activity that `from` started last (and asserts its class). */
    private <T extends Activity> T next(Activity from, Class<T> type) {
        // The start can happen only after an asynchronous reply, so the test waits with peek,
        // which does not consume the intent, before taking it.
        until(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return open(type, intent);
    }

    private MyFragment myPage() {
        main.mBtnMyImg.performClick();
        // Runs pending tasks so the My fragment is attached and its views exist before fields are
        // read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Index 3 of main.fragments is the My page; index 1 is Learn.
        return (MyFragment) main.fragments.get(3);
    }

    /** The Learn page's row of the course; a tap on it starts the course as a user does. */
    private void tapCourse(String courseId) {
        main.mBtnLearnImg.performClick();
        LearnFragment learn = (LearnFragment) main.fragments.get(1);
        // Waits until the list exists and the course is in main.mCourseVideo. indexOf returning -1
        // keeps the wait going.
        until(() -> learn.mVideoList != null && indexOf(courseId) >= 0);
        // The position is taken from main.mCourseVideo, so this relies on the Learn list rows
        // being in that same order. No row view is needed.
        learn.mVideoList.performItemClick(null, indexOf(courseId), 0);
    }

    private int indexOf(String courseId) {
        for (int i = 0; i < main.mCourseVideo.size(); i++) {
            if (main.mCourseVideo.get(i).mCourseId.equals(courseId)) {
                return i;
            }
        }
        // -1 when the course is not in the list.
        return -1;
    }

    private ChargeActivity chargeFromMyPage() {
        myPage().vipleave.performClick();
        ChargeActivity charge = next(main, ChargeActivity.class);
        // The screen is ready only once both the levels and the payment-method rows are filled in.
        until(() -> charge.mPayItems.size() > 0 && charge.mLinearLayout.getChildCount() > 0);
        return charge;
    }

    @Test
    public void levelsAndPaymentMethodsLoadWithTheFirstChosen() {
        ChargeActivity charge = chargeFromMyPage();
        assertEquals(2, charge.mPayItems.size());
        // The first level is chosen by default: its name, its price 30 and its user_level_id 1 are
        // shown and kept.
        assertEquals("月度会员", charge.detial.getText().toString());
        assertEquals("30", charge.mChargeValue.getText().toString());
        assertEquals("1", charge.mSelectPayItem.user_level_id);
        // the last method of the list (balance) is not offered
        assertEquals(2, charge.mLinearLayout.getChildCount());
        // The first method offered is chosen, and its row carries the selected circle drawable.
        assertEquals("alipay", charge.mSelectPayMemtItem.code);
        TextView first = charge.mLinearLayout.getChildAt(0).findViewById(R.id.pay_title);
        assertEquals(charge.getString(R.string.charge_alipay), first.getText().toString());
        ImageView mark = charge.mLinearLayout.getChildAt(0).findViewById(R.id.item_selecticon);
        assertEquals(R.drawable.shape_circle_s, shadowOf(mark.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void unpaidChargeShowsTheResultAndLeavesTheUserWithoutVip() {
        ChargeActivity charge = chargeFromMyPage();
        charge.btnCharge.performClick();
        // Without a paid flag the payment ends with the cancel message as a toast.
        until(() -> "用户取消".equals(ShadowToast.getTextOfLatestToast()));
        // After an unpaid charge the screen stays open and the server's expiry_date stays at the
        // epoch value, so the user has no VIP.
        assertFalse(charge.isFinishing());
        assertEquals("1970-01-01 00:00:00", TestSupport.post("User", "method", "get.user.item",
                "token", InterskyApplication.mApp.mUser.taken).optJSONObject("data").optString("expiry_date"));
    }

    private static int levelBackground(ListView levels, int index) {
        // A fresh row is built from the adapter, so its background reflects the adapter's current
        // choice rather than a row view drawn earlier.
        View row = levels.getAdapter().getView(index, null, levels);
        return shadowOf(row.findViewById(R.id.list_item).getBackground()).getCreatedFromResId();
    }

    @Test
    public void yearLevelTappedInTheListIsTheOneBought() {
        ChargeActivity charge = chargeFromMyPage();
        ListView levels = charge.findViewById(R.id.paylevels);
        assertEquals(2, levels.getAdapter().getCount());
        assertEquals(R.drawable.shape_pay_item_s, levelBackground(levels, 0));
        shadowOf(levels).populateItems();
        // Tapping row 1 moves the selected background from row 0 to row 1, and the price shown
        // changes to the year level's, starting with 298.
        levels.performItemClick(levels.getChildAt(1), 1, 0);
        assertEquals(R.drawable.shape_pay_item, levelBackground(levels, 0));
        assertEquals(R.drawable.shape_pay_item_s, levelBackground(levels, 1));
        assertTrue(charge.mChargeValue.getText().toString().startsWith("298"));

        PayTask.setPaidForTest(true);
        charge.btnCharge.performClick();
        // Done only when the wait dialog is gone and the server's expiry_date no longer starts
        // with 1970.
        until(() -> !charge.waitDialog.isShowing() && !TestSupport.post("User", "method", "get.user.item", "token",
                InterskyApplication.mApp.mUser.taken).optJSONObject("data").optString("expiry_date").startsWith("1970"));
        TextView days = myPage().vipleave;
        // The year level adds 365 days, shown on the My page between the vip_last and vip_day
        // strings.
        String year = main.getString(R.string.fragment_my_vip_last) + "365" + main.getString(R.string.fragment_my_vip_day);
        until(() -> year.equals(days.getText().toString()));
    }

    @Test
    public void tappedPaymentMethodIsTheOneSent() {
        ChargeActivity charge = chargeFromMyPage();
        // Taps the second payment method. The server's refusal naming wxpay shows that the tapped
        // method's code was the one sent.
        charge.mLinearLayout.getChildAt(1).performClick();
        charge.btnCharge.performClick();
        until(() -> "payment channel 'wxpay' is not available".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void paidChargeMakesTheUserVipAndPlaysTheCourse() {
        tapCourse("12");
        // Tapping a VIP course while not VIP opens the charge screen, which carries that course in
        // mCourseVideo.
        ChargeActivity charge = next(main, ChargeActivity.class);
        CourseVideo course = charge.mCourseVideo;
        assertEquals("12", course.mCourseId);
        assertEquals("1", course.mVip);
        // Paying needs both a level and a method chosen, so the test waits for the defaults to
        // load.
        until(() -> charge.mSelectPayItem != null && charge.mSelectPayMemtItem != null);

        PayTask.setPaidForTest(true);
        charge.btnCharge.performClick();
        // After a successful payment the charge screen finishes itself and starts the play screen
        // for the course.
        until(charge::isFinishing);
        // Set before the play screen is created, so playback is allowed without the wifi check
        // holding it back.
        InterskyApplication.mApp.mUser.flowWatch = true;
        PlayActivity play = next(charge, PlayActivity.class);
        assertEquals("12", play.getIntent().getStringExtra("id"));
        // The course must actually start playing, not only open its screen.
        until(() -> play.aliyunVodPlayer.getPlayerState() == PlayerState.Started);

        TextView days = myPage().vipleave;
        String thirty = main.getString(R.string.fragment_my_vip_last) + "30" + main.getString(R.string.fragment_my_vip_day);
        // The default monthly level adds 30 days, and the user's mVip now passes
        // AppUtils.checkVip.
        until(() -> thirty.equals(days.getText().toString()));
        assertTrue(AppUtils.checkVip(InterskyApplication.mApp.mUser.mVip));
    }

    @Test
    public void vipCourseDoesNotPlayOnceTheExpiryDateHasPassed() {
        // The test user starts without VIP, which is why the tap below lands on the charge screen.
        assertFalse(AppUtils.checkVip(InterskyApplication.mApp.mUser.mVip));
        tapCourse("22");
        next(main, ChargeActivity.class);

        // even opened directly and with mobile data allowed, the server refuses the video
        InterskyApplication.mApp.mUser.flowWatch = true;
        // Opened directly with type 101 and course 22, bypassing the charge screen, to show the
        // refusal comes from the server.
        PlayActivity play = open(PlayActivity.class, new Intent(InterskyApplication.mApp, PlayActivity.class)
                .putExtra("type", 101).putExtra("id", "22").putExtra("title", "t"));
        // First waits for the video details to load and the wait dialog to close, then for the
        // server's VIP message.
        until(() -> play.mVideo != null && !play.waitDialog.isShowing());
        until(() -> "this video is for VIP members".equals(ShadowToast.getTextOfLatestToast()));
        // Nothing is set as the source, so the player never leaves Idle.
        assertNull(play.mLocalSource);
        assertEquals(PlayerState.Idle, play.aliyunVodPlayer.getPlayerState());
    }
}
