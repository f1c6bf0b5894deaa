/*
 * Sends the version check to UtilityService over the shared Proxy and turns the reply's "Result"
 * object into an LCCheckVersionVO.
 */
package com.nordenia.leaplibrary.impl.communications;

import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.impl.communications.vo.LCCheckVersionVO;
import com.nordenia.leaplibrary.log.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Calls to UtilityService.
 */
public class LCUtilityServiceSync {

	private Proxy proxy;

	public LCUtilityServiceSync(Proxy proxy) {
		this.proxy = proxy;
	}

	/**
	 * Compares the application's version with the ones the server offers for the account.
	 */
	public LCCheckVersionVO checkVersion(String accountCode, String applicationCode,
			String deviceType, String model, int version) throws LeapException {
		try {
			JSONObject params = new JSONObject();
			params.put("accountCode", accountCode);
			params.put("applicationCode", applicationCode);
			params.put("deviceType", deviceType);
			params.put("model", model);
			// The version goes as a JSON number, while the other four values are put as the
			// strings passed in.
			params.put("version", version);
			JSONObject result = proxy.call("UtilityService.CheckVersion", params);
			LCCheckVersionVO checkVersion = new LCCheckVersionVO();
			checkVersion.fromJSON(result.getJSONObject("Result"));
			return checkVersion;
		} catch (LeapException e) {
			Logger.log(1, this, e.toString());
			throw e;
		} catch (JSONException e) {
			LeapException leapException = new LeapException(0, "LeapMobileLibrary", e);
			Logger.log(1, this, leapException.toString());
			throw leapException;
		}
	}
}
