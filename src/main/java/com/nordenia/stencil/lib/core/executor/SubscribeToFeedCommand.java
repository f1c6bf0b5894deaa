/*
 * Wraps one feed subscription so the Executor can run it later on its worker thread: execute maps
 * the feed type to the library's numeric flag, makes the blocking subscribe call and logs the
 * outcome without rethrowing.
 */
package com.nordenia.stencil.lib.core.executor;

import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.feeding.impl.FeedServiceSync;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SubscribeToFeedCommand implements Command {

	private static final Logger LOG = LoggerFactory.getLogger(SubscribeToFeedCommand.class);
	private FeedServiceSync feedServiceSync;
	private String feedId;
	private String feedType;
	
	public SubscribeToFeedCommand(FeedServiceSync feedServiceSync, String feedId,String feedType) {
		this.feedServiceSync = feedServiceSync;
		this.feedId = feedId;
		this.feedType = feedType;
	}

	@Override
	public void execute() {
		
		try {
			// 1 = suscripción a tabla, 0 = suscripción a feed
			int feedTypeToSubscribe = !"Table".equals(feedType) ? 0 : 1;
			feedServiceSync.subscribeToFeed(feedId, true, feedTypeToSubscribe);
			LOG.debug("Subscription to feed '{}' successful", feedId);
		} 
		catch (LeapException leapException) {
			// These two codes go to the debug log as a non-failure; every other LeapException is
			// logged as an error, and none leaves execute.
			if (leapException.getCode() == 611 ||
				leapException.getCode() == 302) {
				//Ya estaba suscrito, fue simultáneo
				LOG.debug("Subscription to feed '{}' already registered", feedId);
			}
			else {		
				LOG.error("Subscription to feed '" + feedId + "' failed", leapException);
			}
		}
	}
}
