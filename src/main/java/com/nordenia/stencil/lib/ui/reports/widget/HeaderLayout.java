/*
 * A horizontal row of HeaderItemView columns that turns touches into sort and group requests.
 * Every addView overload first wires the child's listeners. A tap calls onSort with the column's
 * index, a long press shows that column's group control, and a tap on that control calls onGroup.
 * When a column loses focus, its group control is hidden. The row takes focus on its first layout
 * so that no column starts out focused.
 */
package com.nordenia.stencil.lib.ui.reports.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class HeaderLayout extends LinearLayout {

	/**
	 * Both callbacks receive the index from the touched column's header item.
	 */
	public interface OnSortAndGroupListener {
		void onGroup(int index);

		void onSort(int index);
	}

	private OnSortAndGroupListener mOnSortListener;

	public HeaderLayout(final Context context) {
		this(context, null);
	}

	public HeaderLayout(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public HeaderLayout(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		this.setOrientation(HORIZONTAL);

		// Being focusable lets the row hold focus itself when onLayout calls requestFocus.
		this.setFocusableInTouchMode(true);
		this.setFocusable(true);

	}

	@Override
	public void addView(final View child) {
		this.internalAddView(child);
		super.addView(child);
	}

	@Override
	public void addView(final View child, final int index) {
		this.internalAddView(child);
		super.addView(child, index);
	}

	@Override
	public void addView(final View child, final ViewGroup.LayoutParams params) {
		this.internalAddView(child);
		super.addView(child, params);
	}

	@Override
	public void addView(final View child, final int index, final ViewGroup.LayoutParams params) {
		this.internalAddView(child);
		super.addView(child, index, params);
	}

	/**
	 * A child that is not a HeaderItemView throws ClassCastException here, before super.addView,
	 * so it is never added.
	 */
	private void internalAddView(final View child) {
		final HeaderItemView cHeaderItemView = (HeaderItemView) child;
		cHeaderItemView.setOnSortClickListener(this.sortingClickListener);
		cHeaderItemView.setOnFocusChangeListener(this.focusListener);

		cHeaderItemView.setOnGroupListener(this.gruopClickListener);
		cHeaderItemView.setOnLongClickListener(this.groupLongClickListener);

	}

	private View.OnLongClickListener groupLongClickListener = new View.OnLongClickListener() {

		public boolean onLongClick(final View v) {
			final HeaderItemView cHeaderItemView = (HeaderItemView) v;
			cHeaderItemView.setOnGroupVisible(true);
			// Returning true consumes the long press, so Android does not also deliver a click
			// that would trigger a sort.
			return true;
		}
	};

	private OnClickListener sortingClickListener = new View.OnClickListener() {

		public void onClick(final View v) {
			final HeaderItemView cHeaderItemView = (HeaderItemView) v;
			// Nothing is reported for a column with a negative index or when no listener is set.
			if (cHeaderItemView.mReportHeaderItem.index >= 0 && HeaderLayout.this.mOnSortListener != null) {
				HeaderLayout.this.mOnSortListener.onSort(cHeaderItemView.mReportHeaderItem.index);
			}
		}
	};

	private OnClickListener gruopClickListener = new View.OnClickListener() {

		public void onClick(final View v) {
			final HeaderItemView cHeaderItemView = (HeaderItemView) v;
			// Applies the same index and listener check as sorting, but reports onGroup.
			if (cHeaderItemView.mReportHeaderItem.index >= 0 && HeaderLayout.this.mOnSortListener != null) {
				HeaderLayout.this.mOnSortListener.onGroup(cHeaderItemView.mReportHeaderItem.index);
			}
		}
	};

	/**
	 * Makes sure the row requests focus only on its first layout.
	 */
	private boolean mFirstLayoutDone = false;

	private OnFocusChangeListener focusListener = new OnFocusChangeListener() {

		public void onFocusChange(final View v, final boolean hasFocus) {
			final HeaderItemView cHeaderItemView = (HeaderItemView) v;
			// Only losing focus hides the group control; showing it is left to the long press.
			if (!hasFocus) {
				cHeaderItemView.setOnGroupVisible(hasFocus);
			}
		}
	};

	public void setOnSortListener(final OnSortAndGroupListener mOnSortListener) {
		this.mOnSortListener = mOnSortListener;
	}

	@Override
	protected void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		if (!this.mFirstLayoutDone) {
			// Take focus on the first layout so that no child view gets
			// focused automatically
			this.setFocusable(true);
			this.requestFocus();
		}

		this.mFirstLayoutDone = true;
	}

}
