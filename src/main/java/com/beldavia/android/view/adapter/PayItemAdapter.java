/*
 * Lists PayItem options as rows that show a name and an amount with a "¥" suffix. The item whose
 * select flag is set gets a different background.
 */
package com.beldavia.android.view.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beldavia.R;
import com.beldavia.android.model.PayItem;

import java.util.ArrayList;

@SuppressLint("InflateParams")
public class PayItemAdapter extends BaseAdapter {
	private Context mContext;
	private ArrayList<PayItem> mPayItems;
	private LayoutInflater mInflater;

	public PayItemAdapter(Context mContext, ArrayList<PayItem> mPayItems) {
		this.mContext = mContext;
		this.mPayItems = mPayItems;
		mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	}

	private static class ViewHolder {
		private TextView mTitle;
		private TextView value;
		private RelativeLayout item;

	}

	@Override
	public int getCount() {
		return mPayItems.size();
	}

	@Override
	public PayItem getItem(int i) {
		return mPayItems.get(i);
	}

	@Override
	public long getItemId(int i) {
		return 0;
	}

	@Override
	public View getView(int i, View view, ViewGroup viewgroup) {
		PayItem mPayItem = mPayItems.get(i);
		ViewHolder viewHolder = null;
		// Rows are recycled: a new row is inflated only when the list passes none. Its ViewHolder
		// is stored as the tag, so later calls skip the findViewById lookups.
		if (view == null) {
			viewHolder = new ViewHolder();
			view = mInflater.inflate(R.layout.item_pay, null);
			viewHolder.value = (TextView) view
					.findViewById(R.id.name_value);
			viewHolder.mTitle = (TextView) view
					.findViewById(R.id.name_title);
			viewHolder.item = (RelativeLayout) view
					.findViewById(R.id.list_item);
			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();

		}
		// Every field is set on each call, because a recycled row still shows the previous item's
		// text and background.
		viewHolder.mTitle.setText(mPayItem.name);
		// An amount of 30 renders as "30¥".
		viewHolder.value.setText(mPayItem.amount+"¥");
		// The adapter only reads select; shape_pay_item_s is used when it is true.
		if (mPayItem.select) {
			viewHolder.item.setBackgroundResource(R.drawable.shape_pay_item_s);
		} else {
			viewHolder.item.setBackgroundResource(R.drawable.shape_pay_item);

		}
		
		return view;

	}
}
