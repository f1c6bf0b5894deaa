/*
 * Holds one clearance as realm, ring number and expiry date, and maps it to and from JSON, with
 * the date passed through JsonValues so it travels as ISO text.
 */
package com.nordenia.leaplibrary.impl.communications.vo;

import com.nordenia.leaplibrary.commons.json.JSONAble;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wire form of a clearance: a realm and the ring (level) reached in it, until a date (or none).
 */
public class LCClearanceLevelVO implements JSONAble {

    private String realm;
    private int ring;
    private Date expiresAt;

    public String getRealm() {
        return realm;
    }

    public void setRealm(String realm) {
        this.realm = realm;
    }

    public int getRing() {
        return ring;
    }

    public void setRing(int ring) {
        this.ring = ring;
    }

    public Date getExpiresAt() {
        return expiresAt;
    }

    public void setExpiresAt(Date expiresAt) {
        this.expiresAt = expiresAt;
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("Realm", realm);
        // The ring is an int and is always written, while a null realm drops its key.
        json.put("Ring", ring);
        json.put("ExpiresAt", JsonValues.date(expiresAt));
        return json;
    }

    @Override
    public void fromJSON(JSONObject json) throws JSONException {
        realm = JsonValues.getString(json, "Realm");
        // A missing ring reads as 0, and a date text that IsoDate rejects surfaces as a
        // JSONException from JsonValues.getDate.
        ring = json.optInt("Ring");
        expiresAt = JsonValues.getDate(json, "ExpiresAt");
    }

}
