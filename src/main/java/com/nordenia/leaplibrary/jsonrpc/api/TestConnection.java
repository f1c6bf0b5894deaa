/*
 * Probes a URL with a GET request and returns true once any HTTP status comes back. It returns
 * false on any exception, such as a malformed URL, a non-HTTP URL that fails the cast, or a
 * timeout.
 */
package com.nordenia.leaplibrary.jsonrpc.api;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reachability probe: true when the server at the URL answers HTTP at all.
 */
public class TestConnection {

	private static final int TIMEOUT_MS = 10000;

	public static boolean test(String url) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			connection.setRequestMethod("GET");
			// The status value is ignored, so a 404 or 500 answer still counts as reachable.
			connection.getResponseCode();
			return true;
		} catch (Exception e) {
			return false;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
