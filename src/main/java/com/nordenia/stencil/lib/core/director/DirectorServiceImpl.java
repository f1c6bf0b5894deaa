/*
 * Coordinates a priority-ordered set of modules with the mobile library manager. addModule
 * collects modules until the library reports a successful startup. start sorts the modules, calls
 * prepare on each in order, registers this object as the poison-pill delegate, and then starts the
 * library with parameters read from app resources, reporting the outcome through the optional
 * callback. stop, checkVersion and getLastSubscriberLoggedIn forward to the library and turn its
 * delegate results into callback calls or a return value. execute and notifyLogin pass library
 * events on to the registered modules.
 */
package com.nordenia.stencil.lib.core.director;

import android.app.Application;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.api.UtilityService;
import com.nordenia.leaplibrary.api.delegates.MobileLibraryManagerDelegate;
import com.nordenia.leaplibrary.api.delegates.PoisonPillDelegate;
import com.nordenia.leaplibrary.api.delegates.UtilityServiceDelegate;
import com.nordenia.leaplibrary.api.vo.SubscriberInfoVO;
import com.nordenia.leaplibrary.commons.device.DeviceConnection;
import com.nordenia.leaplibrary.commons.error.LeapError;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.director.callback.CheckVersionCallback;
import com.nordenia.stencil.lib.core.director.callback.StartCallback;
import com.nordenia.stencil.lib.core.director.callback.StopCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Defines the default {@link DirectorService} implementation.
 *
 */
public class DirectorServiceImpl implements DirectorService, PoisonPillDelegate {

    /**
     * Used only to log non-critical startup errors and the entry into checkVersion.
     */
    private static final Logger LOG = LoggerFactory.getLogger(DirectorServiceImpl.class);

    /**
     * Injected into the field and used by start to read the startup parameters; the constructor
     * reads its two codes from its own Application argument instead.
     */
    @Inject
    private Application application;

    /**
     * The mobile library.
     */
    @Inject
    private MobileLibraryManager mobileLibraryManager;

    /**
     * A list of registered modules.
     */
    private List<Module> modulesList;

    /**
     * An indicator to know if the director has already been started or not.
     */
    private boolean isStarted;

    /**
     * Read once at construction; it is sent with checkVersion and compared with the account code
     * passed to execute, which acts on modules only on an exact match.
     */
    private final String configAccountCode;

    /**
     * Read once at construction and sent as the application code in checkVersion.
     */
    private final String configApplicationCode;

    /**
     * Injected constructor; reads the configured account and application codes.
     */
    @Inject
    public DirectorServiceImpl(Application application) {
        this.isStarted = false;
        this.modulesList = new ArrayList<Module>();
        // Both codes come from string resources, so a missing resource makes getString fail here,
        // when the object is built, rather than later.
        configAccountCode = application.getString(R.string.ACCOUNT_CODE);
        configApplicationCode = application.getString(R.string.APPLICATION_CODE);
    }

    /**
     * A comparator implementation that overrides {@link Comparator#compare(Object, Object)} method in order to
     * define how modules must be compared in relation with the order in which they must be started/executed.
     */
    private static final Comparator<Module> MODULES_COMPARATOR = new Comparator<Module>() {
        @Override
        public int compare(Module m1, Module m2) {
            // Orders by ascending priority, so a module with priority 1 runs before one with
            // priority 5; Collections.sort is stable, so modules with equal priority keep the
            // order in which they were added.
            return m1.getPriority() < m2.getPriority() ? -1 : m1.getPriority() == m2.getPriority() ? 0 : 1;
        }
    };

    @Override
    public void addModule(Module module) {
        // isStarted becomes true only when the library reports success or a non-critical error, so
        // modules can still be added between a call to start and that report.
        if (this.isStarted) {
            throw new RuntimeException("You can't add a module when the director object has already been started");
        }
        // Duplicates are not checked, so adding the same module twice makes it prepared, notified
        // and given the pill twice.
        this.modulesList.add(module);
    }

    @Override
    public void start(final StartCallback callback) {
        // Sort the modules list.
        Collections.sort(this.modulesList, MODULES_COMPARATOR);

        // Each module is prepared in priority order before the library is started, so prepare runs
        // even if startup later fails.
        for (Module module : this.modulesList) {
            module.prepare();
        }

        // Registering this object lets the library call execute with an account code and
        // subscriber id; registration happens before startup is requested.
        mobileLibraryManager.registerPoisonPill(this);

        // Start the mobile library.
        Hashtable<String, String> params = new Hashtable<String, String>();
        // Every startup setting is read from app resources as a string, including the boolean
        // ones, and stored under a fixed parameter name.
        params.put("debug", this.application.getString(R.bool.debug));
        params.put("applicationcode", this.application.getString(R.string.APPLICATION_CODE));
        params.put("urlleapcentral", this.application.getString(R.string.URL_CENTRAL));
        params.put("applicationversion", this.application.getString(R.string.APPLICATION_VERSION));
        params.put("urlwebsocket", this.application.getString(R.string.URL_WEBSOCKET));
        params.put("priorityfeeds", this.application.getString(R.string.PRIORITY_FEEDS));
        params.put("logMode", this.application.getString(R.bool.LOG_MODE));
        params.put("accountcode", this.application.getString(R.string.ACCOUNT_CODE));
        params.put("activationcode", this.application.getString(R.string.ACTIVATION_CODE));
        params.put("max_use_reports_queue_size", this.application.getString(R.string.MAX_USE_REPORTS_QUEUESIZE));
        params.put("excludedreports", this.application.getString(R.string.EXCLUDED_REPORTS));
        params.put("autoacceptoondemand", this.application.getString(R.bool.AUTOACCEPT_ONDEMAND));
        params.put("timeoutinseconds", this.application.getString(R.string.BackgroundTimeoutInSeconds));
        // The third argument is passed as null; of this delegate only the startup methods act,
        // because shutdown outcomes are handled by the delegate created in stop.
        this.mobileLibraryManager.startup(this.application, params, null, new MobileLibraryManagerDelegate() {
            @Override
            public void startupSuccessful() {
                // Set before the callback, so addModule already rejects modules by the time
                // startSuccess runs.
                DirectorServiceImpl.this.isStarted = true;
                if (callback != null) {
                    callback.startSuccess();
                }
            }

            @Override
            public void startupFailed(LeapError error) {
                if (callback != null) {
                    callback.startFailed(error);
                }
            }

            @Override
            public void shutdownSuccessful() {
            }

            @Override
            public void shutdownFailed(LeapError error) {
            }

            @Override
            public void startupDetectedNonCriticalError(LeapError error) {
                LOG.error("non critical error in startup {}", error);
                // A non-critical error is logged and then handled exactly like a success, so
                // isStarted becomes true and startSuccess is called.
                startupSuccessful();
            }
        });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void stop(final StopCallback callback) {
        // Only the shutdown methods of this delegate act, and each forwards to the optional
        // callback; the startup methods are empty.
        this.mobileLibraryManager.shutdown(new MobileLibraryManagerDelegate() {

            @Override
            public void startupSuccessful() {
            }

            @Override
            public void startupFailed(LeapError error) {
            }

            @Override
            public void shutdownSuccessful() {
                if (callback != null) {
                    callback.stopSucessful();
                }
            }

            @Override
            public void shutdownFailed(LeapError error) {
                if (callback != null) {
                    callback.stopFailed(error);
                }
            }

            @Override
            public void startupDetectedNonCriticalError(LeapError leapException) {
            }
        });
    }

    @Override
    public void checkVersion(final CheckVersionCallback callback) {
        LOG.info("checkVersion");

        // Reachability is checked first; without a network the library is not called and the
        // failure is reported at once.
        boolean isconnected = DeviceConnection.networkReachable();

        if (isconnected) {
            try {
                // getUtilityService and checkVersion may throw LeapException, which is caught
                // below and reported as a failed check.
                UtilityService utilityService = this.mobileLibraryManager.getUtilityService();
                // Sends the configured account and application codes with fixed platform and
                // device strings.
                utilityService.checkVersion(this.configAccountCode, this.configApplicationCode, "Android",
                        "Android phone", new UtilityServiceDelegate() {

                            @Override
                            public void isDeviceInUseSuccessful(boolean inUse) {
                            }

                            @Override
                            public void isDeviceInUseFailed(LeapError error) {
                            }

                            @Override
                            public void getTermsURLSuccessful(String termsUrl) {
                            }

                            @Override
                            public void getTermsURLFailed(LeapError error) {
                            }

                            @Override
                            public void getBaseURLSuccessful(String baseUrl) {
                            }

                            @Override
                            public void getBaseURLFailed(LeapError error) {
                            }

                            @Override
                            public void checkVersionSuccessfulILocalVersionIsMinor(boolean localVersionIsMinor,
                                    boolean needFullUpdate, LeapException versionMessage) {
                                // The description may carry an update URL after an
                                // "AdditionalData=" marker, which is 15 characters long; the text
                                // before the marker is the message and the text after it is the
                                // URL.
                                String message = "";
                                String updateURL = "";
                                if (versionMessage != null) {
                                    message = versionMessage.getDescription();
                                }
                                if (message.length() > 0) {
                                    int separatorPosition = message.indexOf("AdditionalData=");

                                    // If the marker is at the start, the whole remainder is the
                                    // URL and no message is kept. If it comes later, "Update
                                    // nowAdditionalData=X" gives the message "Update now" and the
                                    // URL "X". If it is absent, indexOf gives -1, the description
                                    // stays the message and the URL stays empty.
                                    if (separatorPosition == 0) {
                                        updateURL = message.substring(15, message.length());
                                        message = "";

                                    } else if (separatorPosition > 0) {
                                        updateURL = message.substring(separatorPosition + 15, message.length());
                                        message = message.substring(0, separatorPosition);
                                    }

                                }
                                // Only a local version reported as minor leads to the with-update
                                // callback, which carries needFullUpdate and the parsed message
                                // and URL; otherwise no update is needed.
                                if (localVersionIsMinor) {
                                    if (callback != null) {
                                        callback.sendCheckVersionSuccessfulWithUpdate(needFullUpdate, message,
                                                updateURL);
                                    }

                                } else {
                                    if (callback != null) {
                                        callback.sendCheckVersionSuccessfulWithoutUpdate();
                                    }

                                }
                            }

                            @Override
                            public void checkVersionSuccessful() {
                                if (callback != null) {
                                    callback.sendCheckVersionSuccessfulWithoutUpdate();
                                }
                            }

                            @Override
                            public void checkVersionFailed(LeapError error) {
                                if (callback != null) {
                                    callback.sendCheckVersionFailed(error);
                                }
                            }

                            @Override
                            public void registerPushTokenSuccesful() {
                            }

                            @Override
                            public void registerPushTokenFailed(LeapError error) {
                            }
                        });
            } catch (LeapException e) {
                if (callback != null) {
                    // The caught exception is wrapped in a LeapError, so the callback sees a
                    // single failure path for both delegate errors and thrown exceptions.
                    callback.sendCheckVersionFailed(new LeapError(e));
                }
            }
        } else {
            if (callback != null) {
                // The local no-network error is created only when a callback exists to receive it.
                LeapError error = new LeapError(789, "Application");
                error.setDescription("No network");
                callback.sendCheckVersionFailed(error);
            }
        }
    }

    @Override
    public void execute(String accountCode, String subscriberId) {
        // accountCode must be non-null; a pill for any account other than the configured one is
        // ignored.
        if (accountCode.equals(this.configAccountCode)) {
            // The list is sorted again so that modules receive the pill in priority order even if
            // start was never called.
            Collections.sort(this.modulesList, MODULES_COMPARATOR);
            for (Module module : this.modulesList) {
                module.executePoissonPill(subscriberId);
            }
        }
    }

    @Override
    public void notifyLogin(String subscriberId) {
        // Modules are notified in the current list order, which is priority order once start or
        // execute has sorted the list and insertion order before that.
        for (Module module : this.modulesList) {
            module.notifyLogin(subscriberId);
        }
    }

    @Override
    public SubscriberInfoVO getLastSubscriberLoggedIn() {
        // Returns null when getting the utility service or the subscriber throws LeapException;
        // the trace is only printed, so callers must handle null.
        SubscriberInfoVO subsc = null;
        try {
            UtilityService utilityService = this.mobileLibraryManager.getUtilityService();
            subsc = utilityService.getLastSubscriberLoggedIn();

        } catch (LeapException e) {
            e.printStackTrace();
        }
        return subsc;
    }

}
