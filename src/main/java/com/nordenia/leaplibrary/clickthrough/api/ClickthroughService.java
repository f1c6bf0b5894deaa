package com.nordenia.leaplibrary.clickthrough.api;

import com.nordenia.leaplibrary.clickthrough.api.vo.UseReportVO;
import com.nordenia.leaplibrary.commons.error.LeapException;

public interface ClickthroughService {

	/**
	 * Queues a use report of the logged-in subscriber's current account; queued reports are sent
	 * in batches.
	 */
	public void registerUseReport(UseReportVO useReportVO) throws LeapException;
}
