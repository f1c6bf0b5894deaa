package com.nordenia.leaplibrary.virtualtables.impl;

import android.content.Context;

import com.nordenia.leaplibrary.api.Module;
import com.nordenia.leaplibrary.api.delegates.ModuleManagerDelegate;
import com.nordenia.leaplibrary.feeding.impl.FeedServiceSync;
import com.nordenia.leaplibrary.feeding.impl.FeedingModuleFactory;
import com.nordenia.leaplibrary.jsonrpc.api.JSONRPCClient;
import com.nordenia.leaplibrary.virtualtables.VirtualTablesModuleManager;
import com.nordenia.leaplibrary.virtualtables.api.VirtualTablesService;

import java.util.Hashtable;

/**
 * Registers the virtual tables type with the one feeding module and hands that module to the
 * library (getModule), so the library runs a single feeding module for every feed type. The
 * Module calls made here go to that module.
 */
public class VirtualTablesModuleManagerImpl implements VirtualTablesModuleManager {

	@Override
	public VirtualTablesService getVirtualTablesService() {
		return VirtualTablesServiceImpl.getInstance();
	}

	@Override
	public Module getModule() {
		FeedingModuleFactory feedingModule = FeedingModuleFactory.getInstance();
		feedingModule.registerModule(FeedServiceSync.LEAP_VIRTUAL_TABLE_MODULE);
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
