package com.nordenia.leaplibrary.feeding.impl.entities;

import java.util.Date;

/**
 * How far a feed is synchronized on this device: the sequence number of the last entry applied
 * and when; one row of "Feeds" for each feed.
 */
public class StatusFeed {

	public String idFeed;
	public String sequenceNumber;
	public String name;
	public String type;
	public String description;
	public Date lastSynchedAt;
	public boolean optimized;
	public boolean conciliate;

	public StatusFeed() {
	}

	public StatusFeed(String idFeed, String sequenceNumber) {
		this.idFeed = idFeed;
		this.sequenceNumber = sequenceNumber;
	}
}
