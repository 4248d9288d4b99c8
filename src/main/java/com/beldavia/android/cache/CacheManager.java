/*
 * Keeps decoded bitmaps in a memory LruCache sized to an eighth of the heap. It mirrors them as
 * files under APP_PATH/ImageCache and hands out the app's folders, creating them on demand. A
 * loader first tags the ImageView, then shows a memory hit at once or queues a net task that reads
 * the cached file or the url. The caller's handler answers the task's event by calling the loader
 * again, which now finds the bitmap in memory. APP_PATH is set only by the constructor, so the
 * static folder helpers read it after getInstance has run once.
 */
package com.beldavia.android.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.LruCache;
import android.widget.ImageView;

import com.beldavia.android.net.NetTask.ImageCacheNetTask;
import com.beldavia.android.net.NetTask.ImageNetTask;
import com.beldavia.android.net.NetTaskManager;
import com.beldavia.android.thread.BitmapThread;
import com.beldavia.android.utils.AppUtils;
import com.beldavia.android.utils.IOUtil;
import com.beldavia.android.view.InterskyApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Image cache (memory LruCache + image files under APP_PATH/ImageCache) and the app folders:
 * APP_PATH/Download (videos and their thumbnails), APP_PATH/Head, APP_PATH/ImageCache.
 * <p>
 * Image loaders set the ImageView's tag to the key (setBitMapLoacl: to the File) and show a bitmap
 * held in memory at once. Otherwise a task loads it into the cache and sends the caller's event
 * with msg.obj = the ImageView; the caller's handler then calls the same method again with the
 * tag, which finds it in memory.
 */
public class CacheManager {
	// 应用目录: 外部存储的应用目录, 没有时用内部 files 目录
	public static String APP_PATH;
	// 图片加载失败时发送的事件, 各 Handler 均不处理
	private static final int IMAGE_FAIL = -1;
	private static CacheManager mCacheManager;

	/**
	 * Keyed by image key, or by file name plus size for local files. sizeOf counts each value in
	 * KB, so the limit set in the constructor is in KB too.
	 */
	public LruCache<String, Bitmap> mMemoryCache;
	private final Context mContext;

	private CacheManager(Context context) {
		mContext = context;
		File dir = context.getExternalFilesDir(null);
		// Falls back to internal storage when getExternalFilesDir returns null, as it does when
		// external storage is unavailable.
		APP_PATH = (dir != null ? dir : context.getFilesDir()).getPath();
		// 1/8 of the heap, counted in KB
		mMemoryCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// Example: a 200x200 ARGB_8888 bitmap is 160000 bytes, so it counts as 156 units.
				return bitmap.getByteCount() / 1024;
			}
		};
	}

	/**
	 * The running application's cache, whichever context the caller holds (a new application, as
	 * in each Robolectric test, gets a new one; a late caller from an earlier one does not).
	 */
	public synchronized static CacheManager getInstance(Context context) {
		// The context argument is ignored: the cache always holds the application object. A new
		// instance is built whenever that object has changed, compared by reference.
		if (mCacheManager == null || mCacheManager.mContext != InterskyApplication.mApp) {
			mCacheManager = new CacheManager(InterskyApplication.mApp);
		}
		return mCacheManager;
	}

	public static String getDownloadPath() {
		return folder("Download");
	}

	public static String getHeadPath() {
		return folder("Head");
	}

	public static String getImageCachePath() {
		return folder("ImageCache");
	}

	private static String folder(String name) {
		File dir = new File(APP_PATH, name);
		// Called on every lookup so callers can write at once; an existing folder is fine and the
		// result is not checked.
		dir.mkdirs();
		return dir.getPath();
	}

	/**
	 * Whether the download folder has room for size more bytes.
	 */
	public static boolean checkDownload(long size) {
		// Strictly greater: with exactly size bytes free this returns false.
		return new File(getDownloadPath()).getUsableSpace() > size;
	}

	/**
	 * Bytes held in the download folder.
	 */
	public long checkDownloadSize() {
		long size = 0;
		File[] files = new File(getDownloadPath()).listFiles();
		if (files != null) {
			for (File file : files) {
				// Only the top level is counted, which includes the thumbnails and downloads.json
				// kept in the same folder. listFiles returns null for an unreadable folder, which
				// counts as 0.
				size += file.length();
			}
		}
		return size;
	}

	/**
	 * Free bytes where downloads are stored.
	 */
	public long freeSpace(Context context) {
		// context is not used; the answer is the same as in checkDownload.
		return new File(getDownloadPath()).getUsableSpace();
	}

	public static Bitmap getSdcardCache(String key) {
		File file = cacheFile(key);
		// Returns null when there is no file; decodeFile also returns null for data it cannot
		// decode.
		return file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
	}

	public static void saveSdcardCache(Bitmap bitmap, String key) {
		if (bitmap != null) {
			// PNG keeps transparency, and opaque bitmaps go to the smaller JPEG. The file name has
			// no extension; decoding reads the format from the data.
			saveBitmapFile(bitmap, cacheFile(key).getPath(), bitmap.hasAlpha()
					? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG);
		}
	}

	private static File cacheFile(String key) {
		// Slashes become underscores so a key with path parts stays one file directly in
		// ImageCache, e.g. a/b.png becomes a_b.png.
		return new File(getImageCachePath(), key.replace('/', '_'));
	}

	/**
	 * Saves the head image as PNG (it is round, transparent outside).
	 */
	public void saveHead(Bitmap bitmap, String path) {
		saveBitmapFile(bitmap, path, Bitmap.CompressFormat.PNG);
	}

	public static boolean saveBitmapFile(Bitmap bitmap, String path, Bitmap.CompressFormat format) {
		File file = new File(path);
		// The parent folder is created first so a save into a new folder works.
		file.getParentFile().mkdirs();
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			// Quality 90 matters for JPEG only; PNG is lossless and ignores it. compress's own
			// false result is passed on.
			return bitmap.compress(format, 90, out);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			// Runs on success and failure alike, so the stream is never left open.
			IOUtil.closeAll(out);
		}
	}

	public void saveBitmap(String key, Bitmap bitmap) {
		// Null keys or bitmaps are dropped because LruCache.put rejects null.
		if (key != null && bitmap != null) {
			mMemoryCache.put(key, bitmap);
		}
	}

	/**
	 * Shows the image of key (the attachment hash) from memory, or loads it from the sdcard cache
	 * or url; size &gt; 0 crops it to a size x size square.
	 */
	public void getImageNet(ImageView imageView, String key, String url, int event,
			Context context, Handler handler, int size) {
		// The tag is set before anything else so the task's reply can read the key back from the
		// view. A view reused for another key keeps only the newest tag.
		imageView.setTag(key);
		Bitmap bitmap = mMemoryCache.get(key);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		} else {
			loadImage(imageView, key, url, event, context, handler, size);
		}
	}

	/**
	 * As getImageNet, shown as a circle.
	 */
	public void setImageNetRound(String key, ImageView imageView, String url, int event,
			Context context, Handler handler, int size) {
		imageView.setTag(key);
		Bitmap bitmap = mMemoryCache.get(key);
		if (bitmap != null) {
			// The circle is cut from the cached bitmap at every show, so one entry serves both
			// square and round displays of a key.
			imageView.setImageBitmap(AppUtils.getCircleBitmap(bitmap));
		} else {
			loadImage(imageView, key, url, event, context, handler, size);
		}
	}

	// 有本地缓存时读缓存, 否则下载
	private void loadImage(ImageView imageView, String key, String url, int event,
			Context context, Handler handler, int size) {
		// Picks the task: a file already in ImageCache is read by ImageCacheNetTask, otherwise
		// ImageNetTask fetches url. Both get the same key, size and events.
		if (cacheFile(key).exists()) {
			ImageCacheNetTask task = new ImageCacheNetTask(url, handler, event, IMAGE_FAIL,
					context, key, size);
			// The view travels with the task so the success message can hand it back as msg.obj.
			task.mImageView = imageView;
			NetTaskManager.getInstance().addNetTask(task);
		} else {
			ImageNetTask task = new ImageNetTask(url, handler, event, IMAGE_FAIL, context, key, size);
			task.mImageView = imageView;
			NetTaskManager.getInstance().addNetTask(task);
		}
	}

	/**
	 * Shows a local image file. Held in memory under the file name (plus size when size &gt; 0);
	 * otherwise decoded: at once when sync is true (no event is sent), else by a BitmapThread that
	 * sends event.
	 */
	public void setBitMapLoacl(File file, ImageView imageView, int size, Handler handler,
			int event, boolean sync) {
		if (file == null || imageView == null) {
			return;
		}
		// The tag is the File, unlike the String key of the net loaders.
		imageView.setTag(file);
		// Example: video.jpg with size 120 is kept as video.jpg120, so each size of a file has its
		// own entry.
		String key = size == 0 ? file.getName() : file.getName() + size;
		Bitmap bitmap = mMemoryCache.get(key);
		// A missing file with nothing in memory leaves the view as it was.
		if (bitmap == null && file.exists()) {
			if (!sync) {
				// Returns without showing anything; the thread decodes and sends event, and the
				// handler is expected to call this method again.
				new BitmapThread(handler, file, size, imageView, event).start();
				return;
			}
			// With sync the decode and the square crop run on the calling thread before the result
			// is cached.
			bitmap = AppUtils.centerSquareScaleBitmap(AppUtils.decodeBitmap2(file.getPath(), size, size), size);
			saveBitmap(key, bitmap);
		}
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		}
	}
}
