/*
 * Part of the back-end STAND-IN (see BackendServer): maps "Service.Method" to its handler and
 * speaks JSON-RPC 1.1 over HTTP as the client library expects it: the answer in result.Result,
 * errors in error.message as "<method>, <code>, <text>", HTTP 500 when a method that needs a
 * session gets none that is alive. A GET answers 200, for the client's reachability probe.
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class Dispatcher implements HttpHandler {

    /** Answers one call: the value for result.Result (null for none), or an RpcError. */
    public interface Handler {
        Object handle(Call call) throws RpcError;
    }

    private static final Gson GSON = new Gson();

    private final Members members;
    private final Map<String, Handler> handlers = new HashMap<>();
    private final Map<String, Boolean> needsSession = new HashMap<>();

    Dispatcher(Members members) {
        this.members = members;
    }

    /** A method that needs a live session (call.session is then never null). */
    public void on(String method, Handler handler) {
        handlers.put(method, handler);
        needsSession.put(method, true);
    }

    /** A method that works without a session. */
    public void onPublic(String method, Handler handler) {
        handlers.put(method, handler);
        needsSession.put(method, false);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                send(exchange, 200, "Back-end stand-in: POST JSON-RPC 1.1 here.");
                return;
            }
            String body;
            try (InputStream in = exchange.getRequestBody()) {
                body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            JsonObject request = JsonParser.parseString(body).getAsJsonObject();
            String method = request.get("method").getAsString();
            JsonElement params = request.get("params");
            String sessionId = null;
            JsonElement id = request.get("id");
            if (id != null && !id.isJsonNull()) {
                sessionId = id.getAsString().replace("{", "").replace("}", "");
            }
            JsonObject reply = new JsonObject();
            Handler handler = handlers.get(method);
            if (handler == null) {
                reply.add("error", error(method, 0, "Unknown method"));
                send(exchange, 200, reply.toString());
                return;
            }
            synchronized (members) {
                Members.Session session = members.session(sessionId);
                if (session == null && needsSession.get(method)) {
                    send(exchange, 500, "");
                    return;
                }
                try {
                    Object value = handler.handle(new Call(method,
                            params != null && params.isJsonObject() ? params.getAsJsonObject() : new JsonObject(),
                            session));
                    JsonObject result = new JsonObject();
                    if (value != null) {
                        result.add("Result", value instanceof JsonElement ? (JsonElement) value : GSON.toJsonTree(value));
                    }
                    reply.add("result", result);
                } catch (RpcError e) {
                    reply.add("error", error(method, e.getCode(), e.getMessage()));
                }
            }
            send(exchange, 200, reply.toString());
        } catch (RuntimeException e) {
            JsonObject reply = new JsonObject();
            reply.add("error", error("Request", 0, "Bad request: " + e));
            send(exchange, 200, reply.toString());
        }
    }

    private static JsonObject error(String method, int code, String text) {
        JsonObject error = new JsonObject();
        error.addProperty("message", method + ", " + code + ", " + text);
        return error;
    }

    private static void send(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
