/*
 * Part of the back-end STAND-IN (see BackendServer): PushRegistrationService, which keeps the
 * push token of the session's device.
 */
package backend;

public class PushArea implements Area {

    @Override
    public void register(BackendServer server) {
        server.dispatcher().on("PushRegistrationService.RegisterToken", call -> {
            String token = call.string("pushToken");
            if (token == null || token.length() == 0) {
                throw new RpcError(RpcError.PUSH_TOKEN_REQUIRED, "The push token is missing");
            }
            call.session.device.pushToken = token;
            return null;
        });
    }
}
