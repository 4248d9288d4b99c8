/*
 * Relays the article-detail update broadcast to the article detail presenter's handler as an empty
 * message. The refresh then runs wherever that handler is attached. The handler is read when a
 * broadcast arrives, not when the receiver is built.
 */
package com.beldavia.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.beldavia.android.presenter.ArticleDetialPresenter;
import com.beldavia.android.view.activity.ArticleDetialActivity;

/**
 * Description:详情广播接收器
 */

public class ArticleDetialReceiver extends BroadcastReceiver {

    public static final String ACTION_UPDATA_ARTICLE_DETIAL = "updta_article_detial";//文章详情 广播

    private ArticleDetialPresenter mArticleDetialPresenter;

    public ArticleDetialReceiver(ArticleDetialPresenter mArticleDetialPresenter) {
        this.mArticleDetialPresenter = mArticleDetialPresenter;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Comparing from the constant side means an intent with no action is ignored rather than
        // throwing.
        if (ACTION_UPDATA_ARTICLE_DETIAL.equals(intent.getAction())) {
            mArticleDetialPresenter.mArticleDetialHandler.sendEmptyMessage(ArticleDetialActivity.EVENT_ARTICLE_DETIAL_UPDATA);
        }
    }
}
