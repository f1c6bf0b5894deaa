/*
 * Part of the back-end STAND-IN (see BackendServer): SubscriberService, the logged-in
 * subscriber's profile, the profile kept per account, and wipe command acknowledgements.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class SubscriberArea implements Area {

    @Override
    public void register(BackendServer server) {
        Members members = server.members();
        Dispatcher dispatcher = server.dispatcher();

        dispatcher.on("SubscriberService.GetProfile", call ->
                members.profileFor(call.session.subscriber, null, call.session.device.uid));

        // The server keeps its own e-mail key and accounts; a PIN change arrives as new hashes
        // made with the device's UID.
        dispatcher.on("SubscriberService.UpdateProfile", call -> {
            Members.Subscriber subscriber = call.session.subscriber;
            JsonObject sent = call.object("profile");
            JsonElement hashes = sent.remove("HashedPasswords");
            JsonObject profile = sent.deepCopy();
            profile.add("Email", subscriber.profile.get("Email"));
            profile.add("SubscribedAccounts", subscriber.profile.get("SubscribedAccounts"));
            profile.addProperty("UpdatedAt", Dates.now());
            subscriber.profile = profile;
            if (hashes != null && hashes.isJsonArray() && ((JsonArray) hashes).size() == Members.MASKS.size()) {
                subscriber.pinHashes.clear();
                for (JsonElement element : (JsonArray) hashes) {
                    JsonObject hash = element.getAsJsonObject();
                    subscriber.pinHashes.put(hash.get("Mask").getAsString(), hash.get("Hash").getAsString());
                }
                subscriber.hashKey = call.session.device.uid;
            }
            return null;
        });

        dispatcher.on("SubscriberService.GetLinkedAccountProfile", call -> {
            String account = member(members, call);
            JsonObject profile = call.session.subscriber.linkedProfiles.get(account);
            if (profile == null) {
                profile = new JsonObject();
                profile.addProperty("UpdatedAt", Dates.now());
            }
            return profile;
        });

        dispatcher.on("SubscriberService.UpdateLinkedAccountProfile", call -> {
            String account = member(members, call);
            JsonObject profile = call.object("profile");
            profile.addProperty("UpdatedAt", Dates.now());
            call.session.subscriber.linkedProfiles.put(account, profile);
            return null;
        });

        dispatcher.on("SubscriberService.WipeCommandACK", call -> {
            for (Members.WipeCommand command : members.wipeCommands) {
                if (command.id.equals(call.string("commandId"))) {
                    command.acknowledged = true;
                    return null;
                }
            }
            throw new RpcError(RpcError.COMMAND_NOT_FOUND, "Unknown command");
        });
    }

    /** The requested account, which must be the subscriber's. */
    static String member(Members members, Call call) throws RpcError {
        String account = call.string("accountCode");
        members.account(account);
        if (!call.session.subscriber.account.equals(account)) {
            throw new RpcError(RpcError.SUBSCRIBER_NOT_FOUND, "Not a member of " + account);
        }
        return account;
    }
}
