package com.nordenia.stencil.lib.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;

import com.google.inject.Injector;
import com.nordenia.leaplibrary.commons.error.LeapError;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.authenticator.AuthenticatorService;
import com.nordenia.stencil.lib.core.director.DirectorService;
import com.nordenia.stencil.lib.core.director.callback.StartCallback;

import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import roboguice.RoboGuice;

/**
 * For the shell's screen tests: starts the app's services as the splash screen does, logs in as
 * the login screen does (against the back-end stand-in the test started), types PINs and waits
 * for the screens' background work.
 */
public final class ShellSession {

    private ShellSession() {
    }

    public static Injector injector() {
        return RoboGuice.getInjector((Application) RuntimeEnvironment.getApplication());
    }

    public static void startAndLogin(String email, String pin) throws Exception {
        final AtomicBoolean started = new AtomicBoolean();
        injector().getInstance(DirectorService.class).start(new StartCallback() {
            @Override
            public void startSuccess() {
                started.set(true);
            }

            @Override
            public void startFailed(LeapError error) {
                throw new AssertionError("start failed: " + error);
            }
        });
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return started.get();
            }
        });
        injector().getInstance(AuthenticatorService.class).login(email, pin);
    }

    /** A plain screen of the shell that shows the fragment, as the main screen shows its content. */
    public static class Host extends BaseFragmentActivity {
    }

    public static Host host(Fragment fragment) {
        Host host = Robolectric.setupActivity(Host.class);
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        host.getSupportFragmentManager().executePendingTransactions();
        return host;
    }

    /** Types the digits into a PinView, box by box. */
    public static void typePin(View pinView, String pin) {
        int[] boxes = { R.id.stencil__edittext1, R.id.stencil__edittext2, R.id.stencil__edittext3,
                R.id.stencil__edittext4, R.id.stencil__edittext5, R.id.stencil__edittext6 };
        for (int i = 0; i < boxes.length; i++) {
            ((EditText) pinView.findViewById(boxes[i])).setText(pin.substring(i, i + 1));
        }
    }

    /**
     * Runs the main looper until the condition holds (background tasks run on their own threads);
     * its clock moves on with the wait, so delayed messages (a loader's update throttle) run too.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 60000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.call()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(50);
        }
    }
}
