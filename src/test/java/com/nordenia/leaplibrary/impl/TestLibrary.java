/*
 * Helpers for tests that run the whole library. start registers the given modules on the singleton
 * manager, calls startup and blocks until the delegate reports. idle tells whether background
 * syncing has settled, and appParams reads the startup settings from the app's resources. start
 * fails the test through its assertions rather than returning a half-started manager.
 */
package com.nordenia.leaplibrary.impl;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.api.Module;
import com.nordenia.leaplibrary.api.delegates.MobileLibraryManagerDelegate;
import com.nordenia.leaplibrary.commons.error.LeapError;
import com.nordenia.leaplibrary.feeding.impl.UpdateFeedManager;
import com.nordenia.leaplibrary.feeding.impl.dao.AssetDownloadDAOImpl;
import com.nordenia.leaplibrary.feeding.impl.entities.AssetDownload;
import com.nordenia.stencil.lib.R;

import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Starts the client library as the app does (modules registered, then startup with the app's
 * settings), for tests against the back-end stand-in.
 */
public final class TestLibrary {

    /**
     * Only static helpers, so no instances are made.
     */
    private TestLibrary() {
    }

    /**
     * Returns the singleton manager once startup has succeeded. Modules are registered in the
     * order given, all before startup is called, and an empty argument list registers none.
     */
    public static MobileLibraryManager start(Context context, Hashtable<String, String> params,
            Module... modules) throws Exception {
        MobileLibraryManager manager = MobileLibraryFactory.getInstance();
        for (Module module : modules) {
            manager.registerModule(module);
        }
        // Either startup callback releases the latch, and the one-slot array carries a failure out
        // of the anonymous delegate.
        final CountDownLatch started = new CountDownLatch(1);
        final LeapError[] failure = new LeapError[1];
        manager.startup(context, params, null, new MobileLibraryManagerDelegate() {
            @Override
            public void startupSuccessful() {
                started.countDown();
            }

            @Override
            public void startupFailed(LeapError error) {
                failure[0] = error;
                started.countDown();
            }

            @Override
            public void shutdownSuccessful() {
            }

            @Override
            public void shutdownFailed(LeapError error) {
            }

            @Override
            public void startupDetectedNonCriticalError(LeapError error) {
            }
        });
        // Fails on a 30-second timeout or a startupFailed error, so callers only get a manager
        // whose startup reported success.
        assertTrue(started.await(30, TimeUnit.SECONDS));
        assertNull(failure[0]);
        return manager;
    }

    /** Whether the library's sync threads are idle: no feed is being updated and no download waits. */
    public static boolean idle() throws Exception {
        // Pending downloads are looked up for the current subscriber, and a null list counts as
        // none.
        String subscriber = new ProfileServiceImpl().getCurrentSubscriber();
        List<AssetDownload> pending = new AssetDownloadDAOImpl().getPendingDownload(subscriber);
        // Idle only when both hold: the feed manager is not active and no download is waiting.
        return !UpdateFeedManager.getInstance().isActive() && (pending == null || pending.isEmpty());
    }

    /** The startup parameters as DirectorServiceImpl builds them from the app's settings. */
    public static Hashtable<String, String> appParams(Context context) {
        // The keys are the names startup reads, and each value comes from a string or bool
        // resource of the app.
        Hashtable<String, String> params = new Hashtable<String, String>();
        params.put("debug", context.getString(R.bool.debug));
        params.put("applicationcode", context.getString(R.string.APPLICATION_CODE));
        params.put("urlleapcentral", context.getString(R.string.URL_CENTRAL));
        params.put("applicationversion", context.getString(R.string.APPLICATION_VERSION));
        params.put("urlwebsocket", context.getString(R.string.URL_WEBSOCKET));
        params.put("priorityfeeds", context.getString(R.string.PRIORITY_FEEDS));
        params.put("logMode", context.getString(R.bool.LOG_MODE));
        params.put("accountcode", context.getString(R.string.ACCOUNT_CODE));
        params.put("activationcode", context.getString(R.string.ACTIVATION_CODE));
        params.put("max_use_reports_queue_size", context.getString(R.string.MAX_USE_REPORTS_QUEUESIZE));
        params.put("excludedreports", context.getString(R.string.EXCLUDED_REPORTS));
        params.put("autoacceptoondemand", context.getString(R.bool.AUTOACCEPT_ONDEMAND));
        params.put("timeoutinseconds", context.getString(R.string.BackgroundTimeoutInSeconds));
        return params;
    }
}
