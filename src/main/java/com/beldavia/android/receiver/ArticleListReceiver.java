/*
 * Relays the article-list update broadcast to the list presenter's handler as an empty success
 * message. The handler is read at receive time, so it only has to exist once broadcasts start
 * arriving.
 */
package com.beldavia.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.beldavia.android.presenter.ArticleListPresenter;
import com.beldavia.android.view.activity.ArticleListActivity;

/**
 * Description:文章列表广播接收器
 */

public class ArticleListReceiver extends BroadcastReceiver {

    public static final String ACTION_UPDATA_ARTICLE_LIST = "updtat_article_list";//article列表 广播

    private ArticleListPresenter mArticleListPresenter;

    public ArticleListReceiver(ArticleListPresenter mArticleListPresenter) {
        this.mArticleListPresenter = mArticleListPresenter;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Calling equals on the constant lets an intent without an action fall through instead of
        // throwing.
        if (ACTION_UPDATA_ARTICLE_LIST.equals(intent.getAction())) {
            mArticleListPresenter.mArticleListHandler.sendEmptyMessage(ArticleListActivity.EVENT_UPDAT_LIST_SUCCESS);
        }
    }
}
