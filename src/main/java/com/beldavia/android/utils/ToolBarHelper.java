/*
 * Builds a screen's view tree in code. The root is a full-size vertical LinearLayout; its first
 * child is the toolbar inflated from res/layout/toolbar.xml and its second is the given layout.
 * The constructor does all the work, and the getters only hand out the toolbar and the root.
 */
package com.beldavia.android.utils;

import android.content.Context;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.beldavia.R;

/**
 * Wraps a screen layout in a vertical LinearLayout with res/layout/toolbar.xml on top and the
 * layout below it. BasePresenter.setToolBar sets the result as the content view.
 */
public class ToolBarHelper {

	private LinearLayout mContentView;
	private Toolbar mToolBar;

	public ToolBarHelper(Context context, int layoutResID) {
		LayoutInflater inflater = LayoutInflater.from(context);
		mContentView = new LinearLayout(context);
		mContentView.setOrientation(LinearLayout.VERTICAL);
		mContentView.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
		// With attachToRoot false, inflate returns the toolbar itself, so the cast holds and
		// addView adds it exactly once. With true it would return the LinearLayout.
		mToolBar = (Toolbar) inflater.inflate(R.layout.toolbar, mContentView,
				false);
		mContentView.addView(mToolBar);
		// Inflated against the LinearLayout so the layout keeps its own root layout_* values; a
		// match_parent height then fills the space below the toolbar.
		mContentView.addView(inflater.inflate(layoutResID, mContentView, false));
	}

	public Toolbar getToolBar() {
		return mToolBar;
	}

	public View getContentView() {
		return mContentView;
	}
}
