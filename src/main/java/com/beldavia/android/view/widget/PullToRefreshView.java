/*
 * Handles a pull in three stages. onInterceptTouchEvent records the down position and takes over a
 * move once startPull accepts it. onTouchEvent then follows the finger by scrolling and updates
 * the bar texts. The up event either fixes the view one bar's height out and calls the listener,
 * or scrolls back to 0. mPull holds which end is pulled during a gesture; mRefreshing lasts from a
 * started refresh until a complete method and blocks new pulls.
 */
package com.beldavia.android.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Vertical LinearLayout that adds a header above and a footer below the content view it holds
 * (its one child from the layout, which should fill it: match_parent). Pulling down while the
 * content is at its top shows the header; released beyond the header's height it stays shown and
 * OnHeaderRefreshListener.onHeaderRefresh is called, until onHeaderRefreshComplete. Pulling up at
 * the content's bottom does the same with the footer and OnFooterRefreshListener.onFooterRefresh.
 * The pull moves the whole view by scrolling it, at half the finger's distance.
 */
public class PullToRefreshView extends LinearLayout {

	private static final int PULL_NONE = 0;
	private static final int PULL_HEADER = 1;
	private static final int PULL_FOOTER = 2;

	private TextView mHeaderView;
	private TextView mFooterView;
	/**
	 * Height of both bars in pixels (60 dp), and also the pull distance needed to refresh; at
	 * density 2.0 it is 120 px.
	 */
	private int mBarHeight;
	private int mTouchSlop;
	private float mDownY;
	private int mPull = PULL_NONE;
	private boolean mRefreshing;
	private OnHeaderRefreshListener mOnHeaderRefreshListener;
	private OnFooterRefreshListener mOnFooterRefreshListener;

	public PullToRefreshView(Context context) {
		this(context, null);
	}

	public PullToRefreshView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mBarHeight = (int) (60 * getResources().getDisplayMetrics().density);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mHeaderView = createBar();
		mFooterView = createBar();
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, mBarHeight);
		// A negative top margin puts the header above the view's top edge.
		lp.topMargin = -mBarHeight;
		// Index 0 keeps the header before the inflated content, which getContent therefore expects
		// at index 1.
		addView(mHeaderView, 0, lp);
		resetBars();
	}

	private TextView createBar() {
		TextView bar = new TextView(getContext());
		bar.setGravity(Gravity.CENTER);
		return bar;
	}

	/**
	 * The footer goes after the content; the content fills the view, so the footer lies below
	 * its bottom edge.
	 */
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		addView(mFooterView, new LayoutParams(LayoutParams.MATCH_PARENT, mBarHeight));
	}

	public void setOnHeaderRefreshListener(OnHeaderRefreshListener listener) {
		mOnHeaderRefreshListener = listener;
	}

	public void setOnFooterRefreshListener(OnFooterRefreshListener listener) {
		mOnFooterRefreshListener = listener;
	}

	public void onHeaderRefreshComplete() {
		mRefreshing = false;
		// Scrolling back to 0 hides the shown bar behind the view's edge again.
		scrollTo(0, 0);
		resetBars();
	}

	public void onFooterRefreshComplete() {
		mRefreshing = false;
		scrollTo(0, 0);
		resetBars();
	}

	private void resetBars() {
		mHeaderView.setText("下拉刷新");
		mFooterView.setText("上拉加载更多");
	}

	private View getContent() {
		return getChildCount() > 1 ? getChildAt(1) : null;
	}

	/**
	 * Decides from a vertical move of dy whether a pull starts: down with the content at its top,
	 * or up with the content at its bottom, and only when that end has a listener.
	 */
	private boolean startPull(float dy) {
		View content = getContent();
		// A move shorter than the touch slop decides nothing yet, so a later move in the same
		// gesture can still start the pull.
		if (mRefreshing || content == null || Math.abs(dy) < mTouchSlop)
			return false;
		if (dy > 0 && mOnHeaderRefreshListener != null && !content.canScrollVertically(-1))
			mPull = PULL_HEADER;
		else if (dy < 0 && mOnFooterRefreshListener != null && !content.canScrollVertically(1))
			mPull = PULL_FOOTER;
		return mPull != PULL_NONE;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = ev.getY();
			mPull = PULL_NONE;
			break;
		case MotionEvent.ACTION_MOVE:
			// Returning true takes the rest of the gesture away from the content, so later moves
			// go to onTouchEvent with mPull already set.
			return startPull(ev.getY() - mDownY);
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// dy is measured from the down position saved by either method and is positive when the
		// finger moved down.
		float dy = ev.getY() - mDownY;
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// Reached when no child takes the touch; taking it lets the move start a pull.
			mDownY = ev.getY();
			mPull = PULL_NONE;
			return true;
		case MotionEvent.ACTION_MOVE:
			// A gesture that got here without a pull, because no child took the touch, may still
			// start one now; until then its moves are simply consumed.
			if (mPull == PULL_NONE && !startPull(dy))
				return true;
			// The offset is half the finger's distance. A 300 px drag down gives 150, which at 120
			// px bars is past the bar, so the header shows the release text.
			int offset = (int) (dy / 2);
			if (mPull == PULL_HEADER) {
				// The clamp stops a header pull that moves back past its start point at 0, so the
				// footer is not revealed.
				offset = Math.max(offset, 0);
				mHeaderView.setText(offset >= mBarHeight ? "松开刷新" : "下拉刷新");
			} else {
				offset = Math.min(offset, 0);
				mFooterView.setText(-offset >= mBarHeight ? "松开加载" : "上拉加载更多");
			}
			// A negative scroll moves the content down and brings the header, which sits above the
			// top edge, into view. For the footer the scroll is positive.
			scrollTo(0, -offset);
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// getScrollY is negative during a header pull, hence the absolute value.
			int pulled = Math.abs(getScrollY());
			int pull = mPull;
			mPull = PULL_NONE;
			// A cancel, a pull shorter than one bar, or a gesture with no pull all spring back to
			// 0.
			if (ev.getActionMasked() == MotionEvent.ACTION_UP && pulled >= mBarHeight && pull != PULL_NONE) {
				mRefreshing = true;
				if (pull == PULL_HEADER) {
					// Fixing the scroll at one bar's height keeps exactly the header visible while
					// the refresh runs.
					scrollTo(0, -mBarHeight);
					mHeaderView.setText("正在刷新...");
					mOnHeaderRefreshListener.onHeaderRefresh(this);
				} else {
					scrollTo(0, mBarHeight);
					mFooterView.setText("正在加载...");
					mOnFooterRefreshListener.onFooterRefresh(this);
				}
			} else {
				scrollTo(0, 0);
				resetBars();
			}
			return true;
		}
		return true;
	}

	public interface OnHeaderRefreshListener {
		void onHeaderRefresh(PullToRefreshView view);
	}

	public interface OnFooterRefreshListener {
		void onFooterRefresh(PullToRefreshView view);
	}
}
