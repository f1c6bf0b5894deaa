/*
 * Logs in against a back-end server that is started for each test and stopped after it. The test
 * changes the PIN on ChangePinActivity by typing the new one into both boxes and pressing next. It
 * then asks the server directly which PIN it now accepts.
 */
package com.nordenia.stencil.lib.ui.authenticator;

import static org.junit.Assert.assertFalse;

import android.widget.Button;

import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.ShellSession;

import backend.BackendServer;
import backend.RpcError;
import backend.TestBackend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChangePinActivityTest {

    private BackendServer server;

    @Before
    public void startServer() throws Exception {
        server = TestBackend.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void theNewPinLogsInAndTheOldOneNoLonger() throws Exception {
        ShellSession.startAndLogin("luis.moreno@example.com", "246810");
        ChangePinActivity activity = Robolectric.setupActivity(ChangePinActivity.class);

        ShellSession.typePin(activity.findViewById(R.id.stencil__authenticator_changepin_newpin), "975310");
        ShellSession.typePin(activity.findViewById(R.id.stencil__authenticator_changepin_confirmpin), "975310");
        ((Button) activity.findViewById(R.id.stencil__authenticator_signup_next_button)).performClick();

        // The change reaches the server in the background, so the test polls until the new PIN
        // logs in, and only then checks that the old PIN fails.
        ShellSession.waitFor(() -> logsIn("975310"));
        assertFalse(logsIn("246810"));
    }

    /**
     * The login id sent to the server is the e-mail with a #SALESDEMO suffix, and an RpcError from
     * the server counts as rejection.
     */
    private boolean logsIn(String pin) {
        try {
            server.members().checkLogin("luis.moreno@example.com#SALESDEMO", pin);
            return true;
        } catch (RpcError e) {
            return false;
        }
    }
}
