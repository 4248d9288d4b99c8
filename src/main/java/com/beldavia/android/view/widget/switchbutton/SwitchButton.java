/*
 * Draws the switch itself in onDraw instead of using a drawable, so its look depends only on its
 * size and isChecked(). CompoundButton keeps the checked state and handles the click.
 */
package com.beldavia.android.view.widget.switchbutton;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.CompoundButton;

/**
 * On/off switch. A click toggles it (CompoundButton.performClick) and tells the
 * OnCheckedChangeListener. It draws a rounded track, green when on and grey when off, with a
 * white thumb at the right end when on and at the left end when off. Default size 50x30 dp.
 */
public class SwitchButton extends CompoundButton {

	private static final int COLOR_ON = Color.rgb(0x4C, 0xD9, 0x64);
	private static final int COLOR_OFF = Color.rgb(0xCC, 0xCC, 0xCC);

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mRect = new RectF();

	public SwitchButton(Context context) {
		this(context, null);
	}

	public SwitchButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setClickable(true);
		setFocusable(true);
	}

	@Override
	public void setChecked(boolean checked) {
		super.setChecked(checked);
		// Nothing stateful is drawn as a drawable, so the new state needs an explicit redraw.
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		// resolveSize keeps 50x30 dp when the parent allows it and takes the parent's size for an
		// exact spec; at density 2.0 the default is 100x60 px.
		setMeasuredDimension(resolveSize((int) (50 * density), widthMeasureSpec),
				resolveSize((int) (30 * density), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The corner radius is half the height, which makes the track's ends semicircles; the
		// thumb's centre sits one radius in from the chosen end.
		float w = getWidth(), h = getHeight(), r = h / 2;
		mRect.set(0, 0, w, h);
		mPaint.setColor(isChecked() ? COLOR_ON : COLOR_OFF);
		canvas.drawRoundRect(mRect, r, r, mPaint);
		mPaint.setColor(Color.WHITE);
		// The thumb is inset by h/15. At 60 px high, r is 30 and the thumb radius is 26, with its
		// centre at x = w - 30 when on and x = 30 when off.
		float inset = h / 15;
		canvas.drawCircle(isChecked() ? w - r : r, r, r - inset, mPaint);
	}
}
