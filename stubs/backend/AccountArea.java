/*
 * Part of the back-end STAND-IN (see BackendServer): AccountService, the subscriber's place in an
 * account: pending wipe commands and clearances.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

public class AccountArea implements Area {

    @Override
    public void register(BackendServer server) {
        Members members = server.members();
        Dispatcher dispatcher = server.dispatcher();

        dispatcher.on("AccountService.ValidateSwitch", call -> {
            String account = SubscriberArea.member(members, call);
            members.application(call.string("applicationCode"));
            Members.WipeCommand wipe = members.pendingWipe(call.session.subscriber, account);
            return wipe == null ? "" : wipe.id;
        });

        dispatcher.on("AccountService.GetClearances", call -> {
            SubscriberArea.member(members, call);
            JsonArray clearances = new JsonArray();
            for (Members.Clearance clearance : call.session.subscriber.clearances) {
                JsonObject item = new JsonObject();
                item.addProperty("Realm", clearance.realm);
                item.addProperty("Ring", clearance.ring);
                if (clearance.expiresAt != null) {
                    item.addProperty("ExpiresAt", clearance.expiresAt);
                }
                clearances.add(item);
            }
            return clearances;
        });
    }
}
