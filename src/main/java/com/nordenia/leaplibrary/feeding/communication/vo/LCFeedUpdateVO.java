/*
 * Holds one batch of feed entries read from a server JSON reply, plus a flag saying whether more
 * entries remain. Either fromJSON overload builds a fresh LCFeedEntryVOList and hands it the array
 * to parse.
 */
package com.nordenia.leaplibrary.feeding.communication.vo;

import com.nordenia.leaplibrary.commons.json.JSONAble;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LCFeedUpdateVO implements JSONAble {

    private boolean remaining;

    private LCFeedEntryVOList entries;

    public boolean isRemaining() {
        return remaining;
    }

    public void setRemaining(boolean remaining) {
        this.remaining = remaining;
    }

    public LCFeedEntryVOList getEntries() {
        return entries;
    }

    public void setEntries(LCFeedEntryVOList entries) {
        this.entries = entries;
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        return null;
    }

    @Override
    public void fromJSON(JSONObject jsonObject) throws JSONException {

        // Missing or non-boolean "Remaining" makes getBoolean throw JSONException, so the entries
        // are left untouched.
        this.remaining = jsonObject.getBoolean("Remaining");
        // A new list on each call means a repeated parse replaces earlier entries instead of
        // adding to them.
        this.entries = new LCFeedEntryVOList();
        this.entries.fromJSON(jsonObject.getJSONArray("Entries"));
    }

    public void fromJSON(JSONArray jsonArray) throws JSONException {

        // A bare array carries no remaining flag, so it is read as the last batch.
        this.remaining = false;
        this.entries = new LCFeedEntryVOList();
        this.entries.fromJSON(jsonArray);
    }
}
