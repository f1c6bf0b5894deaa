/*
 * Part of the back-end STAND-IN (see BackendServer): the message types the shell's screens send
 * (MessagingService.SendMessage), one set per account code:
 *   <account>Suggestion          the inbox's suggestion: mailed (outbox) to the address it names;
 *   <account>SubscriptionCredit  a bought subscription: the subscriber's profile extension
 *                                purchaseExpirationDate is set to ExpiresAt;
 *   <account>GenealogyReport     the genealogy report: one row per member of the account,
 *                                {"data": [[member id, e-mail, name], ...]}.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ShellArea implements Area {

    /** The profile extension the app reads the subscription's end from. */
    static final String EXPIRATION_KEY = "purchaseExpirationDate";

    private static final Pattern WIRE_DATE = Pattern.compile("/Date\\((-?\\d+)[^)]*\\)/");

    @Override
    public void register(BackendServer server) {
        Members members = server.members();
        MessagingArea messaging = MessagingArea.of(server);
        for (Members.Account account : members.accounts) {
            messaging.type(account.code + "Suggestion", message -> suggestion(members, message));
            messaging.type(account.code + "SubscriptionCredit", this::subscriptionCredit);
            messaging.type(account.code + "GenealogyReport", message -> genealogy(members, message));
        }
    }

    private Object suggestion(Members members, MessagingArea.Message message) throws RpcError {
        JsonObject content = message.json();
        String text = LoginArea.text(content, "message");
        String to = LoginArea.text(content, "sender");
        if (text == null || text.trim().isEmpty() || to == null) {
            throw new RpcError(0, "A suggestion needs a text and an address");
        }
        members.mail(to, "Suggestion from " + message.session.subscriber.email + ": " + text);
        JsonObject reply = new JsonObject();
        reply.addProperty("Received", true);
        return reply;
    }

    private Object subscriptionCredit(MessagingArea.Message message) throws RpcError {
        JsonObject content = message.json();
        Matcher expires = WIRE_DATE.matcher(String.valueOf(LoginArea.text(content, "ExpiresAt")));
        String application = LoginArea.text(content, "Application");
        if (!expires.matches() || application == null) {
            throw new RpcError(0, "A subscription credit needs Application and ExpiresAt");
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        String expiresAt = format.format(new Date(Long.parseLong(expires.group(1))));

        Members.Subscriber subscriber = message.session.subscriber;
        JsonObject profile = subscriber.profile.deepCopy();
        JsonArray extensions = profile.has("ProfileExtensions")
                ? profile.getAsJsonArray("ProfileExtensions") : new JsonArray();
        JsonObject extension = null;
        for (JsonElement element : extensions) {
            JsonObject candidate = element.getAsJsonObject();
            if (EXPIRATION_KEY.equals(LoginArea.text(candidate, "KeyName"))
                    && application.equals(LoginArea.text(candidate, "Application"))
                    && subscriber.account.equals(LoginArea.text(candidate, "AccountCode"))) {
                extension = candidate;
            }
        }
        if (extension == null) {
            extension = expiration(application, subscriber.account);
            extensions.add(extension);
        }
        extension.addProperty("KeyValue", expiresAt);
        profile.add("ProfileExtensions", extensions);
        profile.addProperty("UpdatedAt", Dates.now());
        subscriber.profile = profile;
        JsonObject reply = new JsonObject();
        reply.addProperty("ExpiresAt", expiresAt);
        return reply;
    }

    /** The profile extension of a subscription's end, without its value (KeyValue). */
    static JsonObject expiration(String application, String account) {
        JsonObject extension = new JsonObject();
        extension.addProperty("Application", application);
        extension.addProperty("KeyName", EXPIRATION_KEY);
        extension.addProperty("KeyType", "String");
        extension.addProperty("AccountCode", account);
        return extension;
    }

    private Object genealogy(Members members, MessagingArea.Message message) {
        String account = message.session.subscriber.account;
        List<Members.Subscriber> group = new ArrayList<>();
        for (Members.Subscriber subscriber : members.subscribers) {
            if (subscriber.account.equals(account) && !subscriber.anonymous) {
                group.add(subscriber);
            }
        }
        group.sort(Comparator.comparing(s -> s.memberId == null ? "" : s.memberId));
        JsonArray rows = new JsonArray();
        for (Members.Subscriber subscriber : group) {
            JsonArray row = new JsonArray();
            row.add(subscriber.memberId == null ? "" : subscriber.memberId);
            row.add(subscriber.email);
            row.add((LoginArea.text(subscriber.profile, "FirstName") + " "
                    + LoginArea.text(subscriber.profile, "LastName")).trim());
            rows.add(row);
        }
        JsonObject reply = new JsonObject();
        reply.add("data", rows);
        return reply;
    }
}
