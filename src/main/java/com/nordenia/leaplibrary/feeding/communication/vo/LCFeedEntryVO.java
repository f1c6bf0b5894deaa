/*
 * Maps one feed entry between its JSON form and read-only fields. toJSON writes the same keys that
 * fromJSON reads, so a round trip keeps every field, with dates passing through IsoDate in both
 * directions. No setters exist, so fromJSON is the only way to fill an instance; a fresh object
 * reads null everywhere.
 */
package com.nordenia.leaplibrary.feeding.communication.vo;

import com.nordenia.leaplibrary.commons.json.JSONAble;
import com.nordenia.leaplibrary.jsonrpc.api.IsoDate;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wire form of a feed entry: {Id, FeedId, FeedType, PostedAt, ExpiresAt, Sequence (a number as
 * text), Content (the table or asset content as JSON text)}.
 */
public class LCFeedEntryVO implements JSONAble {

    private String id;
    private String feedId;
    private String feedType;
    private Date postedAt;
    private Date expiresAt;
    private String sequenceNumber;
    private String content;

    public String getId() {
        return id;
    }

    public String getFeedId() {
        return feedId;
    }

    public String getFeedType() {
        return feedType;
    }

    public Date getPostedAt() {
        return postedAt;
    }

    public Date getExpiresAt() {
        return expiresAt;
    }

    public String getSequenceNumber() {
        return sequenceNumber;
    }

    public String getContent() {
        return content;
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("Id", id);
        json.put("FeedId", feedId);
        json.put("FeedType", feedType);
        // Both dates are formatted with the same IsoDate mode, 3, that fromJSON parses with.
        json.put("PostedAt", IsoDate.dateToString(postedAt, 3));
        json.put("ExpiresAt", IsoDate.dateToString(expiresAt, 3));
        json.put("Sequence", sequenceNumber);
        json.put("Content", content);
        return json;
    }

    @Override
    public void fromJSON(JSONObject json) throws JSONException {
        this.id = json.getString("Id");
        this.feedId = json.getString("FeedId");
        this.feedType = json.getString("FeedType");
        // Dates are optional: optString yields an empty string for an absent key, and that string
        // is what IsoDate receives.
        this.postedAt = IsoDate.stringToDate(json.optString("PostedAt"), 3);
        this.expiresAt = IsoDate.stringToDate(json.optString("ExpiresAt"), 3);
        // Id, FeedId, FeedType, Sequence and Content are required, because getString throws
        // JSONException when one of them is absent, which aborts the whole parse.
        this.sequenceNumber = json.getString("Sequence");
        this.content = json.getString("Content");
    }
}
