/*
 * Adapts a list of CourseClass entries to rows of res/layout/item_class: getView shows mCatName
 * and picks the text colour from isSelect. The adapter keeps the caller's list itself, not a copy.
 * Selection or contents changed elsewhere therefore appear only after notifyDataSetChanged redraws
 * the rows.
 */
package com.beldavia.android.view.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.beldavia.R;
import com.beldavia.android.model.CourseClass;

import java.util.ArrayList;

/**
 * One row per course category of the learn tab's drop-down lists. The selected entry is drawn in
 * the orange of an open header (247,114,51), the others in gray (98,98,98).
 */
@SuppressLint("InflateParams")
public class ClassAdapter extends BaseAdapter {
	private ArrayList<CourseClass> mCourseClasses;
	private LayoutInflater mInflater;

	public ClassAdapter(Context mContext, ArrayList<CourseClass> mCourseClasses) {
		this.mCourseClasses = mCourseClasses;
		mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return mCourseClasses.size();
	}

	@Override
	public CourseClass getItem(int i) {
		return mCourseClasses.get(i);
	}

	@Override
	public long getItemId(int i) {
		// The position doubles as the id, so ids are not stable when the list changes.
		return i;
	}

	@Override
	public View getView(int i, View view, ViewGroup viewgroup) {
		CourseClass mCourseClass = mCourseClasses.get(i);
		// Recycled rows are reused as they are. Text and colour are both set on every call, so no
		// old value carries over from the row's previous position.
		if (view == null) {
			view = mInflater.inflate(R.layout.item_class, null);
		}
		TextView name = (TextView) view.findViewById(R.id.class_item_name);
		name.setText(mCourseClass.mCatName);
		if (mCourseClass.isSelect) {
			name.setTextColor(Color.rgb(247, 114, 51));
		} else {
			name.setTextColor(Color.rgb(98, 98, 98));
		}
		return view;
	}

}
