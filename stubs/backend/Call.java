/*
 * Part of the back-end STAND-IN (see BackendServer): one JSON-RPC request as a handler sees it.
 */
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class Call {

    public final String method;
    public final JsonObject params;
    /** The live session named by the request's id, or null. */
    public final Members.Session session;

    Call(String method, JsonObject params, Members.Session session) {
        this.method = method;
        this.params = params;
        this.session = session;
    }

    /** A parameter as text, or null when absent or null. */
    public String string(String key) {
        JsonElement value = params.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    public JsonObject object(String key) {
        JsonElement value = params.get(key);
        return value == null || !value.isJsonObject() ? new JsonObject() : value.getAsJsonObject();
    }

    public int integer(String key) {
        JsonElement value = params.get(key);
        return value == null || value.isJsonNull() ? 0 : value.getAsInt();
    }
}
