/*
 * Part of the back-end STAND-IN (see BackendServer): FeedService, the content feeds, and their
 * files over HTTP. Each feed is a file data/feeds/<FeedName>.json (format in PROTOCOL.md, "Feeds");
 * its files lie in data/feeds/<FeedName>/. The feed's id is made from its name as the app makes
 * it (FeedUtil.name2Id), its entries are numbered 1, 2, ... in file order, and an asset's length
 * and checksum come from its file. Subscriptions are kept in memory.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FeedArea implements Area {

    /** Codes of the domain "LeapCentral" (PROTOCOL.md). */
    public static final int ALREADY_SUBSCRIBED = 302;
    public static final int FEED_NOT_AVAILABLE = 303;
    public static final int NOT_SUBSCRIBED = 304;

    /** HTTP path of the feeds' files: /feeds/<FeedName>/<file>. */
    public static final String FILES_PATH = "/feeds/";

    private static final DateTimeFormatter ISO =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");

    static class Feed {
        String id;
        String name;
        String account;
        String type;
        String description;
        boolean onDemand;
        boolean onlyWifi;
        File dir;
        List<JsonObject> entries = new ArrayList<>();

        JsonObject wire(boolean managed) {
            JsonObject json = new JsonObject();
            json.addProperty("Id", id);
            json.addProperty("Name", name);
            json.addProperty("Description", description);
            json.addProperty("FeedType", type);
            json.addProperty("IsManaged", managed);
            json.addProperty("DownloadOnlyOnDemmand", onDemand);
            json.addProperty("DownloadOnlyOnWiFi", onlyWifi);
            json.addProperty("Optimized", true);
            json.addProperty("Version", String.valueOf(entries.size()));
            return json;
        }
    }

    private final Map<String, Feed> feeds = new LinkedHashMap<>();
    /** Subscriber id to (feed id to managed). */
    private final Map<String, Map<String, Boolean>> subscriptions = new HashMap<>();

    @Override
    public void register(BackendServer server) {
        Members members = server.members();
        Dispatcher dispatcher = server.dispatcher();
        String filesUrl = "http://127.0.0.1:" + server.http().getAddress().getPort() + FILES_PATH;
        File[] files = new File(server.getDataDir(), "feeds").listFiles((dir, name) -> name.endsWith(".json"));
        if (files != null) {
            java.util.Arrays.sort(files);
            for (File file : files) {
                Feed feed = load(file, filesUrl);
                feeds.put(feed.id, feed);
            }
        }

        dispatcher.on("FeedService.RetrieveAvailableFeeds", call -> {
            String account = SubscriberArea.member(members, call);
            JsonArray result = new JsonArray();
            for (Feed feed : feeds.values()) {
                if (feed.account.equals(account)) {
                    result.add(feed.wire(true));
                }
            }
            return result;
        });

        dispatcher.on("FeedService.RetrieveSubscribedFeeds", call -> {
            String account = SubscriberArea.member(members, call);
            JsonArray result = new JsonArray();
            for (Map.Entry<String, Boolean> subscription : subscriptions(call).entrySet()) {
                Feed feed = feeds.get(subscription.getKey());
                if (feed.account.equals(account)) {
                    result.add(feed.wire(subscription.getValue()));
                }
            }
            return result;
        });

        dispatcher.on("FeedService.SubscribeToFeed", call -> {
            Feed feed = available(call);
            if (subscriptions(call).containsKey(feed.id)) {
                throw new RpcError(ALREADY_SUBSCRIBED, "Already subscribed to " + feed.name);
            }
            subscriptions(call).put(feed.id, !call.params.has("managed") || call.params.get("managed").getAsBoolean());
            return null;
        });

        dispatcher.on("FeedService.CancelSubscription", call -> {
            subscribed(call);
            subscriptions(call).remove(call.string("feedId"));
            return null;
        });

        dispatcher.on("FeedService.RetrieveFeedUpdatesBatched", call -> {
            Feed feed = subscribed(call);
            int last = Integer.parseInt(call.string("lastSequenceNumber"));
            int max = call.integer("maxEntries") > 0 ? call.integer("maxEntries") : 100;
            int from = Math.max(last, 0);
            int to = Math.min(feed.entries.size(), from + max);
            JsonArray entries = new JsonArray();
            for (int i = from; i < to; i++) {
                entries.add(feed.entries.get(i));
            }
            JsonObject result = new JsonObject();
            result.addProperty("Remaining", to < feed.entries.size());
            result.add("Entries", entries);
            return result;
        });

        dispatcher.on("FeedService.RegisterFeedEntryACK", call -> {
            Feed feed = subscribed(call);
            String entryId = call.string("feedEntryId");
            for (JsonObject entry : feed.entries) {
                if (entry.get("Id").getAsString().equals(entryId)) {
                    return null;
                }
            }
            throw new RpcError(FEED_NOT_AVAILABLE, "No entry " + entryId + " in " + feed.name);
        });

        server.http().createContext(FILES_PATH, this::serveFile);
    }

    private Map<String, Boolean> subscriptions(Call call) {
        return subscriptions.computeIfAbsent(call.session.subscriber.id, id -> new LinkedHashMap<>());
    }

    /** The feed named by "feedId" among those of the subscriber's account. */
    private Feed available(Call call) throws RpcError {
        Feed feed = feeds.get(call.string("feedId"));
        if (feed == null || !feed.account.equals(call.session.subscriber.account)) {
            throw new RpcError(FEED_NOT_AVAILABLE, "No feed " + call.string("feedId"));
        }
        return feed;
    }

    private Feed subscribed(Call call) throws RpcError {
        Feed feed = available(call);
        if (!subscriptions(call).containsKey(feed.id)) {
            throw new RpcError(NOT_SUBSCRIBED, "Not subscribed to " + feed.name);
        }
        return feed;
    }

    private static Feed load(File file, String filesUrl) {
        JsonObject json;
        try {
            json = JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8))
                    .getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + file, e);
        }
        Feed feed = new Feed();
        feed.name = json.get("name").getAsString();
        feed.id = string2GUID(feed.name);
        feed.account = json.get("account").getAsString();
        feed.type = json.get("type").getAsString();
        feed.description = json.has("description") ? json.get("description").getAsString() : "";
        feed.onDemand = json.has("onDemand") && json.get("onDemand").getAsBoolean();
        feed.onlyWifi = json.has("onlyWifi") && json.get("onlyWifi").getAsBoolean();
        feed.dir = new File(file.getParentFile(), feed.name);
        Instant posted = Instant.ofEpochMilli(file.lastModified()).truncatedTo(ChronoUnit.MILLIS);
        JsonArray entries = json.getAsJsonArray("entries");
        for (int i = 0; i < entries.size(); i++) {
            JsonObject source = entries.get(i).getAsJsonObject();
            String sequence = String.valueOf(i + 1);
            String entryId = string2GUID(feed.name + ":" + sequence);
            JsonObject content = "Table".equals(feed.type)
                    ? tableContent(json.getAsJsonArray("headers"), source)
                    : assetContent(feed, source.getAsJsonObject("asset"), entryId, filesUrl, posted);
            JsonObject entry = new JsonObject();
            entry.addProperty("Id", entryId);
            entry.addProperty("FeedId", feed.id);
            entry.addProperty("FeedType", feed.type);
            entry.addProperty("PostedAt", ISO.format(posted));
            entry.addProperty("ExpiresAt", ISO.format(posted.plus(365, ChronoUnit.DAYS)));
            entry.addProperty("Sequence", sequence);
            entry.addProperty("Content", content.toString());
            feed.entries.add(entry);
        }
        return feed;
    }

    /** {"Headers": [...], "RowChanges": [{"RowId", "Action", "Content"}]} from the entry's rows. */
    private static JsonObject tableContent(JsonArray headers, JsonObject source) {
        JsonArray rowChanges = new JsonArray();
        for (JsonElement element : source.getAsJsonArray("rows")) {
            JsonObject row = element.getAsJsonObject();
            JsonObject change = new JsonObject();
            if (row.has("rowId")) {
                change.addProperty("RowId", row.get("rowId").getAsString());
            }
            change.addProperty("Action", row.has("action") ? row.get("action").getAsInt() : 0);
            change.add("Content", row.has("values") ? row.getAsJsonArray("values") : new JsonArray());
            rowChanges.add(change);
        }
        JsonObject content = new JsonObject();
        content.add("Headers", headers);
        content.add("RowChanges", rowChanges);
        return content;
    }

    /**
     * The asset's own keys, completed from its file ("File", in the feed's folder): AssetId and
     * Name (the file name), FileLength, Checksum, then RemoteUrl or, for RemoteFile false, the
     * file in base64 as Content.
     */
    private static JsonObject assetContent(Feed feed, JsonObject asset, String entryId, String filesUrl,
            Instant posted) {
        JsonObject content = asset.deepCopy();
        String fileName = content.has("File") ? content.remove("File").getAsString() : null;
        String assetId = content.has("AssetId") ? content.get("AssetId").getAsString() : fileName;
        content.addProperty("AssetId", assetId);
        if (!content.has("Name")) {
            content.addProperty("Name", assetId);
        }
        boolean remote = !content.has("RemoteFile") || content.get("RemoteFile").getAsBoolean();
        content.addProperty("RemoteFile", remote);
        content.addProperty("FEntryId", entryId);
        if (!content.has("Action")) {
            content.addProperty("Action", 0);
        }
        for (String date : new String[] { "CreationDate", "UpdateAt" }) {
            if (!content.has(date)) {
                content.addProperty(date, ISO.format(posted));
            }
        }
        for (String list : new String[] { "ACL", "Clearances" }) {
            if (!content.has(list)) {
                content.add(list, new JsonArray());
            }
        }
        if (fileName != null) {
            byte[] bytes;
            try {
                bytes = Files.readAllBytes(new File(feed.dir, fileName).toPath());
            } catch (IOException e) {
                throw new IllegalStateException("Cannot read " + fileName + " of " + feed.name, e);
            }
            content.addProperty("FileLength", bytes.length);
            content.addProperty("Checksum", md5(bytes));
            if (remote) {
                content.addProperty("RemoteUrl", filesUrl + feed.name + "/" + fileName);
            } else {
                content.addProperty("Content", Base64.getEncoder().encodeToString(bytes));
            }
        }
        return content;
    }

    /** GET of a feed's file, whole or the part a "Range: bytes=a-b" asks for (206). */
    private void serveFile(HttpExchange exchange) throws IOException {
        try {
            String[] parts = exchange.getRequestURI().getPath().substring(FILES_PATH.length()).split("/");
            File file = null;
            if (parts.length == 2 && !parts[1].startsWith(".")) {
                for (Feed feed : feeds.values()) {
                    if (feed.name.equals(parts[0])) {
                        file = new File(feed.dir, parts[1]);
                    }
                }
            }
            if (file == null || !file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            byte[] bytes = Files.readAllBytes(file.toPath());
            int start = 0;
            int end = bytes.length - 1;
            int status = 200;
            String range = exchange.getRequestHeaders().getFirst("Range");
            Matcher matcher = range == null ? null : RANGE.matcher(range.trim());
            if (matcher != null && matcher.matches() && bytes.length > 0) {
                if (matcher.group(1).isEmpty()) {
                    start = Math.max(0, bytes.length - Integer.parseInt(matcher.group(2)));
                } else {
                    start = Integer.parseInt(matcher.group(1));
                    if (!matcher.group(2).isEmpty()) {
                        end = Math.min(end, Integer.parseInt(matcher.group(2)));
                    }
                }
                if (start > end) {
                    exchange.getResponseHeaders().set("Content-Range", "bytes */" + bytes.length);
                    exchange.sendResponseHeaders(416, -1);
                    return;
                }
                status = 206;
                exchange.getResponseHeaders().set("Content-Range",
                        "bytes " + start + "-" + end + "/" + bytes.length);
            }
            exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
            int length = end - start + 1;
            exchange.sendResponseHeaders(status, length == 0 ? -1 : length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes, start, length);
            }
        } finally {
            exchange.close();
        }
    }

    /** As the client's GUID.string2GUID (PROTOCOL.md, "Identifiers"). */
    static String string2GUID(String text) {
        byte[] bytes = digest(text.getBytes(StandardCharsets.UTF_8));
        StringBuilder guid = new StringBuilder(36);
        for (int i = 0; i < 16; i++) {
            if (i == 4 || i == 6 || i == 8 || i == 10) {
                guid.append('-');
            }
            int value = bytes[i] & 0xFF;
            if (i == 0 && (value >> 4) < 10) {
                value = ((10 + (value >> 4) % 6) << 4) | (value & 0x0F);
            }
            guid.append(String.format(Locale.US, "%02X", value));
        }
        return guid.toString();
    }

    private static String md5(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : digest(bytes)) {
            hex.append(String.format(Locale.US, "%02x", b & 0xFF));
        }
        return hex.toString();
    }

    private static byte[] digest(byte[] bytes) {
        try {
            return MessageDigest.getInstance("MD5").digest(bytes);
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
