package com.nordenia.leaplibrary.jsonrpc.impl;

import com.nordenia.leaplibrary.jsonrpc.api.JSONRPCClient;

/**
 * Creates the package's JSON-RPC client for the communication hub.
 */
public class JSONRPCClientFactory {

	public static JSONRPCClient create(boolean debug) throws Exception {
		return new JSONRPCClientImpl(debug);
	}
}
