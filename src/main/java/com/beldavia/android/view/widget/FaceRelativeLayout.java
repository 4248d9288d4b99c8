/*
 * Gives the reply row a single call, hidall, that closes what the user opened over the page. The
 * three constructors only pass through to RelativeLayout, so the view can be built in code or
 * inflated.
 */
package com.beldavia.android.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;

/**
 * RelativeLayout around the reply input row. The app has no emoji panel (btn_face only opens the
 * input row), so the only thing open over the page while replying is the soft keyboard:
 * hidall closes it and takes the focus off the input.
 */
public class FaceRelativeLayout extends RelativeLayout {

	public FaceRelativeLayout(Context context) {
		super(context);
	}

	public FaceRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FaceRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void hidall() {
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		// With no InputMethodManager nothing is hidden, but focus is still cleared below.
		if (imm != null)
			imm.hideSoftInputFromWindow(getWindowToken(), 0);
		View focus = findFocus();
		if (focus != null)
			focus.clearFocus();
	}
}
