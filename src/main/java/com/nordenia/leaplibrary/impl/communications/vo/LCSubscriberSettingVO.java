/*
 * Carries one subscriber setting as four strings and converts it to and from JSON. toJSON writes
 * each field under a capitalized key, and fromJSON reads the same four keys back through
 * JsonValues.getString, so a value written by one is found by the other.
 */
package com.nordenia.leaplibrary.impl.communications.vo;

import com.nordenia.leaplibrary.commons.json.JSONAble;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wire form of a profile setting.
 */
public class LCSubscriberSettingVO implements JSONAble {

    private String application;
    private String keyName;
    private String keyValue;
    private String keyType;

    public String getApplication() {
        return application;
    }

    public void setApplication(String application) {
        this.application = application;
    }

    public String getKeyName() {
        return keyName;
    }

    public void setKeyName(String keyName) {
        this.keyName = keyName;
    }

    public String getKeyValue() {
        return keyValue;
    }

    public void setKeyValue(String keyValue) {
        this.keyValue = keyValue;
    }

    public String getKeyType() {
        return keyType;
    }

    public void setKeyType(String keyType) {
        this.keyType = keyType;
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        // A null field leaves its key out of the object, because JSONObject.put removes the key
        // when given a null value.
        JSONObject json = new JSONObject();
        json.put("Application", application);
        json.put("KeyName", keyName);
        json.put("KeyValue", keyValue);
        json.put("KeyType", keyType);
        return json;
    }

    @Override
    public void fromJSON(JSONObject json) throws JSONException {
        // These keys must stay spelled exactly as toJSON writes them; what a missing key yields
        // depends on JsonValues.getString.
        application = JsonValues.getString(json, "Application");
        keyName = JsonValues.getString(json, "KeyName");
        keyValue = JsonValues.getString(json, "KeyValue");
        keyType = JsonValues.getString(json, "KeyType");
    }

}
