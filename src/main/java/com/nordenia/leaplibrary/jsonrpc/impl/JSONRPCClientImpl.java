package com.nordenia.leaplibrary.jsonrpc.impl;

import android.util.Log;

import com.nordenia.leaplibrary.jsonrpc.api.ConnectionException;
import com.nordenia.leaplibrary.jsonrpc.api.JSONRPCClient;
import com.nordenia.leaplibrary.jsonrpc.api.JSONRPCException;
import com.nordenia.leaplibrary.jsonrpc.api.NoConnectionException;
import com.nordenia.leaplibrary.jsonrpc.api.SessionException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON-RPC client implementation 
 * Calls JSON-RPC method using HTTP POST (returned stream of chars must be UTF-8 encoded).
 * Complies with JSON-RPC Specification 1.1, except for lack of support for
 * positional parameters
 */
class JSONRPCClientImpl implements JSONRPCClient {
	
	private static final String TAG = "JSON-RPC";
    
    boolean debug;
        
    public JSONRPCClientImpl(boolean debug) throws Exception {
    	this.debug = debug;
    }
    
	/**
	 * Calls JSON-RPC method
	 * @param sessionId   - Session Id (returned from server when creating session)
	 * @param url         - JSON-RPC Connector entry point                          
	 * @param method 			- Name of the procedure, use dot notation to specify hierarchy
	 * @param params 			- Java JSONObject containing parameters
	 */
	@Override
	public JSONObject execute(String sessionId, String url, String method, JSONObject params) throws JSONRPCException, JSONException, ConnectionException, NoConnectionException, SessionException {	
		
		HttpURLConnection connection = null;
		OutputStream os = null;
		InputStream is = null;
		URL realURL;
		
		/* JSON envelope */
		JSONObject envelope = new JSONObject();
		if (sessionId == null) {
			envelope.put("id", JSONObject.NULL);				
		} else {
			envelope.put("id", "{" + sessionId + "}");
		}
		envelope.put("version", "1.1");
		envelope.put("method", method);
		envelope.put("params", params);

		JSONObject jsonObj = null;		
	
		try {
			if (debug) Log.d(TAG, "URL= " + url + " REQUEST= " + envelope.toString());
			
			try { 
				realURL = new URL(url);
				connection = (HttpURLConnection) realURL.openConnection();
				connection.setConnectTimeout(60000);
				connection.setReadTimeout(60000); 
			} catch (Exception e2) {
				throw new NoConnectionException(e2);
			}

			/* Send JSON-RPC request in HTTP envelope */
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/Json");  
			connection.setRequestProperty("Connection", "keep-alive");  
			connection.setDoOutput(true);
			
	    	byte[] plag = envelope.toString().getBytes("UTF-8");
	    	os = connection.getOutputStream();
	    	os.write(plag);
			os.flush();
			
			if(connection.getResponseCode() == 500){
				throw new SessionException("HttpResponseCode:" + connection.getResponseCode()	+ " - HttpResponseMessage: "
						+ connection.getResponseMessage());
			}
			
			if(connection.getResponseCode() == 408){
				throw new NoConnectionException("HttpResponseCode:" + connection.getResponseCode()	+ " - HttpResponseMessage: "
						+ connection.getResponseMessage());
			}
			
			/* Parse JSON response */       
			is = connection.getInputStream();
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			int c;
			while ((c = is.read()) != -1) {
				baos.write(c);
			}
			byte[] pldag = baos.toByteArray();
			String strResponse = new String(pldag,0,pldag.length,"UTF-8");

			if (debug) Log.d(TAG, "URL= " + url + " RESPONSE= " + strResponse);
			
			baos.close();
			
			if (strResponse.length() == 0) {
				jsonObj = new JSONObject();
				jsonObj.put("result", new JSONObject());
			} else if (!strResponse.startsWith("{")) {
				throw new JSONRPCException("JSON-RPC response invalid");
			} else {
				jsonObj = new JSONObject(strResponse);					
			}	
		} catch (SessionException ex) {
			throw ex;
		} catch (NoConnectionException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new ConnectionException(ex);
		} finally {	    				
			try {
				if (is != null) {
					is.close();
				}
				if (os != null) {
					os.close();
				}
				if (connection != null) {
					connection.disconnect();
				}				
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
    	
		if (jsonObj.has("error")) { 
			// JSON-RPC exception (application level) ...
			String errorMessage = jsonObj.getJSONObject("error").getString("message");
			int errorCode = getErrorCode(errorMessage);
			throw new JSONRPCException(errorCode, errorMessage);			
		}
    	
		return jsonObj.getJSONObject("result");		
	}
	
	/**
	 * Extract error code from the error message (text between the first two commas)
	 * @param errorMessage
	 * @return error code, or 0 if none can be parsed
	 */
	private int getErrorCode (String errorMessage) {
		int idx0 = errorMessage.indexOf(",");
		int idx1 = errorMessage.indexOf(",", idx0 + 1);
		int errorCode = 0;
		try {
			errorCode = Integer.parseInt(errorMessage.substring(idx0 + 1, idx1).trim().replace(' ', '0'));
		} catch (Exception t) {}
		return errorCode;
	}

}
