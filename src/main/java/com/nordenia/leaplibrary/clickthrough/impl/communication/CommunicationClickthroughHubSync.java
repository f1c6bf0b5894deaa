package com.nordenia.leaplibrary.clickthrough.impl.communication;

import com.nordenia.leaplibrary.impl.communications.Proxy;

/**
 * Holds the remote use-report service on the library's proxy. Created when the module gets the
 * proxy.
 */
public class CommunicationClickthroughHubSync {

	private static CommunicationClickthroughHubSync instance;

	private LCClickthroughServiceSync clickthroughService;

	private CommunicationClickthroughHubSync(Proxy proxy) {
		clickthroughService = new LCClickthroughServiceSync(proxy);
	}

	public static synchronized CommunicationClickthroughHubSync create(Proxy proxy) {
		instance = new CommunicationClickthroughHubSync(proxy);
		return instance;
	}

	public static CommunicationClickthroughHubSync getInstance() {
		return instance;
	}

	public LCClickthroughServiceSync getLCClickthroughService() {
		return clickthroughService;
	}
}
