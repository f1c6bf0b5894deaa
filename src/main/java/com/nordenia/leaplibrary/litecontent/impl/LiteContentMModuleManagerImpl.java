package com.nordenia.leaplibrary.litecontent.impl;

import android.content.Context;

import com.nordenia.leaplibrary.api.Module;
import com.nordenia.leaplibrary.api.delegates.ModuleManagerDelegate;
import com.nordenia.leaplibrary.feeding.impl.FeedServiceSync;
import com.nordenia.leaplibrary.feeding.impl.FeedingModuleFactory;
import com.nordenia.leaplibrary.jsonrpc.api.JSONRPCClient;
import com.nordenia.leaplibrary.litecontent.api.LiteContentMModuleManager;
import com.nordenia.leaplibrary.litecontent.api.LiteContentMService;

import java.util.Hashtable;

/**
 * Registers the lite content type with the one feeding module and hands that module to the
 * library (getModule), so the library runs a single feeding module for every feed type. The
 * Module calls made here go to that module.
 */
public class LiteContentMModuleManagerImpl implements LiteContentMModuleManager {

	@Override
	public LiteContentMService getLiteContentMService() {
		return LiteContentMServiceImpl.getInstance();
	}

	@Override
	public Module getModule() {
		FeedingModuleFactory feedingModule = FeedingModuleFactory.getInstance();
		feedingModule.registerModule(FeedServiceSync.LEAP_LITE_CONTENT_MANAGEMENT_MODULE);
		return feedingModule;
	}

	@Override
	public void startup(Context context, Hashtable<String, String> params, JSONRPCClient jsonRPCClient,
			ModuleManagerDelegate moduleManagerDelegate) {
		getModule().startup(context, params, jsonRPCClient, moduleManagerDelegate);
	}

	@Override
	public void shutdown(ModuleManagerDelegate moduleManagerDelegate) {
		getModule().shutdown(moduleManagerDelegate);
	}

	@Override
	public Object handleQuery(String query, Object param) {
		return getModule().handleQuery(query, param);
	}

	@Override
	public void handleEvent(String event, Object param) {
		getModule().handleEvent(event, param);
	}

	@Override
	public void dependencyInjection(Object object) {
		getModule().dependencyInjection(object);
	}

	@Override
	public String[] getDBTableCreate() {
		return getModule().getDBTableCreate();
	}

	@Override
	public String[] getDBTableUpdate() {
		return getModule().getDBTableUpdate();
	}
}
