/*
 * Carries a subscriber id, an optional nested profile and a device password, and maps them to and
 * from JSON. The profile is the one part that may be absent: toJSON writes it as an explicit JSON
 * null, and fromJSON turns a null or missing "Profile" back into a null field. The nested object
 * is converted by the profile's own toJSON and fromJSON.
 */
package com.nordenia.leaplibrary.impl.communications.vo;

import com.nordenia.leaplibrary.commons.json.JSONAble;

import org.json.JSONException;
import org.json.JSONObject;

public class LCReloadProfileVO implements JSONAble {

    private String subscriberId;
    private LCProfileVO profile;
    private String devicePassword;
    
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


    @Override
    public JSONObject toJSON() throws JSONException {

        JSONObject response = new JSONObject();

        response.put("SubscriberId", subscriberId);

        // JSONObject.NULL keeps the "Profile" key present with a null value. A plain put of null
        // would remove the key instead.
        if (profile == null) {
            response.put("Profile", JSONObject.NULL);
        } else {
            response.put("Profile", profile.toJSON());
        }

        response.put("DevicePassword", devicePassword);
        
        return response;
    }

    @Override
    public void fromJSON(JSONObject jsonObject) throws JSONException {
        this.subscriberId = jsonObject.getString("SubscriberId");
        // Cleared first so a profile from an earlier read does not survive when the incoming JSON
        // has none.
        this.profile = null;
        // isNull is true for both a missing key and an explicit null, so either form gives a null
        // profile.
        if (!jsonObject.isNull("Profile")) {
            this.profile = new LCProfileVO();
            this.profile.fromJSON(jsonObject.getJSONObject("Profile"));
        }
        // Required: a missing key throws JSONException after subscriberId and profile have already
        // been replaced.
        this.devicePassword = jsonObject.getString("DevicePassword");
    }
}
