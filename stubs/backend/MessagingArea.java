/*
 * Part of the back-end STAND-IN (see BackendServer): MessagingService and ClickthroughService.
 * SendMessage hands each subscriber message to the handler registered for its message type and
 * answers the handler's reply; a type without a handler is answered with error 46. The use
 * reports the devices post are kept, one list per server, so they can be listed.
 *
 * Adding a message type: in your area's register(server),
 *     MessagingArea.of(server).type("SubmitOrder", this::submitOrder);
 * with a method  Object submitOrder(MessagingArea.Message message) throws RpcError  that works
 * on message.json() (the content) and message.session (the sender), and returns the reply: a
 * String as it is, anything else (e.g. a Gson JsonObject) as its JSON text.
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class MessagingArea implements Area {

    /** MESSAGE_TYPE_NOT_LINKED of the domain "LeapCentral": no handler for the message type. */
    public static final int MESSAGE_TYPE_NOT_LINKED = 46;

    /** Answers the messages of one type. */
    public interface MessageType {
        Object answer(Message message) throws RpcError;
    }

    /** One message as the device sent it (SubscriberMessageVO's wire form). */
    public static class Message {
        public final String id;
        public final String type;
        public final String encoding;
        public final String content;
        public final String postedAt;
        public final Members.Session session;

        Message(JsonObject message, Members.Session session) {
            id = text(message, "Id");
            type = text(message, "MessageType");
            encoding = text(message, "MessageEncoding");
            content = text(message, "Content");
            postedAt = text(message, "PostedAt");
            this.session = session;
        }

        /** The content as a JSON object (encoding "json"). */
        public JsonObject json() {
            return JsonParser.parseString(content).getAsJsonObject();
        }
    }

    private static final Map<BackendServer, MessagingArea> AREAS =
            Collections.synchronizedMap(new WeakHashMap<BackendServer, MessagingArea>());
    private static final Gson GSON = new Gson();

    private final Map<String, MessageType> types = new HashMap<>();
    private final List<JsonObject> useReports = new ArrayList<>();

    /** The messaging of this server, where areas register their message types. */
    public static MessagingArea of(BackendServer server) {
        synchronized (AREAS) {
            MessagingArea area = AREAS.get(server);
            if (area == null) {
                area = new MessagingArea();
                AREAS.put(server, area);
            }
            return area;
        }
    }

    public synchronized void type(String name, MessageType handler) {
        types.put(name, handler);
    }

    /** Every use report posted to this server, in order, with AccountCode, ApplicationCode and SubscriberId added. */
    public List<JsonObject> useReports() {
        synchronized (useReports) {
            return new ArrayList<>(useReports);
        }
    }

    @Override
    public void register(BackendServer server) {
        Members members = server.members();
        MessagingArea area = of(server);

        server.dispatcher().on("MessagingService.SendMessage", call -> {
            Message message = new Message(call.object("message"), call.session);
            MessageType handler;
            synchronized (area) {
                handler = area.types.get(message.type);
            }
            if (handler == null) {
                throw new RpcError(MESSAGE_TYPE_NOT_LINKED, "Unknown message type " + message.type);
            }
            Object reply = handler.answer(message);
            JsonObject result = new JsonObject();
            result.addProperty("Message", reply instanceof String ? (String) reply : GSON.toJson(reply));
            return result;
        });

        server.dispatcher().on("ClickthroughService.PostUseReportList", call -> {
            String account = SubscriberArea.member(members, call);
            String application = members.application(call.string("applicationCode")).code;
            JsonElement reports = call.params.get("useReports");
            if (reports == null || !reports.isJsonArray()) {
                throw new RpcError(0, "useReports must be a list");
            }
            synchronized (area.useReports) {
                for (JsonElement report : (JsonArray) reports) {
                    JsonObject kept = report.getAsJsonObject().deepCopy();
                    kept.addProperty("AccountCode", account);
                    kept.addProperty("ApplicationCode", application);
                    kept.addProperty("SubscriberId", call.session.subscriber.id);
                    area.useReports.add(kept);
                }
            }
            return null;
        });
    }

    private static String text(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }
}
