/*
 * Lists articles with pull-to-refresh and paging. Header and footer refreshes, item taps and both
 * lifecycle steps are passed to an ArticleListPresenter made with this activity. The public fields
 * hold the list view, adapter, article list, current page and isall flag.
 */
package com.beldavia.android.view.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.beldavia.android.model.Article;
import com.beldavia.android.presenter.ArticleListPresenter;
import com.beldavia.android.view.adapter.ArticleAdapter;
import com.beldavia.android.view.widget.PullToRefreshView;

import java.util.ArrayList;

public class ArticleListActivity extends BaseActivity implements
		PullToRefreshView.OnHeaderRefreshListener,
		PullToRefreshView.OnFooterRefreshListener {
	public ArticleListPresenter mArticleListPresenter = new ArticleListPresenter(this);
	public PullToRefreshView mPullToRefreshView;
	public static final int EVENT_GET_ARTICLE_SUCCESS = 1000;
	public static final int EVENT_GET_ARTICLE_FAIL = 1001;
	public static final int EVENT_GET_ARTICLE_IMAGE = 1002;
	public static final int EVENT_ARTICLE_FAIL = 1115;
	public static final int EVENT_ARTICLE_SUCCESS = 1116;
	public static final int EVENT_UPDAT_LIST_SUCCESS = 1117;
	public ArrayList<Article> mArticles = new ArrayList<Article>();
	/**
	 * Article paging counts from 1, not 0.
	 */
	public int nowPage = 1;
	public ArticleAdapter mArticleAdapter;
	public ListView mListView;
	public boolean isall;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mArticleListPresenter.Create();
	}

	@Override
	protected void onDestroy() {
		mArticleListPresenter.Destroy();
		super.onDestroy();
	}

	public void onHeaderRefresh(PullToRefreshView view) {
		mArticleListPresenter.onHead();
	}

	public void onFooterRefresh(PullToRefreshView view) {
		mArticleListPresenter.onFoot();
	}

	public AdapterView.OnItemClickListener mArticleClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view,
				int index, long l) {
			// The item is read through the AdapterView's own adapter rather than mArticleAdapter,
			// so the index stays aligned even when the list wraps its adapter for header views.
			// The item must be an Article, or the cast fails.
			mArticleListPresenter.doStart((Article) adapterView.getAdapter()
					.getItem(index));

		}
	};

}
