/*
 * Builds the download tab: a list of every download held by the DownloadManager singleton, a text
 * line and progress bar for cache use, and a bar with start-all and pause-all controls.
 * onCreateView inflates the layout, binds the views, wires the listeners, shows or hides the
 * control bar depending on whether unfinished downloads remain, fills the cache figures from
 * CacheManager and attaches the list adapter. Item clicks and the start and pause controls are all
 * handed to MainPresenter. The presenter must be set before onCreateView runs, since nearly every
 * step there goes through it.
 */
package com.beldavia.android.view.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beldavia.R;
import com.beldavia.android.cache.CacheManager;
import com.beldavia.android.manager.DownloadManager;
import com.beldavia.android.model.Download;
import com.beldavia.android.presenter.MainPresenter;
import com.beldavia.android.view.activity.MainActivity;
import com.beldavia.android.utils.AppUtils;
import com.beldavia.android.view.adapter.DownloadItemAdapter;

/**
 * The presenter reaches this fragment through the constructor, or from the activity when the
 * system re-creates it. The annotation silences lint's check of fragment constructors.
 */
@SuppressLint("ValidFragment")
public class DownloadFragment extends BaseFragment {
	public ListView mDownloadList;
	public TextView mCacheSize;
	public DownloadItemAdapter mDownloadItemAdapter;
	public ProgressBar mCacheProgressBar;

	public RelativeLayout toplayer;
	public ImageView startAllimg;
	public TextView startAlltxt;
	public ImageView pauseAllimg;
	public TextView pauseAlltxt;
	public MainPresenter mMainPresenter;

	public DownloadFragment(MainPresenter main){
		mMainPresenter = main;
	}
	public DownloadFragment() {
	}
	/**
	 * The cast expects every adapter item to be a Download, which holds because the adapter below
	 * is built over the manager's download list.
	 */
	public AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			mMainPresenter.onItemClick((Download)parent.getAdapter().getItem(position));
		}

	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// This must come first, because every later step uses the presenter; the cast means the
		// fragment only works inside a MainActivity.
		if (mMainPresenter == null) mMainPresenter = ((MainActivity) getActivity()).mMainPresenter;
		View mView = inflater.inflate(R.layout.fragment_download, container, false);
		mDownloadList = (ListView) mView.findViewById(R.id.download_finish_list);
		mCacheSize = (TextView) mView.findViewById(R.id.cache_szie);
		mCacheProgressBar = (ProgressBar) mView.findViewById(R.id.cache_progress);
		toplayer =  (RelativeLayout) mView.findViewById(R.id.toplayer);
		startAllimg =  (ImageView) mView.findViewById(R.id.startall_img);
		startAlltxt =  (TextView) mView.findViewById(R.id.startall_txt);
		pauseAllimg =  (ImageView) mView.findViewById(R.id.pauseall_img);
		pauseAlltxt =  (TextView) mView.findViewById(R.id.pauseall_txt);
		// The icon and the label share one listener, so a tap on either starts all downloads; the
		// same holds for the pause pair below.
		startAllimg.setOnClickListener(mStartAllListener);
		startAlltxt.setOnClickListener(mStartAllListener);
		pauseAllimg.setOnClickListener(mPauseAllListener);
		pauseAlltxt.setOnClickListener(mPauseAllListener);
		// Hide the start/pause bar when nothing is left to download and move the list up
		if(DownloadManager.getInstance().mDownloadUnFinishs.size() == 0){
			toplayer.setVisibility(View.INVISIBLE);
			// The list has only one vertical rule at a time: ALIGN_PARENT_TOP while the bar is
			// hidden, BELOW the bar while it shows.
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mDownloadList.getLayoutParams();
			params.removeRule(RelativeLayout.BELOW);
			params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			mDownloadList.setLayoutParams(params);
		}
		else {
			toplayer.setVisibility(View.VISIBLE);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mDownloadList.getLayoutParams();
			// The opposite rule is dropped before the new one is added, so the list never carries
			// both placements whichever one the layout file starts with.
			params.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
			params.addRule(RelativeLayout.BELOW,R.id.toplayer);
			mDownloadList.setLayoutParams(params);

		}
		// Reads as used-label, used size, ", ", free-label, free size, with both sizes formatted
		// by AppUtils.getSizeText2.
		mCacheSize.setText(mMainPresenter.mMainActivity.getString(R.string.fragment_download_chched)+
				AppUtils.getSizeText2(CacheManager.getInstance(mMainPresenter.mMainActivity).checkDownloadSize())
				+", "+ mMainPresenter.mMainActivity.getString(R.string.fragment_download_last_chched)+AppUtils.getSizeText2(CacheManager.getInstance(mMainPresenter.mMainActivity).freeSpace(mMainPresenter.mMainActivity)));
		long freeSize = CacheManager.getInstance(mMainPresenter.mMainActivity).freeSpace(mMainPresenter.mMainActivity);
		long size = CacheManager.getInstance(mMainPresenter.mMainActivity).checkDownloadSize();
		// Both values are converted to whole MiB by integer division, e.g. 5,368,709,120 bytes
		// free gives a max of 5120 and 314,572,800 bytes used gives 300; anything under 1 MiB
		// becomes 0.
		mCacheProgressBar.setMax((int)(freeSize/1024/1024));
		mCacheProgressBar.setProgress((int)(size/1024/1024));
		// The adapter gets the manager's download list and the presenter's handler.
		mDownloadItemAdapter = new DownloadItemAdapter(mMainPresenter.mMainActivity, DownloadManager.getInstance().mDownloads,mMainPresenter.mMainHandler);
		mDownloadList.setAdapter(mDownloadItemAdapter);
		mDownloadList.setOnItemClickListener(itemClickListener);
		return mView;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Start-all and pause-all do nothing here beyond calling the presenter.
	 */
	public View.OnClickListener mStartAllListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			mMainPresenter.startAll();

		}

	};
	public View.OnClickListener mPauseAllListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			mMainPresenter.pauseAll();
		}

	};

}
