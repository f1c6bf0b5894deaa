/*
 * Carries one account between the server's JSON and the app: fromJSON reads it from a reply,
 * toJSON writes it back under the same capitalized keys, so a round trip keeps all three values.
 */
package com.nordenia.leaplibrary.impl.communications.vo;

import com.nordenia.leaplibrary.commons.json.JSONAble;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wire form of an account the subscriber belongs to; the alias is the member id there.
 */
public class LCSubscribedAccountVO implements JSONAble {

    private String accountCode;
    private String alias;
    private boolean active;

    public String getAccountCode() {
        return accountCode;
    }

    public void setAccountCode(String accountCode) {
        this.accountCode = accountCode;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        // A null code or alias leaves its key out, because put with null removes the key, and
        // fromJSON reads that absence back as null.
        json.put("AccountCode", accountCode);
        json.put("Alias", alias);
        json.put("Active", active);
        return json;
    }

    @Override
    public void fromJSON(JSONObject json) throws JSONException {
        accountCode = JsonValues.getString(json, "AccountCode");
        alias = JsonValues.getString(json, "Alias");
        // A missing or non-boolean "Active" reads as false, so the account counts as inactive.
        active = json.optBoolean("Active");
    }

}
