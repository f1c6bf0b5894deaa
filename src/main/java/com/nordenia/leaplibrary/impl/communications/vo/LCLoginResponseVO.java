/*
 * Carries the result of a login (a session id, a new device password and a logging flag) and maps
 * it to and from JSON. The keys written by toJSON are the ones fromJSON requires.
 */
package com.nordenia.leaplibrary.impl.communications.vo;

import com.nordenia.leaplibrary.commons.json.JSONAble;

import org.json.JSONException;
import org.json.JSONObject;

public class LCLoginResponseVO implements JSONAble {

    private String sessionId;
    private String newDevicePasswod;
    
    /**
     * Stays false until set through the setter or read by fromJSON.
     */
    private boolean isloggingEnabled ;
    
    public String getNewDevicePasswod() {
        return newDevicePasswod;
    }
    
    public void setNewDevicePasswod(String newDevicePasswod) {
        this.newDevicePasswod = newDevicePasswod;
    }

    public String getSessionId() {
        return sessionId;
    }
    
    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public boolean isIsloggingEnabled() {
        return isloggingEnabled;
    }

    public void setIsloggingEnabled(boolean isloggingEnabled) {
        this.isloggingEnabled = isloggingEnabled;
    }
    
    @Override
    public JSONObject toJSON() throws JSONException {
        JSONObject response = new JSONObject();
        response.put("SessionID", sessionId);
        // The JSON key is spelled in full even though the field name is not, so both methods must
        // keep using this exact key.
        response.put("NewDevicePassword", newDevicePasswod);
        response.put("IsloggingEnabled", isloggingEnabled);
        return response;
    }

    @Override
    public void fromJSON(JSONObject jsonObject) throws JSONException {
        // Every key is required here. A null sessionId or newDevicePasswod written by toJSON is
        // omitted, so reading that output back throws JSONException.
        this.sessionId = jsonObject.getString("SessionID");
        this.newDevicePasswod = jsonObject.getString("NewDevicePassword");
        this.isloggingEnabled =jsonObject.getBoolean("IsloggingEnabled");
    }

}
