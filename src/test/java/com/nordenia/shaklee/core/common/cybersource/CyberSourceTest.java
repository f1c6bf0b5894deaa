/*
 * Runs the payment-gateway client against a local HTTP server that plays the gateway. startGateway
 * binds to loopback on a free port, decodes each form-encoded request body into a map, records it
 * in requests, and replies by rule: a profile-create request gets a subscription id made from the
 * card's last four digits, a sale on an id starting with SUB is accepted, and anything else is
 * rejected. client() builds the client with a settings stub whose only setting is the gateway
 * address, or no setting at all when given null. status sets the HTTP code of the replies that
 * follow, so one test can switch the gateway into failure.
 */
package com.nordenia.shaklee.core.common.cybersource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.nordenia.shaklee.core.common.cybersource.entity.CSRequestCreateProfile;
import com.nordenia.shaklee.core.common.cybersource.entity.CSRequestSaleWithProfile;
import com.nordenia.shaklee.core.common.cybersource.entity.CyberSourceResult;
import com.nordenia.stencil.lib.core.commons.CommonsService;
import com.nordenia.stencil.lib.core.commons.entity.Setting;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CyberSourceTest {

    /**
     * The server runs only for the length of one test: it is created in startGateway and stopped
     * in stopGateway.
     */
    private HttpServer server;
    /**
     * Decoded request forms in arrival order, so index 0 is a test's first call and index 1 its
     * second.
     */
    private final List<Map<String, String>> requests = new ArrayList<Map<String, String>>();
    /**
     * HTTP status for every reply; 200 unless a test changes it.
     */
    private int status = 200;

    /** A gateway that keeps profiles by card number and charges a known profile. */
    @Before
    public void startGateway() throws IOException {
        // Port 0 lets the system choose a free port, which url() reads back; binding to loopback
        // keeps the server local.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/gateway", exchange -> {
            Map<String, String> form = new HashMap<String, String>();
            // The body is split on & and each pair at its first =, so an encoded value containing
            // = stays whole; only values are URL-decoded.
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), "UTF-8").split("&")) {
                String[] kv = pair.split("=", 2);
                form.put(kv[0], URLDecoder.decode(kv[1], "UTF-8"));
            }
            requests.add(form);
            String reply;
            // A request with paySubscriptionCreateService_run set to "true" is a profile creation.
            if ("true".equals(form.get("paySubscriptionCreateService_run"))) {
                String number = form.get("card_accountNumber");
                // The subscription id is "SUB" plus the last four card digits, e.g.
                // 4111111111111111 gives SUB1111.
                reply = "decision=ACCEPT&reasonCode=100&requestID=r1&subscriptionID=SUB"
                        + number.substring(number.length() - 4);
            } else if (form.get("recurringSubscriptionInfo_subscriptionID").startsWith("SUB")) {
                // The authorization code echoes the amount sent ("A" + 120.50 = "A120.50"), and
                // the token and time are URL-encoded in the reply, so the test can check that the
                // client both sends the amount and decodes the reply fields.
                reply = "decision=ACCEPT&reasonCode=100&requestID=r2&requestToken=t%2F2&authorizationCode=A"
                        + form.get("purchaseTotals_grandTotalAmount") + "&reconciliationID=rc2&authReplyAuthorizedDateTime=2024-01-02T10%3A00%3A00Z";
            } else {
                reply = "decision=REJECT&reasonCode=102";
            }
            byte[] body = reply.getBytes("UTF-8");
            // The body is sent even when status is an error code, so a 500 still carries a form.
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopGateway() {
        server.stop(0);
    }

    /**
     * The settings stub answers only getSettings meaningfully; a null url yields an empty list, so
     * the gateway address is missing.
     */
    private CyberSource client(final String url) {
        CommonsService settings = new CommonsService() {
            public String getEnrollTermsConditions(String lang) { return null; }
            public List<Setting> getSettings() {
                return url == null ? Collections.<Setting>emptyList()
                        : Collections.singletonList(Setting.create("CyberSourceURL", url, "string"));
            }
            public void reconciliate() { }
            public void registerFeedsObserver(Observer observer) { }
            public void unregisterFeedsObserver(Observer observer) { }
        };
        return new CyberSource(RuntimeEnvironment.getApplication(), settings, true);
    }

    private String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/gateway";
    }

    @Test
    public void createsAProfileThenChargesTheSaleAgainstIt() throws IOException {
        CyberSource cs = client(url());
        CSRequestCreateProfile profile = new CSRequestCreateProfile();
        profile.merchantID = CyberSource.MERCHANT_ID;
        profile.card_accountNumber = "4111111111111111";
        profile.billTo_city = "Kuala Lumpur";
        profile.recurringSubscriptionInfo_frequency = "on-demand";

        // The first request creates the profile; the reply's reason code and subscription id are
        // decoded into the result.
        CyberSourceResult created = cs.execute(profile);
        assertEquals("100", created.reasonCode);
        assertEquals("SUB1111", created.subscriptionID);
        // The profile's fields reach the gateway under their own field names.
        assertEquals("Kuala Lumpur", requests.get(0).get("billTo_city"));
        assertEquals("on-demand", requests.get(0).get("recurringSubscriptionInfo_frequency"));

        CSRequestSaleWithProfile sale = new CSRequestSaleWithProfile();
        sale.merchantID = CyberSource.MERCHANT_ID;
        sale.purchaseTotals_grandTotalAmount = "120.50";
        // The id from the create reply feeds the sale, so the sale passes the gateway's SUB prefix
        // check.
        sale.recurringSubscriptionInfo_subscriptionID = created.subscriptionID;

        CyberSourceResult charged = cs.execute(sale);
        // A sale against a profile asks for authorization and capture in the same request.
        assertEquals("true", requests.get(1).get("ccAuthService_run"));
        assertEquals("true", requests.get(1).get("ccCaptureService_run"));
        assertEquals("ACCEPT", charged.decision);
        assertEquals("A120.50", charged.authorizationCode);
        assertEquals("r2", charged.requestID);
        // "t%2F2" in the reply decodes to "t/2".
        assertEquals("t/2", charged.requestToken);
        assertEquals("rc2", charged.reconciliationID);
        assertEquals("2024-01-02T10:00:00Z", charged.authReplyAuthorizedDateTime);
    }

    @Test
    public void refusalsAndFailuresReachTheCaller() throws IOException {
        // An id without the SUB prefix makes the gateway reply REJECT with reason code 102, which
        // reaches the caller as a result rather than an error.
        CSRequestSaleWithProfile sale = new CSRequestSaleWithProfile();
        sale.recurringSubscriptionInfo_subscriptionID = "unknown";
        assertEquals("102", client(url()).execute(sale).reasonCode);

        // With status 500 the client returns null instead of a result.
        status = 500;
        assertNull(client(url()).execute(sale));

        // With no gateway address, execute throws an IOException whose message names the missing
        // setting.
        try {
            client(null).execute(sale);
            fail("a gateway without an address must fail");
        } catch (IOException expected) {
            assertTrue(expected.getMessage().contains("CyberSourceURL"));
        }
    }
}
