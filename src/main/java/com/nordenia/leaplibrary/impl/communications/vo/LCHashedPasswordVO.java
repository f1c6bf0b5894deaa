/*
 * Carries one PIN hash entry, made of its sequence number, mask and hash text, and maps it to and
 * from JSON; nothing here computes or checks the hash, and the values pass through as given.
 */
package com.nordenia.leaplibrary.impl.communications.vo;

import com.nordenia.leaplibrary.commons.json.JSONAble;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wire form of one PIN hash: upper-case hex MD5 of the PIN digits outside the mask plus the device UID.
 */
public class LCHashedPasswordVO implements JSONAble {

    private int sequence;
    private String mask;
    private String hash;

    public int getSequence() {
        return sequence;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public String getMask() {
        return mask;
    }

    public void setMask(String mask) {
        this.mask = mask;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        // Sequence is a plain int and is always written; a null mask or hash drops its key.
        json.put("Sequence", sequence);
        json.put("Mask", mask);
        json.put("Hash", hash);
        return json;
    }

    @Override
    public void fromJSON(JSONObject json) throws JSONException {
        // A missing sequence reads as 0, so entries without one cannot be told apart by this
        // field.
        sequence = json.optInt("Sequence");
        mask = JsonValues.getString(json, "Mask");
        hash = JsonValues.getString(json, "Hash");
    }

}
