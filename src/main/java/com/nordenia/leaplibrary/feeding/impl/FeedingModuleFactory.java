package com.nordenia.leaplibrary.feeding.impl;

/**
 * Owner of the one feeding module of the process. The lite content and virtual tables modules
 * register their type with it and hand it to the library as their module, the library's own
 * classes reach it here, and the app's injector hands out this same instance.
 */
public class FeedingModuleFactory extends FeedingModuleManagerImpl {

	private static FeedingModuleFactory instance;

	private FeedingModuleFactory() {
	}

	public static synchronized FeedingModuleFactory getInstance() {
		if (instance == null) {
			instance = new FeedingModuleFactory();
		}
		return instance;
	}
}
