/*
 * Posts a form body and gives the caller's Handler a NetObject that pairs the caller-supplied item
 * with the raw reply, so the receiver can tell which item a reply belongs to. A reply succeeds
 * when it has no "message" key, or has "message" but no "status", or has "status" equal to 200. A
 * "message" with any other status, or a reply that is not JSON, goes to failEvent.
 */
package com.beldavia.android.net.NetTask;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.beldavia.R;
import com.beldavia.android.model.NetObject;
import com.beldavia.android.net.NetUtils;
import com.beldavia.android.view.InterskyApplication;

import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class DowloadPostNetTask extends NetTask {
	private RequestBody formBody;
	/**
	 * One NetObject per task. The constructor sets item, run fills result, and this same object is
	 * the msg.obj of every message except the null-reply and offline ones.
	 */
	private NetObject item = new NetObject();
	public DowloadPostNetTask(String url, Handler mHandler, int successEvent,
			int failEvent, Context mContext, RequestBody formBody, Object item) {
		super(url, mHandler, successEvent, failEvent, mContext);
		this.formBody = formBody;
		this.item.item = item;
	}

	@Override
	public void run() {
		if (NetUtils.checkNetWorkState(InterskyApplication.mApp) == true) {
			item.result = "";
			item.result = NetUtils.getInstance().post(mUrl, formBody);
			String result = item.result;
			// A null reply sends an empty failEvent message without the NetObject, so the receiver
			// can't tell which item failed.
			if(result == null){
				if (mHandler != null) {
					mHandler.sendEmptyMessage(failEvent);
				}
				return;
			}
			try {
				JSONObject mobj = new JSONObject(result);
				// For example {"message":"ok","status":404} fails, while {"message":"ok"} and
				// {"data":1} succeed.
				if (mobj.has("message") == true) {
					if (mobj.has("status") == true) {
						if (mobj.getInt("status") == 200) {
							if (mHandler != null) {
								Message msg = new Message();
								msg.what = successEvent;
								msg.obj = item;
								mHandler.sendMessage(msg);
							}
						} else {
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
				// Unparseable replies are failures, and the raw text stays available in
				// item.result.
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
				// Offline, msg.obj carries the localized network-error string rather than the
				// NetObject.
				msg.obj = mContext.getString(R.string.keyword_networkwrong);
				mHandler.sendMessage(msg);
			}
			return;
		}
	}

}
