/*
 * Counterpart of the subscribe command: it holds a feed id and type, and execute cancels that
 * subscription through the blocking feed service, logging any LeapException instead of rethrowing
 * it.
 */
package com.nordenia.stencil.lib.core.executor;

import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.feeding.impl.FeedServiceSync;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UnsubscribeToFeedCommand implements Command {

	private static final Logger LOG = LoggerFactory.getLogger(UnsubscribeToFeedCommand.class);
	private FeedServiceSync feedServiceSync;
	private String feedId;
    private String feedType;
    
	public UnsubscribeToFeedCommand(FeedServiceSync feedServiceSync, String feedId, String feedType) {
		this.feedServiceSync = feedServiceSync;
		this.feedId = feedId;
		this.feedType = feedType;
	}

	@Override
	public void execute() {
		
		try {
		    // 1 = suscripción a tabla, 0 = suscripción a feed
		    int feedTypeToUnsubscribe = "Table".equals(feedType) ? 1 : 0;
			feedServiceSync.cancelSubscription(feedId, feedTypeToUnsubscribe);
			LOG.debug("Unsubscription to feed '{}' successful", feedId);
		} 
		catch (LeapException leapException) {
			// Only code 611 is downgraded to a debug log here; 302, which the subscribe command
			// also downgrades, falls through to the error log.
			if (leapException.getCode() == 611) {
				//Fue simultáneo, ya no estaba activo
				LOG.debug("Unsubscription to feed '{}' already registered", feedId);
			}
			else {		
				LOG.error("Unsubscription to feed '" + feedId + "' failed", leapException);
			}
		}
	}
}
