/*
 * Keeps ViewPager's adapter and page handling while cutting off both of its touch paths.
 */
package com.beldavia.android.view.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager that does not page by touch: it neither intercepts nor handles touches, so its pages'
 * own views get them. Pages change only through setCurrentItem.
 */
public class NoScrollViewPager extends ViewPager {

	public NoScrollViewPager(Context context) {
		super(context);
	}

	public NoScrollViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Never intercepting leaves every gesture with the page's child views.
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Returning false declines any touch that reaches the pager itself, so no swipe can start.
		return false;
	}
}
