/*
 * Drives the screen for one article: a WebView showing the article page, controls for liking,
 * collecting and sharing it, and a paged list of replies that the user can add to or delete from.
 * The request methods each build a signed form or JSON body, show waitDialog and queue a task on
 * NetTaskManager. Results come back as Messages to ArticleDetialHandler, which hides the dialog,
 * updates flags and views, and may start further requests or send broadcasts. All shared state
 * lives in public fields of ArticleDetialActivity, which this class reads and writes directly: the
 * flags, the paging counters, the reply list and the cached views. Create must run before Destroy,
 * because they register and unregister the same receiver.
 */
package com.beldavia.android.presenter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beldavia.R;
import com.beldavia.android.cache.CacheManager;
import com.beldavia.android.model.Reply;
import com.beldavia.android.net.NameValuePair;
import com.beldavia.android.net.NetTask.PostNetTask;
import com.beldavia.android.net.NetTask.PostNetTask2;
import com.beldavia.android.net.NetTaskManager;
import com.beldavia.android.net.NetUtils;
import com.beldavia.android.receiver.ArticleDetialReceiver;
import com.beldavia.android.utils.AppUtils;
import com.beldavia.android.utils.ViewUtils;
import com.beldavia.android.view.InterskyApplication;
import com.beldavia.android.view.activity.ArticleDetialActivity;
import com.beldavia.android.view.activity.LoginActivity;
import com.beldavia.android.view.widget.FaceRelativeLayout;
import com.beldavia.android.view.widget.GifTextView;
import com.beldavia.android.view.widget.ObservableScrollView;
import com.beldavia.android.view.widget.PullToRefreshView;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Of the Presenter lifecycle hooks, only Create and Destroy do work here. The presenter owns the
 * broadcast receiver and the message handler. It holds the activity strongly, while the handler
 * holds it only weakly.
 */
public class ArticleDetialPresenter implements Presenter {
    /**
     * Built during field initialisation, before the constructor body runs, so at that moment it is
     * handed a presenter whose activity field is still null.
     */
    public ArticleDetialReceiver mArticleDetialReceiver = new ArticleDetialReceiver(this);
    /**
     * Receives the result codes of every network task queued here, and the avatar-loaded code from
     * CacheManager. It is built once, in the constructor.
     */
    public ArticleDetialHandler mArticleDetialHandler;
    public ArticleDetialActivity mArticleDetialActivity;

    /**
     * The handler is made through Handler's no-argument constructor, so it binds to the Looper of
     * the thread running this constructor and handles its messages there. Building the presenter
     * on a thread without a Looper throws.
     */
    public ArticleDetialPresenter(ArticleDetialActivity context){
        this.mArticleDetialActivity = context;
        mArticleDetialHandler = new ArticleDetialHandler(mArticleDetialActivity);
    }

    /**
     * Builds the views and starts the first reply load through initView, then listens for the
     * "updta_article_detial" action with the receiver that Destroy later unregisters.
     */
    @Override
    public void Create() {
        initView();
        IntentFilter mfilter = new IntentFilter();
        mfilter.addAction("updta_article_detial");
        mArticleDetialActivity.registerReceiver(mArticleDetialReceiver, mfilter);
    }

    /**
     * Start, Stop, Resume and Pause hold no work; only Create and Destroy pair up, around the
     * receiver.
     */
    @Override
    public void Start() {

    }

    /**
     * Inflates the layout, caches each view in the activity's fields and wires their listeners to
     * handlers the activity exposes. The starting flags and counts come from Intent extras: a
     * missing boolean reads false and a missing count shows 0. They are replaced only when
     * praseDetial runs. The method ends by clearing the reply list and requesting the page held in
     * replyPage.
     */
    @Override
    public void initView() {
        mArticleDetialActivity.setContentView(R.layout.activity_article_detial);
        mArticleDetialActivity.mPullToRefreshView = (PullToRefreshView) mArticleDetialActivity.findViewById(R.id.task_pull_refresh_view);
        mArticleDetialActivity.mPullToRefreshView.setOnFooterRefreshListener(mArticleDetialActivity);
        mArticleDetialActivity.mPullToRefreshView.setOnHeaderRefreshListener(mArticleDetialActivity);
        mArticleDetialActivity.mContent = (WebView) mArticleDetialActivity.findViewById(R.id.content);

        // The title extra is also used by doShare, as both the shared title and the share text.
        ViewUtils.setTitle(mArticleDetialActivity.mActionBar, mArticleDetialActivity.getIntent().getStringExtra("title"));
        ViewUtils.setRightBtnText(mArticleDetialActivity.mActionBar, mArticleDetialActivity.mDoShareClick, " · · ·");

        // detialUrl is kept on the activity so that doShare shares the same address the WebView
        // loads here.
        mArticleDetialActivity.detialUrl = NetUtils.getInstance().praseDetialUrl("/index/article/item.html?article_id=", mArticleDetialActivity.getIntent().getStringExtra("id"));
        mArticleDetialActivity.mContent.loadUrl(mArticleDetialActivity.detialUrl);

        mArticleDetialActivity.collectimg = (ImageView) mArticleDetialActivity.findViewById(R.id.collect);
        mArticleDetialActivity.shareimg = (ImageView) mArticleDetialActivity.findViewById(R.id.share);
        mArticleDetialActivity.zanimg = (ImageView) mArticleDetialActivity.findViewById(R.id.priseimg);
        mArticleDetialActivity.zancount = (TextView) mArticleDetialActivity.findViewById(R.id.prisecount);
        mArticleDetialActivity.lookcount = (TextView) mArticleDetialActivity.findViewById(R.id.watchcount);
        mArticleDetialActivity.buttom1 = (LinearLayout) mArticleDetialActivity.findViewById(R.id.rl_bottom);
        mArticleDetialActivity.buttom2 = (LinearLayout) mArticleDetialActivity.findViewById(R.id.rl_bottom2);
        mArticleDetialActivity.answerlayer = (RelativeLayout) mArticleDetialActivity.findViewById(R.id.answer);
        mArticleDetialActivity.mImageEdit = (ImageView) mArticleDetialActivity.findViewById(R.id.btn_face);
        // The two bottom bars take turns: buttom2 starts visible, and startEdit swaps it for
        // buttom1. INVISIBLE, unlike GONE, keeps each bar's space in the layout.
        mArticleDetialActivity.buttom1.setVisibility(View.INVISIBLE);
        mArticleDetialActivity.buttom2.setVisibility(View.VISIBLE);
        mArticleDetialActivity.mScrollView = (ObservableScrollView) mArticleDetialActivity.findViewById(R.id.mail_pull_refresh_view);
        // Any scroll while buttom1 is up swaps the bars back and hides the FaceRelativeLayout
        // panels. While buttom2 is already visible, the listener only checks visibility and does
        // nothing else.
        mArticleDetialActivity.mScrollView.setScrollViewListener(new ObservableScrollView.ScrollViewListener() {
            @Override
            public void onScrollChanged(ObservableScrollView scrollView, int x, int y, int old_x, int old_y) {
                if (mArticleDetialActivity.buttom2.getVisibility() == View.INVISIBLE) {
                    mArticleDetialActivity.buttom1.setVisibility(View.INVISIBLE);
                    mArticleDetialActivity.buttom2.setVisibility(View.VISIBLE);
                    FaceRelativeLayout mFaceRelativeLayout = (FaceRelativeLayout) mArticleDetialActivity.findViewById(R.id.FaceRelativeLayout);
                    mFaceRelativeLayout.hidall();
                }
            }
        });
        mArticleDetialActivity.mEdit = (TextView) mArticleDetialActivity.findViewById(R.id.edit);
        mArticleDetialActivity.startEdit = (RelativeLayout) mArticleDetialActivity.findViewById(R.id.operlayer);
        mArticleDetialActivity.replyhit = (TextView) mArticleDetialActivity.findViewById(R.id.reply_hit);
        mArticleDetialActivity.replyimg = (ImageView) mArticleDetialActivity.findViewById(R.id.reply);
        mArticleDetialActivity.mReplyItemLayer = (LinearLayout) mArticleDetialActivity.findViewById(R.id.answeritem);
        mArticleDetialActivity.mAnswer = (TextView) mArticleDetialActivity.findViewById(R.id.answertitle);
        mArticleDetialActivity.mReplyLayer = (LinearLayout) mArticleDetialActivity.findViewById(R.id.rl_bottom);
        mArticleDetialActivity.mEditTextContent = (EditText) mArticleDetialActivity.findViewById(R.id.et_sendmessage);
        // Editor actions on the reply field go to the activity's sendtext listener; mSend reads
        // this same field for the reply text.
        mArticleDetialActivity.mEditTextContent.setOnEditorActionListener(mArticleDetialActivity.sendtext);
        // The like count and the like icon share one click handler, so tapping either has the same
        // effect.
        mArticleDetialActivity.zancount.setOnClickListener(mArticleDetialActivity.mDoPriseClick);
        mArticleDetialActivity.zanimg.setOnClickListener(mArticleDetialActivity.mDoPriseClick);
        mArticleDetialActivity.shareimg.setOnClickListener(mArticleDetialActivity.mDoShareClick);
        mArticleDetialActivity.collectimg.setOnClickListener(mArticleDetialActivity.mDoCollectClick);
        mArticleDetialActivity.mImageEdit.setOnClickListener(mArticleDetialActivity.mStartEdit);
        mArticleDetialActivity.des = mArticleDetialActivity.getIntent().getStringExtra("des");
        // These flags choose the icons below and decide which branch doPrise and doCollect take.
        // praseDetial and the handler's success cases overwrite them later.
        mArticleDetialActivity.collected = mArticleDetialActivity.getIntent().getBooleanExtra("hascollect", false);
        mArticleDetialActivity.prised = mArticleDetialActivity.getIntent().getBooleanExtra("hasprise", false);
        // This can be null until praseDetial reads a collect_id from get_collect; deleteCollect
        // sends whatever value is held at the time.
        mArticleDetialActivity.collectid = mArticleDetialActivity.getIntent().getStringExtra("collectid");
        mArticleDetialActivity.lookcount.setText(String.valueOf(mArticleDetialActivity.getIntent().getIntExtra("viewcount", 0)));
        mArticleDetialActivity.zancount.setText(String.valueOf(mArticleDetialActivity.getIntent().getIntExtra("prisecount", 0)));
        mArticleDetialActivity.mEdit.setOnClickListener(mArticleDetialActivity.mStartEdit);
        mArticleDetialActivity.replyimg.setOnClickListener(mArticleDetialActivity.mGoButtom);

        // Each icon follows its flag: zans_info or scs_ico when the flag is set, zan_info or
        // sc_ico when it is not. praseDetial repeats the same choice after a detail load.
        if (mArticleDetialActivity.prised) {
            mArticleDetialActivity.zanimg.setImageResource(R.drawable.zans_info);
        } else {
            mArticleDetialActivity.zanimg.setImageResource(R.drawable.zan_info);
        }
        if (mArticleDetialActivity.collected) {
            mArticleDetialActivity.collectimg.setImageResource(R.drawable.scs_ico);
        } else {
            mArticleDetialActivity.collectimg.setImageResource(R.drawable.sc_ico);
        }
        // Clearing before the request means praseReply starts from an empty list. replyPage is not
        // reset here and keeps whatever value the activity holds.
        mArticleDetialActivity.mReplys.clear();
        mArticleDetialActivity.mReplyItemLayer.removeAllViews();
        getReplay(false);
    }

    /**
     * Requests the article record for the id extra. The answer is parsed by praseDetial, which
     * refreshes the counts, both flags and collectid. The handler calls this after a like or
     * collect succeeds and on EVENT_ARTICLE_DETIAL_UPDATA; initView does not call it.
     */
    public void getArticleDetial() {
        // One clock reading feeds both timestamp fields below, so the signed list and the sent
        // form carry the same value.
        String key = AppUtils.getDateAndTime();

        // parms mirrors the form fields in the same order and is used only to compute the sign. A
        // field must be added to both for the sign to cover what is sent.
        ArrayList<NameValuePair> parms = new ArrayList<>();
        String urlString = NetUtils.getInstance().praseUrl("/api/v1/Article");
        MultipartBody.Builder mFormData = new MultipartBody.Builder();
        mFormData.setType(MultipartBody.FORM);

        parms.add(new NameValuePair("method", "get.article.item"));
        mFormData.addFormDataPart("method", "get.article.item");

        parms.add(new NameValuePair("appkey", "YOUR_APP_KEY"));
        mFormData.addFormDataPart("appkey", "YOUR_APP_KEY");

        parms.add(new NameValuePair("token", InterskyApplication.mApp.mUser.taken));
        mFormData.addFormDataPart("token", InterskyApplication.mApp.mUser.taken);

        parms.add(new NameValuePair("timestamp", AppUtils.dateToStamp(key)));
        mFormData.addFormDataPart("timestamp", AppUtils.dateToStamp(key));

        parms.add(new NameValuePair("article_id", mArticleDetialActivity.getIntent().getStringExtra("id")));
        mFormData.addFormDataPart("article_id", mArticleDetialActivity.getIntent().getStringExtra("id"));

        // The signature covers every parameter added so far
        mFormData.addFormDataPart("sign", AppUtils.getSign(parms));
        RequestBody formBody = mFormData.build();
        // The two codes passed here are the ones ArticleDetialHandler handles for this request:
        // praseDetial on success, and a message built from msg.obj on failure.
        PostNetTask mPostNetTask = new PostNetTask(urlString, mArticleDetialHandler, ArticleDetialActivity.EVENT_ARTICLE_DETIAL_SUCCESS,
                ArticleDetialActivity.EVENT_ARTICLE_DETIAL_FAIL, mArticleDetialActivity, formBody, "");
        // Every result case for this request hides the dialog again in the handler.
        mArticleDetialActivity.waitDialog.show();
        NetTaskManager.getInstance().addNetTask(mPostNetTask);
    }

    /**
     * Fetches one page of replies, with page_no taken from replyPage; praseReply advances
     * replyPage only when the response has items. doscoll picks the success code: false only
     * parses the page, true parses it and then scrolls to the replies. Both choices share one
     * failure code.
     */
    public void getReplay(boolean doscoll) {
        String key = AppUtils.getDateAndTime();
        ArrayList<NameValuePair> parms = new ArrayList<>();
        String urlString = NetUtils.getInstance().praseUrl("/api/v1/ArticleReply");
        MultipartBody.Builder mFormData = new MultipartBody.Builder();
        mFormData.setType(MultipartBody.FORM);

        parms.add(new NameValuePair("method", "get.article.reply.list"));
        mFormData.addFormDataPart("method", "get.article.reply.list");

        parms.add(new NameValuePair("appkey", "YOUR_APP_KEY"));
        mFormData.addFormDataPart("appkey", "YOUR_APP_KEY");

        parms.add(new NameValuePair("token", InterskyApplication.mApp.mUser.taken));
        mFormData.addFormDataPart("token", InterskyApplication.mApp.mUser.taken);

        parms.add(new NameValuePair("timestamp", AppUtils.dateToStamp(key)));
        mFormData.addFormDataPart("timestamp", AppUtils.dateToStamp(key));

        parms.add(new NameValuePair("article_id", mArticleDetialActivity.getIntent().getStringExtra("id")));
        mFormData.addFormDataPart("article_id", mArticleDetialActivity.getIntent().getStringExtra("id"));

        // onHead and a successful send reset replyPage to 1 before calling here; onFoot uses the
        // value that earlier pages advanced it to.
        parms.add(new NameValuePair("page_no", String.valueOf(mArticleDetialActivity.replyPage)));
        mFormData.addFormDataPart("page_no", String.valueOf(mArticleDetialActivity.replyPage));

        // The page size is fixed at 40. With 45 replies in all, page 1 brings 40 and page 2 the
        // last 5, after which praseReply sets replyAll.
        parms.add(new NameValuePair("page_size", "40"));
        mFormData.addFormDataPart("page_size", "40");

        mFormData.addFormDataPart("sign", AppUtils.getSign(parms));
        RequestBody formBody = mFormData.build();
        PostNetTask mPostNetTask;
        if (!doscoll) {
            mPostNetTask = new PostNetTask(urlString, mArticleDetialHandler, ArticleDetialActivity.EVENT_GET_ARTICLE_REPLAY_SUCCESS,
                    ArticleDetialActivity.EVENT_GET_ARTICLE_REPLAY_FAIL, mArticleDetialActivity, formBody, "");
        } else {
            // After sending a reply, scroll down to the replies once they are loaded
            mPostNetTask = new PostNetTask(urlString, mArticleDetialHandler, ArticleDetialActivity.EVENT_GET_ARTICLE_REPLAY_SUCCESS_S,
                    ArticleDetialActivity.EVENT_GET_ARTICLE_REPLAY_FAIL, mArticleDetialActivity, formBody, "");
        }
        mArticleDetialActivity.waitDialog.show();
        NetTaskManager.getInstance().addNetTask(mPostNetTask);

    }

    /**
     * Unlike the form requests, this sends a JSON body through PostNetTask2, with the reply id
     * wrapped in a one-element array under article_reply_id. On success the handler calls onHead,
     * which reloads the replies and the page from the start.
     */
    private void deleteReply(Reply mReply) {
        try {
            String key = AppUtils.getDateAndTime();
            String urlString = NetUtils.getInstance().praseUrl("/api/v1/ArticleReply");
            ArrayList<NameValuePair> parms = new ArrayList<>();
            JSONObject jsonObject = new JSONObject();

            jsonObject.put("method", "del.article.reply.list");
            parms.add(new NameValuePair("method", "del.article.reply.list"));

            jsonObject.put("appkey", "YOUR_APP_KEY");
            parms.add(new NameValuePair("appkey", "YOUR_APP_KEY"));

            jsonObject.put("token", InterskyApplication.mApp.mUser.taken);
            parms.add(new NameValuePair("token", InterskyApplication.mApp.mUser.taken));

            jsonObject.put("timestamp", AppUtils.dateToStamp(key));
            parms.add(new NameValuePair("timestamp", AppUtils.dateToStamp(key)));

            // The sign is computed from parms, which holds method, appkey, token and timestamp;
            // the id array goes into the JSON body only.
            JSONArray ja = new JSONArray();
            ja.put(mReply.mReplyId);
            jsonObject.put("article_reply_id", ja);

            jsonObject.put("sign", AppUtils.getSign(parms));
            String postBody = jsonObject.toString();
            PostNetTask2 mPostNetTask = new PostNetTask2(urlString, mArticleDetialHandler, ArticleDetialActivity.EVENT_DELETE_ARTICLE_REPLAY_SUCCESS,
                    ArticleDetialActivity.EVENT_DELETE_ARTICLE_REPLAY_FAIL, mArticleDetialActivity, postBody, "");
            NetTaskManager.getInstance().addNetTask(mPostNetTask);
            // Here the dialog is shown after the task is queued; both result codes hide it.
            mArticleDetialActivity.waitDialog.show();
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Posts a like for the article, identified by module "article" and module_id from the id
     * extra. This file has no request that removes a like; doPrise calls this only while prised is
     * false.
     */
    public void addPrise() {
        String key = AppUtils.getDateAndTime();

        ArrayList<NameValuePair> parms = new ArrayList<>();
        String urlString = NetUtils.getInstance().praseUrl("/api/v1/Praise");
        MultipartBody.Builder mFormData = new MultipartBody.Builder();
        mFormData.setType(MultipartBody.FORM);

        parms.add(new NameValuePair("method", "inc.praise.item"));
        mFormData.addFormDataPart("method", "inc.praise.item");

        parms.add(new NameValuePair("appkey", "YOUR_APP_KEY"));
        mFormData.addFormDataPart("appkey", "YOUR_APP_KEY");

        parms.add(new NameValuePair("token", InterskyApplication.mApp.mUser.taken));
        mFormData.addFormDataPart("token", InterskyApplication.mApp.mUser.taken);

        parms.add(new NameValuePair("timestamp", AppUtils.dateToStamp(key)));
        mFormData.addFormDataPart("timestamp", AppUtils.dateToStamp(key));

        parms.add(new NameValuePair("module", "article"));
        mFormData.addFormDataPart("module", "article");

        parms.add(new NameValuePair("module_id", mArticleDetialActivity.getIntent().getStringExtra("id")));
        mFormData.addFormDataPart("module_id", mArticleDetialActivity.getIntent().getStringExtra("id"));

        mFormData.addFormDataPart("sign", AppUtils.getSign(parms));

        RequestBody formBody = mFormData.build();
        PostNetTask mPostNetTask = new PostNetTask(urlString, mArticleDetialHandler, ArticleDetialActivity.EVENT_ADD_ARTICLE_PRISE_SUCCESS,
                ArticleDetialActivity.EVENT_ADD_ARTICLE_PRISE_FAIL, mArticleDetialActivity, formBody, "");
        mArticleDetialActivity.waitDialog.show();
        NetTaskManager.getInstance().addNetTask(mPostNetTask);
    }

    /**
     * Adds the article to the user's collection under module "article". On success the handler
     * sets collected, fetches the detail again and sends the list broadcasts.
     */
    public void addCollect() {
        String key = AppUtils.getDateAndTime();

        ArrayList<NameValuePair> parms = new ArrayList<>();
        String urlString = NetUtils.getInstance().praseUrl("/api/v1/Collect");
        MultipartBody.Builder mFormData = new MultipartBody.Builder();
        mFormData.setType(MultipartBody.FORM);

        parms.add(new NameValuePair("method", "add.collect.item"));
        mFormData.addFormDataPart("method", "add.collect.item");

        parms.add(new NameValuePair("appkey", "YOUR_APP_KEY"));
        mFormData.addFormDataPart("appkey", "YOUR_APP_KEY");

        parms.add(new NameValuePair("token", InterskyApplication.mApp.mUser.taken));
        mFormData.addFormDataPart("token", InterskyApplication.mApp.mUser.taken);

        parms.add(new NameValuePair("timestamp", AppUtils.dateToStamp(key)));
        mFormData.addFormDataPart("timestamp", AppUtils.dateToStamp(key));

        parms.add(new NameValuePair("module", "article"));
        mFormData.addFormDataPart("module", "article");

        parms.add(new NameValuePair("module_id", mArticleDetialActivity.getIntent().getStringExtra("id")));
        mFormData.addFormDataPart("module_id", mArticleDetialActivity.getIntent().getStringExtra("id"));

        mFormData.addFormDataPart("sign", AppUtils.getSign(parms));

        RequestBody formBody = mFormData.build();
        PostNetTask mPostNetTask = new PostNetTask(urlString, mArticleDetialHandler, ArticleDetialActivity.EVENT_ADD_ARTICLE_COLLECT_SUCCESS,
                ArticleDetialActivity.EVENT_ADD_ARTICLE_COLLECT_FAIL, mArticleDetialActivity, formBody, "");
        mArticleDetialActivity.waitDialog.show();
        NetTaskManager.getInstance().addNetTask(mPostNetTask);
    }

    /**
     * Removes the collection entry named by collectid, sent as a one-element JSON array under
     * collect_id through PostNetTask2. The sign covers method, appkey, token, timestamp and
     * module. A JSONException ends the method before the dialog is shown or the task is queued.
     */
    public void deleteCollect() {
        try {
            String key = AppUtils.getDateAndTime();
            ArrayList<NameValuePair> parms = new ArrayList<>();
            JSONObject jsonObject = new JSONObject();
            String urlString = NetUtils.getInstance().praseUrl("/api/v1/Collect");

            jsonObject.put("method", "del.collect.list");
            parms.add(new NameValuePair("method", "del.collect.list"));

            jsonObject.put("appkey", "YOUR_APP_KEY");
            parms.add(new NameValuePair("appkey", "YOUR_APP_KEY"));

            jsonObject.put("token", InterskyApplication.mApp.mUser.taken);
            parms.add(new NameValuePair("token", InterskyApplication.mApp.mUser.taken));

            jsonObject.put("timestamp", AppUtils.dateToStamp(key));
            parms.add(new NameValuePair("timestamp", AppUtils.dateToStamp(key)));

            jsonObject.put("module", "article");
            parms.add(new NameValuePair("module", "article"));

            JSONArray ja = new JSONArray();
            ja.put(mArticleDetialActivity.collectid);
            jsonObject.put("collect_id", ja);

            jsonObject.put("sign", AppUtils.getSign(parms));

            String postBody = jsonObject.toString();
            PostNetTask2 mPostNetTask = new PostNetTask2(urlString, mArticleDetialHandler, ArticleDetialActivity.EVENT_ADD_ARTICLE_DELETE_SUCCESS,
                    ArticleDetialActivity.EVENT_ADD_ARTICLE_DELETE_FAIL, mArticleDetialActivity, postBody, "");
            mArticleDetialActivity.waitDialog.show();
            NetTaskManager.getInstance().addNetTask(mPostNetTask);
        } catch (JSONException e) {

        }
    }

    /**
     * Posts the text now in mEditTextContent as a new reply to the article. Nothing here checks
     * the text, so whatever the field holds is sent, including an empty string. On success the
     * handler resets paging and reloads from page 1 with a scroll.
     */
    public void mSend() {
        String key = AppUtils.getDateAndTime();

        ArrayList<NameValuePair> parms = new ArrayList<>();
        String urlString = NetUtils.getInstance().praseUrl("/api/v1/ArticleReply");
        MultipartBody.Builder mFormData = new MultipartBody.Builder();
        mFormData.setType(MultipartBody.FORM);

        parms.add(new NameValuePair("method", "add.article.reply.item"));
        mFormData.addFormDataPart("method", "add.article.reply.item");

        parms.add(new NameValuePair("appkey", "YOUR_APP_KEY"));
        mFormData.addFormDataPart("appkey", "YOUR_APP_KEY");

        parms.add(new NameValuePair("token", InterskyApplication.mApp.mUser.taken));
        mFormData.addFormDataPart("token", InterskyApplication.mApp.mUser.taken);

        parms.add(new NameValuePair("timestamp", AppUtils.dateToStamp(key)));
        mFormData.addFormDataPart("timestamp", AppUtils.dateToStamp(key));

        // The same string goes into both the form and the signed list, so the sign is computed
        // over exactly the text sent.
        String content = mArticleDetialActivity.mEditTextContent.getText().toString();
        mFormData.addFormDataPart("reply_content", content);
        parms.add(new NameValuePair("reply_content", content));

        parms.add(new NameValuePair("article_id", mArticleDetialActivity.getIntent().getStringExtra("id")));
        mFormData.addFormDataPart("article_id", mArticleDetialActivity.getIntent().getStringExtra("id"));

        mFormData.addFormDataPart("sign", AppUtils.getSign(parms));

        RequestBody formBody = mFormData.build();
        PostNetTask mPostNetTask = new PostNetTask(urlString, mArticleDetialHandler, ArticleDetialActivity.EVENT_ADD_ARTICLE_REPLAY_SUCCESS,
                ArticleDetialActivity.EVENT_ADD_ARTICLE_REPLAY_FAIL, mArticleDetialActivity, formBody, "");
        mArticleDetialActivity.waitDialog.show();
        NetTaskManager.getInstance().addNetTask(mPostNetTask);
    }

    /**
     * Static, so it holds no hidden reference to the presenter. It reaches the activity only
     * through a WeakReference, and once the activity has been collected any late result is
     * dropped. Each network result case hides waitDialog before acting, matching the show in the
     * request methods.
     */
    public static class ArticleDetialHandler extends Handler {
        WeakReference<ArticleDetialActivity> mActivity;

        ArticleDetialHandler(ArticleDetialActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final ArticleDetialActivity theActivity = mActivity.get();
            // The reference is null once the activity has been garbage collected; returning here
            // drops the message.
            if (theActivity == null) return;
            Intent mIntent = new Intent();
            switch (msg.what) {
                case ArticleDetialActivity.EVENT_DELETE_ARTICLE_REPLAY_SUCCESS:
                    theActivity.waitDialog.hide();
                    // Instead of removing the single row, the whole list is reloaded from page 1,
                    // so praseReply recomputes the total, the badge and replyAll.
                    theActivity.mArticleDetialPresenter.onHead();
                    break;
                case ArticleDetialActivity.EVENT_DELETE_ARTICLE_REPLAY_FAIL:
                    theActivity.waitDialog.hide();
                    ViewUtils.showMessage(theActivity, (String) msg.obj);
                    break;
                case ArticleDetialActivity.EVENT_ADD_ARTICLE_COLLECT_SUCCESS:
                    theActivity.waitDialog.hide();
                    // The flag is set before the refetch, so a quick second tap on collect takes
                    // the delete path. collectid is only filled in once praseDetial has handled
                    // the new detail.
                    theActivity.collected = true;
                    // The detail is fetched again for the new collect_id, which deleteCollect sends.
                    theActivity.mArticleDetialPresenter.getArticleDetial();
                    // Broadcasts three list-update actions; the order relative to the detail
                    // request does not matter, since that request returns later.
                    theActivity.mArticleDetialPresenter.updataArticle();
                    theActivity.collectimg.setImageResource(R.drawable.scs_ico);
                    break;
                case ArticleDetialActivity.EVENT_ADD_ARTICLE_COLLECT_FAIL:
                    theActivity.waitDialog.hide();
                    ViewUtils.showMessage(theActivity, (String) msg.obj);
                    break;
                case ArticleDetialActivity.EVENT_ADD_ARTICLE_DELETE_SUCCESS:
                    theActivity.waitDialog.hide();
                    // Only the flag and the icon change; collectid keeps its old value until a
                    // later detail load replaces it.
                    theActivity.collected = false;
                    theActivity.mArticleDetialPresenter.updataArticle();
                    theActivity.collectimg.setImageResource(R.drawable.sc_ico);
                    break;
                case ArticleDetialActivity.EVENT_ADD_ARTICLE_DELETE_FAIL:
                    theActivity.waitDialog.hide();
                    ViewUtils.showMessage(theActivity, (String) msg.obj);
                    break;
                case ArticleDetialActivity.EVENT_ADD_ARTICLE_REPLAY_SUCCESS:
                    theActivity.waitDialog.hide();
                    // replyAll, replyPage and the list are reset before getReplay(true), so the
                    // reload starts at page 1 and praseReply begins with an empty list.
                    theActivity.replyAll = false;
                    theActivity.replyPage = 1;
                    theActivity.mReplys.clear();
                    theActivity.mReplyItemLayer.removeAllViews();
                    theActivity.mArticleDetialPresenter.getReplay(true);
                    break;
                case ArticleDetialActivity.EVENT_ADD_ARTICLE_REPLAY_FAIL:
                    theActivity.waitDialog.hide();
                    ViewUtils.showMessage(theActivity, (String) msg.obj);
                    break;
                case ArticleDetialActivity.EVENT_ADD_ARTICLE_PRISE_SUCCESS:
                    theActivity.waitDialog.hide();
                    // prised is set here and the detail is fetched again, so the shown count comes
                    // from the server rather than being raised locally.
                    theActivity.prised = true;
                    theActivity.mArticleDetialPresenter.getArticleDetial();
                    theActivity.mArticleDetialPresenter.updataArticle();
                    theActivity.zanimg.setImageResource(R.drawable.zans_info);
                    break;
                case ArticleDetialActivity.EVENT_ADD_ARTICLE_PRISE_FAIL:
                    theActivity.waitDialog.hide();
                    ViewUtils.showMessage(theActivity, (String) msg.obj);
                    break;
                case ArticleDetialActivity.EVENT_GET_ARTICLE_REPLAY_SUCCESS:
                    theActivity.waitDialog.hide();
                    // A plain page load: new rows are appended below those already shown.
                    theActivity.mArticleDetialPresenter.praseReply((String) msg.obj);
                    break;
                case ArticleDetialActivity.EVENT_GET_ARTICLE_REPLAY_FAIL:
                    theActivity.waitDialog.hide();
                    // Unlike the other failures, this one passes the raw response through
                    // AppUtils.getfailmessage before showing it.
                    ViewUtils.showMessage(theActivity, AppUtils.getfailmessage((String) msg.obj));
                    break;
                case ArticleDetialActivity.EVENT_ARTICLE_DETIAL_SUCCESS:
                    theActivity.waitDialog.hide();
                    theActivity.mArticleDetialPresenter.praseDetial((String) msg.obj);
                    break;
                case ArticleDetialActivity.EVENT_ARTICLE_DETIAL_FAIL:
                    theActivity.waitDialog.hide();
                    ViewUtils.showMessage(theActivity, (String) msg.obj);
                    break;
                // goButtom is not called at once; REPLYSHOW is posted 10 ms later, so the scroll
                // runs on a later pass of the message loop, after the rows just added have had a
                // chance to be laid out and report real getTop values.
                case ArticleDetialActivity.EVENT_GET_ARTICLE_REPLAY_SUCCESS_S:
                    theActivity.waitDialog.hide();
                    theActivity.mArticleDetialPresenter.praseReply((String) msg.obj);
                    theActivity.mArticleDetialPresenter.mArticleDetialHandler.sendEmptyMessageDelayed(ArticleDetialActivity.EVENT_GET_ARTICLE_REPLAY_REPLYSHOW, 10);
                    break;
                case ArticleDetialActivity.EVENT_ARTICLE_DETIAL_UPDATA:
                    theActivity.waitDialog.hide();
                    // Fetches the detail again, then updataReply reveals the delete icons on rows
                    // written by the current account.
                    theActivity.mArticleDetialPresenter.getArticleDetial();
                    theActivity.mArticleDetialPresenter.updataReply();
                    break;
                case ArticleDetialActivity.EVENT_GET_ARTICLE_REPLAY_REPLYSHOW:
                    // waitDialog is not touched here, because this message is posted by the
                    // handler itself rather than by a network task.
                    theActivity.mArticleDetialPresenter.goButtom();
                    break;
                case ArticleDetialActivity.EVENT_SET_HEAD_IMAGE_SUCCESS:
                    // Show the loaded user icon from memory; if memory dropped it, it is loaded again
                    // from the fallback attachment url and comes back here
                    ImageView mImageView = (ImageView) msg.obj;
                    // The fallback url is built from the view's tag with its last two characters
                    // removed, at the same density-scaled size of 40 that addReplyView uses.
                    CacheManager.getInstance(theActivity).setImageNetRound((String) mImageView.getTag(), mImageView,
                            AppUtils.praseClodAttchmentUrl(((String) mImageView.getTag()).substring(0,
                                            ((String) mImageView.getTag()).length() - 2),
                                    (int) (40 * InterskyApplication.mAppScreenDenineModel.density)),
                            ArticleDetialActivity.EVENT_SET_HEAD_IMAGE_SUCCESS, theActivity, theActivity.mArticleDetialPresenter.mArticleDetialHandler,
                            (int) (40 * InterskyApplication.mAppScreenDenineModel.density));
                    break;
                default:
                    break;
            }
        }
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

    /**
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered, so
     * this relies on Create having run.
     */
    @Override
    public void Destroy() {
        mArticleDetialActivity.unregisterReceiver(mArticleDetialReceiver);
    }

    /**
     * Callback for the share panel opened by doShare: it shows a short message for each outcome
     * and ignores the start event.
     */
    private UMShareListener umShareListener = new UMShareListener() {
        @Override
        public void onStart(SHARE_MEDIA share_media) {

        }

        @Override
        public void onResult(SHARE_MEDIA platform) {
            ViewUtils.showMessage(mArticleDetialActivity, "success");
        }

        @Override
        public void onError(SHARE_MEDIA platform, Throwable t) {
            ViewUtils.showMessage(mArticleDetialActivity, "fail");
        }

        @Override
        public void onCancel(SHARE_MEDIA platform) {
            ViewUtils.showMessage(mArticleDetialActivity, "cancle");
        }
    };

    /**
     * A user who is not logged in is sent to LoginActivity instead. A logged-in user who has
     * already liked the article gets the play_prised message, so a like request goes out only
     * while prised is false.
     */
    public void doPrise() {
        if (!InterskyApplication.mApp.mUser.islogin) {
            doLogin();
        } else {
            if (!mArticleDetialActivity.prised) {
                addPrise();
            } else {
                ViewUtils.showMessage(mArticleDetialActivity, mArticleDetialActivity.getString(R.string.play_prised));
            }
        }
    }

    /**
     * Toggles the collection: with collected false it adds, and with collected true it deletes
     * using collectid. Users who are not logged in are sent to login first.
     */
    public void doCollect() {
        if (!InterskyApplication.mApp.mUser.islogin) {
            doLogin();
        } else {
            if (!mArticleDetialActivity.collected) {
                addCollect();
            } else {
                deleteCollect();
            }
        }
    }

    /**
     * Shares a web card built from detialUrl, the title extra, des and a thumbnail taken from the
     * attachment url of the image extra, offering four share targets. The outcome comes back to
     * umShareListener.
     */
    public void doShare() {
        String url = NetUtils.getInstance().getAttachmentUrl(mArticleDetialActivity.getIntent().getStringExtra("image"));
        UMImage mImage = new UMImage(mArticleDetialActivity, url);
        UMWeb mWeb = new UMWeb(mArticleDetialActivity.detialUrl);
        mWeb.setTitle(mArticleDetialActivity.getIntent().getStringExtra("title"));
        mWeb.setThumb(mImage);
        mWeb.setDescription(mArticleDetialActivity.des);
        new ShareAction(mArticleDetialActivity).withText(mArticleDetialActivity.getIntent().getStringExtra("title"))
                .withMedia(mWeb)
                .setDisplayList(SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE, SHARE_MEDIA.SINA, SHARE_MEDIA.QQ)
                .setCallback(umShareListener)
                .open();
    }

    /**
     * Opens LoginActivity without waiting for a result. The methods here read mUser.islogin on
     * every call, so a completed login takes effect on the next tap.
     */
    public void doLogin() {
        Intent mIntent = new Intent(mArticleDetialActivity, LoginActivity.class);
        mArticleDetialActivity.startActivity(mIntent);
    }

    /**
     * For a logged-in user, swaps buttom2 for buttom1 and so opens the editing bar; if buttom1 is
     * already up, nothing changes. The scroll listener and onHead swap the bars back.
     */
    public void startEdit() {
        if (!InterskyApplication.mApp.mUser.islogin) {
            doLogin();
        } else {
            if (mArticleDetialActivity.buttom2.getVisibility() == View.VISIBLE) {
                mArticleDetialActivity.buttom2.setVisibility(View.INVISIBLE);
                mArticleDetialActivity.buttom1.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Asks for confirmation before deleting. Cancel has a null listener, so it only closes the
     * dialog; OK passes the captured reply to deleteReply.
     */
    public void showDeleteReport(final Reply mReply) {
        AlertDialog.Builder mAlertDialog = new AlertDialog.Builder(mArticleDetialActivity);
        mAlertDialog.setMessage(mArticleDetialActivity.getString(R.string.play_replay_delete));
        mAlertDialog.setNegativeButton(mArticleDetialActivity.getString(R.string.keyword_cancle), null);
        mAlertDialog.setPositiveButton(mArticleDetialActivity.getString(R.string.keyword_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                deleteReply(mReply);
            }
        });
        mAlertDialog.create().show();
    }

    /**
     * Inflates one reply row, fills it from mReply and appends it to mReplyItemLayer. The row is
     * stored in mReply.view so that goButtom and updataReply can find it later.
     */
    public void addReplyView(Reply mReply) {
        View mview = ((LayoutInflater) mArticleDetialActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_reply, null);
        ImageView delete = (ImageView) mview.findViewById(R.id.close_image);
        // The delete icon is shown and wired only on the current account's own replies, while the
        // user is logged in. The Reply is stored as the icon's tag so the shared listener knows
        // which reply to delete. For other rows the icon is INVISIBLE, so every row keeps the same
        // layout.
        if (mReply.mUserName.equals(InterskyApplication.mApp.mUser.mUserAccount) && InterskyApplication.mApp.mUser.islogin) {
            delete.setVisibility(View.VISIBLE);
            delete.setTag(mReply);
            delete.setOnClickListener(mArticleDetialActivity.mDeleteReplyListenter);
        } else {
            delete.setVisibility(View.INVISIBLE);
        }
        ImageView head = (ImageView) mview.findViewById(R.id.conversation_img);
        // The avatar is 40 units scaled by screen density; for example, density 2 gives 80 px. The
        // size is part of the cache key, so different sizes are cached apart. A loaded avatar posts
        // 1022 to this handler (a failed load posts nothing and the default head stays).
        CacheManager.getInstance(mArticleDetialActivity).setImageNetRound(mReply.mHeadPic+String.valueOf(40 * InterskyApplication
                .mAppScreenDenineModel.density),
                head, NetUtils.getInstance().getAttachmentUrl(mReply.mHeadPic, (int) (40 * InterskyApplication
                        .mAppScreenDenineModel.density)),
                ArticleDetialActivity.EVENT_SET_HEAD_IMAGE_SUCCESS, mArticleDetialActivity, mArticleDetialHandler,
                (int) (40 * InterskyApplication.mAppScreenDenineModel.density));
        TextView text = (TextView) mview.findViewById(R.id.conversation_title);
        // An empty nickname falls back to the user name.
        if (mReply.mNickName.length() > 0) {
            text.setText(mReply.mNickName);
        } else {
            text.setText(mReply.mUserName);
        }
        TextView text1 = (TextView) mview.findViewById(R.id.conversation_time);
        // Drops the last three characters of the create time: a value ending in 10:15:30 shows as
        // 10:15. A value shorter than three characters throws StringIndexOutOfBoundsException.
        text1.setText(mReply.mCreateTime.substring(0, mReply.mCreateTime.length() - 3));
        GifTextView text11 = (GifTextView) mview.findViewById(R.id.conversation_subject);
        text11.setSpanText(mArticleDetialHandler, mReply.mReplyContent);

        mReply.view = mview;
        mArticleDetialActivity.mReplyItemLayer.addView(mview);
    }

    /**
     * Expects data.items, which may be absent, and data.total_results, which getInt requires. Each
     * item becomes a Reply, is appended to mReplys and gets a row. If total_results is missing,
     * getInt throws after the rows have been added, and the header, replyAll and the badge are
     * left unchanged.
     */
    public void praseReply(String response) {
        try {
            JSONObject object = new JSONObject(response);
            object = object.getJSONObject("data");
            // An empty mReplys marks the first page of a fresh load, so any rows left in the layer
            // are cleared first.
            if (mArticleDetialActivity.mReplys.size() == 0) {
                mArticleDetialActivity.mReplyItemLayer.removeAllViews();
            }
            if (object.has("items")) {
                JSONArray ja = object.getJSONArray("items");
                for (int i = 0; i < ja.length(); i++) {
                    JSONObject jo = ja.getJSONObject(i);
                    Reply mReply = new Reply();
                    mReply.mReplyId = jo.getString("article_reply_id");
                    mReply.mReplyContent = jo.getString("reply_content");
                    mReply.mCreateTime = jo.getString("create_time");
                    JSONObject user = jo.getJSONObject("get_user");
                    mReply.mUserName = user.getString("username");
                    mReply.mNickName = user.getString("nickname");
                    mReply.mHeadPic = user.getString("head_pic");
                    mArticleDetialActivity.mReplys.add(mReply);
                    addReplyView(mReply);
                }
                // Advanced once per page whenever items is present, even as an empty array.
                mArticleDetialActivity.replyPage++;
            }
            LayoutInflater mLayoutInflater = (LayoutInflater) mArticleDetialActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The header shows the no-reply text for 0, and otherwise the reply text followed by
            // the total in brackets, for example "(12)" for 12 replies.
            if (object.getInt("total_results") == 0) {
                View mnoView = mLayoutInflater.inflate(R.layout.reply_item_none, null);
                mArticleDetialActivity.mAnswer.setText(mArticleDetialActivity.getString(R.string.play_replay_norepy));
            }
            if (object.getInt("total_results") != 0) {
                mArticleDetialActivity.mAnswer.setText(mArticleDetialActivity.getString(R.string.play_replay) + "(" + String
                        .valueOf(object.getInt("total_results")) + ")");
            }
            // Paging stops once the number loaded equals the server total. With 45 in all, 40
            // after page 1 leaves replyAll false, and 45 after page 2 sets it.
            if (mArticleDetialActivity.mReplys.size() == object.getInt("total_results")) {
                mArticleDetialActivity.replyAll = true;
            }
            // The badge on the reply icon shows the total for any positive count and is hidden for
            // 0.
            if (object.getInt("total_results") > 0) {
                mArticleDetialActivity.replyhit.setText(String.valueOf(object.getInt("total_results")));
                mArticleDetialActivity.replyhit.setVisibility(View.VISIBLE);
            } else {
                mArticleDetialActivity.replyhit.setVisibility(View.INVISIBLE);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Pull-down refresh: resets paging and the list, requests page 1 and closes the editing bar if
     * it is open. It then reloads the WebView and ends the header animation at once, without
     * waiting for the reply request.
     */
    public void onHead() {
        mArticleDetialActivity.replyAll = false;
        mArticleDetialActivity.replyPage = 1;
        mArticleDetialActivity.mReplys.clear();
        mArticleDetialActivity.mReplyItemLayer.removeAllViews();
        getReplay(false);
        if (mArticleDetialActivity.buttom2.getVisibility() == View.INVISIBLE) {
            mArticleDetialActivity.buttom1.setVisibility(View.INVISIBLE);
            mArticleDetialActivity.buttom2.setVisibility(View.VISIBLE);
            FaceRelativeLayout mFaceRelativeLayout = (FaceRelativeLayout) mArticleDetialActivity.findViewById(R.id.FaceRelativeLayout);
            mFaceRelativeLayout.hidall();
        }
        mArticleDetialActivity.mContent.reload();
        mArticleDetialActivity.mPullToRefreshView.onHeaderRefreshComplete();
    }

    /**
     * Pull-up: requests the next page unless replyAll says everything is loaded, in which case it
     * shows play_reply_all. The footer refresh is completed straight away either way.
     */
    public void onFoot() {
        if (!mArticleDetialActivity.replyAll) {
            getReplay(false);
        } else {
            ViewUtils.showMessage(mArticleDetialActivity, mArticleDetialActivity.getString(R.string.play_reply_all));
        }
        mArticleDetialActivity.mPullToRefreshView.onFooterRefreshComplete();
    }

    /**
     * Broadcasts the updata_home action; nothing else happens here.
     */
    public void updataHomepage() {
        Intent mIntent = new Intent();
        mIntent.setAction("updata_home");
        mArticleDetialActivity.sendBroadcast(mIntent);
    }

    /**
     * The scroll target is the sum of three tops: the answer layer, the reply layer and the first
     * reply row, where the row's top counts as 0 when the list is empty. Each getTop is measured
     * from its own parent, which is why they are added: tops of 1200, 60 and 0 scroll to y 1260.
     */
    public void goButtom() {
        int a = mArticleDetialActivity.answerlayer.getTop();
        int b = mArticleDetialActivity.mReplyItemLayer.getTop();
        int c = 0;
        if (mArticleDetialActivity.mReplys.size() > 0) {
            c = mArticleDetialActivity.mReplys.get(0).view.getTop();
        }
        mArticleDetialActivity.mScrollView.smoothScrollTo(0, a + b + c);
    }

    /**
     * Reads data.praise and data.page_view into the counters, then updates the like and collect
     * flags. A key present with a JSON null value reads back through getString as the string
     * "null" and clears its flag; any other value sets it. A missing key leaves the flag as it
     * was.
     */
    public void praseDetial(String response) {
        try {
            JSONObject jo = new JSONObject(response);
            jo = jo.getJSONObject("data");
            mArticleDetialActivity.zancount.setText(jo.getString("praise"));
            mArticleDetialActivity.lookcount.setText(jo.getString("page_view"));
            if (jo.has("get_praise")) {
                if (jo.getString("get_praise").equals("null")) {
                    mArticleDetialActivity.prised = false;
                } else {
                    mArticleDetialActivity.prised = true;
                }
            }
            if (jo.has("get_collect")) {
                if (jo.getString("get_collect").equals("null")) {
                    mArticleDetialActivity.collected = false;
                } else {
                    // jo now points at the get_collect object, and its collect_id is what
                    // deleteCollect later sends.
                    jo = jo.getJSONObject("get_collect");
                    mArticleDetialActivity.collectid = jo.getString("collect_id");
                    mArticleDetialActivity.collected = true;
                }
            }
            // The icons are set only after both flags are settled; a JSONException earlier skips
            // this step and leaves the previous icons.
            if (mArticleDetialActivity.prised) {
                mArticleDetialActivity.zanimg.setImageResource(R.drawable.zans_info);
            } else {
                mArticleDetialActivity.zanimg.setImageResource(R.drawable.zan_info);
            }
            if (mArticleDetialActivity.collected) {
                mArticleDetialActivity.collectimg.setImageResource(R.drawable.scs_ico);
            } else {
                mArticleDetialActivity.collectimg.setImageResource(R.drawable.sc_ico);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * For a logged-in user, makes the delete icon visible on each existing row whose user name
     * matches the current account. Rows with no stored view are skipped, and rows of other users
     * are left as they are.
     */
    public void updataReply() {
        if (InterskyApplication.mApp.mUser.islogin) {
            for (int i = 0; i < mArticleDetialActivity.mReplys.size(); i++) {
                if (mArticleDetialActivity.mReplys.get(i).mUserName.equals(InterskyApplication.mApp.mUser.mUserAccount) && mArticleDetialActivity
                        .mReplys.get
                                (i).view != null) {
                    ImageView delete = (ImageView) mArticleDetialActivity.mReplys.get(i).view.findViewById(R.id.close_image);
                    delete.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Sends three broadcasts from one Intent, changing its action before each send, so each of the
     * three actions goes out once.
     */
    public void updataArticle() {
        Intent mIntent = new Intent();
        mIntent.setAction("updtat_article_list");
        mArticleDetialActivity.sendBroadcast(mIntent);
        mIntent.setAction("updata_home_article");
        mArticleDetialActivity.sendBroadcast(mIntent);
        mIntent.setAction("updata_collect_article");
        mArticleDetialActivity.sendBroadcast(mIntent);
    }
}
