/*
 * Same flow as ImageCacheNetTask except that the SD-card cache is never read. Every run downloads
 * from mUrl (scaled when size is positive) and writes the result to the SD-card cache under key. A
 * non-null bitmap is then put in the instance cache and reported as successEvent with mImageView.
 * A null bitmap yields failEvent with no obj.
 */
package com.beldavia.android.net.NetTask;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import com.beldavia.android.cache.CacheManager;
import com.beldavia.android.net.NetUtils;
import com.beldavia.android.utils.AppUtils;
import com.beldavia.android.view.InterskyApplication;

public class ImageNetTask extends NetTask {
	public ImageView mImageView = null;
	public int size;
	public String key;

	public ImageNetTask(String url, Handler mHandler, int successEvent,
			int failEvent, Context mContext, String key, int size) {
		super(url, mHandler, successEvent, failEvent, mContext);
		this.size = size;
		this.key = key;
	}

	@Override
	public void run() {
		if (NetUtils.checkNetWorkState(InterskyApplication.mApp) == true) {
			Bitmap bMap;
			if (size > 0) {
				bMap = AppUtils.centerSquareScaleBitmap(NetUtils.getInstance()
						.getBmap(mUrl), size);
			} else {
				bMap = NetUtils.getInstance().getBmap(mUrl);
			}

			// This write comes before the null check, so a failed download is also passed to
			// saveSdcardCache.
			CacheManager.saveSdcardCache(bMap, key);
			if (bMap != null) {
				if (mHandler != null) {
					// As in ImageCacheNetTask, the instance cache is updated only when a Handler
					// exists.
					CacheManager.getInstance(mContext).saveBitmap(key, bMap);
					Message msg = new Message();
					msg.what = successEvent;
					msg.obj = mImageView;
					mHandler.sendMessage(msg);
				}
			} else {
				if (mHandler != null) {
					Message msg = new Message();
					msg.what = failEvent;
					mHandler.sendMessage(msg);
				}
			}
		} else {
			if (mHandler != null) {
				Message msg = new Message();
				msg.what = NetUtils.NO_NET_WORK;
				msg.obj = "网络连接错误";
				mHandler.sendMessage(msg);
			}
		}
	}

	public ImageView getmImageView() {
		return mImageView;
	}

	public void setmImageView(ImageView mImageView) {
		this.mImageView = mImageView;
	}
}
