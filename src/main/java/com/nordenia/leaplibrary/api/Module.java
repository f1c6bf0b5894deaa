package com.nordenia.leaplibrary.api;

import android.content.Context;

import com.nordenia.leaplibrary.api.delegates.ModuleManagerDelegate;
import com.nordenia.leaplibrary.jsonrpc.api.JSONRPCClient;

import java.util.Hashtable;

/**
 * A part of the library that the manager starts, stops, asks and tells about events.
 */
public interface Module {

	public void startup(Context context, Hashtable<String, String> params,
			JSONRPCClient jsonRPCClient, ModuleManagerDelegate moduleManagerDelegate);

	public void shutdown(ModuleManagerDelegate moduleManagerDelegate);

	/**
	 * @return the module's answer, or null when it does not handle the query
	 */
	public Object handleQuery(String query, Object param);

	public void handleEvent(String event, Object param);

	/**
	 * Receives shared objects before startup, e.g. a Hashtable holding the Proxy under "proxy".
	 */
	public void dependencyInjection(Object object);

	/**
	 * @return the module that is registered for this one (itself, or the module it hands on to)
	 */
	public Module getModule();

	public String[] getDBTableCreate();

	public String[] getDBTableUpdate();
}
