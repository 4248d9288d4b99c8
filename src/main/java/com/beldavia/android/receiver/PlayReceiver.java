/*
 * Relays playback-related broadcasts to the play presenter's handler: download completion,
 * connectivity changes and video-detail updates. Each message carries the received intent in obj
 * so the handler can inspect its extras.
 */
package com.beldavia.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Message;

import com.beldavia.android.presenter.PlayPresenter;
import com.beldavia.android.view.activity.PlayActivity;

/**
 * Description:播放广播接收器
 */

public class PlayReceiver extends BroadcastReceiver {

    /**
     * Senders must use this exact string to trigger a detail refresh on the play screen.
     */
    public static final String ACTION_UPDAT_VOIEO_DETIAL = "updata_video_detial";//视频详情 广播

    private PlayPresenter mPlayPresenter;

    public PlayReceiver(PlayPresenter mPlayPresenter) {
        this.mPlayPresenter = mPlayPresenter;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // "downlaod_finish" is the literal DownloadTaskThread sends; its "item" extra identifies
        // which download completed.
        if (intent.getAction().equals("downlaod_finish")) { //下载完成,提示下载完成
            Message msg = new Message();
            msg.what = PlayActivity.EVENT_SET_DOWNLOAD_FINISH;
            msg.obj = intent;
            mPlayPresenter.mPlayHandler.sendMessage(msg);
        } else if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            Message msg = new Message();
            msg.what = PlayActivity.EVENT_NET_WORK_CHANGE;
            msg.obj = intent;
            mPlayPresenter.mPlayHandler.sendMessage(msg);
        } else if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            Message msg = new Message();
            msg.what = PlayActivity.EVENT_NET_WORK_CHANGE;
            msg.obj = intent;
            mPlayPresenter.mPlayHandler.sendMessage(msg);
        } else if (intent.getAction().equals(ACTION_UPDAT_VOIEO_DETIAL)) {  //更新详情接口
            Message msg = new Message();
            msg.what = PlayActivity.EVENT_UPDATA_DETIAL;
            msg.obj = intent;
            mPlayPresenter.mPlayHandler.sendMessage(msg);
        }
    }
}
