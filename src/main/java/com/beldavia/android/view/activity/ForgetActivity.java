/*
 * Shows a fixed layout under the toolbar. setContentView must come before setTitle, because
 * mActionBar is set only once the toolbar wrapper is built.
 */
package com.beldavia.android.view.activity;

import android.os.Bundle;

import com.beldavia.R;
import com.beldavia.android.utils.ViewUtils;

/**
 * Reached from the login screen's forget link. The app has no password reset request, so this
 * screen only tells the user how to get the password reset.
 */
public class ForgetActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forget);
		ViewUtils.setTitle(mActionBar, getString(R.string.forget_title));
	}
}
