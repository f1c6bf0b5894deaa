/*
 * Part of the back-end STAND-IN (see BackendServer): the message types the app services send
 * (MessagingService.SendMessage), one set per account code, answered from the account's feed data
 * (data/feeds) and kept:
 *   <account>PlaceOrderRequest  carts sent by e-mail: each line is priced and named from the
 *                               products feed; the cart goes by mail (outbox) to ToMail, CCMail and
 *                               BCCMail; the reply holds the number of orders and their total;
 *   <account>PostPollAnswer     an answer to a poll of the polls feed (options checked against the
 *                               poll); kept per poll, the reply holds the poll's answer count.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class SalesArea implements Area {

    private static final Map<BackendServer, SalesArea> AREAS = new HashMap<>();

    private File feeds;
    private final Map<String, List<JsonObject>> pollAnswers = new HashMap<>();

    /** The sales area registered in this server. */
    public static SalesArea of(BackendServer server) {
        synchronized (AREAS) {
            return AREAS.get(server);
        }
    }

    /** The answers kept for the poll, in order. */
    public synchronized List<JsonObject> answers(String pollId) {
        return new ArrayList<>(pollAnswers.getOrDefault(pollId, new ArrayList<>()));
    }

    @Override
    public void register(BackendServer server) {
        synchronized (AREAS) {
            AREAS.put(server, this);
        }
        feeds = new File(server.getDataDir(), "feeds");
        Members members = server.members();
        MessagingArea messaging = MessagingArea.of(server);
        for (Members.Account account : members.accounts) {
            messaging.type(account.code + "PlaceOrderRequest", message -> placeOrder(members, account.code, message));
            messaging.type(account.code + "PostPollAnswer", message -> pollAnswer(account.code, message));
        }
    }

    private Object placeOrder(Members members, String account, MessagingArea.Message message) throws RpcError {
        JsonObject content = message.json();
        Map<String, String> values = new HashMap<>();
        for (JsonElement value : content.getAsJsonArray("values")) {
            JsonObject pair = value.getAsJsonObject();
            values.put(pair.get("key").getAsString(), LoginArea.text(pair, "value"));
        }
        Map<String, Map<String, String>> products = rows(account + "_Products");
        StringBuilder text = new StringBuilder("Carts of " + values.get("FirstName") + " " + values.get("LastName")
                + " for " + values.get("PartyName") + ":");
        double total = 0;
        JsonArray orders = content.getAsJsonArray("orders");
        for (JsonElement element : orders) {
            JsonObject order = element.getAsJsonObject();
            double orderTotal = 0;
            text.append("\n").append(LoginArea.text(order, "buyer")).append(":");
            for (JsonElement line : order.getAsJsonArray("items")) {
                JsonObject item = line.getAsJsonObject();
                Map<String, String> product = product(products, LoginArea.text(item, "sku"), LoginArea.text(item, "catId"));
                int qty = item.get("qty").getAsInt();
                double price = item.get("price").getAsDouble();
                orderTotal += qty * price;
                text.append(String.format(Locale.ROOT, "\n  %d x %s (%s) at %.2f", qty, product.get("name"),
                        product.get("sku"), price));
            }
            text.append(String.format(Locale.ROOT, "\n  total %.2f", orderTotal));
            total += orderTotal;
        }
        if (values.get("Notes") != null && !values.get("Notes").isEmpty()) {
            text.append("\nNotes: ").append(values.get("Notes"));
        }
        for (String key : new String[] { "ToMail", "CCMail", "BCCMail" }) {
            String to = values.get(key);
            if (to != null && !to.isEmpty()) {
                members.mail(to, text.toString());
            }
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("Orders", orders.size());
        reply.addProperty("Total", Math.round(total * 100) / 100.0);
        return reply;
    }

    private static Map<String, String> product(Map<String, Map<String, String>> products, String sku, String catalogId)
            throws RpcError {
        for (Map<String, String> product : products.values()) {
            if (product.get("sku").equals(sku) && (catalogId == null || catalogId.equals(product.get("catalogId")))) {
                return product;
            }
        }
        throw new RpcError(0, "No product " + sku + " in catalog " + catalogId);
    }

    private synchronized Object pollAnswer(String account, MessagingArea.Message message) throws RpcError {
        JsonObject answer = message.json();
        String pollId = LoginArea.text(answer, "PollId");
        JsonObject poll = poll(account, pollId);
        List<String> options = new ArrayList<>();
        for (JsonElement option : poll.getAsJsonArray("Options")) {
            options.add(option.getAsJsonObject().get("Id").getAsString());
        }
        JsonArray chosen = answer.getAsJsonArray("OptionIds");
        if (chosen.size() == 0 || (poll.get("MultipleChoice").getAsInt() == 0 && chosen.size() > 1)) {
            throw new RpcError(0, "Poll " + pollId + " takes " + (chosen.size() == 0 ? "an option" : "one option"));
        }
        for (JsonElement option : chosen) {
            if (!options.contains(option.getAsString())) {
                throw new RpcError(0, "Poll " + pollId + " has no option " + option.getAsString());
            }
        }
        JsonObject kept = answer.deepCopy();
        kept.addProperty("SubscriberId", message.session.subscriber.id);
        List<JsonObject> answers = pollAnswers.computeIfAbsent(pollId, id -> new ArrayList<>());
        answers.add(kept);
        JsonObject reply = new JsonObject();
        reply.addProperty("PollId", pollId);
        reply.addProperty("Answers", answers.size());
        return reply;
    }

    /** The poll document with the id among the files of the account's polls feed. */
    private JsonObject poll(String account, String pollId) throws RpcError {
        File[] files = new File(feeds, account + "_Polls").listFiles((dir, name) -> name.endsWith(".json"));
        for (File file : files == null ? new File[0] : files) {
            JsonObject poll = read(file);
            if (poll.get("Id").getAsString().equals(pollId)) {
                return poll;
            }
        }
        throw new RpcError(0, "No poll " + pollId);
    }

    /** The rows of a table feed as its entries leave them: by row id, column name to value. */
    private Map<String, Map<String, String>> rows(String feedName) {
        JsonObject feed = read(new File(feeds, feedName + ".json"));
        List<String> columns = new ArrayList<>();
        for (JsonElement header : feed.getAsJsonArray("headers")) {
            columns.add(header.getAsString().split("\\|")[0]);
        }
        Map<String, Map<String, String>> rows = new LinkedHashMap<>();
        for (JsonElement entry : feed.getAsJsonArray("entries")) {
            for (JsonElement element : entry.getAsJsonObject().getAsJsonArray("rows")) {
                JsonObject row = element.getAsJsonObject();
                int action = row.has("action") ? row.get("action").getAsInt() : 0;
                if (action == 4) {
                    rows.clear();
                } else if (action == 2) {
                    rows.remove(row.get("rowId").getAsString());
                } else {
                    Map<String, String> values = new HashMap<>();
                    JsonArray cells = row.getAsJsonArray("values");
                    for (int i = 0; i < columns.size(); i++) {
                        values.put(columns.get(i), cells.get(i).getAsString());
                    }
                    rows.put(row.get("rowId").getAsString(), values);
                }
            }
        }
        return rows;
    }

    private static JsonObject read(File file) {
        try {
            return JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8))
                    .getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + file, e);
        }
    }
}
