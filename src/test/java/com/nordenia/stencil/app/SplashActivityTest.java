/*
 * Starts the TestBackend server, builds SplashActivity through its full setup with external
 * storage reported as mounted, and then rotates it to landscape while it is still starting. The
 * test waits until the activity is finishing and checks the action of the next activity the
 * application started. The server is stopped in a finally block, so a failed wait or assertion
 * still shuts it down.
 */
package com.nordenia.stencil.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;
import android.os.Environment;

import com.nordenia.stencil.lib.ui.ShellSession;

import backend.BackendServer;
import backend.TestBackend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

/** The launcher screen: the start goes on when the phone turns, and ends on the login screen. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void turningThePhoneWhileStartingKeepsTheStartAndOpensLogin() throws Exception {
        BackendServer server = TestBackend.start();
        try {
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
            // Copies the current configuration so that only the orientation differs, and
            // configurationChange then applies it to the running activity as a rotation would.
            Configuration turned = new Configuration(controller.get().getResources().getConfiguration());
            turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
            controller.configurationChange(turned);

            ShellSession.waitFor(() -> controller.get().isFinishing());
            // The expected action is the login screen's intent action.
            assertEquals("com.nordenia.shaklee.phone.salesfactor.STENCIL.LOGIN",
                    shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
        } finally {
            server.stop();
        }
    }
}
