/*
 * Shows course videos as rows with a title, play count, description, free or paid label, cover and
 * download button. Each download button carries its CourseVideo as a tag, and one shared listener
 * reads it back and hands it to doDownlaod. doDownlaod checks DownloadManager, the free flag and
 * the user's login and VIP state on InterskyApplication.mApp.mUser. Only then does it call
 * getVideList, which builds a signed multipart form and queues a DowloadPostNetTask.
 */
package com.beldavia.android.view.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldavia.R;
import com.beldavia.android.cache.CacheManager;
import com.beldavia.android.manager.DownloadManager;
import com.beldavia.android.model.CourseVideo;
import com.beldavia.android.model.Video;
import com.beldavia.android.net.NameValuePair;
import com.beldavia.android.net.NetTask.DowloadPostNetTask;
import com.beldavia.android.net.NetTaskManager;
import com.beldavia.android.net.NetUtils;
import com.beldavia.android.utils.AppUtils;
import com.beldavia.android.utils.ViewUtils;
import com.beldavia.android.view.InterskyApplication;
import com.beldavia.android.view.activity.ChargeActivity;
import com.beldavia.android.view.activity.LoginActivity;

import java.util.ArrayList;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

@SuppressLint("InflateParams")
public class VideoAdapter extends BaseAdapter {
	private Context mContext;
	private ArrayList<CourseVideo> mCourseVideos;
	private LayoutInflater mInflater;
	private Handler mHandler;
	/**
	 * One listener instance serves every row, relying on getView having set the row's CourseVideo
	 * as the button's tag.
	 */
	public View.OnClickListener doDownloadListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			CourseVideo mCourseVideo = (CourseVideo) v.getTag();
			doDownlaod(mCourseVideo);
		}
	};

	public VideoAdapter(Context mContext,
			ArrayList<CourseVideo> mCourseVideos, Handler mHandler) {
		this.mContext = mContext;
		this.mCourseVideos = mCourseVideos;
		this.mHandler = mHandler;
		mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	private static class ViewHolder {
		private TextView name;
		private TextView des;
		private TextView viewcount;
		private TextView charge;
		private ImageView img;
		private ImageView download;
	}

	@Override
	public int getCount() {
		return mCourseVideos.size();
	}

	@Override
	public CourseVideo getItem(int i) {
		return mCourseVideos.get(i);
	}

	@Override
	public long getItemId(int i) {
		return 0;
	}

	@Override
	public View getView(int i, View view, ViewGroup viewgroup) {
		CourseVideo mCourseVideo = mCourseVideos.get(i);
		ViewHolder viewHolder = new ViewHolder();
		// A fresh row is inflated per call, and the passed-in view is ignored.
		view = mInflater.inflate(R.layout.item_course_video, null);
		viewHolder.name = (TextView) view.findViewById(R.id.video_item_name);
		viewHolder.viewcount = (TextView) view
				.findViewById(R.id.video_item_view);
		viewHolder.charge = (TextView) view
				.findViewById(R.id.video_item_charge);
		viewHolder.img = (ImageView) view.findViewById(R.id.video_item_image);
		viewHolder.name.setText(mCourseVideo.mTitle);
		// Label, count and suffix are joined with no separator; e.g. "Played ", 15 and " times"
		// give "Played 15 times".
		viewHolder.viewcount.setText(mContext
				.getString(R.string.fragment_learn_play_count)
				+ String.valueOf(mCourseVideo.mPageView)
				+ mContext.getString(R.string.fragment_learn_ci));
		viewHolder.des = (TextView) view.findViewById(R.id.video_item_des);
		viewHolder.download = (ImageView) view.findViewById(R.id.download);
		viewHolder.download.setTag(mCourseVideo);
		viewHolder.download.setOnClickListener(doDownloadListener);
		viewHolder.des.setText(mCourseVideo.des);
		viewHolder.download.setVisibility(View.VISIBLE);
		viewHolder.download.setImageResource(R.drawable.cdownload);
		// Only the exact string "0" gets the free label. equals throws NullPointerException if
		// mVip is null.
		if (mCourseVideo.mVip.equals("0")) {
			viewHolder.charge
					.setText(mContext
							.getString(R.string.fragment_learn_class_uncharge));
		} else {
			viewHolder.charge
					.setText(mContext
							.getString(R.string.fragment_learn_class_charge));
		}
		CacheManager
				.getInstance(mContext)
				.getImageNet(
						viewHolder.img,
						mCourseVideo.mImage,
						NetUtils.getInstance().getAttachmentUrl(
								mCourseVideo.mImage),
						1209, mContext, mHandler, 0);
		return view;

	}

	public void doDownlaod(CourseVideo mCourseVideo) {
		// When DownloadManager.checkCourse returns true, the user only sees the download_has
		// message and nothing is requested.
		if (DownloadManager.getInstance().checkCourse(mCourseVideo)) {
			ViewUtils.showMessage(mContext,
					mContext.getString(R.string.download_has));
		} else {
			// mVip is parsed as a number here, so a non-numeric value throws
			// NumberFormatException. A value of 0 sends the request without any login or VIP
			// check.
			if (Integer.valueOf(mCourseVideo.mVip) == 0) {
				getVideList(mCourseVideo);
			} else {
				// Paid courses need a logged-in user whose mVip passes AppUtils.checkVip. Failing
				// that, the user is sent to ChargeActivity, or to LoginActivity when not logged
				// in.
				if (InterskyApplication.mApp.mUser.islogin) {
					if (AppUtils.checkVip(InterskyApplication.mApp.mUser.mVip)) {
						getVideList(mCourseVideo);
					} else {
						Intent intent = new Intent(mContext,
								ChargeActivity.class);
						mContext.startActivity(intent);
					}
				} else {
					Intent intent = new Intent(mContext,
							LoginActivity.class);
					mContext.startActivity(intent);
				}
			}
		}
	}

	public void getVideList(CourseVideo mCourseVideo) {

		// Both timestamp entries derive from this one captured time string.
		String time = AppUtils.getDateAndTime();
		ArrayList<NameValuePair> parms = new ArrayList<NameValuePair>();
		String urlString = NetUtils.getInstance().praseUrl(
				"/api/v1/CourseDirectory");
		MultipartBody.Builder bodyBuilder = new MultipartBody.Builder();
		bodyBuilder.setType(MultipartBody.FORM);
		bodyBuilder.addFormDataPart("method", "get.course.directory.list");
		// Each form field is also added to parms in the same order, because the sign is computed
		// from that list. A field added only to the form would not be covered by the sign.
		parms.add(new NameValuePair("method", "get.course.directory.list"));
		bodyBuilder.addFormDataPart("appkey", "APP_KEY_PLACEHOLDER");
		parms.add(new NameValuePair("appkey", "APP_KEY_PLACEHOLDER"));
		bodyBuilder.addFormDataPart("token", InterskyApplication.mApp.mUser.taken);
		parms.add(new NameValuePair("token", InterskyApplication.mApp.mUser.taken));
		bodyBuilder.addFormDataPart("timestamp", AppUtils.dateToStamp(time));
		parms.add(new NameValuePair("timestamp", AppUtils.dateToStamp(time)));
		bodyBuilder.addFormDataPart("course_id", mCourseVideo.mCourseId);
		parms.add(new NameValuePair("course_id", mCourseVideo.mCourseId));
		// Added last so getSign sees all five pairs; the sign itself stays out of parms.
		bodyBuilder.addFormDataPart("sign", AppUtils.getSign(parms));
		RequestBody formBody = bodyBuilder.build();
		Video mVideo = new Video();
		mVideo.mCourseId = mCourseVideo.mCourseId;
		mVideo.image = mCourseVideo.mImage;
		// The code 1105 is passed twice, along with the handler and a Video holding only the
		// course id and cover name. The task is queued on NetTaskManager rather than run here.
		DowloadPostNetTask mPostNetTask = new DowloadPostNetTask(urlString,
				mHandler, 1105,
				1105, mContext, formBody, mVideo);
		NetTaskManager.getInstance().addNetTask(mPostNetTask);

	}

}
