package com.nordenia.leaplibrary.impl.communications;

import android.content.Context;
import android.content.SharedPreferences;

import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.impl.MobileLibraryFactory;
import com.nordenia.leaplibrary.impl.communications.vo.LCLoginResponseVO;
import com.nordenia.leaplibrary.impl.dao.DataAccessException;
import com.nordenia.leaplibrary.jsonrpc.api.ConnectionException;
import com.nordenia.leaplibrary.jsonrpc.api.JSONRPCClient;
import com.nordenia.leaplibrary.jsonrpc.api.JSONRPCException;
import com.nordenia.leaplibrary.jsonrpc.api.NoConnectionException;
import com.nordenia.leaplibrary.jsonrpc.api.SessionException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The connection to the server that every remote service shares: the JSON-RPC client, the
 * endpoint, and the device's session with the subscriber and device password it was opened with.
 */
public class Proxy {

	private JSONRPCClient jsonRpcClient;
	private String applicationCode;
	private String urlLeapCentral;
	private String sessionId;
	private String subscriberId;
	private String devicePassword;

	Proxy(JSONRPCClient jsonRpcClient, String applicationCode, String urlLeapCentral) {
		this.jsonRpcClient = jsonRpcClient;
		this.applicationCode = applicationCode;
		this.urlLeapCentral = urlLeapCentral;
	}

	public JSONRPCClient getJsonRpcClient() {
		return jsonRpcClient;
	}

	public String makeConnectionUrl() {
		return urlLeapCentral;
	}

	public String getApplicationCode() {
		return applicationCode;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public String getSubscriberId() {
		return subscriberId;
	}

	public void setSubscriberId(String subscriberId) {
		this.subscriberId = subscriberId;
	}

	public String getDevicePassword() {
		return devicePassword;
	}

	public void setDevicePassword(String devicePassword) {
		this.devicePassword = devicePassword;
	}

	/**
	 * Opens a device session for the subscriber and device password held here. The server hands
	 * out the device's next password with the session; it is kept here and in the "Session"
	 * preferences (where a later re-login reads it) and then acknowledged.
	 */
	public void login() throws JSONException, JSONRPCException, ConnectionException,
			NoConnectionException, SessionException, DataAccessException {
		LCLoginServiceSync loginService = new LCLoginServiceSync(this);
		LCLoginResponseVO response = loginService.login();
		sessionId = response.getSessionId();
		String newPassword = response.getNewDevicePasswod();
		if (newPassword != null && newPassword.length() != 0) {
			devicePassword = newPassword;
			SharedPreferences settings = MobileLibraryFactory.getInstance().getContext()
					.getSharedPreferences("Session", Context.MODE_PRIVATE);
			settings.edit().putString("devicePassword", newPassword).commit();
			loginService.ackNewPassword();
		}
	}

	/**
	 * Calls a method under the current session. When the server no longer knows the session, the
	 * device logs in again once with the credentials saved in the "Session" preferences and the
	 * call is repeated. Failures come out as LeapException, mapped as the other remote services do
	 * (330 no connection, 329 failed exchange, the server's code in domain "LeapCentral", else 0).
	 *
	 * @return the reply's "result" object, whose "Result" holds the value
	 */
	public JSONObject call(String method, JSONObject params) throws LeapException {
		try {
			try {
				return jsonRpcClient.execute(sessionId, urlLeapCentral, method, params);
			} catch (SessionException e) {
				SharedPreferences settings = MobileLibraryFactory.getInstance().getContext()
						.getSharedPreferences("Session", Context.MODE_PRIVATE);
				setSubscriberId(settings.getString("currentSubscriber", null));
				setDevicePassword(settings.getString("devicePassword", null));
				login();
				return jsonRpcClient.execute(sessionId, urlLeapCentral, method, params);
			}
		} catch (NoConnectionException e) {
			ComunicationFailure.sendNotification();
			throw new LeapException(330, "LeapMobileLibrary", e);
		} catch (ConnectionException e) {
			throw new LeapException(329, "LeapMobileLibrary", e);
		} catch (JSONRPCException e) {
			throw new LeapException(e.getErrorCode(), "LeapCentral", e);
		} catch (Exception e) {
			throw new LeapException(0, "LeapMobileLibrary", e);
		}
	}
}
