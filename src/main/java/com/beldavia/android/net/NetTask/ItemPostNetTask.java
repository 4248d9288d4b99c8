/*
 * Posts an OkHttp RequestBody through NetUtils.post and reports the outcome to the Handler. The
 * caller's item and the raw reply are wrapped in one NetObject, so the receiver can match each
 * reply to its item. Success and failure follow the same message/status rule as PostNetTask. A
 * null reply and lost connectivity are the two cases whose messages do not carry the NetObject.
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

public class ItemPostNetTask extends NetTask {
	private RequestBody formBody;
	/**
	 * Created in the constructor with item set; each run overwrites result, so running the same
	 * task twice keeps only the latest reply.
	 */
	private NetObject item;
	public ItemPostNetTask(String url, Handler mHandler, int successEvent,
			int failEvent, Context mContext, RequestBody formBody, String recordid, Object item) {
		super(url, mHandler, successEvent, failEvent, mContext);
		this.formBody = formBody;
		this.recordid = recordid;
		this.item = new NetObject();
		this.item.item = item;
	}
	

	@Override
	public void run() {
		if (NetUtils.checkNetWorkState(InterskyApplication.mApp) == true) {
			item.result = NetUtils.getInstance().post(mUrl, formBody);
			// A null reply produces an empty failEvent message, so the receiver gets no NetObject
			// and cannot identify the item.
			if(item.result == null){
				if (mHandler != null) {
					mHandler.sendEmptyMessage(failEvent);
				}
				return;
			}
			try {
				JSONObject mobj = new JSONObject(item.result);
				// For example {"message":"ok","status":200} succeeds and
				// {"message":"ok","status":403} fails. {"status":403} without "message" succeeds,
				// because status is only checked inside this branch.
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
				// A non-JSON reply counts as failure, but the raw text stays in item.result for
				// the receiver.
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
				// Offline, msg.obj is the localized error string instead of the NetObject.
				msg.obj = mContext.getString(R.string.keyword_networkwrong);
				mHandler.sendMessage(msg);
			}
			return;
		}
	}

}
