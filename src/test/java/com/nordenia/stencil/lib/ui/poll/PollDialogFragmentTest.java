/*
 * Logs in so the polls feed syncs, shows the poll dialog from a hosted empty fragment, ticks the
 * option labelled Nutrition and votes. It then polls the backend's sales area until an answer for
 * the spring catalog poll appears. It checks the option id that was sent and that the service no
 * longer returns a poll. The backend is started and stopped around each test.
 */
package com.nordenia.stencil.lib.ui.poll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.google.gson.JsonObject;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.polls.PollsService;
import com.nordenia.stencil.lib.ui.ShellSession;

import backend.BackendServer;
import backend.SalesArea;
import backend.TestBackend;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The client library keeps its feed state in static singletons for as long as a Robolectric
 * sandbox lives, while each test starts with empty app tables: a Config no other class uses gives
 * this class a sandbox of its own, where its login syncs the polls feed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.nordenia.stencil.lib.ui.poll")
public class PollDialogFragmentTest {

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
    public void theChosenOptionReachesTheBackEndAndThePollIsNotShownAgain() throws Exception {
        ShellSession.startAndLogin("ana.diaz@example.com", "123456");
        final PollsService polls = ShellSession.injector().getInstance(PollsService.class);
        // Waiting here makes sure a poll exists before the dialog is created.
        ShellSession.waitFor(() -> polls.findPolls() != null);

        PollDialogFragment dialog = new PollDialogFragment();
        // The empty fragment only provides a host activity whose support fragment manager can show
        // the dialog.
        dialog.show(ShellSession.host(new android.support.v4.app.Fragment()).getSupportFragmentManager(), "poll");
        ShellSession.waitFor(() -> dialog.getView() != null);
        View view = dialog.getView();
        LinearLayout options = (LinearLayout) view.findViewById(R.id.stencil__poll_layout);
        // Options are matched by their label; children of the layout that are not checkboxes are
        // passed over.
        for (int i = 0; i < options.getChildCount(); i++) {
            View option = options.getChildAt(i);
            if (option instanceof CheckBox && ((CheckBox) option).getText().toString().equals("Nutrition")) {
                option.performClick();
            }
        }
        view.findViewById(R.id.stencil__poll_buttonvote).performClick();

        ShellSession.waitFor(() -> !SalesArea.of(server).answers("poll-spring-catalog").isEmpty());
        List<JsonObject> answers = SalesArea.of(server).answers("poll-spring-catalog");
        // OptionIds is a JSON array compared as serialized text, so it must hold exactly the one
        // ticked option.
        assertEquals("[\"opt-nutrition\"]", answers.get(0).get("OptionIds").toString());
        // After the vote findPolls returns null, which keeps the poll from being shown again.
        assertNull(polls.findPolls());
    }
}
