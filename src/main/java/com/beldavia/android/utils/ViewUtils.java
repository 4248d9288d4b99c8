/*
 * Static helpers used by the screens. The toolbar helpers find children of res/layout/toolbar.xml
 * by id and change their text, listeners and visibility. Each one assumes the toolbar passed in
 * was inflated from that layout; otherwise findViewById returns null and the call fails.
 */
package com.beldavia.android.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.beldavia.R;

/**
 * Toasts, the status bar colour, the screen size, and the toolbar of res/layout/toolbar.xml. The
 * title (toolbar_title) and the search box (toolbar_search) share the toolbar: setTitle shows the
 * title and hides the search box, showEdit does the opposite.
 */
public class ViewUtils {

	public static void showMessage(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Sets title mode. toolbar_right is left as it is, so call hidRight or setRightBtnText
	 * afterwards if needed.
	 */
	public static void setTitle(Toolbar toolbar, String title) {
		TextView mTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
		mTitle.setText(title);
		mTitle.setVisibility(View.VISIBLE);
		toolbar.findViewById(R.id.toolbar_search).setVisibility(View.GONE);
	}

	/**
	 * Replaces any earlier listener on toolbar_right and makes it visible again, which undoes
	 * hidRight or showEdit.
	 */
	public static void setRightBtnText(Toolbar toolbar,
			View.OnClickListener listener, String text) {
		TextView mRight = (TextView) toolbar.findViewById(R.id.toolbar_right);
		mRight.setText(text);
		mRight.setOnClickListener(listener);
		mRight.setVisibility(View.VISIBLE);
	}

	/**
	 * Hides both back controls: the navigation icon BasePresenter.setToolBar sets and the
	 * toolbar_back image.
	 */
	public static void hidBack(Toolbar toolbar) {
		toolbar.setNavigationIcon(null);
		toolbar.findViewById(R.id.toolbar_back).setVisibility(View.GONE);
	}

	public static void hidRight(Toolbar toolbar) {
		toolbar.findViewById(R.id.toolbar_right).setVisibility(View.GONE);
	}

	/**
	 * Shows the search box in place of the title and the right button (the home and learn tabs).
	 * keepText false clears what was typed; true keeps it, so a search started on another tab
	 * still shows its keyword on the learn tab.
	 */
	public static void showEdit(Toolbar toolbar,
			TextView.OnEditorActionListener listener, boolean keepText) {
		EditText mSearch = (EditText) toolbar.findViewById(R.id.toolbar_search);
		// The listener is replaced on every call, so the tab that last called showEdit handles the
		// search action.
		mSearch.setOnEditorActionListener(listener);
		if (!keepText) {
			mSearch.setText("");
		}
		mSearch.setVisibility(View.VISIBLE);
		toolbar.findViewById(R.id.toolbar_title).setVisibility(View.GONE);
		toolbar.findViewById(R.id.toolbar_right).setVisibility(View.GONE);
	}

	/**
	 * Empties the search box without changing which toolbar view is shown.
	 */
	public static void cleanEdit(Toolbar toolbar) {
		((EditText) toolbar.findViewById(R.id.toolbar_search)).setText("");
	}

	/**
	 * Colours the status bar; the window call exists from API 21, so older systems keep theirs.
	 */
	public static void setSutColor(Activity activity, int color) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = activity.getWindow();
			// With the translucent flag the bar would show the window behind it instead of the
			// colour. The draw flag lets the window paint the bar background at all.
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(color);
		}
	}

	/**
	 * Returns a new DisplayMetrics filled with the default display's current size in pixels and
	 * its density. It is a snapshot and does not follow rotation.
	 */
	public static DisplayMetrics getWindowInfo(Activity activity) {
		DisplayMetrics metric = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metric);
		return metric;
	}
}
