/*
 * Builds the learning tab: three header buttons for ordering, class and selection, a class list
 * with a shade behind it, and a video list inside a pull-to-refresh view. onCreateView binds the
 * views and builds four adapters, storing them on MainActivity rather than on the fragment, each
 * wrapping one of the activity's own lists. It then attaches the class and video adapters, wires
 * the clicks and asks the presenter for all course classes. Header taps, shade taps, video picks
 * and both refresh pulls are handed to MainPresenter, which does all the work.
 */
package com.beldavia.android.view.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beldavia.R;
import com.beldavia.android.model.CourseClass;
import com.beldavia.android.model.CourseVideo;
import com.beldavia.android.presenter.MainPresenter;
import com.beldavia.android.view.activity.MainActivity;
import com.beldavia.android.view.adapter.ClassAdapter;
import com.beldavia.android.view.adapter.VideoAdapter;
import com.beldavia.android.view.widget.PullToRefreshView;

/**
 * Like the download tab, this fragment takes its presenter as a constructor argument, so lint's
 * check of fragment constructors is suppressed; one the system re-creates uses the activity's.
 */
@SuppressLint("ValidFragment")
public class LearnFragment extends BaseFragment implements 
PullToRefreshView.OnHeaderRefreshListener,PullToRefreshView.OnFooterRefreshListener{
	public LinearLayout topLayer;
	public RelativeLayout btnOrderhensive;
	public TextView txtOrderhens;
	public ImageView imgOrderhens;
	public RelativeLayout btnClasshensive;
	public TextView txtClasshens;
	public ImageView imgClasshens;
	public RelativeLayout btnSelecthensive;
	public TextView txtSelecthens;
	public ImageView imgSelecthens;

	public ListView mClassList;
	public ListView mVideoList;
	public RelativeLayout mShade;
	public PullToRefreshView mPullToRefreshView;
	public boolean showOrder = false;
	public boolean showClass = false;
	public boolean showSelect = false;
	public MainPresenter mMainPresenter;
	/**
	 * Used when the presenter creates the tab; the no-argument constructor below relies on the
	 * activity's presenter instead.
	 */
	public LearnFragment(MainPresenter mainPresenter){
		mMainPresenter = mainPresenter;
	}
	public LearnFragment() {
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The cast means the fragment only works inside a MainActivity, and the presenter must be
		// set here because all the adapter setup below goes through it.
		if (mMainPresenter == null) mMainPresenter = ((MainActivity) getActivity()).mMainPresenter;
		View mView = inflater.inflate(R.layout.fragment_learn, container, false);
		topLayer = (LinearLayout) mView.findViewById(R.id.classlistlayer);
		btnOrderhensive = (RelativeLayout) mView.findViewById(R.id.comprehensive_layer_head);
		txtOrderhens = (TextView) mView.findViewById(R.id.comprehensive_head_title);
		imgOrderhens = (ImageView) mView.findViewById(R.id.comprehensive_img);
		btnClasshensive = (RelativeLayout) mView.findViewById(R.id.class_layer_head);
		txtClasshens = (TextView) mView.findViewById(R.id.class_head_title);
		imgClasshens = (ImageView) mView.findViewById(R.id.class_img);
		btnSelecthensive = (RelativeLayout) mView.findViewById(R.id.select_layer_head);
		txtSelecthens = (TextView) mView.findViewById(R.id.select_head_title);
		imgSelecthens = (ImageView) mView.findViewById(R.id.select_img);
		mClassList = (ListView) mView.findViewById(R.id.class_list);
		mShade =  (RelativeLayout) mView.findViewById(R.id.shade);
		mVideoList = (ListView) mView.findViewById(R.id.vide_list);
		mPullToRefreshView = (PullToRefreshView) mView.findViewById(R.id.task_pull_refresh_view);
		mPullToRefreshView.setOnFooterRefreshListener(this);
		mPullToRefreshView.setOnHeaderRefreshListener(this);
		// The adapters live on the activity, so each onCreateView replaces the ones built last
		// time; they wrap the activity's order, class and select lists.
		mMainPresenter.mMainActivity.mOrderAdapter = new ClassAdapter(mMainPresenter.mMainActivity, mMainPresenter.mMainActivity.mOrderClass);

		mMainPresenter.mMainActivity.mClassAdapter = new ClassAdapter(mMainPresenter.mMainActivity, mMainPresenter.mMainActivity.mCourseClass);

		mMainPresenter.mMainActivity.mSelectAdapter = new ClassAdapter(mMainPresenter.mMainActivity, mMainPresenter.mMainActivity.mSelectClass);

		// The video adapter also gets the presenter's handler, like the download list's adapter.
		mMainPresenter.mMainActivity.mVideoAdapter = new VideoAdapter(mMainPresenter.mMainActivity, mMainPresenter.mMainActivity.mCourseVideo,mMainPresenter.mMainHandler);
		// Only the class adapter is attached to the class list here; the order and select adapters
		// are built but not attached in this method.
		mClassList.setAdapter(mMainPresenter.mMainActivity.mClassAdapter);
		mVideoList.setAdapter(mMainPresenter.mMainActivity.mVideoAdapter);
		// Video taps go to doStart; see videoListenter for the cast.
		mVideoList.setOnItemClickListener(videoListenter);

		// Each header gets its own listener, mapped to doClass1, doClass2 and doClass3 in that
		// order.
		btnOrderhensive.setOnClickListener(mShowClassLinstener1);
		btnClasshensive.setOnClickListener(mShowClassLinstener2);
		btnSelecthensive.setOnClickListener(mShowClassLinstener3);
		// A tap on the shade calls doHidall.
		mShade.setOnClickListener(shadeClick);
		// The request is made only after all four adapters exist and two of them are attached, and
		// it runs on every view creation.
		mMainPresenter.getCourseClassListAll();
		return mView;
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		// Unlike the home tab, neither refresh handler calls the complete methods on the pull view
		// here.
		mMainPresenter.onFoot();
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		mMainPresenter.onHead();
	}
	public View.OnClickListener mShowClassLinstener1 = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			mMainPresenter.doClass1();
		}

	};
	public View.OnClickListener mShowClassLinstener2 = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			mMainPresenter.doClass2();
		}

	};
	public View.OnClickListener mShowClassLinstener3 = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			mMainPresenter.doClass3();
		}

	};
	public AdapterView.OnItemClickListener classListenter= new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The cast expects class adapter items to be CourseClass; the chosen class is passed
			// to doSearch.
			mMainPresenter.doSearch((CourseClass)parent.getAdapter().getItem(position));
		}

	};
	public AdapterView.OnItemClickListener classOrderListenter= new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Same cast as above; the chosen class goes to doOrder.
			mMainPresenter.doOrder((CourseClass)parent.getAdapter().getItem(position));
		}

	};
	public AdapterView.OnItemClickListener classSelectListenter= new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Same cast again; the chosen class goes to doSelect.
			mMainPresenter.doSelect((CourseClass)parent.getAdapter().getItem(position));
		}

	};
	public View.OnClickListener shadeClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			mMainPresenter.doHidall();
		}
	};
	public AdapterView.OnItemClickListener videoListenter = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The cast expects every item of the video adapter to be a CourseVideo; the chosen
			// video goes to doStart.
			mMainPresenter.doStart((CourseVideo)parent.getAdapter().getItem(position));
		}
	};
}
