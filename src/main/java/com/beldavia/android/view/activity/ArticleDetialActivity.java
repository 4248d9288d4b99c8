/*
 * Shows one article and its replies. Every user action goes to an ArticleDetialPresenter built
 * with this activity. The click and editor listeners, the two pull-to-refresh callbacks and both
 * lifecycle methods each forward to one presenter method and add no logic of their own. The public
 * fields hold the views, the reply list, the reply paging state and the prised and collected
 * flags. The presenter exists as soon as the object does. Its Create() waits for onCreate and its
 * Destroy() runs in onDestroy.
 */
package com.beldavia.android.view.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beldavia.android.model.Reply;
import com.beldavia.android.presenter.ArticleDetialPresenter;
import com.beldavia.android.view.widget.ObservableScrollView;
import com.beldavia.android.view.widget.PullToRefreshView;

import java.util.ArrayList;

public class ArticleDetialActivity extends BaseActivity implements
		PullToRefreshView.OnHeaderRefreshListener,
		PullToRefreshView.OnFooterRefreshListener {
	/**
	 * Built during construction, before onCreate, so the listeners below always find a presenter;
	 * setup is requested only later through Create().
	 */
	public ArticleDetialPresenter mArticleDetialPresenter = new ArticleDetialPresenter(
			this);
	public PullToRefreshView mPullToRefreshView;
	public LinearLayout mReplyLayer;
	public LinearLayout mReplyItemLayer;
	public ImageView zanimg, replyimg, collectimg, shareimg, mImageEdit;
	public WebView mContent;
	public LinearLayout buttom2, buttom1;
	public ArrayList<Reply> mReplys = new ArrayList<Reply>();
	public EditText mEditTextContent;
	public RelativeLayout startEdit;
	public TextView mAnswer, mEdit, replyhit, lookcount, zancount;
	public RelativeLayout answerlayer;
	/**
	 * Reply paging counts from 1, not 0, and replyAll starts false.
	 */
	public int replyPage = 1;
	public boolean replyAll = false;
	public String des;
	// the article's page: shown in mContent, and what a share carries
	public String detialUrl = "";
	public ObservableScrollView mScrollView;
	public boolean prised = false;
	public boolean collected = false;
	/**
	 * Starts as an empty string rather than null, so reading it before it is set never gives null.
	 */
	public String collectid = "";
	/**
	 * These event codes are distinct within this class, but several of the same numbers are
	 * declared in other activities, so a code is only meaningful together with the class that
	 * declares it.
	 */
	public static final int EVENT_GET_ARTICLE_REPLAY_SUCCESS_S = 1004;
	public static final int EVENT_GET_ARTICLE_REPLAY_REPLYSHOW = 1005;
	public static final int EVENT_GET_ARTICLE_REPLAY_SUCCESS = 1006;
	public static final int EVENT_GET_ARTICLE_REPLAY_FAIL = 1007;
	public static final int EVENT_DELETE_ARTICLE_REPLAY_SUCCESS = 1008;
	public static final int EVENT_DELETE_ARTICLE_REPLAY_FAIL = 1009;
	public static final int EVENT_ADD_ARTICLE_REPLAY_SUCCESS = 1014;
	public static final int EVENT_ADD_ARTICLE_REPLAY_FAIL = 1015;
	public static final int EVENT_ADD_ARTICLE_PRISE_SUCCESS = 1016;
	public static final int EVENT_ADD_ARTICLE_PRISE_FAIL = 1017;
	public static final int EVENT_ADD_ARTICLE_COLLECT_SUCCESS = 1018;
	public static final int EVENT_ADD_ARTICLE_COLLECT_FAIL = 1019;
	public static final int EVENT_ADD_ARTICLE_DELETE_SUCCESS = 1020;
	public static final int EVENT_ADD_ARTICLE_DELETE_FAIL = 1021;
	public static final int EVENT_SET_HEAD_IMAGE_SUCCESS = 1022;
	public static final int EVENT_ARTICLE_DETIAL_SUCCESS = 1023;
	public static final int EVENT_ARTICLE_DETIAL_FAIL = 1024;
	public static final int EVENT_ARTICLE_DETIAL_UPDATA = 1025;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// super.onCreate runs first, so the activity is initialised before the presenter's setup
		// starts.
		mArticleDetialPresenter.Create();
	}

	public View.OnClickListener mDeleteReplyListenter = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// The tapped view must carry a Reply as its tag: a tag of another type throws
			// ClassCastException, and a missing tag passes null on.
			mArticleDetialPresenter.showDeleteReport((Reply) view.getTag());

		}
	};

	public View.OnClickListener mDoPriseClick = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			mArticleDetialPresenter.doPrise();
		}
	};

	public View.OnClickListener mDoCollectClick = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			mArticleDetialPresenter.doCollect();
		}
	};

	public View.OnClickListener mDoShareClick = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			mArticleDetialPresenter.doShare();
		}
	};

	public TextView.OnEditorActionListener sendtext = new TextView.OnEditorActionListener() {

		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			// Only the keyboard's send action posts. The field is cleared after mSend, so anything
			// mSend reads from it still holds the typed text.
			if (actionId == EditorInfo.IME_ACTION_SEND) {
				{
					mArticleDetialPresenter.mSend();

					mEditTextContent.setText("");
				}
			}
			// Returns true for every action, send or not, so the editor never falls back to its
			// default handling for any key action.
			return true;
		}
	};
	public View.OnClickListener mStartEdit = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
			mArticleDetialPresenter.startEdit();
		}
	};

	public View.OnClickListener mGoButtom = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			mArticleDetialPresenter.goButtom();
		}
	};

	@Override
	protected void onDestroy() {
		// The presenter is torn down before super.onDestroy, while the activity is still intact.
		mArticleDetialPresenter.Destroy();
		super.onDestroy();
	}

	/**
	 * A pull-down forwards to onHead and a pull-up to onFoot; the view argument is not passed on.
	 */
	public void onHeaderRefresh(PullToRefreshView view) {
		mArticleDetialPresenter.onHead();
	}

	public void onFooterRefresh(PullToRefreshView view) {
		mArticleDetialPresenter.onFoot();
	}

}
