/*
 * Carries the server's answer to a version check as two flags and a text, and converts it to and
 * from a JSON object with capitalized keys; fromJSON overwrites all three fields, so one instance
 * can be read into again.
 */
package com.nordenia.leaplibrary.impl.communications.vo;

import com.nordenia.leaplibrary.commons.json.JSONAble;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answer of the version check: whether a newer version exists, whether it must be installed, and the server's message (which may end with "AdditionalData=" and the update URL).
 */
public class LCCheckVersionVO implements JSONAble {

    private boolean localVersionIsMinor;
    private boolean needFullUpdate;
    private String message;

    public boolean isLocalVersionIsMinor() {
        return localVersionIsMinor;
    }

    public void setLocalVersionIsMinor(boolean localVersionIsMinor) {
        this.localVersionIsMinor = localVersionIsMinor;
    }

    public boolean isNeedFullUpdate() {
        return needFullUpdate;
    }

    public void setNeedFullUpdate(boolean needFullUpdate) {
        this.needFullUpdate = needFullUpdate;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * A null message leaves the "Message" key out, because org.json's put removes a key given a
     * null value; the two flags are always written.
     */
    @Override
    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("LocalVersionIsMinor", localVersionIsMinor);
        json.put("NeedFullUpdate", needFullUpdate);
        json.put("Message", message);
        return json;
    }

    @Override
    public void fromJSON(JSONObject json) throws JSONException {
        // optBoolean yields false for a missing key, so a reply without the flags reads as no
        // newer version and no forced update.
        localVersionIsMinor = json.optBoolean("LocalVersionIsMinor");
        needFullUpdate = json.optBoolean("NeedFullUpdate");
        message = JsonValues.getString(json, "Message");
    }

}
