/*
 * Runs the favorites screen of CollectActivity, which is a two-page pager with collected courses
 * on page 0 and collected articles on page 1. Each page fetches its list from /api/v1/Collect the
 * first time it is shown while empty. Items are removed only after the user confirms in a dialog.
 * Every request is a signed post queued on NetTaskManager and tagged with a success and a fail
 * event code; CollectHandler receives those codes, hides the wait dialog and calls back into the
 * presenter's parse, delete or start methods. The presenter writes directly into the activity's
 * public views, lists and adapters, so initView must run before any other call. The receiver
 * registered in Create is removed again in Destroy.
 */
package com.beldavia.android.presenter;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beldavia.R;
import com.beldavia.android.cache.CacheManager;
import com.beldavia.android.model.Article;
import com.beldavia.android.model.CourseVideo;
import com.beldavia.android.model.NetObject;
import com.beldavia.android.net.NameValuePair;
import com.beldavia.android.net.NetTask.ItemPostNetTask;
import com.beldavia.android.net.NetTask.ItemPostNetTask2;
import com.beldavia.android.net.NetTask.PostNetTask;
import com.beldavia.android.net.NetTaskManager;
import com.beldavia.android.net.NetUtils;
import com.beldavia.android.receiver.CollectReceiver;
import com.beldavia.android.utils.AppActivityManager;
import com.beldavia.android.utils.AppUtils;
import com.beldavia.android.utils.ViewUtils;
import com.beldavia.android.view.InterskyApplication;
import com.beldavia.android.view.activity.ArticleDetialActivity;
import com.beldavia.android.view.activity.ChargeActivity;
import com.beldavia.android.view.activity.CollectActivity;
import com.beldavia.android.view.activity.MainActivity;
import com.beldavia.android.view.activity.PlayActivity;
import com.beldavia.android.view.adapter.ArticleAdapter;
import com.beldavia.android.view.adapter.LoderPageAdapter;
import com.beldavia.android.view.adapter.VideoAdapter;
import com.beldavia.android.view.widget.NoScrollViewPager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CollectPresenter implements Presenter {

	/**
	 * Created in the constructor so it already exists when initView hands it to both adapters and
	 * when any request names it as the target for its replies.
	 */
	public CollectHandler mCollectHandler;
	public CollectActivity mCollectActivity;

	/**
	 * Listens for the two update actions that Create registers, and is unregistered in Destroy.
	 */
	public CollectReceiver mCollectReceiver = new CollectReceiver(this);

	public CollectPresenter(CollectActivity activity) {
		mCollectActivity = activity;
		// The handler keeps only a weak reference to the activity, so messages still queued after
		// the screen closes do not keep it alive.
		mCollectHandler = new CollectHandler(mCollectActivity);
	}

	@Override
	public void Create() {
		// The views and adapters are built before the receiver is registered, so the lists exist
		// by the time any broadcast is handled.
		initView();

		IntentFilter filter = new IntentFilter();
		filter.addAction("updata_collect_article");
		filter.addAction("updata_collect_video");
		mCollectActivity.registerReceiver(mCollectReceiver, filter);
	}

	@Override
	public void initView() {
		// The layout must be set before the findViewById calls below, or they return null.
		mCollectActivity.setContentView(R.layout.activity_collect);

		mCollectActivity.mLefttTeb = (RelativeLayout) mCollectActivity
				.findViewById(R.id.couse);
		mCollectActivity.mRightTeb = (RelativeLayout) mCollectActivity
				.findViewById(R.id.article);
		mCollectActivity.mLine1 = (RelativeLayout) mCollectActivity.findViewById(R.id.line13);
		mCollectActivity.mLine2 = (RelativeLayout) mCollectActivity.findViewById(R.id.line23);
		mCollectActivity.mLefttImg = (TextView) mCollectActivity.findViewById(R.id.cousetxt);
		mCollectActivity.mRightImg = (TextView) mCollectActivity.findViewById(R.id.articletxt);
		// Tab clicks go to the activity's own listeners, which are expected to call showLeft or
		// showRight.
		mCollectActivity.mLefttTeb.setOnClickListener(mCollectActivity.leftClickListener);
		mCollectActivity.mRightTeb.setOnClickListener(mCollectActivity.rightClickListener);

		mCollectActivity.mViewPager = (NoScrollViewPager) mCollectActivity.findViewById(R.id.load_pager);

		// Both pages inflate the same page_list layout, so each ListView is looked up inside its
		// own inflated view rather than through the activity, where the shared id would be
		// ambiguous.
		View mView1 = mCollectActivity.getLayoutInflater().inflate(R.layout.page_list, null);
		mCollectActivity.leftLList = (ListView) mView1.findViewById(R.id.list);
		View mView2 = mCollectActivity.getLayoutInflater().inflate(R.layout.page_list, null);
		mCollectActivity.rightLList = (ListView) mView2.findViewById(R.id.list);
		// The order of adding fixes the pager positions: index 0 is the course page and index 1 is
		// the article page, matching setCurrentItem in showLeft and showRight.
		mCollectActivity.mViews.add(mView1);
		mCollectActivity.mViews.add(mView2);

		mCollectActivity.mLoderPageAdapter = new LoderPageAdapter(mCollectActivity.mViews);
		mCollectActivity.mViewPager.setAdapter(mCollectActivity.mLoderPageAdapter);

		// The adapters wrap the activity's own lists. The parse and delete methods change those
		// lists in place and then notify the adapters instead of building new ones.
		mCollectActivity.mArticleAdapter = new ArticleAdapter(mCollectActivity, mCollectActivity.mArticles, mCollectHandler);
		mCollectActivity.mVideoAdapter = new VideoAdapter(mCollectActivity, mCollectActivity.mCourseVideo, mCollectHandler);

		// The left page shows courses. A tap and a long press go to the activity's play and delete
		// listeners.
		mCollectActivity.leftLList.setAdapter(mCollectActivity.mVideoAdapter);
		mCollectActivity.leftLList.setOnItemClickListener(mCollectActivity.doVideoListener);
		mCollectActivity.leftLList.setOnItemLongClickListener(mCollectActivity.doVideoDeleteListener);

		mCollectActivity.rightLList.setAdapter(mCollectActivity.mArticleAdapter);
		mCollectActivity.rightLList.setOnItemClickListener(mCollectActivity.mArticelistener);
		mCollectActivity.rightLList.setOnItemLongClickListener(mCollectActivity.mArticeDeletelistener);

		ViewUtils.setTitle(mCollectActivity.mActionBar, mCollectActivity.getString(R.string.collect_title));

		// The course tab is selected first. Because mCourseVideo is still empty at this point,
		// this call also starts the first course fetch.
		showLeft();
	}

	/**
	 * Shows page 0, moves the underline to mLine1, and colors the left label rgb(98,153,243) and
	 * the right one black. The list is fetched only if it is empty, so switching back to a loaded
	 * tab makes no request; reloads come from the update events.
	 */
	public void showLeft() {
		mCollectActivity.mViewPager.setCurrentItem(0);
		mCollectActivity.mLine1.setVisibility(View.VISIBLE);
		mCollectActivity.mLine2.setVisibility(View.INVISIBLE);

		mCollectActivity.mRightImg.setTextColor(Color.rgb(0, 0, 0));
		mCollectActivity.mLefttImg.setTextColor(Color.rgb(98, 153, 243));

		if (mCollectActivity.mCourseVideo.size() == 0) {
			getCouseList();
		}
	}

	/**
	 * Mirror of showLeft for page 1 and the article list.
	 */
	public void showRight() {
		mCollectActivity.mViewPager.setCurrentItem(1);
		mCollectActivity.mLine1.setVisibility(View.INVISIBLE);
		mCollectActivity.mLine2.setVisibility(View.VISIBLE);

		mCollectActivity.mRightImg.setTextColor(Color.rgb(98, 153, 243));
		mCollectActivity.mLefttImg.setTextColor(Color.rgb(0, 0, 0));

		if (mCollectActivity.mArticles.size() == 0) {
			getArticleList();
		}
	}

	/**
	 * Asks the server for the saved playback position of one course. The course travels with the
	 * ItemPostNetTask and returns as NetObject.item in the HIS_SUCCESS or HIS_FAIL message, so
	 * praseCurrent knows which course to start. The wait dialog shown here is hidden by both of
	 * those handler cases.
	 */
	public void getCourseHis(CourseVideo mCourseVideo) {
		// A single date string feeds both dateToStamp calls, so the timestamp sent and the
		// timestamp signed are the same.
		String date = AppUtils.getDateAndTime();
		// parms repeats every form field so that getSign covers all of them. The sign field itself
		// is never added to parms.
		ArrayList<NameValuePair> parms = new ArrayList<NameValuePair>();
		String urlString = "";
		urlString = NetUtils.getInstance().praseUrl("/api/v1/CourseHistory");

		RequestBody formBody = null;

		MultipartBody.Builder builder = new MultipartBody.Builder();
		builder.setType(MultipartBody.FORM);

		// method---------------获取历史记录
		builder.addFormDataPart("method", "get.course.history.item");
		parms.add(new NameValuePair("method", "get.course.history.item"));

		// appkey---------------
		builder.addFormDataPart("appkey", "APP_KEY_PLACEHOLDER");
		parms.add(new NameValuePair("appkey", "APP_KEY_PLACEHOLDER"));

		// token
		builder.addFormDataPart("token", InterskyApplication.mApp.mUser.taken);
		parms.add(new NameValuePair("token", InterskyApplication.mApp.mUser.taken));

		// timestamp
		builder.addFormDataPart("timestamp", AppUtils.dateToStamp(date));
		parms.add(new NameValuePair("timestamp", AppUtils.dateToStamp(date)));

		// course_id
		builder.addFormDataPart("course_id", mCourseVideo.mCourseId);
		parms.add(new NameValuePair("course_id", mCourseVideo.mCourseId));

		// sign
		builder.addFormDataPart("sign", AppUtils.getSign(parms));
		// The body is built only after sign is added, because sign must be computed from every
		// field that comes before it.
		formBody = builder.build();

		ItemPostNetTask mPostNetTask = new ItemPostNetTask(urlString, mCollectHandler, CollectActivity.EVENT_GET_VIDEO_HIS_SUCCESS, CollectActivity.EVENT_GET_VIDEO_HIS_FAIL, mCollectActivity, formBody, "", mCourseVideo);
		mCollectActivity.waitDialog.show();
		NetTaskManager.getInstance().addNetTask(mPostNetTask);
	}

	/**
	 * Fetches the collected courses: get.collect.list with module "course" and the account as
	 * client_id. The whole response string comes back as EVENT_GET_COUSE_LIST_SUCCESS and goes to
	 * praseCouse. No item is attached, because the reply replaces the whole list.
	 */
	private void getCouseList() {
		String date = AppUtils.getDateAndTime();
		ArrayList<NameValuePair> parms = new ArrayList<NameValuePair>();
		String urlString = "";
		urlString = NetUtils.getInstance().praseUrl("/api/v1/Collect");

		RequestBody formBody = null;

		MultipartBody.Builder builder = new MultipartBody.Builder();
		builder.setType(MultipartBody.FORM);

		// method---------------获取收藏列表
		builder.addFormDataPart("method", "get.collect.list");
		parms.add(new NameValuePair("method", "get.collect.list"));

		// client_id------------用户账号
		builder.addFormDataPart("client_id", InterskyApplication.mApp.mUser.mUserAccount);
		parms.add(new NameValuePair("client_id", InterskyApplication.mApp.mUser.mUserAccount));

		// appkey---------------
		builder.addFormDataPart("appkey", "APP_KEY_PLACEHOLDER");
		parms.add(new NameValuePair("appkey", "APP_KEY_PLACEHOLDER"));

		// token
		builder.addFormDataPart("token", InterskyApplication.mApp.mUser.taken);
		parms.add(new NameValuePair("token", InterskyApplication.mApp.mUser.taken));

		// timestamp
		builder.addFormDataPart("timestamp", AppUtils.dateToStamp(date));
		parms.add(new NameValuePair("timestamp", AppUtils.dateToStamp(date)));

		// module
		builder.addFormDataPart("module", "course");
		parms.add(new NameValuePair("module", "course"));

		// sign
		builder.addFormDataPart("sign", AppUtils.getSign(parms));
		formBody = builder.build();

		PostNetTask mPostNetTask = new PostNetTask(urlString, mCollectHandler,
				CollectActivity.EVENT_GET_COUSE_LIST_SUCCESS, CollectActivity.EVENT_GET_COUSE_LIST_FAIL, mCollectActivity, formBody, "");
		mCollectActivity.waitDialog.show();
		NetTaskManager.getInstance().addNetTask(mPostNetTask);
	}

	/**
	 * Same request as getCouseList except module "article" and the article event codes. Its result
	 * goes to praseArticle.
	 */
	private void getArticleList() {
		String date = AppUtils.getDateAndTime();
		ArrayList<NameValuePair> parms = new ArrayList<NameValuePair>();
		String urlString = "";
		urlString = NetUtils.getInstance().praseUrl("/api/v1/Collect");

		RequestBody formBody = null;

		MultipartBody.Builder builder = new MultipartBody.Builder();
		builder.setType(MultipartBody.FORM);

		// method---------------获取收藏列表
		builder.addFormDataPart("method", "get.collect.list");
		parms.add(new NameValuePair("method", "get.collect.list"));

		// client_id------------用户账号
		builder.addFormDataPart("client_id",InterskyApplication.mApp.mUser.mUserAccount);
		parms.add(new NameValuePair("client_id",InterskyApplication.mApp.mUser.mUserAccount));
		// appkey---------------
		builder.addFormDataPart("appkey", "APP_KEY_PLACEHOLDER");
		parms.add(new NameValuePair("appkey", "APP_KEY_PLACEHOLDER"));

		// token
		builder.addFormDataPart("token", InterskyApplication.mApp.mUser.taken);
		parms.add(new NameValuePair("token", InterskyApplication.mApp.mUser.taken));

		// timestamp
		builder.addFormDataPart("timestamp", AppUtils.dateToStamp(date));
		parms.add(new NameValuePair("timestamp", AppUtils.dateToStamp(date)));

		// module
		builder.addFormDataPart("module", "article");
		parms.add(new NameValuePair("module", "article"));

		// sign
		builder.addFormDataPart("sign", AppUtils.getSign(parms));
		formBody = builder.build();

		PostNetTask mPostNetTask = new PostNetTask(urlString, mCollectHandler,
				CollectActivity.EVENT_GET_ARTICL_LIST_SUCCESS, CollectActivity.EVENT_GET_ARTICL_LIST_FAIL, mCollectActivity, formBody, "");
		mCollectActivity.waitDialog.show();
		NetTaskManager.getInstance().addNetTask(mPostNetTask);
	}

	/**
	 * Unlike the list calls, this sends a JSON string body. collect_id is a one-element array
	 * holding the article id, and it is not in parms, so it is not covered by the sign. The
	 * article rides with the task so that the success case removes that exact object. If a
	 * JSONException is thrown, nothing is queued and no wait dialog appears.
	 */
	public void deleteArticleCollect(Article item) {

		try {
			String date = AppUtils.getDateAndTime();
			ArrayList<NameValuePair> parms = new ArrayList<NameValuePair>();
			JSONObject jsonObject = new JSONObject();
			String urlString = "";
			urlString = NetUtils.getInstance().praseUrl("/api/v1/Collect");

			MultipartBody.Builder builder = new MultipartBody.Builder();
			builder.setType(MultipartBody.FORM);
			jsonObject.put("method", "del.collect.list");
			parms.add(new NameValuePair("method", "del.collect.list"));

			// appkey---------------
			jsonObject.put("appkey", "APP_KEY_PLACEHOLDER");
			parms.add(new NameValuePair("appkey", "APP_KEY_PLACEHOLDER"));
			// token
			jsonObject.put("token", InterskyApplication.mApp.mUser.taken);
			parms.add(new NameValuePair("token", InterskyApplication.mApp.mUser.taken));

			jsonObject.put("timestamp", AppUtils.dateToStamp(date));
			parms.add(new NameValuePair("timestamp", AppUtils.dateToStamp(date)));

			// module
			jsonObject.put("module", "article");
			parms.add(new NameValuePair("module", "article"));

			JSONArray ja = new JSONArray();
			ja.put(item.mArticleId);
			jsonObject.put("collect_id", ja);
			// sign
			jsonObject.put("sign", AppUtils.getSign(parms));
			String postBody = jsonObject.toString();
			ItemPostNetTask2 mPostNetTask = new ItemPostNetTask2(urlString, mCollectHandler,
					CollectActivity.EVENT_GET_ARTICL_DELETE_SUCCESS, CollectActivity.EVENT_GET_ARTICL_DELETE_FAIL, mCollectActivity,
					postBody, "", item);
			mCollectActivity.waitDialog.show();
			NetTaskManager.getInstance().addNetTask(mPostNetTask);

		} catch (JSONException e) {
		}

	}

	/**
	 * Course version of deleteArticleCollect: module "course", with the course id in the
	 * collect_id array. Success and failure arrive as the VIDEO_DELETE events.
	 */
	public void deleteVideoCollect(CourseVideo item) {
		try {
			String date = AppUtils.getDateAndTime();
			ArrayList<NameValuePair> parms = new ArrayList<NameValuePair>();
			JSONObject jsonObject = new JSONObject();
			String urlString = "";
			urlString = NetUtils.getInstance().praseUrl("/api/v1/Collect");

			MultipartBody.Builder builder = new MultipartBody.Builder();
			builder.setType(MultipartBody.FORM);
			jsonObject.put("method", "del.collect.list");
			parms.add(new NameValuePair("method", "del.collect.list"));

			// appkey---------------
			jsonObject.put("appkey", "APP_KEY_PLACEHOLDER");
			parms.add(new NameValuePair("appkey", "APP_KEY_PLACEHOLDER"));
			// token
			jsonObject.put("token", InterskyApplication.mApp.mUser.taken);
			parms.add(new NameValuePair("token", InterskyApplication.mApp.mUser.taken));
			jsonObject.put("timestamp", AppUtils.dateToStamp(date));
			parms.add(new NameValuePair("timestamp", AppUtils.dateToStamp(date)));
			// module
			jsonObject.put("module", "course");
			parms.add(new NameValuePair("module", "course"));
			JSONArray ja = new JSONArray();
			ja.put(item.mCourseId);
			jsonObject.put("collect_id", ja);
			// sign
			jsonObject.put("sign", AppUtils.getSign(parms));
			String postBody = jsonObject.toString();
			ItemPostNetTask2 mPostNetTask = new ItemPostNetTask2(
					urlString, mCollectHandler, CollectActivity.EVENT_GET_VIDEO_DELETE_SUCCESS,
					CollectActivity.EVENT_GET_VIDEO_DELETE_FAIL, mCollectActivity, postBody, "",
					item);
			mCollectActivity.waitDialog.show();
			NetTaskManager.getInstance().addNetTask(mPostNetTask);

		} catch (JSONException e) {
		}

	
	}

	/**
	 * Start, Stop, Resume and Pause do nothing. All of the presenter's lifecycle work is in Create
	 * and Destroy.
	 */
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
		// Pairs with the registration in Create. Android throws IllegalArgumentException if the
		// receiver is not registered at this point.
		mCollectActivity.unregisterReceiver(mCollectReceiver);
	}

	/**
	 * Expects {"data":{"items":[{"collect_id":…,"get_course":{…}}]}}. The list is cleared before
	 * parsing, so a reload replaces the old entries. Each field is read with getString or getInt,
	 * so a missing key throws and stops the loop, and the catch keeps what was parsed so far. For
	 * example, if there are three items and the third lacks "speaker", the list ends with two
	 * entries.
	 */
	public void praseCouse(String result) {

		try {
			JSONObject jso = new JSONObject(result);
			JSONArray ja = jso.getJSONObject("data").getJSONArray("items");
			mCollectActivity.mCourseVideo.clear();
			for (int i = 0; i < ja.length(); i++) {
				JSONObject jo = ja.getJSONObject(i);
				CourseVideo courseVideo = new CourseVideo();
				JSONObject jo2 = jo.getJSONObject("get_course");
				courseVideo.mCourseId = jo2.getString("course_id");
				courseVideo.mVip = jo2.getString("is_vip");
				courseVideo.mTitle = jo2.getString("title");
				courseVideo.des = jo2.getString("description");
				courseVideo.speaker = jo2.getString("speaker");
				courseVideo.mPageView = jo2.getInt("page_view");
				courseVideo.praise = jo2.getInt("praise");
				courseVideo.mImage = jo2.getString("image");

				// Every entry comes from the favorites list, so it is marked collected. Its
				// collectid comes from the outer item, not from get_course.
				courseVideo.collected = true;
				courseVideo.collectid = jo.getString("collect_id");
				// With org.json, a JSON null reads back as the text "null", so null means not
				// praised and any other value means praised. If the key is absent, prised keeps
				// CourseVideo's default.
				if (jo2.has("get_praise")) {
					if (jo2.getString("get_praise").equals("null")) {
						courseVideo.prised = false;
					} else {
						courseVideo.prised = true;
					}
				}

				// An empty description is replaced with the keyword_none string, so the list row
				// shows placeholder text instead of a blank.
				if (courseVideo.des.length() == 0) {
					courseVideo.des = mCollectActivity
							.getString(R.string.keyword_none);
				}
				mCollectActivity.mCourseVideo.add(courseVideo);
				mCollectActivity.mVideoAdapter.notifyDataSetChanged();
			}
		} catch (JSONException e) {
			e.printStackTrace();

		}

	}

	/**
	 * Article version of praseCouse. It reads get_article, including source_url and source, and
	 * follows the same clearing, praise and empty-description rules.
	 */
	public void praseArticle(String result) {
		try {
			JSONObject jso = new JSONObject(result);
			JSONArray ja = jso.getJSONObject("data").getJSONArray("items");
			mCollectActivity.mArticles.clear();
			for (int i = 0; i < ja.length(); i++) {
				JSONObject jo = ja.getJSONObject(i);
				Article article = new Article();
				JSONObject jo2 = jo.getJSONObject("get_article");

				article.mArticleId = jo2.getString("article_id");
				article.mImage = jo2.getString("image");
				article.mTitle = jo2.getString("title");
				article.des = jo2.getString("description");
				article.mSourceUrl = jo2.getString("source_url");
				article.mPageView = jo2.getInt("page_view");
				article.praise = jo2.getInt("praise");
				article.mSource = jo2.getString("source");

				article.collected = true;
				article.collectid = jo.getString("collect_id");
				if (jo2.has("get_praise")) {
					if (jo2.getString("get_praise").equals("null")) {
						article.prised = false;
					} else {
						article.prised = true;
					}
				}

				if (article.des.length() == 0) {
					article.des = mCollectActivity
							.getString(R.string.keyword_none);
				}
				mCollectActivity.mArticles.add(article);
				mCollectActivity.mArticleAdapter.notifyDataSetChanged();
			}
		} catch (JSONException e) {
			e.printStackTrace();

		}
	}

	/**
	 * mVip is parsed as an integer, and a non-numeric value throws NumberFormatException. "0"
	 * plays for any user. Any other value plays only if checkVip accepts the user's level, and
	 * otherwise opens ChargeActivity.
	 */
	public void startVideo(CourseVideo mCourseVideo) {
		if (Integer.valueOf(mCourseVideo.mVip) == 0) {

			Intent intent = new Intent(mCollectActivity, PlayActivity.class);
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

			// The saved position is scaled by 1000 before it is passed on; for example, a
			// lastDuring of 95 becomes 95000.
			intent.putExtra("current",mCourseVideo.lastDuring*1000L);
			mCollectActivity.startActivity(intent);
		} else {

			// For a VIP course the user may watch, the same extras are sent as in the free branch
			// above.
			if (AppUtils.checkVip(InterskyApplication.mApp.mUser.mVip)) {
				Intent intent = new Intent(mCollectActivity, PlayActivity.class);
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
				intent.putExtra("current",mCourseVideo.lastDuring*1000L);
				mCollectActivity.startActivity(intent);
			} else {
				Intent intent = new Intent(mCollectActivity,
						ChargeActivity.class);
				// ChargeActivity gets the whole CourseVideo as the "video" extra, with type 1.
				intent.putExtra("video", mCourseVideo);
				intent.putExtra("type", 1);
				mCollectActivity.startActivity(intent);
			}
		}
	}

	/**
	 * Called on EVENT_GET_ARTICL_DELETE_SUCCESS with the instance that was handed to
	 * deleteArticleCollect, so the row the user confirmed is the one that disappears.
	 */
	public void deletePraseArticle(Article article) {
		mCollectActivity.mArticles.remove(article);
		mCollectActivity.mArticleAdapter.notifyDataSetChanged();
	}

	/**
	 * Course version of deletePraseArticle, called on EVENT_GET_VIDEO_DELETE_SUCCESS.
	 */
	public void deletePraseVideo(CourseVideo video) {
		mCollectActivity.mCourseVideo.remove(video);
		mCollectActivity.mVideoAdapter.notifyDataSetChanged();
	}

	/**
	 * Opens the article detail screen. The article's source is sent under the "speaker" key.
	 */
	public void startArticle(Article mArticle) {
		Intent intent = new Intent(mCollectActivity,
				ArticleDetialActivity.class);
		intent.putExtra("id", mArticle.mArticleId);
		intent.putExtra("title", mArticle.mTitle);
		intent.putExtra("des", mArticle.des);
		intent.putExtra("speaker", mArticle.mSource);
		intent.putExtra("hasprise", mArticle.prised);
		intent.putExtra("hascollect", mArticle.collected);
		intent.putExtra("viewcount", mArticle.mPageView);
		intent.putExtra("prisecount", mArticle.praise);
		intent.putExtra("collectid", mArticle.collectid);
		intent.putExtra("image", mArticle.mImage);
		mCollectActivity.startActivity(intent);

	}

	/**
	 * Asks for confirmation before deleting. The title and message use the same string. Cancel has
	 * no listener and only closes the dialog, and only OK sends the delete request. item is final
	 * so the anonymous listener can use it.
	 */
	public void doDeleteArticle(final Article item) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mCollectActivity);
		builder.setMessage(R.string.collect_delete_title);
		builder.setTitle(mCollectActivity.getString(R.string.collect_delete_title));
		builder.setNegativeButton(mCollectActivity.getString(R.string.keyword_cancle), null);
		builder.setPositiveButton(mCollectActivity.getString(R.string.keyword_ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						deleteArticleCollect(item);
					}
				});
		builder.create().show();
	}

	/**
	 * Course version of doDeleteArticle, which ends in deleteVideoCollect.
	 */
	public void doDeleteVideo(final CourseVideo item) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mCollectActivity);
		builder.setMessage(R.string.collect_delete_title);
		builder.setTitle(mCollectActivity.getString(R.string.collect_delete_title));
		builder.setNegativeButton(mCollectActivity.getString(R.string.keyword_cancle), null);
		builder.setPositiveButton(mCollectActivity.getString(R.string.keyword_ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						deleteVideoCollect(item);
					}
				});
		builder.create().show();
	}

	/**
	 * Reads data.duration into lastDuring and data.total_duration into totalDuring, then starts
	 * playback. If parsing fails, the video still starts, with lastDuring unchanged from its
	 * previous value. A failure on total_duration therefore keeps the new duration already
	 * written.
	 */
	public void praseCurrent(String result, CourseVideo mCourseVideo) {
		try {
			JSONObject jo = new JSONObject(result).getJSONObject("data");

			mCourseVideo.lastDuring = jo.getLong("duration");
			mCourseVideo.totalDuring = jo.getLong("total_duration");
			startVideo(mCourseVideo);
		} catch (JSONException e) {
			e.printStackTrace();
			startVideo(mCourseVideo);
		}
	}

	
	/**
	 * Static, so it holds no hidden reference to the presenter. It reaches the presenter through
	 * theActivity.mCollectPresenter, and it drops any message that arrives after the activity has
	 * been garbage collected.
	 */
	public static class CollectHandler extends Handler {
		WeakReference<CollectActivity> mActivity;

		CollectHandler(CollectActivity activity) {
			mActivity = new WeakReference<CollectActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			CollectActivity theActivity = mActivity.get();
			if (theActivity == null) return;
			Intent mIntent = new Intent();
			switch (msg.what) {
			// For the list events, msg.obj is the raw response string.
			case CollectActivity.EVENT_GET_COUSE_LIST_SUCCESS: {
				theActivity.waitDialog.hide();
				String result = (String) msg.obj;
				theActivity.mCollectPresenter.praseCouse(result);
			}
				break;
			case CollectActivity.EVENT_GET_COUSE_LIST_FAIL: {
				theActivity.waitDialog.hide();
				String result = (String) msg.obj;
				ViewUtils.showMessage(theActivity, AppUtils.getfailmessage(result));
			}
				break;
			case 1209:
			case CollectActivity.EVENT_GET_ARTICL_LIST_SUCCESS: {
				// The adapters' image events (VideoAdapter 1209, ArticleAdapter also 1002) come with
				// the ImageView: show the image
				if (msg.obj instanceof ImageView) {
					ImageView img = (ImageView) msg.obj;
					CacheManager.getInstance(theActivity).getImageNet(img, (String) img.getTag(),
							NetUtils.getInstance().getAttachmentUrl((String) img.getTag()), msg.what, theActivity, this, 0);
					break;
				}
				// Reached only when obj is not an ImageView, which means it is the article list
				// response.
				theActivity.waitDialog.hide();
				String result = (String) msg.obj;
				theActivity.mCollectPresenter.praseArticle(result);
			}
				break;
			case CollectActivity.EVENT_GET_ARTICL_LIST_FAIL: {
				theActivity.waitDialog.hide();
				String result = (String) msg.obj;
				ViewUtils.showMessage(theActivity, AppUtils.getfailmessage(result));
			}
				break;
			case CollectActivity.EVENT_GET_ARTICL_DELETE_SUCCESS: {
				theActivity.waitDialog.hide();
				// Delete and history replies carry a NetObject: item is the object given to the
				// task and result is the raw response.
				NetObject netObject = (NetObject) msg.obj;
				theActivity.mCollectPresenter.deletePraseArticle((Article) netObject.item);
			}
				break;
			case CollectActivity.EVENT_GET_ARTICL_DELETE_FAIL: {
				theActivity.waitDialog.hide();
				NetObject netObject = (NetObject) msg.obj;
				ViewUtils.showMessage(theActivity, AppUtils.getfailmessage(netObject.result));
			}
				break;
			case CollectActivity.EVENT_GET_VIDEO_DELETE_SUCCESS: {
				theActivity.waitDialog.hide();
				NetObject netObject = (NetObject) msg.obj;
				theActivity.mCollectPresenter.deletePraseVideo((CourseVideo) netObject.item);
			}
				break;
			case CollectActivity.EVENT_GET_VIDEO_DELETE_FAIL: {
				theActivity.waitDialog.hide();
				NetObject netObject = (NetObject) msg.obj;
				ViewUtils.showMessage(theActivity, AppUtils.getfailmessage(netObject.result));
			}
				break;
			case CollectActivity.EVENT_GET_VIDEO_HIS_SUCCESS: {
				theActivity.waitDialog.hide();
				NetObject netObject = (NetObject) msg.obj;
				theActivity.mCollectPresenter.praseCurrent(netObject.result, (CourseVideo)netObject.item);
			}
				break;
			case CollectActivity.EVENT_GET_VIDEO_HIS_FAIL: {
				theActivity.waitDialog.hide();
				NetObject netObject = (NetObject) msg.obj;
				ViewUtils.showMessage(theActivity, AppUtils.getfailmessage(netObject.result));
			}
				break;

			// collected articles changed elsewhere: reload the list
			case CollectActivity.EVENT_UPDATA_COLLECT_ARTICLE:
				theActivity.waitDialog.hide();
				// Because the handler is nested in the presenter, it may call the private fetch
				// methods. The reply then replaces the list, since praseArticle clears it first.
				theActivity.mCollectPresenter.getArticleList();
				break;
				
			// collected courses changed elsewhere: reload the list
			case CollectActivity.EVENT_UPDATA_COLLECT_VIDEO:
				theActivity.waitDialog.hide();
				// Reloads the courses the same way, with praseCouse replacing the old list.
				theActivity.mCollectPresenter.getCouseList();
				break;
			// VideoAdapter's download reply goes on to the main screen, which keeps the downloads
			case 1105:
				((MainActivity) AppActivityManager.getAppActivityManager().getCurrentActivity())
						.mMainPresenter.mMainHandler.sendMessage(Message.obtain(msg));
				break;
			default:
				break;
			}
		}
	}
}
