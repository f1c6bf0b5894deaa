/*
 * Tests WebServiceHelper against a JDK HTTP server on a free loopback port that plays the card
 * gateway. The server answers with a SOAP envelope whose result holds either a payment method id
 * or nothing. Each test gets a fresh server, and the handler keeps the raw request in lastRequest
 * so the test can check the XML the helper wrote. One test covers the stored and refused cases and
 * how the request fields are encoded. The other stops the server first to check the path where no
 * reply comes back.
 */
package com.nordenia.networkbuilder.core.autoship.propay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.nordenia.networkbuilder.core.common.entity.Address;
import com.nordenia.networkbuilder.core.common.entity.Card;
import com.nordenia.stencil.lib.core.commons.entity.Setting;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WebServiceHelperTest {

    private HttpServer server;
    /**
     * Body of the last request, written on the server thread and read after the helper's call
     * returns.
     */
    private String lastRequest;

    /** A gateway that stores a card whose number ends in an even digit and refuses the others. */
    @Before
    public void startGateway() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/propay", exchange -> {
            lastRequest = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
            // Takes the first run of digits directly inside an AccountNumber element as the card
            // number.
            Matcher number = Pattern.compile("AccountNumber>(\\d+)<").matcher(lastRequest);
            number.find();
            String digits = number.group(1);
            // An even last digit gives a PaymentMethodId of pm- plus the last four digits, so
            // 4111111111111112 gives pm-1112; an odd last digit gives an empty result element.
            String result = (digits.charAt(digits.length() - 1) - '0') % 2 == 0
                    ? "<a:PaymentMethodId>pm-" + digits.substring(digits.length() - 4) + "</a:PaymentMethodId>"
                    : "";
            byte[] body = ("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>"
                    + "<CreatePaymentMethodResponse xmlns=\"http://propay.com/SPS/contracts\">"
                    + "<CreatePaymentMethodResult xmlns:a=\"http://propay.com/SPS/types\">" + result
                    + "</CreatePaymentMethodResult></CreatePaymentMethodResponse></s:Body></s:Envelope>").getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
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
     * Builds the helper from the three settings it reads: the gateway URL, the authentication
     * token and the biller account id.
     */
    private WebServiceHelper helper(String url) {
        return WebServiceHelper.createFromSettings(Arrays.asList(
                Setting.create("ProPayURL", url, "string"),
                Setting.create("ProPayAuthenticationToken", "token-1", "string"),
                Setting.create("ProPayBillerAccountId", "biller-1", "string")));
    }

    private Card card(String number) {
        Card card = new Card();
        card.Number = number;
        // The ampersand checks that the account name is XML-escaped in the request.
        card.CardName = "Ana & Co";
        card.ExpirationMonth = "04";
        card.ExpirationYear = "2031";
        card.Address_2 = new Address();
        card.Address_2.Zip = "50000";
        return card;
    }

    @Test
    public void storesTheCardAndReadsItsPaymentMethodId() throws Exception {
        WebServiceHelper helper = helper("http://127.0.0.1:" + server.getAddress().getPort() + "/propay");

        RequestResult stored = helper.parseResponse(helper.sendSoapMessage(card("4111111111111112"), "payer-7"));
        assertEquals("pm-1112", stored.paymentMethodId);
        // ExpirationDate joins the two-digit month with the last two digits of the year: 04 and
        // 2031 give 0431.
        assertTrue(lastRequest.contains("<typ:ExpirationDate>0431</typ:ExpirationDate>"));
        assertTrue(lastRequest.contains("<typ:PayerAccountId>payer-7</typ:PayerAccountId>"));
        assertTrue(lastRequest.contains("<typ:AuthenticationToken>token-1</typ:AuthenticationToken>"));
        assertTrue(lastRequest.contains("<typ:AccountName>Ana &amp; Co</typ:AccountName>"));
        assertTrue(lastRequest.contains("<typ:ZipCode>50000</typ:ZipCode>"));

        // A number ending in 1 is odd, so the gateway sends an empty result and the id reads as an
        // empty string.
        assertEquals("", helper.parseResponse(helper.sendSoapMessage(card("4111111111111111"), "payer-7")).paymentMethodId);
    }

    @Test
    public void anUnreachableGatewayGivesNoReplyAndAParseError() throws Exception {
        int port = server.getAddress().getPort();
        // Stopping the server first leaves nothing listening on its port, so the request cannot
        // connect.
        server.stop(0);
        WebServiceHelper helper = helper("http://127.0.0.1:" + port + "/propay");
        String reply = helper.sendSoapMessage(card("4111111111111112"), "payer-7");
        // A failed exchange yields null rather than an exception.
        assertNull(reply);
        try {
            // parseResponse must reject a null reply with an IOException.
            helper.parseResponse(reply);
            fail("no reply must not parse");
        } catch (IOException expected) {
        }
    }
}
