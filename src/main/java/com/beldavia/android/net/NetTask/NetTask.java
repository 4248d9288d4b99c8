/*
 * Base Runnable for the network tasks. It holds the URL, the target Handler, the two event codes
 * and a Context, and its own run performs a GET through NetUtils and reports back with Handler
 * messages. Subclasses override run with their own request and parsing but keep the same message
 * convention: what is the event code and obj is the payload. onStop cancels mCall, which only this
 * GET path assigns, so for subclasses that replace run it does nothing.
 */
package com.beldavia.android.net.NetTask;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.beldavia.R;
import com.beldavia.android.net.NetUtils;
import com.beldavia.android.view.InterskyApplication;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

public class NetTask implements Runnable {
	public String mUrl;
	public Handler mHandler;
	/**
	 * Assigned only by the GET in run. Calling onStop before run does nothing because this is
	 * still null.
	 */
	public Call mCall;
	public int successEvent;
	public int failEvent;
	public Context mContext;
	/**
	 * recordid and lineid are never read by run; several subclass constructors assign recordid.
	 */
	public String recordid = "";
	public int lineid = 0;

	public NetTask(String url, Handler mHandler, int successEvent,
			int failEvent, Context mContext) {
		this.mUrl = url;
		this.mHandler = mHandler;
		this.successEvent = successEvent;
		this.failEvent = failEvent;
		this.mContext = mContext;
	}

	@Override
	public void run() {
		if (NetUtils.checkNetWorkState(InterskyApplication.mApp) == true) {
			// The Call is stored in the field before getUrl(mCall) so that onStop can cancel it
			// while the request is in progress.
			mCall = NetUtils.getInstance().get(mUrl);
			String result = NetUtils.getInstance().getUrl(mCall);
			if (result == null) {
				if (mHandler != null) {
					mHandler.sendEmptyMessage(failEvent);
				}
				return;
			}
			try {
				JSONObject mobj = new JSONObject(result);
				// Only "message" is examined here, never "status", so {"status":500,"message":"x"}
				// is still reported as successEvent.
				if (mobj.has("message") == true) {
					// When "message" equals this exact text, a broadcast is sent and the handler
					// receives failEvent with the reply.
					if(mobj.get("message").equals("not logined!!!") == true){
						Intent intent = new Intent();
						mContext.sendBroadcast(intent);
						if (mHandler != null) {
							Message msg = new Message();
							msg.what = failEvent;
							msg.obj = result;
							mHandler.sendMessage(msg);
						}
						return;
					}else{
						if (mHandler != null) {
							Message msg = new Message();
							msg.what = successEvent;
							msg.obj = result;
							mHandler.sendMessage(msg);
						}
						return;
					}
				} else {
					if (mHandler != null) {
						Message msg = new Message();
						msg.what = successEvent;
						msg.obj = result;
						mHandler.sendMessage(msg);
					}
					return;
				}
			} catch (JSONException e) {
				// Non-JSON replies are delivered as successEvent, so plain-text GET responses
				// still reach the handler with the text in msg.obj.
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
				mHandler.sendMessage(msg);
			}
			return;
		}

	}
	
	/**
	 * Has no effect when run has not started yet or when a subclass's run never assigns mCall.
	 */
	public void onStop(){
		if (mCall != null) {
			mCall.cancel();
		}
	}
}
