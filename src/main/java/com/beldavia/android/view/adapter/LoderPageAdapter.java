/*
 * Hands ViewPager a fixed list of prebuilt views. Each page's key object is the view itself, so
 * pages are attached to and detached from the container but never created or thrown away.
 */
package com.beldavia.android.view.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * Pager over ready-made page views, e.g. the two lists of CollectActivity.
 */
public class LoderPageAdapter extends PagerAdapter {
	private ArrayList<View> mViews;

	public LoderPageAdapter(ArrayList<View> mViews) {
		this.mViews = mViews;
	}

	@Override
	public int getCount() {
		return mViews.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// This holds because instantiateItem returns the page's view as its key.
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View mView = mViews.get(position);
		container.addView(mView);
		return mView;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
