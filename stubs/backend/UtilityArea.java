/*
 * Part of the back-end STAND-IN (see BackendServer): UtilityService. The version check compares
 * the application's version with the data's minimum (below it, the update is required) and
 * latest (below it, an update is offered); messages to the user are those of the account, for
 * everyone or for this subscriber.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

public class UtilityArea implements Area {

    @Override
    public void register(BackendServer server) {
        Members members = server.members();
        Dispatcher dispatcher = server.dispatcher();

        dispatcher.onPublic("UtilityService.CheckVersion", call -> {
            members.account(call.string("accountCode"));
            Members.Application application = members.application(call.string("applicationCode"));
            if (application.latestVersion == 0) {
                throw new RpcError(RpcError.VERSION_NOT_FOUND, "No versions of " + application.code);
            }
            int version = call.integer("version");
            JsonObject result = new JsonObject();
            boolean older = version < application.latestVersion;
            result.addProperty("LocalVersionIsMinor", older);
            result.addProperty("NeedFullUpdate", version < application.minVersion);
            result.addProperty("Message", older
                    ? application.updateMessage + "AdditionalData=" + application.updateUrl : "");
            return result;
        });

        dispatcher.on("UtilityService.GetMessagesToUser", call -> {
            Members.Subscriber subscriber = call.session.subscriber;
            String account = SubscriberArea.member(members, call);
            JsonArray messages = new JsonArray();
            for (Members.MessageToUser message : members.messagesToUser) {
                if (message.account.equals(account)
                        && (message.to == null || message.to.equalsIgnoreCase(subscriber.loginKey()))) {
                    JsonObject item = new JsonObject();
                    item.addProperty("MessageText", message.text);
                    messages.add(item);
                }
            }
            return messages;
        });
    }
}
