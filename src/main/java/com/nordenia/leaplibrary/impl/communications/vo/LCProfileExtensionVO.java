/*
 * Carries one extension entry as five strings (an application, a key name, its value, a key type
 * and an account code) and maps them to and from a flat JSON object. The value is kept as text
 * whatever the key type says; no conversion by type happens here. LCProfileVO holds a list of
 * these entries and rebuilds it from its "ProfileExtensions" array.
 */
package com.nordenia.leaplibrary.impl.communications.vo;

import com.nordenia.leaplibrary.commons.json.JSONAble;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wire form of a profile extension.
 */
public class LCProfileExtensionVO implements JSONAble {

    private String application;
    private String keyName;
    private String keyValue;
    private String keyType;
    private String accountCode;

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

    public String getAccountCode() {
        return accountCode;
    }

    public void setAccountCode(String accountCode) {
        this.accountCode = accountCode;
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        // Null fields are left out of the object, because org.json's put removes a key given null.
        JSONObject json = new JSONObject();
        json.put("Application", application);
        json.put("KeyName", keyName);
        json.put("KeyValue", keyValue);
        json.put("KeyType", keyType);
        json.put("AccountCode", accountCode);
        return json;
    }

    @Override
    public void fromJSON(JSONObject json) throws JSONException {
        // Each field is reassigned, so an absent key reads as null rather than keeping an earlier
        // value.
        application = JsonValues.getString(json, "Application");
        keyName = JsonValues.getString(json, "KeyName");
        keyValue = JsonValues.getString(json, "KeyValue");
        keyType = JsonValues.getString(json, "KeyType");
        accountCode = JsonValues.getString(json, "AccountCode");
    }

}
