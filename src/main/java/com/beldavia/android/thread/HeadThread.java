/*
 * Adds an image file as a multipart form part to a builder the caller supplies, using the PNG
 * media type. It then hands that builder back to the caller's handler with code 1201. It only
 * prepares the request body, and the caller is expected to build and send the request.
 */
package com.beldavia.android.thread;

import android.os.Handler;
import android.os.Message;

import com.beldavia.android.define.UrlFunDefine;

import java.io.File;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

/**
 * Description：上传头像线程
 */

public class HeadThread extends Thread {
    public Handler mHandler;
    public MultipartBody.Builder builder;
    public File mFile;

    /**
     * The builder is filled in place on this thread, so the caller should not touch it until the
     * message arrives.
     */
    public HeadThread(MultipartBody.Builder builder, Handler mHandler, File mFile) {
        this.mHandler = mHandler;
        this.builder = builder;
        this.mFile = mFile;
    }

    @Override
    public void run() {
        RequestBody fileBody = RequestBody.create(UrlFunDefine.MEDIA_TYPE_PNG, mFile);
        // The form field is named "file_name", and the part's filename is the file's full path,
        // not just its name.
        builder.addFormDataPart("file_name", mFile.getPath(), fileBody);
        Message msg = new Message();
        msg.what = 1201;
        msg.obj = builder;
        mHandler.sendMessage(msg);
    }
}
