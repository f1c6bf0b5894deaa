package com.nordenia.leaplibrary.jsonrpc.impl;

import android.util.Log;

import com.nordenia.leaplibrary.commons.utils.ArrayUtil;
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
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON-RPC client implementation (using AES encryption)
 * Calls JSON-RPC method using HTTP POST (returned stream of chars must be UTF-8 encoded).
 * Complies with JSON-RPC Specification 1.1, except for lack of support for
 * positional parameters
 * <p></p>
 * The given password and IV are used for encrypting JSON data
 */

class JSONRPCClientAESImpl implements JSONRPCClient {  
	
	private static final String TAG = "JSON-RPC";
    
    boolean debug;
    
    String password;
    String iv;
    
    public JSONRPCClientAESImpl(boolean debug, String password, String iv) throws Exception {
    	this.debug = debug;
    	this.password = password;
    	this.iv = iv;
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
		
		/* JSON envelope */
		HttpURLConnection connection = null;
		OutputStream os = null;
		InputStream is = null;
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
		URL realURL;
		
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

			/* send request */
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/Json");  
			connection.setRequestProperty("Connection", "keep-alive");  
			connection.setDoInput(true);
			connection.setDoOutput(true);
			
			// Write data	
			byte[] plag = ArrayUtil.toBlock16b(envelope.toString().getBytes("UTF-8"));
	    	os = connection.getOutputStream();
	    	// Write Header
	    	byte lbuf[] = new byte[16]; // Length buffer 16 bytes
	    	// EPHEADER
	    	os.write("ROENV".getBytes("US-ASCII"),0,5);
	    	// EPLENHDR (1 byte)
	    	lbuf[0] = Byte.parseByte("3");
	    	os.write(lbuf,0,1);
	    	// EPENCTYPE (3 bytes)
	    	os.write("AES".getBytes("US-ASCII"),0,3);
	    	// EPLENPAY (4 bytes)
	    	os.write(ArrayUtil.intToByteArray(plag.length,false),0,4);
	    	// Security layer	    	
	    	Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");	    	
	        SecretKeySpec key = new SecretKeySpec(encodePassword(password.getBytes()), "AES");
	        IvParameterSpec ivSpec = new IvParameterSpec(iv.getBytes());	        
	        cipher.init(Cipher.ENCRYPT_MODE, key, ivSpec);
	    	CipherOutputStream cos = null;
	    	try {
	    		cos = new CipherOutputStream(os, cipher);
	    		cos.write(plag);
	    		cos.flush();
	    	} finally {
	    		if (cos!=null) {
	    			cos.close();	    		
	    		}
	    	}
			
			if(connection.getResponseCode() == 500){
				throw new SessionException("HttpResponseCode:" + connection.getResponseCode()	+ " - HttpResponseMessage: "
						+ connection.getResponseMessage());
			}
			
			// Read response
			is = connection.getInputStream();
			int sizeROEM = readFully(is, lbuf, 0, 5); // read "ROEM' only to check if it is an encrypted response.
			int len;
			String strResponse = "";
			if(sizeROEM == 5){ // it is an encrypted response			
				readFully(is, lbuf, 0, 1); // read length of subtype
				
				len = (char)lbuf[0];
				readFully(is, lbuf, 0, len); // read subtype
				
				readFully(is, lbuf, 0, 4); // read length of payload
				len = ArrayUtil.byteArrayToInt(lbuf, false);
				
				// Security layer				
		        key = new SecretKeySpec(encodePassword(password.getBytes()), "AES");
		        ivSpec = new IvParameterSpec(iv.getBytes());
		        cipher.init(Cipher.DECRYPT_MODE, key, ivSpec);
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				byte[] pldag;
				int count = -1;
				int c;
				while ((c = is.read()) != -1) {
					if(count == 15){
						pldag = cipher.update(lbuf);
				    	baos.write(pldag, 0, 16);
				    	count = -1;
					}
					lbuf[++count] = (byte)c;
				}
				if (count >= 0) {
					pldag = cipher.update(lbuf);
			    	baos.write(pldag,0,16);
				}
				strResponse = new String(baos.toByteArray(),0,len,"UTF-8");
				baos.close();
				
				if (debug) Log.d(TAG, "URL= " + url + " RESPONSE= " + strResponse);

				jsonObj = new JSONObject(strResponse);	
				
			} else {
				jsonObj = new JSONObject();
				jsonObj.put("result", new JSONObject());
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

	private static int readFully(InputStream in, byte[] buf, int off, int len) throws IOException {
		int total = 0;
		while (total < len) {
			int n = in.read(buf, off + total, len - total);
			if (n < 0) {
				break;
			}
			total += n;
		}
		return total;
	}
	
	/**
	 * Compute AES key from the password (SHA-1 digest followed by 12 bytes of MD5 digest)
	 * @param passkey - Password to encode
	 * @return encoded password
	 * @throws Exception
	 */
    private byte[] encodePassword(byte[] passkey) throws Exception  {
        byte[] temp = new byte[32];
        MessageDigest md5;
        MessageDigest sha1;

        sha1 = MessageDigest.getInstance("SHA-1");
        sha1.update(passkey);
        byte[] digest1 = sha1.digest();

        System.arraycopy(digest1, 0, temp, 0, 20);

        md5 = MessageDigest.getInstance("MD5");
        md5.update(passkey);
        byte[] digest2 = md5.digest();
        System.arraycopy(digest2, 0, temp, 20, 12);

        return temp;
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
