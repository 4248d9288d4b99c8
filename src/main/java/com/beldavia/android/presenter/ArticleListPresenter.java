/*
 * Runs the paged article list of an ArticleListActivity. Create builds the list views, requests
 * the first page and registers a receiver for the "updtat_article_list" broadcast, which Destroy
 * unregisters. Each request is a signed multipart POST queued on NetTaskManager. Its reply comes
 * back as a message to ArticleListHandler, which parses it into the activity's mArticles, opens a
 * detail screen or hides the wait dialog. Paging state lives on the activity: nowPage is the next
 * page to request and isall marks that every result is loaded. onHead resets both, and onFoot
 * loads more pages.
 */
package com.beldavia.android.presenter;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;
import android.widget.ListView;

import com.beldavia.R;
import com.beldavia.android.cache.CacheManager;
import com.beldavia.android.model.Article;
import com.beldavia.android.net.NameValuePair;
import com.beldavia.android.net.NetTask.PostNetTask;
import com.beldavia.android.net.NetTaskManager;
import com.beldavia.android.net.NetUtils;
import com.beldavia.android.receiver.ArticleListReceiver;
import com.beldavia.android.utils.AppUtils;
import com.beldavia.android.utils.ViewUtils;
import com.beldavia.android.view.InterskyApplication;
import com.beldavia.android.view.activity.ArticleDetialActivity;
import com.beldavia.android.view.activity.ArticleListActivity;
import com.beldavia.android.view.adapter.ArticleAdapter;
import com.beldavia.android.view.widget.PullToRefreshView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArticleListPresenter implements Presenter {

	/**
	 * Built with this presenter; registered in Create and unregistered in Destroy, so Destroy must
	 * only run after Create.
	 */
	public ArticleListReceiver mArticleListReceiver = new ArticleListReceiver(
			this);
	/**
	 * Gets every network reply and image result for this screen; it is handed to the adapter and
	 * to each PostNetTask.
	 */
	public ArticleListHandler mArticleListHandler;

	public ArticleListActivity mArticleListActivity;

	public ArticleListPresenter(ArticleListActivity mArticleListActivity) {
		this.mArticleListActivity = mArticleListActivity;
		mArticleListHandler = new ArticleListHandler(mArticleListActivity);
	}

	@Override
	public void Create() {
		initView();
		IntentFilter filter = new IntentFilter();
		// This action string must match the broadcast sender's action exactly, or the receiver
		// never fires.
		filter.addAction("updtat_article_list");
		mArticleListActivity.registerReceiver(mArticleListReceiver, filter);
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
		mArticleListActivity.unregisterReceiver(mArticleListReceiver);
	}

	@Override
	public void initView() {
		mArticleListActivity.setContentView(R.layout.activity_article_list);
		mArticleListActivity.mListView = (ListView) mArticleListActivity
				.findViewById(R.id.article_list);
		mArticleListActivity.mPullToRefreshView = (PullToRefreshView) mArticleListActivity
				.findViewById(R.id.task_pull_refresh_view);
		mArticleListActivity.mPullToRefreshView
				.setOnFooterRefreshListener(mArticleListActivity);
		mArticleListActivity.mPullToRefreshView
				.setOnHeaderRefreshListener(mArticleListActivity);

		ViewUtils.setTitle(mArticleListActivity.mActionBar,
				mArticleListActivity.getString(R.string.article_list_title));
		// The adapter is given the activity's own mArticles list; the parsers below add to that
		// list and then call notifyDataSetChanged.
		mArticleListActivity.mArticleAdapter = new ArticleAdapter(
				mArticleListActivity, mArticleListActivity.mArticles,
				mArticleListHandler);
		mArticleListActivity.mListView
				.setAdapter(mArticleListActivity.mArticleAdapter);
		mArticleListActivity.mListView
				.setOnItemClickListener(mArticleListActivity.mArticleClickListener);
		// Loads the page that nowPage holds when the screen is built.
		getArticleList();
	}

	/**
	 * Static and holding only a weak reference, so queued messages do not keep a finished activity
	 * in memory; a message that arrives after the activity is collected is dropped.
	 */
	public static class ArticleListHandler extends Handler {
		WeakReference<ArticleListActivity> mActivity;

		ArticleListHandler(ArticleListActivity mArticleListActivity) {
			mActivity = new WeakReference<ArticleListActivity>(
					mArticleListActivity);
		}

		@Override
		public void handleMessage(Message msg) {
			final ArticleListActivity theActivity = mActivity.get();
			if (theActivity == null) return;
			Intent mIntent = new Intent();
			switch (msg.what) {
			// msg.obj is an ImageView whose tag holds the attachment key; that key is both the
			// cache key and the source of the URL, and the result is sent back to this same
			// handler.
			case ArticleListActivity.EVENT_GET_ARTICLE_IMAGE:
				ImageView mImageView2 = (ImageView) msg.obj;
				String key = (String) mImageView2.getTag();
				CacheManager.getInstance(theActivity)
						.getImageNet(
								mImageView2,
								key,
								NetUtils.getInstance()
										.getAttachmentUrl(
												key),
								1209, theActivity,
								theActivity.mArticleListPresenter.mArticleListHandler, 0);
				break;
			// The reply is parsed into mArticles before the adapter is told to refresh, and the
			// dialog is hidden last.
			case ArticleListActivity.EVENT_GET_ARTICLE_SUCCESS:
				theActivity.mArticleListPresenter
						.praseArticle((String) msg.obj);
				theActivity.mArticleAdapter.notifyDataSetChanged();
				theActivity.waitDialog.hide();
				break;
			case ArticleListActivity.EVENT_GET_ARTICLE_FAIL:
				theActivity.waitDialog.hide();
				break;
			// The reply holds one article; parsing it opens its detail screen.
			case ArticleListActivity.EVENT_ARTICLE_SUCCESS:
				theActivity.waitDialog.hide();
				theActivity.mArticleListPresenter
						.praseArticleDetial((String) msg.obj);
				break;
			case ArticleListActivity.EVENT_ARTICLE_FAIL:
				theActivity.waitDialog.hide();
				// msg.obj is the failed reply, turned into user text by AppUtils.getfailmessage.
				ViewUtils.showMessage(theActivity,AppUtils.getfailmessage((String)msg.obj));
				break;
			case ArticleListActivity.EVENT_UPDAT_LIST_SUCCESS:
				theActivity.waitDialog.hide();
				// Another screen changed the list, so it is reloaded from page 1.
				theActivity.mArticleListPresenter.onHead();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Requests the page in nowPage, 40 items per page, with an empty token when the user is not
	 * logged in. Each form field is also added to parms in the same order, so the sign is computed
	 * over exactly the fields sent, and the sign itself is left out.
	 */
	public void getArticleList() {
		String time = AppUtils.getDateAndTime();
		String urlString = NetUtils.getInstance().praseUrl("/api/v1/Article");
		ArrayList<NameValuePair> parms = new ArrayList<NameValuePair>();
		MultipartBody.Builder builder = new MultipartBody.Builder();
		builder.setType(MultipartBody.FORM);

		builder.addFormDataPart("method", "get.article.list");
		parms.add(new NameValuePair("method", "get.article.list"));
		if (InterskyApplication.mApp.mUser.islogin) {
			builder.addFormDataPart("token", InterskyApplication.mApp.mUser.taken);
			parms.add(new NameValuePair("token", InterskyApplication.mApp.mUser.taken));
		} else {
			builder.addFormDataPart("token", "");
			parms.add(new NameValuePair("token", ""));
		}
		builder.addFormDataPart("page_no", String.valueOf(mArticleListActivity.nowPage));
		parms.add(new NameValuePair("page_no", String.valueOf(mArticleListActivity.nowPage)));
		builder.addFormDataPart("page_size", "40");
		parms.add(new NameValuePair("page_size", "40"));
		builder.addFormDataPart("sign", AppUtils.getSign(parms));
		RequestBody formBody = builder.build();
		PostNetTask mPostNetTask = new PostNetTask(urlString,
				mArticleListHandler, ArticleListActivity.EVENT_GET_ARTICLE_SUCCESS, ArticleListActivity.EVENT_GET_ARTICLE_FAIL, mArticleListActivity,formBody,"");
		// Shown before the task is queued; the success or fail message hides it.
		mArticleListActivity.waitDialog.show();
		NetTaskManager.getInstance().addNetTask(mPostNetTask);
	}

	/**
	 * Requests one article by id. Unlike the list request, it also sends appkey and a timestamp,
	 * and it always sends the stored token, even when the user is not logged in.
	 */
	public void getArticleDetial(String id) {
		String time = AppUtils.getDateAndTime();
		ArrayList<NameValuePair> parms = new ArrayList<NameValuePair>();
		String urlString = NetUtils.getInstance().praseUrl("/api/v1/Article");
		MultipartBody.Builder builder = new MultipartBody.Builder();
		builder.setType(MultipartBody.FORM);
		builder.addFormDataPart("method", "get.article.item");
		parms.add(new NameValuePair("method", "get.article.item"));
		builder.addFormDataPart("appkey", "YOUR_APP_KEY");
		parms.add(new NameValuePair("appkey", "YOUR_APP_KEY"));
		builder.addFormDataPart("token", InterskyApplication.mApp.mUser.taken);
		parms.add(new NameValuePair("token", InterskyApplication.mApp.mUser.taken));
		// Both dateToStamp calls convert the same time string, so the sent timestamp and the
		// signed one agree.
		builder.addFormDataPart("timestamp", AppUtils.dateToStamp(time));
		parms.add(new NameValuePair("timestamp", AppUtils.dateToStamp(time)));

		builder.addFormDataPart("article_id", id);
		parms.add(new NameValuePair("article_id", id));

		builder.addFormDataPart("sign", AppUtils.getSign(parms));
		RequestBody formBody = builder.build();

		PostNetTask mPostNetTask = new PostNetTask(urlString,
				mArticleListHandler, ArticleListActivity.EVENT_ARTICLE_SUCCESS, ArticleListActivity.EVENT_ARTICLE_FAIL, mArticleListActivity, formBody, "");
		mArticleListActivity.waitDialog.show();
		NetTaskManager.getInstance().addNetTask(mPostNetTask);
	}

	/**
	 * Only these fields reach the detail screen; mLink, mSourceUrl, mKeywords and mArticleCatId
	 * are not passed.
	 */
	public void startArticle(Article mArticle) {
		Intent intent = new Intent(mArticleListActivity,
				ArticleDetialActivity.class);
		intent.putExtra("id", mArticle.mArticleId);
		intent.putExtra("title", mArticle.mTitle);
		intent.putExtra("des", mArticle.des);
		// The extra names differ from the fields: "speaker" carries mSource and "prisecount"
		// carries praise.
		intent.putExtra("speaker", mArticle.mSource);
		intent.putExtra("hasprise", mArticle.prised);
		intent.putExtra("hascollect", mArticle.collected);
		intent.putExtra("viewcount", mArticle.mPageView);
		intent.putExtra("prisecount", mArticle.praise);
		intent.putExtra("collectid", mArticle.collectid);
		intent.putExtra("image", mArticle.mImage);
		mArticleListActivity.startActivity(intent);
	}

	public void doStart(Article mArticle) {
		startArticle(mArticle);
	}

	/**
	 * Appends each entry of data.items to mArticles, then advances nowPage and sets isall once the
	 * list size equals total_results. For example, with a total of 100 and pages of 40, the sizes
	 * go 40, 80, 100, so the third reply sets isall. A missing key throws JSONException and stops
	 * the loop: items already added stay, but nowPage is not advanced.
	 */
	public void praseArticle(String json) {
		try {
			JSONObject data = new JSONObject(json).getJSONObject("data");
			JSONArray ja = data.getJSONArray("items");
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
				// An empty description is replaced by the keyword_none string, so the list never
				// shows a blank summary.
				if (mArticle.des.length() == 0) {
					mArticle.des = mArticleListActivity
							.getString(R.string.keyword_none);
				}
				mArticle.mPageView = jo.getInt("page_view");
				mArticle.praise = jo.getInt("praise");
				if (jo.has("get_praise")) {
					// A JSON null reads back as the string "null" and means not praised; any other
					// value, even false, counts as praised. If the key is absent, prised keeps
					// Article's default.
					if (jo.getString("get_praise").equals("null")) {
						mArticle.prised = false;
					} else {
						mArticle.prised = true;
					}
				}
				if (jo.has("get_collect")) {
					if (jo.getString("get_collect").equals("null")) {
						mArticle.collected = false;
					} else {
						// A non-null get_collect must be an object with collect_id; anything else
						// throws and ends the parse.
						mArticle.collectid = jo.getJSONObject("get_collect")
								.getString("collect_id");
						mArticle.collected = true;
					}
				}
				mArticleListActivity.mArticles.add(mArticle);
			}
			mArticleListActivity.nowPage++;
			if (mArticleListActivity.mArticles.size() == data
					.getInt("total_results")) {
				mArticleListActivity.isall = true;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Empties the list and requests page 1 again. The header refresh is marked complete as soon as
	 * the request is queued, not when the reply arrives.
	 */
	public void onHead() {
		mArticleListActivity.isall = false;
		mArticleListActivity.nowPage = 1;
		mArticleListActivity.mArticles.clear();
		mArticleListActivity.mArticleAdapter.notifyDataSetChanged();
		getArticleList();
		mArticleListActivity.mPullToRefreshView.onHeaderRefreshComplete();
	}

	/**
	 * Once isall is set, no request is made and the add_all message is shown instead; in both
	 * cases the footer completes at once.
	 */
	public void onFoot() {
		if (!mArticleListActivity.isall) {
			getArticleList();
		} else {
			ViewUtils.showMessage(mArticleListActivity, mArticleListActivity.getString(R.string.add_all));

		}
		mArticleListActivity.mPullToRefreshView.onFooterRefreshComplete();
	}

	/**
	 * Parses one article from data and opens its detail screen; a missing key throws and no screen
	 * opens. page_view is not read here, so mPageView keeps Article's default.
	 */
	public void praseArticleDetial(String json) {
		try {
			JSONObject jo = new JSONObject(json).getJSONObject("data");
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
			if (jo.has("get_praise")) {
				if (jo.getString("get_praise").equals("null")) {
					mArticle.prised = false;
				} else {
					mArticle.prised = true;
				}
			}
			if (jo.has("get_collect")) {
				if (jo.getString("get_collect").equals("null")) {
					mArticle.collected = false;
				} else {
					mArticle.collectid = jo.getJSONObject("get_collect")
							.getString("collect_id");
					mArticle.collected = true;
				}
			}
			if (mArticle.des.length() == 0) {
				mArticle.des = mArticleListActivity
						.getString(R.string.keyword_none);
			}
			startArticle(mArticle);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
