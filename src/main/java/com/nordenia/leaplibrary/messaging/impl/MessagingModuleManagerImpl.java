/*
 * Messaging module: the library's injection call supplies a proxy, from which one shared
 * LCMessagingServiceSync is built and wrapped by the two services the getters return. Startup and
 * shutdown only report success to the delegate; queries, events and table definitions are not
 * handled.
 */
package com.nordenia.leaplibrary.messaging.impl;

import android.content.Context;

import com.nordenia.leaplibrary.api.Module;
import com.nordenia.leaplibrary.api.delegates.ModuleManagerDelegate;
import com.nordenia.leaplibrary.impl.communications.Proxy;
import com.nordenia.leaplibrary.jsonrpc.api.JSONRPCClient;
import com.nordenia.leaplibrary.log.Logger;
import com.nordenia.leaplibrary.messaging.api.MessagingModuleManager;
import com.nordenia.leaplibrary.messaging.api.MessagingService;
import com.nordenia.leaplibrary.messaging.api.UserMessageService;
import com.nordenia.leaplibrary.messaging.impl.communication.LCMessagingServiceSync;

import java.util.Hashtable;

/**
 * Module of the messaging services. Its services talk through the proxy the library manager
 * injects before startup; it keeps no tables.
 */
public class MessagingModuleManagerImpl implements MessagingModuleManager {

	/**
	 * Both services stay null until dependencyInjection runs, so the getters return null before
	 * it.
	 */
	private MessagingServiceImpl messagingService;
	private UserMessageServiceImpl userMessageService;

	@Override
	public void startup(Context context, Hashtable<String, String> params,
			JSONRPCClient jsonRPCClient, ModuleManagerDelegate delegate) {
		Logger.log(0, this, "startup()");
		try {
			// An exception from the delegate is logged instead of reaching the library manager.
			delegate.startupSuccessful(this);
		} catch (Exception e) {
			Logger.log(1, this, e.toString());
		}
	}

	@Override
	public void shutdown(ModuleManagerDelegate delegate) {
		Logger.log(0, this, "shutdown()");
		try {
			delegate.shutdownSuccessful(this);
		} catch (Exception e) {
			Logger.log(1, this, e.toString());
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public void dependencyInjection(Object object) {
		Logger.log(0, this, "dependencyInjection()");
		// Expects a Hashtable holding the proxy under "proxy"; any other object fails the cast
		// with ClassCastException, and a missing key gives a null proxy.
		Proxy proxy = (Proxy) ((Hashtable<String, Object>) object).get("proxy");
		// One sync client serves both services, so they reach the back end through the same proxy.
		LCMessagingServiceSync lcMessagingService = new LCMessagingServiceSync(proxy);
		messagingService = new MessagingServiceImpl(lcMessagingService);
		userMessageService = new UserMessageServiceImpl(lcMessagingService);
	}

	@Override
	public MessagingService getMessagingService() {
		return messagingService;
	}

	@Override
	public UserMessageService getUserMessageService() {
		return userMessageService;
	}

	@Override
	public Module getModule() {
		return this;
	}

	@Override
	public Object handleQuery(String query, Object param) {
		return null;
	}

	@Override
	public void handleEvent(String event, Object param) {
	}

	@Override
	public String[] getDBTableCreate() {
		return null;
	}

	@Override
	public String[] getDBTableUpdate() {
		return null;
	}
}
