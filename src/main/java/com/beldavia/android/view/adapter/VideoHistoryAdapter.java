/*
 * Lists watched course videos with a title, a cover and the time left to watch. doDownlaod checks
 * the free flag and the user's login and VIP state on InterskyApplication.mApp.mUser. It then
 * either calls getVideList, which queues a signed multipart DowloadPostNetTask, or opens
 * ChargeActivity or LoginActivity. No DownloadManager check is made before the request.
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
import com.beldavia.android.model.CourseVideo;
import com.beldavia.android.model.Video;
import com.beldavia.android.net.NameValuePair;
import com.beldavia.android.net.NetTask.DowloadPostNetTask;
import com.beldavia.android.net.NetTaskManager;
import com.beldavia.android.net.NetUtils;
import com.beldavia.android.utils.AppUtils;
import com.beldavia.android.view.InterskyApplication;
import com.beldavia.android.view.activity.ChargeActivity;
import com.beldavia.android.view.activity.LoginActivity;

import java.util.ArrayList;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

@SuppressLint("InflateParams")
public class VideoHistoryAdapter extends BaseAdapter {
	private Context mContext;
	private ArrayList<CourseVideo> mCourseVideos;
	private LayoutInflater mInflater;
	private Handler mHandler;
	/**
	 * Reads the CourseVideo from the clicked view's tag, so that tag must be set on any view the
	 * listener is attached to.
	 */
	public View.OnClickListener doDownloadListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			CourseVideo mCourseVideo = (CourseVideo) v.getTag();
			doDownlaod(mCourseVideo);
		}
	};

	public VideoHistoryAdapter(Context mContext,
			ArrayList<CourseVideo> mCourseVideos, Handler mHandler) {
		this.mContext = mContext;
		this.mCourseVideos = mCourseVideos;
		this.mHandler = mHandler;
		mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	private static class ViewHolder {
		private TextView name;
		private TextView viewcount;
		private ImageView img;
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
		// A new row is inflated for each call, and the passed-in view is not reused.
		view = mInflater.inflate(R.layout.item_course_history_video, null);
		viewHolder.name = (TextView) view.findViewById(R.id.video_item_name);
		viewHolder.viewcount = (TextView) view
				.findViewById(R.id.video_item_view);
		viewHolder.img = (ImageView) view.findViewById(R.id.video_item_image);
		viewHolder.name.setText(mCourseVideo.mTitle);
	
		// Remaining time is totalDuring minus lastDuring, split into a quotient and remainder by
		// 60. With whole-number fields, 600 and 125 leave 475, shown as 7 and 55 between the min
		// and second labels.
		viewHolder.viewcount.setText(mContext.getString(R.string.history_last)+String.valueOf((mCourseVideo.totalDuring-mCourseVideo.lastDuring)/60)+
				mContext.getString(R.string.history_min)+String.valueOf((mCourseVideo.totalDuring-mCourseVideo.lastDuring)%60)+mContext.getString(R.string.history_second));
		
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
		// Integer.valueOf throws NumberFormatException for a non-numeric mVip. A value of 0 sends
		// the request without any login or VIP check.
		if (Integer.valueOf(mCourseVideo.mVip) == 0) {
			getVideList(mCourseVideo);
		} else {
			// Paid videos need a logged-in user whose mVip passes AppUtils.checkVip. Failing that,
			// the user is sent to ChargeActivity, or to LoginActivity if not logged in.
			if (InterskyApplication.mApp.mUser.islogin) {
				if (AppUtils.checkVip(InterskyApplication.mApp.mUser.mVip)) {
					getVideList(mCourseVideo);
				} else {
					Intent intent = new Intent(mContext, ChargeActivity.class);
					mContext.startActivity(intent);
				}
			} else {
				Intent intent = new Intent(mContext, LoginActivity.class);
				mContext.startActivity(intent);
			}
		}
	}

	public void getVideList(CourseVideo mCourseVideo) {

		// One captured time feeds both timestamp entries.
		String time = AppUtils.getDateAndTime();
		ArrayList<NameValuePair> parms = new ArrayList<NameValuePair>();
		String urlString = NetUtils.getInstance().praseUrl(
				"/api/v1/CourseDirectory");
		MultipartBody.Builder bodyBuilder = new MultipartBody.Builder();
		bodyBuilder.setType(MultipartBody.FORM);
		bodyBuilder.addFormDataPart("method", "get.course.directory.list");
		// parms mirrors each form field in order because AppUtils.getSign works from that list, so
		// a field added only to the form is not covered by the sign.
		parms.add(new NameValuePair("method", "get.course.directory.list"));
		bodyBuilder.addFormDataPart("appkey", "APP_KEY_PLACEHOLDER");
		parms.add(new NameValuePair("appkey", "APP_KEY_PLACEHOLDER"));
		bodyBuilder.addFormDataPart("token", InterskyApplication.mApp.mUser.taken);
		parms.add(new NameValuePair("token", InterskyApplication.mApp.mUser.taken));
		bodyBuilder.addFormDataPart("timestamp", AppUtils.dateToStamp(time));
		parms.add(new NameValuePair("timestamp", AppUtils.dateToStamp(time)));
		bodyBuilder.addFormDataPart("course_id", mCourseVideo.mCourseId);
		parms.add(new NameValuePair("course_id", mCourseVideo.mCourseId));
		// Computed after all five pairs are in parms; the sign is not added to the list itself.
		bodyBuilder.addFormDataPart("sign", AppUtils.getSign(parms));
		RequestBody formBody = bodyBuilder.build();
		Video mVideo = new Video();
		mVideo.mCourseId = mCourseVideo.mCourseId;
		mVideo.image = mCourseVideo.mImage;
		// The code 1105 appears twice. The task gets the handler and a Video holding just the
		// course id and cover name, and it is queued rather than run here.
		DowloadPostNetTask mPostNetTask = new DowloadPostNetTask(urlString,
				mHandler, 1105,
				1105, mContext, formBody, mVideo);
		NetTaskManager.getInstance().addNetTask(mPostNetTask);

	}

}
