/*
 * Maps one feed between its JSON form and read-only fields, filled only by fromJSON. Only Id, Name
 * and FeedType must be present. Every other key has a default, so an older or leaner reply still
 * parses. toJSON writes back the same key names fromJSON reads.
 */
package com.nordenia.leaplibrary.feeding.communication.vo;

import com.nordenia.leaplibrary.commons.json.JSONAble;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wire form of a feed: {Id, Name, Description, FeedType ("Table" | "Document"), IsManaged,
 * DownloadOnlyOnDemmand, DownloadOnlyOnWiFi, Optimized, Version (the sequence number of its last
 * entry)}.
 */
public class LCFeedVO implements JSONAble {

    private String id;
    private String name;
    private String description;
    private boolean managed;
    private String feedType;
    private boolean downloadOnlyOnDemmand;
    private boolean downloadOnlyOnWiFi;
    private boolean optimized;
    private String version;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public boolean isManaged() {
        return managed;
    }

    public String getFeedType() {
        return feedType;
    }

    public boolean isDownloadOnlyOnDemmand() {
        return downloadOnlyOnDemmand;
    }

    public boolean isDownloadOnlyOnWiFi() {
        return downloadOnlyOnWiFi;
    }

    public boolean isOptimized() {
        return optimized;
    }

    public String getVersion() {
        return version;
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("Id", id);
        json.put("Name", name);
        // org.json's put with a null value removes the key instead of writing null, so a null
        // description or version is left out of the output.
        json.put("Description", description);
        json.put("FeedType", feedType);
        json.put("IsManaged", managed);
        json.put("DownloadOnlyOnDemmand", downloadOnlyOnDemmand);
        json.put("DownloadOnlyOnWiFi", downloadOnlyOnWiFi);
        json.put("Optimized", optimized);
        json.put("Version", version);
        return json;
    }

    @Override
    public void fromJSON(JSONObject json) throws JSONException {
        this.id = json.getString("Id");
        this.name = json.getString("Name");
        // An absent description becomes the empty string, not null.
        this.description = json.optString("Description");
        this.feedType = json.getString("FeedType");
        // optBoolean turns each missing flag into false, so a feed that omits a flag is treated as
        // unmanaged, not on demand, not Wi-Fi only and not optimized.
        this.managed = json.optBoolean("IsManaged");
        this.downloadOnlyOnDemmand = json.optBoolean("DownloadOnlyOnDemmand");
        this.downloadOnlyOnWiFi = json.optBoolean("DownloadOnlyOnWiFi");
        this.optimized = json.optBoolean("Optimized");
        // A feed with no Version reads as "0" rather than an empty string, so its version is
        // always a numeric-looking text.
        this.version = json.optString("Version", "0");
    }
}
