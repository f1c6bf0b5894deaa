/*
 * Runs the JSON-RPC client against a JDK HTTP server on a loopback port that the OS chooses. The
 * server's one handler records each request body it can parse and picks a canned reply by the
 * request's method name. One test drives the client through every reply kind in turn. It checks
 * the request the client wrote and how each reply became a result or a specific exception type.
 * The handler fills the requests list on the server thread, and the test reads it after each call
 * returns, so its indexes follow call order.
 */
package com.nordenia.leaplibrary.jsonrpc.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.nordenia.leaplibrary.jsonrpc.api.ConnectionException;
import com.nordenia.leaplibrary.jsonrpc.api.JSONRPCClient;
import com.nordenia.leaplibrary.jsonrpc.api.JSONRPCException;
import com.nordenia.leaplibrary.jsonrpc.api.SessionException;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The client against a local HTTP endpoint that answers each method with a fixed body.
 */
public class JSONRPCClientImplTest {

    private HttpServer server;
    private String url;
    /**
     * Requests in arrival order; indexes 0 and 1 are the test's first two calls, since JUnit makes
     * a new instance for each test.
     */
    private final List<JSONObject> requests = new ArrayList<JSONObject>();

    @Before
    public void setUp() throws Exception {
        // Port 0 asks the OS for a free port, which is read back below to build the URL.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/rpc", exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            InputStream in = exchange.getRequestBody();
            in.transferTo(body);
            String method;
            try {
                JSONObject request = new JSONObject(body.toString("UTF-8"));
                requests.add(request);
                method = request.getString("method");
            } catch (Exception e) {
                method = "";
            }
            String reply;
            int status = 200;
            if (method.equals("Test.Ok")) {
                reply = "{\"result\":{\"Result\":{\"SessionID\":\"S2\"}}}";
            } else if (method.equals("Test.Refused")) {
                reply = "{\"error\":{\"message\":\"LoginService.SubscriberLoginV2, 19, PIN does not match\"}}";
            } else if (method.equals("Test.Dead")) {
                reply = "";
                status = 500;
            } else {
                reply = "<html>Not found</html>";
            }
            byte[] bytes = reply.getBytes("UTF-8");
            // In the JDK server a length of -1 means no body, which the empty 500 reply needs; 0
            // would mean a chunked body instead.
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            OutputStream out = exchange.getResponseBody();
            out.write(bytes);
            out.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/rpc";
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void replyAndErrorsAreParsed() throws Exception {
        JSONRPCClient client = JSONRPCClientFactory.create(false);
        JSONObject params = new JSONObject().put("email", "ana@example.com");

        JSONObject result = client.execute("S1", url, "Test.Ok", params);
        assertEquals("S2", result.getJSONObject("Result").getString("SessionID"));
        JSONObject request = requests.get(0);
        // The session id is sent as the request id wrapped in braces; with a null session the id
        // is a JSON null instead.
        assertEquals("{S1}", request.getString("id"));
        assertEquals("1.1", request.getString("version"));
        assertEquals("ana@example.com", request.getJSONObject("params").getString("email"));

        client.execute(null, url, "Test.Ok", params);
        assertEquals(JSONObject.NULL, requests.get(1).get("id"));

        try {
            client.execute(null, url, "Test.Refused", params);
            fail();
        } catch (JSONRPCException e) {
            // The refused reply's message carries 19 as its second comma-separated field, and that
            // is the code the exception must report.
            assertEquals(19, e.getErrorCode());
        }
        try {
            // An HTTP 500 with no body while a session id is given must surface as a
            // SessionException.
            client.execute("S1", url, "Test.Dead", params);
            fail();
        } catch (SessionException expected) {
        }
        // A reply that is not JSON counts as a failed exchange.
        try {
            client.execute(null, url, "Test.Other", params);
            fail();
        } catch (ConnectionException expected) {
        }
    }
}
