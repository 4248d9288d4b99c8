/*
 * Tests the app's network and storage core under Robolectric: queued POST tasks that answer on a
 * Handler, a partial download that resumes, and images loaded through memory, disk and network.
 * setUp starts the server through TestSupport and installs a main-looper Handler that records each
 * message's obj under its what in `got`. Most tests then block in waitUntil on that map. The tests
 * read presenter handlers, mOkHttpClient and mMemoryCache directly, and reach a private field
 * through reflection, to drive and observe the core without going through the screens.
 */
package com.beldavia.android;

import static com.beldavia.TestSupport.startServer;
import static com.beldavia.TestSupport.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.ImageView;

import com.beldavia.TestSupport;
import com.beldavia.android.cache.CacheManager;
import com.beldavia.android.manager.DownloadManager;
import com.beldavia.android.model.Download;
import com.beldavia.android.model.NetObject;
import com.beldavia.android.net.NetTask.PostNetTask;
import com.beldavia.android.net.NetTaskManager;
import com.beldavia.android.net.NetUtils;
import com.beldavia.android.utils.AppUtils;
import com.beldavia.android.view.InterskyApplication;
import com.beldavia.android.view.activity.ArticleDetialActivity;
import com.beldavia.android.view.activity.HistoryActivity;
import com.beldavia.android.view.activity.LoginActivity;
import com.beldavia.android.view.activity.MainActivity;
import com.beldavia.android.view.activity.RegisterActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;

/** The core layer against the server stand-in: task queue, downloads, image cache. */
@RunWith(RobolectricTestRunner.class)
public class CoreTest {
    private InterskyApplication app;
    // what -> obj of every message the handler got
    private final Map<Integer, Object> got = new HashMap<>();
    /**
     * Each test gets a new Handler from setUp, and it writes into the shared `got` map, so a later
     * message with the same what replaces the earlier one.
     */
    private Handler handler;

    @Before
    public void setUp() {
        startServer();
        app = InterskyApplication.mApp;
        // Bound to the main looper, so handleMessage runs only when that looper is processed, not
        // on the network threads that post to it.
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                got.put(msg.what, msg.obj);
            }
        };
    }

    /**
     * Builds a multipart form from alternating name and value arguments. For example,
     * form("method", "get.video.playinfo", "video_id", "nope") gives two parts. An odd count
     * throws at kv[i + 1].
     */
    private static RequestBody form(String... kv) {
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        for (int i = 0; i < kv.length; i += 2) {
            builder.addFormDataPart(kv[i], kv[i + 1]);
        }
        return builder.build();
    }

    private static String url(String path) {
        // Resolves a path with the same praseUrl call the app uses, so requests go to the host the
        // app is configured for.
        return NetUtils.getInstance().praseUrl(path);
    }

    @Test
    public void queuedTasksAnswerUnderTheirSuccessOrFailEvent() {
        // The two ints are the whats this task answers with: 1 on success, 2 on failure. The
        // second task uses 3 and 4.
        NetTaskManager.getInstance().addNetTask(new PostNetTask(url("/api/v1/CourseCat"), handler, 1, 2, app,
                form("method", "get.course.cat.list"), ""));
        NetTaskManager.getInstance().addNetTask(new PostNetTask(url("/api/v1/Video"), handler, 3, 4, app,
                form("method", "get.video.playinfo", "video_id", "nope"), ""));
        // Two keys means each task answered exactly once. The asserts below show which event each
        // one took.
        waitUntil(() -> got.size() == 2, 15000);
        assertTrue(((String) got.get(1)).contains("\"status\":200"));
        // The failure obj is the raw reply string. getfailmessage pulls the server's message out
        // of it.
        assertEquals("video nope not found", AppUtils.getfailmessage((String) got.get(4)));
    }

    /** A reply or tick that reaches a screen's handler after the screen was closed and collected is dropped. */
    @Test
    public void aMessageToACollectedScreenIsDropped() throws Exception {
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        ActivityController<RegisterActivity> register = Robolectric.buildActivity(RegisterActivity.class).setup();
        ActivityController<HistoryActivity> history = Robolectric.buildActivity(HistoryActivity.class).setup();
        ActivityController<ArticleDetialActivity> article = Robolectric.buildActivity(ArticleDetialActivity.class,
                new Intent(app, ArticleDetialActivity.class).putExtra("id", "31")).setup();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // The presenters' own handlers, which receive server replies and timer ticks for each
        // screen.
        Handler[] handlers = {login.get().mLoginPresenter.mLoginHandler, register.get().mRegisterPresenter.mRegisterHandler,
                history.get().mHistoryPresenter.mHistoryHandler, article.get().mArticleDetialPresenter.mArticleDetialHandler,
                main.get().mMainPresenter.mMainHandler};
        // One message code per handler, paired by index. Each code is one that handler acts on.
        int[] codes = {1001, 1004, 1001, 1024, 1305};
        for (int i = 0; i < handlers.length; i++) {
            // mActivity is read through reflection as a WeakReference. Clearing it gives the state
            // the handler sees once its activity has been collected.
            Field activity = handlers[i].getClass().getDeclaredField("mActivity");
            activity.setAccessible(true);
            ((WeakReference<?>) activity.get(handlers[i])).clear();
            // An empty JSON object as the payload, so any handler that still parsed it would find
            // no fields.
            handlers[i].obtainMessage(codes[i], "{}").sendToTarget();
        }
        // There is no assertion: the test fails only if a handler throws while handling its
        // message after the reference was cleared.
        ArticleTest.settle();
        for (ActivityController<?> screen : Arrays.asList(login, register, history, article, main)) {
            screen.pause().stop().destroy();
        }
    }

    @Test
    public void downloadResumesPartFileAndBroadcastsProgress() throws Exception {
        // The complete file, fetched with the app's own OkHttp client. It is the reference for the
        // resumed copy.
        byte[] full = NetUtils.getInstance().mOkHttpClient.newCall(new Request.Builder()
                .url("https://app.courses.example/media/1101/SD.mp4").build()).execute().body().bytes();
        File file = new File(CacheManager.getDownloadPath(), "resume.mp4");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Writes only the first half. With 1000 bytes served, 500 are on disk before the
            // manager starts.
            out.write(full, 0, full.length / 2);
        }
        Map<String, Long> seen = new HashMap<>();
        // The action names match the strings the download manager broadcasts, spelled as they
        // stand.
        IntentFilter filter = new IntentFilter("downlaod_start");
        filter.addAction("downlaod_updata");
        filter.addAction("downlaod_finish");
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only the latest finishsize per action is kept, so downlaod_updata ends up
                // holding the last progress reported.
                seen.put(intent.getAction(), intent.getLongExtra("finishsize", 0));
            }
        }, filter);
        // 1107 as MainPresenter.prasePlayData handles it: the first entry's url and size, then start
        Handler playInfo = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                try {
                    NetObject reply = (NetObject) msg.obj;
                    // Takes data.PlayInfoList.PlayInfo[0] from the reply. Its PlayURL and Size
                    // fill in the url and size the Download was created without.
                    JSONObject info = new JSONObject(reply.result).getJSONObject("data")
                            .getJSONObject("PlayInfoList").getJSONArray("PlayInfo").getJSONObject(0);
                    Download d = (Download) reply.item;
                    d.mUrl = info.getString("PlayURL");
                    d.mSize = info.getLong("Size");
                    DownloadManager.getInstance().startDownloadTask(d);
                } catch (Exception e) {
                    // A reply of the wrong shape fails the test with its what and obj, instead of
                    // leaving the download unstarted until the wait times out.
                    throw new AssertionError(msg.what + " " + msg.obj, e);
                }
            }
        };
        // Created with an empty url and zero sizes but status START. The manager has to fetch its
        // play info before any bytes can move.
        Download download = new Download("resume", file.getPath(), "", 0, 0, "111,11,1101", Download.START, "");
        DownloadManager manager = DownloadManager.getInstance();
        manager.addDownload(download);
        // On wifi; DownloadTest shows that downloads are paused on mobile data unless switched on.
        TestSupport.network(app, ConnectivityManager.TYPE_WIFI);
        manager.initDownloadTask(playInfo, app);
        waitUntil(() -> seen.containsKey("downlaod_finish"), 20000);
        assertTrue(seen.containsKey("downlaod_start"));
        // Progress past the half already on disk, together with the byte comparison below, shows
        // the existing part was kept and the rest appended.
        assertTrue(seen.get("downlaod_updata") > full.length / 2);
        assertArrayEquals(full, Files.readAllBytes(file.toPath()));
        manager.setSelect(download);
        // Deleting the selected entry also removes its file.
        manager.doDelete();
    }

    @Test
    public void imageLoadedOnceIsServedFromCache() throws Exception {
        JSONObject topics = new JSONObject(NetUtils.getInstance().post(url("/api/v1/Topic"),
                form("method", "get.topic.list")));
        // The first topic's image hash. It serves as both the cache key and the tag expected on
        // the view.
        String hash = topics.getJSONObject("data").getJSONArray("items").getJSONObject(0).getString("image");
        // the link carries the user's token and sign: it goes over TLS
        assertTrue(NetUtils.getInstance().getAttachmentUrl(hash).startsWith("https://app.courses.example/"));
        CacheManager cache = CacheManager.getInstance(app);
        ImageView first = new ImageView(app);
        // 1209 is the what the cache answers with. Its obj is the ImageView that received the
        // bitmap, which is how the wait tells loads apart.
        cache.getImageNet(first, hash, NetUtils.getInstance().getAttachmentUrl(hash), 1209, app, handler, 0);
        waitUntil(() -> got.get(1209) == first, 15000);
        // from memory at once, the url is not used
        ImageView second = new ImageView(app);
        // An unreachable url: a drawable can only come from the memory cache, and it is set before
        // this call returns.
        cache.getImageNet(second, hash, url("/missing"), 1209, app, handler, 0);
        assertNotNull(second.getDrawable());
        assertEquals(hash, second.getTag());
        // from the sdcard copy once memory is empty
        cache.mMemoryCache.evictAll();
        ImageView third = new ImageView(app);
        cache.getImageNet(third, hash, url("/missing"), 1209, app, handler, 0);
        waitUntil(() -> got.get(1209) == third, 15000);
    }
}
