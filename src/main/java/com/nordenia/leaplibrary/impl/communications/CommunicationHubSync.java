/*
 * Builds one Proxy and six remote-service wrappers around it and publishes them through a static
 * instance. Every wrapper shares the proxy, so a session that one call's re-login reopens is used
 * by all of them. create must run before getInstance, which returns null until then.
 */
package com.nordenia.leaplibrary.impl.communications;

import com.nordenia.leaplibrary.jsonrpc.api.JSONRPCClient;
import com.nordenia.leaplibrary.jsonrpc.impl.JSONRPCClientFactory;

/**
 * Holds the proxy and the remote services that share it. Created at library startup.
 */
public class CommunicationHubSync {

	/**
	 * Replaced on each create; getInstance reads it without locking.
	 */
	private static CommunicationHubSync instance;

	private Proxy proxy;
	private LCLoginServiceSync loginService;
	private LCRegistrationServiceSync registrationService;
	private LCSubscriberServiceSync subscriberService;
	private LCAccountServiceSync accountService;
	private LCGlobalAddressingServiceSync globalAddressingService;
	private LCUtilityServiceSync utilityService;

	private CommunicationHubSync(Proxy proxy) {
		this.proxy = proxy;
		loginService = new LCLoginServiceSync(proxy);
		registrationService = new LCRegistrationServiceSync(proxy);
		subscriberService = new LCSubscriberServiceSync(proxy);
		accountService = new LCAccountServiceSync(proxy);
		globalAddressingService = new LCGlobalAddressingServiceSync(proxy);
		utilityService = new LCUtilityServiceSync(proxy);
	}

	/**
	 * Replaces the hub. A non-null mock client is used as is; otherwise a JSON-RPC client over
	 * HTTP is made.
	 */
	public static synchronized CommunicationHubSync create(boolean debug, String applicationCode,
			String urlLeapCentral, JSONRPCClient mock) throws Exception {
		// debug matters only when no mock is given.
		JSONRPCClient client = mock != null ? mock : JSONRPCClientFactory.create(debug);
		// The new hub gets a fresh Proxy with no session id, subscriber or device password, so any
		// session state held by the previous hub is dropped.
		instance = new CommunicationHubSync(new Proxy(client, applicationCode, urlLeapCentral));
		return instance;
	}

	public static CommunicationHubSync getInstance() {
		return instance;
	}

	public Proxy getProxy() {
		return proxy;
	}

	public LCLoginServiceSync getLCLoginService() {
		return loginService;
	}

	public LCRegistrationServiceSync getLCRegistrationnService() {
		return registrationService;
	}

	public LCSubscriberServiceSync getLCSubscriberService() {
		return subscriberService;
	}

	public LCAccountServiceSync getLCAccountService() {
		return accountService;
	}

	public LCGlobalAddressingServiceSync getLCGlobalAddressingService() {
		return globalAddressingService;
	}

	public LCUtilityServiceSync getLCUtilityService() {
		return utilityService;
	}
}
