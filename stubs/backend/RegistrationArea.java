/*
 * Part of the back-end STAND-IN (see BackendServer): RegistrationService. Sign-up with an
 * activation code, e-mail checks, PIN reset and recovery (the new PIN is mailed), profile reload,
 * device, terms and base URL queries.
 */
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class RegistrationArea implements Area {

    @Override
    public void register(BackendServer server) {
        Members members = server.members();
        Dispatcher dispatcher = server.dispatcher();

        dispatcher.onPublic("RegistrationService.IsEmailValid", call ->
                members.byLoginKey(String.valueOf(call.string("email"))) != null);

        dispatcher.onPublic("RegistrationService.RegisterSubscriber", call -> {
            JsonObject request = call.object("registrationRequest");
            String account = LoginArea.text(request, "AccountCode");
            members.account(account);
            members.application(LoginArea.text(request, "ApplicationCode"));
            boolean anonymous = request.has("Anonymous") && request.get("Anonymous").getAsBoolean();
            String loginKey = LoginArea.text(request, "Email");
            if (!anonymous && (loginKey == null || !loginKey.endsWith("#" + account))) {
                throw new RpcError(5, "The e-mail is missing");
            }
            if (!anonymous && members.byLoginKey(loginKey) != null) {
                throw new RpcError(RpcError.EMAIL_IN_USE, "E-mail already registered");
            }
            String pin = LoginArea.text(request, "PIN");
            if (pin == null || !pin.matches("[0-9]{6}")) {
                throw new RpcError(35, "The PIN must be 6 digits");
            }
            Members.ActivationCode activation = null;
            String code = LoginArea.text(request, "ActivationCode");
            for (Members.ActivationCode candidate : members.activationCodes) {
                if (candidate.code.equalsIgnoreCase(String.valueOf(code)) && candidate.account.equals(account)
                        && !candidate.used) {
                    activation = candidate;
                }
            }
            if (activation == null) {
                throw new RpcError(RpcError.ACTIVATION_KEY_NOT_VALID, "Activation code not valid");
            }
            activation.used = true;
            String email = anonymous ? null : loginKey.substring(0, loginKey.length() - account.length() - 1);
            Members.Subscriber subscriber = members.addSubscriber(email, account, anonymous,
                    LoginArea.text(request, "MemberId"));
            subscriber.clearances.addAll(members.account(account).defaultClearances);
            JsonElement sent = request.get("Profile");
            subscriber.profile = members.newProfile(subscriber,
                    sent != null && sent.isJsonObject() ? sent.getAsJsonObject() : null);
            String uid = LoginArea.text(request, "UID");
            members.setPin(subscriber, pin, uid);
            Members.Device device = members.enrolDevice(subscriber, uid);
            JsonObject result = new JsonObject();
            result.addProperty("SubscriberId", subscriber.id);
            result.addProperty("DevicePassword", device.password);
            return result;
        });

        dispatcher.onPublic("RegistrationService.ReloadProfile", call -> {
            String pin = call.string("pin");
            Members.Subscriber subscriber = members.checkLogin(call.string("email"), pin);
            String uid = call.string("UID");
            Members.Device device = members.enrolDevice(subscriber, uid);
            JsonObject result = new JsonObject();
            result.addProperty("SubscriberId", subscriber.id);
            result.add("Profile", members.profileFor(subscriber, pin, uid));
            result.addProperty("DevicePassword", device.password);
            return result;
        });

        dispatcher.onPublic("RegistrationService.ResetPassword", call -> {
            Members.Subscriber subscriber = found(members, call.string("Email"));
            String answer = call.string("SecretAnswer");
            if (answer != null && answer.length() != 0
                    && !answer.equalsIgnoreCase(extension(subscriber, "secretAnswer"))) {
                throw new RpcError(RpcError.WRONG_ANSWER, "The secret answer does not match");
            }
            sendNewPin(members, subscriber);
            return null;
        });

        dispatcher.onPublic("RegistrationService.RecoverPIN", call -> {
            sendNewPin(members, found(members, call.string("email")));
            return null;
        });

        dispatcher.onPublic("RegistrationService.IsDeviceInUse", call ->
                members.deviceInUse(String.valueOf(call.string("UID"))));

        dispatcher.onPublic("RegistrationService.GetTermsURL", call -> {
            String language = call.string("requestedLanguage");
            String url = members.termsUrls.get(language == null ? "" : language.toLowerCase());
            if (url == null) {
                url = members.termsUrls.get("en");
            }
            if (url == null) {
                throw new RpcError(11, "No terms for " + language);
            }
            return url;
        });

        dispatcher.onPublic("RegistrationService.GetBaseURL", call -> members.baseUrl);
    }

    private static Members.Subscriber found(Members members, String loginKey) throws RpcError {
        Members.Subscriber subscriber = members.byLoginKey(loginKey == null ? "" : loginKey);
        if (subscriber == null || subscriber.anonymous) {
            throw new RpcError(RpcError.SUBSCRIBER_NOT_FOUND, "No subscriber " + loginKey);
        }
        return subscriber;
    }

    private static void sendNewPin(Members members, Members.Subscriber subscriber) {
        String pin = members.newPin();
        members.setPin(subscriber, pin, "server");
        members.mail(subscriber.email, "Your new PIN is " + pin);
    }

    private static String extension(Members.Subscriber subscriber, String key) {
        for (JsonElement element : subscriber.profile.getAsJsonArray("ProfileExtensions")) {
            JsonObject extension = element.getAsJsonObject();
            if (key.equals(LoginArea.text(extension, "KeyName"))) {
                return LoginArea.text(extension, "KeyValue");
            }
        }
        return null;
    }
}
