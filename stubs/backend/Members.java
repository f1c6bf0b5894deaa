/*
 * Part of the back-end STAND-IN (see BackendServer): the people side of the back end, which every
 * area shares. Seeded from data/members.json: applications, accounts, activation codes,
 * subscribers, messages to users, wipe commands. At run time it also keeps devices, sessions and
 * the mails it "sends" (printed, and kept in the outbox).
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class Members {

    public static class Application {
        public String code;
        public String region;
        public boolean loggingEnabled;
        public int minVersion;
        public int latestVersion;
        public String updateUrl;
        public String updateMessage;
    }

    public static class Clearance {
        public String realm;
        public int ring;
        public String expiresAt;
    }

    public static class Account {
        public String code;
        public String name;
        public List<Clearance> defaultClearances = new ArrayList<>();
    }

    public static class ActivationCode {
        public String code;
        public String account;
        public boolean used;
    }

    public static class Subscriber {
        public String id;
        public String email;
        public String account;
        /** Only in the seed data; kept as hashes. */
        public String pin;
        public String firstName;
        public String lastName;
        public String language;
        public String memberId;
        /** Only in the seed data: when the bought subscription ends (yyyy-MM-dd HH:mm:ss), or null. */
        public String purchaseExpirationDate;
        public boolean anonymous;
        public List<Clearance> clearances = new ArrayList<>();
        /** The profile as the client sees it (PROTOCOL.md), without its PIN hashes. */
        public transient JsonObject profile;
        /** PIN hash by mask, made with hashKey (the device UID, or "server"). */
        public transient Map<String, String> pinHashes = new HashMap<>();
        public transient String hashKey;
        public transient Map<String, JsonObject> linkedProfiles = new HashMap<>();

        /** The login key: e-mail (or "anonymous" + id) # account. */
        public String loginKey() {
            return (anonymous ? "anonymous" + id : email.toLowerCase(Locale.ROOT)) + "#" + account;
        }
    }

    public static class MessageToUser {
        public String account;
        /** Login key of the one subscriber it is for, or null for everyone in the account. */
        public String to;
        public String text;
    }

    public static class WipeCommand {
        public String id;
        public String subscriber;
        public String account;
        public boolean acknowledged;
    }

    public static class Device {
        public String subscriberId;
        public String uid;
        public String password;
        public String pendingPassword;
        public String pushToken;
    }

    public static class Session {
        public final String id;
        public final Subscriber subscriber;
        public final Device device;
        public final String applicationCode;

        Session(String id, Subscriber subscriber, Device device, String applicationCode) {
            this.id = id;
            this.subscriber = subscriber;
            this.device = device;
            this.applicationCode = applicationCode;
        }
    }

    public static class Mail {
        public final String to;
        public final String text;

        Mail(String to, String text) {
            this.to = to;
            this.text = text;
        }
    }

    /** The 20 masks of the client's PIN hashes, in its order: 3 of 6 places hidden by 'X'. */
    public static final List<String> MASKS;

    static {
        List<String> masks = new ArrayList<>();
        for (int bits = 0; bits < 64; bits++) {
            if (Integer.bitCount(bits) == 3) {
                StringBuilder mask = new StringBuilder();
                for (int i = 5; i >= 0; i--) {
                    mask.append((bits >> i & 1) == 1 ? 'X' : ' ');
                }
                masks.add(mask.toString());
            }
        }
        Collections.sort(masks);
        MASKS = Collections.unmodifiableList(masks);
    }

    public String baseUrl;
    public Map<String, String> termsUrls = new HashMap<>();
    public List<Application> applications = new ArrayList<>();
    public List<Account> accounts = new ArrayList<>();
    public List<ActivationCode> activationCodes = new ArrayList<>();
    public List<Subscriber> subscribers = new ArrayList<>();
    public List<MessageToUser> messagesToUser = new ArrayList<>();
    public List<WipeCommand> wipeCommands = new ArrayList<>();

    private final transient List<Device> devices = new ArrayList<>();
    private final transient Map<String, Session> sessions = new HashMap<>();
    private final transient List<Mail> outbox = new ArrayList<>();
    private final transient SecureRandom random = new SecureRandom();

    static Members load(File file) throws IOException {
        Members members;
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            members = new Gson().fromJson(reader, Members.class);
        }
        for (Subscriber subscriber : members.subscribers) {
            subscriber.pinHashes = new HashMap<>();
            subscriber.linkedProfiles = new HashMap<>();
            subscriber.profile = members.newProfile(subscriber, null);
            members.setPin(subscriber, subscriber.pin, "server");
            subscriber.pin = null;
        }
        return members;
    }

    public Application application(String code) throws RpcError {
        for (Application application : applications) {
            if (application.code.equals(code)) {
                return application;
            }
        }
        throw new RpcError(RpcError.APPLICATION_NOT_REGISTERED, "Unknown application " + code);
    }

    public Account account(String code) throws RpcError {
        for (Account account : accounts) {
            if (account.code.equals(code)) {
                return account;
            }
        }
        throw new RpcError(RpcError.ACCOUNT_NOT_EXIST, "Unknown account " + code);
    }

    /** The subscriber with this login key (e-mail#account), or null. */
    public Subscriber byLoginKey(String loginKey) {
        for (Subscriber subscriber : subscribers) {
            if (subscriber.loginKey().equalsIgnoreCase(loginKey)) {
                return subscriber;
            }
        }
        return null;
    }

    public Subscriber byId(String id) throws RpcError {
        for (Subscriber subscriber : subscribers) {
            if (subscriber.id.equals(id)) {
                return subscriber;
            }
        }
        throw new RpcError(RpcError.SUBSCRIBER_NOT_FOUND, "Unknown subscriber");
    }

    /** The subscriber with this login key whose PIN (full, or masked by 'X' in 3 places) is right. */
    public Subscriber checkLogin(String loginKey, String pin) throws RpcError {
        Subscriber subscriber = byLoginKey(loginKey == null ? "" : loginKey);
        if (subscriber == null) {
            throw new RpcError(RpcError.SUBSCRIBER_NOT_FOUND, "No subscriber " + loginKey);
        }
        if (pin == null || pin.length() != 6) {
            throw new RpcError(RpcError.PASSWORDS_NOT_MATCH, "PIN does not match");
        }
        List<String> masks = new ArrayList<>();
        if (pin.indexOf('X') >= 0) {
            masks.add(pin.replaceAll("[^X]", " "));
        } else {
            masks.add("   XXX");
            masks.add("XXX   ");
        }
        for (String mask : masks) {
            String stored = subscriber.pinHashes.get(mask);
            if (stored == null || !stored.equals(hash(mask, pin, subscriber.hashKey))) {
                throw new RpcError(RpcError.PASSWORDS_NOT_MATCH, "PIN does not match");
            }
        }
        return subscriber;
    }

    /** Keeps the hashes of a new PIN, made with the given key. */
    public void setPin(Subscriber subscriber, String pin, String hashKey) {
        subscriber.hashKey = hashKey;
        subscriber.pinHashes.clear();
        for (String mask : MASKS) {
            subscriber.pinHashes.put(mask, hash(mask, pin, hashKey));
        }
    }

    /**
     * The profile for a device: the stored one with the PIN hashes the device checks offline logins
     * with (made from the full PIN and its UID; with a masked PIN, the stored ones).
     */
    public JsonObject profileFor(Subscriber subscriber, String pin, String uid) {
        JsonObject profile = subscriber.profile.deepCopy();
        JsonArray hashes = new JsonArray();
        boolean full = pin != null && pin.matches("[0-9]{6}");
        for (int i = 0; i < MASKS.size(); i++) {
            String mask = MASKS.get(i);
            JsonObject hash = new JsonObject();
            hash.addProperty("Sequence", i);
            hash.addProperty("Mask", mask);
            hash.addProperty("Hash", full ? hash(mask, pin, uid) : subscriber.pinHashes.get(mask));
            hashes.add(hash);
        }
        profile.add("HashedPasswords", hashes);
        return profile;
    }

    /**
     * The profile of a new subscriber: the one the device sent (names, language, settings,
     * extensions) or one from the seed data, with the server's e-mail key and account.
     */
    JsonObject newProfile(Subscriber subscriber, JsonObject sent) {
        JsonObject profile = sent == null ? new JsonObject() : sent.deepCopy();
        if (sent == null) {
            profile.addProperty("FirstName", subscriber.firstName);
            profile.addProperty("LastName", subscriber.lastName);
            profile.addProperty("Language", subscriber.language);
            profile.add("SubscriberSettings", new JsonArray());
            JsonArray extensions = new JsonArray();
            if (subscriber.purchaseExpirationDate != null) {
                for (Application application : applications) {
                    JsonObject extension = ShellArea.expiration(application.code, subscriber.account);
                    extension.addProperty("KeyValue", subscriber.purchaseExpirationDate);
                    extensions.add(extension);
                }
            }
            profile.add("ProfileExtensions", extensions);
        }
        profile.addProperty("Email", subscriber.loginKey());
        profile.addProperty("UpdatedAt", Dates.now());
        if (!profile.has("DateOfBirth") || profile.get("DateOfBirth").isJsonNull()) {
            // The client stores a profile only with both dates; an unknown birth date is the epoch.
            profile.addProperty("DateOfBirth", Dates.EPOCH);
        }
        JsonArray accountsOfSubscriber = new JsonArray();
        JsonObject account = new JsonObject();
        account.addProperty("AccountCode", subscriber.account);
        account.addProperty("Alias", subscriber.memberId == null ? "" : subscriber.memberId);
        account.addProperty("Active", true);
        accountsOfSubscriber.add(account);
        profile.add("SubscribedAccounts", accountsOfSubscriber);
        profile.remove("HashedPasswords");
        return profile;
    }

    public Subscriber addSubscriber(String email, String account, boolean anonymous, String memberId) {
        Subscriber subscriber = new Subscriber();
        subscriber.id = UUID.randomUUID().toString();
        subscriber.email = email;
        subscriber.account = account;
        subscriber.anonymous = anonymous;
        subscriber.memberId = memberId;
        subscribers.add(subscriber);
        return subscriber;
    }

    /** The device of the subscriber with this UID, given a new password. */
    public Device enrolDevice(Subscriber subscriber, String uid) {
        Device device = device(subscriber.id, uid);
        if (device == null) {
            device = new Device();
            device.subscriberId = subscriber.id;
            device.uid = uid;
            devices.add(device);
        }
        device.password = newSecret();
        device.pendingPassword = null;
        return device;
    }

    public Device device(String subscriberId, String uid) {
        for (Device device : devices) {
            if (device.subscriberId.equals(subscriberId) && device.uid.equals(uid)) {
                return device;
            }
        }
        return null;
    }

    public boolean deviceInUse(String uid) {
        for (Device device : devices) {
            if (device.uid.equals(uid)) {
                return true;
            }
        }
        return false;
    }

    public Session openSession(Subscriber subscriber, Device device, String applicationCode) {
        Session session = new Session(newSecret(), subscriber, device, applicationCode);
        sessions.put(session.id, session);
        return session;
    }

    public Session session(String id) {
        return id == null ? null : sessions.get(id);
    }

    public void closeSession(String id) {
        sessions.remove(id);
    }

    public String newSecret() {
        return UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ROOT);
    }

    /** A new random 6-digit PIN. */
    public String newPin() {
        return String.format(Locale.ROOT, "%06d", random.nextInt(1000000));
    }

    /** "Sends" a mail: printed, and kept in the outbox. */
    public void mail(String to, String text) {
        outbox.add(new Mail(to, text));
        System.out.println("[back-end stand-in] mail to " + to + ": " + text);
    }

    public List<Mail> outbox() {
        return outbox;
    }

    /** The wipe command still pending for the subscriber in the account, or null. */
    public WipeCommand pendingWipe(Subscriber subscriber, String account) {
        for (WipeCommand command : wipeCommands) {
            if (!command.acknowledged && command.account.equals(account)
                    && subscriber.loginKey().equalsIgnoreCase(command.subscriber + "#" + account)) {
                return command;
            }
        }
        return null;
    }

    /** Upper-case hex MD5 of the PIN digits outside the mask, then the key (PROTOCOL.md). */
    public static String hash(String mask, String pin, String key) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < mask.length(); i++) {
            if (mask.charAt(i) != 'X') {
                text.append(pin.charAt(i));
            }
        }
        text.append(key);
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.toString().getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format(Locale.ROOT, "%02X", b & 0xFF));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
