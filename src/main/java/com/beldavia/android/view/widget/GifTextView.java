/*
 * Gives reply rows a setSpanText entry point that sets the plain string unchanged. The
 * constructors pass straight through to TextView.
 */
package com.beldavia.android.view.widget;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView for a reply's content. The app has no emoji images, so setSpanText shows the text as
 * it is; the handler, meant for animating emoji, is not needed.
 */
public class GifTextView extends TextView {

	public GifTextView(Context context) {
		super(context);
	}

	public GifTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GifTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setSpanText(Handler handler, String text) {
		setText(text);
	}
}
