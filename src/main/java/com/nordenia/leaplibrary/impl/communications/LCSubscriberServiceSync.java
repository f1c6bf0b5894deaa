/*
 * Wraps five SubscriberService methods over the shared Proxy. Each builds a JSON params object and
 * goes through call; where a value is expected, it reads that value from the reply's "Result" key
 * into a value object. Server and connection failures arrive as LeapException and are logged, then
 * rethrown unchanged. JSON errors become code 0 in domain "LeapMobileLibrary".
 */
package com.nordenia.leaplibrary.impl.communications;

import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.impl.communications.vo.LCLinkedAccountProfileVO;
import com.nordenia.leaplibrary.impl.communications.vo.LCProfileVO;
import com.nordenia.leaplibrary.log.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Calls to SubscriberService for the logged-in subscriber's profile and wipe commands.
 */
public class LCSubscriberServiceSync {

	private Proxy proxy;

	public LCSubscriberServiceSync(Proxy proxy) {
		this.proxy = proxy;
	}

	public LCProfileVO getProfile() throws LeapException {
		// call sits outside the try because it throws only LeapException; the try covers reading
		// the reply.
		JSONObject result = call("SubscriberService.GetProfile", new JSONObject());
		try {
			LCProfileVO profile = new LCProfileVO();
			profile.fromJSON(result.getJSONObject("Result"));
			return profile;
		} catch (JSONException e) {
			throw failed(e);
		}
	}

	public void updateProfile(LCProfileVO profile) throws LeapException {
		try {
			JSONObject params = new JSONObject();
			params.put("profile", profile.toJSON());
			// The reply is ignored: success means call returned without throwing.
			call("SubscriberService.UpdateProfile", params);
		} catch (JSONException e) {
			throw failed(e);
		}
	}

	public LCLinkedAccountProfileVO getLinkedAccountProfile(String accountCode) throws LeapException {
		try {
			JSONObject params = new JSONObject();
			params.put("accountCode", accountCode);
			JSONObject result = call("SubscriberService.GetLinkedAccountProfile", params);
			LCLinkedAccountProfileVO profile = new LCLinkedAccountProfileVO();
			profile.fromJSON(result.getJSONObject("Result"));
			return profile;
		} catch (JSONException e) {
			throw failed(e);
		}
	}

	public void updateLinkedAccountProfile(LCLinkedAccountProfileVO profile, String accountCode)
			throws LeapException {
		try {
			JSONObject params = new JSONObject();
			params.put("profile", profile.toJSON());
			params.put("accountCode", accountCode);
			call("SubscriberService.UpdateLinkedAccountProfile", params);
		} catch (JSONException e) {
			throw failed(e);
		}
	}

	/**
	 * Tells the server that the wipe command was carried out on this device.
	 */
	public void wipeCommandACK(String commandId) throws LeapException {
		try {
			JSONObject params = new JSONObject();
			params.put("commandId", commandId);
			// Nothing is read from the reply; the acknowledgement is the call itself.
			call("SubscriberService.WipeCommandACK", params);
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

	/**
	 * Returns rather than throws, so callers write throw failed(e) and the compiler sees the
	 * branch end there.
	 */
	private LeapException failed(Exception e) {
		LeapException leapException = new LeapException(0, "LeapMobileLibrary", e);
		Logger.log(1, this, leapException.toString());
		return leapException;
	}
}
