/*
 * Runs the main four-tab screen (home, learn, download, my) for MainActivity and keeps its state
 * in that activity's public fields and in the app-wide user on InterskyApplication. Create builds
 * the views and the four fragments, seeds the course filter lists, starts the download manager and
 * registers a broadcast receiver; Destroy undoes the receiver and the banner tick. Each request
 * method builds a multipart POST form, often signed, and queues it on NetTaskManager with a
 * success and a failure message code. MainHandler receives those codes and dispatches to the
 * prase* methods, which fill the activity's lists and rebuild fragment views. Fragment indices 0
 * to 3 are fixed by initView, and nearly every method casts fragments.get(n) to a specific type,
 * so initView must run before anything else.
 */
package com.beldavia.android.presenter;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.Media;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.beldavia.R;
import com.beldavia.android.cache.CacheManager;
import com.beldavia.android.manager.DownloadManager;
import com.beldavia.android.model.Article;
import com.beldavia.android.model.CourseClass;
import com.beldavia.android.model.CourseVideo;
import com.beldavia.android.model.Download;
import com.beldavia.android.model.NetObject;
import com.beldavia.android.model.Top;
import com.beldavia.android.model.Video;
import com.beldavia.android.net.NameValuePair;
import com.beldavia.android.net.NetTask.DowloadPostNetTask;
import com.beldavia.android.net.NetTask.ItemPostNetTask;
import com.beldavia.android.net.NetTask.PostNetTask;
import com.beldavia.android.net.NetTaskManager;
import com.beldavia.android.net.NetUtils;
import com.beldavia.android.receiver.MainReceiver;
import com.beldavia.android.thread.HeadThread;
import com.beldavia.android.utils.AppUtils;
import com.beldavia.android.utils.IOUtil;
import com.beldavia.android.utils.ViewUtils;
import com.beldavia.android.view.InterskyApplication;
import com.beldavia.android.view.activity.AboutActivity;
import com.beldavia.android.view.activity.ArticleDetialActivity;
import com.beldavia.android.view.activity.ArticleListActivity;
import com.beldavia.android.view.activity.ChangeActivity;
import com.beldavia.android.view.activity.ChargeActivity;
import com.beldavia.android.view.activity.CollectActivity;
import com.beldavia.android.view.activity.HistoryActivity;
import com.beldavia.android.view.activity.LocalPlayActivity;
import com.beldavia.android.view.activity.LoginActivity;
import com.beldavia.android.view.activity.MainActivity;
import com.beldavia.android.view.activity.PlayActivity;
import com.beldavia.android.view.adapter.FragmentTabAdapter;
import com.beldavia.android.view.adapter.PicPageAdapter;
import com.beldavia.android.view.fragment.DownloadFragment;
import com.beldavia.android.view.fragment.HomeFragment;
import com.beldavia.android.view.fragment.LearnFragment;
import com.beldavia.android.view.fragment.MyFragment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import okhttp3.MultipartBody;
import okhttp3.MultipartBody.Builder;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Of the lifecycle overrides, Create and Destroy do work; Start, Stop, Resume and Pause are empty,
 * so nothing here pauses requests or the banner tick when the screen goes to the background.
 */
public class MainPresenter implements Presenter {

	/**
	 * Almost all state this presenter reads and writes lives in this activity's public fields:
	 * views, fragments, the filter lists and their current selections, the course page counter,
	 * the banner index and the head image files.
	 */
	public MainActivity mMainActivity;

	/**
	 * Every network task, image load, download-manager callback and banner tick in this class
	 * reports to this handler, so all result handling runs on the thread that created it.
	 */
	public MainHandler mMainHandler;

	/**
	 * Built with this presenter so received broadcasts can call back into it. Create registers it
	 * and Destroy unregisters it; Destroy without a prior Create makes unregisterReceiver throw
	 * IllegalArgumentException.
	 */
	public MainReceiver mMainReceiver = new MainReceiver(this);

	public MainPresenter(MainActivity mMainActivity) {
		this.mMainActivity = mMainActivity;
		// The handler gets the activity rather than the presenter and later reaches the presenter
		// through theActivity.mMainPresenter, so that activity field must point at this instance.
		mMainHandler = new MainHandler(mMainActivity);
	}

	@Override
	public void initView() {
		// The layout has to be set before the findViewById calls below; with no layout inflated
		// they would return null and the casts and listener setup would fail.
		mMainActivity.setContentView(R.layout.activity_main);
		ViewUtils.hidBack(mMainActivity.mActionBar);
		mMainActivity.ob = (EditText) mMainActivity.findViewById(R.id.ob);
		mMainActivity.mHomeImg = (ImageView) mMainActivity
				.findViewById(R.id.home_image);
		mMainActivity.mLearnImg = (ImageView) mMainActivity
				.findViewById(R.id.learn_image);
		mMainActivity.mDownloadImg = (ImageView) mMainActivity
				.findViewById(R.id.download_image);
		mMainActivity.mMyImg = (ImageView) mMainActivity
				.findViewById(R.id.my_image);
		mMainActivity.mBtnHomeImg = (RelativeLayout) mMainActivity
				.findViewById(R.id.home);
		mMainActivity.mBtnLearnImg = (RelativeLayout) mMainActivity
				.findViewById(R.id.learn);
		mMainActivity.mBtnDownloadImg = (RelativeLayout) mMainActivity
				.findViewById(R.id.download);
		mMainActivity.mBtnMyImg = (RelativeLayout) mMainActivity
				.findViewById(R.id.my);
		mMainActivity.mHomeTxt = (TextView) mMainActivity
				.findViewById(R.id.home_text);
		mMainActivity.mLearnTxt = (TextView) mMainActivity
				.findViewById(R.id.learn_text);
		mMainActivity.mDownloadTxt = (TextView) mMainActivity
				.findViewById(R.id.download_text);
		mMainActivity.mMyTxt = (TextView) mMainActivity
				.findViewById(R.id.my_text);
		mMainActivity.mRelativeLayout = (RelativeLayout) mMainActivity
				.findViewById(R.id.shade);
		mMainActivity.mButtomLayer = (LinearLayout) mMainActivity
				.findViewById(R.id.buttom);

		// Slide-in and slide-out animations for the download screen's bottom bar, played by
		// showButtom and hidButtom.
		mMainActivity.showActionDown = AnimationUtils.loadAnimation(
				mMainActivity, R.anim.slide_in_buttom);
		mMainActivity.hideActionDown = AnimationUtils.loadAnimation(
				mMainActivity, R.anim.slide_out_buttom);
		mMainActivity.mSelectAll = (TextView) mMainActivity
				.findViewById(R.id.download_btn_select_all);
		mMainActivity.mDelete = (TextView) mMainActivity
				.findViewById(R.id.download_btn_delete);
		// Adding order fixes the indices the rest of the class relies on: 0 home, 1 learn, 2
		// download, 3 my. Each later cast such as (DownloadFragment) fragments.get(2) breaks with
		// ClassCastException if this order changes.
		mMainActivity.fragments.add(new HomeFragment(this));
		mMainActivity.fragments.add(new LearnFragment(this));
		mMainActivity.fragments.add(new DownloadFragment(this));
		mMainActivity.fragments.add(new MyFragment(this));

		mMainActivity.mBtnMyImg.setOnClickListener(mMainActivity.showMyListener);
		mMainActivity.mBtnDownloadImg
				.setOnClickListener(mMainActivity.showDownloadListener);
		mMainActivity.mBtnLearnImg
				.setOnClickListener(mMainActivity.showLearnListener);
		mMainActivity.mBtnHomeImg
				.setOnClickListener(mMainActivity.showHomeListener);
		mMainActivity.mSelectAll
				.setOnClickListener(mMainActivity.mSelectAlllistener);
		mMainActivity.mDelete.setOnClickListener(mMainActivity.mDeletelistener);
		// The adapter receives the fragment list and the container id; setContent switches tabs
		// through its onCheckedChanged(page).
		mMainActivity.tabAdapter = new FragmentTabAdapter(mMainActivity,
				mMainActivity.fragments, R.id.tab_content);

		// For a logged-in user the expiry difference from AppUtils.isexpired goes to praseExperid,
		// which either logs the user out locally or starts a token refresh.
		if (InterskyApplication.mApp.mUser.islogin) {
			int diff = AppUtils.isexpired(mMainActivity);
			praseExperid(diff);
		}
		// initData seeds the filter lists and starts pending downloads; setContent(0) then shows
		// the home tab and sets its icons and colours.
		initData();
		setContent(0);
	}

	@Override
	public void Create() {
		initView();

		// The action strings must match the senders' strings exactly, including their spellings
		// such as "downlaod_finish" and "updata_home"; a differently spelled action is simply
		// never delivered here.
		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction("updata_my");
		myIntentFilter.addAction("start_play");
		myIntentFilter.addAction("updata_home");
		myIntentFilter.addAction("updata_home_article");
		myIntentFilter.addAction("start_collect");
		myIntentFilter.addAction("start_history");
		myIntentFilter.addAction("downlaod_fail");
		myIntentFilter.addAction("downlaod_finish");
		myIntentFilter.addAction("downlaod_updata");
		myIntentFilter.addAction("downlaod_start");
		// CONNECTIVITY_ACTION is already a String, so String.valueOf returns it unchanged; the
		// receiver thus also hears network changes.
		myIntentFilter
				.addAction(String.valueOf(ConnectivityManager.CONNECTIVITY_ACTION));
		mMainActivity.registerReceiver(mMainReceiver, myIntentFilter);
	}

	@Override
	public void Start() {

	}

	@Override
	public void Stop() {

	}

	@Override
	public void Resume() {

	}

	@Override
	public void Pause() {

	}

	@Override
	public void Destroy() {
		mMainActivity.unregisterReceiver(mMainReceiver);
		// The banner's self-reposting tick stops; replies on their way (a download's play info)
		// are still handled.
		mMainHandler.removeMessages(MainActivity.EVENT_HOME_GET_TOP_NEXT);
	}

	/**
	 * Seeds the three filter lists. Each starts with an entry named by fragment_learn_class_all,
	 * id "0", marked selected and stored as that list's current selection. Orders are all/hot/new
	 * with ids 0/1/2, charge filters are all/uncharge/charge with ids 0/1/2, and categories start
	 * with only "all" until praseCourseClass replaces them. starthot, startNew and startFree pick
	 * entries by these list positions.
	 */
	public void initData() {
		CourseClass mCourseClass = new CourseClass();
		mCourseClass.mCatName = mMainActivity
				.getString(R.string.fragment_learn_class_all);
		mCourseClass.mCourseCatId = "0";
		mCourseClass.isSelect = true;
		mMainActivity.orderSelect = mCourseClass;
		mMainActivity.mOrderClass.add(mCourseClass);

		mCourseClass = new CourseClass();
		mCourseClass.mCatName = mMainActivity
				.getString(R.string.fragment_learn_class_hot);
		mCourseClass.mCourseCatId = "1";
		mMainActivity.mOrderClass.add(mCourseClass);

		mCourseClass = new CourseClass();
		mCourseClass.mCatName = mMainActivity
				.getString(R.string.fragment_learn_class_new);
		mCourseClass.mCourseCatId = "2";
		mMainActivity.mOrderClass.add(mCourseClass);

		mCourseClass = new CourseClass();
		mCourseClass.mCatName = mMainActivity
				.getString(R.string.fragment_learn_class_all);
		mCourseClass.isSelect = true;
		mCourseClass.mCourseCatId = "0";
		mMainActivity.selectSelect = mCourseClass;
		mMainActivity.mSelectClass.add(mCourseClass);

		mCourseClass = new CourseClass();
		mCourseClass.mCatName = mMainActivity
				.getString(R.string.fragment_learn_class_uncharge);
		mCourseClass.mCourseCatId = "1";
		mMainActivity.mSelectClass.add(mCourseClass);

		mCourseClass = new CourseClass();
		mCourseClass.mCatName = mMainActivity
				.getString(R.string.fragment_learn_class_charge);
		mCourseClass.mCourseCatId = "2";
		mMainActivity.mSelectClass.add(mCourseClass);

		mCourseClass = new CourseClass();
		mCourseClass.mCourseCatId = "0";
		mCourseClass.mCatName = mMainActivity
				.getString(R.string.fragment_learn_class_all);
		mCourseClass.isSelect = true;
		mMainActivity.classSelect = mCourseClass;
		mMainActivity.mCourseClass.add(mCourseClass);

		// Starts whatever the download manager has queued, reporting progress to mMainHandler.
		DownloadManager.getInstance().initDownloadTask(mMainHandler,
				mMainActivity);
	}

	/**
	 * Requests one article's detail; the reply string reaches praseArticleDetial through
	 * EVENT_ARTICLE_SUCCESS, which opens the article screen.
	 */
	public void getArticleDetial(String id) {
		// The time is read once so both dateToStamp calls below get the same input and the form
		// and the signature list carry the same timestamp.
		String time = AppUtils.getDateAndTime();
		List<NameValuePair> parms = new ArrayList<NameValuePair>();
		String urlString = NetUtils.getInstance().praseUrl(
				"/api/v1/Article");

		// Each field is added twice, to the multipart form and to parms; parms is what
		// AppUtils.getSign signs, so the signature covers the same name/value pairs the form
		// sends.
		Builder builder = new MultipartBody.Builder();
		builder.setType(MultipartBody.FORM);
		builder.addFormDataPart("method",
				"get.article.item");
		parms.add(new NameValuePair("method",
				"get.article.item"));
		builder.addFormDataPart("appkey", "your_app_key");
		parms.add(new NameValuePair("appkey", "your_app_key"));
		builder.addFormDataPart("token",
				InterskyApplication.mApp.mUser.taken);
		parms.add(new NameValuePair("token",
				InterskyApplication.mApp.mUser.taken));
		builder.addFormDataPart("timestamp",
				AppUtils.dateToStamp(time));
		parms.add(new NameValuePair("timestamp",
				AppUtils.dateToStamp(time)));
		builder.addFormDataPart("article_id", id);
		parms.add(new NameValuePair("article_id", id));
		// The sign field is appended last and is not itself put into parms, so it is not part of
		// the signed input.
		builder.addFormDataPart("sign", AppUtils.getSign(parms));
		RequestBody formBody = builder.build();
		PostNetTask mPostNetTask = new PostNetTask(urlString, mMainHandler,
				MainActivity.EVENT_ARTICLE_SUCCESS, MainActivity.EVENT_ARTICLE_FAIL,
				mMainActivity, formBody, "");
		// The wait dialog shown here is hidden by both the success and the failure case of the
		// handler.
		mMainActivity.waitDialog.show();
		NetTaskManager.getInstance().addNetTask(mPostNetTask);
	}

	/**
	 * Requests one course's detail; EVENT_VIDEO_SUCCESS hands the reply to praseCouseDetial, which
	 * builds a CourseVideo and goes through doStart's login and vip checks.
	 */
	public void getCourseDetial(String id) {
		String time = AppUtils.getDateAndTime();
		List<NameValuePair> parms = new ArrayList<NameValuePair>();
		String urlString = NetUtils.getInstance().praseUrl(
				"/api/v1/Course");

		Builder builder = new MultipartBody.Builder();
		builder.setType(MultipartBody.FORM);
		builder.addFormDataPart("method", "get.course.item");
		parms.add(new NameValuePair("method",
				"get.course.item"));
		builder.addFormDataPart("appkey", "your_app_key");
		parms.add(new NameValuePair("appkey", "your_app_key"));
		builder.addFormDataPart("token",
				InterskyApplication.mApp.mUser.taken);
		parms.add(new NameValuePair("token",
				InterskyApplication.mApp.mUser.taken));
		builder.addFormDataPart("timestamp",
				AppUtils.dateToStamp(time));
		parms.add(new NameValuePair("timestamp",
				AppUtils.dateToStamp(time)));
		builder.addFormDataPart("course_id", id);
		parms.add(new NameValuePair("course_id", id));
		builder.addFormDataPart("sign", AppUtils.getSign(parms));
		RequestBody formBody = builder.build();
		PostNetTask mPostNetTask = new PostNetTask(urlString, mMainHandler,
				MainActivity.EVENT_VIDEO_SUCCESS, MainActivity.EVENT_VIDEO_FAIL,
				mMainActivity, formBody, "");
		mMainActivity.waitDialog.show();
		NetTaskManager.getInstance().addNetTask(mPostNetTask);
	}

	/**
	 * Fetches the user's last playback position for a course before playing it. ItemPostNetTask
	 * carries mCourseVideo so the reply's NetObject.item returns it; success fills lastDuring in
	 * praseCurrent, and failure plays from the start via startVideo.
	 */
	public void getCourseHis(CourseVideo mCourseVideo) {
		String time = AppUtils.getDateAndTime();
		List<NameValuePair> parms = new ArrayList<NameValuePair>();
		String urlString = NetUtils.getInstance().praseUrl(
				"/api/v1/CourseHistory");

		Builder builder = new MultipartBody.Builder();
		builder.setType(MultipartBody.FORM);
		builder.addFormDataPart("method",
				"get.course.history.item");
		parms.add(new NameValuePair("method",
				"get.course.history.item"));
		builder.addFormDataPart("appkey", "your_app_key");
		parms.add(new NameValuePair("appkey", "your_app_key"));
		builder.addFormDataPart("token",
				InterskyApplication.mApp.mUser.taken);
		parms.add(new NameValuePair("token",
				InterskyApplication.mApp.mUser.taken));
		builder.addFormDataPart("timestamp",
				AppUtils.dateToStamp(time));
		parms.add(new NameValuePair("timestamp",
				AppUtils.dateToStamp(time)));
		builder.addFormDataPart("course_id",
				mCourseVideo.mCourseId);
		parms.add(new NameValuePair("course_id",
				mCourseVideo.mCourseId));
		builder.addFormDataPart("sign", AppUtils.getSign(parms));
		RequestBody formBody = builder.build();
		ItemPostNetTask mPostNetTask = new ItemPostNetTask(urlString,
				mMainHandler, MainActivity.EVENT_VIDEO_CURRENT_SUCCESS,
				MainActivity.EVENT_VIDEO_CURRENT_FAIL, mMainActivity, formBody,
				"", mCourseVideo);
		mMainActivity.waitDialog.show();
		NetTaskManager.getInstance().addNetTask(mPostNetTask);
	}

	/**
	 * Parses the upload reply and stores its data.hash as the user's head_pic. A missing hash or
	 * unparsable JSON leaves hash empty, and then the wait dialog is hidden, the failure message is
	 * shown and no request is sent.
	 */
	private void mUpadaHead(String json) {
		String hash = "";
		try {
			JSONObject jsonObject = new JSONObject(json);
			JSONObject arrayobject = jsonObject.getJSONObject("data");
			hash = arrayobject.getString("hash");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Only a non-empty hash leads to the profile update; the upload's wait dialog stays up
		// across the two requests and is hidden by the set-head reply.
		if (hash.length() > 0) {
			String time = AppUtils.getDateAndTime();
			List<NameValuePair> parms = new ArrayList<NameValuePair>();
			String urlString = NetUtils.getInstance().praseUrl(
					"/api/v1/User");

			Builder builder = new MultipartBody.Builder();
			builder.setType(MultipartBody.FORM);
			builder.addFormDataPart("method", "set.user.item");
			parms.add(new NameValuePair("method",
					"set.user.item"));
			builder.addFormDataPart("client_id",
					InterskyApplication.mApp.mUser.mUserAccount);
			parms.add(new NameValuePair("client_id",
					InterskyApplication.mApp.mUser.mUserAccount));
			builder.addFormDataPart("appkey", "your_app_key");
			parms.add(new NameValuePair("appkey",
					"your_app_key"));
			builder.addFormDataPart("token",
					InterskyApplication.mApp.mUser.taken);
			parms.add(new NameValuePair("token",
					InterskyApplication.mApp.mUser.taken));
			builder.addFormDataPart("timestamp",
					AppUtils.dateToStamp(time));
			parms.add(new NameValuePair("timestamp", AppUtils
					.dateToStamp(time)));
			builder.addFormDataPart("head_pic", hash);
			parms.add(new NameValuePair("head_pic", hash));
			builder.addFormDataPart("sign", AppUtils.getSign(parms));
			RequestBody formBody = builder.build();
			// Success runs prasehead, which stores the returned head_pic, and then reloads the
			// head view from headFileOld.
			PostNetTask mPostNetTask = new PostNetTask(urlString,
					mMainHandler, MainActivity.EVENT_SET_HEAD_SUCCESS,
					MainActivity.EVENT_SET_HEAD_FAIL, mMainActivity, formBody, "");
			mMainActivity.waitDialog.show();
			NetTaskManager.getInstance().addNetTask(mPostNetTask);
		} else {
			mMainActivity.waitDialog.hide();
			ViewUtils
					.showMessage(mMainActivity, mMainActivity.getString(R.string.fragment_my_up_head_fail));
		}
	}

	/**
	 * Asks the server to end the session. Both reply cases call praseLogout, so the local login is
	 * cleared even when the request fails; only success also reloads the home articles.
	 */
	public void doLogout() {
		String time = AppUtils.getDateAndTime();
		List<NameValuePair> parms = new ArrayList<NameValuePair>();
		String urlString = NetUtils.getInstance().praseUrl(
				"/api/v1/User");

		Builder builder = new MultipartBody.Builder();
		builder.setType(MultipartBody.FORM);
		builder.addFormDataPart("method",
				"logout.user.user");
		parms.add(new NameValuePair("method",
				"logout.user.user"));
		builder.addFormDataPart("appkey", "your_app_key");
		parms.add(new NameValuePair("appkey", "your_app_key"));
		builder.addFormDataPart("token",
				InterskyApplication.mApp.mUser.taken);
		parms.add(new NameValuePair("token",
				InterskyApplication.mApp.mUser.taken));
		builder.addFormDataPart("timestamp",
				AppUtils.dateToStamp(time));
		parms.add(new NameValuePair("timestamp",
				AppUtils.dateToStamp(time)));
		builder.addFormDataPart("sign", AppUtils.getSign(parms));
		RequestBody formBody = builder.build();
		PostNetTask mPostNetTask = new PostNetTask(urlString, mMainHandler,
				MainActivity.EVENT_LOGOUT_SUCCESS, MainActivity.EVENT_LOGOUT_FAIL, mMainActivity, formBody,
				"");
		mMainActivity.waitDialog.show();
		NetTaskManager.getInstance().addNetTask(mPostNetTask);
	}

	/**
	 * Fetches the profile for the logged-in account; the success case stores it through praseUser,
	 * reloads the user with AppUtils.initUser and redraws the "my" tab with mUpdataUser.
	 */
	public void getUseinfo() {
		String time = AppUtils.getDateAndTime();
		List<NameValuePair> parms = new ArrayList<NameValuePair>();
		String urlString = NetUtils.getInstance().praseUrl(
				"/api/v1/User");

		Builder builder = new MultipartBody.Builder();
		builder.setType(MultipartBody.FORM);
		builder.addFormDataPart("method", "get.user.item");
		parms.add(new NameValuePair("method",
				"get.user.item"));
		builder.addFormDataPart("appkey", "your_app_key");
		parms.add(new NameValuePair("appkey", "your_app_key"));
		builder.addFormDataPart("token",
				InterskyApplication.mApp.mUser.taken);
		parms.add(new NameValuePair("token",
				InterskyApplication.mApp.mUser.taken));
		builder.addFormDataPart("timestamp",
				AppUtils.dateToStamp(time));
		parms.add(new NameValuePair("timestamp",
				AppUtils.dateToStamp(time)));
		builder.addFormDataPart("client_id",
				InterskyApplication.mApp.mUser.mUserAccount);
		parms.add(new NameValuePair("client_id",
				InterskyApplication.mApp.mUser.mUserAccount));
		builder.addFormDataPart("sign", AppUtils.getSign(parms));
		RequestBody formBody = builder.build();
		PostNetTask mPostNetTask = new PostNetTask(urlString, mMainHandler,
				MainActivity.EVENT_GET_USER_SUCCESS, MainActivity.EVENT_GET_USER_FAIL, mMainActivity,
				formBody, "");
		mMainActivity.waitDialog.show();
		NetTaskManager.getInstance().addNetTask(mPostNetTask);

	}

	/**
	 * Unsigned request carrying just the method field; the reply replaces the category list in
	 * praseCourseClass.
	 */
	public void getCourseClassListAll() {
		String time = AppUtils.getDateAndTime();
		String urlString = NetUtils.getInstance().praseUrl(
				"/api/v1/CourseCat");

		Builder builder = new MultipartBody.Builder();
		builder.setType(MultipartBody.FORM);
		builder.addFormDataPart("method",
				"get.course.cat.list");
		RequestBody formBody = builder.build();
		PostNetTask mPostNetTask = new PostNetTask(urlString, mMainHandler,
				MainActivity.EVENT_LEARN_GET_COURSE_CLASS_LIST_SUCCESS, MainActivity.EVENT_LEARN_GET_COURSE_CLASS_LIST_FAIL,
				mMainActivity, formBody, "");
		mMainActivity.waitDialog.show();
		NetTaskManager.getInstance().addNetTask(mPostNetTask);
	}

	/**
	 * Home-page course strip: first page, three items, filtered by the current category. A
	 * logged-out user sends an empty token rather than omitting the field.
	 */
	public void getCourseListAllHome() {
		String time = AppUtils.getDateAndTime();
		String urlString = NetUtils.getInstance().praseUrl(
				"/api/v1/Course");

		Builder builder = new MultipartBody.Builder();
		builder.setType(MultipartBody.FORM);
		builder.addFormDataPart("method", "get.course.list");
		builder.addFormDataPart("course_cat_id",
				mMainActivity.classSelect.mCourseCatId);

		if (InterskyApplication.mApp.mUser.islogin) {
			builder.addFormDataPart("token",
					InterskyApplication.mApp.mUser.taken);
		} else {
			builder.addFormDataPart("token", "");
		}
		builder.addFormDataPart("page_no", String.valueOf(1));
		builder.addFormDataPart("page_size", "3");
		builder.addFormDataPart("order_type", "desc");
		builder.addFormDataPart("order_field", "page_view");
		builder.addFormDataPart("order_type", "desc");
		builder.addFormDataPart("order_field", "update_time");
		RequestBody formBody = builder.build();
		PostNetTask mPostNetTask = new PostNetTask(urlString, mMainHandler,
				MainActivity.EVENT_HOME_COURSE_SUCCESS,
				MainActivity.EVENT_HOME_COURSE_FAIL, mMainActivity, formBody, "");
		mMainActivity.waitDialog.show();
		NetTaskManager.getInstance().addNetTask(mPostNetTask);
	}

	/**
	 * Loads one page of the learn-tab list. page_no comes from coursePage, which praseCourse
	 * increments after each non-empty page; callers that start a new query reset coursePage to 1
	 * and clear mCourseVideo first. Example: after two loaded pages coursePage is 3, so the next
	 * call asks for page 3.
	 */
	public void getCourseListAll() {
		String time = AppUtils.getDateAndTime();
		String urlString = NetUtils.getInstance().praseUrl(
				"/api/v1/Course");

		Builder builder = new MultipartBody.Builder();
		builder.setType(MultipartBody.FORM);
		builder.addFormDataPart("method", "get.course.list");
		builder.addFormDataPart("course_cat_id",
				mMainActivity.classSelect.mCourseCatId);
		// The charge filter is chosen by display name, not id: uncharge sends is_vip 0, charge
		// sends is_vip 1, and any other name sends no is_vip field at all.
		if (mMainActivity.selectSelect
				.mCatName
				.equals(mMainActivity
						.getString(R.string.fragment_learn_class_uncharge))) {
			builder.addFormDataPart("is_vip", "0");
		} else if (mMainActivity.selectSelect
				.mCatName
				.equals(mMainActivity
						.getString(R.string.fragment_learn_class_charge))) {
			builder.addFormDataPart("is_vip", "1");
		}
		builder.addFormDataPart("page_no",
				String.valueOf(mMainActivity.coursePage));
		builder.addFormDataPart("page_size", "30");
		if (InterskyApplication.mApp.mUser.islogin) {
			builder.addFormDataPart("token",
					InterskyApplication.mApp.mUser.taken);
		} else {
			builder.addFormDataPart("token", "");
		}

		// Ordering is also chosen by display name: hot sorts by page_view descending, new by
		// update_time descending, and any other name adds no order fields.
		if (mMainActivity.orderSelect
				.mCatName
				.equals(mMainActivity
						.getString(R.string.fragment_learn_class_comprehensive))) {

		} else if (mMainActivity.orderSelect
				.mCatName
				.equals(mMainActivity
						.getString(R.string.fragment_learn_class_hot))) {
			builder.addFormDataPart("order_type", "desc");
			builder.addFormDataPart("order_field", "page_view");
		} else if (mMainActivity.orderSelect
				.mCatName
				.equals(mMainActivity
						.getString(R.string.fragment_learn_class_new))) {
			builder.addFormDataPart("order_type", "desc");
			builder.addFormDataPart("order_field", "update_time");
		}
		RequestBody formBody = builder.build();
		PostNetTask mPostNetTask = new PostNetTask(urlString, mMainHandler,
				MainActivity.EVENT_LEARN_GET_COURSE_LIST_SUCCESS, MainActivity.EVENT_LEARN_GET_COURSE_LIST_FAIL, mMainActivity,
				formBody, "");
		mMainActivity.waitDialog.show();
		NetTaskManager.getInstance().addNetTask(mPostNetTask);
	}
	
	/**
	 * Keyword search variant: same paging, category and ordering as getCourseListAll but with a
	 * title field and no is_vip field. It reports with the same message codes, so praseCourse
	 * appends its results in the same way.
	 */
	public void getCourseListAll(String keyword) {
		String time = AppUtils.getDateAndTime();
		String urlString = NetUtils.getInstance().praseUrl(
				"/api/v1/Course");

		Builder builder = new MultipartBody.Builder();
		builder.setType(MultipartBody.FORM);
		builder.addFormDataPart("method", "get.course.list");
		builder.addFormDataPart("course_cat_id",
				mMainActivity.classSelect.mCourseCatId);
		builder.addFormDataPart("page_no",
				String.valueOf(mMainActivity.coursePage));
		builder.addFormDataPart("page_size", "30");
		builder.addFormDataPart("title", keyword);
		if (InterskyApplication.mApp.mUser.islogin) {
			builder.addFormDataPart("token",
					InterskyApplication.mApp.mUser.taken);
		} else {
			builder.addFormDataPart("token", "");
		}

		if (mMainActivity.orderSelect
				.mCatName
				.equals(mMainActivity
						.getString(R.string.fragment_learn_class_comprehensive))) {

		} else if (mMainActivity.orderSelect
				.mCatName
				.equals(mMainActivity
						.getString(R.string.fragment_learn_class_hot))) {
			builder.addFormDataPart("order_type", "desc");
			builder.addFormDataPart("order_field", "page_view");
		} else if (mMainActivity.orderSelect
				.mCatName
				.equals(mMainActivity
						.getString(R.string.fragment_learn_class_new))) {
			builder.addFormDataPart("order_type", "desc");
			builder.addFormDataPart("order_field", "update_time");
		}
		RequestBody formBody = builder.build();
		PostNetTask mPostNetTask = new PostNetTask(urlString, mMainHandler,
				MainActivity.EVENT_LEARN_GET_COURSE_LIST_SUCCESS, MainActivity.EVENT_LEARN_GET_COURSE_LIST_FAIL, mMainActivity,
				formBody, "");
		mMainActivity.waitDialog.show();
		NetTaskManager.getInstance().addNetTask(mPostNetTask);
	}

	/**
	 * Home article strip, first page of three. Signed over method, token and paging only; unlike
	 * the other signed requests it sends no appkey or timestamp.
	 */
	public void getArticleAll() {
		String time = AppUtils.getDateAndTime();
		List<NameValuePair> parms = new ArrayList<NameValuePair>();
		String urlString = NetUtils.getInstance().praseUrl(
				"/api/v1/Article");

		Builder builder = new MultipartBody.Builder();
		builder.setType(MultipartBody.FORM);
		builder.addFormDataPart("method",
				"get.article.list");
		parms.add(new NameValuePair("method",
				"get.article.list"));
		if (InterskyApplication.mApp.mUser.islogin) {
			builder.addFormDataPart("token",
					InterskyApplication.mApp.mUser.taken);
			parms.add(new NameValuePair("token",
					InterskyApplication.mApp.mUser.taken));
		} else {
			builder.addFormDataPart("token", "");
			parms.add(new NameValuePair("token", ""));
		}
		builder.addFormDataPart("page_no", "1");
		parms.add(new NameValuePair("page_no", "1"));
		builder.addFormDataPart("page_size", "3");
		parms.add(new NameValuePair("page_size", "3"));
		builder.addFormDataPart("sign", AppUtils.getSign(parms));
		RequestBody formBody = builder.build();
		PostNetTask mPostNetTask = new PostNetTask(urlString, mMainHandler,
				MainActivity.EVENT_HOME_GET_ARTICLE_SUCCESS, MainActivity.EVENT_HOME_GET_ARTICLE_FAIL,
				mMainActivity, formBody, "");
		mMainActivity.waitDialog.show();
		NetTaskManager.getInstance().addNetTask(mPostNetTask);
	}

	/**
	 * Looks up a course's video directory to queue a download. The Video carries the course id and
	 * cover image through DowloadPostNetTask so praseVideoList gets them back in NetObject.item.
	 * No wait dialog is shown here, and no failure-side state is changed.
	 */
	public void getVideList(CourseVideo mCourseVideo) {
		String time = AppUtils.getDateAndTime();
		List<NameValuePair> parms = new ArrayList<NameValuePair>();
		String urlString = NetUtils.getInstance().praseUrl(
				"/api/v1/CourseDirectory");

		Builder builder = new MultipartBody.Builder();
		builder.setType(MultipartBody.FORM);
		builder.addFormDataPart("method",
				"get.course.directory.list");
		parms.add(new NameValuePair("method",
				"get.course.directory.list"));
		builder.addFormDataPart("appkey", "your_app_key");
		parms.add(new NameValuePair("appkey", "your_app_key"));
		builder.addFormDataPart("token",
				InterskyApplication.mApp.mUser.taken);
		parms.add(new NameValuePair("token",
				InterskyApplication.mApp.mUser.taken));
		builder.addFormDataPart("timestamp",
				AppUtils.dateToStamp(time));
		parms.add(new NameValuePair("timestamp",
				AppUtils.dateToStamp(time)));
		builder.addFormDataPart("course_id",
				mCourseVideo.mCourseId);
		parms.add(new NameValuePair("course_id",
				mCourseVideo.mCourseId));
		builder.addFormDataPart("sign", AppUtils.getSign(parms));
		RequestBody formBody = builder.build();
		Video mVideo = new Video();
		mVideo.mCourseId = mCourseVideo.mCourseId;
		mVideo.image = mCourseVideo.mImage;
		DowloadPostNetTask mPostNetTask = new DowloadPostNetTask(urlString,
				mMainHandler, MainActivity.EVENT_DOWNLOAD_GET_VIDEO_LIST_SUCCESS,
				MainActivity.EVENT_DOWNLOAD_GET_VIDEO_LIST_FAIL, mMainActivity, formBody, mVideo);
		NetTaskManager.getInstance().addNetTask(mPostNetTask);
	}

	/**
	 * Fetches the home banner items; the reply is parsed by praseTop, which rebuilds the banner
	 * pager.
	 */
	public void getToPic() {
		String time = AppUtils.getDateAndTime();
		String urlString = NetUtils.getInstance().praseUrl(
				"/api/v1/Topic");

		Builder builder = new MultipartBody.Builder();
		builder.setType(MultipartBody.FORM);
		builder.addFormDataPart("method", "get.topic.list");
		RequestBody formBody = builder.build();
		PostNetTask mPostNetTask = new PostNetTask(urlString, mMainHandler,
				MainActivity.EVENT_HOME_GET_TOP_SUCCESS, MainActivity.EVENT_HOME_GET_TOP_FAIL, mMainActivity,
				formBody, "");
		mMainActivity.waitDialog.show();
		NetTaskManager.getInstance().addNetTask(mPostNetTask);
	}

	/**
	 * Acts on the expiry difference: any negative value clears the login flag in login_info and in
	 * memory; 0, 1 or 2 asks AppUtils.doFelash to refresh, replying with message 1307 (stored by
	 * praseToken) or 1308 (dialog hidden). Example: -1 logs out, 2 refreshes, 3 does nothing.
	 */
	public void praseExperid(int diff) {
		if (diff < 0) {
			SharedPreferences sharedPre = mMainActivity.getSharedPreferences(
					"login_info", mMainActivity.MODE_PRIVATE);
			Editor ed = sharedPre.edit();
			ed.putBoolean("userloginflag", false);
			InterskyApplication.mApp.mUser.islogin = false;
			// commit writes the preference synchronously, so the flag is on disk before the method
			// returns.
			ed.commit();
		} else if (diff < 3) {
			AppUtils.doFelash(mMainActivity, 1307,
					1308, mMainHandler);
		}
	}

	/**
	 * nowPage is set before the switch so other code sees the new tab at once. The selected tab
	 * gets its active icon and text colour rgb(152, 231, 209); the others get rgb(77, 77, 77).
	 * Pages 0, 1 and 3 also leave download edit mode; page 2 refreshes the download views. Any
	 * other page value only sets nowPage and calls the adapter.
	 */
	public void setContent(int page) {
		mMainActivity.nowPage = page;
		mMainActivity.tabAdapter.onCheckedChanged(page);
		switch (mMainActivity.nowPage) {
		case 0:
			mMainActivity.mHomeImg.setImageResource(R.drawable.home_active);
			mMainActivity.mLearnImg.setImageResource(R.drawable.list);
			mMainActivity.mDownloadImg
					.setImageResource(R.drawable.downloaditem);
			mMainActivity.mMyImg.setImageResource(R.drawable.user);
			mMainActivity.mHomeTxt.setTextColor(Color.rgb(152, 231, 209));
			mMainActivity.mLearnTxt.setTextColor(Color.rgb(77, 77, 77));
			mMainActivity.mDownloadTxt.setTextColor(Color.rgb(77, 77, 77));
			mMainActivity.mMyTxt.setTextColor(Color.rgb(77, 77, 77));
			// The last argument differs by tab: false on home, true on learn.
			ViewUtils.showEdit(mMainActivity.mActionBar,
					mMainActivity.mOnEditorActionListener, false);
			ViewUtils.hidBack(mMainActivity.mActionBar);
			DownloadFragment mDownloadFragment = (DownloadFragment) mMainActivity.fragments
					.get(2);
			// The download adapter is null until the download fragment has built its view, hence
			// the two null checks.
			if (mDownloadFragment != null
					&& mDownloadFragment.mDownloadItemAdapter != null) {
				mDownloadFragment.mDownloadItemAdapter.setEdit(false);
			}
			break;
		case 1:
			mMainActivity.mHomeImg.setImageResource(R.drawable.home);
			mMainActivity.mLearnImg.setImageResource(R.drawable.list_active);
			mMainActivity.mDownloadImg
					.setImageResource(R.drawable.downloaditem);
			mMainActivity.mMyImg.setImageResource(R.drawable.user);
			mMainActivity.mHomeTxt.setTextColor(Color.rgb(77, 77, 77));
			mMainActivity.mLearnTxt.setTextColor(Color.rgb(152, 231, 209));
			mMainActivity.mDownloadTxt.setTextColor(Color.rgb(77, 77, 77));
			mMainActivity.mMyTxt.setTextColor(Color.rgb(77, 77, 77));
			ViewUtils.showEdit(mMainActivity.mActionBar,
					mMainActivity.mOnEditorActionListener, true);
			ViewUtils.hidBack(mMainActivity.mActionBar);
			mDownloadFragment = (DownloadFragment) mMainActivity.fragments
					.get(2);
			if (mDownloadFragment != null
					&& mDownloadFragment.mDownloadItemAdapter != null) {
				mDownloadFragment.mDownloadItemAdapter.setEdit(false);
			}
			break;
		case 2:
			mMainActivity.mHomeImg.setImageResource(R.drawable.home);
			mMainActivity.mLearnImg.setImageResource(R.drawable.list);
			mMainActivity.mDownloadImg
					.setImageResource(R.drawable.downloaditem_active);
			mMainActivity.mMyImg.setImageResource(R.drawable.user);
			mMainActivity.mHomeTxt.setTextColor(Color.rgb(77, 77, 77));
			mMainActivity.mLearnTxt.setTextColor(Color.rgb(77, 77, 77));
			mMainActivity.mDownloadTxt.setTextColor(Color.rgb(152, 231, 209));
			mMainActivity.mMyTxt.setTextColor(Color.rgb(77, 77, 77));
			// Page 2 puts an "edit" button on the action bar; mRightBtnlistener leads to doEdit,
			// which toggles the label between edit and cancel.
			ViewUtils.setTitle(mMainActivity.mActionBar,
					mMainActivity.getString(R.string.main_download));
			ViewUtils.setRightBtnText(mMainActivity.mActionBar,
					mMainActivity.mRightBtnlistener,
					mMainActivity.getString(R.string.keyword_edit));
			ViewUtils.hidBack(mMainActivity.mActionBar);
			updataDownloadViews();
			break;
		case 3:
			mMainActivity.mHomeImg.setImageResource(R.drawable.home);
			mMainActivity.mLearnImg.setImageResource(R.drawable.list);
			mMainActivity.mDownloadImg
					.setImageResource(R.drawable.downloaditem);
			mMainActivity.mMyImg.setImageResource(R.drawable.user_active);
			mMainActivity.mHomeTxt.setTextColor(Color.rgb(77, 77, 77));
			mMainActivity.mLearnTxt.setTextColor(Color.rgb(77, 77, 77));
			mMainActivity.mDownloadTxt.setTextColor(Color.rgb(77, 77, 77));
			mMainActivity.mMyTxt.setTextColor(Color.rgb(152, 231, 209));
			ViewUtils.setTitle(mMainActivity.mActionBar,
					mMainActivity.getString(R.string.main_my));
			ViewUtils.hidBack(mMainActivity.mActionBar);
			ViewUtils.hidRight(mMainActivity.mActionBar);
			mDownloadFragment = (DownloadFragment) mMainActivity.fragments
					.get(2);
			if (mDownloadFragment != null
					&& mDownloadFragment.mDownloadItemAdapter != null) {
				mDownloadFragment.mDownloadItemAdapter.setEdit(false);
			}
			// User info is re-fetched each time the "my" tab is shown while logged in.
			if (InterskyApplication.mApp.mUser.islogin) {
				getUseinfo();
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Rebuilds the banner from mHomeTops: detaches the old adapter, clears pages and dots, resets
	 * the index to 0, adds one page and one dot per item with only the first dot selected,
	 * attaches a fresh adapter and schedules the first advance. Example: four items give four
	 * pages and dots selected, plain, plain, plain.
	 */
	public void initHomeTopData() {
		HomeFragment mHomeFragment = (HomeFragment) mMainActivity.fragments
				.get(0);
		if (mHomeFragment != null) {
			mHomeFragment.mTopLayer.setAdapter(null);
			mHomeFragment.topViews.clear();
			mHomeFragment.mDotLayer.removeAllViews();
			mMainActivity.select = 0;
			// Removing the pending tick before scheduling a new one keeps a single 3-second chain;
			// each refresh would otherwise add another chain and the banner would advance faster.
			mMainHandler.removeMessages(MainActivity.EVENT_HOME_GET_TOP_NEXT);
			for (int i = 0; i < mMainActivity.mHomeTops.size(); i++) {
				mHomeFragment.topViews.add(initTopView(mMainActivity.mHomeTops
						.get(i)));
				if (i == 0) {
					mHomeFragment.mDotLayer.addView(initDotView(true));
				} else {
					mHomeFragment.mDotLayer.addView(initDotView(false));
				}
			}
			PicPageAdapter mPicPageAdapter = new PicPageAdapter(
					mHomeFragment.topViews, mMainHandler, mMainActivity);
			mHomeFragment.mTopLayer.setAdapter(mPicPageAdapter);
			mMainHandler.sendEmptyMessageDelayed(MainActivity.EVENT_HOME_GET_TOP_NEXT, 3000);
		}
	}

	/**
	 * Appends one view per stored article; praseArticle empties the layer before calling this, so
	 * views are not doubled.
	 */
	public void initHomeArticleData() {

		HomeFragment mHomeFragment = (HomeFragment) mMainActivity.fragments
				.get(0);
		if (mHomeFragment != null) {
			for (int i = 0; i < mMainActivity.mHomeArticles.size(); i++) {
				mHomeFragment.mArticleLayer.addView(initArticleView(mMainActivity.mHomeArticles
						.get(i)));
			}
		}
	}

	/**
	 * Appends one row per home course; praseCourseHome clears mVideoLayer first for the same
	 * reason.
	 */
	public void initHomeVideoData() {

		HomeFragment mHomeFragment = (HomeFragment) mMainActivity.fragments
				.get(0);
		if (mHomeFragment != null) {
			for (int i = 0; i < mMainActivity.mHomeVideos.size(); i++) {
				mHomeFragment.mVideoLayer.addView(initVideoView(mMainActivity.mHomeVideos
						.get(i)));
			}
		}
	}

	/**
	 * Builds one course row. The CourseVideo is set as the tag of both the row and its download
	 * icon, so the shared listeners read it back with getTag. The cover loads through
	 * CacheManager, which reports with EVENT_LEARN_GET_COURSE_IMAGE; that handler case retries the
	 * load from the view's tag.
	 */
	public View initVideoView(CourseVideo mCourseVideo) {

		View mView = mMainActivity.getLayoutInflater().inflate(
				R.layout.item_course_video, null);
		TextView name = (TextView) mView.findViewById(R.id.video_item_name);
		TextView viewcount = (TextView) mView
				.findViewById(R.id.video_item_view);
		TextView charge = (TextView) mView
				.findViewById(R.id.video_item_charge);
		TextView des = (TextView) mView.findViewById(R.id.video_item_des);
		ImageView img = (ImageView) mView.findViewById(R.id.video_item_image);
		name.setText(mCourseVideo.mTitle);
		mView.setTag(mCourseVideo);
		mView.setOnClickListener(doVideoListener);
		// Text is the play-count label, the number and the suffix string joined with no spaces.
		viewcount.setText(mMainActivity
				.getString(R.string.fragment_learn_play_count)
				+ String.valueOf(mCourseVideo.mPageView)
				+ mMainActivity.getString(R.string.fragment_learn_ci));
		ImageView download = (ImageView) mView
				.findViewById(R.id.download);
		download.setTag(mCourseVideo);
		download.setOnClickListener(doDownloadListener);
		des.setText(mCourseVideo.des);
		download.setVisibility(View.VISIBLE);
		download.setImageResource(R.drawable.cdownload);
		
		// is_vip is kept as a string; exactly "0" is labelled free, any other value is labelled
		// charged.
		if (mCourseVideo.mVip.equals("0")) {
			charge.setText(mMainActivity
					.getString(R.string.fragment_learn_class_uncharge));
		} else {
			charge.setText(mMainActivity
					.getString(R.string.fragment_learn_class_charge));
		}
		CacheManager.getInstance(mMainActivity).getImageNet(img,
				mCourseVideo.mImage,
				NetUtils.getInstance().getAttachmentUrl(mCourseVideo.mImage),
				MainActivity.EVENT_LEARN_GET_COURSE_IMAGE, mMainActivity, mMainHandler, 0);
		return mView;
	}

	/**
	 * Download icon on a course row; doDownlaod then decides among the already-queued message, the
	 * download, the charge screen and the login screen.
	 */
	public OnClickListener doDownloadListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			doDownlaod((CourseVideo) v.getTag());
		}
	};

	/**
	 * Row tap goes straight to the playback-history request, without the login check in doStart; a
	 * failed history request still plays the course via startVideo.
	 */
	public OnClickListener doVideoListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			getCourseHis((CourseVideo) v.getTag());
		}
	};

	/**
	 * Entry point for playing a course from parsed detail. Logged-in users fetch the history
	 * position first. Logged-out users play free courses directly and are sent to login, with the
	 * course attached, for vip courses. Integer.valueOf throws NumberFormatException if mVip is
	 * not a decimal string.
	 */
	public void doStart(CourseVideo mCourseVideo) {
		if (InterskyApplication.mApp.mUser.islogin) {
			getCourseHis(mCourseVideo);
		} else {
			if(Integer.valueOf(mCourseVideo.mVip) == 0){
				startVideo(mCourseVideo);
			}else{
				startLogin(mCourseVideo);
			}
		}
	}

	/**
	 * Order of checks: a course already known to the download manager only shows a message; a free
	 * course is queued; a vip course is queued only for a logged-in user whose vip is valid, goes
	 * to the charge screen for other logged-in users and to login otherwise.
	 */
	public void doDownlaod(CourseVideo mCourseVideo) {
		if (DownloadManager.getInstance().checkCourse(mCourseVideo)) {
			ViewUtils.showMessage(mMainActivity,
					mMainActivity.getString(R.string.download_has));
		} else {
			if(Integer.valueOf(mCourseVideo.mVip) == 0){
				getVideList(mCourseVideo);
			}else if (InterskyApplication.mApp.mUser.islogin) {
				if (AppUtils
						.checkVip(InterskyApplication.mApp.mUser.mVip)) {
					getVideList(mCourseVideo);
				} else {
					Intent intent = new Intent(mMainActivity,
							ChargeActivity.class);
					mMainActivity.startActivity(intent);
				}
			}else{
				Intent intent = new Intent(mMainActivity,
						LoginActivity.class);
				mMainActivity.startActivity(intent);
			}
		}
	}

	/**
	 * Creates one banner indicator dot; topNext and updataPage swap the same two drawables as the
	 * index moves.
	 */
	public View initDotView(boolean select) {
		View dview = mMainActivity.getLayoutInflater().inflate(
				R.layout.view_dote, null);
		TextView dot = (TextView) dview.findViewById(R.id.view_image);
		if (select) {
			dot.setBackgroundResource(R.drawable.shape_circle_dote_s);
		} else {
			dot.setBackgroundResource(R.drawable.shape_circle_dote);
		}
		return dview;
	}

	/**
	 * A banner page carries its Top as the tag; mTopistener reads it back and, judging by
	 * startTop's signature, passes it there.
	 */
	public View initTopView(Top mTop) {
		View mView = mMainActivity.getLayoutInflater().inflate(
				R.layout.page_image, null);
		ImageView view = (ImageView) mView.findViewById(R.id.page_image);
		mView.setTag(mTop);
		mView.setOnClickListener(mMainActivity.mTopistener);
		return mView;
	}

	/**
	 * Builds one article row the same way as initVideoView: tag the Article, click through
	 * mArticelistener, load the image with the shared image message code. The count text reads
	 * "label: 42" for 42 views.
	 */
	public View initArticleView(Article mArticle) {
		View mView = mMainActivity.getLayoutInflater().inflate(
				R.layout.item_article, null);
		TextView name = (TextView) mView.findViewById(R.id.article_item_name);
		TextView viewcount = (TextView) mView
				.findViewById(R.id.article_item_view);
		TextView des = (TextView) mView.findViewById(R.id.article_item_des);
		des.setText(mArticle.des);
		name.setText(mArticle.mTitle);
		viewcount.setText(mMainActivity
				.getString(R.string.fragment_home_article_watch)
				+ ": "
				+ String.valueOf(mArticle.mPageView));
		ImageView img = (ImageView) mView.findViewById(R.id.article_item_image);
		mView.setTag(mArticle);
		mView.setOnClickListener(mMainActivity.mArticelistener);
		CacheManager.getInstance(mMainActivity).getImageNet(img,
				mArticle.mImage,
				NetUtils.getInstance().getAttachmentUrl(mArticle.mImage),
				MainActivity.EVENT_LEARN_GET_COURSE_IMAGE, mMainActivity, mMainHandler,
				0);
		return mView;
	}

	/**
	 * "prisecount" carries praise, the praise count parsed from "praise".
	 */
	public void startArticle(Article mArticle) {
		Intent intent = new Intent(mMainActivity, ArticleDetialActivity.class);
		intent.putExtra("id", mArticle.mArticleId);
		intent.putExtra("title", mArticle.mTitle);
		intent.putExtra("des", mArticle.des);
		intent.putExtra("speaker", mArticle.mSource);
		// The two flags come from the get_praise and get_collect parsing; an item without those
		// keys keeps the Article's default values.
		intent.putExtra("hasprise", mArticle.prised);
		intent.putExtra("hascollect", mArticle.collected);
		intent.putExtra("viewcount", mArticle.mPageView);
		intent.putExtra("prisecount", mArticle.praise);
		intent.putExtra("collectid", mArticle.collectid);
		intent.putExtra("image", mArticle.mImage);
		mMainActivity.startActivity(intent);
	}

	/**
	 * Articles open directly, with no login or vip check, unlike the CourseVideo overload.
	 */
	public void doStart(Article mArticle) {
		startArticle(mArticle);
	}

	/**
	 * Opens a banner item by fetching its detail first. A banner of another type (praseTop keeps it
	 * without an item) opens nothing.
	 */
	public void startTop(Top mTop) {
		if (mTop.type.equals("article")) {
			// The cast holds because praseTop stores an Article for type "article" and a
			// CourseVideo for type "course".
			Article mArticle = (Article) mTop.mItem;
			getArticleDetial(mArticle.mArticleId);
		} else if (mTop.type.equals("course")) {
			CourseVideo mCourseVideo = (CourseVideo) mTop.mItem;
			getCourseDetial(mCourseVideo.mCourseId);
		}
	}

	/**
	 * Rebuilds the home article strip. The list and the layer are cleared before parsing, so a
	 * JSONException part way leaves the strip empty and skips initHomeArticleData. At most three
	 * items are kept: with five items, indices 0 to 2 are added and the loop breaks at index 3.
	 */
	public void praseArticle(String json) {
		try {
			JSONObject jsonObject = new JSONObject(json);
			JSONObject arrayobject = jsonObject.getJSONObject("data");
			JSONArray ja = arrayobject.getJSONArray("items");
			mMainActivity.mHomeArticles.clear();
			HomeFragment mHomeFragment = (HomeFragment) mMainActivity.fragments
					.get(0);
			mHomeFragment.mArticleLayer.removeAllViews();
			for (int i = 0; i < ja.length(); i++) {
				JSONObject jo = ja.getJSONObject(i);
				Article mArticle = new Article();
				mArticle.mArticleCatId = jo.getString("article_cat_id");
				mArticle.mArticleId = jo.getString("article_id");
				mArticle.mTitle = jo.getString("title");
				mArticle.mSource = jo.getString("source");
				mArticle.mSourceUrl = jo.getString("source_url");
				mArticle.mKeywords = jo.getString("keywords");
				mArticle.mDescription = jo.getString("description");
				mArticle.mLink = jo.getString("link");
				mArticle.mImage = jo.getString("image");
				mArticle.des = jo.getString("description");
				mArticle.praise = jo.getInt("praise");
				// An empty description is shown as the keyword_none string instead of a blank
				// line.
				if (mArticle.des.length() == 0) {
					mArticle.des = mMainActivity
							.getString(R.string.keyword_none);
				}
				mArticle.mPageView = jo.getInt("page_view");
				mArticle.praise = jo.getInt("praise");
				// org.json returns JSON null through getString as the text "null", so a null field
				// and the literal string "null" both count as not praised.
				if(jo.has("get_praise")){
					if(jo.getString("get_praise").equals("null")){
						mArticle.prised = false;
					}else{
						mArticle.prised = true;
					}
				}
				if (jo.has("get_collect")) {
					if (jo.getString("get_collect").equals("null")) {
						mArticle.collected = false;
					} else {
						// A non-null get_collect must be an object with collect_id; the id is kept
						// so a later uncollect can refer to it.
						JSONObject object = jo.getJSONObject("get_collect");
						mArticle.collectid = object.getString("collect_id");
						mArticle.collected = true;
					}
				}
				if(i < 3){
					mMainActivity.mHomeArticles.add(mArticle);
				}else{
					break;
				}
			}
			initHomeArticleData();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Replaces mHomeTops from the reply. Type "article" becomes an Article and "course" a
	 * CourseVideo, each taking its id and its page count from the same "number" field; any other
	 * type is kept with a null item, which startTop ignores. initHomeTopData then rebuilds the
	 * pager.
	 */
	public void praseTop(String json) {
		try {
			JSONObject jsonObject = new JSONObject(json);
			JSONObject arrayobject = jsonObject.getJSONObject("data");
			JSONArray ja = arrayobject.getJSONArray("items");
			mMainActivity.mHomeTops.clear();
			for (int i = 0; i < ja.length(); i++) {
				JSONObject jo = ja.getJSONObject(i);
				Top mTop = new Top();
				mTop.type = jo.getString("type");
				if (mTop.type.equals("article")) {
					Article mArticle = new Article();
					mArticle.mArticleId = jo.getString("number");
					mArticle.mTitle = jo.getString("title");
					mArticle.mImage = jo.getString("image");
					mArticle.mPageView = jo.getInt("number");
					mTop.mItem = mArticle;
				} else if (mTop.type.equals("course")) {
					CourseVideo mCourseVideo = new CourseVideo();
					mCourseVideo.mCourseId = jo.getString("number");
					mCourseVideo.mTitle = jo.getString("title");
					mCourseVideo.mImage = jo.getString("image");
					mCourseVideo.mPageView = jo.getInt("number");
					mTop.mItem = mCourseVideo;
				}
				mMainActivity.mHomeTops.add(mTop);
			}
			initHomeTopData();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Advances the banner one step and wraps: with three items, select goes 0, 1, 2, then back to
	 * 0. It redraws the dots, moves the pager and reposts itself after 3000 ms, so the cycle runs
	 * until initHomeTopData or Destroy removes the pending message.
	 */
	public void topNext() {
		if (mMainActivity.select == mMainActivity.mHomeTops.size() - 1) {
			mMainActivity.select = 0;
		} else {
			mMainActivity.select++;
		}
		HomeFragment mHomeFragment = (HomeFragment) mMainActivity.fragments
				.get(0);
		if (mHomeFragment != null) {
			for (int i = 0; i < mHomeFragment.mDotLayer.getChildCount(); i++) {
				View mView = mHomeFragment.mDotLayer.getChildAt(i);
				if (mMainActivity.select == i) {
					((TextView) mView.findViewById(R.id.view_image))
							.setBackgroundResource(R.drawable.shape_circle_dote_s);
				} else {
					((TextView) mView.findViewById(R.id.view_image))
							.setBackgroundResource(R.drawable.shape_circle_dote);
				}
			}
		}
		mHomeFragment.mTopLayer.setCurrentItem(mMainActivity.select);
		mMainHandler.sendEmptyMessageDelayed(MainActivity.EVENT_HOME_GET_TOP_NEXT, 3000);
	}

	/**
	 * Redraws the dots for the current select without moving the pager or scheduling a tick.
	 */
	public void updataPage() {
		HomeFragment mHomeFragment = (HomeFragment) mMainActivity.fragments
				.get(0);
		if (mHomeFragment != null) {
			for (int i = 0; i < mHomeFragment.mDotLayer.getChildCount(); i++) {
				View mView = mHomeFragment.mDotLayer.getChildAt(i);
				if (mMainActivity.select == i) {
					((TextView) mView.findViewById(R.id.view_image))
							.setBackgroundResource(R.drawable.shape_circle_dote_s);
				} else {
					((TextView) mView.findViewById(R.id.view_image))
							.setBackgroundResource(R.drawable.shape_circle_dote);
				}
			}
		}
	}

	/**
	 * Clears the selected flag on every order entry so the one set next is the only one marked.
	 */
	private void setCleanOrder() {
		for (int i = 0; i < mMainActivity.mOrderClass.size(); i++) {
			mMainActivity.mOrderClass.get(i).isSelect = false;
		}
	}

	/**
	 * Clears the flags on the charge-filter list (mSelectClass); the category list is left alone.
	 */
	private void setCleanClass() {
		for (int i = 0; i < mMainActivity.mSelectClass.size(); i++) {
			mMainActivity.mSelectClass.get(i).isSelect = false;
		}
	}

	/**
	 * Shortcut to the learn tab sorted by hot: index 1 of mOrderClass is the hot entry and index 0
	 * of mSelectClass the all entry, as laid out by initData. Paging is reset before the request
	 * so page 1 replaces the old list.
	 */
	public void starthot() {
		setCleanOrder();
		setCleanClass();
		mMainActivity.orderSelect = mMainActivity.mOrderClass.get(1);
		mMainActivity.selectSelect = mMainActivity.mSelectClass.get(0);
		mMainActivity.orderSelect.isSelect = true;
		mMainActivity.selectSelect.isSelect = true;
		setContent(1);
		mMainActivity.courseAll = false;
		mMainActivity.coursePage = 1;
		mMainActivity.mCourseVideo.clear();
		getCourseListAll();
	}

	/**
	 * Same as starthot but with index 2, the newest-first entry.
	 */
	public void startNew() {
		setCleanOrder();
		setCleanClass();
		mMainActivity.orderSelect = mMainActivity.mOrderClass.get(2);
		mMainActivity.selectSelect = mMainActivity.mSelectClass.get(0);
		mMainActivity.orderSelect.isSelect = true;
		mMainActivity.selectSelect.isSelect = true;
		setContent(1);
		mMainActivity.courseAll = false;
		mMainActivity.coursePage = 1;
		mMainActivity.mCourseVideo.clear();
		getCourseListAll();
	}

	/**
	 * Learn tab with default order and index 1 of the charge filter, the free entry, so the
	 * request carries is_vip 0.
	 */
	public void startFree() {
		setCleanOrder();
		setCleanClass();
		mMainActivity.orderSelect = mMainActivity.mOrderClass.get(0);
		mMainActivity.selectSelect = mMainActivity.mSelectClass.get(1);
		mMainActivity.orderSelect.isSelect = true;
		mMainActivity.selectSelect.isSelect = true;
		setContent(1);
		mMainActivity.courseAll = false;
		mMainActivity.coursePage = 1;
		mMainActivity.mCourseVideo.clear();
		getCourseListAll();
	}

	/**
	 * Learn tab with both filters back to their first entries; here setContent runs before the
	 * selections change, which does not matter because it does not read them.
	 */
	public void startLearn() {
		setCleanOrder();
		setCleanClass();
		setContent(1);
		mMainActivity.orderSelect = mMainActivity.mOrderClass.get(0);
		mMainActivity.selectSelect = mMainActivity.mSelectClass.get(0);
		mMainActivity.orderSelect.isSelect = true;
		mMainActivity.selectSelect.isSelect = true;
		mMainActivity.courseAll = false;
		mMainActivity.coursePage = 1;
		mMainActivity.mCourseVideo.clear();
		getCourseListAll();
	}

	/**
	 * One button serves both actions, depending on the current login flag.
	 */
	public void doLogoutAndIn() {
		if (InterskyApplication.mApp.mUser.islogin) {
			doLogout();
		} else {
			startLogin();
		}
	}

	public void startLogin() {
		Intent intent = new Intent(mMainActivity, LoginActivity.class);
		mMainActivity.startActivity(intent);
	}
	
	/**
	 * The course travels to the login screen as a Parcelable extra under "video"; the
	 * EVENT_VIDEO_PLAY case reads the same key with getParcelableExtra.
	 */
	public void startLogin(CourseVideo courseVideo) {
		Intent intent = new Intent(mMainActivity, LoginActivity.class);
		intent.putExtra("video", courseVideo);
		mMainActivity.startActivity(intent);
	}

	/**
	 * The in-memory user is updated first so the rest of the app sees the change at once, then the
	 * value is committed to login_info under userpush.
	 */
	public void acceptPush(boolean isChecked) {
		InterskyApplication.mApp.mUser.acceptPush = isChecked;
		SharedPreferences sharedPre = mMainActivity.getSharedPreferences(
				"login_info", mMainActivity.MODE_PRIVATE);
		Editor e = sharedPre.edit();
		e.putBoolean("userpush", InterskyApplication.mApp.mUser.acceptPush);
		e.commit();
	}

	/**
	 * Same pattern as acceptPush for the watch-on-mobile-data setting, stored as userfwatch.
	 */
	public void flowWatch(boolean isChecked) {
		InterskyApplication.mApp.mUser.flowWatch = isChecked;
		SharedPreferences sharedPre = mMainActivity.getSharedPreferences(
				"login_info", mMainActivity.MODE_PRIVATE);
		Editor e = sharedPre.edit();
		e.putBoolean("userfwatch", InterskyApplication.mApp.mUser.flowWatch);
		e.commit();
	}

	/**
	 * Same pattern for the download-on-mobile-data setting (userfdown); handler case 1012 reads
	 * flowDowanload to decide whether to pause all downloads.
	 */
	public void flowDownload(boolean isChecked) {
		InterskyApplication.mApp.mUser.flowDowanload = isChecked;
		SharedPreferences sharedPre = mMainActivity.getSharedPreferences(
				"login_info", mMainActivity.MODE_PRIVATE);
		Editor e = sharedPre.edit();
		e.putBoolean("userfdown", InterskyApplication.mApp.mUser.flowDowanload);
		e.commit();
	}

	public void doCharge() {
		if (InterskyApplication.mApp.mUser.islogin) {
			Intent intent = new Intent(mMainActivity, ChargeActivity.class);
			mMainActivity.startActivity(intent);
		}else{
			Intent intent = new Intent(mMainActivity, LoginActivity.class);
			mMainActivity.startActivity(intent);
		}
	}

	/**
	 * Logged-out users go to login with type "collect"; history does the same with "history".
	 */
	public void doCollect() {
		if (InterskyApplication.mApp.mUser.islogin) {
			Intent intent = new Intent(mMainActivity, CollectActivity.class);
			mMainActivity.startActivity(intent);
		}else{
			Intent intent = new Intent(mMainActivity, LoginActivity.class);
			intent.putExtra("type", "collect");
			mMainActivity.startActivity(intent);
		}
	}

	public void doHistory() {
		if (InterskyApplication.mApp.mUser.islogin) {
			Intent intent = new Intent(mMainActivity, HistoryActivity.class);
			mMainActivity.startActivity(intent);
		}else{
			Intent intent = new Intent(mMainActivity, LoginActivity.class);
			intent.putExtra("type", "history");
			mMainActivity.startActivity(intent);
		}
	}

	public void doAbout() {
		Intent intent = new Intent(mMainActivity, AboutActivity.class);
		mMainActivity.startActivity(intent);
	}

	/**
	 * Deletes the head and image cache directories, then reports completion regardless of what
	 * deleteDir achieved.
	 */
	public void doClean() {

		AppUtils.deleteDir(CacheManager.getHeadPath());
		AppUtils.deleteDir(CacheManager.getImageCachePath());
		ViewUtils.showMessage(mMainActivity,
				mMainActivity.getString(R.string.fragment_clean_finish));
	}

	public void startArticleMore() {
		Intent intent = new Intent(mMainActivity, ArticleListActivity.class);
		mMainActivity.startActivity(intent);
	}

	/**
	 * The value extra equals the info-change string when name is that string; any other name gets
	 * the change-password string.
	 */
	public void doChange(String name) {
		if (InterskyApplication.mApp.mUser.islogin) {
			Intent intent = new Intent(mMainActivity, ChangeActivity.class);
			intent.putExtra("name", name);
			if (name.equals(mMainActivity
					.getString(R.string.fragment_my_imf_change))) {
				intent.putExtra(
						"value",
						mMainActivity
								.getString(R.string.fragment_my_imf_change));
			} else {
				intent.putExtra("value",
						mMainActivity.getString(R.string.fragment_my_chagepassword));
			}
			mMainActivity.startActivity(intent);
		} else {
			startLogin();
		}
	}

	/**
	 * Shows the head-photo menu as a full-screen focusable popup. Tapping the backdrop layer
	 * dismisses it, and the activity's shade view is visible only while it is open. 0xffffff as an
	 * int has alpha 0, so the background drawable is fully transparent.
	 */
	public void doChangePic() {
		if (InterskyApplication.mApp.mUser.islogin) {
			View popupWindowView = LayoutInflater.from(mMainActivity).inflate(
					R.layout.picpwindowmenu, null);
			RelativeLayout lsyer = (RelativeLayout) popupWindowView
					.findViewById(R.id.layer);

			lsyer.setFocusable(true);
			lsyer.setFocusableInTouchMode(true);
			mMainActivity.popupWindow1 = new PopupWindow(popupWindowView, LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT, true);

			popupWindowView.setFocusable(true);
			popupWindowView.setFocusableInTouchMode(true);

			mMainActivity.popupWindow1
					.setAnimationStyle(R.style.PopupAnimation);
			lsyer.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					mMainActivity.popupWindow1.dismiss();
				}
			});
			ColorDrawable dw = new ColorDrawable(0xffffff);
			mMainActivity.popupWindow1.setBackgroundDrawable(dw);
			Button btnTakePhoto = (Button) popupWindowView
					.findViewById(R.id.btn_pick_photo3);

			btnTakePhoto.setOnClickListener(mMainActivity.mTakePhotoListenter);
			Button btnAddPic = (Button) popupWindowView
					.findViewById(R.id.btn_take_photo);

			btnAddPic.setOnClickListener(mMainActivity.mAddPicListener);

			Button btnCancel = (Button) popupWindowView
					.findViewById(R.id.btn_cancel);

			btnCancel.setOnClickListener(mMainActivity.mCancleListenter);
			mMainActivity.mRelativeLayout.setVisibility(View.VISIBLE);
			mMainActivity.popupWindow1
					.setOnDismissListener(new PopupWindow.OnDismissListener() {

						@Override
						public void onDismiss() {
							mMainActivity.mRelativeLayout.setVisibility(View.INVISIBLE);
						}
					});
			// Anchored to the activity's root view and pinned to the bottom centre, so the menu
			// rises from the bottom edge.
			mMainActivity.popupWindow1.showAtLocation(
					(View) mMainActivity.findViewById(R.id.main),
					Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
		} else {
			startLogin();
		}

	}

	/**
	 * Launches the camera writing into a fresh file; getOutputMediaFileUri also sets headFile,
	 * which the crop step later uses, so it must run before the intent is sent.
	 */
	public void doTakePhoto() {
		Intent openCameraIntent = new Intent(
				MediaStore.ACTION_IMAGE_CAPTURE);
		// create a file to save the image
		mMainActivity.imageUri = getOutputMediaFileUri();
		openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, mMainActivity.imageUri);
		mMainActivity.startActivityForResult(openCameraIntent, MainActivity.TAKE_PHOTO);

		mMainActivity.popupWindow1.dismiss();
	}

	/**
	 * Opens a picker for images from external media; the result arrives as CHOOSE_PHOTO in
	 * takePhotoResult.
	 */
	public void addPic() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT, Media.EXTERNAL_CONTENT_URI);
		intent.setDataAndType(Media.EXTERNAL_CONTENT_URI, "image/*");
		mMainActivity.startActivityForResult(intent, MainActivity.CHOOSE_PHOTO);
		mMainActivity.popupWindow1.dismiss();
	}

	public void dodismiss() {
		mMainActivity.popupWindow1.dismiss();

	}

	/**
	 * On Android 6.0 (M) and later the camera permission is checked at runtime: if it is missing
	 * it is requested and the method returns without opening the camera. Older versions grant it
	 * at install, so the camera opens directly.
	 */
	public void takePhoto() {
		mMainActivity.popupWindow1.dismiss();


		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			int hasCameraPermission = mMainActivity.checkSelfPermission(
					Manifest.permission.CAMERA);
			if (hasCameraPermission != PackageManager.PERMISSION_GRANTED) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					mMainActivity
							.requestPermissions(
									new String[] { Manifest.permission.CAMERA },
									MainActivity.REQUEST_CODE_ASK_TTAKPHOTO_PERMISSIONS);
				}
				return;
			} else {
				doTakePhoto();
			}
		} else {
			doTakePhoto();
		}
	}
	
	/**
	 * Three-step head-photo flow: a camera or picker result leads to a square crop, and the crop
	 * result is circled, saved and uploaded. A result other than RESULT_OK ends the flow at that
	 * step.
	 */
	public void takePhotoResult(int requestCode,
			int resultCode, Intent data) {
		switch (requestCode) {

		case MainActivity.TAKE_PHOTO:
			if (resultCode == Activity.RESULT_OK) {
				// The captured file is cropped in place: imageUri is both the input and the
				// output. Output size is density times 60 px, so a 3.0 screen gives a 180 by 180
				// image.
				Intent intent = new Intent("com.android.camera.action.CROP");
				intent.setDataAndType(mMainActivity.imageUri, "image/*");
				intent.putExtra("scale", true);
				intent.putExtra("crop", "true");
				intent.putExtra("outputX", (int) (InterskyApplication.mAppScreenDenineModel.density*60));
				intent.putExtra("outputY", (int) (InterskyApplication.mAppScreenDenineModel.density*60));
				intent.putExtra("aspectX", 1);
				intent.putExtra("aspectY", 1);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, mMainActivity.imageUri);
				mMainActivity.startActivityForResult(intent,
						MainActivity.CROP_PHOTO);
			}
			break;

		case MainActivity.CHOOSE_PHOTO:

			if (resultCode == Activity.RESULT_OK) {

				Intent intent = new Intent(
						"com.android.camera.action.CROP");

				// resolve the file path of the picked image
				String path = AppUtils.getFileAbsolutePath(mMainActivity, data.getData());
				// If the resolved path does not exist nothing else happens: no crop is started and
				// no message is shown.
				File file = new File(path);
				if (file.exists()) {
					// create a file to save the image
					mMainActivity.imageUri = getOutputMediaFileUri();
					intent.setDataAndType(Uri.fromFile(file),
							"image/*");
					intent.putExtra("scale", true);
					intent.putExtra("crop", "true");
					intent.putExtra("outputX", (int) (InterskyApplication.mAppScreenDenineModel.density*60));
					intent.putExtra("outputY", (int) (InterskyApplication.mAppScreenDenineModel.density*60));
					intent.putExtra("aspectX", 1);
					intent.putExtra("aspectY", 1);
					intent.putExtra(MediaStore.EXTRA_OUTPUT, mMainActivity.imageUri);
					mMainActivity.startActivityForResult(intent,
							MainActivity.CROP_PHOTO);
				}
			}
			break;

		case MainActivity.CROP_PHOTO:

			if (resultCode == Activity.RESULT_OK) {
				try {
					InputStream in = mMainActivity
							.getContentResolver().openInputStream(
									mMainActivity.imageUri);
					Bitmap bitmap = BitmapFactory.decodeStream(in);
					IOUtil.closeAll(in);
					bitmap = AppUtils.getCircleBitmap(bitmap);
					// headFileOld takes the h.jpg path prepared by getOutputMediaFileUri; the
					// upload and the later head reload both read headFileOld.
					mMainActivity.headFileOld = mMainActivity.headFile;
					CacheManager
							.getInstance(mMainActivity).saveHead(bitmap,
									mMainActivity.headFileOld.getPath());
					// Also caches the bitmap under the file name up to its last dot plus "60": a
					// head file named Th.jpg is cached as Th60.
					CacheManager
							.getInstance(mMainActivity)
							.saveBitmap(
									mMainActivity.headFileOld
											.getName()
											.substring(
													0,
													mMainActivity.headFileOld
															.getName().lastIndexOf(
																	".")) + "60",
									bitmap);
					// Upload starts only after both saves, because startUpload checks that
					// headFileOld exists on disk.
					startUpload();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					ViewUtils
							.showMessage(mMainActivity, mMainActivity.getString(R.string.fragment_my_set_head_fail));
				}
			}
			break;

		default:
			break;
		}

	}
	
	/**
	 * Does nothing until the "my" fragment has built its views (isCreat). It then mirrors the
	 * three settings switches and, for a logged-in user, loads the round head, shows the logout
	 * label and the name, and shows either a charge prompt (0 vip days) or the remaining days.
	 */
	public void mUpdataUser(){
		MyFragment mMyFragment = (MyFragment) mMainActivity.fragments
				.get(3);
		if (mMyFragment.isCreat) {
			mMyFragment.acceptPush
					.setChecked(InterskyApplication.mApp.mUser.acceptPush);
			mMyFragment.flowWatch
					.setChecked(InterskyApplication.mApp.mUser.flowWatch);
			mMyFragment.flowDownload
					.setChecked(InterskyApplication.mApp.mUser.flowDowanload);

			if (InterskyApplication.mApp.mUser.islogin) {
				// The cache key is mIcon followed by the float density*60, so mIcon "abc" on a 3.0
				// screen gives the key "abc180.0".
				CacheManager.getInstance(mMainActivity)
						.setImageNetRound(
								InterskyApplication.mApp.mUser.mIcon
										+ InterskyApplication.mAppScreenDenineModel.density
										* 60,
								mMyFragment.mHead,
								NetUtils.getInstance()
										.getAttachmentUrl(InterskyApplication.mApp.mUser.mIcon,
												(int) (InterskyApplication.mAppScreenDenineModel.density * 60)),
								MainActivity.EVENT_SET_HEAD_IMAGE_SUCCESS, mMainActivity,
								mMainHandler, (int) (60*InterskyApplication.mAppScreenDenineModel.density));
				mMyFragment.btnLogin.setText(mMainActivity
						.getString(R.string.fragment_my_btnlogout));
				mMyFragment.mHeadName.setText(InterskyApplication.mApp.mUser.mUserName);
				if(AppUtils.getVipDay(InterskyApplication.mApp.mUser.mVip) == 0){
					mMyFragment.vipleave.setText(mMainActivity.getString(R.string.fragment_my_vip_charge));
				}else{
					mMyFragment.vipleave.setText(mMainActivity.getString(R.string.fragment_my_vip_last)+
						String.valueOf(AppUtils.getVipDay(InterskyApplication.mApp.mUser.mVip)) + mMainActivity.getString(R.string.fragment_my_vip_day));
				}
			} else {
				mMyFragment.mHead
						.setImageResource(R.drawable.head);
				mMyFragment.btnLogin.setText(mMainActivity
						.getString(R.string.fragment_my_btnlogin));
				mMyFragment.mHeadName.setText(mMainActivity.getString(R.string.fragment_my_btnlogin));
				mMyFragment.vipleave.setText("");
			}
		}
	}

	/**
	 * Needs the cropped head on disk. HeadThread receives an empty multipart builder and the
	 * handler; handler case 1201 uploads headFileOld with such a builder and 1202 reports failure.
	 * The wait dialog stays up until the profile update finishes or fails.
	 */
	private void startUpload() {
		if (mMainActivity.headFileOld.exists()) {
			Builder builder = new MultipartBody.Builder();
			builder.setType(MultipartBody.FORM);
			HeadThread mHeadThread = new HeadThread(builder,
					mMainHandler, mMainActivity.headFileOld);
			mHeadThread.start();
			mMainActivity.waitDialog.show();
		} else {
			ViewUtils
					.showMessage(mMainActivity, mMainActivity.getString(R.string.fragment_my_set_head_fail));
		}
	}

	private Uri getOutputMediaFileUri() {
		// To be safe, you should check that the SDCard is mounted
		// using Environment.getExternalStorageState() before doing this.

		Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		// Both names share one second-resolution stamp, so two calls within the same second return
		// the same paths.
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss")
				.format(new Date());
		String path = CacheManager.APP_PATH + "/Head/" + timeStamp + ".jpg";
		String dir = CacheManager.APP_PATH + "/Head";
		// The h.jpg file is where the circled head is saved in the crop step; the plain .jpg is
		// the camera and crop target.
		String hpath = CacheManager.APP_PATH + "/Head/" + timeStamp
				+ "h.jpg";
		File doc = new File(dir);
		if (!doc.exists()) {
			doc.mkdirs();
		}
		File imageFile = new File(path);
		mMainActivity.headFile = new File(hpath);
		return Uri.fromFile(imageFile);
	}

	/**
	 * Clears the login flag on disk and in memory, then resets the "my" header if its views exist;
	 * the other profile fields stay in login_info.
	 */
	private void praseLogout() {
		SharedPreferences sharedPre = mMainActivity.getSharedPreferences(
				"login_info", mMainActivity.MODE_PRIVATE);
		Editor e = sharedPre.edit();
		e.putBoolean("userloginflag", false);
		e.commit();
		InterskyApplication.mApp.mUser.islogin = false;
		MyFragment mMyFragment = (MyFragment) mMainActivity.fragments
				.get(3);
		if (mMyFragment.isCreat) {
			mMyFragment.mHead.setImageResource(R.drawable.head);
			mMyFragment.btnLogin.setText(mMainActivity
					.getString(R.string.fragment_my_btnlogin));
			mMyFragment.mHeadName.setText(mMainActivity.getString(R.string.fragment_my_btnlogin));
			mMyFragment.vipleave.setText("");
		}
	}

	/**
	 * Copies profile fields into login_info. Sex 0, 1 and 2 map to three fixed strings; any other
	 * value writes no usersex. commit sits outside the try, so a JSONException part way still
	 * saves the fields written before it.
	 */
	public void praseUser(String json) {
		SharedPreferences sharedPre = mMainActivity.getSharedPreferences(
				"login_info", mMainActivity.MODE_PRIVATE);
		Editor ed = sharedPre.edit();
		try {
			JSONObject jsonObject = new JSONObject(json);
			JSONObject user = jsonObject.getJSONObject("data");
			
			ed.putString("usericon", user.getString("head_pic"));
			ed.putString("userrealname", user.getString("nickname"));
			if(user.getInt("sex") == 0){
				ed.putString("usersex", "\u4fdd\u5bc6");
			}
			if(user.getInt("sex") == 1){
				ed.putString("usersex", "\u7537");
			}
			if(user.getInt("sex") == 2){
				ed.putString("usersex", "\u5973");
			}
			ed.putString("userbirthdad", user.getString("birthday"));
			ed.putString("uservip", user.getString("expiry_date"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		ed.commit();
	}
	
	/**
	 * Switches to the learn tab only when it is not already shown, then starts a fresh keyword
	 * query from page 1.
	 */
	public void doSearch(String keyword){
		if (mMainActivity.nowPage != 1) {
			setContent(1);
		} 
		LearnFragment fragment = (LearnFragment) mMainActivity.fragments
				.get(1);
		mMainActivity.courseAll = false;
		mMainActivity.coursePage = 1;
		mMainActivity.mCourseVideo.clear();
		getCourseListAll(keyword);
	}
	
	public void doCleanEdit(){
		ViewUtils.cleanEdit(mMainActivity.mActionBar);
	}

	/**
	 * Rebuilds the category list: clears it, re-adds "all" (id "0") as the new selection and
	 * appends the server's categories in reply order. A parse failure after the clear leaves only
	 * "all". The adapter is notified only if it has been created.
	 */
	private void praseCourseClass(String json) {
		try {
			mMainActivity.mCourseClass.clear();
			CourseClass mCourseClass = new CourseClass();

			mCourseClass.mCourseCatId = "0";
			mCourseClass.mCatName = mMainActivity
					.getString(R.string.fragment_learn_class_all);
			mCourseClass.isSelect = true;
			mMainActivity.classSelect = mCourseClass;
			mMainActivity.mCourseClass.add(mCourseClass);

			JSONObject jsonObject = new JSONObject(json);
			JSONArray ja = jsonObject.getJSONArray("data");
			for (int i = 0; i < ja.length(); i++) {
				JSONObject jo = ja.getJSONObject(i);
				CourseClass mCourseClass1 = new CourseClass();
				mCourseClass1.mCatName = jo.getString("cat_name");
				mCourseClass1.mCourseCatId = jo.getString("course_cat_id");
				mMainActivity.mCourseClass.add(mCourseClass1);
			}
			if(mMainActivity.mClassAdapter != null){
				mMainActivity.mClassAdapter.notifyDataSetChanged();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Appends one page to the learn list. A total of 0 or an empty items array sets courseAll,
	 * which makes onFoot stop asking for pages. Otherwise each item is filtered by the charge
	 * selection and coursePage advances by one. Example: page 1 returns 30 items, they are
	 * appended and coursePage becomes 2.
	 */
	private void praseCourse(String json) {
		try {
			JSONObject jsonObject = new JSONObject(json);
			JSONObject obj = jsonObject.getJSONObject("data");
			if (obj.getInt("total_results") == 0) {
				mMainActivity.courseAll = true;
				if (mMainActivity.mVideoAdapter != null) {
					mMainActivity.mVideoAdapter.notifyDataSetChanged();
				}
			} else {
				JSONArray ja = obj.getJSONArray("items");
				if (ja.length() == 0) {
					mMainActivity.courseAll = true;
					if (mMainActivity.mVideoAdapter != null) {
						mMainActivity.mVideoAdapter.notifyDataSetChanged();
					}
				} else {
					for (int i = 0; i < ja.length(); i++) {
						JSONObject jo = ja.getJSONObject(i);
						CourseVideo mCourseVideo = new CourseVideo();
						mCourseVideo.mCourseId = jo.getString("course_id");
						mCourseVideo.mCourseCatId = jo.getString("course_cat_id");
						mCourseVideo.mTitle = jo.getString("title");
						mCourseVideo.mImage = jo.getString("image");
						mCourseVideo.mPageView = jo.getInt("page_view");
						mCourseVideo.mVip = jo.getString("is_vip");
						mCourseVideo.speaker = jo.getString("speaker");
						mCourseVideo.des = jo.getString("description");
						mCourseVideo.praise = jo.getInt("praise");
						if(jo.has("get_praise")){
							if(jo.getString("get_praise").equals("null")){
								mCourseVideo.prised = false;
							}else{
								mCourseVideo.prised = true;
							}
						}
						if (jo.has("get_collect")) {
							if (jo.getString("get_collect").equals("null")) {
								mCourseVideo.collected = false;
							} else {
								JSONObject object = jo
										.getJSONObject("get_collect");
								mCourseVideo.collectid = object
										.getString("collect_id");
								mCourseVideo.collected = true;
							}
						}
						if (mCourseVideo.des.length() == 0) {
							mCourseVideo.des = mMainActivity
									.getString(R.string.keyword_none);
						}
						// Filtering repeats the request's rule on the client side: uncharge keeps
						// only is_vip "0", charge keeps only the rest, and the select name or any
						// other name keeps everything.
						if(mMainActivity.selectSelect.mCatName.equals(mMainActivity.getString(R.string.fragment_learn_class_select))){
							mMainActivity.mCourseVideo.add(mCourseVideo);
						}else if(mMainActivity.selectSelect.mCatName.equals(mMainActivity.getString(R.string.fragment_learn_class_uncharge))){
							if (mCourseVideo.mVip.equals("0")) {
								mMainActivity.mCourseVideo.add(mCourseVideo);
							} 
						}else if(mMainActivity.selectSelect.mCatName.equals(mMainActivity.getString(R.string.fragment_learn_class_charge))){
							if (!mCourseVideo.mVip.equals("0")) {
								mMainActivity.mCourseVideo.add(mCourseVideo);
							} 
						}else{
							mMainActivity.mCourseVideo.add(mCourseVideo);
						}
						
					}
					mMainActivity.coursePage++;
					if (mMainActivity.mVideoAdapter != null) {
						mMainActivity.mVideoAdapter.notifyDataSetChanged();
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Replaces the home course strip: clears the list and its layer, parses every item (page size
	 * 3 from the request), then re-adds the rows.
	 */
	private void praseCourseHome(String json) {
		try {
			JSONObject jsonObject = new JSONObject(json);
			JSONObject arrayobject = jsonObject.getJSONObject("data");
			JSONArray ja = arrayobject.getJSONArray("items");
			mMainActivity.mHomeVideos.clear();
			HomeFragment mHomeFragment = (HomeFragment) mMainActivity.fragments
					.get(0);
			mHomeFragment.mVideoLayer.removeAllViews();
			for (int i = 0; i < ja.length(); i++) {
				JSONObject jo = ja.getJSONObject(i);
				CourseVideo mCourseVideo = new CourseVideo();
				mCourseVideo.mCourseId = jo.getString("course_id");
				mCourseVideo.mCourseCatId = jo.getString("course_cat_id");
				mCourseVideo.mTitle = jo.getString("title");
				mCourseVideo.mImage = jo.getString("image");
				mCourseVideo.mPageView = jo.getInt("page_view");
				mCourseVideo.mVip = jo.getString("is_vip");
				mCourseVideo.speaker = jo.getString("speaker");
				mCourseVideo.des = jo.getString("description");
				mCourseVideo.praise = jo.getInt("praise");
				if(jo.has("get_praise")){
					if(jo.getString("get_praise").equals("null")){
						mCourseVideo.prised = false;
					}else{
						mCourseVideo.prised = true;
					}
				}
				if (jo.has("get_collect")) {
					if (jo.getString("get_collect").equals("null")) {
						mCourseVideo.collected = false;
					} else {
						JSONObject object = jo.getJSONObject("get_collect");
						mCourseVideo.collectid = object.getString("collect_id");
						mCourseVideo.collected = true;
					}
				}
				if (mCourseVideo.des.length() == 0) {
					mCourseVideo.des = mMainActivity
							.getString(R.string.keyword_none);
				}
				mMainActivity.mHomeVideos.add(mCourseVideo);
			}
			initHomeVideoData();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Closes any open learn-tab dropdown and greys all three header tabs, rgb(98, 98, 98) with the
	 * plain arrow. topLayer is null until the learn fragment has built its view, and then nothing
	 * happens.
	 */
	public void doHidall() {
		if (mMainActivity.fragments.get(1) != null) {
			LearnFragment mFragment = (LearnFragment) mMainActivity.fragments
					.get(1);
			if (mFragment.topLayer != null) {
				mFragment.txtOrderhens.setTextColor(Color.rgb(98, 98, 98));
				mFragment.imgOrderhens
						.setImageResource(R.drawable.sniper);
				mFragment.txtClasshens.setTextColor(Color.rgb(98, 98,
						98));
				mFragment.imgClasshens
						.setImageResource(R.drawable.sniper);
				mFragment.txtSelecthens.setTextColor(Color.rgb(98, 98,
						98));
				mFragment.imgSelecthens
						.setImageResource(R.drawable.sniper);
				mFragment.showClass = false;
				mFragment.showSelect = false;
				mFragment.showOrder = false;
				hidTop();
			}
		}

	}

	/**
	 * Toggles the order dropdown. Opening highlights the order header in rgb(247, 114, 51), greys
	 * the other two, points the shared mClassList at the order adapter and listener, and sets only
	 * showOrder. Closing resets just this header.
	 */
	public void doClass1() {
		if (mMainActivity.fragments.get(1) != null) {
			LearnFragment mFragment = (LearnFragment) mMainActivity.fragments
					.get(1);
			if (mFragment.topLayer != null) {
				if (!mFragment.showOrder) {
					mFragment.txtOrderhens.setTextColor(Color.rgb(247,
							114, 51));
					mFragment.imgOrderhens
							.setImageResource(R.drawable.sniper_s);
					mFragment.txtClasshens.setTextColor(Color.rgb(98,
							98, 98));
					mFragment.imgClasshens
							.setImageResource(R.drawable.sniper);
					mFragment.txtSelecthens.setTextColor(Color.rgb(
							98, 98, 98));
					mFragment.imgSelecthens
							.setImageResource(R.drawable.sniper);
					mFragment.mClassList
							.setAdapter(mMainActivity.mOrderAdapter);
					mFragment.showClass = false;
					mFragment.showSelect = false;
					mFragment.showOrder = true;
					mFragment.mClassList
							.setOnItemClickListener(mFragment.classOrderListenter);
					showTop();
				} else {
					mFragment.showOrder = false;
					mFragment.txtOrderhens.setTextColor(Color.rgb(98,
							98, 98));
					mFragment.imgOrderhens
							.setImageResource(R.drawable.sniper);
					hidTop();
				}
			}

		}

	}

	/**
	 * Same toggle for the category dropdown, using mClassAdapter and classListenter on the same
	 * list view.
	 */
	public void doClass2() {
		if (mMainActivity.fragments.get(1) != null) {
			LearnFragment mFragment = (LearnFragment) mMainActivity.fragments
					.get(1);
			if (mFragment.topLayer != null) {
				if (!mFragment.showClass) {
					mFragment.txtOrderhens.setTextColor(Color.rgb(98,
							98, 98));
					mFragment.imgOrderhens
							.setImageResource(R.drawable.sniper);
					mFragment.txtClasshens.setTextColor(Color.rgb(247,
							114, 51));
					mFragment.imgClasshens
							.setImageResource(R.drawable.sniper_s);
					mFragment.txtSelecthens.setTextColor(Color.rgb(
							98, 98, 98));
					mFragment.imgSelecthens
							.setImageResource(R.drawable.sniper);
					mFragment.mClassList
							.setAdapter(mMainActivity.mClassAdapter);
					mFragment.showOrder = false;
					mFragment.showSelect = false;
					mFragment.showClass = true;
					mFragment.mClassList
							.setOnItemClickListener(mFragment.classListenter);
					showTop();
				} else {
					mFragment.showClass = false;
					mFragment.txtClasshens.setTextColor(Color.rgb(98,
							98, 98));
					mFragment.imgClasshens
							.setImageResource(R.drawable.sniper);
					hidTop();
				}
			}
		}

	}

	/**
	 * Same toggle for the charge-filter dropdown, using mSelectAdapter and classSelectListenter.
	 */
	public void doClass3() {
		if (mMainActivity.fragments.get(1) != null) {
			LearnFragment mFragment = (LearnFragment) mMainActivity.fragments
					.get(1);
			if (mFragment.topLayer != null) {
				if (!mFragment.showSelect) {
					mFragment.txtOrderhens.setTextColor(Color.rgb(98,
							98, 98));
					mFragment.imgOrderhens
							.setImageResource(R.drawable.sniper);
					mFragment.txtSelecthens.setTextColor(Color.rgb(
							247, 114, 51));
					mFragment.imgSelecthens
							.setImageResource(R.drawable.sniper_s);
					mFragment.txtClasshens.setTextColor(Color.rgb(98,
							98, 98));
					mFragment.imgClasshens
							.setImageResource(R.drawable.sniper);
					mFragment.mClassList
							.setAdapter(mMainActivity.mSelectAdapter);
					mFragment.showOrder = false;
					mFragment.showClass = false;
					mFragment.showSelect = true;
					mFragment.mClassList
							.setOnItemClickListener(mFragment.classSelectListenter);
					showTop();
				} else {
					mFragment.showSelect = false;
					mFragment.txtSelecthens.setTextColor(Color.rgb(
							98, 98, 98));
					mFragment.imgSelecthens
							.setImageResource(R.drawable.sniper);
					hidTop();
				}
			}
		}

	}

	/**
	 * One list view serves all three dropdowns, so showing it means showing the panel and its
	 * shade together.
	 */
	private void showTop() {
		if (mMainActivity.fragments.get(1) != null) {
			LearnFragment mFragment = (LearnFragment) mMainActivity.fragments
					.get(1);
			if (mFragment.topLayer != null) {
				mFragment.topLayer.setVisibility(View.VISIBLE);
				mFragment.mShade.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * INVISIBLE rather than GONE keeps the panel's layout space.
	 */
	private void hidTop() {
		if (mMainActivity.fragments.get(1) != null) {
			LearnFragment mFragment = (LearnFragment) mMainActivity.fragments
					.get(1);
			if (mFragment.topLayer != null) {
				mFragment.topLayer.setVisibility(View.INVISIBLE);
				mFragment.mShade.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * Free courses and vip courses with a valid vip open the player with the course metadata and
	 * the resume position; other vip courses go to the charge screen with the course and type 1.
	 * current is lastDuring times 1000, so 75 becomes 75000.
	 */
	public void startVideo(CourseVideo mCourseVideo) {
		if (Integer.valueOf(mCourseVideo.mVip) == 0) {
			Intent intent = new Intent(mMainActivity, PlayActivity.class);
			intent.putExtra("type", PlayActivity.EVENT_PLAY_TYPE_AUTH);
			intent.putExtra("id", mCourseVideo.mCourseId);
			intent.putExtra("image", mCourseVideo.mImage);
			intent.putExtra("speaker", mCourseVideo.speaker);
			intent.putExtra("title", mCourseVideo.mTitle);
			intent.putExtra("viewcount", mCourseVideo.mPageView);
			intent.putExtra("prisecount", mCourseVideo.praise);
			intent.putExtra("des", mCourseVideo.des);
			intent.putExtra("hasprise", mCourseVideo.prised);
			intent.putExtra("hascollect", mCourseVideo.collected);
			intent.putExtra("collectid", mCourseVideo.collectid);
			intent.putExtra("current", mCourseVideo.lastDuring * 1000);
			mMainActivity.startActivity(intent);
		} else {
			if (AppUtils
					.checkVip(InterskyApplication.mApp.mUser.mVip)) {
				Intent intent = new Intent(mMainActivity, PlayActivity.class);
				intent.putExtra("type", PlayActivity.EVENT_PLAY_TYPE_AUTH);
				intent.putExtra("id", mCourseVideo.mCourseId);
				intent.putExtra("speaker", mCourseVideo.speaker);
				intent.putExtra("title", mCourseVideo.mTitle);
				intent.putExtra("viewcount", mCourseVideo.mPageView);
				intent.putExtra("prisecount", mCourseVideo.praise);
				intent.putExtra("des", mCourseVideo.des);
				intent.putExtra("hasprise", mCourseVideo.prised);
				intent.putExtra("hascollect", mCourseVideo.collected);
				intent.putExtra("collectid", mCourseVideo.collectid);
				intent.putExtra("current", mCourseVideo.lastDuring * 1000);
				mMainActivity.startActivity(intent);
			} else {
				Intent intent = new Intent(mMainActivity,
						ChargeActivity.class);
				intent.putExtra("video", mCourseVideo);
				intent.putExtra("type", 1);
				mMainActivity.startActivity(intent);
			}
		}

	}

	/**
	 * Category item chosen. A different id clears all flags, selects the item, resets paging and
	 * reloads from page 1. Either way doClass2 then runs; the dropdown is open when an item is
	 * tapped, so that call closes it.
	 */
	public void doSearch(CourseClass mCourseClass) {
		if (!mMainActivity.classSelect
				.mCourseCatId
				.equals(mCourseClass.mCourseCatId)) {
			falseAllClass();
			mCourseClass.isSelect = true;
			mMainActivity.classSelect = mCourseClass;
			mMainActivity.mClassAdapter.notifyDataSetChanged();
			mMainActivity.coursePage = 1;
			mMainActivity.courseAll = false;
			mMainActivity.mCourseVideo.clear();
			getCourseListAll();
		}
		doClass2();
	}

	public void falseAllClass() {
		for (int i = 0; i < mMainActivity.mCourseClass.size(); i++) {
			mMainActivity.mCourseClass.get(i).isSelect = false;
		}
	}

	/**
	 * Same pattern for the order list; ids are compared, so choosing the current order just closes
	 * the dropdown.
	 */
	public void doOrder(CourseClass mCourseClass) {
		if (!mMainActivity.orderSelect
				.mCourseCatId
				.equals(mCourseClass.mCourseCatId)) {
			falseAllOrder();
			mCourseClass.isSelect = true;
			mMainActivity.orderSelect = mCourseClass;
			mMainActivity.mOrderAdapter.notifyDataSetChanged();
			mMainActivity.coursePage = 1;
			mMainActivity.courseAll = false;
			mMainActivity.mCourseVideo.clear();
			getCourseListAll();
		}
		doClass1();
	}

	public void falseAllOrder() {
		for (int i = 0; i < mMainActivity.mOrderClass.size(); i++) {
			mMainActivity.mOrderClass.get(i).isSelect = false;
		}
	}

	/**
	 * Same pattern for the charge filter, closing its dropdown through doClass3.
	 */
	public void doSelect(CourseClass mCourseClass) {
		if (!mMainActivity.selectSelect
				.mCourseCatId
				.equals(mCourseClass.mCourseCatId)) {
			falseAllSelect();
			mCourseClass.isSelect = true;
			mMainActivity.selectSelect = mCourseClass;
			mMainActivity.mSelectAdapter.notifyDataSetChanged();
			mMainActivity.coursePage = 1;
			mMainActivity.courseAll = false;
			mMainActivity.mCourseVideo.clear();
			getCourseListAll();
		}
		doClass3();
		
	}

	public void falseAllSelect() {
		for (int i = 0; i < mMainActivity.mSelectClass.size(); i++) {
			mMainActivity.mSelectClass.get(i).isSelect = false;
		}
	}
	
	/**
	 * Filters the loaded list in place by the current charge filter. After each remove, i steps
	 * back so the item that shifted into that slot is examined too. Example: free, vip, vip, free
	 * with uncharge selected ends as free, free.
	 */
	public void doReSelect() {
		for (int i = 0; i < mMainActivity.mCourseVideo.size(); i++) {
			if(mMainActivity.selectSelect.mCatName.equals(mMainActivity.getString(R.string.fragment_learn_class_select))){
				continue;
			}else if(mMainActivity.selectSelect.mCatName.equals(mMainActivity.getString(R.string.fragment_learn_class_uncharge))){
				if (!mMainActivity.mCourseVideo.get(i).mVip.equals("0")) {
					mMainActivity.mCourseVideo.remove(i);
					i--;
				} 
			}else if(mMainActivity.selectSelect.mCatName.equals(mMainActivity.getString(R.string.fragment_learn_class_charge))){
				if (mMainActivity.mCourseVideo.get(i).mVip.equals("0")) {
					mMainActivity.mCourseVideo.remove(i);
					i--;
				} 
			}
		}
		mMainActivity.mVideoAdapter.notifyDataSetChanged();
	}

	/**
	 * Pull-down refresh: resets paging and requests page 1, then ends the pull animation at once
	 * without waiting for the reply.
	 */
	public void onHead() {
		LearnFragment mFragment = (LearnFragment) mMainActivity.fragments
				.get(1);
		mMainActivity.courseAll = false;
		mMainActivity.coursePage = 1;
		mMainActivity.mCourseVideo.clear();
		getCourseListAll();
		mFragment.mPullToRefreshView.onHeaderRefreshComplete();
	}

	/**
	 * Pull-up load: requests the next page unless the last reply was empty; the footer animation
	 * ends immediately either way.
	 */
	public void onFoot() {
		LearnFragment mFragment = (LearnFragment) mMainActivity.fragments
				.get(1);
		if (!mMainActivity.courseAll) {
			getCourseListAll();
		}
		mFragment.mPullToRefreshView.onFooterRefreshComplete();
	}

	/**
	 * After the manager changes states, initDownloadTask is run again so it acts on them; the list
	 * is redrawn afterwards.
	 */
	public void startAll() {
		DownloadManager.getInstance().startAll();
		DownloadManager.getInstance().initDownloadTask(
				mMainHandler, mMainActivity);
		updataDownloadViews();
	}

	public void pauseAll() {
		DownloadManager.getInstance().pauseAll();
		updataDownloadViews();
	}

	/**
	 * Toggles download edit mode. Leaving it clears every selection, resets the select-all label
	 * and hides the bottom bar; entering it shows the bar and changes the action-bar button to
	 * cancel.
	 */
	public void doEdit() {
		DownloadFragment mDownloadFragment = (DownloadFragment) mMainActivity.fragments
				.get(2);
		if (mDownloadFragment.mDownloadItemAdapter.isEdit()) {
			mDownloadFragment.mDownloadItemAdapter.setEdit(false);
			ViewUtils.setRightBtnText(mMainActivity.mActionBar,
					mMainActivity.mRightBtnlistener,
					mMainActivity.getString(R.string.keyword_edit));
			DownloadManager.getInstance().setSelectCleanAll();
			mMainActivity.mSelectAll.setText(mMainActivity
					.getString(R.string.keyword_select_all));
			hidButtom();
		} else {
			mDownloadFragment.mDownloadItemAdapter.setEdit(true);
			ViewUtils.setRightBtnText(mMainActivity.mActionBar,
					mMainActivity.mRightBtnlistener,
					mMainActivity.getString(R.string.keyword_cancle));
			showButtom();
		}
	}

	/**
	 * The button's own label is the state: while it reads select-all, tapping selects everything
	 * and relabels it cancel; otherwise it clears the selection and restores the label.
	 */
	public void doSelectAll() {
		if (mMainActivity.mSelectAll.getText().toString()
				.equals(mMainActivity
						.getString(R.string.keyword_select_all))) {
			DownloadManager.getInstance().setSelectAll();
			mMainActivity.mSelectAll.setText(mMainActivity
					.getString(R.string.keyword_cancle));
		} else {
			DownloadManager.getInstance().setSelectCleanAll();
			mMainActivity.mSelectAll.setText(mMainActivity
					.getString(R.string.keyword_select_all));
		}
		updataDownloadViews();
	}

	/**
	 * Deletes the selected downloads and restarts the queue. It is reached from edit mode, so the
	 * doEdit call leaves edit mode and clears the remaining selection.
	 */
	public void doDelete() {
		DownloadManager.getInstance().doDelete();
		DownloadManager.getInstance().initDownloadTask(
				mMainHandler, mMainActivity);
		doEdit();
		updataDownloadViews();
	}

	private void showButtom() {
		mMainActivity.mButtomLayer.startAnimation(mMainActivity.showActionDown);
		mMainActivity.mButtomLayer.setVisibility(View.VISIBLE);
		updataDownloadViews();
	}

	public void hidButtom() {
		mMainActivity.mButtomLayer.startAnimation(mMainActivity.hideActionDown);
		mMainActivity.mButtomLayer.setVisibility(View.INVISIBLE);
		updataDownloadViews();
	}

	/**
	 * Marks one download to run and lets initDownloadTask act on it; setPause below does the
	 * reverse.
	 */
	public void setStart(Download mDownload) {
		DownloadManager.getInstance().setStart(mDownload);
		DownloadManager.getInstance().initDownloadTask(
				mMainHandler, mMainActivity);
		updataDownloadViews();
	}

	public void setPause(Download mDownload) {
		DownloadManager.getInstance().setPause(mDownload);
		DownloadManager.getInstance().initDownloadTask(
				mMainHandler, mMainActivity);
		updataDownloadViews();
	}

	/**
	 * Plays a finished download from its local file path.
	 */
	public void doPlay(Download mDownload) {
		Intent intent = new Intent(mMainActivity, LocalPlayActivity.class);
		intent.putExtra("title", mDownload.mName);
		intent.putExtra("path", mDownload.mPath);
		mMainActivity.startActivity(intent);
	}

	/**
	 * After toggling one item the select-all label follows checkSelect: false shows select-all,
	 * true shows cancel.
	 */
	public void setSelect(Download mDownload) {
		DownloadManager.getInstance().setSelect(mDownload);
		if (!DownloadManager.getInstance().checkSelect()) {
			mMainActivity.mSelectAll.setText(mMainActivity
					.getString(R.string.keyword_select_all));
		} else {
			mMainActivity.mSelectAll.setText(mMainActivity
					.getString(R.string.keyword_cancle));
		}
		updataDownloadViews();
	}

	/**
	 * In edit mode a tap toggles selection. Otherwise a running download pauses, a paused one
	 * resumes, and any other status is treated as playable and opens local playback.
	 */
	public void onItemClick(Download mDownload) {
		DownloadFragment mDownloadFragment = (DownloadFragment) mMainActivity.fragments
				.get(2);
		if (mDownloadFragment != null) {
			if (mDownloadFragment.mDownloadItemAdapter.isEdit()) {
				setSelect(mDownload);
			} else {
				if (mDownload.mStatus == Download.START) {
					setPause(mDownload);
				} else if (mDownload.mStatus == Download.PAUSE) {
					setStart(mDownload);
				} else {
					doPlay(mDownload);
				}
			}
		}
	}

	/**
	 * Refreshes the download tab. With no unfinished downloads the top panel is hidden and the
	 * list is pinned to the parent's top; otherwise the list sits below the panel. The opposite
	 * rule is removed first because RelativeLayout would otherwise keep both rules.
	 */
	public void updataDownloadViews() {
		DownloadFragment mDownloadFragment = (DownloadFragment) mMainActivity.fragments
				.get(2);
		if (mDownloadFragment != null) {
			if (mDownloadFragment.mDownloadItemAdapter != null) {
				mDownloadFragment.mDownloadItemAdapter.notifyDataSetChanged();
			}
			if (DownloadManager.getInstance().mDownloadUnFinishs.size() == 0
					&& mDownloadFragment.toplayer != null
					&& mDownloadFragment.mDownloadList != null) {
				mDownloadFragment.toplayer.setVisibility(View.INVISIBLE);
				LayoutParams params = (LayoutParams) mDownloadFragment.mDownloadList
						.getLayoutParams();
				params.removeRule(RelativeLayout.BELOW);
				params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				mDownloadFragment.mDownloadList.setLayoutParams(params);
			} else if (mDownloadFragment.toplayer != null
					&& mDownloadFragment.mDownloadList != null) {
				mDownloadFragment.toplayer.setVisibility(View.VISIBLE);
				LayoutParams params = (LayoutParams) mDownloadFragment.mDownloadList
						.getLayoutParams();
				params.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
				params.addRule(RelativeLayout.BELOW, R.id.toplayer);
				mDownloadFragment.mDownloadList.setLayoutParams(params);
			}
			if (mDownloadFragment.mCacheSize != null) {
				mDownloadFragment.mCacheSize
						.setText(mMainActivity
								.getString(R.string.fragment_download_chched)
								+ AppUtils.getSizeText2(CacheManager
										.getInstance(mMainActivity).checkDownloadSize())
								+ ", "
								+ mMainActivity
										.getString(R.string.fragment_download_last_chched)
								+ AppUtils.getSizeText2(CacheManager
										.getInstance(mMainActivity).freeSpace(mMainActivity)));
				long left = CacheManager.getInstance(
						mMainActivity).freeSpace(mMainActivity);
				long mcheched = CacheManager.getInstance(
						mMainActivity).checkDownloadSize();
				// The bar's scale is free space in MB and its progress is used space in MB, both
				// by integer division. Example: 2,147,483,648 bytes free and 524,288,000 used give
				// max 2048 and progress 500; under 1 MB shows 0.
				mDownloadFragment.mCacheProgressBar
						.setMax((int) (left / 1024 / 1024));
				mDownloadFragment.mCacheProgressBar
						.setProgress((int) (mcheched / 1024 / 1024));
			}
		}
	}

	// A download thread has finished or failed, as DownloadManager has already recorded: the next
	// download may start, and the list is redrawn.
	public void downloadEnded() {
		DownloadManager.getInstance().initDownloadTask(
				mMainHandler, mMainActivity);
		updataDownloadViews();
	}
	
	/**
	 * Called when fetching a download's play info fails; the manager records the failure and the
	 * queue moves on.
	 */
	public void fialDownload(Download mDownload) {
		DownloadManager.getInstance().fialDownload(mDownload);
		DownloadManager.getInstance().initDownloadTask(
				mMainHandler, mMainActivity);
		updataDownloadViews();
	}

	/**
	 * Turns the directory reply into a queued download using only the first item. The key joins
	 * directory, course and video ids with commas: "7", "12" and "v9" give "7,12,v9". The URL
	 * starts empty; prasePlayData fills mUrl and mSize on a Download when its play-info reply
	 * arrives. An empty list or bad JSON shows a fixed failure message.
	 */
	private void praseVideoList(NetObject item) {
		try {
			JSONObject jsonObject = new JSONObject(item.result);
			JSONObject jo2 = jsonObject.getJSONObject("data");
			JSONArray ja = jo2.getJSONArray("items");
			if (ja.length() > 0) {
				JSONObject jo = ja.getJSONObject(0);
				((Video) item.item).mCourseDirectoryId = jo
						.getString("course_directory_id");
				((Video) item.item).mVideoId = jo.getString("video_id");
				((Video) item.item).mVip = jo.getInt("is_vip");
				((Video) item.item).mTitle = jo.getString("title");
				((Video) item.item).duration = jo.getString("duration");
				Download mDownload = new Download(((Video) item.item).mTitle,
						CacheManager
								.getInstance(mMainActivity).getDownloadPath()
								+ "/" + ((Video) item.item).mTitle + ".mp4", "",
						0,
						((Video) item.item).mSize,
						((Video) item.item).mCourseDirectoryId + ","
								+ ((Video) item.item).mCourseId + ","
								+ ((Video) item.item).mVideoId, Download.START, ((Video) item.item).image);
				DownloadManager.getInstance().addDownload(mDownload);
				DownloadManager.getInstance().initDownloadTask(mMainHandler, mMainActivity);
			} else {
				ViewUtils.showMessage(mMainActivity, "获取下载地址失败");
			}

		} catch (JSONException e) {
			e.printStackTrace();
			ViewUtils.showMessage(mMainActivity, "获取下载地址失败");
		}

	}

	/**
	 * Picks the first PlayInfo entry whose Format is "mp4" and takes its URL and size. Example:
	 * m3u8, mp4, mp4 uses the second entry. With no mp4 entry nothing is started and the failure
	 * message is shown.
	 */
	private void prasePlayData(NetObject item) {
		try {
			JSONObject jsonObject = new JSONObject(item.result);
			JSONObject jo2 = jsonObject.getJSONObject("data");
			JSONObject jo3 = jo2.getJSONObject("PlayInfoList");
			JSONArray ja = jo3.getJSONArray("PlayInfo");
			String url = "";
			long size = 0;
			for (int i = 0; i < ja.length(); i++) {
				JSONObject jo = ja.getJSONObject(i);
				if (jo.getString("Format").equals("mp4")) {
					url = jo.getString("PlayURL");
					size = jo.getLong("Size");
					break;
				}
			}
			if (url.length() > 0) {
				Download mDownload = (Download) item.item;
				mDownload.mUrl = url;
				mDownload.mSize = size;
				DownloadManager.getInstance().startDownloadTask(mDownload);
			} else {
				ViewUtils.showMessage(mMainActivity, "获取下载地址失败");
			}
		} catch (JSONException e) {
			e.printStackTrace();
			ViewUtils.showMessage(mMainActivity, "获取下载地址失败");
		}
	}

	/**
	 * Both outcomes play the course: a good reply sets the resume position first, while a parse
	 * error plays with whatever lastDuring already held.
	 */
	public void praseCurrent(String json, CourseVideo mCourseVideo) {
		try {
			JSONObject jsonObject = new JSONObject(json);
			JSONObject jo = jsonObject.getJSONObject("data");
			mCourseVideo.lastDuring = jo.getLong("duration");
			mCourseVideo.totalDuring = jo.getLong("total_duration");
			startVideo(mCourseVideo);
		} catch (JSONException e) {
			e.printStackTrace();
			startVideo(mCourseVideo);
		}

	}
	
	/**
	 * Stores the refreshed token pair in login_info and in memory. The in-memory fields are set
	 * one by one before commit, so a missing later field leaves the earlier in-memory values
	 * updated while nothing is committed; exceptions are dropped silently.
	 */
	public void praseToken(String json){
		try {
			SharedPreferences sharedPre = mMainActivity.getSharedPreferences(
					"login_info", mMainActivity.MODE_PRIVATE);
			Editor ed = sharedPre.edit();
			JSONObject jsonObject = new JSONObject(json);
			JSONObject token = jsonObject.getJSONObject("data");
			ed.putString("usertoken", token.getString("token"));
			ed.putString("usertokendete",
					token.getString("token_expires"));
			ed.putString("userflash", token.getString("refresh"));
			ed.putString("userflashdete",
					token.getString("refresh_expires"));
			InterskyApplication.mApp.mUser.taken = token
					.getString("token");
			InterskyApplication.mApp.mUser.takendete = token
					.getString("token_expires");
			InterskyApplication.mApp.mUser.refalsh = token
					.getString("refresh");
			InterskyApplication.mApp.mUser.refalshdete = token
					.getString("refresh_expires");
			ed.commit();
		} catch (JSONException e) {
		}
	}

	/**
	 * Builds a CourseVideo from a detail reply and goes through doStart, so banner-opened courses
	 * get the same login and vip checks as list taps.
	 */
	public void praseCouseDetial(String json) {
		try {
			JSONObject jsonObject = new JSONObject(json);
			JSONObject jo = jsonObject.getJSONObject("data");
			CourseVideo mCourseVideo = new CourseVideo();
			mCourseVideo.mCourseId = jo.getString("course_id");
			mCourseVideo.mCourseCatId = jo.getString("course_cat_id");
			mCourseVideo.mTitle = jo.getString("title");
			mCourseVideo.mImage = jo.getString("image");
			mCourseVideo.mPageView = jo.getInt("page_view");
			mCourseVideo.mVip = jo.getString("is_vip");
			mCourseVideo.speaker = jo.getString("speaker");
			mCourseVideo.des = jo.getString("description");
			mCourseVideo.praise = jo.getInt("praise");
			if(jo.has("get_praise")){
				if(jo.getString("get_praise").equals("null")){
					mCourseVideo.prised = false;
				}else{
					mCourseVideo.prised = true;
				}
			}
			if (jo.has("get_collect")) {
				if (jo.getString("get_collect").equals("null")) {
					mCourseVideo.collected = false;
				} else {
					JSONObject object = jo.getJSONObject("get_collect");
					mCourseVideo.collectid = object.getString("collect_id");
					mCourseVideo.collected = true;
				}
			}
			if (mCourseVideo.des.length() == 0) {
				mCourseVideo.des = mMainActivity
						.getString(R.string.keyword_none);
			}
			doStart(mCourseVideo);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds an Article from a detail reply, with the same praise, collect and empty-description
	 * rules as the list parser, and opens it.
	 */
	public void praseArticleDetial(String json) {
		try {
			JSONObject jsonObject = new JSONObject(json);
			JSONObject jo = jsonObject.getJSONObject("data");
			Article mArticle = new Article();
			mArticle.mArticleCatId = jo.getString("article_cat_id");
			mArticle.mArticleId = jo.getString("article_id");
			mArticle.mTitle = jo.getString("title");
			mArticle.mSource = jo.getString("source");
			mArticle.mSourceUrl = jo.getString("source_url");
			mArticle.mKeywords = jo.getString("keywords");
			mArticle.mDescription = jo.getString("description");
			mArticle.mLink = jo.getString("link");
			mArticle.mImage = jo.getString("image");
			mArticle.des = jo.getString("description");
			mArticle.mPageView = jo.getInt("page_view");
			mArticle.praise = jo.getInt("praise");
			if(jo.has("get_praise")){
				if(jo.getString("get_praise").equals("null")){
					mArticle.prised = false;
				}else{
					mArticle.prised = true;
				}
			}
			if (jo.has("get_collect")) {
				if (jo.getString("get_collect").equals("null")) {
					mArticle.collected = false;
				} else {
					JSONObject object = jo.getJSONObject("get_collect");
					mArticle.collectid = object.getString("collect_id");
					mArticle.collected = true;
				}
			}
			if (mArticle.des.length() == 0) {
				mArticle.des = mMainActivity.getString(R.string.keyword_none);
			}
			startArticle(mArticle);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fires the three home requests at once; their replies arrive independently and each one hides
	 * the shared wait dialog.
	 */
	public void updataHome() {
		getToPic();
		getCourseListAllHome();
		getArticleAll();
	}

	/**
	 * Static and holding only a weak reference, so queued messages and network callbacks do not
	 * keep a finished activity alive; once it has been collected, every message is dropped.
	 */
	public static class MainHandler extends Handler {

		WeakReference<MainActivity> mActivity;

		MainHandler(MainActivity activity) {
			mActivity = new WeakReference<MainActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			MainActivity theActivity = mActivity.get();
			if (theActivity == null) return;
			switch (msg.what) {
			// After a successful logout the home articles are reloaded, now with an empty token.
			case MainActivity.EVENT_LOGOUT_SUCCESS:
				theActivity.waitDialog.hide();
				theActivity.mMainPresenter.praseLogout();
				theActivity.mMainPresenter.mMainHandler
						.sendEmptyMessage(MainActivity.EVENT_HOME_UPDATA);
				break;
			// A failed logout request still clears the local login.
			case MainActivity.EVENT_LOGOUT_FAIL:
				theActivity.waitDialog.hide();
				theActivity.mMainPresenter.praseLogout();
				break;
			case MainActivity.EVENT_UPDATA_MY:
				theActivity.mMainPresenter.mUpdataUser();
				break;
			case MainActivity.EVENT_UPLOAD_HEAD_SUCCESS:
				theActivity.mMainPresenter.mUpadaHead((String) msg.obj);
				break;
			case MainActivity.EVENT_SET_HEAD_SUCCESS:
				theActivity.waitDialog.hide();
				theActivity.mMainPresenter.prasehead((String) msg.obj);
				MyFragment mMyFragment = (MyFragment) theActivity.fragments
						.get(3);
				// The new head is drawn straight from the local file at size 60, so the screen
				// does not wait for the server copy.
				if (mMyFragment.mHead != null) {
					CacheManager
							.getInstance(theActivity).setBitMapLoacl(
									theActivity.headFileOld, mMyFragment.mHead,
									60,
									theActivity.mMainPresenter.mMainHandler,
									1004, true);
				}
				break;
			case MainActivity.EVENT_SET_HEAD_FAIL:
				theActivity.waitDialog.hide();
				ViewUtils.showMessage(theActivity,
						AppUtils.getfailmessage((String) msg.obj));
				break;
			case MainActivity.EVENT_SET_HEAD_IMAGE_SUCCESS:
				// The view's tag holds a string; its last two characters are cut off before the
				// attachment URL is built, and the load reuses the same message code.
				ImageView mImageView = (ImageView) msg.obj;
				CacheManager
						.getInstance(theActivity)
						.setImageNetRound((String) mImageView.getTag(),
								mImageView,
								AppUtils.praseClodAttchmentUrl(((String) mImageView
										.getTag())
										.substring(
												0,
												((String) mImageView.getTag())
														.length() - 2),
										(int) (60*InterskyApplication.mAppScreenDenineModel.density)),
								MainActivity.EVENT_SET_HEAD_IMAGE_SUCCESS, theActivity,
								theActivity.mMainPresenter.mMainHandler,
								(int)(60*InterskyApplication.mAppScreenDenineModel.density));
				break;
				
			case MainActivity.EVENT_GET_USER_SUCCESS:
				theActivity.mMainPresenter.praseUser((String) msg.obj);
				AppUtils.initUser(theActivity);
				theActivity.mMainPresenter.mUpdataUser();
				theActivity.waitDialog.hide();
				break;
			case MainActivity.EVENT_GET_USER_FAIL:
				theActivity.waitDialog.hide();
				ViewUtils.showMessage(theActivity,
						AppUtils.getfailmessage((String) msg.obj));
				break;
			// When downloading on mobile data is off and there is no Wi-Fi connection, every
			// download is paused.
			case 1012:
				if (!InterskyApplication.mApp.mUser.flowDowanload
						&& !AppUtils.hasWifiConnection(theActivity)) {
					theActivity.mMainPresenter.pauseAll();
				}
				break;
			// the download threads' broadcasts, recorded by DownloadManager itself
			case MainActivity.EVENT_DOWNLOAD_START:
			case MainActivity.EVENT_DOWNLOAD_UPDATA:
				theActivity.mMainPresenter.updataDownloadViews();
				break;
			case MainActivity.EVENT_DOWNLOAD_FAIL:
			case MainActivity.EVENT_DOWNLOAD_FINISH:
				theActivity.mMainPresenter.downloadEnded();
				break;
			case MainActivity.EVENT_DOWNLOAD_GET_VIDEO_LIST_SUCCESS:
				theActivity.mMainPresenter
						.praseVideoList((NetObject) msg.obj);
				break;
			case MainActivity.EVENT_DOWNLOAD_GET_VIDEO_LIST_FAIL:
				ViewUtils.showMessage(theActivity,
						AppUtils.getfailmessage(((NetObject) msg.obj).result));
				break;
			case MainActivity.EVENT_DOWNLOAD_GET_VIDEO_DATA_SUCCESS:
				theActivity.mMainPresenter.prasePlayData((NetObject) msg.obj);
				break;
			// The failed play-info request still carries its Download in NetObject.item, which
			// lets that one download be marked failed.
			case MainActivity.EVENT_DOWNLOAD_GET_VIDEO_DATA_FAIL:
				ViewUtils.showMessage(theActivity,
						AppUtils.getfailmessage(((NetObject) msg.obj).result));
				NetObject mNetObject = (NetObject) msg.obj;
				Download mDownload = (Download) mNetObject.item;
				theActivity.mMainPresenter.fialDownload(mDownload);
				break;
			// The image view's tag holds the local file; the load is requested again with this
			// same message code.
			case MainActivity.EVENT_DOWNLOAD_SET_IMAGE:
				ImageView image = (ImageView) msg.obj;
				File mfile = (File) image.getTag();
				CacheManager
						.getInstance(theActivity).setBitMapLoacl(
								mfile, image,
								0,
								theActivity.mMainPresenter.mMainHandler,
								MainActivity.EVENT_DOWNLOAD_SET_IMAGE, false);
				break;

			case MainActivity.EVENT_VIDEO_CURRENT_SUCCESS:
				theActivity.waitDialog.hide();
				NetObject object = (NetObject) msg.obj;
				theActivity.mMainPresenter.praseCurrent(object.result,
						(CourseVideo) object.item);
				break;
			case MainActivity.EVENT_VIDEO_CURRENT_FAIL:
				theActivity.waitDialog.hide();
				object = (NetObject) msg.obj;
				theActivity.mMainPresenter.startVideo((CourseVideo) object.item);
				break;
			case MainActivity.EVENT_VIDEO_SUCCESS:
				theActivity.waitDialog.hide();
				theActivity.mMainPresenter.praseCouseDetial((String) msg.obj);
				break;
			case MainActivity.EVENT_VIDEO_FAIL:
				theActivity.waitDialog.hide();
				ViewUtils.showMessage(theActivity,
						AppUtils.getfailmessage((String) msg.obj));
				break;
			// msg.obj is an Intent carrying the course under "video"; the detail is fetched fresh
			// by id before playing.
			case MainActivity.EVENT_VIDEO_PLAY:
				Intent intent = (Intent) msg.obj;
				CourseVideo mCourseVideo = (CourseVideo) intent
						.getParcelableExtra("video");
				theActivity.mMainPresenter.getCourseDetial(mCourseVideo
						.mCourseId);
				break;
			case MainActivity.EVENT_ARTICLE_SUCCESS:
				theActivity.waitDialog.hide();
				theActivity.mMainPresenter.praseArticleDetial((String) msg.obj);
				break;
			case MainActivity.EVENT_ARTICLE_FAIL:
				theActivity.waitDialog.hide();
				ViewUtils.showMessage(theActivity,
						AppUtils.getfailmessage((String) msg.obj));
				break;
			case MainActivity.EVENT_START_COLLECT:
				theActivity.mMainPresenter.doCollect();
				break;
			case MainActivity.EVENT_START_HIS:
				theActivity.mMainPresenter.doHistory();
				break;
			// msg.obj must be the multipart Builder; the upload reports EVENT_UPLOAD_HEAD_SUCCESS,
			// which continues in mUpadaHead.
			case 1201:
				AppUtils.upLoadImage(theActivity, theActivity.headFileOld,
						(Builder) msg.obj, MainActivity.EVENT_UPLOAD_HEAD_SUCCESS,
						theActivity.mMainPresenter.mMainHandler);
				break;
			case 1202:
				theActivity.waitDialog.hide();
				ViewUtils
						.showMessage(theActivity, theActivity.getString(R.string.fragment_my_up_head_fail));
				break;
			case MainActivity.EVENT_LEARN_GET_COURSE_CLASS_LIST_SUCCESS:
				theActivity.waitDialog.hide();
				theActivity.mMainPresenter.praseCourseClass((String) msg.obj);
				break;
			case MainActivity.EVENT_LEARN_GET_COURSE_CLASS_LIST_FAIL:
				theActivity.waitDialog.hide();
				break;
			case MainActivity.EVENT_LEARN_GET_COURSE_LIST_SUCCESS:
				theActivity.waitDialog.hide();
				theActivity.mMainPresenter.praseCourse((String) msg.obj);
				break;
			case MainActivity.EVENT_LEARN_GET_COURSE_LIST_FAIL:
				theActivity.waitDialog.hide();
				break;
			// Retries the image from the URL stored in the view's tag; if that URL belongs to a
			// download's thumbnail, the download list is redrawn too.
			case MainActivity.EVENT_LEARN_GET_COURSE_IMAGE:
				ImageView img = (ImageView) msg.obj;
				String url = (String) img.getTag();
				CacheManager
						.getInstance(theActivity).getImageNet(img, url,
								NetUtils.getInstance()
										.getAttachmentUrl(
												url),
								MainActivity.EVENT_LEARN_GET_COURSE_IMAGE, theActivity,
								theActivity.mMainPresenter.mMainHandler, 0);
				if (DownloadManager.getInstance()
						.checkDownloadPic(url)) {
					theActivity.mMainPresenter.updataDownloadViews();
				}
				break;
			case MainActivity.EVENT_HOME_GET_ARTICLE_SUCCESS:
				theActivity.waitDialog.hide();
				theActivity.mMainPresenter.praseArticle((String) msg.obj);
				break;
			case MainActivity.EVENT_HOME_GET_ARTICLE_FAIL:
				theActivity.waitDialog.hide();
				ViewUtils.showMessage(theActivity,
						AppUtils.getfailmessage((String) msg.obj));
				break;
			case MainActivity.EVENT_HOME_GET_TOP_SUCCESS:
				theActivity.waitDialog.hide();
				theActivity.mMainPresenter.praseTop((String) msg.obj);
				break;
			case MainActivity.EVENT_HOME_GET_TOP_FAIL:
				theActivity.waitDialog.hide();
				ViewUtils.showMessage(theActivity,
						AppUtils.getfailmessage((String) msg.obj));
				break;
			case MainActivity.EVENT_HOME_GET_TOP_NEXT:
				theActivity.mMainPresenter.topNext();
				break;
			case MainActivity.EVENT_HOME_UPDATA:
				theActivity.mMainPresenter.getArticleAll();
				break;
			// 1307 and 1308 are the codes praseExperid hands to AppUtils.doFelash: 1307 stores the
			// refreshed token, and 1308 only hides the dialog.
			case 1307:
				theActivity.waitDialog.hide();
				theActivity.mMainPresenter.praseToken((String) msg.obj);
				break;
			case 1308:
				theActivity.waitDialog.hide();
				break;
			case MainActivity.EVENT_HOME_COURSE_SUCCESS:
				theActivity.waitDialog.hide();
				theActivity.mMainPresenter.praseCourseHome((String) msg.obj);
				break;
			case MainActivity.EVENT_HOME_COURSE_FAIL:
				theActivity.waitDialog.hide();
				break;
			case MainActivity.EVENT_UPDATA_HOME_PAGE:
				theActivity.mMainPresenter.getArticleAll();
				theActivity.mMainPresenter.getCourseListAllHome();
				break;
			case MainActivity.EVENT_UPDATA_HOME_ARTICLE:
				theActivity.mMainPresenter.getArticleAll();
				break;
			// Reloads the learn list from page 1 and the home course strip together.
			case MainActivity.EVENT_UPDATA_LEARN:
				theActivity.mMainPresenter.onHead();
				theActivity.mMainPresenter.getCourseListAllHome();
				break;
			}

		}

	}
	
	/**
	 * Stores the confirmed head_pic in login_info and in the in-memory user, so mUpdataUser builds
	 * its head URL from the new value.
	 */
	public void prasehead(String json){
		try {
			JSONObject jsonObject = new JSONObject(json);
			JSONObject object = jsonObject.getJSONObject("data");
			String head = object.getString("head_pic");
			SharedPreferences sharedPre = mMainActivity.getSharedPreferences(
					"login_info", mMainActivity.MODE_PRIVATE);
			Editor ed = sharedPre.edit();
			ed.putString("usericon", head);
			ed.commit();
			InterskyApplication.mApp.mUser.mIcon = head;
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
