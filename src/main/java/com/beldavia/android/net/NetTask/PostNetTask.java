/*
 * Posts an OkHttp RequestBody through NetUtils.post and passes the raw reply string to the Handler
 * as msg.obj. A reply is a failure only when it is JSON with both a "message" key and a "status"
 * other than 200, or when it cannot be parsed as JSON. A null reply gives an empty failEvent
 * message.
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

public class PostNetTask extends NetTask{
	private RequestBody formBody;
	public PostNetTask(String url, Handler mHandler, int successEvent,
			int failEvent,Context mContext,RequestBody formBody,String recordid) {
		super(url, mHandler, successEvent, failEvent,mContext);
		this.formBody = formBody;
		// Kept in the inherited NetTask field; run does not use it.
		this.recordid = recordid;
	}

	@Override
	public void run() {
		if (NetUtils.checkNetWorkState(InterskyApplication.mApp) == true) {
			String result = NetUtils.getInstance().post(mUrl, formBody);
			// A null from post goes through sendEmptyMessage, so msg.obj is null and handlers
			// cannot rely on getting a reply string.
			if(result == null){
				if (mHandler != null) {
					mHandler.sendEmptyMessage(failEvent);
				}
				return;
			}
			try {
				JSONObject mobj = new JSONObject(result);
				// For example {"message":"x","status":200} succeeds and
				// {"message":"x","status":401} fails. {"status":401} without "message" succeeds,
				// because status is only checked inside this branch.
				if (mobj.has("message") == true) {
					if (mobj.has("status") == true) {
						if(mobj.getInt("status") == 200){
							if (mHandler != null) {
								Message msg = new Message();
								msg.what = successEvent;
								msg.obj = result;
								mHandler.sendMessage(msg);
							}
						}else{
							if (mHandler != null) {
								Message msg = new Message();
								msg.what = failEvent;
								msg.obj = result;
								mHandler.sendMessage(msg);
							}
						}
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
				}
			} catch (JSONException e) {
				// Parse errors go to failEvent here, whereas NetTask's GET reports the same case
				// as success.
				e.printStackTrace();
				if (mHandler != null) {
					Message msg = new Message();
					msg.what = failEvent;
					msg.obj = result;
					mHandler.sendMessage(msg);
				}
			}
		} else {
			if (mHandler != null) {
				Message msg = new Message();
				msg.what = NetUtils.NO_NET_WORK;
				msg.obj = mContext.getString(R.string.keyword_networkwrong);
				// Offline, handlers get NO_NET_WORK rather than failEvent.
				mHandler.sendMessage(msg);
			}
			return;
		}
	}
	
}
