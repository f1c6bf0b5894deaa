/*
 * Holds the subscriber id and device password returned by a registration and converts them to and
 * from JSON under matching keys.
 */
package com.nordenia.leaplibrary.impl.communications.vo;

import com.nordenia.leaplibrary.commons.json.JSONAble;

import org.json.JSONException;
import org.json.JSONObject;

public class LCRegistrationResponseVO implements JSONAble {

    public String subscriberId;
    public String devicePassword;
    
    public String getDevicePassword() {
        return devicePassword;
    }
    
    public void setDevicePassword(String devicePassword) {
        this.devicePassword = devicePassword;
    }
    
    public String getSubscriberId() {
        return subscriberId;
    }
    
    public void setSubscriberId(String subscriberId) {
        this.subscriberId = subscriberId;
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        JSONObject response = new JSONObject();
        // A null field is omitted from the object, and fromJSON then fails on the missing key.
        response.put("SubscriberId", this.subscriberId);
        response.put("DevicePassword", this.devicePassword);
        return response;
    }

    @Override
    public void fromJSON(JSONObject jsonObject) throws JSONException {
        // Both keys must be present or getString throws JSONException.
        this.subscriberId = jsonObject.getString("SubscriberId");
        this.devicePassword = jsonObject.getString("DevicePassword");
    }
}
