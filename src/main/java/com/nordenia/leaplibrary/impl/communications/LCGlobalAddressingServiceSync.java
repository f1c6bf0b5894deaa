package com.nordenia.leaplibrary.impl.communications;

import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.log.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Calls to GlobalAddressingService, which says where the application is served.
 */
public class LCGlobalAddressingServiceSync {

	private Proxy proxy;

	public LCGlobalAddressingServiceSync(Proxy proxy) {
		this.proxy = proxy;
	}

	/**
	 * @return the region that serves this application; a successful answer also shows the server
	 *         is up
	 */
	public String getLeapCentralRegion() throws LeapException {
		try {
			JSONObject params = new JSONObject();
			params.put("applicationCode", proxy.getApplicationCode());
			return proxy.call("GlobalAddressingService.GetLeapCentralRegion", params)
					.getString("Result");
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
