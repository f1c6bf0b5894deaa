/*
 * Holds the four login credentials (account code, application code, email and PIN) and converts
 * them to and from a JSON object with fixed key names. toJSON and fromJSON use the same keys, so
 * the output of one can be read by the other as long as no field is null.
 */
package com.nordenia.leaplibrary.impl.communications.vo;

import com.nordenia.leaplibrary.commons.json.JSONAble;

import org.json.JSONException;
import org.json.JSONObject;

public class LCLoginRequestVO implements JSONAble {

    public String accountCode;
    public String applicationCode;
    public String email;
    public String pin;

    public String getAccountCode() {
        return accountCode;
    }

    public void setAccountCode(String accountCode) {
        this.accountCode = accountCode;
    }

    public String getApplicationCode() {
        return applicationCode;
    }

    public void setApplicationCode(String applicationCode) {
        this.applicationCode = applicationCode;
    }

    
    public String getEmail() {
        return email;
    }
    
    public void setEmail(String email) {
        this.email = email;
    }
    
    public String getPin() {
        return pin;
    }
    
    public void setPin(String pin) {
        this.pin = pin;
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        // org.json drops a key whose value is null, so a null field is left out of the object
        // instead of being written as JSON null.
        JSONObject response = new JSONObject();
        response.put("AccountCode", this.accountCode);
        response.put("ApplicationCode", this.applicationCode);
        response.put("Email", this.email);
        response.put("PIN", this.pin);

        return response;
    }

    @Override
    public void fromJSON(JSONObject jsonObject) throws JSONException {
        // getString throws JSONException when a key is missing, so all four keys are required and
        // a failed read can leave the earlier fields already overwritten.
        this.accountCode = jsonObject.getString("AccountCode");
        this.applicationCode = jsonObject.getString("ApplicationCode");
        this.email = jsonObject.getString("Email");
        this.pin = jsonObject.getString("PIN");
    }
}
