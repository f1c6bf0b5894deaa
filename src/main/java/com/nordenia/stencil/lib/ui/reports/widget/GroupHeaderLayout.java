/*
 * Keeps a header row pinned in place while its container scrolls sideways. A scroll listener reads
 * the view's x position in the window and uses its absolute value as left padding, which moves the
 * children back by the distance scrolled. setLayoutParams forces the width to the display width,
 * and onMeasure adds the padding back into the width it is given. The listener is removed on
 * detach and added again on the next attach.
 */
package com.nordenia.stencil.lib.ui.reports.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.LinearLayout;

public class GroupHeaderLayout extends LinearLayout {
	/**
	 * Used only in edit mode, where the window manager is not queried.
	 */
	private int windowWidth = 500;

	private boolean scrollListenerRemoved;

	public GroupHeaderLayout(final Context context) {
		this(context, null);
	}

	public GroupHeaderLayout(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public GroupHeaderLayout(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);

		final ViewTreeObserver vto = this.getViewTreeObserver();
		if (vto != null) {
			vto.addOnScrollChangedListener(this.mOnScrollChangedListener);
		}

		if (!this.isInEditMode()) {
			final WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			this.windowWidth = wm.getDefaultDisplay().getWidth();
		}
	}

	private final ViewTreeObserver.OnScrollChangedListener mOnScrollChangedListener = new ViewTreeObserver.OnScrollChangedListener() {
		public void onScrollChanged() {
			final int[] viewLocation = new int[2];
			GroupHeaderLayout.this.getLocationInWindow(viewLocation);
			// For example, if the header's left edge has scrolled to x = -120, the padding becomes
			// 120 and the children stay where they were on screen.
			GroupHeaderLayout.this.setPadding(Math.abs(viewLocation[0]), 0, 0, 0);
		}
	};

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// The constructor has already registered the listener, so it is only added again after a
		// detach; this avoids registering it twice.
		if (this.scrollListenerRemoved) {
			this.getViewTreeObserver().addOnScrollChangedListener(this.mOnScrollChangedListener);
			this.scrollListenerRemoved = false;
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		this.getViewTreeObserver().removeOnScrollChangedListener(this.mOnScrollChangedListener);
		this.scrollListenerRemoved = true;
		super.onDetachedFromWindow();
	}

	@Override
	public void setLayoutParams(final ViewGroup.LayoutParams params) {
		// Whatever width the caller passed is replaced with the display width.
		params.width = this.windowWidth;
		Log.e("View", "windowWidth: " + this.windowWidth);

		super.setLayoutParams(params);
	}

	// overcomes the padding set by the ScrollChangedLister
	@Override
	protected void onMeasure(final int widthSpec, final int heightSpec) {
		// The padding is added to the size part of the width spec, so the content keeps its width
		// while the padding grows.
		super.onMeasure(widthSpec + this.getPaddingLeft(), heightSpec);
	}
}
