/*
 * Wraps the login-related JSON-RPC calls of the remote service, each built from state held by the
 * shared Proxy: client, connection URL, session id, subscriber id, device password and application
 * code. Most calls follow one pattern: execute with the current session id, and on
 * SessionException reload the device password and current subscriber from the "Session" shared
 * preferences, log the proxy in again and retry once with the new session id. The subscriber login
 * methods first log out any existing session, then send credentials and device details, store the
 * returned password and subscriber id in the proxy and log it in again. Methods declaring
 * LeapException route every failure through processException, log it and rethrow.
 */
package com.nordenia.leaplibrary.impl.communications;

import android.content.Context;
import android.content.SharedPreferences;

import com.nordenia.leaplibrary.commons.device.DeviceInformation;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.impl.MobileLibraryFactory;
import com.nordenia.leaplibrary.impl.communications.vo.LCDeviceVO;
import com.nordenia.leaplibrary.impl.communications.vo.LCLoginRequestVO;
import com.nordenia.leaplibrary.impl.communications.vo.LCLoginResponseVO;
import com.nordenia.leaplibrary.impl.communications.vo.LCSubscriberLoginResponseVO;
import com.nordenia.leaplibrary.impl.dao.DataAccessException;
import com.nordenia.leaplibrary.jsonrpc.api.ConnectionException;
import com.nordenia.leaplibrary.jsonrpc.api.JSONRPCClient;
import com.nordenia.leaplibrary.jsonrpc.api.JSONRPCException;
import com.nordenia.leaplibrary.jsonrpc.api.NoConnectionException;
import com.nordenia.leaplibrary.jsonrpc.api.SessionException;
import com.nordenia.leaplibrary.log.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class LCLoginServiceSync {

	/**
	 * Shared with the rest of the library; methods here both read it and change its session id and
	 * credentials, so its state carries over between calls.
	 */
	private Proxy proxy;

	public LCLoginServiceSync(Proxy proxy) {
		this.proxy = proxy;
	}
	
	/**
	 * Builds, but does not throw, the LeapException, so callers can log it before throwing.
	 * NoConnectionException also sends a communication-failure notification and maps to code 330
	 * with source "LeapMobileLibrary". ConnectionException maps to 329. JSONRPCException keeps the
	 * server's own error code with source "LeapCentral". Any other exception gets code 0.
	 */
	private LeapException processException(Exception e) throws LeapException
	{
		LeapException leapException;
		if(e instanceof NoConnectionException)
		{
			ComunicationFailure.sendNotification();
			leapException = new LeapException (330, "LeapMobileLibrary", e);
		}
		else
		if(e instanceof ConnectionException)
		{
			leapException = new LeapException (329, "LeapMobileLibrary", e);
		}
		else
		if(e instanceof JSONRPCException)
		{
			int error = ((JSONRPCException) e).getErrorCode();
			leapException = new LeapException (error, "LeapCentral", e);
		}else
			leapException = new LeapException (0, "LeapMobileLibrary", e);
		return leapException;
	}

	/**
	 * Performs the device login with the proxy's subscriber id, device password and application
	 * code plus this device's UID, and returns the parsed "Result" object. Unlike the other calls
	 * here it has no session retry, and all exceptions reach the caller unwrapped rather than as
	 * LeapException.
	 */
	public LCLoginResponseVO login() throws JSONException,
			JSONRPCException, ConnectionException, NoConnectionException, SessionException
	{
			JSONRPCClient jsonRpcClient = proxy.getJsonRpcClient();
			String url = proxy.makeConnectionUrl();
			String sessionID = proxy.getSessionId();

			Context context = MobileLibraryFactory.getInstance().getContext();
			String deviceUID = DeviceInformation.getDeviceId(context);
			String subscriberId = proxy.getSubscriberId();
			String devicePassword = proxy.getDevicePassword();
			String applicationCode = proxy.getApplicationCode();

			JSONObject jsonrpccParams = new JSONObject();
			jsonrpccParams.put("deviceUID", deviceUID);
			jsonrpccParams.put("subscriberId", subscriberId);
			jsonrpccParams.put("devicePassword", devicePassword);	
			jsonrpccParams.put("applicationCode", applicationCode);
			
			JSONObject resultObject = jsonRpcClient.execute(sessionID, url, "LoginService.DeviceLogin", jsonrpccParams);
			// getJSONObject throws JSONException if "Result" is missing or is not an object.
			JSONObject jsonResult = resultObject.getJSONObject("Result");
			LCLoginResponseVO responseVO = new LCLoginResponseVO();
			responseVO.fromJSON(jsonResult);
			//isLoggingEnabled
			Logger.setLogEnable(responseVO.isIsloggingEnabled());
			return responseVO;
	}
	
	/**
	 * Sends LoginService.Logout for the current session. If the session is rejected, it logs in
	 * again with the stored credentials and repeats the logout once. Exceptions from the retry
	 * propagate unwrapped.
	 */
	public void logout() throws JSONException,
			JSONRPCException, ConnectionException, NoConnectionException, SessionException, DataAccessException {
			JSONRPCClient jsonRpcClient = proxy.getJsonRpcClient();
			String url = proxy.makeConnectionUrl();
			String sessionID = proxy.getSessionId();

			JSONObject jsonrpccParams = new JSONObject();
			jsonrpccParams.put("sessionId", sessionID);
			try{
			jsonRpcClient.execute(sessionID, url, "LoginService.Logout", jsonrpccParams);}catch(SessionException e){
				
				SharedPreferences settings = MobileLibraryFactory.getInstance().getContext().
			        	getSharedPreferences("Session", Context.MODE_PRIVATE);
				// Either value is null if it was never saved, and that null is then set on the
				// proxy before login.
				String password = settings.getString("devicePassword", null);
				String subscriber = settings.getString("currentSubscriber", null);
				proxy.setSubscriberId(subscriber);
				proxy.setDevicePassword(password);
				proxy.login();
				sessionID = proxy.getSessionId();
				// The session id travels in the parameters as well as in the call, so it must be
				// replaced here too. Otherwise the retry would ask the server to close the
				// rejected session.
				jsonrpccParams.put("sessionId", sessionID);
				jsonRpcClient.execute(sessionID, url, "LoginService.Logout", jsonrpccParams);
				
			}
        	
	}
	
	/**
	 * Acknowledges a new password for the application code, with the same single re-login retry on
	 * SessionException. The parameters hold no session id, so they are reused unchanged for the
	 * retry.
	 */
	public void ackNewPassword() throws JSONException,
			JSONRPCException, ConnectionException, NoConnectionException, SessionException, DataAccessException {
			JSONRPCClient jsonRpcClient = proxy.getJsonRpcClient();
			String url = proxy.makeConnectionUrl();
			String sessionID = proxy.getSessionId();
			String applicationCode = proxy.getApplicationCode();

			JSONObject jsonrpccParams = new JSONObject();
			jsonrpccParams.put("applicationCode", applicationCode);
			try{
			jsonRpcClient.execute(sessionID, url, "LoginService.AckNewPassword", jsonrpccParams);}catch(SessionException e){
				
				SharedPreferences settings = MobileLibraryFactory.getInstance().getContext().
			        	getSharedPreferences("Session", Context.MODE_PRIVATE);
				String password = settings.getString("devicePassword", null);
				String subscriber = settings.getString("currentSubscriber", null);
				proxy.setSubscriberId(subscriber);
				proxy.setDevicePassword(password);
				proxy.login();
				sessionID = proxy.getSessionId();
				jsonRpcClient.execute(sessionID, url, "LoginService.AckNewPassword", jsonrpccParams);
				
			}
        
	}
	
	/**
	 * Logs a subscriber in by email, PIN and account code. It gathers device details, closes any
	 * open session, sends LoginService.SubscriberLogin with flat parameters and retries once after
	 * a re-login on SessionException. It then stores the returned password and subscriber id in
	 * the proxy and logs the proxy in, so later calls run under the subscriber's identity. Any
	 * failure is mapped, logged at level 1 and thrown as LeapException.
	 */
	public LCSubscriberLoginResponseVO subsrciberLogin(String email, String pin, String accountCode)
			throws LeapException {
		try {
			JSONRPCClient jsonRpcClient = proxy.getJsonRpcClient();
			String url = proxy.makeConnectionUrl();
			String sessionID = proxy.getSessionId();

			Context context = MobileLibraryFactory.getInstance().getContext();
			String deviceUID = DeviceInformation.getDeviceId(context);
			String applicationCode = proxy.getApplicationCode();
			String deviceType = DeviceInformation.getDeviceType();
			String deviceVendor = DeviceInformation.getVendor();
			String deviceModel = DeviceInformation.getModel();
			String deviceOS = DeviceInformation.getOS();
			String deviceOSVer = DeviceInformation.getOSVersion();
			String deviceProvider = DeviceInformation.getProvider(context);

			//logout first
			if (sessionID != null && sessionID.length() > 0) {
				logout();
				sessionID = null;
				proxy.setSessionId(sessionID);
			}
			JSONObject jsonRpcParams = new JSONObject();
			jsonRpcParams.put("email", email);
			jsonRpcParams.put("pin", pin);
			jsonRpcParams.put("accountCode", accountCode);
			jsonRpcParams.put("applicationCode", applicationCode);
			jsonRpcParams.put("UID", deviceUID);
			jsonRpcParams.put("deviceType", deviceType);
			jsonRpcParams.put("vendor", deviceVendor);
			jsonRpcParams.put("model", deviceModel);
			jsonRpcParams.put("os", deviceOS);
			jsonRpcParams.put("osVersion", deviceOSVer);
			jsonRpcParams.put("provider", deviceProvider);
			// The connection URL itself is sent as the region value.
			jsonRpcParams.put("leapCentralRegion", url);
			JSONObject resultObject;
			try
			{
				// After the logout above, sessionID is null here if a session existed. If the
				// server still answers with SessionException, the catch logs back in with the
				// device credentials saved in preferences.
				resultObject = jsonRpcClient.execute(sessionID, url, "LoginService.SubscriberLogin", jsonRpcParams);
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
						"LoginService.SubscriberLogin", jsonRpcParams);
			}
			
			
			JSONObject jsonResult = resultObject.getJSONObject("Result");
			LCSubscriberLoginResponseVO responseVO = new LCSubscriberLoginResponseVO();
			responseVO.fromJSON(jsonResult);
			// The following proxy.login() uses these new credentials, replacing the stored device
			// identity that the catch block may have restored.
			proxy.setDevicePassword(responseVO.getDevicePassword());
			proxy.setSubscriberId(responseVO.getSubscriberId());
			proxy.login();
			return responseVO;
		} catch (Exception e) {
			LeapException leapEx = processException(e);
			Logger.log(1, this, leapEx.toString());
			throw leapEx;
		}
	}
	
	/**
	 * Follows the same flow as subsrciberLogin but sends a nested request to SubscriberLoginV2.
	 * Login fields go under "LoginInfo", device fields under "DeviceInfo", and "LFDKVersion" is
	 * fixed at "3.5". Unlike the first version, the connection URL is not sent as a region.
	 */
	public LCSubscriberLoginResponseVO subsrciberLoginV2(String email, String pin, String accountCode)
	throws LeapException {
		try {
			JSONRPCClient jsonRpcClient = proxy.getJsonRpcClient();
			String url = proxy.makeConnectionUrl();
			String sessionID = proxy.getSessionId();

			Context context = MobileLibraryFactory.getInstance().getContext();
			String deviceUID = DeviceInformation.getDeviceId(context);
			String applicationCode = proxy.getApplicationCode();
			String deviceType = DeviceInformation.getDeviceType();
			String deviceVendor = DeviceInformation.getVendor();
			String deviceModel = DeviceInformation.getModel();
			String deviceOS = DeviceInformation.getOS();
			String deviceOSVer = DeviceInformation.getOSVersion();
			String deviceProvider = DeviceInformation.getProvider(context);
			//logout first
			if (sessionID != null && sessionID.length() > 0) {
				logout();
				sessionID = null;
				proxy.setSessionId(sessionID);
			}
		
			LCLoginRequestVO loginRequestVO = new LCLoginRequestVO();
			loginRequestVO.setAccountCode(accountCode);
			loginRequestVO.setApplicationCode(applicationCode);
			loginRequestVO.setEmail(email);
			loginRequestVO.setPin(pin);
			
			LCDeviceVO dvcVO = new LCDeviceVO();
			dvcVO.setDeviceType(deviceType);
			dvcVO.setModel(deviceModel);
			dvcVO.setOS(deviceOS);
			dvcVO.setOSVersion(deviceOSVer);
			dvcVO.setProvider(deviceProvider);
			dvcVO.setUID(deviceUID);
			dvcVO.setVendor(deviceVendor);
			
			
			JSONObject jsonRpcParams = new JSONObject();
			jsonRpcParams.put("LoginInfo", loginRequestVO.toJSON());
			jsonRpcParams.put("DeviceInfo", dvcVO.toJSON());
			jsonRpcParams.put("LFDKVersion", "3.5");
			
			JSONObject resultObject;
			try
			{
				resultObject = jsonRpcClient.execute(sessionID, url, "LoginService.SubscriberLoginV2", jsonRpcParams);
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
						"LoginService.SubscriberLoginV2", jsonRpcParams);
			}
			
			
			JSONObject jsonResult = resultObject.getJSONObject("Result");
			LCSubscriberLoginResponseVO responseVO = new LCSubscriberLoginResponseVO();
			responseVO.fromJSON(jsonResult);
			proxy.setDevicePassword(responseVO.getDevicePassword());
			proxy.setSubscriberId(responseVO.getSubscriberId());
			proxy.login();
			return responseVO;
		} catch (Exception e) {
			LeapException leapEx = processException(e);
			Logger.log(1, this, leapEx.toString());
			throw leapEx;
		}
	}

	/**
	 * Asks the server whether an activation code is valid for an account and returns the boolean
	 * "Result". It retries once after a re-login on a session error. getBoolean also accepts the
	 * strings "true" and "false" and throws JSONException for anything else, which surfaces as a
	 * code-0 LeapException.
	 */
	public boolean validateActivationCode(String activationCode, String accountCode) throws LeapException {

		try {
			JSONRPCClient jsonRpcClient = proxy.getJsonRpcClient();
			String url = proxy.makeConnectionUrl();
			String sessionID = proxy.getSessionId();

			JSONObject jsonrpccParams = new JSONObject();
			jsonrpccParams.put("activationCode", activationCode);
			jsonrpccParams.put("accountCode", accountCode);
			JSONObject resultObject;
			try
			{
			resultObject = jsonRpcClient.execute(sessionID, url,
					"LoginService.ValidateActivationCode", jsonrpccParams);
			}
			catch(SessionException e)
			{
				
				SharedPreferences settings = MobileLibraryFactory.getInstance().getContext().
			        	getSharedPreferences("Session", Context.MODE_PRIVATE);
				String password = settings.getString("devicePassword", null);
				String subscriber = settings.getString("currentSubscriber", null);
				proxy.setSubscriberId(subscriber);
				proxy.setDevicePassword(password);
				proxy.login();
				sessionID = proxy.getSessionId();
				resultObject = jsonRpcClient.execute(sessionID, url, "LoginService.ValidateActivationCode", jsonrpccParams);
			}
			boolean valid = resultObject.getBoolean("Result");
			return valid;
		} catch (Exception e) {
			LeapException leapEx = processException(e);
			Logger.log(1, this, leapEx.toString());
			throw leapEx;
		}
	}

}
