/*
 * Coordinates downloads through two guard collections and one lock. mTasks holds the thread of
 * each running download and mPlayInfoWaits the downloads whose play info is being asked for, so
 * initDownloadTask never starts an item twice. Every public method is synchronized on the instance
 * because the receiver, the screens' handlers and the download threads (through newCall) reach it
 * from different threads. Each change of status or url is written to downloads.json at once.
 * Progress figures (mFinishSize, mSpeed) stay in memory and are rebuilt from the file length on
 * load.
 */
package com.beldavia.android.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Handler;

import com.beldavia.R;
import com.beldavia.android.cache.CacheManager;
import com.beldavia.android.model.CourseVideo;
import com.beldavia.android.model.Download;
import com.beldavia.android.net.NetTask.ItemPostNetTask;
import com.beldavia.android.net.NetTaskManager;
import com.beldavia.android.net.NetUtils;
import com.beldavia.android.net.ProgressResponseListener;
import com.beldavia.android.thread.DownloadTaskThread;
import com.beldavia.android.utils.AppUtils;
import com.beldavia.android.utils.IOUtil;
import com.beldavia.android.utils.ViewUtils;
import com.beldavia.android.view.InterskyApplication;
import com.beldavia.android.view.activity.MainActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import okhttp3.Call;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;

/**
 * 视频下载管理 (单例).
 * <p>
 * mDownloads is the list shown on the download tab, mDownloadUnFinishs its items not yet finished.
 * Status: Download.START (0) downloading or waiting for a free slot, PAUSE (1) paused by the user
 * or failed (a tap resumes it), FINISH (2) done. initDownloadTask starts up to MAX_TASK downloads
 * in START; one without a url first asks the server for its play info (get.video.playinfo,
 * answered to the handler as 1107/1108 with NetObject.item = the Download). Downloads resume from
 * the bytes on disk. Items are matched by mRecordId ("directoryId,courseId,videoId"), because the
 * broadcasts carry copies. The manager takes the threads' broadcasts itself, so a download's
 * state does not depend on whether a screen is open. The list is kept in
 * APP_PATH/Download/downloads.json so that it survives a restart.
 */
public class DownloadManager {
	// 同时下载的任务数
	private static final int MAX_TASK = 2;
	private static DownloadManager mDownloadManager;

	/**
	 * Every download, finished or not, in the order added; find always returns objects from this
	 * list.
	 */
	public ArrayList<Download> mDownloads = new ArrayList<Download>();
	/**
	 * Holds the same objects as mDownloads, not copies, so a status set through find is seen in
	 * both lists. finishDownload and doDelete keep it a subset.
	 */
	public ArrayList<Download> mDownloadUnFinishs = new ArrayList<Download>();
	// running threads and pending play-info requests, by mRecordId
	private final HashMap<String, DownloadTaskThread> mTasks = new HashMap<String, DownloadTaskThread>();
	private final HashSet<String> mPlayInfoWaits = new HashSet<String>();
	/**
	 * Captured at construction and compared in getInstance to notice a new application.
	 */
	private final Context mApp = InterskyApplication.mApp;

	private DownloadManager() {
		// Loaded before the receiver is registered, so the first broadcast can already find the
		// saved items.
		load();
		IntentFilter filter = new IntentFilter("downlaod_start");
		filter.addAction("downlaod_updata");
		filter.addAction("downlaod_finish");
		filter.addAction("downlaod_fail");
		// Registered on the application context, so a download's progress is followed whether or
		// not any screen is open.
		mApp.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Download d = intent.getParcelableExtra("item");
				if (intent.getAction().equals("downlaod_start")) {
					startDownload(d);
				} else if (intent.getAction().equals("downlaod_updata")) {
					// Defaults of 0 bytes and 1000 ms are used when an extra is missing.
					updataDownload(d, intent.getLongExtra("finishsize", 0), intent.getLongExtra("pertime", 1000));
				} else if (intent.getAction().equals("downlaod_finish")) {
					finishDownload(d);
				} else {
					// Only downlaod_fail is left in the filter, so this branch is the failure
					// case.
					fialDownload(d);
				}
			}
		}, filter);
	}

	/** The running application's manager (a new application, as in each Robolectric test, gets a new one). */
	public synchronized static DownloadManager getInstance() {
		if (mDownloadManager == null || mDownloadManager.mApp != InterskyApplication.mApp) {
			mDownloadManager = new DownloadManager();
		}
		return mDownloadManager;
	}

	/**
	 * Client for one download: reports the body's progress to listener as (contentLength,
	 * bytesRead, done).
	 */
	public static OkHttpClient getOkClient(final ProgressResponseListener listener) {
		// NetUtils.getInstance runs before mOkHttpClient is read. newBuilder then copies the base
		// client with its settings, and only this copy gets the progress interceptor.
		NetUtils.getInstance();
		return NetUtils.mOkHttpClient.newBuilder()
				.addNetworkInterceptor(new Interceptor() {
					@Override
					public Response intercept(Chain chain) throws IOException {
						// Every response of this client gets its body wrapped in
						// ProgressResponseBody before the caller reads it.
						Response response = chain.proceed(chain.request());
						return response.newBuilder()
								.body(new ProgressResponseBody(response.body(), listener)).build();
					}
				}).build();
	}

	/**
	 * GET of the rest of the file from downloaded on. The call comes back already cancelled when
	 * its download has been paused or deleted meanwhile.
	 */
	public synchronized Call newCall(OkHttpClient client, String url, long downloaded, long total) {
		Request.Builder builder = new Request.Builder().url(url);
		if (downloaded > 0) {
			// Example: with 1048576 bytes on disk the header is Range: bytes=1048576-, asking for
			// the rest of the file. total is not used.
			builder.header("Range", "bytes=" + downloaded + "-");
		}
		Call call = client.newCall(builder.build());
		boolean active = false;
		// Matched by url, not mRecordId: the call stays live if any unfinished download with this
		// url is in START.
		for (Download d : mDownloadUnFinishs) {
			active |= d.mUrl.equals(url) && d.mStatus == Download.START;
		}
		if (!active) {
			// A cancelled call is returned rather than null, so the thread takes its usual path
			// and its execute fails at once with an IOException.
			call.cancel();
		}
		return call;
	}

	/**
	 * Starts what may run now: downloads in START without a running thread, up to MAX_TASK.
	 * Called after every change of state. Over mobile data with the My page's switch off, all are
	 * paused instead, and a message says why.
	 */
	public synchronized void initDownloadTask(Handler handler, Context context) {
		// Iterates over a copy because pauseAll, and startDownloadTask through finishDownload,
		// change mDownloadUnFinishs during the loop.
		for (Download d : new ArrayList<Download>(mDownloadUnFinishs)) {
			if (d.mStatus != Download.START || mTasks.containsKey(d.mRecordId)) {
				continue;
			}
			// The data check runs only when something is about to start, so an idle list is never
			// paused and shows no message.
			if (!InterskyApplication.mApp.mUser.flowDowanload && !AppUtils.hasWifiConnection(context)) {
				pauseAll();
				ViewUtils.showMessage(context, context.getString(R.string.download_flow));
				return;
			}
			// An item with a url has had its play info before, in this run or as restored from
			// downloads.json; startDownloadTask then decides whether a slot is free.
			if (d.mUrl.length() > 0) {
				startDownloadTask(d);
			} else if (mPlayInfoWaits.add(d.mRecordId)) {
				getPlayInfo(d, handler, context);
			}
		}
	}

	// get.video.playinfo for the video (third part of mRecordId) -> 1107 / 1108
	private void getPlayInfo(Download d, Handler handler, Context context) {
		// Example: record 12,34,56 asks for video 56.
		String[] ids = d.mRecordId.split(",");
		// The listed Download rides along as NetObject.item, so the handler can pass it back to
		// startDownloadTask or fialDownload.
		NetTaskManager.getInstance().addNetTask(new ItemPostNetTask(
				NetUtils.getInstance().praseUrl("/api/v1/Video"), handler,
				MainActivity.EVENT_DOWNLOAD_GET_VIDEO_DATA_SUCCESS,
				MainActivity.EVENT_DOWNLOAD_GET_VIDEO_DATA_FAIL, context,
				AppUtils.signedForm(new MultipartBody.Builder(),
						AppUtils.signedFields("get.video.playinfo", "video_id", ids[ids.length - 1])),
				d.mRecordId, d));
	}

	/**
	 * Runs the download (its url and size known) if a slot is free; otherwise it waits in START
	 * for initDownloadTask. One whose file already holds its whole size is finished instead.
	 */
	public synchronized void startDownloadTask(Download mDownload) {
		// mDownload may come from a play-info reply; its url and size are copied onto the listed
		// item.
		Download d = find(mDownload);
		// Late replies for items deleted, paused or already running do nothing.
		if (d == null || d.mStatus != Download.START || mTasks.containsKey(d.mRecordId)) {
			return;
		}
		d.mUrl = mDownload.mUrl;
		d.mSize = mDownload.mSize;
		mPlayInfoWaits.remove(d.mRecordId);
		// A size of 0 is unknown and never counts as complete. Example: mSize 5000000 and a
		// 5000000-byte file finish without starting a thread.
		if (d.mSize > 0 && new File(d.mPath).length() >= d.mSize) {
			finishDownload(d);
		} else if (mTasks.size() < MAX_TASK) {
			DownloadTaskThread thread = new DownloadTaskThread(d);
			mTasks.put(d.mRecordId, thread);
			thread.start();
		}
		// Saved in every branch so the url found here survives a restart.
		save();
	}

	public synchronized void addDownload(Download mDownload) {
		// A second add with the same mRecordId is ignored, so each video is listed once.
		if (find(mDownload) != null) {
			return;
		}
		mDownloads.add(mDownload);
		if (mDownload.mStatus != Download.FINISH) {
			mDownloadUnFinishs.add(mDownload);
		}
		// The thumbnail is written only if the course image is already in the image cache;
		// checkDownloadPic tries again once it has loaded.
		savePic(mDownload);
		save();
	}

	// "downlaod_start": shows what is already on disk
	public synchronized void startDownload(Download mDownload) {
		Download d = find(mDownload);
		if (d != null) {
			// Taken from the file on disk, so a resumed download shows the bytes from earlier
			// runs.
			d.mFinishSize = new File(d.mPath).length();
			d.mSize = mDownload.mSize;
		}
	}

	// "downlaod_updata": finishsize bytes done, pertime ms since the last update
	public synchronized void updataDownload(Download mDownload, long finishsize, long pertime) {
		Download d = find(mDownload);
		if (d != null) {
			// Bytes per second from the growth since the last update. Example: 512000 more bytes
			// over 500 ms gives 1024000. pertime 0 gives 0 instead of a division by zero.
			d.mSpeed = pertime > 0 ? (finishsize - d.mFinishSize) * 1000 / pertime : 0;
			d.mFinishSize = finishsize;
		}
	}

	public synchronized void finishDownload(Download mDownload) {
		Download d = find(mDownload);
		if (d != null) {
			// Frees the slot; a later initDownloadTask fills it.
			mTasks.remove(d.mRecordId);
			d.mStatus = Download.FINISH;
			// The bar shows complete whatever the thread's last count was.
			d.mFinishSize = d.mSize;
			mDownloadUnFinishs.remove(d);
			save();
		}
	}

	// 下载失败: 暂停, 点击可重试 (a late failure of a thread that raced a finished one changes nothing)
	public synchronized void fialDownload(Download mDownload) {
		Download d = find(mDownload);
		if (d != null && d.mStatus != Download.FINISH) {
			// stop frees the slot and drops any pending play-info wait before the status changes.
			stop(d);
			d.mStatus = Download.PAUSE;
			save();
		}
	}

	public synchronized void setStart(Download mDownload) {
		Download d = find(mDownload);
		// Only a paused item is set back to START; the thread itself is started by a later
		// initDownloadTask.
		if (d != null && d.mStatus == Download.PAUSE) {
			d.mStatus = Download.START;
			save();
		}
	}

	public synchronized void setPause(Download mDownload) {
		Download d = find(mDownload);
		if (d != null && d.mStatus == Download.START) {
			stop(d);
			d.mStatus = Download.PAUSE;
			save();
		}
	}

	public synchronized void startAll() {
		// Only the status changes here; initDownloadTask starts the threads, up to MAX_TASK.
		for (Download d : mDownloadUnFinishs) {
			d.mStatus = Download.START;
		}
		save();
	}

	public synchronized void pauseAll() {
		for (Download d : mDownloadUnFinishs) {
			// Also reached from initDownloadTask on mobile data when downloading over it is off.
			stop(d);
			d.mStatus = Download.PAUSE;
		}
		save();
	}

	// cancels the running thread or the pending play-info request
	private void stop(Download d) {
		// Removing the thread first means the item no longer counts toward MAX_TASK.
		DownloadTaskThread thread = mTasks.remove(d.mRecordId);
		if (thread != null) {
			thread.calclecall();
		}
		mPlayInfoWaits.remove(d.mRecordId);
	}

	public synchronized void setSelect(Download mDownload) {
		Download d = find(mDownload);
		if (d != null) {
			// Toggles the flag; doDelete and checkSelect act on it.
			d.isSelect = !d.isSelect;
		}
	}

	public synchronized void setSelectAll() {
		for (Download d : mDownloads) {
			d.isSelect = true;
		}
	}

	public synchronized void setSelectCleanAll() {
		for (Download d : mDownloads) {
			d.isSelect = false;
		}
	}

	public synchronized boolean checkSelect() {
		for (Download d : mDownloads) {
			if (d.isSelect) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Removes the selected downloads with their video files and thumbnails.
	 */
	public synchronized void doDelete() {
		// An Iterator so items can be removed from mDownloads during the walk.
		Iterator<Download> it = mDownloads.iterator();
		while (it.hasNext()) {
			Download d = it.next();
			if (d.isSelect) {
				stop(d);
				it.remove();
				mDownloadUnFinishs.remove(d);
				// The video file and its thumbnail go; a failed delete is not reported.
				new File(d.mPath).delete();
				new File(picPath(d.mImg)).delete();
			}
		}
		save();
	}

	/**
	 * Whether a video of the course is already in the download list.
	 */
	public synchronized boolean checkCourse(CourseVideo mCourseVideo) {
		for (Download d : mDownloads) {
			// Example: 7,34,56 has the course id 34 at index 1.
			String[] ids = d.mRecordId.split(",");
			if (ids.length > 1 && ids[1].equals(mCourseVideo.mCourseId)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Called when the image of key has been loaded: saves it as the thumbnail of the downloads
	 * that show it. True when a thumbnail was saved, so the list needs a redraw.
	 */
	public synchronized boolean checkDownloadPic(String key) {
		boolean saved = false;
		for (Download d : mDownloads) {
			// Several downloads of one course share an image, so every match is tried.
			if (d.mImg.equals(key)) {
				// |= keeps calling savePic for every match, where || would stop after the first
				// success.
				saved |= savePic(d);
			}
		}
		return saved;
	}

	// thumbnail: the course image from the image cache, as Download/<mImg>.jpg
	private boolean savePic(Download d) {
		// Nothing to do without an image key or when the thumbnail already exists.
		if (d.mImg.length() == 0 || new File(picPath(d.mImg)).exists()) {
			return false;
		}
		Bitmap bitmap = CacheManager.getSdcardCache(d.mImg);
		return bitmap != null
				&& CacheManager.saveBitmapFile(bitmap, picPath(d.mImg), Bitmap.CompressFormat.JPEG);
	}

	private static String picPath(String img) {
		// The key is the file name as it stands, e.g. key abc gives Download/abc.jpg.
		return CacheManager.getDownloadPath() + "/" + img + ".jpg";
	}

	private Download find(Download mDownload) {
		for (Download d : mDownloads) {
			// Matched by mRecordId, so a parcelled copy maps to the listed object.
			if (d.mRecordId.equals(mDownload.mRecordId)) {
				return d;
			}
		}
		return null;
	}

	private static File listFile() {
		return new File(CacheManager.getDownloadPath(), "downloads.json");
	}

	/**
	 * The whole list is rewritten each time; mFinishSize, mSpeed and isSelect are not stored.
	 */
	private void save() {
		JSONArray list = new JSONArray();
		FileOutputStream out = null;
		try {
			for (Download d : mDownloads) {
				list.put(new JSONObject().put("name", d.mName).put("path", d.mPath)
						.put("url", d.mUrl).put("img", d.mImg).put("size", d.mSize)
						.put("record", d.mRecordId).put("status", d.mStatus));
			}
			// Overwrites downloads.json; an IOException is only logged.
			out = new FileOutputStream(listFile());
			out.write(list.toString().getBytes("UTF-8"));
		} catch (JSONException | IOException e) {
			e.printStackTrace();
		} finally {
			IOUtil.closeAll(out);
		}
	}

	private void load() {
		File file = listFile();
		if (!file.exists()) {
			return;
		}
		try {
			JSONArray list = new JSONArray(new String(readAll(file), "UTF-8"));
			for (int i = 0; i < list.length(); i++) {
				JSONObject jo = list.getJSONObject(i);
				// The fourth argument is 0, as PlayPresenter.doDownload also passes; progress is
				// taken from the file below.
				Download d = new Download(jo.getString("name"), jo.getString("path"),
						jo.getString("url"), 0, jo.getLong("size"), jo.getString("record"),
						jo.getInt("status"), jo.getString("img"));
				// A FINISH item shows its full size without touching the disk; the others resume
				// from the bytes already written.
				d.mFinishSize = d.mStatus == Download.FINISH ? d.mSize : new File(d.mPath).length();
				mDownloads.add(d);
				if (d.mStatus != Download.FINISH) {
					mDownloadUnFinishs.add(d);
				}
			}
		} catch (JSONException | IOException e) {
			// Items read before a parse error stay in the lists.
			e.printStackTrace();
		}
	}

	private static byte[] readAll(File file) throws IOException {
		byte[] data = new byte[(int) file.length()];
		FileInputStream in = new FileInputStream(file);
		try {
			int n = 0;
			// One read may return fewer bytes than asked, so it loops until the array is full or
			// the stream ends.
			while (n < data.length) {
				int r = in.read(data, n, data.length - n);
				if (r < 0) {
					break;
				}
				n += r;
			}
		} finally {
			IOUtil.closeAll(in);
		}
		return data;
	}

	/**
	 * Response body that reports how much of it has been read.
	 */
	private static class ProgressResponseBody extends ResponseBody {
		private final ResponseBody body;
		private final ProgressResponseListener listener;
		/**
		 * Built on the first source call and reused, so one set of counters covers the whole body.
		 */
		private BufferedSource source;

		ProgressResponseBody(ResponseBody body, ProgressResponseListener listener) {
			this.body = body;
			this.listener = listener;
		}

		@Override
		public MediaType contentType() {
			return body.contentType();
		}

		@Override
		public long contentLength() {
			return body.contentLength();
		}

		@Override
		public BufferedSource source() {
			if (source == null) {
				// Created lazily and kept: the body is read through this one source.
				source = Okio.buffer(new ForwardingSource(body.source()) {
					long totalRead = 0;
					boolean done = false;

					@Override
					public long read(Buffer sink, long byteCount) throws IOException {
						// super.read returns -1 once the body is exhausted.
						long read = super.read(sink, byteCount);
						if (read != -1) {
							totalRead += read;
							// contentLength is -1 when the server sent no length.
							listener.onProgressResponse(body.contentLength(), totalRead, false);
						} else if (!done) {
							// the end is reported once
							done = true;
							listener.onProgressResponse(body.contentLength(), totalRead, true);
						}
						return read;
					}
				});
			}
			return source;
		}
	}
}
