package com.nordenia.leaplibrary.litecontent.api;

import com.nordenia.leaplibrary.api.Module;

/**
 * The lite content management module: document (asset) feeds. Registered with the library, it
 * stands for the one feeding module.
 */
public interface LiteContentMModuleManager extends Module {

	LiteContentMService getLiteContentMService();
}
