/*
 * Maps the two collection broadcasts, one for articles and one for videos, onto separate empty
 * messages for the collection presenter's handler. The receiver only picks which refresh to
 * trigger; the intent and its extras are not passed on.
 */
package com.beldavia.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.beldavia.android.presenter.CollectPresenter;
import com.beldavia.android.view.activity.CollectActivity;

/**
 * Description:收藏广播接收器
 */

public class CollectReceiver extends BroadcastReceiver {

    /**
     * The two action strings must match what senders use exactly; any other action is silently
     * dropped by onReceive.
     */
    public static final String ACTION_UPDATA_COLLECT_VIDEO = "updata_collect_video";//收藏视频
    public static final String ACTION_UPDATA_COLLECT_ARTICLE = "updata_collect_article";//收藏文章
    private CollectPresenter mCollectPresenter;

    public CollectReceiver(CollectPresenter mCollectPresenter) {
        this.mCollectPresenter = mCollectPresenter;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Article updates post 1010 (reload the articles), video updates 1011 (reload the courses).
        if (ACTION_UPDATA_COLLECT_ARTICLE.equals(intent.getAction())) {
            mCollectPresenter.mCollectHandler.sendEmptyMessage(CollectActivity.EVENT_UPDATA_COLLECT_ARTICLE);
        } else if (ACTION_UPDATA_COLLECT_VIDEO.equals(intent.getAction())) {
            // An intent matching neither action, or with no action, posts nothing because both
            // checks start from the constant.
            mCollectPresenter.mCollectHandler.sendEmptyMessage(CollectActivity.EVENT_UPDATA_COLLECT_VIDEO);
        }
    }
}
