/*
 * Forwards the history update broadcast to the history presenter's handler. The whole intent is
 * attached to the message so the handler can read its extras.
 */
package com.beldavia.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Message;

import com.beldavia.android.presenter.HistoryPresenter;
import com.beldavia.android.view.activity.HistoryActivity;

/**
 * Description:历史记录广播接收器
 */

public class HistoryReceiver extends BroadcastReceiver {

    public static final String ACTION_UPDATA_HISTORY = "updata_mistory";//历史记录 广播

    private HistoryPresenter mHistoryPresenter;

    public HistoryReceiver(HistoryPresenter mHistoryPresenter) {
        this.mHistoryPresenter = mHistoryPresenter;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(ACTION_UPDATA_HISTORY)) {  //更新历史记录
            // A full Message is built instead of sendEmptyMessage so the intent can ride along in
            // obj.
            Message msg = new Message();
            msg.obj = intent;
            msg.what = HistoryActivity.EVENT_UPDATA_HISTORY;
            mHistoryPresenter.mHistoryHandler.sendMessage(msg);
        }
    }
}
