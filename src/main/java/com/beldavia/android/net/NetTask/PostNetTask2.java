/*
 * String-body counterpart of PostNetTask. The prebuilt text goes through NetUtils.post2, the reply
 * is judged by the same message/status rule, and the raw reply string is the msg.obj. A null reply
 * gives an empty failEvent message, and no connectivity gives NO_NET_WORK with the localized error
 * text.
 */
package com.beldavia.android.net.NetTask;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.beldavia.R;
import com.beldavia.android.net.NetUtils;
import com.beldavia.android.view.InterskyApplication;

import org.json.JSONException;
import org.json.JSONObject;

public class PostNetTask2 extends NetTask{
	/**
	 * Raw body text passed unchanged to NetUtils.post2; any encoding or content type is chosen
	 * there.
	 */
	private String formBody;
	public PostNetTask2(String url, Handler mHandler, int successEvent,
			int failEvent,Context mContext,String formBody,String recordid) {
		super(url, mHandler, successEvent, failEvent,mContext);
		this.formBody = formBody;
		this.recordid = recordid;
	}

	@Override
	public void run() {
		if (NetUtils.checkNetWorkState(InterskyApplication.mApp) == true) {
			// Same request shape as ItemPostNetTask2, but the reply is returned to the handler as
			// a bare string without any caller item.
			String result = NetUtils.getInstance().post2(mUrl, formBody);
			if(result == null){
				if (mHandler != null) {
					mHandler.sendEmptyMessage(failEvent);
				}
				return;
			}
			try {
				JSONObject mobj = new JSONObject(result);
				// For example {"message":"saved","status":200} succeeds,
				// {"message":"denied","status":403} fails, and {"status":403} alone succeeds
				// because "message" is missing.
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
				// Text that is not JSON is treated as failure, with the raw reply still in
				// msg.obj.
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
				// Offline, handlers receive NO_NET_WORK rather than failEvent.
				msg.obj = mContext.getString(R.string.keyword_networkwrong);
				mHandler.sendMessage(msg);
			}
			return;
		}
	}
	
}
