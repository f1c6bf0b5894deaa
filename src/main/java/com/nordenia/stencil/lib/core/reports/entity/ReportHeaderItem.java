package com.nordenia.stencil.lib.core.reports.entity;

/**
 * Column of a report: its index in the rows, its type (3 is a date) and the gravity of its cells.
 */
public class ReportHeaderItem {
	public int index;
	public int columnType;
	public int contentGravity;
}
