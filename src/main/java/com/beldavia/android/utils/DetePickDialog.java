/*
 * Shows a date picker inside an AlertDialog and, when OK is pressed, passes the picker's current
 * year, month and day to the caller's listener. The constructor builds everything in order: the
 * theme through super, then the title, the cancel rule, the picker set to the start date, and the
 * OK button routed back to this dialog's onClick.
 */
package com.beldavia.android.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.DatePicker;

/**
 * Date dialog: a title, a DatePicker opened on the given date and an OK button that reports the
 * picked date to OnDateSetListener (month zero-based, as DatePicker gives it).
 */
public class DetePickDialog extends AlertDialog implements
		DialogInterface.OnClickListener {

	/**
	 * Receives the picked date. The month is counted as DatePicker counts it, so the fifth of
	 * March arrives as (year, 2, 5).
	 */
	public interface OnDateSetListener {
		void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth);
	}

	private DatePicker mDatePicker;
	private OnDateSetListener mCallBack;

	/**
	 * @param theme an AlertDialog theme, e.g. 2 = AlertDialog.THEME_HOLO_DARK
	 * @param cancelable whether back or a touch outside closes the dialog without a date
	 */
	public DetePickDialog(Context context, String title, int theme,
			OnDateSetListener callBack, int year, int monthOfYear,
			int dayOfMonth, boolean cancelable) {
		super(context, theme);
		mCallBack = callBack;
		setTitle(title);
		setCancelable(cancelable);
		mDatePicker = new DatePicker(getContext());
		// With a null listener, changes are not reported while the user scrolls; the date is read
		// only when OK is pressed.
		mDatePicker.init(year, monthOfYear, dayOfMonth, null);
		setView(mDatePicker);
		setButton(BUTTON_POSITIVE, context.getText(android.R.string.ok), this);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (mCallBack != null) {
			// Commits a value still being typed into a picker field.
			mDatePicker.clearFocus();
			mCallBack.onDateSet(mDatePicker, mDatePicker.getYear(),
					mDatePicker.getMonth(), mDatePicker.getDayOfMonth());
		}
	}
}
