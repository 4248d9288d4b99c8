/*
 * Drives the play screen. It binds PlayActivity's views and listeners, asks for the course
 * directory, then for the play info of its first video, and prepares the Aliyun player with a
 * definition's URL. A second chain loads the detail page, counts and pages of replies. Network
 * replies, timers and receiver events all arrive as messages on PlayHandler, which calls back into
 * the presenter. Playback is gated by the mobile-data notice (flowShown, flowAllowed), and isFull
 * picks which of the two mirrored control sets is visible.
 */
package com.beldavia.android.presenter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.aliyun.vodplayer.media.AliyunLocalSource;
import com.aliyun.vodplayer.media.AliyunVodPlayer;
import com.aliyun.vodplayer.media.IAliyunVodPlayer;
import com.beldavia.R;
import com.beldavia.android.cache.CacheManager;
import com.beldavia.android.manager.DownloadManager;
import com.beldavia.android.model.CourseVideo;
import com.beldavia.android.model.Download;
import com.beldavia.android.model.NetObject;
import com.beldavia.android.model.PlayInfo;
import com.beldavia.android.model.Reply;
import com.beldavia.android.model.Video;
import com.beldavia.android.net.NameValuePair;
import com.beldavia.android.net.NetTask.PostNetTask;
import com.beldavia.android.net.NetTask.PostNetTask2;
import com.beldavia.android.net.NetTaskManager;
import com.beldavia.android.net.NetUtils;
import com.beldavia.android.receiver.PlayReceiver;
import com.beldavia.android.utils.AppUtils;
import com.beldavia.android.utils.ViewUtils;
import com.beldavia.android.view.InterskyApplication;
import com.beldavia.android.view.activity.ChargeActivity;
import com.beldavia.android.view.activity.LoginActivity;
import com.beldavia.android.view.activity.PlayActivity;
import com.beldavia.android.view.widget.GifTextView;
import com.beldavia.android.view.widget.ObservableScrollView;
import com.beldavia.android.view.widget.PullToRefreshView;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Arrays;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Presenter of PlayActivity: plays the course's video (its first directory entry) with the Aliyun
 * player from the play info's URL of the chosen definition, and runs the course detail page,
 * replies, praise, collect, share and download of the screen. Two control sets: set 1 (fields
 * without suffix) in portrait, set 2 in full screen (setScreen). The watch position is saved to
 * the history when the screen is destroyed.
 */
public class PlayPresenter implements Presenter {
    /**
     * Definition names of the play info, in the order of PlayInfo.defleave and PlayActivity.defs.
     */
    private static final String[] DEFINITIONS = {"FD", "LD", "SD", "HD", "OD", "2K", "4K"};

    public PlayActivity mPlayActivity;
    public PlayHandler mPlayHandler;
    /**
     * Created with the presenter but registered only in Create.
     */
    public PlayReceiver mPlayReceiver = new PlayReceiver(this);
    /** Length of the video in ms, from the play info. */
    private long playDuration = 0;
    /**
     * True in full screen: selects control set 2 and landscape.
     */
    private boolean isFull = false;
    /** The mobile-data notice (flowTitle) is showing; allowFlow hides it for the rest of the screen. */
    private boolean flowShown = false;
    private boolean flowAllowed = false;

    public PlayPresenter(PlayActivity activity) {
        this.mPlayActivity = activity;
        // The handler holds the activity weakly and reaches this presenter through it.
        mPlayHandler = new PlayHandler(activity);
    }

    /**
     * initView runs first, so the views the receiver's messages touch exist before registration.
     */
    @Override
    public void Create() {
        initView();
        IntentFilter mfilter = new IntentFilter();
        mfilter.addAction("downlaod_finish");
        // PlayReceiver turns a finished download, a connectivity change and a detail refresh into
        // messages for PlayHandler.
        mfilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        mfilter.addAction(PlayReceiver.ACTION_UPDAT_VOIEO_DETIAL);
        // Registered on the activity; Destroy unregisters it.
        mPlayActivity.registerReceiver(mPlayReceiver, mfilter);
    }

    @Override
    public void Start() {

    }

    @Override
    public void initView() {
        mPlayActivity.setContentView(R.layout.activity_play);
        // Cancelable, so the back key can close the dialog while a request runs.
        mPlayActivity.waitDialog = BasePresenter.createLoadingDialog(mPlayActivity, mPlayActivity.getString(R.string.keyword_loding));
        mPlayActivity.waitDialog.setCancelable(true);
        // Defaults to EVENT_PLAY_TYPE_AUTH when the starter gives no type.
        mPlayActivity.playType = mPlayActivity.getIntent().getIntExtra("type", PlayActivity.EVENT_PLAY_TYPE_AUTH);

        // player area
        mPlayActivity.surfaceView = (SurfaceView) mPlayActivity.findViewById(R.id.play_surface);
        mPlayActivity.tochLauer = (RelativeLayout) mPlayActivity.findViewById(R.id.play_toch_layer);
        // The activity is the touch listener of the layer; the gestures it detects go to
        // PlayGestureListener.
        mPlayActivity.mGestureDetector = new GestureDetector(mPlayActivity, new PlayGestureListener());
        mPlayActivity.tochLauer.setOnTouchListener(mPlayActivity);
        mPlayActivity.tochLauer.setOnClickListener(mPlayActivity.doSurfaceListener);
        mPlayActivity.bigPlay1 = (RelativeLayout) mPlayActivity.findViewById(R.id.play_big1);
        mPlayActivity.bigPlay2 = (RelativeLayout) mPlayActivity.findViewById(R.id.play_big2);
        mPlayActivity.bigPlayImg1 = (ImageView) mPlayActivity.findViewById(R.id.play_big_img1);
        mPlayActivity.bigPlayImg2 = (ImageView) mPlayActivity.findViewById(R.id.play_big_img2);
        // Each control exists twice, for portrait (1) and full screen (2), with the same listener;
        // updataControls, showNavBar and setScreen decide which of a pair is visible.
        mPlayActivity.bigPlay1.setOnClickListener(mPlayActivity.doPalyListener);
        mPlayActivity.bigPlay2.setOnClickListener(mPlayActivity.doPalyListener);
        mPlayActivity.bright1 = (RelativeLayout) mPlayActivity.findViewById(R.id.play_bright1);
        mPlayActivity.bright2 = (RelativeLayout) mPlayActivity.findViewById(R.id.play_bright2);
        mPlayActivity.fastLayer1 = (RelativeLayout) mPlayActivity.findViewById(R.id.play_fast1);
        mPlayActivity.fastLayer2 = (RelativeLayout) mPlayActivity.findViewById(R.id.play_fast2);
        mPlayActivity.fastImage1 = (ImageView) mPlayActivity.findViewById(R.id.play_fast_image1);
        mPlayActivity.fastImage2 = (ImageView) mPlayActivity.findViewById(R.id.play_fast_image2);
        mPlayActivity.fastTime1 = (TextView) mPlayActivity.findViewById(R.id.play_fast_time1);
        mPlayActivity.fastTime2 = (TextView) mPlayActivity.findViewById(R.id.play_fast_time2);
        mPlayActivity.flowTitle = (RelativeLayout) mPlayActivity.findViewById(R.id.play_flow1);
        mPlayActivity.flowTitle2 = (RelativeLayout) mPlayActivity.findViewById(R.id.play_flow2);
        mPlayActivity.flowTitle.setOnClickListener(mPlayActivity.mAllowFlowClick);
        mPlayActivity.flowTitle2.setOnClickListener(mPlayActivity.mAllowFlowClick);
        mPlayActivity.topLayer = (RelativeLayout) mPlayActivity.findViewById(R.id.play_top1);
        mPlayActivity.topLayer2 = (RelativeLayout) mPlayActivity.findViewById(R.id.play_top2);
        mPlayActivity.mBack = (ImageView) mPlayActivity.findViewById(R.id.play_back1);
        mPlayActivity.mBack2 = (ImageView) mPlayActivity.findViewById(R.id.play_back2);
        mPlayActivity.mBack.setOnClickListener(mPlayActivity.doBackListener);
        mPlayActivity.mBack2.setOnClickListener(mPlayActivity.doBackListener);
        mPlayActivity.mTitle = (TextView) mPlayActivity.findViewById(R.id.play_title1);
        mPlayActivity.mTitle2 = (TextView) mPlayActivity.findViewById(R.id.play_title2);
        mPlayActivity.mDownload = (ImageView) mPlayActivity.findViewById(R.id.play_download1);
        mPlayActivity.mDownload2 = (ImageView) mPlayActivity.findViewById(R.id.play_download2);
        mPlayActivity.mDownload.setOnClickListener(mPlayActivity.onDownloadClicklistener);
        mPlayActivity.mDownload2.setOnClickListener(mPlayActivity.onDownloadClicklistener);
        mPlayActivity.buttomLayer = (RelativeLayout) mPlayActivity.findViewById(R.id.play_buttom1);
        mPlayActivity.buttomLayer2 = (RelativeLayout) mPlayActivity.findViewById(R.id.play_buttom2);
        mPlayActivity.btnPlayPause = (ImageView) mPlayActivity.findViewById(R.id.play_pause1);
        mPlayActivity.btnPlayPause2 = (ImageView) mPlayActivity.findViewById(R.id.play_pause2);
        mPlayActivity.btnPlayPause.setOnClickListener(mPlayActivity.setPlayPause);
        mPlayActivity.btnPlayPause2.setOnClickListener(mPlayActivity.setPlayPause);
        mPlayActivity.mTime = (TextView) mPlayActivity.findViewById(R.id.play_time1);
        mPlayActivity.mTime2 = (TextView) mPlayActivity.findViewById(R.id.play_time2);
        mPlayActivity.fullTime = (TextView) mPlayActivity.findViewById(R.id.play_full_time1);
        mPlayActivity.fullTime2 = (TextView) mPlayActivity.findViewById(R.id.play_full_time2);
        mPlayActivity.mSeekBar = (SeekBar) mPlayActivity.findViewById(R.id.play_seekbar1);
        mPlayActivity.mSeekBar2 = (SeekBar) mPlayActivity.findViewById(R.id.play_seekbar2);
        mPlayActivity.mSeekBar.setOnSeekBarChangeListener(mPlayActivity.mOnSeekBarChangeListener);
        mPlayActivity.mSeekBar2.setOnSeekBarChangeListener(mPlayActivity.mOnSeekBarChangeListener);
        mPlayActivity.mDefinition = (TextView) mPlayActivity.findViewById(R.id.play_definition1);
        mPlayActivity.mDefinition2 = (TextView) mPlayActivity.findViewById(R.id.play_definition2);
        mPlayActivity.mDefinition.setOnClickListener(mPlayActivity.mSetDefiniton);
        // Unlike the other pairs, the two definition labels get separate listeners.
        mPlayActivity.mDefinition2.setOnClickListener(mPlayActivity.mSetDefiniton2);
        mPlayActivity.btnFullScreen = (ImageView) mPlayActivity.findViewById(R.id.play_full1);
        mPlayActivity.btnFullScreen2 = (ImageView) mPlayActivity.findViewById(R.id.play_full2);
        mPlayActivity.btnFullScreen.setOnClickListener(mPlayActivity.mFullScreenListener);
        mPlayActivity.btnFullScreen2.setOnClickListener(mPlayActivity.mFullScreenListener);
        mPlayActivity.mbtnLock = (ImageView) mPlayActivity.findViewById(R.id.play_lock);
        // The lock button exists once and is shown only in full screen.
        mPlayActivity.mbtnLock.setOnClickListener(mPlayActivity.doLockListener);

        // course info, detail page and replies
        mPlayActivity.mReplyLayer = (LinearLayout) mPlayActivity.findViewById(R.id.play_reply_layer);
        mPlayActivity.mPullToRefreshView = (PullToRefreshView) mPlayActivity.findViewById(R.id.task_pull_refresh_view);
        // Pull-down and pull-up go to the activity.
        mPlayActivity.mPullToRefreshView.setOnHeaderRefreshListener(mPlayActivity);
        mPlayActivity.mPullToRefreshView.setOnFooterRefreshListener(mPlayActivity);
        mPlayActivity.mScrollView = (ObservableScrollView) mPlayActivity.findViewById(R.id.play_scroll);
        // Any scroll closes the reply input and brings the action bar back.
        mPlayActivity.mScrollView.setScrollViewListener(new ObservableScrollView.ScrollViewListener() {
            @Override
            public void onScrollChanged(ObservableScrollView scrollView, int x, int y, int old_x, int old_y) {
                closeEdit();
            }
        });
        mPlayActivity.title = (TextView) mPlayActivity.findViewById(R.id.play_course_title);
        mPlayActivity.auth = (TextView) mPlayActivity.findViewById(R.id.play_auth);
        mPlayActivity.lookcount = (TextView) mPlayActivity.findViewById(R.id.play_look_count);
        mPlayActivity.zanimg = (ImageView) mPlayActivity.findViewById(R.id.play_prise_img);
        mPlayActivity.zancount = (TextView) mPlayActivity.findViewById(R.id.play_prise_count);
        mPlayActivity.collectimg = (ImageView) mPlayActivity.findViewById(R.id.play_collect_img);
        mPlayActivity.shareimg = (ImageView) mPlayActivity.findViewById(R.id.play_share_img);
        mPlayActivity.downloadimg = (ImageView) mPlayActivity.findViewById(R.id.play_download_img);
        mPlayActivity.zanimg.setOnClickListener(mPlayActivity.mDoPriseClick);
        mPlayActivity.zancount.setOnClickListener(mPlayActivity.mDoPriseClick);
        mPlayActivity.collectimg.setOnClickListener(mPlayActivity.mDoCollectClick);
        mPlayActivity.shareimg.setOnClickListener(mPlayActivity.mDoShareClick);
        mPlayActivity.downloadimg.setOnClickListener(mPlayActivity.onDownloadClicklistener);
        mPlayActivity.mDetial = (WebView) mPlayActivity.findViewById(R.id.play_detial);
        mPlayActivity.answerlayer = (RelativeLayout) mPlayActivity.findViewById(R.id.play_answer);
        mPlayActivity.mAnswer = (TextView) mPlayActivity.findViewById(R.id.play_answer_title);
        mPlayActivity.mReplyItemLayer = (LinearLayout) mPlayActivity.findViewById(R.id.play_answer_item);
        mPlayActivity.buttom1 = (LinearLayout) mPlayActivity.findViewById(R.id.play_bottom_input);
        mPlayActivity.buttom2 = (LinearLayout) mPlayActivity.findViewById(R.id.play_bottom_bar);
        mPlayActivity.mEditTextContent = (EditText) mPlayActivity.findViewById(R.id.play_send_message);
        mPlayActivity.mEditTextContent.setOnEditorActionListener(mPlayActivity.sendtext);
        mPlayActivity.startEdit = (RelativeLayout) mPlayActivity.findViewById(R.id.play_start_edit);
        mPlayActivity.mEdit = (TextView) mPlayActivity.findViewById(R.id.play_edit);
        mPlayActivity.mImageEdit = (ImageView) mPlayActivity.findViewById(R.id.play_edit_img);
        mPlayActivity.startEdit.setOnClickListener(mPlayActivity.mStartEdit);
        mPlayActivity.replyimg = (ImageView) mPlayActivity.findViewById(R.id.play_reply_img);
        mPlayActivity.replyhit = (TextView) mPlayActivity.findViewById(R.id.play_reply_hit);
        mPlayActivity.replyimg.setOnClickListener(mPlayActivity.mGoButtom);

        // The extras are shown until the detail or the video list replies; "image" and
        // "collectid" are not put by every starter.
        Intent intent = mPlayActivity.getIntent();
        mPlayActivity.playTitle = intent.getStringExtra("title");
        mPlayActivity.title.setText(mPlayActivity.playTitle);
        mPlayActivity.mTitle.setText(mPlayActivity.playTitle);
        mPlayActivity.mTitle2.setText(mPlayActivity.playTitle);
        mPlayActivity.auth.setText(intent.getStringExtra("speaker"));
        mPlayActivity.des = intent.getStringExtra("des");
        mPlayActivity.prised = intent.getBooleanExtra("hasprise", false);
        mPlayActivity.collected = intent.getBooleanExtra("hascollect", false);
        // An empty collectid makes doCollect delete by the course id.
        mPlayActivity.collectid = intent.hasExtra("collectid") ? intent.getStringExtra("collectid") : "";
        mPlayActivity.lookcount.setText(String.valueOf(intent.getIntExtra("viewcount", 0)));
        mPlayActivity.zancount.setText(String.valueOf(intent.getIntExtra("prisecount", 0)));
        // Icons follow the extras until praseDetial or a praise or collect reply changes them.
        setPriseCollectIcons();

        mPlayActivity.aliyunVodPlayer = new AliyunVodPlayer(mPlayActivity);
        mPlayActivity.aliyunVodPlayer.setOnPreparedListener(mPlayActivity.mOnPrepared);
        mPlayActivity.aliyunVodPlayer.setOnErrorListener(mPlayActivity.mOnErrorListener);
        mPlayActivity.aliyunVodPlayer.setOnCompletionListener(mPlayActivity.mOnCompletionListener);
        mPlayActivity.aliyunVodPlayer.setOnBufferingUpdateListener(mPlayActivity.mOnBufferingUpdateListener);
        mPlayActivity.surfaceView.getHolder().addCallback(mPlayActivity.mSurfaceHolderCallback);
        // A new player is not Started, so this shows the portrait set's big play button.
        updataControls();
        // Also arms the 5-second message that hides the bars.
        showNavBar();

        // The detail page is a web page for this course id, loaded alongside the API calls.
        mPlayActivity.detialUrl = NetUtils.getInstance().praseDetialUrl("/index/course/item.html?course_id=", getCourseId());
        mPlayActivity.mDetial.loadUrl(mPlayActivity.detialUrl);
        // Starts the reply list empty so page replyPage is the first one shown.
        mPlayActivity.mReplys.clear();
        mPlayActivity.mReplyItemLayer.removeAllViews();
        // Both requests go out at once; each post shows the wait dialog, and each reply hides it.
        getReplay(false);
        // Starts the chain directory, then play info, then prepare.
        getVideList();
    }

    private String getCourseId() {
        // Taken from the intent every time, so every request of the screen concerns the course it
        // was opened for.
        return mPlayActivity.getIntent().getStringExtra("id");
    }

    /**
     * A multipart form signed like the other presenters': method, appkey, token and timestamp,
     * then the given name/value pairs in this order; the signature covers them all.
     */
    private RequestBody buildForm(String method, String... fields) {
        return AppUtils.signedForm(new MultipartBody.Builder(), AppUtils.signedFields(method, fields));
    }

    /**
     * As buildForm, as a JSON body whose idsName holds a one-element array of id; the array is
     * not signed, as in the other JSON deletes.
     */
    private String buildJson(String method, String idsName, String id, String... fields) throws JSONException {
        // Example: buildJson("del.collect.list", "collect_id", "9", "module", "course") gives the
        // signed keys with module course, then collect_id ["9"] and sign.
        List<NameValuePair> parms = AppUtils.signedFields(method, fields);
        JSONObject jsonObject = new JSONObject();
        for (NameValuePair parm : parms) {
            jsonObject.put(parm.getKey(), parm.getValue());
        }
        jsonObject.put(idsName, new JSONArray().put(id));
        jsonObject.put("sign", AppUtils.getSign(parms));
        return jsonObject.toString();
    }

    /**
     * Every request shows the wait dialog; PlayHandler's success and fail cases for these events
     * hide it again.
     */
    private void post(String path, RequestBody formBody, int successEvent, int failEvent) {
        PostNetTask mPostNetTask = new PostNetTask(NetUtils.getInstance().praseUrl(path), mPlayHandler, successEvent,
                failEvent, mPlayActivity, formBody, "");
        mPlayActivity.waitDialog.show();
        NetTaskManager.getInstance().addNetTask(mPostNetTask);
    }

    /**
     * For JSON bodies (the deletes); same dialog and handler as post.
     */
    private void post2(String path, String postBody, int successEvent, int failEvent) {
        PostNetTask2 mPostNetTask = new PostNetTask2(NetUtils.getInstance().praseUrl(path), mPlayHandler, successEvent,
                failEvent, mPlayActivity, postBody, "");
        mPlayActivity.waitDialog.show();
        NetTaskManager.getInstance().addNetTask(mPostNetTask);
    }

    /**
     * The course's directory: its first entry is the video played (1002/1003).
     */
    public void getVideList() {
        post("/api/v1/CourseDirectory", buildForm("get.course.directory.list", "course_id", getCourseId()), PlayActivity.EVENT_GET_VIDEO_LIST_SUCCESS, PlayActivity.EVENT_GET_VIDEO_LIST_FAIL);
    }

    /**
     * The play info of the video: one URL per definition (1000/1001). A VIP course's video needs a
     * VIP user's token.
     */
    public void getPlayInfo() {
        // vidoeId is set by praseVideoList just before this call.
        post("/api/v1/Video", buildForm("get.video.playinfo", "video_id", mPlayActivity.vidoeId), PlayActivity.EVENT_GET_ADDRESS_SUCCESS, PlayActivity.EVENT_GET_ADDRESS_FAIL);
    }

    public void getCourseDetial() {
        post("/api/v1/Course", buildForm("get.course.item", "course_id", getCourseId()), PlayActivity.EVENT_UPDATA_DETIAL_SUCCESS, PlayActivity.EVENT_UPDATA_DETIAL_FAIL);
    }

    /**
     * One page of 40 replies at replyPage: 1006, or 10066 which then scrolls to them; 1007 fails.
     */
    public void getReplay(boolean doscoll) {
        // Example: replyPage 3 asks for replies 81 to 120.
        post("/api/v1/CourseReply", buildForm("get.course.reply.list", "course_id", getCourseId(),
                "page_no", String.valueOf(mPlayActivity.replyPage), "page_size", "40"), doscoll ? PlayActivity.EVENT_GET_VIDEO_REPLAY_SUCCESS_S : PlayActivity.EVENT_GET_VIDEO_REPLAY_SUCCESS, PlayActivity.EVENT_GET_VIDEO_REPLAY_FAIL);
    }

    /**
     * Sends the typed reply (1014/1015).
     */
    public void mSend() {
        // The text is read at call time; the input closes and the list reloads only on success.
        post("/api/v1/CourseReply", buildForm("add.course.reply.item", "reply_content",
                mPlayActivity.mEditTextContent.getText().toString(), "course_id", getCourseId()), PlayActivity.EVENT_ADD_VIDEO_REPLAY_SUCCESS, PlayActivity.EVENT_ADD_VIDEO_REPLAY_FAIL);
    }

    private void deleteReply(Reply mReply) {
        try {
            // The reply id goes in a one-element array under course_reply_id.
            post2("/api/v1/CourseReply", buildJson("del.course.reply.list", "course_reply_id", mReply.mReplyId), PlayActivity.EVENT_DELETE_VIDEO_REPLAY_SUCCESS, PlayActivity.EVENT_DELETE_VIDEO_REPLAY_FAIL);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Liking is one-way: once prised only a message is shown.
     */
    public void doPrise() {
        // A logged-out user is sent to login and nothing is posted.
        if (!InterskyApplication.mApp.mUser.islogin) {
            doLogin();
        } else if (!mPlayActivity.prised) {
            // module course with the course id as module_id names what is liked.
            post("/api/v1/Praise", buildForm("inc.praise.item", "module", "course", "module_id", getCourseId()), PlayActivity.EVENT_ADD_VIDEO_PRISE_SUCCESS, PlayActivity.EVENT_ADD_VIDEO_PRISE_FAIL);
        } else {
            ViewUtils.showMessage(mPlayActivity, mPlayActivity.getString(R.string.play_prised));
        }
    }

    /**
     * Adds the favourite, or deletes it by collectid (by the course id when the starter gave no
     * collectid; the server matches either).
     */
    public void doCollect() {
        if (!InterskyApplication.mApp.mUser.islogin) {
            doLogin();
        } else if (!mPlayActivity.collected) {
            post("/api/v1/Collect", buildForm("add.collect.item", "module", "course", "module_id", getCourseId()), PlayActivity.EVENT_ADD_VIDEO_COLLECT_SUCCESS, PlayActivity.EVENT_ADD_VIDEO_COLLECT_FAIL);
        } else {
            try {
                String id = mPlayActivity.collectid.length() > 0 ? mPlayActivity.collectid : getCourseId();
                // module course is signed with the request; the id array is not.
                post2("/api/v1/Collect", buildJson("del.collect.list", "collect_id", id, "module", "course"), PlayActivity.EVENT_ADD_VIDEO_DELETE_SUCCESS, PlayActivity.EVENT_ADD_VIDEO_DELETE_FAIL);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void doLogin() {
        mPlayActivity.startActivity(new Intent(mPlayActivity, LoginActivity.class));
    }

    /**
     * Results show as short fixed messages; onStart does nothing.
     */
    private UMShareListener umShareListener = new UMShareListener() {
        @Override
        public void onStart(SHARE_MEDIA share_media) {

        }

        @Override
        public void onResult(SHARE_MEDIA platform) {
            ViewUtils.showMessage(mPlayActivity, "success");
        }

        @Override
        public void onError(SHARE_MEDIA platform, Throwable t) {
            ViewUtils.showMessage(mPlayActivity, "fail");
        }

        @Override
        public void onCancel(SHARE_MEDIA platform) {
            ViewUtils.showMessage(mPlayActivity, "cancle");
        }
    };

    /**
     * As the article share: the course image (when the starter gave one) as thumbnail, the title
     * and the description.
     */
    public void doShare() {
        // The shared link is the detail page URL built in initView.
        String image = mPlayActivity.getIntent().hasExtra("image") ? mPlayActivity.getIntent().getStringExtra("image") : "";
        UMImage mImage = new UMImage(mPlayActivity, NetUtils.getInstance().getAttachmentUrl(image));
        UMWeb mWeb = new UMWeb(mPlayActivity.detialUrl);
        mWeb.setTitle(mPlayActivity.getIntent().getStringExtra("title"));
        mWeb.setThumb(mImage);
        mWeb.setDescription(mPlayActivity.des);
        // The intent's title is both the text and the web card's title.
        new ShareAction(mPlayActivity).withText(mPlayActivity.getIntent().getStringExtra("title"))
                .withMedia(mWeb)
                .setDisplayList(SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE, SHARE_MEDIA.SINA, SHARE_MEDIA.QQ)
                .setCallback(umShareListener)
                .open();
    }

    /**
     * As the Learn page's download, with the directory entry already loaded: blocked when the
     * course is in the download list; a paid video needs a login and a valid VIP. The
     * DownloadManager then asks for its play info (1107/1108 here).
     */
    public void doDownload() {
        CourseVideo mCourseVideo = new CourseVideo();
        mCourseVideo.mCourseId = getCourseId();
        Video mVideo = mPlayActivity.mVideo;
        // checkCourse matches by course id, so any video of this course already listed blocks
        // another download.
        if (DownloadManager.getInstance().checkCourse(mCourseVideo)) {
            ViewUtils.showMessage(mPlayActivity, mPlayActivity.getString(R.string.download_has));
        } else if (mVideo == null) {
            ViewUtils.showMessage(mPlayActivity, mPlayActivity.getString(R.string.play_address_fail));
        } else if (mVideo.mVip != 0 && !InterskyApplication.mApp.mUser.islogin) {
            doLogin();
        } else if (mVideo.mVip != 0 && !AppUtils.checkVip(InterskyApplication.mApp.mUser.mVip)) {
            mPlayActivity.startActivity(new Intent(mPlayActivity, ChargeActivity.class));
        } else {
            // The url is empty and the record is directoryId,courseId,videoId, so initDownloadTask
            // first asks for play info with this handler.
            Download mDownload = new Download(mVideo.mTitle, CacheManager.getDownloadPath() + "/" + mVideo.mTitle + ".mp4",
                    "", 0, mVideo.mSize, mVideo.mCourseDirectoryId + "," + mVideo.mCourseId + "," + mVideo.mVideoId,
                    Download.START, mVideo.image);
            DownloadManager.getInstance().addDownload(mDownload);
            // Starts the new item at once if a slot is free and data use allows it.
            DownloadManager.getInstance().initDownloadTask(mPlayHandler, mPlayActivity);
        }
    }

    private static JSONArray getPlayInfoList(String json) throws JSONException {
        // Both play-info parsers read data.PlayInfoList.PlayInfo; a missing key throws
        // JSONException.
        return new JSONObject(json).getJSONObject("data").getJSONObject("PlayInfoList").getJSONArray("PlayInfo");
    }

    /**
     * Play info of a download (1107): its first mp4 gives the URL and size, then the download
     * runs.
     */
    private void prasePlayData(NetObject item) {
        try {
            JSONArray ja = getPlayInfoList(item.result);
            for (int i = 0; i < ja.length(); i++) {
                JSONObject jo = ja.getJSONObject(i);
                // The first mp4 entry is taken whatever its definition.
                if (jo.getString("Format").equals("mp4")) {
                    Download mDownload = (Download) item.item;
                    mDownload.mUrl = jo.getString("PlayURL");
                    mDownload.mSize = jo.getLong("Size");
                    // item.item is the listed Download sent with the request, so the url and size
                    // are set on it directly.
                    DownloadManager.getInstance().startDownloadTask(mDownload);
                    return;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Reached on a JSON error and when there is no mp4 entry.
        fialDownload(item);
    }

    private void fialDownload(NetObject item) {
        ViewUtils.showMessage(mPlayActivity, mPlayActivity.getString(R.string.play_address_fail));
        DownloadManager.getInstance().fialDownload((Download) item.item);
        // Run again so the freed slot goes to the next waiting download.
        DownloadManager.getInstance().initDownloadTask(mPlayHandler, mPlayActivity);
    }

    /**
     * "downlaod_finish": marks this course downloaded when the finished video is one of it
     * (mRecordId is "directoryId,courseId,videoId").
     */
    public void downloadFinish(Intent intent) {
        Download mDownload = intent.getParcelableExtra("item");
        // Example: record 7,34,56 contains ,34, and matches course 34; the commas keep 34 from
        // matching 134.
        if (mDownload != null && mDownload.mRecordId.contains("," + getCourseId() + ",")) {
            mPlayActivity.isDownload = true;
            ViewUtils.showMessage(mPlayActivity, mPlayActivity.getString(R.string.play_download_finish));
        }
    }

    /**
     * The first directory entry becomes mVideo; its play info is asked for next.
     */
    public void praseVideoList(String json) {
        try {
            // Only the first item of data.items is used.
            JSONArray ja = new JSONObject(json).getJSONObject("data").getJSONArray("items");
            if (ja.length() > 0) {
                JSONObject jo = ja.getJSONObject(0);
                Video mVideo = new Video();
                mVideo.mCourseId = getCourseId();
                // The course image later becomes the download's thumbnail key.
                mVideo.image = mPlayActivity.getIntent().hasExtra("image") ? mPlayActivity.getIntent().getStringExtra("image") : "";
                mVideo.mCourseDirectoryId = jo.getString("course_directory_id");
                mVideo.mVideoId = jo.getString("video_id");
                mVideo.mVip = jo.getInt("is_vip");
                mVideo.mTitle = jo.getString("title");
                // Kept as the string the server sent.
                mVideo.duration = jo.getString("duration");
                mPlayActivity.mVideo = mVideo;
                mPlayActivity.courseDirId = mVideo.mCourseDirectoryId;
                mPlayActivity.vidoeId = mVideo.mVideoId;
                mPlayActivity.playTitle = mVideo.mTitle;
                mPlayActivity.mTitle.setText(mVideo.mTitle);
                mPlayActivity.mTitle2.setText(mVideo.mTitle);
                // Chains on: the play-info reply prepares the player.
                getPlayInfo();
                return;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // An empty list and parse errors both end here.
        ViewUtils.showMessage(mPlayActivity, mPlayActivity.getString(R.string.play_address_fail));
    }

    /**
     * Keeps the mp4 entries as mPlayInfos (defs marks the definitions offered); the first one is
     * played.
     */
    public void prasePlayInfo(String json) {
        // Reset first so a second reply replaces the old list instead of adding to it.
        mPlayActivity.mPlayInfos.clear();
        Arrays.fill(mPlayActivity.defs, false);
        try {
            JSONArray ja = getPlayInfoList(json);
            for (int i = 0; i < ja.length(); i++) {
                JSONObject jo = ja.getJSONObject(i);
                // Example: Definition SD gives index 2; an unknown name gives -1 and the entry is
                // skipped.
                int leave = Arrays.asList(DEFINITIONS).indexOf(jo.getString("Definition"));
                if (jo.getString("Format").equals("mp4") && leave >= 0) {
                    // "Duration" is in seconds, the same for every definition
                    playDuration = (long) (jo.getDouble("Duration") * 1000);
                    PlayInfo mPlayInfo = new PlayInfo();
                    mPlayInfo.defleave = leave;
                    mPlayInfo.url = jo.getString("PlayURL");
                    mPlayInfo.def = jo.getString("Definition");
                    mPlayInfo.form = jo.getString("Format");
                    mPlayActivity.mPlayInfos.add(mPlayInfo);
                    mPlayActivity.defs[leave] = true;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // No playable entry: nothing is prepared and only the message shows.
        if (mPlayActivity.mPlayInfos.size() == 0) {
            ViewUtils.showMessage(mPlayActivity, mPlayActivity.getString(R.string.play_address_fail));
            return;
        }
        // The first kept entry is played, in the server's order, not by definition.
        mPlayActivity.nowleave = mPlayActivity.mPlayInfos.get(0).defleave;
        mPlayActivity.playurl = mPlayActivity.mPlayInfos.get(0).url;
        setDefinitionText();
        // Wi-Fi, the user's flowWatch setting or an earlier tap on the notice lets it prepare;
        // otherwise the notice shows and allowFlow prepares later.
        if (flowAllowed || InterskyApplication.mApp.mUser.flowWatch || AppUtils.hasWifiConnection(mPlayActivity)) {
            preparePlay();
        } else {
            showFlow(true);
        }
    }

    /**
     * Prepares playurl; PlayActivity.mOnPrepared then starts it at the intent's "current" the
     * first time, at tempduring afterwards.
     */
    private void preparePlay() {
        AliyunLocalSource.AliyunLocalSourceBuilder builder = new AliyunLocalSource.AliyunLocalSourceBuilder();
        builder.setSource(mPlayActivity.playurl);
        // The duration in ms from the play info is handed to the source.
        builder.setDuration(playDuration);
        mPlayActivity.mLocalSource = builder.build();
        mPlayActivity.waitDialog.show();
        mPlayActivity.aliyunVodPlayer.prepareAsync(mPlayActivity.mLocalSource);
    }

    private void setDefinitionText() {
        // nowleave indexes the play_definitions array, which follows the order of DEFINITIONS.
        String name = mPlayActivity.getResources().getStringArray(R.array.play_definitions)[mPlayActivity.nowleave];
        mPlayActivity.mDefinition.setText(name);
        mPlayActivity.mDefinition2.setText(name);
    }

    /**
     * Play/pause icons, the big play button (while not playing) and the mobile-data notice, on
     * the control set of the current screen mode.
     */
    private void updataControls() {
        // Any state other than Started counts as not playing.
        boolean playing = mPlayActivity.aliyunVodPlayer.getPlayerState() == IAliyunVodPlayer.PlayerState.Started;
        int icon = playing ? R.drawable.playpause : R.drawable.playstart;
        mPlayActivity.btnPlayPause.setImageResource(icon);
        mPlayActivity.btnPlayPause2.setImageResource(icon);
        // The notice hides the big play button, and isFull chooses the set, so at most one of
        // these four overlays shows.
        mPlayActivity.bigPlay1.setVisibility(!playing && !flowShown && !isFull ? View.VISIBLE : View.GONE);
        mPlayActivity.bigPlay2.setVisibility(!playing && !flowShown && isFull ? View.VISIBLE : View.GONE);
        mPlayActivity.flowTitle.setVisibility(flowShown && !isFull ? View.VISIBLE : View.GONE);
        mPlayActivity.flowTitle2.setVisibility(flowShown && isFull ? View.VISIBLE : View.GONE);
    }

    private void showFlow(boolean show) {
        flowShown = show;
        updataControls();
    }

    /**
     * The user accepts playing over mobile data for this screen.
     */
    public void allowFlow() {
        flowAllowed = true;
        showFlow(false);
        // No source means the play info arrived while the notice was up; otherwise the notice
        // paused a running video.
        if (mPlayActivity.mLocalSource == null) {
            preparePlay();
        } else {
            doStart();
        }
    }

    /**
     * Connectivity changed (1012): playing stops at the notice when only mobile data is left.
     */
    public void checkFlow() {
        // Only a playing video is paused; a paused or unprepared one is left alone.
        if (!flowAllowed && !InterskyApplication.mApp.mUser.flowWatch && !AppUtils.hasWifiConnection(mPlayActivity)
                && mPlayActivity.aliyunVodPlayer.getPlayerState() == IAliyunVodPlayer.PlayerState.Started) {
            doPause();
            showFlow(true);
        }
    }

    /**
     * Starts or resumes; nothing before a source is prepared or while the data notice shows. The
     * 1004 timer then updates the time every second.
     */
    public void doStart() {
        if (mPlayActivity.mLocalSource == null || flowShown) {
            return;
        }
        mPlayActivity.aliyunVodPlayer.start();
        updataControls();
        // Removing first keeps a single timer even after repeated starts.
        mPlayHandler.removeMessages(PlayActivity.EVENT_PLAY_UPDATA_TIME);
        mPlayHandler.sendEmptyMessageDelayed(PlayActivity.EVENT_PLAY_UPDATA_TIME, 1000);
    }

    public void doPause() {
        mPlayActivity.aliyunVodPlayer.pause();
        updataControls();
    }

    public void setStartPause() {
        // Decided by the player's state, not by an icon or flag.
        if (mPlayActivity.aliyunVodPlayer.getPlayerState() == IAliyunVodPlayer.PlayerState.Started) {
            doPause();
        } else {
            doStart();
        }
    }

    /**
     * On completion the video plays again from the start (tempduring 0).
     */
    public void doRestart() {
        // Prepared again from playurl; the activity's prepared listener then starts at tempduring
        // 0.
        mPlayActivity.tempduring = 0;
        preparePlay();
    }

    /**
     * Time, total and seek bars of both sets (0..max over the duration). Re-armed every second
     * while playing.
     */
    public void upDataTime() {
        // While a bar is dragged, the bars and time are left to the drag.
        if (!mPlayActivity.doSeekBar) {
            long duration = mPlayActivity.aliyunVodPlayer.getDuration();
            long position = mPlayActivity.aliyunVodPlayer.getCurrentPosition();
            mPlayActivity.fullTime.setText(AppUtils.formatTime((int) duration));
            mPlayActivity.fullTime2.setText(AppUtils.formatTime((int) duration));
            setTimeText((int) position);
            // Example: max 1000, position 90000 ms of 360000 ms gives 250. A duration of 0, before
            // preparing, gives 0.
            int progress = duration > 0 ? (int) (position * mPlayActivity.mSeekBar.getMax() / duration) : 0;
            mPlayActivity.mSeekBar.setProgress(progress);
            mPlayActivity.mSeekBar2.setProgress(progress);
        }
        // Re-armed only while Started, so pausing or the end of the video stops the timer; doStart
        // arms it again.
        mPlayHandler.removeMessages(PlayActivity.EVENT_PLAY_UPDATA_TIME);
        if (mPlayActivity.aliyunVodPlayer.getPlayerState() == IAliyunVodPlayer.PlayerState.Started) {
            mPlayHandler.sendEmptyMessageDelayed(PlayActivity.EVENT_PLAY_UPDATA_TIME, 1000);
        }
    }

    private void setTimeText(int position) {
        mPlayActivity.mTime.setText(AppUtils.formatTime(position));
        mPlayActivity.mTime2.setText(AppUtils.formatTime(position));
    }

    private int getSeekPosition(SeekBar mSeekBar) {
        // Inverse of upDataTime's mapping: progress 250 of 1000 on 360000 ms gives 90000 ms. The
        // product is computed as a long before the cast.
        return (int) (mPlayActivity.aliyunVodPlayer.getDuration() * mSeekBar.getProgress() / mSeekBar.getMax());
    }

    /**
     * While a seek bar is dragged: the time it points at.
     */
    public void updataProgressTime(SeekBar mSeekBar) {
        setTimeText(getSeekPosition(mSeekBar));
    }

    public void setCurrentDuration(SeekBar mSeekBar) {
        // Seeks to the position the bar points at.
        mPlayActivity.aliyunVodPlayer.seekTo(getSeekPosition(mSeekBar));
    }

    /**
     * Shows the bars of the current set (only the lock while locked in full screen); message 1005
     * hides them 5 seconds after the last call.
     */
    public void showNavBar() {
        // When locked the bars stay hidden, but the lock still shows and the timer is reset.
        if (!mPlayActivity.islock) {
            (isFull ? mPlayActivity.topLayer2 : mPlayActivity.topLayer).setVisibility(View.VISIBLE);
            (isFull ? mPlayActivity.buttomLayer2 : mPlayActivity.buttomLayer).setVisibility(View.VISIBLE);
        }
        // The lock exists only for full screen.
        mPlayActivity.mbtnLock.setVisibility(isFull ? View.VISIBLE : View.GONE);
        mPlayHandler.removeMessages(PlayActivity.EVENT_PLAY_CHECK_NAVEBAR);
        // Removing first makes each call push the hiding back to 5 seconds from now.
        mPlayHandler.sendEmptyMessageDelayed(PlayActivity.EVENT_PLAY_CHECK_NAVEBAR, 5000);
    }

    /**
     * Postponed while a seek bar is dragged.
     */
    public void hidNavBar() {
        // A drag keeps the bars up by re-arming the timer.
        if (mPlayActivity.doSeekBar) {
            mPlayHandler.removeMessages(PlayActivity.EVENT_PLAY_CHECK_NAVEBAR);
            mPlayHandler.sendEmptyMessageDelayed(PlayActivity.EVENT_PLAY_CHECK_NAVEBAR, 5000);
        } else {
            hideBars();
        }
    }

    private void hideBars() {
        mPlayActivity.topLayer.setVisibility(View.GONE);
        mPlayActivity.buttomLayer.setVisibility(View.GONE);
        mPlayActivity.topLayer2.setVisibility(View.GONE);
        mPlayActivity.buttomLayer2.setVisibility(View.GONE);
        mPlayActivity.mbtnLock.setVisibility(View.GONE);
    }

    public void onSurfaceClick() {
        showNavBar();
    }

    /**
     * Switches between portrait (set 1, info and replies below) and full screen (set 2, landscape,
     * the player fills the window). The portrait height of the player is kept in heighter.
     */
    public void setScreen() {
        isFull = !isFull;
        // Every switch unlocks, since the lock belongs to full screen only.
        mPlayActivity.islock = false;
        mPlayActivity.mbtnLock.setImageResource(R.drawable.play_unlock);
        // The definition list is anchored to a view of the old set, so it is closed.
        if (mPlayActivity.popupWindow != null) {
            mPlayActivity.popupWindow.dismiss();
        }
        // The player's parent is resized, not the surface itself.
        View mVideoLayer = (View) mPlayActivity.surfaceView.getParent();
        ViewGroup.LayoutParams lp = mVideoLayer.getLayoutParams();
        if (isFull) {
            mPlayActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            mPlayActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // The portrait height is saved before it is overwritten, and leaving full screen
            // restores it.
            mPlayActivity.heighter = lp.height;
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        } else {
            mPlayActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            mPlayActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            lp.height = mPlayActivity.heighter;
        }
        mVideoLayer.setLayoutParams(lp);
        // Course info and replies are hidden in full screen so the player fills the window.
        mPlayActivity.mReplyLayer.setVisibility(isFull ? View.GONE : View.VISIBLE);
        // All bars are hidden first so only the new set's bars come back.
        hideBars();
        updataControls();
        showNavBar();
    }

    /**
     * Locked, the full-screen bars, gestures and the back key are off; only the lock shows.
     */
    public void doLock() {
        mPlayActivity.islock = !mPlayActivity.islock;
        mPlayActivity.mbtnLock.setImageResource(mPlayActivity.islock ? R.drawable.play_lock : R.drawable.play_unlock);
        // hideBars removes the bars, then showNavBar shows only the lock because islock is set.
        if (mPlayActivity.islock) {
            hideBars();
        }
        showNavBar();
    }

    /**
     * Back leaves full screen first.
     */
    public void doBack() {
        if (isFull) {
            setScreen();
        } else {
            mPlayActivity.finish();
        }
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The key is consumed even when locked, so back does nothing then.
            if (!mPlayActivity.islock) {
                doBack();
            }
            return true;
        }
        return false;
    }

    /**
     * End of a touch on the player: a horizontal drag seeks to where it moved the seek bars.
     */
    public void doAtcionUp() {
        // seekend differs only after a horizontal drag moved the bars; a tap or a vertical drag
        // does not seek.
        if (mPlayActivity.seekend != mPlayActivity.seekorigen) {
            setCurrentDuration(mPlayActivity.mSeekBar);
        }
        // Cleared before upDataTime so the bars follow the player again.
        mPlayActivity.doSeekBar = false;
        mPlayActivity.seekorigen = 0;
        mPlayActivity.seekend = 0;
        mPlayActivity.fastLayer1.setVisibility(View.INVISIBLE);
        mPlayActivity.fastLayer2.setVisibility(View.INVISIBLE);
        mPlayActivity.bright1.setVisibility(View.INVISIBLE);
        mPlayActivity.bright2.setVisibility(View.INVISIBLE);
        upDataTime();
    }

    /**
     * A horizontal drag of distance (px, negative to the left) moves the seek bars by the same
     * share of their max as of the screen width; the time it points at shows in the fast layer.
     */
    private void gestureSeek(float distance) {
        int max = mPlayActivity.mSeekBar.getMax();
        // Example: max 1000 and a 270 px drag on a 1080 px wide screen add 250.
        int add = (int) (max * distance / InterskyApplication.mAppScreenDenineModel.getScreenWidth());
        // Offset from where the drag began, clamped to 0..max.
        int progress = Math.max(0, Math.min(max, mPlayActivity.seekorigen + add));
        // doSeekBar keeps upDataTime from moving the bars and hidNavBar from hiding them during
        // the drag.
        mPlayActivity.doSeekBar = true;
        mPlayActivity.mSeekBar.setProgress(progress);
        mPlayActivity.mSeekBar2.setProgress(progress);
        mPlayActivity.seekend = progress;
        int seek = getSeekPosition(mPlayActivity.mSeekBar);
        String text = AppUtils.formatTime(seek) + "/" + AppUtils.formatTime((int) mPlayActivity.aliyunVodPlayer.getDuration());
        int image = distance < 0 ? R.drawable.fast_left : R.drawable.fast_right;
        mPlayActivity.fastImage1.setImageResource(image);
        mPlayActivity.fastImage2.setImageResource(image);
        mPlayActivity.fastTime1.setText(text);
        mPlayActivity.fastTime2.setText(text);
        setTimeText(seek);
        (isFull ? mPlayActivity.fastLayer2 : mPlayActivity.fastLayer1).setVisibility(View.VISIBLE);
    }

    /**
     * A vertical drag of distance (px, positive upwards) changes the window brightness (1..255)
     * by the same share of 255 as of the screen height.
     */
    private void gestureBright(float distance) {
        // Example: a 480 px upward drag on a 1920 px screen adds 63 (255*480/1920 = 63.75,
        // truncated).
        int add = (int) (255 * distance / InterskyApplication.mAppScreenDenineModel.getScreenHeight());
        WindowManager.LayoutParams lp = mPlayActivity.getWindow().getAttributes();
        // Clamped to 1..255, then scaled to the 0..1 range the window expects.
        lp.screenBrightness = Math.max(1, Math.min(255, mPlayActivity.origenbright + add)) / 255f;
        mPlayActivity.getWindow().setAttributes(lp);
        (isFull ? mPlayActivity.bright2 : mPlayActivity.bright1).setVisibility(View.VISIBLE);
    }

    /**
     * Gestures on the player (tochLauer), as on the local player: the first scroll of a drag fixes
     * it as a seek (horizontal) or a brightness change (vertical); a tap shows the bars. Nothing
     * while locked or before a source is prepared.
     */
    private class PlayGestureListener extends GestureDetector.SimpleOnGestureListener {
        /**
         * null until the first scroll of a drag, then fixed for the rest of it.
         */
        private Boolean seeking;

        @Override
        public boolean onDown(MotionEvent e) {
            // Each press starts a new drag from the current seek and brightness values.
            seeking = null;
            mPlayActivity.seekorigen = mPlayActivity.mSeekBar.getProgress();
            mPlayActivity.seekend = mPlayActivity.seekorigen;
            float bright = mPlayActivity.getWindow().getAttributes().screenBrightness;
            // A negative window brightness means the system setting applies, so the system value
            // (128 when unreadable) is the start.
            mPlayActivity.origenbright = bright >= 0 ? (int) (bright * 255)
                    : Settings.System.getInt(mPlayActivity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 128);
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            onSurfaceClick();
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // e1 can be null when the detector did not see the down event.
            if (e1 == null || mPlayActivity.islock || mPlayActivity.mLocalSource == null) {
                return false;
            }
            // Distances from the drag's start, not per-event deltas; dy is positive upwards.
            float dx = e2.getX() - e1.getX();
            float dy = e1.getY() - e2.getY();
            if (seeking == null) {
                // Decided once: a drag that starts more horizontal than vertical stays a seek.
                seeking = Math.abs(dx) > Math.abs(dy);
            }
            if (seeking) {
                gestureSeek(dx);
            } else {
                gestureBright(dy);
            }
            return true;
        }
    }

    public void showPopup(View v) {
        showDefinitions(v, false);
    }

    public void showPopup2(View v) {
        showDefinitions(v, true);
    }

    /**
     * The definitions of the play info as a list under v (above it in full screen, where the bar
     * is at the bottom of the screen); a tap on one calls setDef with its PlayInfo.
     */
    private void showDefinitions(View v, boolean above) {
        // Nothing to choose before the play info has arrived.
        if (mPlayActivity.mPlayInfos.size() == 0) {
            return;
        }
        LinearLayout mList = new LinearLayout(mPlayActivity);
        mList.setOrientation(LinearLayout.VERTICAL);
        mList.setBackgroundColor(0xCC000000);
        // 10 dp in pixels.
        int padding = (int) (10 * InterskyApplication.mAppScreenDenineModel.density);
        for (PlayInfo mPlayInfo : mPlayActivity.mPlayInfos) {
            TextView mItem = new TextView(mPlayActivity);
            mItem.setText(mPlayActivity.getResources().getStringArray(R.array.play_definitions)[mPlayInfo.defleave]);
            // The playing definition is yellow, the others white.
            mItem.setTextColor(mPlayInfo.defleave == mPlayActivity.nowleave ? Color.YELLOW : Color.WHITE);
            mItem.setPadding(padding * 2, padding, padding * 2, padding);
            // The PlayInfo rides on the tag for the click listener.
            mItem.setTag(mPlayInfo);
            mItem.setOnClickListener(mPlayActivity.mSetDef);
            mList.addView(mItem);
        }
        mPlayActivity.popupWindow = new PopupWindow(mList, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        mPlayActivity.popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        if (above) {
            // Measured unconstrained to know its height before it shows, so it can be raised by
            // its height plus the anchor's.
            mList.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            mPlayActivity.popupWindow.showAsDropDown(v, 0, -(v.getHeight() + mList.getMeasuredHeight()));
        } else {
            mPlayActivity.popupWindow.showAsDropDown(v);
        }
    }

    /**
     * Another definition: its URL is prepared and playing goes on at the same position
     * (tempduring).
     */
    public void setDef(PlayInfo mPlayInfo) {
        mPlayActivity.popupWindow.dismiss();
        // The same definition only closes the list.
        if (mPlayInfo.defleave == mPlayActivity.nowleave) {
            return;
        }
        mPlayActivity.nowleave = mPlayInfo.defleave;
        mPlayActivity.playurl = mPlayInfo.url;
        setDefinitionText();
        // Without a source (the notice is up) only the choice is kept, and a later preparePlay
        // uses the new URL.
        if (mPlayActivity.mLocalSource != null) {
            // Read before stop, while the player still holds the position.
            mPlayActivity.tempduring = mPlayActivity.aliyunVodPlayer.getCurrentPosition();
            mPlayActivity.aliyunVodPlayer.stop();
            preparePlay();
        }
    }

    /**
     * Opens the reply input in place of the action bar (login first).
     */
    public void startEdit() {
        if (!InterskyApplication.mApp.mUser.islogin) {
            doLogin();
        } else if (mPlayActivity.buttom2.getVisibility() == View.VISIBLE) {
            mPlayActivity.buttom2.setVisibility(View.INVISIBLE);
            mPlayActivity.buttom1.setVisibility(View.VISIBLE);
        }
    }

    private void closeEdit() {
        // buttom2 INVISIBLE marks the input as open.
        if (mPlayActivity.buttom2.getVisibility() == View.INVISIBLE) {
            mPlayActivity.buttom1.setVisibility(View.INVISIBLE);
            mPlayActivity.buttom2.setVisibility(View.VISIBLE);
        }
    }

    public void showDeleteReport(final Reply mReply) {
        AlertDialog.Builder mAlertDialog = new AlertDialog.Builder(mPlayActivity);
        mAlertDialog.setMessage(mPlayActivity.getString(R.string.play_replay_delete));
        // Cancel only closes the dialog.
        mAlertDialog.setNegativeButton(mPlayActivity.getString(R.string.keyword_cancle), null);
        mAlertDialog.setPositiveButton(mPlayActivity.getString(R.string.keyword_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                deleteReply(mReply);
            }
        });
        mAlertDialog.create().show();
    }

    /**
     * One reply row (item_reply), with a delete icon on the user's own replies.
     */
    public void addReplyView(Reply mReply) {
        View mview = ((LayoutInflater) mPlayActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_reply, null);
        ImageView delete = (ImageView) mview.findViewById(R.id.close_image);
        // Own replies are matched by account name and only while logged in; updataReply covers a
        // later login.
        if (mReply.mUserName.equals(InterskyApplication.mApp.mUser.mUserAccount) && InterskyApplication.mApp.mUser.islogin) {
            delete.setVisibility(View.VISIBLE);
            delete.setTag(mReply);
            delete.setOnClickListener(mPlayActivity.mDeleteReplyListenter);
        } else {
            delete.setVisibility(View.INVISIBLE);
        }
        // The key is the head hash plus the size, as AppUtils.praseClodAttchmentUrl expects in 1010.
        int size = (int) (40 * InterskyApplication.mAppScreenDenineModel.density);
        ImageView head = (ImageView) mview.findViewById(R.id.conversation_img);
        CacheManager.getInstance(mPlayActivity).setImageNetRound(mReply.mHeadPic + size, head,
                NetUtils.getInstance().getAttachmentUrl(mReply.mHeadPic, size), PlayActivity.EVENT_SET_HEAD_IMAGE_SUCCESS, mPlayActivity, mPlayHandler, size);
        TextView text = (TextView) mview.findViewById(R.id.conversation_title);
        // The nickname, or the account name when it is empty.
        text.setText(mReply.mNickName.length() > 0 ? mReply.mNickName : mReply.mUserName);
        TextView text1 = (TextView) mview.findViewById(R.id.conversation_time);
        // Shows create_time without its last three characters.
        text1.setText(mReply.mCreateTime.substring(0, mReply.mCreateTime.length() - 3));
        GifTextView text11 = (GifTextView) mview.findViewById(R.id.conversation_subject);
        text11.setSpanText(mPlayHandler, mReply.mReplyContent);
        // Kept so goButtom and updataReply can reach the row.
        mReply.view = mview;
        mPlayActivity.mReplyItemLayer.addView(mview);
    }

    /**
     * Appends one page and moves replyPage on; replyAll turns true once all total_results are
     * loaded.
     */
    public void praseReply(String response) {
        try {
            JSONObject object = new JSONObject(response).getJSONObject("data");
            // An empty list means this is the first page, so leftover rows are cleared.
            if (mPlayActivity.mReplys.size() == 0) {
                mPlayActivity.mReplyItemLayer.removeAllViews();
            }
            // A reply without items counts as an empty page.
            JSONArray ja = object.has("items") ? object.getJSONArray("items") : new JSONArray();
            for (int i = 0; i < ja.length(); i++) {
                JSONObject jo = ja.getJSONObject(i);
                Reply mReply = new Reply();
                mReply.mReplyId = jo.getString("course_reply_id");
                mReply.mReplyContent = jo.getString("reply_content");
                mReply.mCreateTime = jo.getString("create_time");
                JSONObject user = jo.getJSONObject("get_user");
                mReply.mUserName = user.getString("username");
                mReply.mNickName = user.getString("nickname");
                mReply.mHeadPic = user.getString("head_pic");
                mPlayActivity.mReplys.add(mReply);
                addReplyView(mReply);
            }
            // The page advances only when something came, so a pull-up at the end asks for the
            // same page again.
            if (ja.length() > 0) {
                mPlayActivity.replyPage++;
            }
            int total = object.getInt("total_results");
            if (total == 0) {
                mPlayActivity.mAnswer.setText(mPlayActivity.getString(R.string.play_replay_norepy));
                mPlayActivity.replyhit.setVisibility(View.INVISIBLE);
            } else {
                mPlayActivity.mAnswer.setText(mPlayActivity.getString(R.string.play_replay) + "(" + total + ")");
                mPlayActivity.replyhit.setText(String.valueOf(total));
                mPlayActivity.replyhit.setVisibility(View.VISIBLE);
            }
            // Example: 40 loaded of 85 leaves more; after the third page, 85 of 85 sets replyAll.
            mPlayActivity.replyAll = mPlayActivity.mReplys.size() >= total;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Replies from page 1 again: after a pull-down, a sent or a deleted reply.
     */
    private void reloadReplies(boolean doscoll) {
        // Paging starts over so the list matches the server after a change.
        mPlayActivity.replyAll = false;
        mPlayActivity.replyPage = 1;
        mPlayActivity.mReplys.clear();
        mPlayActivity.mReplyItemLayer.removeAllViews();
        getReplay(doscoll);
    }

    /**
     * Pull-down reloads the replies and the detail page.
     */
    public void onHead() {
        reloadReplies(false);
        closeEdit();
        mPlayActivity.mDetial.reload();
        // The header closes at once, not when the replies arrive.
        mPlayActivity.mPullToRefreshView.onHeaderRefreshComplete();
    }

    public void onFoot() {
        if (!mPlayActivity.replyAll) {
            getReplay(false);
        } else {
            ViewUtils.showMessage(mPlayActivity, mPlayActivity.getString(R.string.play_reply_all));
        }
        mPlayActivity.mPullToRefreshView.onFooterRefreshComplete();
    }

    /**
     * Scrolls to the first reply (getTop is relative to each parent, so the offsets add up).
     */
    public void goButtom() {
        int a = mPlayActivity.answerlayer.getTop();
        int b = mPlayActivity.mReplyItemLayer.getTop();
        // Without replies the scroll stops at the top of the item layer.
        int c = 0;
        if (mPlayActivity.mReplys.size() > 0) {
            c = mPlayActivity.mReplys.get(0).view.getTop();
        }
        mPlayActivity.mScrollView.smoothScrollTo(0, a + b + c);
    }

    private void setPriseCollectIcons() {
        mPlayActivity.zanimg.setImageResource(mPlayActivity.prised ? R.drawable.zans_info : R.drawable.zan_info);
        mPlayActivity.collectimg.setImageResource(mPlayActivity.collected ? R.drawable.scs_ico : R.drawable.sc_ico);
    }

    /**
     * The course detail (1023): counts and the user's praise and collect ("null" = none).
     */
    public void praseDetial(String response) {
        try {
            JSONObject jo = new JSONObject(response).getJSONObject("data");
            mPlayActivity.zancount.setText(jo.getString("praise"));
            mPlayActivity.lookcount.setText(jo.getString("page_view"));
            if (jo.has("get_praise")) {
                // A JSON null reads as the string null, meaning not liked.
                mPlayActivity.prised = !jo.getString("get_praise").equals("null");
            }
            if (jo.has("get_collect")) {
                mPlayActivity.collected = !jo.getString("get_collect").equals("null");
                // get_collect is read as an object only when it is not null.
                mPlayActivity.collectid = mPlayActivity.collected ? jo.getJSONObject("get_collect").getString("collect_id") : "";
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        setPriseCollectIcons();
    }

    /**
     * After a login: shows the delete icons of the user's own replies.
     */
    public void updataReply() {
        if (InterskyApplication.mApp.mUser.islogin) {
            for (Reply mReply : mPlayActivity.mReplys) {
                if (mReply.mUserName.equals(InterskyApplication.mApp.mUser.mUserAccount) && mReply.view != null) {
                    ImageView delete = (ImageView) mReply.view.findViewById(R.id.close_image);
                    delete.setTag(mReply);
                    delete.setOnClickListener(mPlayActivity.mDeleteReplyListenter);
                    delete.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Collect added (1018, data.collect_id) or removed (1020, reply null): the favourites list
     * reloads.
     */
    public void updataCollect(String response) {
        // null means removed, any reply means added.
        mPlayActivity.collected = response != null;
        mPlayActivity.collectid = "";
        if (response != null) {
            try {
                mPlayActivity.collectid = new JSONObject(response).getJSONObject("data").getString("collect_id");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        setPriseCollectIcons();
        // Tells other screens that the favourites changed.
        mPlayActivity.sendBroadcast(new Intent("updata_collect_video"));
    }

    /**
     * Saves the watch position of the played video (seconds) to the history, and tells the
     * history screen ("updata_mistory", id and current in seconds, the unit of its lastDuring).
     * Only for a logged-in user once the video has been prepared.
     */
    private void saveHistory() {
        // isFirst still true means the video was never prepared, so there is no position to save.
        if (!InterskyApplication.mApp.mUser.islogin || mPlayActivity.isFirst) {
            return;
        }
        // Milliseconds to whole seconds, e.g. 90500 ms gives 90.
        long current = mPlayActivity.aliyunVodPlayer.getCurrentPosition() / 1000;
        long total = mPlayActivity.aliyunVodPlayer.getDuration() / 1000;
        RequestBody formBody = buildForm("add.course.history.item", "course_id", getCourseId(),
                "course_directory_id", mPlayActivity.courseDirId, "duration", String.valueOf(current),
                "total_duration", String.valueOf(total));
        // No handler: the screen is gone when the reply comes.
        NetTaskManager.getInstance().addNetTask(new PostNetTask(NetUtils.getInstance().praseUrl("/api/v1/CourseHistory"),
                null, 0, 0, InterskyApplication.mApp, formBody, ""));
        Intent mIntent = new Intent("updata_mistory");
        mIntent.putExtra("id", getCourseId());
        mIntent.putExtra("current", current);
        // The broadcast carries the same seconds that were posted.
        mPlayActivity.sendBroadcast(mIntent);
    }

    /**
     * Static, with a weak reference to the activity. Request codes come in pairs: 1000/1001 play
     * info, 1002/1003 video list, 1006 or 10066 (then 10067 scrolls) with 1007 replies, 1008/1009
     * delete reply, 1014/1015 send reply, 1016/1017 praise, 1018/1019 and 1020/1021 collect,
     * 1023/1024 detail, 1107/1108 play info of a download. 1004 updates the time, 1005 hides the
     * bars, 1010 shows a loaded reply head; 1011, 1012 and 1022 come from PlayReceiver.
     */
    public static class PlayHandler extends Handler {
        WeakReference<PlayActivity> mActivity;

        PlayHandler(PlayActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            PlayActivity theActivity = mActivity.get();
            // The activity is gone, so queued replies are dropped.
            if (theActivity == null) return;
            // The presenter is read from the activity each time instead of being held.
            PlayPresenter presenter = theActivity.mPlayPresenter;
            switch (msg.what) {
                case PlayActivity.EVENT_GET_ADDRESS_SUCCESS:
                    theActivity.waitDialog.hide();
                    presenter.prasePlayInfo((String) msg.obj);
                    break;
                case PlayActivity.EVENT_GET_VIDEO_LIST_SUCCESS:
                    theActivity.waitDialog.hide();
                    presenter.praseVideoList((String) msg.obj);
                    break;
                // All request failures share one path: hide the dialog and show the message built
                // from the reply.
                case PlayActivity.EVENT_GET_ADDRESS_FAIL:
                case PlayActivity.EVENT_GET_VIDEO_LIST_FAIL:
                case PlayActivity.EVENT_GET_VIDEO_REPLAY_FAIL:
                case PlayActivity.EVENT_DELETE_VIDEO_REPLAY_FAIL:
                case PlayActivity.EVENT_ADD_VIDEO_REPLAY_FAIL:
                case PlayActivity.EVENT_ADD_VIDEO_PRISE_FAIL:
                case PlayActivity.EVENT_ADD_VIDEO_COLLECT_FAIL:
                case PlayActivity.EVENT_ADD_VIDEO_DELETE_FAIL:
                case PlayActivity.EVENT_UPDATA_DETIAL_FAIL:
                    theActivity.waitDialog.hide();
                    ViewUtils.showMessage(theActivity, AppUtils.getfailmessage((String) msg.obj));
                    break;
                // upDataTime re-arms this message while playing.
                case PlayActivity.EVENT_PLAY_UPDATA_TIME:
                    presenter.upDataTime();
                    break;
                case PlayActivity.EVENT_PLAY_CHECK_NAVEBAR:
                    presenter.hidNavBar();
                    break;
                case PlayActivity.EVENT_GET_VIDEO_REPLAY_SUCCESS:
                    theActivity.waitDialog.hide();
                    presenter.praseReply((String) msg.obj);
                    break;
                case PlayActivity.EVENT_GET_VIDEO_REPLAY_SUCCESS_S:
                    theActivity.waitDialog.hide();
                    presenter.praseReply((String) msg.obj);
                    // later, so the new rows are laid out before goButtom reads their tops
                    presenter.mPlayHandler.sendEmptyMessageDelayed(PlayActivity.EVENT_GET_VIDEO_REPLAY_SCOLLTO, 10);
                    break;
                case PlayActivity.EVENT_GET_VIDEO_REPLAY_SCOLLTO:
                    presenter.goButtom();
                    break;
                case PlayActivity.EVENT_DELETE_VIDEO_REPLAY_SUCCESS:
                    theActivity.waitDialog.hide();
                    presenter.reloadReplies(false);
                    break;
                case PlayActivity.EVENT_SET_HEAD_IMAGE_SUCCESS:
                    // The tag set by setImageNetRound is the key, head hash plus size.
                    ImageView mImageView = (ImageView) msg.obj;
                    String key = (String) mImageView.getTag();
                    int size = (int) (40 * InterskyApplication.mAppScreenDenineModel.density);
                    // This second call finds the bitmap in memory and shows it round.
                    CacheManager.getInstance(theActivity).setImageNetRound(key, mImageView,
                            AppUtils.praseClodAttchmentUrl(key, size), PlayActivity.EVENT_SET_HEAD_IMAGE_SUCCESS, theActivity, presenter.mPlayHandler, size);
                    break;
                case PlayActivity.EVENT_SET_DOWNLOAD_FINISH:
                    presenter.downloadFinish((Intent) msg.obj);
                    break;
                case PlayActivity.EVENT_NET_WORK_CHANGE:
                    presenter.checkFlow();
                    break;
                case PlayActivity.EVENT_ADD_VIDEO_REPLAY_SUCCESS:
                    theActivity.waitDialog.hide();
                    presenter.closeEdit();
                    presenter.reloadReplies(true);
                    break;
                // The count comes from the detail fetched again.
                case PlayActivity.EVENT_ADD_VIDEO_PRISE_SUCCESS:
                    theActivity.waitDialog.hide();
                    theActivity.prised = true;
                    presenter.setPriseCollectIcons();
                    presenter.getCourseDetial();
                    break;
                case PlayActivity.EVENT_ADD_VIDEO_COLLECT_SUCCESS:
                    theActivity.waitDialog.hide();
                    presenter.updataCollect((String) msg.obj);
                    break;
                case PlayActivity.EVENT_ADD_VIDEO_DELETE_SUCCESS:
                    theActivity.waitDialog.hide();
                    // A delete reply carries no collect_id, so null marks it as removed.
                    presenter.updataCollect(null);
                    break;
                // Counts, praise and collect state are fetched again and the delete icons of own
                // replies appear.
                case PlayActivity.EVENT_UPDATA_DETIAL:
                    presenter.getCourseDetial();
                    presenter.updataReply();
                    break;
                case PlayActivity.EVENT_UPDATA_DETIAL_SUCCESS:
                    theActivity.waitDialog.hide();
                    presenter.praseDetial((String) msg.obj);
                    break;
                // Play info of a download, from the request DownloadManager sent with this
                // handler.
                case 1107:
                    presenter.prasePlayData((NetObject) msg.obj);
                    break;
                case 1108:
                    presenter.fialDownload((NetObject) msg.obj);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Leaving the screen pauses a playing video; coming back resumes it.
     */
    @Override
    public void Stop() {
        IAliyunVodPlayer.PlayerState state = mPlayActivity.aliyunVodPlayer.getPlayerState();
        if (state == IAliyunVodPlayer.PlayerState.Started) {
            doPause();
        }
        // The state from before any pause is kept, so Resume restarts only a video that was
        // playing.
        mPlayActivity.mPlayerState = state;
    }

    @Override
    public void Resume() {
        if (mPlayActivity.mPlayerState == IAliyunVodPlayer.PlayerState.Started) {
            doStart();
        }
    }

    @Override
    public void Pause() {

    }

    /**
     * Runs once: saves the history while the player still holds the position, then releases
     * everything Create set up.
     */
    @Override
    public void Destroy() {
        saveHistory();
        mPlayActivity.unregisterReceiver(mPlayReceiver);
        // Drops the timer, bar and pending reply messages so none runs after release.
        mPlayHandler.removeCallbacksAndMessages(null);
        // Stopped before it is released.
        mPlayActivity.aliyunVodPlayer.stop();
        mPlayActivity.aliyunVodPlayer.release();
        if (mPlayActivity.popupWindow != null) {
            mPlayActivity.popupWindow.dismiss();
        }
        mPlayActivity.waitDialog.dismiss();
    }
}
