/*
 * Downloads one file for a Download record on its own thread and can resume from bytes already on
 * disk. Each run checks free space, requests the remaining range and appends the body to the file.
 * Progress and completion come from a listener attached to the HTTP client. Start, progress,
 * finish and fail are reported as application-wide broadcasts whose "item" extra is the record.
 * calclecall may be invoked from another thread to stop a pending or running request.
 */
package com.beldavia.android.thread;

import android.content.Intent;
import android.util.Log;

import com.beldavia.android.cache.CacheManager;
import com.beldavia.android.manager.DownloadManager;
import com.beldavia.android.model.Download;
import com.beldavia.android.net.ProgressResponseListener;
import com.beldavia.android.utils.AppUtils;
import com.beldavia.android.utils.IOUtil;
import com.beldavia.android.view.InterskyApplication;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Description:下载线程
 */

public class DownloadTaskThread extends Thread {
    /**
     * A fresh id from AppUtils.getguid is assigned per instance, and it is exposed through the
     * getter and setter.
     */
    private String mRecordid;
    private OkHttpClient mOkHttpClient;
    /**
     * The time of the last progress broadcast, starting at 0, so the first eligible progress
     * callback passes the one-second check at once.
     */
    private long updateTime = 0;
    private Call mCall;
    private RandomAccessFile randomAccessFile = null;
    private Download mDownload;
    /**
     * Volatile because calclecall sets it from another thread while run reads it.
     */
    private volatile boolean isRemove = false;
    /**
     * The byte count already on disk when the request was made; bytesRead from the listener counts
     * only this response, so the two are added.
     */
    private long startPos = 0;

    public DownloadTaskThread(Download mDownload) {
        mRecordid = AppUtils.getguid();
        this.mDownload = mDownload;
    }

    @Override
    public void run() {
        try {
            // If the space check fails the thread ends with no broadcast at all, so listeners hear
            // nothing about this download.
            if (!CacheManager.checkDownload((mDownload.mSize))) { //检验空间是否足够
                return;
            }
            long downloadLength = 0;
            long contentLength = mDownload.mSize;
            File file = new File(mDownload.mPath);
            // A partial file sets the resume offset: with 4000 bytes present and mSize 10000, the
            // call is built with 4000 and 10000.
            if (file.exists()) {
                downloadLength = file.length();
            }
            startPos = downloadLength;
            // The client is built around progressResponseListener, so progress and finish
            // broadcasts come from reading the response body, not from the copy loop below.
            mOkHttpClient = DownloadManager.getOkClient(progressResponseListener);
            mCall = DownloadManager.getInstance().newCall(mOkHttpClient, mDownload.mUrl, downloadLength, contentLength);
            Intent mIntent = new Intent();
            mIntent.putExtra("item", mDownload);
            mIntent.setAction("downlaod_start");
            // The start broadcast goes out before the removal check, so a task removed at this
            // point still announces its start.
            InterskyApplication.mApp.sendBroadcast(mIntent);
            // Catches a calclecall that ran before mCall was assigned, when it could only set the
            // flag; a later call instead cancels mCall and makes execute or read throw.
            if (isRemove) {
                return;
            }
            Response response = mCall.execute();
            InputStream is = null;
            FileOutputStream fileOutputStream = null;
            if (response.isSuccessful()) {
                try {
                    ResponseBody body = response.body();
                    is = body.byteStream();
                    // Opened in append mode so the new bytes land after the partial data already
                    // in the file.
                    fileOutputStream = new FileOutputStream(file, true);
                    byte[] buffer = new byte[2048];//缓冲数组2kB
                    int len;
                    while ((len = is.read(buffer)) != -1) {
                        fileOutputStream.write(buffer, 0, len);
                        downloadLength += len;
                    }
                    // No finish broadcast is sent here; completion is reported by the listener
                    // when it signals done.
                    fileOutputStream.flush();
                } finally {
                    // Runs on both normal completion and a cancel-triggered exception, so the
                    // stream and file are closed either way.
                    IOUtil.closeAll(is, fileOutputStream);
                }
            } else {
                // Closing the unsuccessful response releases its connection before the failure is
                // announced.
                response.close();
                sendFail();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            sendFail();
        } catch (IOException e) {
            e.printStackTrace();
            // a cancelled call was paused or deleted by the manager, which has set its state
            if (!mCall.isCanceled()) {
                sendFail();
            }
        }

    }

    // "downlaod_fail": a non-success response, or an error while fetching or writing the file
    private void sendFail() {
        Intent mfIntent = new Intent();
        mfIntent.putExtra("item", mDownload);
        mfIntent.setAction("downlaod_fail");
        InterskyApplication.mApp.sendBroadcast(mfIntent);
    }

    private ProgressResponseListener progressResponseListener = new ProgressResponseListener() {
        @Override
        public void onProgressResponse(long contentLength, long bytesRead, boolean done) {
            if (contentLength != -1) {
                // Logs a whole percentage when the length is known, for example 2500 of 10000
                // bytes logs "25% done".
                Log.e("TAG", (100 * bytesRead) / contentLength + "% done");
            }
            Log.e("TAG", "================================");
            // Progress is sent at most once per second and only while bytes are arriving and the
            // body is not done. A callback arriving 600 ms after the last broadcast is skipped.
            if (!done && bytesRead > 0 && (System.currentTimeMillis() - updateTime) > 1000L) { //当前下载，至少间隔1秒通知一次进度
                Intent mIntent = new Intent();
                mIntent.setAction("downlaod_updata");
                // Reported size is the total on disk, for example 4000 resumed plus 1500 read
                // gives 5500.
                mIntent.putExtra("finishsize", startPos + bytesRead);
                mIntent.putExtra("pertime", System.currentTimeMillis() - updateTime);
                mIntent.putExtra("item", mDownload);
                InterskyApplication.mApp.sendBroadcast(mIntent);
                updateTime = System.currentTimeMillis();
            } else if (done) {
                Intent rIntent = new Intent();
                rIntent.setAction("downlaod_finish");
                rIntent.putExtra("item", mDownload);
                InterskyApplication.mApp.sendBroadcast(rIntent);
            }
        }
    };

    public Download getmDownload() {
        return mDownload;
    }

    public void setmDownload(Download mDownload) {
        this.mDownload = mDownload;
    }

    public String getmRecordid() {
        return mRecordid;
    }

    public void setmRecordid(String mRecordid) {
        this.mRecordid = mRecordid;
    }

    /**
     * Marks the task removed, so run stops before its request if the call does not exist yet.
     * Cancelling makes the pending execute or read throw, which run catches.
     */
    public void calclecall() {
        isRemove = true;
        // The isCanceled check keeps a second removal from cancelling the same call again.
        if (mCall != null && !mCall.isCanceled()) {
            mCall.cancel();
        }
    }
}
