/*
 * Sends a batch of use reports as one JSON-RPC call. Each report's toJSON goes into an array,
 * which is sent with the account and application codes as "ClickthroughService.PostUseReportList"
 * through the Proxy given at construction.
 */
package com.nordenia.leaplibrary.clickthrough.impl.communication;

import com.nordenia.leaplibrary.clickthrough.impl.communication.vo.LCUseReportVO;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.impl.communications.Proxy;
import com.nordenia.leaplibrary.log.Logger;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Calls to ClickthroughService.
 */
public class LCClickthroughServiceSync {

	private Proxy proxy;

	public LCClickthroughServiceSync(Proxy proxy) {
		this.proxy = proxy;
	}

	/**
	 * Posts a batch of use reports of one account.
	 */
	public void postUseReportList(List<LCUseReportVO> useReports, String accountCode,
			String applicationCode) throws LeapException {
		try {
			JSONArray reports = new JSONArray();
			// An empty list still sends an empty array, but a null list throws
			// NullPointerException here.
			for (LCUseReportVO useReport : useReports) {
				reports.put(useReport.toJSON());
			}
			JSONObject params = new JSONObject();
			params.put("useReports", reports);
			params.put("accountCode", accountCode);
			params.put("applicationCode", applicationCode);
			// Nothing from the call is read back.
			proxy.call("ClickthroughService.PostUseReportList", params);
		} catch (LeapException e) {
			Logger.log(1, this, e.toString());
			throw e;
		} catch (JSONException e) {
			// JSON building errors become LeapException code 0 in the LeapMobileLibrary domain, so
			// callers handle one exception type; both kinds are logged at level 1 before the
			// throw.
			LeapException leapException = new LeapException(0, "LeapMobileLibrary", e);
			Logger.log(1, this, leapException.toString());
			throw leapException;
		}
	}
}
