package com.nordenia.leaplibrary.feeding.communication;

import com.nordenia.leaplibrary.impl.communications.Proxy;

/**
 * Holds the feed service of the back end, on the proxy (session and endpoint) the library hands
 * to the feeding module at startup.
 */
public class CommunicationFeedingHubSync {

    private static CommunicationFeedingHubSync instance;

    private LCFeedServiceSync feedService;

    private CommunicationFeedingHubSync(Proxy proxy) {
        feedService = new LCFeedServiceSync(proxy);
    }

    public static synchronized CommunicationFeedingHubSync create(Proxy proxy) {
        instance = new CommunicationFeedingHubSync(proxy);
        return instance;
    }

    public static CommunicationFeedingHubSync getInstance() {
        return instance;
    }

    public LCFeedServiceSync getLCFeedService() {
        return feedService;
    }
}
