/*
 * Minimal activity that only ties an ExamplePresenter's Create() and Destroy() to onCreate and
 * onDestroy, with no views or listeners of its own.
 */
package com.beldavia.android.view.activity;

import android.os.Bundle;

import com.beldavia.android.presenter.ExamplePresenter;

public class ExampleActivity extends BaseActivity {
	public ExamplePresenter mExamplePresenter = new ExamplePresenter(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mExamplePresenter.Create();
	}

	@Override
	protected void onDestroy() {
		mExamplePresenter.Destroy();
		super.onDestroy();
	}
}
