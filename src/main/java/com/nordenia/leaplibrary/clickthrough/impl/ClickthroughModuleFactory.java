package com.nordenia.leaplibrary.clickthrough.impl;

import com.nordenia.leaplibrary.clickthrough.api.ClickthroughModuleManager;

/**
 * Owner of the one use-report module of the process. The library reaches the module here, and
 * the app's injector hands out this same instance.
 */
public class ClickthroughModuleFactory {

	private static ClickthroughModuleManager instance;

	public static synchronized ClickthroughModuleManager getInstance() {
		if (instance == null) {
			instance = new ClickthroughModuleManagerImpl();
		}
		return instance;
	}
}
