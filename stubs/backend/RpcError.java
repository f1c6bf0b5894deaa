/*
 * Part of the back-end STAND-IN (see BackendServer): an error answered to the caller, with the
 * code the client reads between the first two commas of error.message.
 */
package backend;

public class RpcError extends Exception {

    private static final long serialVersionUID = 1L;

    /** Codes of the domain "LeapCentral" (PROTOCOL.md). */
    public static final int EMAIL_IN_USE = 6;
    public static final int ACCOUNT_NOT_EXIST = 9;
    public static final int DEVICE_NOT_EXIST = 15;
    public static final int PASSWORDS_NOT_MATCH = 19;
    public static final int APPLICATION_NOT_REGISTERED = 20;
    public static final int SUBSCRIBER_NOT_FOUND = 25;
    public static final int PUSH_TOKEN_REQUIRED = 27;
    public static final int COMMAND_NOT_FOUND = 29;
    public static final int WRONG_ANSWER = 37;
    public static final int VERSION_NOT_FOUND = 39;
    public static final int ACTIVATION_KEY_NOT_VALID = 43;

    private final int code;

    public RpcError(int code, String text) {
        super(text);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
