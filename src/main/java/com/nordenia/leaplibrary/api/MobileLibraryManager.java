/*
 * Declares the library's facade. Startup and shutdown report their outcome to a
 * MobileLibraryManagerDelegate, and the getters hand out the account, profile, sign-up and utility
 * services. Events and queries pass through by name with an untyped parameter. It also carries the
 * application code, version, language, central URL, context, conciliation flag and activity
 * tracking.
 */
package com.nordenia.leaplibrary.api;

import android.app.Activity;
import android.content.Context;

import com.nordenia.leaplibrary.api.delegates.MobileLibraryManagerDelegate;
import com.nordenia.leaplibrary.api.delegates.PoisonPillDelegate;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.impl.MobileLibraryManagerImpl;
import com.nordenia.leaplibrary.jsonrpc.api.JSONRPCClient;

import java.util.Hashtable;

/**
 * Entry point of the library: starts the modules and hands out the services.
 * Every service getter throws LeapException 360 until startup has succeeded.
 */
public interface MobileLibraryManager {

	public void registerModule(Module module);

	/**
	 * The outcome arrives through the delegate as startupSuccessful, startupFailed or
	 * startupDetectedNonCriticalError; params is a Hashtable, which takes no null keys or values.
	 */
	public void startup(Context context, Hashtable<String, String> params,
			JSONRPCClient jsonRPCMock, MobileLibraryManagerDelegate delegate);

	/**
	 * The outcome arrives as shutdownSuccessful or shutdownFailed.
	 */
	public void shutdown(MobileLibraryManagerDelegate delegate);

	public AccountHandlingService getAccountHandlingService() throws LeapException;

	public ProfileService getProfileService() throws LeapException;

	/**
	 * The six sign-up services are types 0 to 5, as their own comments number them; this one is
	 * type 5.
	 */
	public AppSpecificAnonymousService getAppSpecificAnonymousService() throws LeapException;

	public AppSpecificNamedService getAppSpecifNamedService() throws LeapException;

	public AccountAnonymousService getAccountAnonymousService() throws LeapException;

	public AccountNamedService getAccountNamedService() throws LeapException;

	public SystemWideAnonymousService getSystemWideAnonymousService() throws LeapException;

	public SystemWideNamedService getSystemWideNamedService() throws LeapException;

	public UtilityService getUtilityService() throws LeapException;

	/**
	 * Takes the same name and parameter pair that Module.handleEvent and handleQuery take.
	 */
	public void executeEvent(String event, Object param);

	public Object executeQuery(String query, Object param);

	public String getApplicationCode();

	public String getUrlLeapCentral();

	public Integer getApplicationVersion();

	public Context getContext();

	public void setContext(Context context);

	public String getLanguage();

	public void registerPoisonPill(PoisonPillDelegate poisonPillDelegate);

	public boolean isInitialized();

	public boolean isConciliationMode();

	public void setInConciliationMode(boolean isConciliationMode);

	public void setTimeoutListener(MobileLibraryManagerImpl.TimeOutListener timeoutListener);

	public void trackActivityStart(Activity activity);

	public void trackActivityStop(Activity activity);

	public long getSessionTime();
}
