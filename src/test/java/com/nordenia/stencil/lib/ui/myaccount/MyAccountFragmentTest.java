/*
 * Logs in a member, hosts the account fragment and checks that the first-name field is filled from
 * the profile. The test then edits the field, presses the update button and polls the backend's
 * member record until FirstName holds the new value. The backend is started before each test and
 * stopped after it.
 */
package com.nordenia.stencil.lib.ui.myaccount;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.EditText;

import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.ShellSession;

import backend.BackendServer;
import backend.TestBackend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyAccountFragmentTest {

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
    public void anEditedNameIsSavedInTheProfile() throws Exception {
        ShellSession.startAndLogin("luis.moreno@example.com", "246810");
        MyAccountFragment fragment = new MyAccountFragment();
        ShellSession.host(fragment);
        View view = fragment.getView();
        // Proves the starting value, which comes from the logged-in profile, before editing it.
        assertEquals("Luis", ((EditText) view.findViewById(R.id.stencil__myaccount_first_name_edit)).getText().toString());

        ((EditText) view.findViewById(R.id.stencil__myaccount_first_name_edit)).setText("Luisa");
        view.findViewById(R.id.stencil__myaccount_update1_button).performClick();

        // The profile changes only after the update request completes, so the check polls instead
        // of asserting once.
        ShellSession.waitFor(() -> "Luisa".equals(server.members()
                .byLoginKey("luis.moreno@example.com#SALESDEMO").profile.get("FirstName").getAsString()));
    }
}
