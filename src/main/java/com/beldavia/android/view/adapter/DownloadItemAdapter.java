/*
 * Renders rows for a list of Download records. Each row has a name, a cover image, a progress bar
 * and labels that depend on whether the download is running, paused or finished. The cover is read
 * from a .jpg in the CacheManager download directory, named after the record's mImg field. An edit
 * flag set from outside through setEdit moves the cover to make room for a selection circle that
 * reflects each record's isSelect. getView reads the flag while building each row, so a change
 * shows only on rows built after it.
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
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beldavia.R;
import com.beldavia.android.cache.CacheManager;
import com.beldavia.android.model.Download;
import com.beldavia.android.utils.AppUtils;
import com.beldavia.android.view.activity.MainActivity;

import java.io.File;
import java.util.ArrayList;

@SuppressLint("InflateParams")
public class DownloadItemAdapter extends BaseAdapter {
	private Context mContext;
	private ArrayList<Download> mDownloads;
	private LayoutInflater mInflater;
	/**
	 * Public, and handed to CacheManager.setBitMapLoacl together with
	 * MainActivity.EVENT_DOWNLOAD_SET_IMAGE for each row's cover.
	 */
	public Handler mHander;

	public DownloadItemAdapter(Context mContext,
			ArrayList<Download> mDownloads, Handler mHander) {
		this.mContext = mContext;
		this.mDownloads = mDownloads;
		this.mHander = mHander;
		mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	private static class ViewHolder {
		private TextView mTitle;
		private ProgressBar mProgress;
		private TextView mStatus;
		private TextView mSize;
		private ImageView mImage;

	}

	@Override
	public int getCount() {
		return this.mDownloads.size();
	}

	@Override
	public Download getItem(int i) {
		return mDownloads.get(i);
	}

	@Override
	public long getItemId(int i) {
		return 0;
	}

	@Override
	public View getView(int i, View view, ViewGroup viewgroup) {
		Download mDownload = mDownloads.get(i);
		ViewHolder viewHolder = new ViewHolder();
		// Each call inflates a new row and ignores the passed-in view, so nothing carries over
		// from an earlier row.
		view = mInflater.inflate(R.layout.item_download, null);
		viewHolder.mProgress = (ProgressBar) view
				.findViewById(R.id.download_item_progress);
		viewHolder.mTitle = (TextView) view.findViewById(R.id.download_item_name);
		viewHolder.mStatus = (TextView) view
				.findViewById(R.id.download_item_status);
		viewHolder.mSize = (TextView) view.findViewById(R.id.download_item_size);
		viewHolder.mImage = (ImageView) view
				.findViewById(R.id.download_item_image);
		viewHolder.mTitle.setText(mDownload.mName);
		CacheManager.getInstance(mContext);
		// For mImg "abc" this is the download directory followed by "/abc.jpg".
		File mfile = new File(CacheManager.getDownloadPath() + "/"
				+ mDownload.mImg + ".jpg");
		CacheManager.getInstance(mContext).setBitMapLoacl(mfile,
				viewHolder.mImage, 0, mHander, MainActivity.EVENT_DOWNLOAD_SET_IMAGE,
				false);
		if (this.isEdit) {
			// In edit mode the cover drops its left-parent alignment and sits right of
			// download_select_img. RelativeLayout.LayoutParams.removeRule needs API level 17 or
			// later.
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) viewHolder.mImage
					.getLayoutParams();
			params.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
			params.addRule(RelativeLayout.RIGHT_OF, R.id.download_select_img);
			viewHolder.mImage.setLayoutParams(params);
		}
		// status: 0 downloading, 1 paused, 2 finished
		if (mDownload.mStatus == Download.START) {
			viewHolder.mProgress.setVisibility(View.VISIBLE);
			viewHolder.mSize.setText(mContext
					.getString(R.string.fragment_download_start));
			// This guard keeps a zero total size from being divided by. Otherwise progress is
			// finished size times 1000 divided by the total; e.g. 512 of 2048 gives 250.
			if (mDownload.mSize > 0) {
				viewHolder.mProgress
						.setProgress((int) (mDownload.mFinishSize * 1000 / mDownload.mSize));
			} else {
				viewHolder.mProgress.setProgress(0);
			}
			// In the running and paused branches, the size view carries the state label and the
			// status view carries the finished/total text. The finished branch puts them the other
			// way round.
			viewHolder.mStatus.setText(AppUtils
					.getSizeText(mDownload.mFinishSize)
					+ "/"
					+ AppUtils.getSizeText(mDownload.mSize));
			ImageView imageStatus = (ImageView) view
					.findViewById(R.id.download_status_img);
			imageStatus.setVisibility(View.VISIBLE);
			// A running download shows the pause icon, and a paused one shows the start icon.
			imageStatus.setImageResource(R.drawable.download_pause);

		} else if (mDownload.mStatus == Download.PAUSE) {
			viewHolder.mProgress.setVisibility(View.VISIBLE);
			viewHolder.mSize.setText(mContext
					.getString(R.string.fragment_download_pause));
			if (mDownload.mSize > 0) {
				viewHolder.mProgress
						.setProgress((int) (mDownload.mFinishSize * 1000 / mDownload.mSize));
			} else {
				viewHolder.mProgress.setProgress(0);
			}
			viewHolder.mStatus.setText(AppUtils
					.getSizeText(mDownload.mFinishSize)
					+ "/"
					+ AppUtils.getSizeText(mDownload.mSize));
			ImageView imageStatus = (ImageView) view
					.findViewById(R.id.download_status_img);
			imageStatus.setVisibility(View.VISIBLE);
			imageStatus.setImageResource(R.drawable.download_start);
		} else if (mDownload.mStatus == Download.FINISH) {
			// Finished rows keep the bar's space but hide the bar, and they also hide the state
			// icon.
			viewHolder.mProgress.setVisibility(View.INVISIBLE);
			viewHolder.mStatus.setText(mContext
					.getString(R.string.fragment_download_chched));
			viewHolder.mSize.setText(AppUtils.getSizeText(mDownload.mSize));
			ImageView imageStatus = (ImageView) view
					.findViewById(R.id.download_status_img);
			imageStatus.setVisibility(View.INVISIBLE);

		}
		// When not editing, download_select_img keeps whatever visibility the layout gives it.
		if (isEdit) {
			ImageView imageStatus = (ImageView) view
					.findViewById(R.id.download_select_img);
			imageStatus.setVisibility(View.VISIBLE);
			if (!mDownload.isSelect) {
				imageStatus.setImageResource(R.drawable.shape_circle);
			} else {
				imageStatus.setImageResource(R.drawable.shape_circle_s);
			}
		}

		return view;

	}

	private boolean isEdit = false;

	public boolean isEdit() {
		return isEdit;
	}

	public void setEdit(boolean isEdit) {
		this.isEdit = isEdit;
	}

}
