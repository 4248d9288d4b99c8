/*
 * Hosts the video playback screen: it holds every view reference, playback flag and player
 * callback as public fields, and hands lifecycle calls, clicks, seek-bar drags, touches, keys and
 * pull-to-refresh events to a PlayPresenter built with this activity. The presenter reaches back
 * through its mPlayActivity field to read and change that shared state. Aliyun player callbacks
 * react to prepare, completion and surface events by telling the player or the presenter what to
 * do next. The integer constants give codes for asynchronous outcomes and for the source kinds a
 * video can be played from.
 */
package com.beldavia.android.view.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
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
import com.aliyun.vodplayerview.widget.AliyunVodPlayerView;
import com.beldavia.android.model.PlayInfo;
import com.beldavia.android.model.Reply;
import com.beldavia.android.model.Video;
import com.beldavia.android.presenter.PlayPresenter;
import com.beldavia.android.view.widget.ObservableScrollView;
import com.beldavia.android.view.widget.PullToRefreshView;

import java.util.ArrayList;

/**
 * 实现播放的Activity。使用了原生SurfaceView显示视频
 */
public class PlayActivity extends Activity implements View.OnTouchListener, PullToRefreshView.OnHeaderRefreshListener, PullToRefreshView.OnFooterRefreshListener {

    /**
     * Codes for asynchronous outcomes, mostly in pairs of success and failure; this class only
     * declares them, so a new code must avoid every value already used here, including 10066 and
     * 10067 further down.
     */
    public final static int EVENT_GET_ADDRESS_SUCCESS = 1000;
    public final static int EVENT_GET_ADDRESS_FAIL = 1001;
    public final static int EVENT_GET_VIDEO_LIST_SUCCESS = 1002;
    public final static int EVENT_GET_VIDEO_LIST_FAIL = 1003;
    public final static int EVENT_PLAY_UPDATA_TIME = 1004;
    public final static int EVENT_PLAY_CHECK_NAVEBAR = 1005;
    public final static int EVENT_GET_VIDEO_REPLAY_SUCCESS = 1006;
    public final static int EVENT_GET_VIDEO_REPLAY_FAIL = 1007;
    public final static int EVENT_DELETE_VIDEO_REPLAY_SUCCESS = 1008;
    public final static int EVENT_DELETE_VIDEO_REPLAY_FAIL = 1009;
    public final static int EVENT_SET_HEAD_IMAGE_SUCCESS = 1010;
    public final static int EVENT_SET_DOWNLOAD_FINISH = 1011;
    public final static int EVENT_NET_WORK_CHANGE = 1012;
    public final static int EVENT_STARTLOCAL = 1013;
    public final static int EVENT_ADD_VIDEO_REPLAY_SUCCESS = 1014;
    public final static int EVENT_ADD_VIDEO_REPLAY_FAIL = 1015;
    public final static int EVENT_ADD_VIDEO_PRISE_SUCCESS = 1016;
    public final static int EVENT_ADD_VIDEO_PRISE_FAIL = 1017;
    public final static int EVENT_ADD_VIDEO_COLLECT_SUCCESS = 1018;
    public final static int EVENT_ADD_VIDEO_COLLECT_FAIL = 1019;
    public final static int EVENT_ADD_VIDEO_DELETE_SUCCESS = 1020;
    public final static int EVENT_ADD_VIDEO_DELETE_FAIL = 1021;
    public final static int EVENT_UPDATA_DETIAL = 1022;
    public final static int EVENT_UPDATA_DETIAL_SUCCESS = 1023;
    public final static int EVENT_UPDATA_DETIAL_FAIL = 1024;
    public final static int EVENT_GET_VIDEO_REPLAY_SUCCESS_S = 10066;
    public final static int EVENT_GET_VIDEO_REPLAY_SCOLLTO = 10067;

    /**
     * Source-kind codes; playType starts at 0, which matches none of these three until something
     * assigns it.
     */
    public final static int EVENT_PLAY_TYPE_ADDRESS = 100;
    public final static int EVENT_PLAY_TYPE_AUTH = 101;
    public final static int EVENT_PLAY_TYPE_LOCAL = 102;
    /**
     * Built during instance initialization, before onCreate runs, so every lifecycle method and
     * listener below forwards to this one presenter instance.
     */
    public PlayPresenter mPlayPresenter = new PlayPresenter(this);
    /**
     * None of these view fields are assigned in this class, and many come in pairs differing only
     * by a trailing 2; anything that updates one member of a pair should be checked for its twin.
     */
    public SurfaceView surfaceView;
    public AliyunVodPlayer aliyunVodPlayer;
    public IAliyunVodPlayer.PlayerState mPlayerState;
    public RelativeLayout bigPlay1;
    public RelativeLayout bigPlay2;
    public ImageView bigPlayImg1;
    public ImageView bigPlayImg2;
    public ImageView btnPlayPause;
    public ImageView btnPlayPause2;
    public TextView fullTime;
    public TextView fullTime2;
    public ImageView btnFullScreen;
    public ImageView btnFullScreen2;
    public RelativeLayout bright1;
    public RelativeLayout bright2;
    public SeekBar mSeekBar;
    public SeekBar mSeekBar2;
    public TextView mTime;
    public TextView mTime2;
    public ImageView fastImage1;
    public ImageView fastImage2;
    public TextView fastTime1;
    public TextView fastTime2;
    public RelativeLayout fastLayer1;
    public RelativeLayout fastLayer2;
    /**
     * Read by mOnPrepared to tell the first preparation from later ones; it differs only in case
     * from isfirst declared further down, which is a separate field.
     */
    public boolean isFirst = true;
    public ImageView mBack;
    public ImageView mBack2;
    public TextView mTitle;
    public TextView mTitle2;
    public TextView mDefinition;
    public TextView mDefinition2;
    public ImageView mDownload;
    public ImageView mDownload2;
    public AliyunLocalSource mLocalSource = null;
    public EditText mEditTextContent;
    public RelativeLayout tochLauer;
    public LinearLayout buttom1;
    public LinearLayout buttom2;
    public RelativeLayout buttomLayer;
    public RelativeLayout buttomLayer2;
    public RelativeLayout topLayer;
    public RelativeLayout topLayer2;
    public GestureDetector mGestureDetector;
    public ObservableScrollView mScrollView;
    public RelativeLayout answerlayer;
    public LinearLayout mReplyLayer;
    public ImageView mImageEdit;
    public TextView mEdit;
    public ImageView mbtnLock;
    /**
     * Reply paging starts at 1, not 0.
     */
    public int replyPage = 1;
    public boolean replyAll = false;
    public PullToRefreshView mPullToRefreshView;
    public String playAuth = "";
    public String detialUrl = "";
    public WebView mDetial;
    public String playTitle = "";
    public String vidoeId = "";
    public String courseDirId = "";
    public boolean isCcmplete = false;
    public boolean islock = false;
    public LinearLayout mReplyItemLayer;
    public ArrayList<Reply> mReplys = new ArrayList<Reply>();
    public Video mVideo = null;
    public int origenbright = 0;
    /**
     * True only between onStartTrackingTouch and onStopTrackingTouch, so progress changes made by
     * code rather than by a drag do not update the seek-time display.
     */
    public boolean doSeekBar = false;
    public int playType = 0;
    public boolean isDownload = false;
    public Dialog waitDialog;
    public boolean isSetData = false;
    public ImageView shareimg;
    public ImageView collectimg;
    public ImageView zanimg;
    public TextView zancount;
    public TextView lookcount;
    public ImageView downloadimg;
    public TextView auth;
    public TextView title;
    public ImageView replyimg;
    public TextView replyhit;
    public RelativeLayout flowTitle;
    public RelativeLayout flowTitle2;
    public TextView mAnswer;
    public RelativeLayout startEdit;
    public int nowleave;
    public int seekorigen = 0;
    public int seekend = 0;
    public String des = "";
    public boolean prised = false;
    public boolean collected = false;
    public String collectid = "";
    /**
     * Seven flags, indexed 0 to 6.
     */
    public boolean[] defs = new boolean[7];
    public ArrayList<PlayInfo> mPlayInfos = new ArrayList<PlayInfo>();
    public int heighter = 0;
    public PopupWindow popupWindow;
    public String playurl = "";
    public boolean isfirst = true;
    /**
     * Position handed to seekTo on any preparation after the first; mOnPrepared resets it to 0
     * once used, so a later preparation seeks to 0 unless the value is set again.
     */
    public long tempduring = 0;

    /**
     * 准备成功的监听
     */
    public IAliyunVodPlayer.OnPreparedListener mOnPrepared = new IAliyunVodPlayer.OnPreparedListener() {
        // Runs when the player has prepared a source; waitDialog must already exist because it is
        // hidden before playback starts.
        @Override
        public void onPrepared() {
            mPlayPresenter.mPlayActivity.waitDialog.hide();
            mPlayPresenter.upDataTime();
            mPlayPresenter.doStart();
            // On the first preparation the resume point comes from the launching intent's
            // "current" extra; for example, with current = 0 no seek is made and playback starts
            // from the beginning.
            if (isFirst) {
                isFirst = false;
                //获取当前的播放位置，最后一次退出时的播放位置
                long lastPos = mPlayPresenter.mPlayActivity.getIntent().getLongExtra("current", 0);

                if (lastPos > 0) {
                    aliyunVodPlayer.seekTo((int) lastPos);
                }
            } else {
                // Later preparations, such as a quality switch or a reload, restore the position
                // saved in tempduring, and the reset keeps that value from being reused.
                aliyunVodPlayer.seekTo((int) tempduring);
                tempduring = 0;
            }
        }
    };
    /**
     * 出错监听
     */
    public IAliyunVodPlayer.OnErrorListener mOnErrorListener = new IAliyunVodPlayer.OnErrorListener() {
        @Override
        public void onError(int i, int i1, String s) {

        }
    };
    /**
     * 完成监听
     */
    public IAliyunVodPlayer.OnCompletionListener mOnCompletionListener = new IAliyunVodPlayer.OnCompletionListener() {
        // On reaching the end, playback is restarted through the presenter, so the video loops
        // instead of stopping.
        @Override
        public void onCompletion() {
            //真正循环播放开始
            mPlayPresenter.doRestart();
            //真正循环播放结束
        }
    };
    /**
     * 缓冲进度监听
     */
    public IAliyunVodPlayer.OnBufferingUpdateListener mOnBufferingUpdateListener = new IAliyunVodPlayer.OnBufferingUpdateListener() {
        @Override
        public void onBufferingUpdate(int percent) {
        }
    };
    /**
     * 切换清晰度监听
     */
    public IAliyunVodPlayer.OnChangeQualityListener mOnChangeQualityListener = new IAliyunVodPlayer.OnChangeQualityListener() {
        @Override
        public void onChangeQualitySuccess(String finalQuality) {

        }

        @Override
        public void onChangeQualityFail(int code, String msg) {

        }
    };
    /**
     * 重试点击事件
     */
    public AliyunVodPlayerView.ReplaySourceCallback mReplaySourceCallback = new AliyunVodPlayerView.ReplaySourceCallback() {
        @Override
        public void setReplaySource() {
        }


    };
    /**
     * Hands the SurfaceView's surface to the player; aliyunVodPlayer must already be created when
     * surfaceCreated fires, otherwise the call has no player to reach.
     */
    public SurfaceHolder.Callback mSurfaceHolderCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            //正常播放直接使用surface
            aliyunVodPlayer.setDisplay(holder);
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            // Tells the player the surface size or format changed so it can re-lay out its output.
            aliyunVodPlayer.surfaceChanged();
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {


        }
    };
    /**
     * Like most click listeners below, this one holds no logic of its own and forwards straight to
     * one presenter method.
     */
    public View.OnClickListener onDownloadClicklistener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mPlayPresenter.doDownload();
        }
    };
    public View.OnClickListener setPlayPause = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mPlayPresenter.setStartPause();
        }
    };
    /**
     * Seek-bar handling splits into a live time preview while dragging and a single seek when the
     * drag ends.
     */
    public SeekBar.OnSeekBarChangeListener mOnSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            //更新快进时间
            if (doSeekBar) {
                mPlayPresenter.updataProgressTime(seekBar);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            doSeekBar = true;
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // The seek is applied before the flag is cleared, so any progress callback fired while
            // setCurrentDuration runs still refreshes the time display.
            mPlayPresenter.setCurrentDuration(seekBar);
            doSeekBar = false;
        }
    };
    public View.OnClickListener mFullScreenListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mPlayPresenter.setScreen();
        }
    };
    public View.OnClickListener mDeleteReplyListenter = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Expects the clicked view's tag to hold the Reply it belongs to; any other tag type
            // makes this cast throw.
            mPlayPresenter.showDeleteReport((Reply) v.getTag());

        }
    };
    public View.OnClickListener doBackListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mPlayPresenter.doBack();
        }
    };
    public View.OnClickListener doPalyListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mPlayPresenter.doStart();
        }
    };
    public View.OnClickListener doLockListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mPlayPresenter.doLock();
        }
    };
    public View.OnClickListener doSurfaceListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mPlayPresenter.onSurfaceClick();
        }
    };
    public View.OnClickListener mAllowFlowClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mPlayPresenter.allowFlow();
        }
    };
    public TextView.OnEditorActionListener sendtext = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

            // Only the Send action posts the comment, and the field is cleared after mSend so the
            // presenter can still read the text first.
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                mPlayPresenter.mSend();
                mEditTextContent.setText("");
            }
            // Returns true for every action, not just Send, so the keyboard's default handling is
            // skipped for all editor actions on this field.
            return true;
        }
    };
    public View.OnClickListener mDoPriseClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mPlayPresenter.doPrise();
        }
    };
    public View.OnClickListener mDoCollectClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mPlayPresenter.doCollect();
        }
    };
    public View.OnClickListener mDoShareClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mPlayPresenter.doShare();
        }
    };
    public View.OnClickListener mGoButtom = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mPlayPresenter.goButtom();
        }
    };
    public View.OnClickListener mStartEdit = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mPlayPresenter.startEdit();
        }
    };
    public View.OnClickListener mSetDefiniton = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mPlayPresenter.showPopup(v);
        }
    };
    public View.OnClickListener mSetDefiniton2 = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mPlayPresenter.showPopup2(v);
        }
    };
    public View.OnClickListener mSetDef = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Expects the clicked view's tag to be the PlayInfo of the chosen definition.
            mPlayPresenter.setDef((PlayInfo) (v.getTag()));
        }
    };



    /**
     * 生命周期开始
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super.onCreate runs first so the activity is ready before the presenter's Create sets up
        // the screen.
        super.onCreate(savedInstanceState);
        mPlayPresenter.Create();
    }

    @Override
    protected void onDestroy() {
        // The presenter is torn down before the framework's own destroy handling, while the
        // activity is still fully alive.
        mPlayPresenter.Destroy();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        // The presenter resumes before super.onResume, the reverse of onCreate, where super runs
        // first.
        mPlayPresenter.Resume();
        super.onResume();
    }

    @Override
    protected void onStop() {
        // The presenter stops before the framework's stop handling runs.
        mPlayPresenter.Stop();
        super.onStop();
    }

    /**
     * 生命周期结束
     */


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Only defers to the framework; any layout change for rotation must come from elsewhere.
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {


        // A finger lift first lets the presenter end its current gesture; every event, including
        // this one, is then passed to the gesture detector.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            mPlayPresenter.doAtcionUp();
        } else if (event.getAction() == MotionEvent.ACTION_DOWN) {

        }
        // mGestureDetector must be set before touches arrive; its result decides whether the event
        // counts as consumed.
        return mGestureDetector.onTouchEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The presenter is asked first, and because of short-circuit evaluation super.onKeyDown
        // runs only when the presenter returns false, so a key the presenter handles never reaches
        // the default back behaviour.
        return mPlayPresenter.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    @Override
    public void onFooterRefresh(PullToRefreshView view) {
        // Pulling up at the bottom of the list is forwarded to the presenter's footer handler.
        mPlayPresenter.onFoot();
    }

    @Override
    public void onHeaderRefresh(PullToRefreshView view) {
        // Pulling down at the top of the list is forwarded to the presenter's header handler.
        mPlayPresenter.onHead();
    }
}
