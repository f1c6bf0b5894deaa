package com.nordenia.leaplibrary.feeding.communication.vo;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Entries of a feed in the order they are applied: by ascending sequence number.
 */
public class LCFeedEntryVOList extends ArrayList<LCFeedEntryVO> {

    private static final long serialVersionUID = 1L;

    public void fromJSON(JSONArray array) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            LCFeedEntryVO entry = new LCFeedEntryVO();
            entry.fromJSON(array.getJSONObject(i));
            add(entry);
        }
        Collections.sort(this, new LCFeedEntryVOListComparator());
    }
}
