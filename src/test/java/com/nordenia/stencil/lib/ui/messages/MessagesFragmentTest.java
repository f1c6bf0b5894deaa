/*
 * Drives the messages inbox. The first test waits for the two synced messages, taps one and checks
 * that it becomes read and that the picture screen is started. The second opens the suggestions
 * dialog from the action bar and checks that the typed text reaches the backend's outbox. Before
 * each test openTheInbox starts a new backend, logs in, takes the MessagesService from the session
 * injector and hosts a fresh MessagesFragment; stopServer shuts the backend down afterwards. The
 * a_ and b_ prefixes with NAME_ASCENDING fix the order the class comment relies on.
 */
package com.nordenia.stencil.lib.ui.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.messages.MessagesService;
import com.nordenia.stencil.lib.core.messages.entity.Messages;
import com.nordenia.stencil.lib.ui.ShellSession;
import com.nordenia.stencil.lib.ui.suggestions.SuggestionsDialogFragment;

import backend.BackendServer;
import backend.Members;
import backend.TestBackend;

import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The client library keeps its feed state in static singletons for as long as a Robolectric
 * sandbox lives, while each test starts with empty app tables: a Config no other class uses gives
 * this class a sandbox of its own, and the test that needs the messages feed synced runs first.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.nordenia.stencil.lib.ui.messages")
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MessagesFragmentTest {

    private BackendServer server;
    private MessagesService messagesService;
    private MessagesFragment inbox;
    /**
     * The activity hosting the inbox; its action bar holds the suggestions button and its support
     * fragment manager holds the dialog.
     */
    private ShellSession.Host host;

    @Before
    public void openTheInbox() throws Exception {
        server = TestBackend.start();
        ShellSession.startAndLogin("ana.diaz@example.com", "123456");
        messagesService = ShellSession.injector().getInstance(MessagesService.class);
        inbox = new MessagesFragment();
        host = ShellSession.host(inbox);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void a_listsTheMessagesAndATapMarksOneReadAndShowsItsPicture() throws Exception {
        ListView list = (ListView) inbox.getView().findViewById(R.id.stencil__messages_main_list);
        // Both the service and the adapter must report two messages, since the service can hold
        // the synced rows before the list has reloaded.
        ShellSession.waitFor(() -> messagesService.getMessages().size() == 2 && list.getAdapter().getCount() == 2);
        // countMessages starts at 2 and must fall to 1 after the tap, which is how the test tells
        // that one message was marked read.
        assertEquals(2, messagesService.countMessages());

        int position = 0;
        // Finds the row by title, so the test does not depend on the order in which the adapter
        // lists the messages.
        while (!((Messages) list.getAdapter().getItem(position)).getTitle().equals("The spring catalog is out")) {
            position++;
        }
        // performItemClick needs a row view, so one is built from the adapter; the position is
        // also passed as the id argument.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        ShellSession.waitFor(() -> messagesService.countMessages() == 1);

        // Indexing the service's list with the adapter position requires both to hold the messages
        // in the same order.
        assertTrue(messagesService.getMessages().get(position).isReaded());
        // Robolectric records started activities instead of launching them; the next one recorded
        // must be the picture screen.
        Intent picture = shadowOf(host).getNextStartedActivity();
        assertEquals(MessageImageActivity.class.getName(), picture.getComponent().getClassName());
    }

    @Test
    public void b_aSuggestionSentFromTheInboxReachesTheBackEnd() throws Exception {
        host.getActionBar().getCustomView().findViewById(R.id.actionbar_right).performClick();
        // The dialog appears only after its fragment transaction runs, so the test waits for it
        // before touching its fields.
        ShellSession.waitFor(() -> findSuggestions() != null);
        SuggestionsDialogFragment dialog = findSuggestions();
        ((EditText) dialog.getView().findViewById(R.id.stencil__suggestions_edit)).setText("More videos, please");
        dialog.getView().findViewById(R.id.stencil__suggestions_buttonsend).performClick();

        // Polls the backend's recorded mails until one is addressed to the suggestions mailbox and
        // contains the typed text.
        ShellSession.waitFor(() -> {
            for (Members.Mail mail : server.members().outbox()) {
                if (mail.to.equals("suggestions@example.com") && mail.text.contains("More videos, please")) {
                    return true;
                }
            }
            return false;
        });
    }

    /**
     * Returns the dialog only once its view exists, so callers can reach its edit field and
     * button; it returns null until then.
     */
    private SuggestionsDialogFragment findSuggestions() {
        for (android.support.v4.app.Fragment fragment : host.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof SuggestionsDialogFragment && fragment.getView() != null) {
                return (SuggestionsDialogFragment) fragment;
            }
        }
        return null;
    }
}
