/*
 * Wraps the registration, account-recovery and push-token JSON-RPC calls of the remote service.
 * Each method reads the client, connection URL and session id from the shared Proxy, sends one
 * call and reads its "Result". Any failure is turned by processException into a LeapException that
 * is logged and thrown. Only isEmailValid, registerSubscriber and reloadProfile retry after a
 * SessionException, by logging the proxy in with the device password and subscriber saved in the
 * "Session" preferences. Registration and profile reload store the returned device password in the
 * proxy but, unlike subscriber login, do not log it in.
 */
package com.nordenia.leaplibrary.impl.communications;

import android.content.Context;
import android.content.SharedPreferences;

import com.nordenia.leaplibrary.commons.device.DeviceInformation;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.impl.MobileLibraryFactory;
import com.nordenia.leaplibrary.impl.communications.vo.LCRegistrationResponseVO;
import com.nordenia.leaplibrary.impl.communications.vo.LCReloadProfileVO;
import com.nordenia.leaplibrary.impl.communications.vo.LCSubscriberRegistrationVO;
import com.nordenia.leaplibrary.jsonrpc.api.ConnectionException;
import com.nordenia.leaplibrary.jsonrpc.api.JSONRPCClient;
import com.nordenia.leaplibrary.jsonrpc.api.JSONRPCException;
import com.nordenia.leaplibrary.jsonrpc.api.NoConnectionException;
import com.nordenia.leaplibrary.jsonrpc.api.SessionException;
import com.nordenia.leaplibrary.log.Logger;

import org.json.JSONObject;

public class LCRegistrationServiceSync {

	/**
	 * Shared state source; reloadProfile, registerSubscriber and the retry paths write credentials
	 * back into it.
	 */
	private Proxy proxy;

	public LCRegistrationServiceSync(Proxy proxy) {
		this.proxy = proxy;
	}

	/**
	 * Builds without throwing: 330 plus a failure notification for NoConnectionException, 329 for
	 * ConnectionException, the server's code with source "LeapCentral" for JSONRPCException, and 0
	 * otherwise.
	 */
	private LeapException processException(Exception e) throws LeapException {
		LeapException leapException;
		if (e instanceof NoConnectionException) {
			ComunicationFailure.sendNotification();
			leapException = new LeapException(330, "LeapMobileLibrary", e);
		} else if (e instanceof ConnectionException) {
			leapException = new LeapException(329, "LeapMobileLibrary", e);
		} else if (e instanceof JSONRPCException) {
			int error = ((JSONRPCException) e).getErrorCode();
			leapException = new LeapException(error, "LeapCentral", e);
		} else
			leapException = new LeapException(0, "LeapMobileLibrary", e);
		return leapException;
	}

	/**
	 * Asks the server whether an email address is acceptable and returns its boolean "Result". It
	 * retries once after a re-login if the session is rejected.
	 */
	public boolean isEmailValid(String email) throws LeapException {

		// These proxy reads sit outside the try, so a runtime exception from them reaches the
		// caller unwrapped instead of as LeapException.
		JSONRPCClient jsonRpcClient = proxy.getJsonRpcClient();
		String url = proxy.makeConnectionUrl();
		JSONObject resultObject;
		String sessionID = proxy.getSessionId();

		try {
			JSONObject jsonRpcParams = new JSONObject();
			jsonRpcParams.put("email", email);

			try
			{
				resultObject = jsonRpcClient.execute(sessionID, url,
						"RegistrationService.IsEmailValid", jsonRpcParams);
			}catch(SessionException e)
			{
				SharedPreferences settings = MobileLibraryFactory.getInstance().getContext().
			        	getSharedPreferences("Session", Context.MODE_PRIVATE);
				String password = settings.getString("devicePassword", null);
				String subscriber= settings.getString("currentSubscriber", null);
				proxy.setSubscriberId(subscriber);
				proxy.setDevicePassword(password);
				proxy.login();
				sessionID = proxy.getSessionId();
				resultObject = jsonRpcClient.execute(sessionID, url,
						"RegistrationService.IsEmailValid", jsonRpcParams);
			}
			boolean valid = resultObject.getBoolean("Result");
			return valid;
		} catch (Exception e) {
			LeapException leapEx = processException(e);
			Logger.log(1, this, leapEx.toString());
			throw leapEx;
		}

	}

	/**
	 * Completes the caller's registration object with device details, application code and the
	 * connection URL as region, then sends it under "registrationRequest". It retries once after a
	 * re-login on a session error. The returned device password is kept in the proxy.
	 */
	public LCRegistrationResponseVO registerSubscriber(
			LCSubscriberRegistrationVO subscriberRegistration)
			throws LeapException {
		JSONRPCClient jsonRpcClient = proxy.getJsonRpcClient();
		String url = proxy.makeConnectionUrl();
		String sessionID = proxy.getSessionId();

		Context context = MobileLibraryFactory.getInstance().getContext();

		// The caller's object is modified in place, and any values it already held for these
		// fields are overwritten.
		subscriberRegistration.setUid(DeviceInformation.getDeviceId(context));
		subscriberRegistration.setDeviceType(DeviceInformation.getDeviceType());
		subscriberRegistration.setVendor(DeviceInformation.getVendor());
		subscriberRegistration.setModel(DeviceInformation.getModel());
		subscriberRegistration.setOs(DeviceInformation.getOS());
		subscriberRegistration.setOsVersion(DeviceInformation.getOSVersion());
		subscriberRegistration.setProvider(DeviceInformation
				.getProvider(context));
		subscriberRegistration.setApplicationCode(proxy.getApplicationCode());
		subscriberRegistration.setLeapCentralRegion(url);

		try {

			JSONObject jsonRpcParams = new JSONObject();
			jsonRpcParams.put("registrationRequest",
					subscriberRegistration.toJSON());
			JSONObject resultObject;
			try
			{
				resultObject = jsonRpcClient.execute(sessionID, url,
						"RegistrationService.RegisterSubscriber", jsonRpcParams);
			}catch(SessionException e)
			{
				SharedPreferences settings = context.getSharedPreferences(
						"Session", Context.MODE_PRIVATE);

				String devicePassword = settings.getString("devicePassword",
						null);
				String currentSubscriber = settings.getString(
						"currentSubscriber", null);
				
				
				proxy.setSubscriberId(currentSubscriber);
				proxy.setDevicePassword(devicePassword);
				proxy.login();
				sessionID = proxy.getSessionId();
				resultObject = jsonRpcClient.execute(sessionID, url,
						"RegistrationService.RegisterSubscriber", jsonRpcParams);
			}
		
			JSONObject jsonResult = resultObject.getJSONObject("Result");
			LCRegistrationResponseVO responseVO = new LCRegistrationResponseVO();
			responseVO.fromJSON(jsonResult);
			// Only the password is stored; the subscriber id is not set and the proxy is not
			// logged in here.
			proxy.setDevicePassword(responseVO.getDevicePassword());
			return responseVO;

		} catch (Exception e) {
			LeapException leapEx = processException(e);
			Logger.log(1, this, leapEx.toString());
			throw leapEx;
		}
	}

	/**
	 * Reloads a subscriber profile by email and PIN. It sends the same flat device fields and
	 * region as SubscriberLogin, but without an account code. The returned device password
	 * replaces the one in the proxy.
	 */
	public LCReloadProfileVO reloadProfile(String email, String pin)
			throws LeapException {
		JSONRPCClient jsonRpcClient = proxy.getJsonRpcClient();
		String url = proxy.makeConnectionUrl();

		Context context = MobileLibraryFactory.getInstance().getContext();
		String sessionID = proxy.getSessionId();

		// Device details are gathered before the try, so they are read even if the call later
		// fails.
		String deviceUID = DeviceInformation.getDeviceId(context);
		String applicationCode = proxy.getApplicationCode();
		String deviceType = DeviceInformation.getDeviceType();
		String deviceVendor = DeviceInformation.getVendor();
		String deviceModel = DeviceInformation.getModel();
		String deviceOS = DeviceInformation.getOS();
		String deviceOSVer = DeviceInformation.getOSVersion();
		String deviceProvider = DeviceInformation.getProvider(context);

		try {
			JSONObject jsonRpcParams = new JSONObject();
			jsonRpcParams.put("email", email);
			jsonRpcParams.put("pin", pin);
			jsonRpcParams.put("applicationCode", applicationCode);
			jsonRpcParams.put("UID", deviceUID);
			jsonRpcParams.put("deviceType", deviceType);
			jsonRpcParams.put("vendor", deviceVendor);
			jsonRpcParams.put("model", deviceModel);
			jsonRpcParams.put("os", deviceOS);
			jsonRpcParams.put("osVersion", deviceOSVer);
			jsonRpcParams.put("provider", deviceProvider);
			jsonRpcParams.put("leapCentralRegion", url);

			JSONObject resultObject;
			try
			{
				resultObject = jsonRpcClient.execute(sessionID, url,
						"RegistrationService.ReloadProfile", jsonRpcParams);
			}
			catch(SessionException e)
			{
				SharedPreferences settings = context.getSharedPreferences(
						"Session", Context.MODE_PRIVATE);

				String devicePassword = settings.getString("devicePassword",
						null);
				String currentSubscriber = settings.getString(
						"currentSubscriber", null);
				
				
				proxy.setSubscriberId(currentSubscriber);
				proxy.setDevicePassword(devicePassword);
				proxy.login();
				sessionID = proxy.getSessionId();
				resultObject = jsonRpcClient.execute(sessionID, url,
						"RegistrationService.ReloadProfile", jsonRpcParams);
			}
			JSONObject jsonResult = resultObject.getJSONObject("Result");
			LCReloadProfileVO responseVO = new LCReloadProfileVO();
			responseVO.fromJSON(jsonResult);
			proxy.setDevicePassword(responseVO.getDevicePassword());
			return responseVO;
		} catch (Exception e) {
			LeapException leapEx = processException(e);
			Logger.log(1, this, leapEx.toString());
			throw leapEx;
		}

	}

	/**
	 * Starts a password reset; the parameter keys "Email" and "SecretAnswer" are capitalised,
	 * unlike the other calls. It makes one attempt with no session retry, and the server's result
	 * is ignored.
	 */
	public void resetPassword(String email, String secretAnswer)
			throws LeapException {
		JSONRPCClient jsonRpcClient = proxy.getJsonRpcClient();
		String url = proxy.makeConnectionUrl();
		String sessionID = proxy.getSessionId();
		try {
			JSONObject jsonRpcParams = new JSONObject();
			jsonRpcParams.put("Email", email);
			jsonRpcParams.put("SecretAnswer", secretAnswer);
			jsonRpcClient.execute(sessionID, url,
					"RegistrationService.ResetPassword", jsonRpcParams);
		} catch (Exception e) {
			LeapException leapEx = processException(e);
			Logger.log(1, this, leapEx.toString());
			throw leapEx;
		}
	}

	/**
	 * Asks the server to recover the PIN for an email address. It makes a single attempt and
	 * ignores the result.
	 */
	public void recoverPin(String email) throws LeapException {
		JSONRPCClient jsonRpcClient = proxy.getJsonRpcClient();
		String url = proxy.makeConnectionUrl();
		String sessionID = proxy.getSessionId();
		try {
			JSONObject jsonRpcParams = new JSONObject();
			jsonRpcParams.put("email", email);
			jsonRpcClient.execute(sessionID, url,
					"RegistrationService.RecoverPIN", jsonRpcParams);
		} catch (Exception e) {
			LeapException leapEx = processException(e);
			Logger.log(1, this, leapEx.toString());
			throw leapEx;
		}
	}

	/**
	 * Reports whether the server sees this device's UID as already in use. The initial false is
	 * never returned on failure, because the catch always throws.
	 */
	public boolean isDeviceInUse() throws LeapException {
		JSONRPCClient jsonRpcClient = proxy.getJsonRpcClient();
		String url = proxy.makeConnectionUrl();
		String sessionID = proxy.getSessionId();
		boolean isUsed = false;

		Context context = MobileLibraryFactory.getInstance().getContext();
		String UID = DeviceInformation.getDeviceId(context);
		try {
			JSONObject jsonRpcParams = new JSONObject();
			jsonRpcParams.put("UID", UID);
			JSONObject resultObject = jsonRpcClient.execute(sessionID, url,
					"RegistrationService.IsDeviceInUse", jsonRpcParams);
			isUsed = resultObject.getBoolean("Result");
			return isUsed;
		} catch (Exception e) {
			LeapException leapEx = processException(e);
			Logger.log(1, this, leapEx.toString());
			throw leapEx;
		}

	}

	/**
	 * Fetches the terms URL for a language and returns "Result" as a string. getString throws
	 * JSONException if the key is missing, which becomes a code-0 LeapException.
	 */
	public String getTermsURL(String requestedLanguage) throws LeapException {
		JSONRPCClient jsonRpcClient = proxy.getJsonRpcClient();
		String url = proxy.makeConnectionUrl();
		String sessionID = proxy.getSessionId();
		try {
			JSONObject jsonRpcParams = new JSONObject();
			jsonRpcParams.put("requestedLanguage", requestedLanguage);
			JSONObject resultObject = jsonRpcClient.execute(sessionID, url,
					"RegistrationService.GetTermsURL", jsonRpcParams);
			String termsURL = resultObject.getString("Result");
			return termsURL;
		} catch (Exception e) {
			LeapException leapEx = processException(e);
			Logger.log(1, this, leapEx.toString());
			throw leapEx;
		}
	}

	/**
	 * Sends an empty parameter object and returns the "Result" string. It makes one attempt with
	 * no session retry.
	 */
	public String getBaseURL() throws LeapException {
		JSONRPCClient jsonRpcClient = proxy.getJsonRpcClient();
		String url = proxy.makeConnectionUrl();
		String sessionID = proxy.getSessionId();
		try {
			JSONObject jsonRpcParams = new JSONObject();
			JSONObject resultObject = jsonRpcClient.execute(sessionID, url,
					"RegistrationService.GetBaseURL", jsonRpcParams);
			String termsURL = resultObject.getString("Result");
			return termsURL;
		} catch (Exception e) {
			LeapException leapEx = processException(e);
			Logger.log(1, this, leapEx.toString());
			throw leapEx;
		}
	}

	/**
	 * Registers a push token for the proxy's application code under the current session. It makes
	 * a single attempt, and a rejected session surfaces as a LeapException.
	 */
	public void registerPushToken(String token) throws LeapException {
		JSONRPCClient jsonRpcClient = proxy.getJsonRpcClient();
		String url = proxy.makeConnectionUrl();
		String sessionID = proxy.getSessionId();
		String applicationCode = proxy.getApplicationCode();
		 
		try {
			JSONObject jsonRpcParams = new JSONObject();
			jsonRpcParams.put("applicationCode", applicationCode);
			jsonRpcParams.put("pushToken", token);
			
			jsonRpcClient.execute(sessionID, url,
					"PushRegistrationService.RegisterToken", jsonRpcParams);
		} catch (Exception e) {
			LeapException leapEx = processException(e);
			Logger.log(1, this, leapEx.toString());
			throw leapEx;
		}
	}

}
