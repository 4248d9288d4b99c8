/*
 * String-body counterpart of ItemPostNetTask. The prebuilt text goes through NetUtils.post2, and
 * the same NetObject pairing the caller's item with the raw reply is sent to the Handler. Success
 * needs no "message" key, or "message" without "status", or "status" equal to 200. Anything else
 * parseable fails, and so does text that is not JSON.
 */
package com.beldavia.android.net.NetTask;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.beldavia.R;
import com.beldavia.android.model.NetObject;
import com.beldavia.android.net.NetUtils;
import com.beldavia.android.view.InterskyApplication;

import org.json.JSONException;
import org.json.JSONObject;

public class ItemPostNetTask2 extends NetTask {
	/**
	 * Body text handed unchanged to NetUtils.post2; any encoding or content type is decided there.
	 */
	private String formBody;
	private NetObject item;
	public ItemPostNetTask2(String url, Handler mHandler, int successEvent,
			int failEvent, Context mContext, String formBody, String recordid, Object item) {
		super(url, mHandler, successEvent, failEvent, mContext);
		this.formBody = formBody;
		this.recordid = recordid;
		this.item = new NetObject();
		this.item.item = item;
	}
	

	@Override
	public void run() {
		if (NetUtils.checkNetWorkState(InterskyApplication.mApp) == true) {
			// The reply is stored in the NetObject before any check, so every message that carries
			// item also carries the raw reply.
			item.result = NetUtils.getInstance().post2(mUrl, formBody);
			if(item.result == null){
				if (mHandler != null) {
					mHandler.sendEmptyMessage(failEvent);
				}
				return;
			}
			try {
				JSONObject mobj = new JSONObject(item.result);
				// For example {"message":"x","status":500} fails, while {"message":"x"} or
				// {"ok":true} succeed.
				if (mobj.has("message") == true) {
					if (mobj.has("status") == true) {
						if(mobj.getInt("status") == 200){
							if (mHandler != null) {
								Message msg = new Message();
								msg.what = successEvent;
								msg.obj = item;
								mHandler.sendMessage(msg);
							}
						}else{
							if (mHandler != null) {
								Message msg = new Message();
								msg.what = failEvent;
								msg.obj = item;
								mHandler.sendMessage(msg);
							}
						}
					}else{
						if (mHandler != null) {
							Message msg = new Message();
							msg.what = successEvent;
							msg.obj = item;
							mHandler.sendMessage(msg);
						}
						return;
					}
				} else {
					if (mHandler != null) {
						Message msg = new Message();
						msg.what = successEvent;
						msg.obj = item;
						mHandler.sendMessage(msg);
					}
				}
			} catch (JSONException e) {
				// Parse failures go to failEvent with item attached, and item.result still holds
				// the raw text.
				e.printStackTrace();
				if (mHandler != null) {
					Message msg = new Message();
					msg.what = failEvent;
					msg.obj = item;
					mHandler.sendMessage(msg);
				}
			}
		} else {
			if (mHandler != null) {
				Message msg = new Message();
				msg.what = NetUtils.NO_NET_WORK;
				// Offline, the localized error string replaces the NetObject as msg.obj.
				msg.obj = mContext.getString(R.string.keyword_networkwrong);
				mHandler.sendMessage(msg);
			}
			return;
		}
	}

}
