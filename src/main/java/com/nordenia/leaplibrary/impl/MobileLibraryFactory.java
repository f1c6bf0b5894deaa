package com.nordenia.leaplibrary.impl;

import com.nordenia.leaplibrary.api.MobileLibraryManager;

/**
 * Owner of the one library manager of the process. The library reaches the manager here, and the
 * app's injector hands out this same instance.
 */
public class MobileLibraryFactory {

	private static MobileLibraryManager instance;

	public static synchronized MobileLibraryManager getInstance() {
		if (instance == null) {
			instance = new MobileLibraryManagerImpl();
		}
		return instance;
	}
}
