/*
 * Builds the home tab: a top pager with a dot row, video and article areas, four category buttons
 * and an article "more" button, all inside a pull-to-refresh view. onCreateView binds the views,
 * registers the fragment as both header and footer refresh listener, sends each button and page
 * change to MainPresenter, and then asks the presenter for the top pictures, the home course list,
 * the articles and the full course list. Every user action is handed to the presenter; the
 * fragment itself keeps no data.
 */
package com.beldavia.android.view.fragment;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.beldavia.R;
import com.beldavia.android.presenter.MainPresenter;
import com.beldavia.android.view.activity.MainActivity;
import com.beldavia.android.view.widget.NoScrollViewPager;
import com.beldavia.android.view.widget.PullToRefreshView;

import java.util.ArrayList;

public class HomeFragment extends BaseFragment implements 
PullToRefreshView.OnHeaderRefreshListener,PullToRefreshView.OnFooterRefreshListener{
	public NoScrollViewPager mTopLayer;
	public ArrayList<View> topViews = new ArrayList<View>();
	public RelativeLayout btnHot;
	public RelativeLayout btnNew;
	public RelativeLayout btnFree;
	public RelativeLayout btnClass;
	public LinearLayout mArticleLayer;
	public LinearLayout mDotLayer;
	public RelativeLayout mbtnMore;
	public LinearLayout mVideoLayer;
	public PullToRefreshView mPullToRefreshView;
	public MainPresenter mMainPresenter;
	/**
	 * Used when the presenter creates the tab itself.
	 */
	public HomeFragment(MainPresenter main){
		mMainPresenter = main;
	}
	/** The system's own re-creation; the presenter is then the activity's. */
	public HomeFragment() {
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The cast means the fragment only works inside a MainActivity; the presenter must be set
		// here because the rest of the method uses it.
		if (mMainPresenter == null) mMainPresenter = ((MainActivity) getActivity()).mMainPresenter;
		View mView = inflater.inflate(R.layout.fragment_home, container, false);
		mTopLayer = (NoScrollViewPager) mView.findViewById(R.id.home_pager);
		mDotLayer = (LinearLayout) mView.findViewById(R.id.home_dot);
		mVideoLayer = (LinearLayout) mView.findViewById(R.id.home_video);
		mArticleLayer = (LinearLayout) mView.findViewById(R.id.home_aricle);
		btnHot = (RelativeLayout) mView.findViewById(R.id.home_hot);
		btnNew = (RelativeLayout) mView.findViewById(R.id.home_new);
		btnFree = (RelativeLayout) mView.findViewById(R.id.home_free);
		btnClass = (RelativeLayout) mView.findViewById(R.id.home_class);
		mbtnMore = (RelativeLayout) mView.findViewById(R.id.home_article_more);
		mPullToRefreshView = (PullToRefreshView) mView.findViewById(R.id.task_pull_refresh_view);
		// The fragment is the listener for both pull directions, and both lead to the same reload.
		mPullToRefreshView.setOnFooterRefreshListener(this);
		mPullToRefreshView.setOnHeaderRefreshListener(this);
		mTopLayer.addOnPageChangeListener(mOnPageChangeListener);
		btnHot.setOnClickListener(hotListener);
		btnNew.setOnClickListener(newListener);
		btnFree.setOnClickListener(freeListener);
		btnClass.setOnClickListener(classListener);
		mbtnMore.setOnClickListener(mArticleMoreListener);
		// These four requests are issued each time the view is created, so rebuilding the tab's
		// view loads its content again.
		mMainPresenter.getToPic();
		mMainPresenter.getCourseListAllHome();
		mMainPresenter.getArticleAll();
		mMainPresenter.getCourseListAll();
		return mView;
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		// The footer indicator is stopped as soon as updataHome returns.
		mMainPresenter.updataHome();
		mPullToRefreshView.onFooterRefreshComplete();
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		// Same reload as the footer pull; the header indicator is likewise stopped right after
		// updataHome returns.
		mMainPresenter.updataHome();
		mPullToRefreshView.onHeaderRefreshComplete();
	}
	
	/**
	 * Each category button and the "more" button maps to one presenter method: hot, new, free,
	 * learn and article-more.
	 */
	public View.OnClickListener hotListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			mMainPresenter.starthot();
		}
	};
	public View.OnClickListener newListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			mMainPresenter.startNew();
		}
	};
	public View.OnClickListener freeListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			mMainPresenter.startFree();
		}
	};
	public View.OnClickListener classListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			mMainPresenter.startLearn();
		}
	};
	public View.OnClickListener mArticleMoreListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			mMainPresenter.startArticleMore();
		}
	};
	/**
	 * Only a completed page selection matters here; the scroll callbacks are left empty.
	 */
	public ViewPager.OnPageChangeListener mOnPageChangeListener =  new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			
		}

		@Override
		public void onPageSelected(int position) {
			// Called once per newly selected page, with the position itself not passed on.
			mMainPresenter.updataPage();
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			
		}
	};
}
