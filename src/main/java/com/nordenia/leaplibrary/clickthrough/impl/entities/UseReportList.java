/*
 * An ArrayList of stored use-report entities that converts itself into the list that
 * LCClickthroughServiceSync.postUseReportList takes.
 */
package com.nordenia.leaplibrary.clickthrough.impl.entities;

import com.nordenia.leaplibrary.clickthrough.impl.communication.vo.LCUseReportVO;

import java.util.ArrayList;
import java.util.List;

public class UseReportList extends ArrayList<UseReport> {

	private static final long serialVersionUID = 1L;

	/**
	 * The reports in their wire form, in the same order.
	 */
	public List<LCUseReportVO> toLCVO() {
		// Builds a new list on each call, and an empty list gives an empty result.
		List<LCUseReportVO> list = new ArrayList<LCUseReportVO>();
		for (UseReport useReport : this) {
			list.add(useReport.toLCVO());
		}
		return list;
	}
}
