package com.nordenia.stencil.lib.ui.reports.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.reports.entity.ReportHeaderItem;

/**
 * Header of one report column (a child of {@link HeaderLayout}). Its column comes from the
 * ReportsHeaderItem attributes: index (negative: not a data column), columnType, contentGravity,
 * groupable. A click sorts by the column; on a groupable column the group control, a tooltip
 * under the header, groups by it.
 */
public class HeaderItemView extends TextView {

	public final ReportHeaderItem mReportHeaderItem = new ReportHeaderItem();

	private final boolean mGroupable;
	private OnClickListener mGroupListener;
	private PopupWindow mTooltip;

	public HeaderItemView(Context context) {
		this(context, null);
	}

	public HeaderItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ReportsHeaderItem);
		mReportHeaderItem.index = a.getInt(R.styleable.ReportsHeaderItem_index, -1);
		mReportHeaderItem.columnType = a.getInt(R.styleable.ReportsHeaderItem_columnType, 0);
		mReportHeaderItem.contentGravity = a.getInt(R.styleable.ReportsHeaderItem_contentGravity,
				Gravity.LEFT | Gravity.CENTER_VERTICAL);
		mGroupable = a.getBoolean(R.styleable.ReportsHeaderItem_groupable, false);
		a.recycle();
	}

	public void setOnSortClickListener(OnClickListener listener) {
		setOnClickListener(listener);
	}

	/** Told, with this view, when the user groups by the column. */
	public void setOnGroupListener(OnClickListener listener) {
		mGroupListener = listener;
	}

	/** Shows or hides the group control; a column that isn't groupable has none. */
	public void setOnGroupVisible(boolean visible) {
		if (visible && mGroupable && mTooltip == null) {
			View bubble = LayoutInflater.from(getContext()).inflate(R.layout.view__tooltip_bubble, null);
			mTooltip = new PopupWindow(bubble, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			// A touch outside the tooltip closes it.
			mTooltip.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			mTooltip.setOutsideTouchable(true);
			mTooltip.setOnDismissListener(new PopupWindow.OnDismissListener() {
				public void onDismiss() {
					mTooltip = null;
				}
			});
			bubble.findViewById(R.id.view__headeritem_body_frame).setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					setOnGroupVisible(false);
					if (mGroupListener != null) {
						mGroupListener.onClick(HeaderItemView.this);
					}
				}
			});
			bubble.findViewById(R.id.view__headeritem_button_xout).setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					setOnGroupVisible(false);
				}
			});
			mTooltip.showAsDropDown(this);
		} else if (!visible && mTooltip != null) {
			mTooltip.dismiss();
		}
	}

}
