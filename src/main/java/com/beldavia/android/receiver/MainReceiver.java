/*
 * Routes several broadcasts for the main screen to the main presenter's handler, choosing one
 * message code per action. These include user and learn page updates, home page refreshes,
 * download lifecycle events, connectivity changes and requests to open playback, collection or
 * history. Each message except the user-page one carries the received intent in obj, so the
 * handler can read extras such as the "item" download record. The branches are checked in order
 * and at most one fires per broadcast.
 */
package com.beldavia.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Message;

import com.beldavia.android.presenter.MainPresenter;
import com.beldavia.android.view.activity.MainActivity;

/**
 * Description:主页面 广播接收器
 */

public class MainReceiver extends BroadcastReceiver {

    /**
     * Action names registered for this receiver; senders must use these exact strings for a branch
     * to match.
     */
    public static final String MAIN_ACTION_UPDATA_MY = "updata_my";//user 广播
    public static final String MAIN_ACTION_UPDATA_LEARN = "updata_learn";//learn 广播

    public static final String MAIN_ACTION_UPDATA_HOMEPAGE = "updata_home";//首页 广播
    public static final String MAIN_ACTION_UPDATA_HOMEARTICLE = "updata_home_article";//首页 文章 广播
    public static final String MAIN_ACTION_START_PLAY = "start_play";//播放 广播
    public static final String MAIN_ACTION_START_HISTORY = "start_history";//历史记录 广播
    public static final String MAIN_ACTION_START_COLLECT = "start_collect";//我的收藏 广播

    private MainPresenter mMainPreesenter;

    /**
     * Only the presenter is stored. Its handler is looked up at each broadcast, so the handler can
     * be created after this receiver.
     */
    public MainReceiver(MainPresenter mainFuncsPreesenter) {
        this.mMainPreesenter = mainFuncsPreesenter;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Unlike the other receivers, every comparison here calls equals on the intent's action,
        // so the action must be non-null.
        if (intent.getAction().equals(MAIN_ACTION_UPDATA_MY)) {  //更新用户页面
            // Only this branch and the download branches check the handler for null. The later
            // branches require mMainHandler to be set already.
            if (mMainPreesenter.mMainHandler != null) {
                mMainPreesenter.mMainHandler.sendEmptyMessage(MainActivity.EVENT_UPDATA_MY);
            }
        } else if (intent.getAction().equals("downlaod_start")) { //下载开始，切换UI
            if (mMainPreesenter.mMainHandler != null) {
                Message msg = new Message();
                msg.what = MainActivity.EVENT_DOWNLOAD_START;
                msg.obj = intent;
                mMainPreesenter.mMainHandler.sendMessage(msg);
            }
        } else if (intent.getAction().equals("downlaod_finish")) { //下载完成,提示本地列表更新
            if (mMainPreesenter.mMainHandler != null) {
                Message msg = new Message();
                msg.what = MainActivity.EVENT_DOWNLOAD_FINISH;
                msg.obj = intent;
                mMainPreesenter.mMainHandler.sendMessage(msg);
            }
        } else if (intent.getAction().equals("downlaod_updata")) { //下载进度,提示本地列表更新
            if (mMainPreesenter.mMainHandler != null) {
                Message msg = new Message();
                msg.what = MainActivity.EVENT_DOWNLOAD_UPDATA;
                msg.obj = intent;
                mMainPreesenter.mMainHandler.sendMessage(msg);
            }
        } else if (intent.getAction().equals("downlaod_fail")) {
            if (mMainPreesenter.mMainHandler != null) {
                Message msg = new Message();
                msg.what = MainActivity.EVENT_DOWNLOAD_FAIL;
                msg.obj = intent;
                mMainPreesenter.mMainHandler.sendMessage(msg);
            }
        } else if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) { //网络变化
            // The connectivity message uses the literal code 1012 rather than a named constant.
            Message msg = new Message();
            msg.what = 1012;
            msg.obj = intent;
            mMainPreesenter.mMainHandler.sendMessage(msg);
        } else if (intent.getAction().equals(MAIN_ACTION_UPDATA_HOMEPAGE)) { //首页数据刷新
            Message msg = new Message();
            msg.what = MainActivity.EVENT_UPDATA_HOME_PAGE;
            msg.obj = intent;
            mMainPreesenter.mMainHandler.sendMessage(msg);
        } else if (intent.getAction().equals(MAIN_ACTION_UPDATA_HOMEARTICLE)) { //首页数据刷新【文章】
            Message msg = new Message();
            msg.what = MainActivity.EVENT_UPDATA_HOME_ARTICLE;
            msg.obj = intent;
            mMainPreesenter.mMainHandler.sendMessage(msg);
        } else if (intent.getAction().equals(MAIN_ACTION_UPDATA_LEARN)) { //learn页面切换
            Message msg = new Message();
            // The learn page switch uses the literal code 1312.
            msg.what = 1312;
            msg.obj = intent;
            mMainPreesenter.mMainHandler.sendMessage(msg);
        } else if (intent.getAction().equals(MAIN_ACTION_START_PLAY)) { //视频播放界面跳转
            Message msg = new Message();
            msg.what = MainActivity.EVENT_VIDEO_PLAY;
            msg.obj = intent;
            mMainPreesenter.mMainHandler.sendMessage(msg);
        } else if (intent.getAction().equals(MAIN_ACTION_START_COLLECT)) { //我的收藏
            Message msg = new Message();
            msg.what = MainActivity.EVENT_START_COLLECT;
            msg.obj = intent;
            mMainPreesenter.mMainHandler.sendMessage(msg);
        } else if (intent.getAction().equals(MAIN_ACTION_START_HISTORY)) { //历史记录
            Message msg = new Message();
            msg.what = MainActivity.EVENT_START_HIS;
            msg.obj = intent;
            mMainPreesenter.mMainHandler.sendMessage(msg);
        }
    }
}
