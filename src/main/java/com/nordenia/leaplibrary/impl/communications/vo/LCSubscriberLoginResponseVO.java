/*
 * Represents a subscriber login result: subscriber id, optional profile, device password and an
 * optional wipe command id, converted to and from JSON. Two fields are optional. A null or missing
 * "Profile" or "WipeCommandId" reads back as null, while SubscriberId and DevicePassword must be
 * present. toJSON writes a null profile as an explicit JSON null but omits a null wipe command id
 * entirely. fromJSON accepts both forms, so its output round-trips as long as the two required
 * strings are non-null.
 */
package com.nordenia.leaplibrary.impl.communications.vo;

import com.nordenia.leaplibrary.commons.json.JSONAble;

import org.json.JSONException;
import org.json.JSONObject;

public class LCSubscriberLoginResponseVO implements JSONAble {

    private String subscriberId;
    private LCProfileVO profile;
    private String devicePassword;
    /**
     * Null when the JSON has no wipe command; it is serialized under the key "WipeCommandId".
     */
    private String wipeComandId;

    public String getSubscriberId() {
        return subscriberId;
    }

    public void setSubscriberId(String subscriberId) {
        this.subscriberId = subscriberId;
    }

    public LCProfileVO getProfile() {
        return profile;
    }

    public void setProfile(LCProfileVO profile) {
        this.profile = profile;
    }

    public String getDevicePassword() {
        return devicePassword;
    }

    public void setDevicePassword(String devicePassword) {
        this.devicePassword = devicePassword;
    }

    public String getWipeComandId() {
        return wipeComandId;
    }

    public void setWipeComandId(String wipeComandId) {
        this.wipeComandId = wipeComandId;
    }

    @Override
    public void fromJSON(JSONObject jsonObject) throws JSONException {
        this.subscriberId = jsonObject.getString("SubscriberId");
        // The nested profile is rebuilt through its own fromJSON only when the value is a real
        // object.
        if (jsonObject.isNull("Profile")) {
            this.profile = null;
        } else {
            this.profile = new LCProfileVO();
            this.profile.fromJSON(jsonObject.getJSONObject("Profile"));
        }
        this.devicePassword = jsonObject.getString("DevicePassword");

        // Optional key: absent or JSON null both give null, and only a present value goes through
        // getString.
        if (jsonObject.isNull("WipeCommandId")) {
            this.wipeComandId = null;  
        } else {
            this.wipeComandId = jsonObject.getString("WipeCommandId");
        }
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        JSONObject response = new JSONObject();
        
        response.put("SubscriberId", subscriberId);
        
        if (profile == null) {
            response.put("Profile", JSONObject.NULL);
        } else {
            response.put("Profile", profile.toJSON());
        }

        response.put("DevicePassword", devicePassword);
        // A null wipe command id makes put remove the key, which fromJSON reads back as null.
        response.put("WipeCommandId", wipeComandId);
        
        return response;
    }
}
