/*
 * Only forwards lifecycle calls to AboutPresenter. Create runs after the base setup, so the
 * toolbar and gesture detector already exist; Destroy runs before the superclass tears the screen
 * down.
 */
package com.beldavia.android.view.activity;

import android.os.Bundle;

import com.beldavia.android.presenter.AboutPresenter;

/**
 * About screen: version name and round logo. The presenter routes touches on the page to the
 * gesture detector, so a rightward fling closes it.
 */
public class AboutActivity extends BaseActivity {
	public AboutPresenter mAboutPresenter = new AboutPresenter(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mAboutPresenter.Create();
	}

	@Override
	protected void onDestroy() {
		mAboutPresenter.Destroy();
		super.onDestroy();
	}
}
