/*
 * Loads a bitmap for key, reading the SD-card cache first and downloading from mUrl only on a
 * miss. It then stores the bitmap in the CacheManager instance cache and signals the Handler. The
 * connectivity check runs before the cache lookup, so even a cached image is reported as
 * NO_NET_WORK when offline. The success message carries mImageView, not the bitmap, so msg.obj is
 * null unless setmImageView was called before run.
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

public class ImageCacheNetTask extends NetTask {
	public ImageView mImageView = null;
	public int size;
	public String key;
	public ImageCacheNetTask(String url, Handler mHandler, int successEvent,
			int failEvent, Context mContext,String key,int size) {
		super(url, mHandler, successEvent, failEvent, mContext);
		this.size = size;
		this.key = key;
	}
	
	@Override
	public void run() {
		if (NetUtils.checkNetWorkState(InterskyApplication.mApp)==true) {
			Bitmap bMap = CacheManager.getSdcardCache(key);
			if(bMap == null){
				// A positive size passes the download through AppUtils.centerSquareScaleBitmap
				// with that size. Zero or negative keeps the bitmap as downloaded.
				if(size>0){
					bMap = AppUtils.centerSquareScaleBitmap(NetUtils.getInstance().getBmap(mUrl), size);
				}else{
					bMap = NetUtils.getInstance().getBmap(mUrl);
				}
				// Only a cache miss reaches this write, and it runs even when the download
				// returned null.
				CacheManager.saveSdcardCache(bMap, key);
			}
			if(bMap != null){
				if (mHandler!=null) {
					// The instance cache is filled only when a Handler exists, because this call
					// sits inside the handler check.
					CacheManager.getInstance(mContext).saveBitmap(key, bMap);
					Message msg = new Message();
					msg.what = successEvent;
					msg.obj = mImageView;
					mHandler.sendMessage(msg);
				}
			}else{
				if (mHandler!=null) {
					Message msg = new Message();
					msg.what = failEvent;
					mHandler.sendMessage(msg);
				}
			}
		}else{
			if (mHandler!=null) {
				Message msg = new Message();
				msg.what = NetUtils.NO_NET_WORK;
				// The offline text here is a fixed literal, not the string resource that the POST
				// tasks use.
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
