/*
 * Runs a form POST through NetUtils on the thread that executes this Runnable, then reports to the
 * caller's Handler with what set to successEvent, failEvent or NetUtils.NO_NET_WORK. Unlike
 * PostNetTask, only the reply's "status" field can mark failure, and the raw reply string travels
 * in msg.obj.
 */
package com.beldavia.android.net.NetTask;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.beldavia.R;
import com.beldavia.android.net.NetUtils;
import com.beldavia.android.view.InterskyApplication;

import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class AliPostNetTask extends NetTask {

	/**
	 * Request body passed unchanged to NetUtils.post; this class never reads it.
	 */
	private RequestBody formBody;

	public AliPostNetTask(String url, Handler mHandler, int successEvent,
			int failEvent, Context mContext, RequestBody formBody,
			String recordid) {
		super(url, mHandler, successEvent, failEvent, mContext);
		this.formBody = formBody;
		// Stored in the inherited NetTask field; run never reads it.
		this.recordid = recordid;
	}

	@Override
	public void run() {
		if (NetUtils.checkNetWorkState(InterskyApplication.mApp) == true) {
			String result = NetUtils.getInstance().post(mUrl, formBody);
			// A null reply is sent as an empty failEvent message, so msg.obj is null here.
			if(result == null){
				if (mHandler != null) {
					mHandler.sendEmptyMessage(failEvent);
				}
				return;
			}
			try {
				JSONObject mobj = new JSONObject(result);
				// For example {"status":500} goes to failEvent, while {"status":200} and
				// {"code":1} both end up as successEvent.
				if (mobj.has("status") == true) {
					if(mobj.getInt("status") != 200){
						if (mHandler != null) {
							Message msg = new Message();
							msg.what = failEvent;
							msg.obj = result;
							mHandler.sendMessage(msg);
						}
						return;
					}
				} else {
					Message msg = new Message();
					msg.what = successEvent;
					msg.obj = result;
					mHandler.sendMessage(msg);
					return;
				}
				if (mHandler != null) {
					Message msg = new Message();
					msg.what = successEvent;
					msg.obj = result;
					mHandler.sendMessage(msg);
				}
			} catch (JSONException e) {
				// A reply that is not a JSON object is still delivered as successEvent, with the
				// raw text in msg.obj.
				e.printStackTrace();
				if (mHandler != null) {
					Message msg = new Message();
					msg.what = successEvent;
					msg.obj = result;
					mHandler.sendMessage(msg);
				}
			}
		} else {
			if (mHandler != null) {
				Message msg = new Message();
				msg.what = NetUtils.NO_NET_WORK;
				msg.obj = mContext.getString(R.string.keyword_networkwrong);
				// Offline, NO_NET_WORK is sent instead of successEvent or failEvent, so handlers
				// must handle it themselves.
				mHandler.sendMessage(msg);
			}
			return;
		}
	}
}
