/*
 * Wraps CourseServer for the tests. post sends form requests through OkHttp and parses the JSON
 * reply, and newUser and loggedIn build accounts on top of it. waitUntil alternates idling the
 * main looper with short sleeps, so replies from other threads get handled.
 */
package com.beldavia;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.beldavia.android.utils.AppUtils;
import com.beldavia.stub.server.CourseServer;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/** Shared by the tests: the server stand-in, and waiting for replies that reach the main looper. */
public final class TestSupport {
    private TestSupport() {
    }

    /** Starts the server stand-in on 127.0.0.1:80 once for the whole test JVM. */
    public static void startServer() {
        CourseServer.ensureStarted();
    }

    /**
     * Counter behind newUser, so each call within the JVM gets a different mobile number.
     */
    private static final AtomicInteger USERS = new AtomicInteger();

    /** Posts form fields (name, value, ...) to /api/v1/resource of the server stand-in; returns the reply. */
    public static JSONObject post(String resource, String... fields) {
        FormBody.Builder form = new FormBody.Builder();
        // fields alternate name and value; an odd count throws when the missing value is read.
        for (int i = 0; i < fields.length; i += 2) {
            form.add(fields[i], fields[i + 1]);
        }
        Request request = new Request.Builder().url("https://app.courses.example/api/v1/" + resource)
                .post(form.build()).build();
        try {
            // A new client is made per request. An I/O failure or a body that is not JSON becomes
            // an AssertionError, so callers need no checked exceptions.
            return new JSONObject(new OkHttpClient().newCall(request).execute().body().string());
        } catch (IOException | org.json.JSONException e) {
            throw new AssertionError(e);
        }
    }

    /** Registers a new user (mobile number returned) with the password, as the register screen does. */
    public static String newUser(String password) {
        // The counter fills the last four digits: the first call gives 13900000001.
        String mobile = String.format("1390000%04d", USERS.incrementAndGet());
        // Requesting the code first is what lets CourseServer.smsCode return it for the
        // registration below.
        post("Verification", "method", "send.verification.sms", "mobile", mobile, "type", "1");
        post("User", "method", "add.user.item", "username", mobile, "code", CourseServer.smsCode(mobile),
                "password", password, "password_confirm", password);
        return mobile;
    }

    /** Logs a new user in and stores the login as the app does at start (AppUtils.prasLogin, initUser). */
    public static String loggedIn(Context context) {
        String mobile = newUser("secret1");
        JSONObject reply = post("User", "method", "login.user.user", "username", mobile, "password", "secret1");
        context.getSharedPreferences("login_info", Context.MODE_PRIVATE).edit()
                .putString("username", mobile).commit();
        AppUtils.prasLogin(context, reply.toString());
        // Follows the app's order: prasLogin with the login reply first, then initUser.
        AppUtils.initUser(context);
        return mobile;
    }

    /** Makes the device's network wifi or mobile (ConnectivityManager.TYPE_*); Robolectric's default is mobile. */
    public static void network(Context context, int type) {
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Runs the main looper until the condition holds; fails after timeoutMs. */
    public static void waitUntil(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            // Each round first runs every task already posted to the main looper, so the condition
            // is checked after the pending work.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // The deadline is checked after the condition, so a condition met at the last moment
            // still passes.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in " + timeoutMs + " ms");
            }
            try {
                // The pause gives other threads time to post their results.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Restores the interrupt flag before failing.
                Thread.currentThread().interrupt();
                throw new AssertionError(e);
            }
        }
    }
}
