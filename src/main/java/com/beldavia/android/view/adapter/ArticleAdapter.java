/*
 * Feeds a list view with rows built from a list of Article objects held by reference. Each row
 * shows the title, the description, a labelled page-view count and an image loaded through
 * CacheManager.
 */
package com.beldavia.android.view.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldavia.R;
import com.beldavia.android.cache.CacheManager;
import com.beldavia.android.model.Article;
import com.beldavia.android.net.NetUtils;

import java.util.ArrayList;

@SuppressLint("InflateParams")
public class ArticleAdapter extends BaseAdapter {
	private Context mContext;
	private ArrayList<Article> mArticles;
	private LayoutInflater mInflater;
	/**
	 * Only passed on to CacheManager.getImageNet when each row's image is loaded.
	 */
	private Handler mHandler;

	public ArticleAdapter(Context mContext, ArrayList<Article> mArticles,
			Handler mHandler) {
		this.mContext = mContext;
		this.mArticles = mArticles;
		this.mHandler = mHandler;
		mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	}

	private static class ViewHolder {
		private TextView name;
		private TextView des;
		private TextView viewcount;
		private ImageView img;

	}

	@Override
	public int getCount() {
		return this.mArticles.size();
	}

	@Override
	public Article getItem(int i) {
		return mArticles.get(i);
	}

	@Override
	public long getItemId(int i) {
		// Returns 0 for every position, so rows are told apart by position alone.
		return 0;
	}

	@Override
	public View getView(int i, View view, ViewGroup viewgroup) {
		Article mArticle = mArticles.get(i);
		ViewHolder viewHolder = new ViewHolder();
		// A fresh row is inflated on every call and the passed-in view is not reused, so the
		// ViewHolder only groups the widgets found for this row.
		view = mInflater.inflate(R.layout.item_article, null);
		viewHolder.name = (TextView) view.findViewById(R.id.article_item_name);
		viewHolder.des = (TextView) view.findViewById(R.id.article_item_des);
		viewHolder.viewcount = (TextView) view
				.findViewById(R.id.article_item_view);
		viewHolder.img = (ImageView) view.findViewById(R.id.article_item_image);
		viewHolder.name.setText(mArticle.mTitle);
		viewHolder.des.setText(mArticle.des);
		// The count text is the localized label, a colon and a space, then the number; e.g. label
		// "Views" and mPageView 42 give "Views: 42".
		viewHolder.viewcount.setText(mContext
				.getString(R.string.fragment_home_article_watch)
				+ ": "
				+ String.valueOf(mArticle.mPageView));
		// mImage is passed as is and is also turned into a URL by NetUtils.getAttachmentUrl; the
		// other arguments are passed through unchanged.
		CacheManager
				.getInstance(mContext)
				.getImageNet(
						viewHolder.img,
						mArticle.mImage,
						NetUtils.getInstance().getAttachmentUrl(mArticle.mImage),
						1002, mContext, mHandler, 0);
		return view;

	}

}
