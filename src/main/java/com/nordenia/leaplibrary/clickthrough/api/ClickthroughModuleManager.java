package com.nordenia.leaplibrary.clickthrough.api;

import com.nordenia.leaplibrary.api.Module;

/**
 * Module of the use reports: the app registers it with the library manager.
 */
public interface ClickthroughModuleManager extends Module {

	public ClickthroughService getClickthroughService();

	/**
	 * @return the most use reports kept waiting to be sent; -1 for no limit
	 */
	public int getMaxUseReportsQueueSize();
}
