/*
 * Decodes an image file into a square bitmap on a worker thread. It stores the bitmap in the
 * shared memory cache, then posts the caller's event code to the handler with the target
 * ImageView. The handler can then fetch the bitmap from the cache using the same key.
 */
package com.beldavia.android.thread;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import com.beldavia.android.cache.CacheManager;
import com.beldavia.android.utils.AppUtils;
import com.beldavia.android.view.InterskyApplication;

import java.io.File;

/**
 * Desctiption:解析bitmap 返回事件
 */

public class BitmapThread extends Thread {
    boolean origen = true;

    Handler mHandler;
    File mFile;
    int size;
    ImageView mImageView;
    int event;

    /**
     * event is the message code posted on success, and the ImageView is passed back as obj so the
     * handler knows which view to fill.
     */
    public BitmapThread(Handler handler, File file, int size, ImageView mImageView, int event) {
        this.mHandler = handler;
        this.mFile = file;
        this.size = size;
        this.mImageView = mImageView;
        this.event = event;
    }

    @Override
    public void run() {
        // The file is decoded at roughly size × size, then center-cropped to a size-sided square.
        Bitmap image = AppUtils.centerSquareScaleBitmap(AppUtils.decodeBitmap2(mFile.getPath(), size, size), size);
        if (image != null) {
            // The cache key is the file name alone when size is 0, otherwise the name with the
            // size appended, for example "a.png" at 120 gives "a.png120".
            if (size == 0) {
                CacheManager.getInstance(InterskyApplication.mApp).mMemoryCache.put(mFile.getName(), image);
            } else {
                CacheManager.getInstance(InterskyApplication.mApp).mMemoryCache.put(mFile.getName() + String.valueOf(size), image);
            }
            // No message is posted when decoding yields null, so the handler gets nothing for a
            // failed image.
            Message msg = new Message();
            msg.what = event;
            msg.obj = mImageView;
            mHandler.sendMessage(msg);
        }
    }
}
