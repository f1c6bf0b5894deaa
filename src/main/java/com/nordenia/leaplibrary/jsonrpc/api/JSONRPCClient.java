package com.nordenia.leaplibrary.jsonrpc.api;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Calls a JSON-RPC 1.1 method and returns the reply's "result" object.
 */
public interface JSONRPCClient {

	public JSONObject execute(String sessionId, String url, String method, JSONObject params)
			throws JSONRPCException, JSONException, ConnectionException, NoConnectionException,
			SessionException;
}
