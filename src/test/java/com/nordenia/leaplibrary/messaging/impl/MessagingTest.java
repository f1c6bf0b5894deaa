/*
 * Drives the messaging module end to end against a local back end that is started once for the
 * class, with a fresh library start before each test. The class registers its own message type on
 * the back end. Its handler sums quantity times price over the message's lines and answers with
 * the message id, the sender's member id and the total. One test uses it to check a full send
 * round trip and the error for a type with no handler. The other test logs in two users in turn
 * and reads each one's messages through the asynchronous user message service, waiting on a latch
 * for its delegate.
 */
package com.nordenia.leaplibrary.messaging.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.commons.error.LeapError;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.commons.utils.GUID;
import com.nordenia.leaplibrary.impl.AccountNamedServiceImpl;
import com.nordenia.leaplibrary.impl.TestLibrary;
import com.nordenia.leaplibrary.messaging.api.MessagingModuleManager;
import com.nordenia.leaplibrary.messaging.api.delegates.UserMessageServiceDelegate;
import com.nordenia.leaplibrary.messaging.api.vo.MessageForUserVOList;
import com.nordenia.leaplibrary.messaging.api.vo.StagedMessageVO;
import com.nordenia.leaplibrary.messaging.api.vo.SubscriberMessageVO;

import backend.BackendServer;
import backend.MessagingArea;
import backend.TestBackend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Messages to the back end and from it, through the messaging module as the app registers and
 * calls it, against the back-end stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MessagingTest {

    private static final String ACCOUNT = "SALESDEMO";
    /**
     * One manager shared by both tests and passed to TestLibrary.start before each of them; the
     * services the tests call are taken from it.
     */
    private static final MessagingModuleManager MESSAGING = new MessagingModuleManagerImpl();

    private static BackendServer server;

    private AccountNamedServiceImpl named;

    @BeforeClass
    public static void startBackend() throws Exception {
        server = TestBackend.start();
        // A message type of this test: the order total of the lines, for the sender's member id.
        MessagingArea.of(server).type("TestOrderTotal", message -> {
            double total = 0;
            for (JsonElement line : message.json().getAsJsonArray("Lines")) {
                JsonObject item = line.getAsJsonObject();
                // Quantity times unit price for each line, accumulated as a double.
                total += item.get("Qty").getAsInt() * item.get("Price").getAsDouble();
            }
            JsonObject reply = new JsonObject();
            reply.addProperty("MessageId", message.id);
            reply.addProperty("MemberId", message.session.subscriber.memberId);
            reply.addProperty("Total", total);
            return reply;
        });
    }

    @AfterClass
    public static void stopBackend() {
        server.stop();
    }

    @Before
    public void startLibrary() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MobileLibraryManager manager = TestLibrary.start(app, TestLibrary.appParams(app), MESSAGING);
        named = (AccountNamedServiceImpl) manager.getAccountNamedService();
    }

    @Test
    public void aMessageIsAnsweredByItsTypeAndAnUnknownTypeIsAnError() throws Exception {
        // The login has to come first, since the member id in the reply is read from the session
        // it opens.
        named.login("ana.diaz@example.com", ACCOUNT, "123456", false);
        MessagingServiceImpl messagingService = (MessagingServiceImpl) MESSAGING.getMessagingService();
        JSONArray lines = new JSONArray()
                .put(new JSONObject().put("Qty", 2).put("Price", 3.5))
                .put(new JSONObject().put("Qty", 1).put("Price", 10));
        SubscriberMessageVO vo = message("TestOrderTotal", new JSONObject().put("Lines", lines));

        // The reply is taken from the returned staged message, whose text is the handler's JSON.
        StagedMessageVO staged = messagingService.sendMessage(vo);

        JSONObject reply = new JSONObject(staged.getMessage());
        assertEquals(vo.getId(), reply.getString("MessageId"));
        assertEquals("100234", reply.getString("MemberId"));
        // 2 x 3.5 + 1 x 10 = 17.0, the sum the handler computes.
        assertEquals(17.0, reply.getDouble("Total"), 0.001);

        try {
            // A type with no handler on the back end must throw a LeapException rather than return
            // a reply.
            messagingService.sendMessage(message("NoSuchType", new JSONObject()));
            fail("an unknown message type was answered");
        } catch (LeapException e) {
            assertEquals(46, e.getCode());
            assertEquals("LeapCentral", e.getDomain());
            assertEquals("The server does not take this kind of message.", e.getDescription());
        }
    }

    @Test
    public void messagesToTheUserAreReadAtLogin() throws Exception {
        named.login("ana.diaz@example.com", ACCOUNT, "123456", false);
        List<String> texts = messagesToUser();
        assertEquals(2, texts.size());
        assertTrue(texts.contains("Your monthly report is ready."));

        // A second login replaces the first user's session, so the next read returns only the
        // second user's messages.
        named.login("luis.moreno@example.com", ACCOUNT, "246810", false);
        texts = messagesToUser();
        assertEquals(1, texts.size());
        assertTrue(texts.get(0).startsWith("Welcome to Sales Factor."));
    }

    private static SubscriberMessageVO message(String type, JSONObject content) {
        SubscriberMessageVO vo = new SubscriberMessageVO();
        // Seeds the GUID with the current millisecond time reduced below 2^32.
        vo.setId(new GUID(System.currentTimeMillis() % 4294967296L).toString());
        vo.setMessageType(type);
        vo.setTtl(0);
        vo.setMessageEncoding("json");
        vo.setContent(content.toString());
        vo.setPostedAt(new Date());
        return vo;
    }

    private static List<String> messagesToUser() throws Exception {
        // The delegate may be called on another thread; the latch holds this method until either
        // callback has run once.
        final CountDownLatch answered = new CountDownLatch(1);
        final List<String> texts = new ArrayList<String>();
        MESSAGING.getUserMessageService().getMessagesToUser(new UserMessageServiceDelegate() {
            @Override
            public void getMessagesToUserSuccessful(MessageForUserVOList messageForUserVOList) {
                for (int i = 0; i < messageForUserVOList.size(); i++) {
                    texts.add(messageForUserVOList.get(i).getMessageText());
                }
                answered.countDown();
            }

            @Override
            public void getMessagesToUserFailed(LeapError leapError) {
                // A failure still counts down and adds a marker text, so a failed read shows up in
                // the caller's count or text checks instead of a hang.
                texts.add("failed " + leapError.getCode());
                answered.countDown();
            }
        });
        // Fails the test if neither callback arrives within 30 seconds.
        assertTrue(answered.await(30, TimeUnit.SECONDS));
        return texts;
    }
}
