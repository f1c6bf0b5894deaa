/*
 * Part of the back-end STAND-IN (see BackendServer): LoginService. Subscriber login checks the
 * PIN and enrols the device with a password; device login opens a session and hands out the
 * device's next password.
 */
package backend;

import com.google.gson.JsonObject;

public class LoginArea implements Area {

    @Override
    public void register(BackendServer server) {
        Members members = server.members();
        Dispatcher dispatcher = server.dispatcher();

        dispatcher.onPublic("LoginService.SubscriberLoginV2", call -> {
            JsonObject login = call.object("LoginInfo");
            JsonObject device = call.object("DeviceInfo");
            String account = text(login, "AccountCode");
            members.account(account);
            members.application(text(login, "ApplicationCode"));
            String pin = text(login, "PIN");
            Members.Subscriber subscriber = members.checkLogin(text(login, "Email"), pin);
            if (!subscriber.account.equals(account)) {
                throw new RpcError(RpcError.SUBSCRIBER_NOT_FOUND, "Not a member of " + account);
            }
            String uid = text(device, "UID");
            Members.Device enrolled = members.enrolDevice(subscriber, uid);
            JsonObject result = new JsonObject();
            result.addProperty("SubscriberId", subscriber.id);
            result.add("Profile", members.profileFor(subscriber, pin, uid));
            result.addProperty("DevicePassword", enrolled.password);
            Members.WipeCommand wipe = members.pendingWipe(subscriber, account);
            if (wipe != null) {
                result.addProperty("WipeCommandId", wipe.id);
            }
            return result;
        });

        dispatcher.onPublic("LoginService.DeviceLogin", call -> {
            Members.Subscriber subscriber = members.byId(String.valueOf(call.string("subscriberId")));
            Members.Application application = members.application(call.string("applicationCode"));
            Members.Device device = members.device(subscriber.id, String.valueOf(call.string("deviceUID")));
            if (device == null) {
                throw new RpcError(RpcError.DEVICE_NOT_EXIST, "Device not enrolled");
            }
            String password = call.string("devicePassword");
            if (password != null && password.equals(device.pendingPassword)) {
                device.password = device.pendingPassword;
            } else if (password == null || !password.equals(device.password)) {
                throw new RpcError(RpcError.PASSWORDS_NOT_MATCH, "Device password does not match");
            }
            device.pendingPassword = members.newSecret();
            Members.Session session = members.openSession(subscriber, device, application.code);
            JsonObject result = new JsonObject();
            result.addProperty("SessionID", session.id);
            result.addProperty("NewDevicePassword", device.pendingPassword);
            result.addProperty("IsloggingEnabled", application.loggingEnabled);
            return result;
        });

        dispatcher.on("LoginService.AckNewPassword", call -> {
            Members.Device device = call.session.device;
            if (device.pendingPassword != null) {
                device.password = device.pendingPassword;
                device.pendingPassword = null;
            }
            return null;
        });

        // The client logs out again before the next login with the session id it still holds,
        // so a logout of a session that is gone succeeds too.
        dispatcher.onPublic("LoginService.Logout", call -> {
            if (call.session != null) {
                members.closeSession(call.session.id);
            }
            return null;
        });

        dispatcher.onPublic("LoginService.ValidateActivationCode", call -> {
            String account = call.string("accountCode");
            members.account(account);
            String code = call.string("activationCode");
            for (Members.ActivationCode activation : members.activationCodes) {
                if (activation.code.equalsIgnoreCase(String.valueOf(code))
                        && activation.account.equals(account)) {
                    return !activation.used;
                }
            }
            return false;
        });
    }

    static String text(JsonObject object, String key) {
        return object.has(key) && !object.get(key).isJsonNull() ? object.get(key).getAsString() : null;
    }
}
