/*
 * Turns touch gestures on the local player screen into presenter calls. It writes the drag's start
 * values straight into public fields of LocalPlayActivity, which LocalPlayPresenter reads later.
 * The mode field is the only state kept here: onDown resets it, the first onScroll chooses it, and
 * every later onScroll of the same drag keeps it, so one drag never switches between seeking and
 * brightness.
 */
package com.beldavia.android.utils;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.beldavia.android.view.activity.LocalPlayActivity;

/**
 * Gestures on LocalPlayActivity's touch layer. onDown records the seek bar progress and the
 * brightness the drag starts from; the first scroll of a drag fixes its direction: a horizontal
 * drag seeks (gustureleft/gustureRight), a vertical one changes the brightness
 * (gustureUp/gustureDown), both with the distance from the start point. The seek itself happens
 * on ACTION_UP in LocalPlayPresenter.doAtcionUp. A tap shows the control bars.
 */
public class LocalPlayGestureListener implements GestureDetector.OnGestureListener {

	private static final int MODE_NONE = 0;
	private static final int MODE_SEEK = 1;
	private static final int MODE_BRIGHT = 2;

	private LocalPlayActivity mLocalPlayActivity;
	private int mode = MODE_NONE;

	public LocalPlayGestureListener(LocalPlayActivity activity) {
		this.mLocalPlayActivity = activity;
	}

	/**
	 * Returns true so the detector keeps receiving the rest of the gesture. seekend starts equal
	 * to seekorigen, so a touch without a horizontal drag does not seek on ACTION_UP. The starting
	 * brightness is the window's own value once a drag has set one, else the system setting.
	 */
	@Override
	public boolean onDown(MotionEvent e) {
		mode = MODE_NONE;
		mLocalPlayActivity.seekorigen = mLocalPlayActivity.mSeekBar2.getProgress();
		mLocalPlayActivity.seekend = mLocalPlayActivity.seekorigen;
		// screenBrightness stays negative until the window has its own brightness. A value from 0
		// to 1 is scaled to 0..255, so 0.5 becomes (int) 127.5 = 127.
		float windowBright = mLocalPlayActivity.getWindow().getAttributes().screenBrightness;
		if (windowBright >= 0)
			mLocalPlayActivity.origenbright = (int) (windowBright * 255);
		else
			mLocalPlayActivity.origenbright = mLocalPlayActivity.mLocalPlayPresenter.getBright();
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	/**
	 * The touch listener consumes the touch, so the layer's click listener never fires; the tap
	 * is handled here instead.
	 */
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		mLocalPlayActivity.mLocalPlayPresenter.onSurfaceClick();
		return true;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		// Without the start event there is no drag distance to measure, so this scroll is ignored.
		if (e1 == null)
			return false;
		// dx and dy are measured from the first down point, not from the previous scroll event, so
		// each call passes the whole drag so far. A 30 px rightward drag reported in three equal
		// steps gives gustureRight(10), then (20), then (30).
		float dx = e2.getX() - e1.getX();
		float dy = e2.getY() - e1.getY();
		if (mode == MODE_NONE)
			mode = Math.abs(dx) > Math.abs(dy) ? MODE_SEEK : MODE_BRIGHT;
		if (mode == MODE_SEEK) {
			if (dx < 0)
				mLocalPlayActivity.mLocalPlayPresenter.gustureleft(-dx);
			else
				mLocalPlayActivity.mLocalPlayPresenter.gustureRight(dx);
		} else {
			// Screen y grows downwards: a finger moving up brightens.
			if (dy < 0)
				mLocalPlayActivity.mLocalPlayPresenter.gustureUp(-dy);
			else
				mLocalPlayActivity.mLocalPlayPresenter.gustureDown(dy);
		}
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return false;
	}
}
