package com.nordenia.leaplibrary.litecontent.api;

import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.feeding.api.vo.AssetContentVO;
import com.nordenia.leaplibrary.feeding.api.vo.FeedVOList;
import com.nordenia.leaplibrary.litecontent.api.delegates.LiteContentMListenerDelegate;

/**
 * The app's access to document feeds: their changes and downloads (through listeners), the
 * subscribed feeds and the stored assets.
 */
public interface LiteContentMService {

	void registerLiteContentMListener(LiteContentMListenerDelegate listener);

	/**
	 * @return the current subscriber's document feeds, as stored on the device
	 */
	FeedVOList retrieveSubscribedAssetsFeeds() throws LeapException;

	AssetContentVO getAsset(String feedId, String assetId) throws LeapException;

	/**
	 * Rebuilds the local feed data from the server, keeping the files already downloaded.
	 */
	void reconcileSubscribedFeeds() throws LeapException;

	void pauseDownloads();

	void resumeDownloads();
}
