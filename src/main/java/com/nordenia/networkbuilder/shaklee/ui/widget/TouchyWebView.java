/*
 * Adds no behaviour of its own: each of the three constructors passes its arguments unchanged to
 * the matching networkbuilder TouchyWebView constructor.
 */
package com.nordenia.networkbuilder.shaklee.ui.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The shaklee screens' name for the networkbuilder TouchyWebView.
 */
public class TouchyWebView extends com.nordenia.networkbuilder.ui.widget.TouchyWebView {

	public TouchyWebView(Context context) {
		super(context);
	}

	public TouchyWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TouchyWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
