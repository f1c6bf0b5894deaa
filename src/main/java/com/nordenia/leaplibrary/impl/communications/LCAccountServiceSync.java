package com.nordenia.leaplibrary.impl.communications;

import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.impl.communications.vo.LCClearanceLevelVO;
import com.nordenia.leaplibrary.log.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Calls to AccountService about the subscriber's place in an account.
 */
public class LCAccountServiceSync {

	private Proxy proxy;

	public LCAccountServiceSync(Proxy proxy) {
		this.proxy = proxy;
	}

	/**
	 * Checks that this device may go on working in the account.
	 *
	 * @return the id of a wipe command pending for this device, or "" when there is none
	 */
	public String validateSwitch(String accountCode, String applicationCode) throws LeapException {
		try {
			JSONObject params = new JSONObject();
			params.put("accountCode", accountCode);
			params.put("applicationCode", applicationCode);
			JSONObject result = call("AccountService.ValidateSwitch", params);
			return result.isNull("Result") ? "" : result.getString("Result");
		} catch (JSONException e) {
			throw failed(e);
		}
	}

	/**
	 * @return the subscriber's clearances (realm and ring) in the account
	 */
	public List<LCClearanceLevelVO> getClearances(String accountCode) throws LeapException {
		try {
			JSONObject params = new JSONObject();
			params.put("accountCode", accountCode);
			JSONArray array = call("AccountService.GetClearances", params).getJSONArray("Result");
			List<LCClearanceLevelVO> clearances = new ArrayList<LCClearanceLevelVO>();
			for (int i = 0; i < array.length(); i++) {
				LCClearanceLevelVO clearance = new LCClearanceLevelVO();
				clearance.fromJSON(array.getJSONObject(i));
				clearances.add(clearance);
			}
			return clearances;
		} catch (JSONException e) {
			throw failed(e);
		}
	}

	private JSONObject call(String method, JSONObject params) throws LeapException {
		try {
			return proxy.call(method, params);
		} catch (LeapException e) {
			Logger.log(1, this, e.toString());
			throw e;
		}
	}

	private LeapException failed(Exception e) {
		LeapException leapException = new LeapException(0, "LeapMobileLibrary", e);
		Logger.log(1, this, leapException.toString());
		return leapException;
	}
}
