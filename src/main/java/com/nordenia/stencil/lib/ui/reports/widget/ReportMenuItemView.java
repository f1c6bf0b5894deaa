package com.nordenia.stencil.lib.ui.reports.widget;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.reports.entity.ReportMenuItem;
import com.nordenia.stencil.lib.ui.reports.DocumentActivity;
import com.nordenia.stencil.lib.ui.reports.FolderActivity;

/**
 * An entry of a reports folder page, declared in the folder layout with the ReportsMenuItem
 * attributes: target "document" opens the report (Identifier, MessageType, ReportName, Kind) in
 * DocumentActivity, target "folder" opens FolderActivity; target_layout_id, when given, is the
 * layout the opened screen shows.
 */
public class ReportMenuItemView extends Button implements View.OnClickListener {

	private static final int TARGET_DOCUMENT = 0;

	private final int target;
	private final int targetLayoutId;
	private final ReportMenuItem reportMenuItem = new ReportMenuItem();

	public ReportMenuItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ReportsMenuItem);
		target = a.getInt(R.styleable.ReportsMenuItem_target, TARGET_DOCUMENT);
		targetLayoutId = a.getResourceId(R.styleable.ReportsMenuItem_target_layout_id, 0);
		reportMenuItem.identifier = a.getString(R.styleable.ReportsMenuItem_Identifier);
		reportMenuItem.messageType = a.getString(R.styleable.ReportsMenuItem_MessageType);
		reportMenuItem.reportName = a.getString(R.styleable.ReportsMenuItem_ReportName);
		reportMenuItem.kind = a.getString(R.styleable.ReportsMenuItem_Kind);
		a.recycle();
		if (getText().length() == 0) {
			setText(reportMenuItem.reportName);
		}
		setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		if (target == TARGET_DOCUMENT) {
			intent = new Intent(getContext(), DocumentActivity.class);
			intent.putExtra("MenuItem_REPORT_MENU_ITEM", reportMenuItem);
		} else {
			intent = new Intent(getContext(), FolderActivity.class);
		}
		if (targetLayoutId != 0) {
			intent.putExtra("MenuItem_LAYOUT_ID", targetLayoutId);
		}
		getContext().startActivity(intent);
	}
}
