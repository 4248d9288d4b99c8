/*
 * Gives every toolbar screen the same shell. BasePresenter does the work, and this class keeps the
 * shared views and flags in public fields that presenters read and write. Touches reach the
 * gesture detector through onTouch once a presenter registers the activity as a view's touch
 * listener. Every gesture callback reports nothing handled except onFling, which asks
 * BasePresenter.
 */
package com.beldavia.android.view.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.beldavia.android.presenter.BasePresenter;
import com.beldavia.android.utils.ToolBarHelper;

/**
 * Superclass of the toolbar screens. onCreate runs BasePresenter.Create (activity stack, gesture
 * detector, loading dialog, status bar) before the subclass presenter, and setContentView(int)
 * wraps the layout under the toolbar, so mActionBar exists right after it.
 */
public class BaseActivity extends AppCompatActivity implements
		GestureDetector.OnGestureListener, View.OnTouchListener {
	public Toolbar mActionBar;
	public Dialog waitDialog;
	public GestureDetector mGestureDetector;
	public ToolBarHelper mToolBarHelper;
	/**
	 * A rightward fling closes the screen while this is set (see BasePresenter.onFling).
	 */
	public boolean flagFillBack = true;
	public boolean isdestory = false;
	private BasePresenter mBasePresenter = new BasePresenter(this);

	/**
	 * Shared listener for back buttons; finish closes this screen.
	 */
	public View.OnClickListener mBackListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mBasePresenter.Create();
	}

	@Override
	protected void onDestroy() {
		// Runs before super.onDestroy, so the presenter still has the activity's state to clean
		// up.
		mBasePresenter.Destroy();
		super.onDestroy();
	}

	@Override
	public void setContentView(int layoutResID) {
		// super is never called here. The content view comes from BasePresenter.setToolBar
		// instead, and calling super as well would replace the toolbar wrapper.
		mBasePresenter.setToolBar(layoutResID);
	}

	/**
	 * Sends a copy. Android parcels a broadcast when it is sent, so LoginPresenter and
	 * ArticleDetialPresenter reuse one Intent for several actions; a host that hands the object
	 * itself to the receivers later (Robolectric) would deliver only the last action.
	 */
	@Override
	public void sendBroadcast(Intent intent) {
		super.sendBroadcast(new Intent(intent));
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// The detector's result tells the view whether this touch was consumed.
		return mGestureDetector.onTouchEvent(event);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// e1 is null when the down event was not seen by the detector.
		return e1 != null
				&& mBasePresenter.onFling(e1, e2, velocityX, velocityY);
	}
}
