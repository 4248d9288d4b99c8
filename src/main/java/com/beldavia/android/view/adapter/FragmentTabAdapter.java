/*
 * Switches the visible tab in one FragmentTransaction per call. The chosen fragment is added the
 * first time or shown afterwards, and every other fragment that was already added is hidden.
 * mAdded records which indices have gone through add.
 */
package com.beldavia.android.view.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import java.util.List;

/**
 * Shows one of MainActivity's tab fragments in the container view. A fragment is added the first
 * time it is shown and afterwards only shown and hidden, so its view and state are kept.
 */
public class FragmentTabAdapter {
	private FragmentActivity mActivity;
	private List<Fragment> mFragments;
	private int mContainerViewId;
	/**
	 * Added by this adapter; isAdded() would stay false until the transaction has run.
	 */
	private boolean[] mAdded;

	public FragmentTabAdapter(FragmentActivity mActivity,
			List<Fragment> mFragments, int mContainerViewId) {
		this.mActivity = mActivity;
		this.mFragments = mFragments;
		this.mContainerViewId = mContainerViewId;
		// One flag per fragment, indexed like mFragments; the array's length is fixed here from
		// the list's size at construction.
		mAdded = new boolean[mFragments.size()];
	}

	public void onCheckedChanged(int index) {
		FragmentTransaction ft = mActivity.getSupportFragmentManager()
				.beginTransaction();
		for (int i = 0; i < mFragments.size(); i++) {
			Fragment fragment = mFragments.get(i);
			// An index outside 0..size-1 matches no fragment, so such a call only hides the
			// fragments already added.
			if (i == index) {
				if (mAdded[i]) {
					ft.show(fragment);
				} else {
					ft.add(mContainerViewId, fragment);
					mAdded[i] = true;
				}
			} else if (mAdded[i]) {
				ft.hide(fragment);
			}
		}
		// commit() schedules the transaction on the main thread rather than running it at once,
		// which is why mAdded is kept by hand.
		ft.commit();
	}

}
