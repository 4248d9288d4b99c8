/*
 * Runs the account flows as a user would, through the screens, and checks each against both the
 * app's stored state and the server's replies. The stored state means prefs() and app.mUser. Users
 * are made through the API with newUser, so every test starts from a fresh account. Screen changes
 * are followed through the shadow activity's queue of started intents.
 */
package com.beldavia.android;

import static com.beldavia.TestSupport.loggedIn;
import static com.beldavia.TestSupport.newUser;
import static com.beldavia.TestSupport.post;
import static com.beldavia.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.widget.TextView;

import com.beldavia.R;
import com.beldavia.android.model.CourseVideo;
import com.beldavia.android.model.Top;
import com.beldavia.android.utils.AppUtils;
import com.beldavia.android.view.activity.ChargeActivity;
import com.beldavia.android.view.activity.CollectActivity;
import com.beldavia.android.view.activity.ForgetActivity;
import com.beldavia.android.view.activity.LoginActivity;
import com.beldavia.android.view.activity.MainActivity;
import com.beldavia.android.view.activity.RegisterActivity;
import com.beldavia.android.view.fragment.HomeFragment;
import com.beldavia.android.view.fragment.MyFragment;
import com.beldavia.stub.server.CourseServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** Issue 4: log in, register, forget, log out and token expiry, driven through the screens. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest extends Screens {
    /**
     * Fills in number and password and presses log in. It then waits up to 5 s until the screen is
     * finishing (success) or a toast appears (failure). It returns the same screen so calls can be
     * chained.
     */
    private LoginActivity logIn(LoginActivity login, String mobile, String password) {
        login.phoneNumber.setText(mobile);
        login.passWord.setText(password);
        login.btnLogin.performClick();
        waitUntil(() -> login.isFinishing() || ShadowToast.getLatestToast() != null, 5000);
        return login;
    }

    /**
     * Gives a user a nickname through the API. It logs in with the fixed password secret1, so it
     * works only for users created with that password, then sends set.user.item with the token
     * from the reply.
     */
    private static String named(String mobile, String nickname) throws Exception {
        JSONObject reply = post("User", "method", "login.user.user", "username", mobile, "password", "secret1");
        String token = reply.getJSONObject("data").getJSONObject("token").getString("token");
        post("User", "method", "set.user.item", "token", token, "nickname", nickname);
        return mobile;
    }

    @Test
    public void logInFromMyPageShowsUserAndRefillsTheNumberNextTime() throws Exception {
        String mobile = named(newUser("secret1"), "Ann");
        MyFragment my = startOnMyPage();
        // While logged out, the My page's button shows the log-in text.
        assertEquals(app.getString(R.string.fragment_my_btnlogin), my.btnLogin.getText().toString());
        my.btnLogin.performClick();
        LoginActivity login = next(main, LoginActivity.class);
        // The log-in screen's wait dialog must carry the loading text.
        assertEquals(app.getString(R.string.keyword_loding),
                ((TextView) login.waitDialog.findViewById(R.id.text)).getText().toString());
        logIn(login, mobile, "secret1");
        assertTrue(login.isFinishing());
        assertTrue(prefs().getBoolean("userloginflag", false));
        assertTrue(app.mUser.islogin);
        List<String> sent = new ArrayList<>();
        // Collects the action of every broadcast sent so far; the log-in must have sent all of the
        // actions listed below.
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            sent.add(i.getAction());
        }
        assertTrue(sent.toString(), sent.containsAll(Arrays.asList("updata_my", "updata_home", "updta_article_detial",
                "updata_video_detial", "updtat_article_list")));
        // The nickname comes from a later server reply, so the test waits for it.
        waitUntil(() -> "Ann".equals(my.mHeadName.getText().toString()), 5000);
        assertEquals(app.getString(R.string.fragment_my_btnlogout), my.btnLogin.getText().toString());
        assertEquals(app.getString(R.string.fragment_my_vip_charge), my.vipleave.getText().toString());

        // A new log-in screen refills the number last used to log in.
        LoginActivity again = open(LoginActivity.class, null);
        assertEquals(mobile, again.phoneNumber.getText().toString());
        // the password is not kept on the device
        assertEquals("", again.passWord.getText().toString());
        assertFalse(prefs().contains("password"));
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() {
        String mobile = newUser("secret1");
        LoginActivity login = logIn(open(LoginActivity.class, null), mobile, "wrong");
        assertFalse(login.isFinishing());
        // The server's message appears in the toast word for word.
        assertEquals("wrong username or password", ShadowToast.getTextOfLatestToast());
        assertFalse(prefs().getBoolean("userloginflag", false));
    }

    private void waitForStart(Class<?> type) {
        waitUntil(() -> {
            // Peeking leaves the intent in the queue, so a later call can still take it.
            Intent started = shadowOf(main).peekNextStartedActivity();
            return started != null && type.getName().equals(started.getComponent().getClassName());
        }, 5000);
    }

    @Test
    public void logInFromCollectContinuesToCollect() {
        String mobile = newUser("secret1");
        MyFragment my = startOnMyPage();
        my.mBtnCollect.performClick();
        // The intent that starts log-in names, under type, where to go once logged in.
        assertEquals("collect", shadowOf(main).peekNextStartedActivity().getStringExtra("type"));
        logIn(next(main, LoginActivity.class), mobile, "secret1");
        waitForStart(CollectActivity.class);
    }

    @Test
    public void logInFromVipCourseContinuesToTheCourse() {
        String mobile = newUser("secret1");
        main = open(MainActivity.class, null);
        HomeFragment home = (HomeFragment) main.fragments.get(0);
        waitUntil(() -> !home.topViews.isEmpty(), 5000);
        // Clicks every banner page whose Top type is course; which page that is depends on the
        // server's data.
        for (View top : home.topViews) {
            if ("course".equals(((Top) top.getTag()).type)) {
                top.performClick();
            }
        }
        waitUntil(() -> shadowOf(main).peekNextStartedActivity() != null, 5000);
        LoginActivity login = next(main, LoginActivity.class);
        // The log-in screen received the clicked course, whose id is 12 in the server's data.
        assertEquals("12", login.mCourseVideo.mCourseId);
        logIn(login, mobile, "secret1");
        // the new user is no VIP: the course goes on to the charge screen with it
        waitForStart(ChargeActivity.class);
        Intent charge = shadowOf(main).getNextStartedActivity();
        // The charge screen gets the same course, as a parcelable under video.
        assertEquals(login.mCourseVideo.mCourseId, ((CourseVideo) charge.getParcelableExtra("video")).mCourseId);
    }

    @Test
    public void registerAsksCodeCountsDownAndLogsIn() {
        String mobile = "13800001234";
        MyFragment my = startOnMyPage();
        my.btnLogin.performClick();
        LoginActivity login = next(main, LoginActivity.class);
        // toolbar_right on the log-in screen opens registration.
        login.mActionBar.findViewById(R.id.toolbar_right).performClick();
        RegisterActivity reg = next(login, RegisterActivity.class);
        reg.phoneNumber.setText(mobile);
        reg.btnGetCode.performClick();
        // The button becomes disabled once the code request has been handled, hence the wait.
        waitUntil(() -> !reg.btnGetCode.isEnabled(), 5000);
        assertEquals("60秒后再获取", reg.btnGetCode.getText().toString());
        // Each idled second lowers the countdown by one: 60 at once, 59 after a second, and after
        // 59 more the button is enabled again with its normal text.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("59秒后再获取", reg.btnGetCode.getText().toString());
        for (int i = 0; i < 59; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        assertTrue(reg.btnGetCode.isEnabled());
        assertEquals(app.getString(R.string.btn_getcode), reg.btnGetCode.getText().toString());
        // The code the server made for this number is read directly from CourseServer.
        reg.code.setText(CourseServer.smsCode(mobile));
        reg.passWord.setText("secret1");
        reg.passWordConfirm.setText("secret1");
        reg.btnRegister.performClick();
        // Registration logs the new user in, so the same flag and the same rule of no stored
        // password hold as after log-in.
        waitUntil(() -> prefs().getBoolean("userloginflag", false), 5000);
        assertFalse(prefs().contains("password"));
        waitUntil(() -> app.getString(R.string.fragment_my_btnlogout).equals(my.btnLogin.getText().toString()), 5000);
        assertTrue(app.mUser.islogin);
        assertEquals(mobile, app.mUser.mUserAccount);
        // Registration ends by starting MainActivity.
        Intent back = shadowOf(reg).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
    }

    @Test
    public void registerWithWrongCodeOrTakenNameShowsTheServersMessage() {
        String taken = newUser("secret1");
        ActivityController<RegisterActivity> screen = Robolectric.buildActivity(RegisterActivity.class).setup();
        RegisterActivity reg = screen.get();
        // Only the number is filled in; the reply about the taken name is the message checked
        // here.
        reg.phoneNumber.setText(taken);
        reg.btnRegister.performClick();
        waitUntil(() -> ShadowToast.getLatestToast() != null, 5000);
        assertEquals("this username is already registered", ShadowToast.getTextOfLatestToast());

        reg.phoneNumber.setText("13800005678");
        reg.btnGetCode.performClick();
        waitUntil(() -> CourseServer.smsCode("13800005678") != null, 5000);
        // Picks a code certain to differ from the real one: 111111 if the server sent 000000,
        // otherwise 000000.
        reg.code.setText("000000".equals(CourseServer.smsCode("13800005678")) ? "111111" : "000000");
        reg.passWord.setText("secret1");
        reg.passWordConfirm.setText("secret1");
        reg.btnRegister.performClick();
        waitUntil(() -> "wrong or expired verification code".equals(ShadowToast.getTextOfLatestToast()), 5000);
        assertFalse(prefs().getBoolean("userloginflag", false));
        // closed while the code's countdown runs: it stops
        waitUntil(() -> !reg.btnGetCode.isEnabled(), 5000);
        screen.pause().stop().destroy();
        assertFalse(reg.mRegisterPresenter.mRegisterHandler.hasMessages(1004));
    }

    @Test
    public void eyeTogglesThePasswordAndOnlyItsOwnImage() {
        LoginActivity login = open(LoginActivity.class, null);
        // Kept to show that the eye changes only its own image, not the lock icon.
        Drawable lock = login.passWordIcon.getDrawable();
        login.showPassword.performClick();
        // Each click flips the field between visible text and hidden password and swaps the eye's
        // image between showt2x and showf2x.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD,
                login.passWord.getInputType());
        assertEquals(R.drawable.showt2x, shadowOf(login.showPassword.getDrawable()).getCreatedFromResId());
        login.showPassword.performClick();
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, login.passWord.getInputType());
        assertEquals(R.drawable.showf2x, shadowOf(login.showPassword.getDrawable()).getCreatedFromResId());
        assertSame(lock, login.passWordIcon.getDrawable());
    }

    @Test
    public void forgetLinkOpensForget() {
        LoginActivity login = open(LoginActivity.class, null);
        login.mForget.performClick();
        next(login, ForgetActivity.class);
    }

    @Test
    public void logOutFromMyPageShowsLoginAgain() throws Exception {
        loggedIn(app);
        // The token is kept from before log-out to check afterwards that the server refuses it.
        String token = prefs().getString("usertoken", "");
        MyFragment my = startOnMyPage();
        assertEquals(app.getString(R.string.fragment_my_btnlogout), my.btnLogin.getText().toString());
        my.btnLogin.performClick();
        waitUntil(() -> !app.mUser.islogin, 5000);
        assertFalse(prefs().getBoolean("userloginflag", true));
        assertEquals(app.getString(R.string.fragment_my_btnlogin), my.btnLogin.getText().toString());
        // After log-out the server answers 401 to the old token.
        assertEquals(401, post("User", "method", "get.user.item", "token", token).getInt("status"));
    }

    private static String inDays(double days) {
        // Formats now plus the given days as yyyy-MM-dd HH:mm:ss. For example, inDays(1.5) adds
        // 129,600,000 ms, and negative days give past times.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
                .format(new Date(System.currentTimeMillis() + (long) (days * 86_400_000L)));
    }

    @Test
    public void expiredLoginLogsOutAtStart() {
        loggedIn(app);
        // Token date 31 days past and refresh date a day past: at start the app must log the user
        // out.
        prefs().edit().putString("usertokendete", inDays(-31)).putString("userflashdete", inDays(-1)).commit();
        MyFragment my = startOnMyPage();
        assertFalse(app.mUser.islogin);
        assertFalse(prefs().getBoolean("userloginflag", true));
        assertEquals(app.getString(R.string.fragment_my_btnlogin), my.btnLogin.getText().toString());
    }

    @Test
    public void tokenCloseToExpiryIsRefreshedAtStart() throws Exception {
        loggedIn(app);
        String old = prefs().getString("usertoken", "");
        // Token date a day and a half ahead. initUser runs again so the app's user picks up the
        // changed date before MainActivity opens.
        prefs().edit().putString("usertokendete", inDays(1.5)).commit();
        AppUtils.initUser(app);
        main = open(MainActivity.class, null);
        // Waits until the app has stored a token different from the old one.
        waitUntil(() -> !old.equals(prefs().getString("usertoken", old)), 5000);
        String token = prefs().getString("usertoken", "");
        assertEquals(token, app.mUser.taken);
        // isexpired must report at least 29 for the renewed token.
        assertTrue(AppUtils.isexpired(app) >= 29);
        assertEquals(200, post("User", "method", "get.user.item", "token", token).getInt("status"));
        // The old token no longer gets status 200 once it has been renewed.
        assertNotEquals(200, post("User", "method", "get.user.item", "token", old).getInt("status"));
    }
}
