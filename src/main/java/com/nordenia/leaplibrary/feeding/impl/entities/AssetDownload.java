/*
 * Plain mutable record of one asset download: ids tying it to a subscriber, feed and feed entry, a
 * failure counter, check-in time, source URL, download flags, size and checksum. toString prints
 * most fields but leaves out feedId and feedEntry.
 */
package com.nordenia.leaplibrary.feeding.impl.entities;

/**
 * Caracteriza um download de asset.
 */
public class AssetDownload {

	public String assetId;
	public String subscriberId;
	public String feedId;
	public String feedEntry;
	public int failedCount;
	public long checkIn; // data checkin

	public String url;
	/**
	 * onDemand and onlyWifi are ints here, while Feed holds the same flags as booleans.
	 */
	public int onDemand;
	public int onlyWifi;
	public boolean downloable;
	public boolean optimized;
	public long size;
	
	public String checksum;

	@Override
	public String toString() {
		return "AssetDownload ["+
	           "assetId=" + assetId + ", " + 
	           "subscriberId=" + subscriberId + ", " +
	           "checkIn=" + checkIn + ", " + 
	           "failedCount=" + failedCount + ", " + 
	           "url=" + url + ", " +
	           "onDemand=" + onDemand + ", " + 
	           "onlyWifi=" + onlyWifi + ", " + 
	           "downloable=" + downloable +  ", " +
	           "optimized=" + optimized +  ", " +
	           "size=" + size +
	           ", checksum=" + checksum + "]";
	}
	
}
