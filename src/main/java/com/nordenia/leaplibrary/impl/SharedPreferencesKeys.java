/*
 * Holds the string names under which library settings and session state are stored in Android
 * SharedPreferences. Saved data is found by the stored string, not by the constant's name, so
 * renaming a constant is harmless, but changing its value leaves anything saved under the old key
 * unread.
 */
package com.nordenia.leaplibrary.impl;

/**
 * Strings used as keys for the SharedPreferences
 *
 */
public class SharedPreferencesKeys {

	/**
	 * LoginServiceImpl.login writes both of these keys after an online login, but in its offline
	 * branch it writes only CURRENT_SUBSCRIBER itself, then commits.
	 */
	public static final String CURRENT_ACCOUNT = "currentAccount";
	public static final String CURRENT_SUBSCRIBER = "currentSubscriber";
	
	/** when we are in the conciliation mode */
	public static final String IS_CONCILIATION_MODE = "isConciliationMode";	

	public static final String TWITTER_TOKEN = "twitterToken";
	public static final String TWITTER_SECRET = "twitterSecret";
	public static final String TWITTER_LOGIN = "twitterLogin";

	public static final String PAUSE_DOWNLOAD = "pasuseDownload";

	public static final String DATE_DELINCUENCY = "dateDelincuency";
	public static final String DATE_DELINCUENCY_INIT = "dateDelincuencyInit";
	public static final String AUTO_ACCEPT_ONDEMAND = "autoAcceptOnDemand";
	public static final String AUTO_DOWNLOAD_ASSETS = "autoDownloadAssets";
	public static final String LFDK_VT_PERSISTENCE = "lfdkVtPersistence";
	public static final String LFDK_IGNORE_NOCHECKSUM_DOWNLOADS = "lfdkIgnoreNochecksumdowns";
	public static final String LOAD_RESOURCES = "loadResources";
	/**
	 * This names the preferences file itself rather than a key inside it; LoginServiceImpl.login
	 * opens this file in private mode to record the session.
	 */
	public static final String PREFS_NAME = "Session";
	public static final String FIRST_TIME = "firstTime";
	public static final String LANGUAGE = "language";
	public static final String LOG_MODE = "logMode";
	public static final String URL_WEB_SOCKET = "urlWebSocket";
	public static final String SLEEP_TIME_FOR_SIZE_NOTIFICATIONS = "sleepTimeForSizeNotifications";
	public static final String URL_LEAP_CENTRAL = "urlLeapCentral";
	/** An alternative url for CDN */
	public static final String URL_CDN = "alternativeCDN";
	/** Holds the sequences used for the requests */
	public static final String SEQUENCES = "sequences";

	public static final String APPLICATION_CODE = "applicationCode";
	public static final String APPLICATION_VERSION = "applicationVersion";
	public static final String CURRENT_VERSION = "currentVersion";

	public static final String IS_LOGGED = "isLogged";

	public static final String DEVICE_PASSWORD = "devicePassword";

	public static final String FEED_BATCH_SIZE = "feedsBatchSize";
	public static final String FEEDS_DEFAULT_BATCH_SIZE = "feedsDefaultBatchSize";

	public static final String MAX_USE_REPORTS_QUEUE_SIZE = "maxUseReportsQueueSize";
	
}
