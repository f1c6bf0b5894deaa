/*
 * Starts a set of modules, hands out service objects once startup has succeeded, and tracks
 * whether the app is in the foreground and in a session. startup does its work on a worker thread.
 * It reads the params into static settings, saves some of them to the "Session" preferences, and
 * rebuilds the log and profile tables when the stored version is older. It then starts each
 * registered module with a shared delegate that counts the replies and reports one outcome to the
 * caller. Activity start and stop calls keep a counter that decides when session events are
 * broadcast to every module. After the timeout in the background, a posted runnable broadcasts
 * SessionExpired.
 */
package com.nordenia.leaplibrary.impl;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.PowerManager;
import android.util.Log;

import com.nordenia.leaplibrary.api.AccountAnonymousService;
import com.nordenia.leaplibrary.api.AccountHandlingService;
import com.nordenia.leaplibrary.api.AccountNamedService;
import com.nordenia.leaplibrary.api.AppSpecificAnonymousService;
import com.nordenia.leaplibrary.api.AppSpecificNamedService;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.api.Module;
import com.nordenia.leaplibrary.api.ProfileService;
import com.nordenia.leaplibrary.api.SystemWideAnonymousService;
import com.nordenia.leaplibrary.api.SystemWideNamedService;
import com.nordenia.leaplibrary.api.UtilityService;
import com.nordenia.leaplibrary.api.delegates.MobileLibraryManagerDelegate;
import com.nordenia.leaplibrary.api.delegates.ModuleManagerDelegate;
import com.nordenia.leaplibrary.api.delegates.PoisonPillDelegate;
import com.nordenia.leaplibrary.api.vo.SubscriberInfoVO;
import com.nordenia.leaplibrary.commons.device.DeviceConnection;
import com.nordenia.leaplibrary.commons.error.LeapError;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.impl.communications.CommunicationHubSync;
import com.nordenia.leaplibrary.impl.communications.Proxy;
import com.nordenia.leaplibrary.impl.dao.LogDAO;
import com.nordenia.leaplibrary.impl.dao.LogDAOImp;
import com.nordenia.leaplibrary.impl.dao.ProfileDAO;
import com.nordenia.leaplibrary.impl.dao.ProfileDAOImp;
import com.nordenia.leaplibrary.impl.entities.Extension;
import com.nordenia.leaplibrary.impl.entities.Profile;
import com.nordenia.leaplibrary.impl.entities.SubscribedAccount;
import com.nordenia.leaplibrary.impl.sql.DataBaseHelper;
import com.nordenia.leaplibrary.jsonrpc.api.JSONRPCClient;
import com.nordenia.leaplibrary.log.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

/**
 * Plays both roles at once. startup adds this manager to its own module list, so it gets its own
 * startup callback and every broadcast event, and handleEvent reacts to Login, PoisonPill and
 * SessionExpired.
 */
public class MobileLibraryManagerImpl implements MobileLibraryManager,
		Module {

	private static String TAG = "@@@" + MobileLibraryManagerImpl.class.getSimpleName();
	private SignupServiceImpl signupServiceImpl;
	private LoginServiceImpl loginServiceImpl;
	private boolean startupFlag;
	private AccountHandlingService accountHandlingService;
	private ProfileService profileService;
	private Context context;
	private AccountAnonymousService accountAnonymousService;
	private AccountNamedService accountNamedService;
	private SystemWideNamedService systemWideNamedService;
	private SystemWideAnonymousService systemWideAnonymousService;
	private UtilityService utilityService;

	/**
	 * These statics are shared by every instance. timeoutInSeconds stays a string until
	 * trackActivityStop parses it. The default "300" becomes 300 * 1000 = 300000 ms.
	 */
	private static String timeoutInSeconds;
	private static String applicationCode;
	private static String applicationVersion;
	private static String language;
	private static String urlLeapCentral;
	/**
	 * Holds the session start time in milliseconds while a session is running. When the session
	 * expires it is overwritten with the session length, so callers must know which meaning
	 * applies.
	 */
	private static long sessionTime = 0;
	/**
	 * Counts activities that have started but not yet stopped. When it drops back to 0, the app is
	 * treated as being in the background.
	 */
	private static int activitiesActives = 0;
	/**
	 * Starts as true, so the first trackActivityStart counts as coming from the background and can
	 * open a session.
	 */
	private static boolean inBackground = true;
	private static boolean inSession = false;
	private AppSpecificNamedService appSpecificNamedService;
	private AppSpecificAnonymousServiceImpl appSpecificAnonymousService;

	/**
	 * Called from handleEvent when SessionExpired reaches this manager, giving the app a chance to
	 * close itself.
	 */
	public interface TimeOutListener {
		public void closeApp();
	}

	/**
	 * Only one delegate is held. handleEvent calls it before the local poisonPill cleanup.
	 */
	private PoisonPillDelegate poisonPillDelegate;

	private TimeOutListener timeoutListener;

	
	/**
	 * Serves as the Runnable that trackActivityStop posts with postDelayed, so run executes on the
	 * view's looper thread. trackActivityStart cancels it with removeCallbacks when an activity
	 * comes back in time.
	 */
	private Thread event = new Thread("inBackgroundEvent") {

		@Override
		public synchronized void run() {
			// Both flags are checked again when the runnable fires. A return to the foreground, or
			// an expiry already raised by the exception handler, makes it do nothing.
			if (inBackground && inSession) {
				Log.d(TAG,"@@@ inBackgroundEvent! ");
				// Turns the start time into a length. For example, a start of 1000000 and a
				// current time of 1300500 give 300500 ms, which is sent with SessionExpired.
				sessionTime = System.currentTimeMillis() - sessionTime;
				inSession = false;
				broadcastEvent("SessionExpired", sessionTime);
			}

		}
	};

	//List of modules managed by this manager
	private List<Module> modules = new ArrayList<Module>();

	//QueryManager
	private QueryManager queryManager = new QueryManager(modules);

	//Event manager
	private EventManager eventManager = new EventManager(modules);

	/**
	 * A cached copy of the "isConciliationMode" preference. isConciliationMode rereads the
	 * preference on each call, and setInConciliationMode keeps the two in step.
	 */
	private boolean inConciliationMode = false;

	/**
	 * The screen state read from PowerManager at the last activity start or stop. It defaults to
	 * true before any reading.
	 */
	boolean isScreenOn = true;



	/**
	 * Registration compares the module returned by getModule, so registering the same module twice
	 * leaves a single entry.
	 */
	@Override
	public void registerModule(Module module) {
		if (!modules.contains(module.getModule()))
			modules.add(module.getModule());
	}

	/**
	 * The time at which the startup thread began. It is used to print the total startup time in
	 * milliseconds once startup succeeds.
	 */
	long ini;
	/**
	 * Returns at once. The outcome reaches the delegate later, from the "startup" thread or from
	 * module callbacks.
	 */
	@Override
	public void startup(final Context ctx,
			final Hashtable<String, String> params,
			final JSONRPCClient jsonRPCMock,
			final MobileLibraryManagerDelegate delegate) {
		Logger.log(0, this, "startup()");
		// Added with a plain add and not through registerModule, so the manager is in the list
		// before the module loop below runs.
		modules.add(this);
		new Thread("startup") {
			@Override
			public void run() {
				Log.d(TAG, "Starting up...");
				ini=System.currentTimeMillis();
				ServiceBase serviceBase;
				// Turns numeric codes and exceptions into the LeapError values passed to
				// delegate.startupFailed.
				serviceBase = new ServiceBase(LocalizedStringBase.getInstance());
				try {

					context = ctx;

					// A missing timeout falls back to "300" seconds.
					timeoutInSeconds = params.get("timeoutinseconds");
					if (timeoutInSeconds == null)
						timeoutInSeconds = "300";

					applicationCode = params.get("applicationcode");
					urlLeapCentral = params.get("urlleapcentral");
					applicationVersion = params.get("applicationversion");

					// A missing language is stored as an empty string, so getLanguage never needs
					// the preferences fallback after startup.
					language = params.get("language");

					if (language == null)
						language = "";

					// A missing value becomes the sentinel -1, which selects a queue size of 20.
					// An explicit "-1" gives 20 as well. A value that is not a number throws
					// NumberFormatException, which the outer catch reports as error 360.
					String maxLogQueueSizeAux = params.get("maxLogQueueSize");
					if (maxLogQueueSizeAux == null)
						maxLogQueueSizeAux = "-1";
					// Log Queve configuration
					int maxLogQveveSizeNum = Integer
							.parseInt(maxLogQueueSizeAux);
					if (maxLogQveveSizeNum != -1)
						Logger.setMaxLogQueveSize(maxLogQveveSizeNum);
					else
						Logger.setMaxLogQueveSize(20);

					// The batch size follows the same rule: missing or -1 gives 50, and any other
					// number is used as given.
					String aux = params.get("maxlogbatchsize");
					if (aux == null)
						aux = "-1";
					// LogPack configuration
					int maxlogbatchsize = Integer.parseInt(aux);
					if (maxlogbatchsize != -1)
						Logger.setMaxLogBatchSize(maxlogbatchsize);
					else
						Logger.setMaxLogBatchSize(50);

					// Only a value that parses as true (ignoring case) turns communications
					// debugging on. A missing value or any other text leaves it off.
					boolean communicationsDebug;
					if (params.get("communicationsDebug") == null)
						communicationsDebug = false;
					else
						communicationsDebug = Boolean.parseBoolean(params
								.get("communicationsDebug"));

					// Store parameters in the session preferences
					SharedPreferences session = context.getSharedPreferences(
							"Session", Context.MODE_PRIVATE);
					// Saved so that the getters below can recover these values from the
					// preferences when the static fields are null.
					Editor edit = session.edit();
					edit.putString("applicationCode", applicationCode);
					edit.putString("applicationVersion", applicationVersion);
					edit.putString("urlLeapCentral", urlLeapCentral);
					edit.putString("language", language);
					edit.commit();

					// DeviceConnection must have the context before the module loop, because this
					// manager's own startup calls networkReachable.
					DeviceConnection.setContext(context);

					final LogDAO logDAO = new LogDAOImp();
					final ProfileDAO profileDAO = new ProfileDAOImp();
					// The schema version built into this code. It is compared with the
					// "currentVersion" stored in the preferences.
					final int actualVersion = 3600;

					String fileVersionNumStr = session.getString(
							"currentVersion", "-1");
					// A missing entry reads as -1, so a first install always counts as older than
					// 3600.
					int fileVersionNum = Integer.parseInt(fileVersionNumStr);

					// Runs on any version change upward. Conciliation mode is on only when an
					// earlier version was stored. For example, a stored "3500" turns it on, while
					// a missing entry (-1) turns it off. This call needs context, which was set
					// above.
					if (actualVersion > fileVersionNum) {
						setInConciliationMode(fileVersionNum > -1);
						// Clears the stored subscriber, account and device password, then drops
						// and recreates the log and profile tables, so all saved profiles are
						// thrown away.
						edit = session.edit();
						edit.putString("currentVersion", "" + actualVersion);
						edit.putString("currentSubscriber", "");
						edit.putString("currentAccount", "");
						edit.putString("devicePassword", "");
						edit.commit();
						logDAO.drop();
						logDAO.create();
						profileDAO.drop();
						profileDAO.create();
					}
					
					Log.d(TAG, "Version checked...");

					// The hub receives the optional mock client. Its proxy is the only dependency
					// injected into the modules.
					CommunicationHubSync communicationHub = CommunicationHubSync
							.create(communicationsDebug, applicationCode, urlLeapCentral,
									jsonRPCMock);

					final Proxy proxy = communicationHub.getProxy();
					// A copy of the module list. The callbacks remove each module from it as it
					// reports, and the callback that empties it decides the final outcome.
					final List<Module> modulesOnStartup = new ArrayList<Module>();
					for (int i = 0, size = modules.size(); i < size; i++) {
						Module module = modules.get(i);
						modulesOnStartup.add(module);
					}
					// Collects modules that failed with an error other than 318.
					final List<Module> modulesFailed = new ArrayList<Module>();
					ModuleManagerDelegate moduleManagerDelegate = new ModuleManagerDelegate() {

						@Override
						public void startupSuccessful(Module module) {
							Log.d(TAG, "startupSuccessful...");
							Logger.log(0, this, "startupSuccessful(module:\""
									+ module + "\")");
							modulesOnStartup.remove(module);
							if (modulesOnStartup.isEmpty()) {
								if (modulesFailed.isEmpty()) {
									// Set before getProfileService is called, because every
									// service getter throws while the flag is false. Both catch
									// blocks clear it again.
									startupFlag = true;
									try {
										ProfileServiceImpl profileService = (ProfileServiceImpl) getProfileService();
										profileService.loadProfile();
									} catch (LeapException e) {
										Log.d(TAG, "loadProfile fail " + e.getException());
										
										Logger.log(1, this,
												e.getDescription());
										startupFlag = false;
										// Code 367 from loadProfile is passed on under its own
										// code. Any other LeapException is reported as 360.
										if (e.getCode() == 367) {
											LeapError error = new LeapError(
													367,
													"LeapMobileLibrary", e);
											try {
												delegate.startupFailed(serviceBase
														.processError(error));
											} catch (Exception e1) {
												Logger.log(1, this,
														e1.toString());
											}
										} else {
											LeapError error = new LeapError(360,
													"LeapMobileLibrary", e);
											try {
												delegate.startupFailed(serviceBase
														.processError(error));
											} catch (Exception e1) {
												Logger.log(1, this,
														e1.toString());
											}
										}
										// Returning here means startupSuccessful is not sent after
										// a profile load failure.
										return;
									} catch (Exception e) {
										Log.d(TAG, "loadProfile fail " + e.getMessage());
										
										Logger.log(1, this, e.toString());
										startupFlag = false;
										LeapError error = new LeapError(360,
												"LeapMobileLibrary", e);
										try {
											delegate.startupFailed(serviceBase
													.processError(error));
										} catch (Exception e1) {
											Logger.log(1, this, e1.toString());
										}
										return;
									}
									// Prints the milliseconds since ini to standard output once
									// the caller has been told of success.
									try {
										delegate.startupSuccessful();
										long total=System.currentTimeMillis()-ini;
										System.out.println(total);
									} catch (Exception e) {
										Logger.log(1, this, e.toString());
									}
								} else {
									// Success of the last module still ends in failure with 360 if
									// any earlier module failed.
									Log.d(TAG, "Modules fail ");
									try {
										delegate.startupFailed(serviceBase
												.processError(360));
									} catch (Exception e) {
										Logger.log(1, this, e.toString());
									}
								}
							}
						}

						@Override
						public void startupFailed(Module module, LeapError error) {
							Log.d(TAG, "startupFailed...");
							modulesOnStartup.remove(module);
							if (error.getCode() == 318) {
								delegate.startupDetectedNonCriticalError(error);
							} else {
								Log.d(TAG, "startupFailed module " + module.toString()
										+ error.getDescription());
								modulesFailed.add(module);
								// Only the reply that empties the pending list reports failure
								// here. If a failing module is not last, the failure is reported
								// later by the success callback.
								if (modulesOnStartup.isEmpty()) {
									try {
										Log.d(TAG, "startupFailed modules empty " + module.toString());
										delegate.startupFailed(serviceBase
												.processError(360));
									} catch (Exception e) {
										Logger.log(1, this, e.toString());
									}
								}
							}
						}

						@Override
						public void shutdownSuccessful(Module module) {
							// Shutdown replies are not expected during startup, so both shutdown
							// callbacks throw.
							throw new UnsupportedOperationException();
						}

						@Override
						public void shutdownFailed(Module module,
								LeapError error) {
							throw new UnsupportedOperationException();
						}
					};
					// The map passed to dependencyInjection holds a single key, "proxy".
					Hashtable<String, Object> object = new Hashtable<String, Object>();
					object.put("proxy", proxy);
					// Loops over the live list with its size cached at the start. A module added
					// during the loop is not started.
					for (int i = 0, size = modules.size(); i < size; i++) {
						Module module = modules.get(i);
						module.dependencyInjection(object);
						module.startup(context, params, jsonRPCMock,
								moduleManagerDelegate);
					}

					// Thread exception catcher
					Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
					    @Override
					    public void uncaughtException(Thread th, Throwable ex) {
					    	Log.d(TAG,"@@@ uncaughtException! " + ex.getMessage());
					    	ex.printStackTrace();
							if (inSession) {
								sessionTime = System.currentTimeMillis() - sessionTime;
								inSession = false;
								broadcastEvent("SessionExpired", sessionTime);
							}

							shutdown(delegate);
							

							// The shutdown thread clears startupFlag only on its success path,
							// just before it calls delegate.shutdownSuccessful. An interrupt
							// breaks the wait early.
							while(startupFlag)
							{
								try {
									Thread.sleep(1000);
									
								} catch (InterruptedException e) {
									e.printStackTrace();
									break;
								}
							}
					    	Log.d(TAG,"@@@ exiting! " + ex.getMessage());
					        System.exit(0);
					    }
					});
					
					
				} catch (LeapException e) {
					// For a LeapException, the wrapped exception is attached to the error. Other
					// exceptions are attached as they are.
					LeapError error = new LeapError(360, "LeapMobileLibrary", e.getException());
					try {
						delegate.startupFailed(serviceBase.processError(error));
					} catch (Exception exception) {
						Logger.log(1, this, exception.toString());
					}
					return;
				} catch (Exception e) {
					Logger.log(1, this, e.toString());
					LeapError error = new LeapError(360, "LeapMobileLibrary", e);
					try {
						delegate.startupFailed(serviceBase.processError(error));
					} catch (Exception exception) {
						Logger.log(1, this, exception.toString());
					}
					return;
				}
			}
		}.start();
	}

	/**
	 * Runs on a "shutdown" thread. The delegate given to the modules throws
	 * UnsupportedOperationException from every callback, so module results are not collected. The
	 * manager's own shutdown catches that exception and logs it.
	 */
	@Override
	public void shutdown(final MobileLibraryManagerDelegate delegate) {
		Logger.log(0, this, "shutdown(delegate:\"" + delegate + "\")");
		new Thread("shutdown") {
			@Override
			public void run() {
				ModuleManagerDelegate moduleManagerDelegate = new ModuleManagerDelegate() {

					@Override
					public void startupSuccessful(Module module) {
						throw new UnsupportedOperationException();
					}

					@Override
					public void startupFailed(Module module, LeapError error) {
						throw new UnsupportedOperationException();
					}

					@Override
					public void shutdownSuccessful(Module module) {
						throw new UnsupportedOperationException();
					}

					@Override
					public void shutdownFailed(Module module, LeapError error) {
						throw new UnsupportedOperationException();
					}
				};
				for (int i = 0, size = modules.size(); i < size; i++) {
					Module module = modules.get(i);
					module.shutdown(moduleManagerDelegate);
				}
				try {
					// Passes the current time minus sessionTime. This is an elapsed time only
					// while sessionTime still holds a start time.
					executeEvent("Shutdown", System.currentTimeMillis()
							- sessionTime);
					DataBaseHelper databaseHelper = DataBaseHelper.getInstance();
					if (databaseHelper != null)
						databaseHelper.close();
					try {
						// Cleared before the caller is told of success. From then on the service
						// getters throw again, and the uncaught-exception handler's wait loop
						// ends.
						startupFlag = false;
						delegate.shutdownSuccessful();
					} catch (Exception e) {
						Logger.log(1, this, e.toString());
					}
				} catch (Exception e) {
					Logger.log(1, this, e.toString());
					ServiceBase serviceBase = new ServiceBase(LocalizedStringBase.getInstance());
					// Failures of the event, or of closing the database, are reported as error 0
					// with the exception attached.
					LeapError error = serviceBase.processError(0);
					error.setException(e);
					try {
						delegate.shutdownFailed(error);
					} catch (Exception e1) {
						Logger.log(1, this, e1.toString());
					}
				}
			}
		}.start();
	}

	/**
	 * Every getter below follows the same pattern. It throws the exception for code 360 until
	 * startup has set startupFlag, then creates its service the first time and returns that same
	 * instance afterwards. There is no synchronization around the creation.
	 */
	public LoginServiceImpl getLoginServiceImpl() throws LeapException {

		if (!startupFlag) {
			ServiceBase serviceBase = new ServiceBase(LocalizedStringBase.getInstance());
			throw serviceBase.processException(360);
		}

		if (loginServiceImpl == null) {
			loginServiceImpl = new LoginServiceImpl();
		}

		return loginServiceImpl;
	}

	public SignupServiceImpl getSignupServiceImpl() throws LeapException {

		if (!startupFlag) {
			ServiceBase serviceBase = new ServiceBase(LocalizedStringBase.getInstance());
			throw serviceBase.processException(360);
		}

		if (signupServiceImpl == null) {
			signupServiceImpl = new SignupServiceImpl();
		}

		return signupServiceImpl;
	}

	@Override
	public AccountHandlingService getAccountHandlingService()
			throws LeapException {

		if (!startupFlag) {
			ServiceBase serviceBase = new ServiceBase(LocalizedStringBase.getInstance());
			throw serviceBase.processException(360);
		}

		if (accountHandlingService == null) {
			accountHandlingService = new AccountHandlingServiceImpl();
		}

		return accountHandlingService;
	}

	/**
	 * Also used by the startup callback and by poisonPill, which cast the result to
	 * ProfileServiceImpl.
	 */
	@Override
	public ProfileService getProfileService() throws LeapException {

		if (!startupFlag) {
			ServiceBase serviceBase = new ServiceBase(LocalizedStringBase.getInstance());
			throw serviceBase.processException(360);
		}

		if (profileService == null) {
			profileService = new ProfileServiceImpl();
		}

		return profileService;
	}
	/**
	 * The field has the concrete type AppSpecificAnonymousServiceImpl but is returned through the
	 * interface.
	 */
	@Override
	public AppSpecificAnonymousService getAppSpecificAnonymousService() throws LeapException {

		if (!startupFlag) {
			ServiceBase serviceBase = new ServiceBase(LocalizedStringBase.getInstance());
			throw serviceBase.processException(360);
		}
		
		if (appSpecificAnonymousService == null) {
			appSpecificAnonymousService = new AppSpecificAnonymousServiceImpl();
		}
		
		return appSpecificAnonymousService;
	}

	@Override
	public AppSpecificNamedService getAppSpecifNamedService()
			throws LeapException {

		if (!startupFlag) {
			ServiceBase serviceBase = new ServiceBase(LocalizedStringBase.getInstance());
			throw serviceBase.processException(360);
		}
		
		if (appSpecificNamedService == null) {
			appSpecificNamedService = new AppSpecificNamedServiceImpl();
		}
		
		return appSpecificNamedService;
	}

	@Override
	public AccountAnonymousService getAccountAnonymousService() throws LeapException {
		if (!startupFlag) {
			ServiceBase serviceBase = new ServiceBase(LocalizedStringBase.getInstance());
			throw serviceBase.processException(360);
		}
		
		if (accountAnonymousService == null) {
			accountAnonymousService = new AccountAnonymousServiceImpl();
		}
		
		return accountAnonymousService;
	}

	@Override
	public AccountNamedService getAccountNamedService() throws LeapException {
		if (!startupFlag) {
			ServiceBase serviceBase = new ServiceBase(LocalizedStringBase.getInstance());
			throw serviceBase.processException(360);
		}
		
		if (accountNamedService == null) {
			accountNamedService = new AccountNamedServiceImpl();
		}
		
		return accountNamedService;
	}

	@Override
	public SystemWideAnonymousService getSystemWideAnonymousService()
			throws LeapException {
		
		if (!startupFlag) {
			ServiceBase serviceBase = new ServiceBase(LocalizedStringBase.getInstance());
			throw serviceBase.processException(360);
		}
		
		if (systemWideAnonymousService == null) {
			systemWideAnonymousService = new SystemWideAnonymousServicesImpl();
		}
		
		return systemWideAnonymousService;
	}

	@Override
	public SystemWideNamedService getSystemWideNamedService()
			throws LeapException {
	
		if (!startupFlag) {
			ServiceBase serviceBase = new ServiceBase(LocalizedStringBase.getInstance());
			throw serviceBase.processException(360);
		}
		
		if (systemWideNamedService == null) {
			systemWideNamedService = new SystemWideNamedServicesImpl();
		}
		
		return systemWideNamedService;
	}

	@Override
	public UtilityService getUtilityService() throws LeapException {

		if (!startupFlag) {
			ServiceBase serviceBase = new ServiceBase(LocalizedStringBase.getInstance());
			throw serviceBase.processException(360);
		}
		
		if (utilityService == null) {
			utilityService = new UtilityServiceImpl();
		}
		
		return utilityService;
	}

	/**
	 * Goes through EventManager, which was built on the same module list. broadcastEvent below
	 * loops over the modules directly.
	 */
	@Override
	public void executeEvent(String event, Object param) {
		eventManager.executeEvent(event, param);
	}

	@Override
	public Object executeQuery(String query, Object param) {
		return queryManager.executeQuery(query, param);
	}

	/**
	 * Falls back to the "Session" preferences when the static field is null. This needs context to
	 * be set, and returns null if nothing was ever stored.
	 */
	@Override
	public String getApplicationCode() {
		if (applicationCode == null) {
			SharedPreferences session = context.getSharedPreferences("Session",
					Context.MODE_PRIVATE);
			applicationCode = session.getString("applicationCode", null);
		}
		return applicationCode;
	}

	@Override
	public String getUrlLeapCentral() {
		if (urlLeapCentral == null) {
			SharedPreferences session = context.getSharedPreferences("Session",
					Context.MODE_PRIVATE);
			urlLeapCentral = session.getString("urlLeapCentral", null);
		}
		return urlLeapCentral;
	}

	/**
	 * Integer.valueOf throws NumberFormatException if the stored string is null or not a number.
	 */
	@Override
	public Integer getApplicationVersion() {
		if (applicationVersion == null) {
			SharedPreferences session = context.getSharedPreferences("Session",
					Context.MODE_PRIVATE);
			applicationVersion = session.getString("applicationVersion", null);
		}
		return Integer.valueOf(applicationVersion);
	}

	@Override
	public Context getContext() {
		return this.context;
	}

	@Override
	public void setContext(Context context) {
		this.context = context;
	}

	/**
	 * A later registration replaces the earlier delegate.
	 */
	@Override
	public void registerPoisonPill(PoisonPillDelegate poisonPillDelegate) {
		this.poisonPillDelegate = poisonPillDelegate;
	}

	@Override
	public boolean isInitialized() {
		return startupFlag;
	}

	/**
	 * Defaults to an empty string, so once this method has run the cached language is never null.
	 */
	@Override
	public String getLanguage() {
		if (language == null) {
			SharedPreferences session = context.getSharedPreferences("Session",
					Context.MODE_PRIVATE);
			language = session.getString("language", "");
		}
		return language;
	}

	/**
	 * This manager's own module startup always ends with startupSuccessful. With no network it
	 * first reports 318, which the manager delegate treats as non-critical. When the network is
	 * reachable, a failed getLeapCentralRegion call is only logged.
	 */
	@Override
	public void startup(Context context, Hashtable<String, String> params,
			JSONRPCClient jsonRPCClient, ModuleManagerDelegate moduleManagerDelegate) {
		Logger.log(0, this, "startup()");
		if (!DeviceConnection.networkReachable()) {
			ServiceBase serviceBase = new ServiceBase(LocalizedStringBase.getInstance());
			LeapError error = serviceBase.processError(318);
			moduleManagerDelegate.startupFailed(getModule(), error);
			moduleManagerDelegate.startupSuccessful(this);
		} else {
			CommunicationHubSync communicationHub = CommunicationHubSync
					.getInstance();
			try {
				communicationHub.getLCGlobalAddressingService().getLeapCentralRegion();
				try {
					//LC is alive.
					moduleManagerDelegate.startupSuccessful(this);
				} catch (Exception e) {
					Logger.log(1, this, e.toString());
				}
			} catch (Exception e) {
				Logger.log(1, this, e.toString());
				try {
					moduleManagerDelegate.startupSuccessful(this);
				} catch (Exception e1) {
					Logger.log(1, this, e1.toString());
				}
			}
		}
	}

	/**
	 * A missing or empty entry counts as false. Any text that does not parse as true (ignoring
	 * case) also gives false.
	 */
	@Override
	public boolean isConciliationMode() {
		SharedPreferences session = context.getSharedPreferences("Session",
				Context.MODE_PRIVATE);
		String conciliationModeStr = session.getString("isConciliationMode",
				"false");
		if (conciliationModeStr.equals("")) {
			conciliationModeStr = null;
		}
		if (conciliationModeStr == null)
			conciliationModeStr = "false";
		inConciliationMode = Boolean.parseBoolean(conciliationModeStr);
		return inConciliationMode;
	}

	/**
	 * Stored as the text "true" or "false", and written with commit so the value is saved before
	 * the method returns.
	 */
	@Override
	public void setInConciliationMode(boolean isConciliationModeTmp) {
		SharedPreferences session = context.getSharedPreferences("Session",
				Context.MODE_PRIVATE);
		Editor edit = session.edit();
		edit.putString("isConciliationMode",
				((Boolean) isConciliationModeTmp).toString());
		edit.commit();
		inConciliationMode = isConciliationModeTmp;
	}
	
	/**
	 * The delegate from shutdown() throws UnsupportedOperationException, so the catch here is what
	 * lets the loop reach the other modules.
	 */
	@Override
	public void shutdown(ModuleManagerDelegate moduleManagerDelegate) {
		try {
			moduleManagerDelegate.shutdownSuccessful(this);
		} catch (Exception e) {
			Logger.log(1, this, e.toString());
		}
	}

	/**
	 * This manager answers no queries and always returns null.
	 */
	@Override
	public Object handleQuery(String query, Object param) {
		return null;
	}

	/**
	 * Events are ignored while context is null, which is the case before startup sets it.
	 */
	@Override
	public void handleEvent(String event, Object param) {
		Logger.log(0, this, "handleEvent(): " + event);
		if (context != null) {
			// Login overwrites sessionTime with the current time.
			if (event.equals("Login")) {
				sessionTime = System.currentTimeMillis();
			}
			else if (event.equals("PoisonPill")) {
				try {
					@SuppressWarnings("unchecked")
					List<String> parameters = (ArrayList<String>) param;
					String subscriberId = parameters.get(0);
					String accountCode = parameters.get(1);
					if (poisonPillDelegate != null) {
						try {
							poisonPillDelegate.execute(accountCode, subscriberId);
						} catch (Exception e) {
							Logger.log(1, this, e.toString());
						}
					}
					// Runs even if the registered delegate threw, because that exception is caught
					// separately.
					poisonPill(accountCode, subscriberId);
				} catch (Exception e) {
					Logger.log(1, this, e.toString());
				}
			}
			else if (event.equals("SessionExpired")) {
				System.out.println("close app");
				
				if(timeoutListener!=null)
					timeoutListener.closeApp();
			}
		}
	}

	@Override
	public void dependencyInjection(Object object) {}


	/**
	 * Subscriber types other than 0 and 3 lose the whole profile. For types 0 and 3 only the named
	 * account and its extensions are removed, and the profile is deleted once no accounts remain.
	 * For example, a type 0 profile with accounts A and B keeps B after poisonPill(A), and is then
	 * saved and made the active profile.
	 */
	public void poisonPill(String accountCode, String subscriberCode) throws Exception {
		Logger.log(0, this, "poisonPill()");
		ProfileDAO profileDAO = new ProfileDAOImp();
		Profile profile = profileDAO.find(subscriberCode);
		if (profile != null) {
			boolean remove = false;
			SubscriberInfoVO subscriberInfoVO = profile.toSubscriberInfoVO();
			int subscriberType = subscriberInfoVO.getSubscriberType();
			if ((subscriberType != 0) && 
					(subscriberType != 3)) {
				remove = true;
			}
			//Remove one access
			else {
				SubscribedAccount subscribedAccount = profile.findSubscribedAccount(accountCode);
				if (subscribedAccount != null) {
					profile.subscribedAccounts.remove(subscribedAccount);
					List<Extension> extensions = profile.extensions;
					// Walks backwards so that removing an entry does not shift the entries still
					// to be checked.
					for (int i = extensions.size() - 1; i >= 0; i--) {
						Extension extension = extensions.get(i);
						if (extension.accountCode.equals(accountCode)) {
							extensions.remove(extension);
						}
					}
				}
				if (profile.subscribedAccounts.isEmpty()) {
					remove = true;
				}
			}
			if (remove) {
				profileDAO.remove(subscriberCode);
			}
			else {
				profileDAO.save(profile);
				// getProfileService throws if startup has not set startupFlag. The profile has
				// already been saved by then.
				ProfileServiceImpl profileService = (ProfileServiceImpl) getProfileService();
				profileService.setActiveProfile(profile);
			}
		}
	}

	@Override
	public Module getModule() {
		return this;
	}


	/**
	 * This module needs no tables of its own.
	 */
	@Override
	public String[] getDBTableCreate() {
		return null;
	}


	@Override
	public String[] getDBTableUpdate() {
		return null;
	}

	@Override
	public void setTimeoutListener(TimeOutListener timeoutListener){
		this.timeoutListener=timeoutListener;
	}
	

	/**
	 * wasScreenOn keeps the previous reading. A session starts only when coming from the
	 * background, with no session running, and the screen on both now and at the last check. For
	 * example, after unlocking a phone whose screen was off at the last stop, only
	 * EnteredForeground is sent.
	 */
	@Override
	public void trackActivityStart(Activity act) {

		Logger.log(0, this, "trackActivityStart() "+act.getClass().getName());
		Context context=getContext();
		boolean wasScreenOn = isScreenOn;
		if (context!=null)
		{
			PowerManager powerManager = (PowerManager)context.getSystemService(context.POWER_SERVICE);
			isScreenOn = powerManager.isScreenOn();
		}

		activitiesActives++;
		boolean startASession = inBackground;
		inBackground = false;

		// Cancels any pending expiry for this view, so returning within the timeout keeps the
		// current session.
		act.getWindow().getDecorView().removeCallbacks(event);

		if(startASession && !inSession && isScreenOn && wasScreenOn) {
			inSession=true;
			sessionTime = System.currentTimeMillis();
			broadcastEvent("SessionStart", sessionTime);
		} else if (startASession) {
			broadcastEvent("EnteredForeground", null);
		}


	}

	/**
	 * When the counter reaches 0, EnteredBackground is broadcast and the expiry runnable is
	 * posted. For example, a timeout of "300" gives a delay of 300000 ms.
	 */
	@Override
	public void trackActivityStop(Activity act) {
		Logger.log(0, this, "trackActivityStop() "+act.getClass().getName());
		Context context=getContext();
		if (context!=null)
		{
			PowerManager powerManager = (PowerManager)context.getSystemService(context.POWER_SERVICE);
			isScreenOn = powerManager.isScreenOn();
		}
		activitiesActives--;

		inBackground = activitiesActives==0 ? true:false;

		if(inBackground && act!=null) {

			long timeoutMillis=Long.valueOf(timeoutInSeconds)*1000;

			broadcastEvent("EnteredBackground", null);

			act.getWindow().getDecorView()
			.postDelayed(event, timeoutMillis);
		}
	}

	/**
	 * Calls each module in list order on the calling thread, including this manager. An exception
	 * from any module stops the loop and reaches the caller.
	 */
	private void broadcastEvent(String event, Object param){

		for(int i=0,size=modules.size();i<size;i++){
			Module mod = modules.get(i);
			mod.handleEvent(event, param);

		}
	}

	/**
	 * Returns a start time while a session runs, and a session length after SessionExpired has
	 * replaced it.
	 */
	@Override
	public long getSessionTime() {
		return sessionTime;
	}
	
	/**
	 * Reads "leapconfig.prop" from the app's assets. If the file cannot be opened or read,
	 * whatever was loaded so far is returned, and the stream is closed in finally.
	 */
	public Properties loadProperties(){
		 Resources resources = context.getResources();
	      AssetManager assetManager = resources.getAssets();
	      
	      // Read from the /assets directory
	      Properties properties=new Properties();
	        InputStream inputStream = null;
	        try {
	            inputStream = assetManager.open("leapconfig.prop");
	            properties.load(inputStream);
	        } catch (IOException e) {
	            e.printStackTrace();
	        } finally {
	            if (inputStream != null) {
	                try {
	                    inputStream.close();
	                } catch (IOException e) {
	                    e.printStackTrace();
	                }
	            }
	        }
	        
	        return properties;
	}


}
