/*
 * Runs an Alipay payment off the main thread and reports the outcome to a caller's handler. The
 * blocking payV2 call returns a result map. Its "resultStatus" string is turned into the integer
 * msg.what. The message carries either the "result" text or the "memo" text, and it is always
 * sent.
 */
package com.beldavia.android.thread;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import com.alipay.sdk.app.PayTask;

import java.util.Map;

/**
 * Description: 支付宝支付线程
 */
public class AliPayThread extends Thread {

    public Activity mContext;
    public Handler mHandler;
    public String orderInfo;

    /**
     * The Activity is given to PayTask, and the handler receives the single outcome message.
     */
    public AliPayThread(Handler mHandler, String Orderinfo, Activity context) {
        this.mHandler = mHandler;
        this.orderInfo = Orderinfo;
        this.mContext = context;
    }

    @Override
    public void run() {
        PayTask alipay = new PayTask(mContext);
        // payV2 blocks until the payment flow ends, which is why it runs on this thread.
        Map<String, String> result = alipay.payV2(orderInfo, true);
        Message msg = new Message();
        // Each recognised status is copied into msg.what as the same number, for example "6001"
        // becomes 6001 with the memo as obj.
        if (result.get("resultStatus").equals("9000")) {
            msg.what = 9000;
            String json = result.get("result");
            msg.obj = json;
        } else if (result.get("resultStatus").equals("4000")) {
            msg.what = 4000;
            msg.obj = result.get("memo");
        } else if (result.get("resultStatus").equals("6001")) {
            msg.what = 6001;
            msg.obj = result.get("memo");
        } else if (result.get("resultStatus").equals("6002")) {
            msg.what = 6002;
            msg.obj = result.get("memo");
        } else if (result.get("resultStatus").equals("6004")) {
            msg.what = 6004;
            msg.obj = result.get("memo");
        } else if (result.get("resultStatus").equals("8000")) {
            msg.what = 8000;
            msg.obj = result.get("memo");
        }
        // For a status not listed above, the message still goes out with what left at its default
        // 0 and obj null.
        mHandler.sendMessage(msg);
    }
}
