/*
 * Feeds parsed from a JSON array of Feed objects, in array order.
 */
package com.nordenia.leaplibrary.feeding.communication.vo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class LCFeedVOList extends ArrayList<LCFeedVO> {

    private static final long serialVersionUID = 1L;

    /**
     * Appends to what the list already holds; if element i fails, elements 0 to i-1 stay added and
     * the JSONException propagates.
     */
    public void fromJSON(JSONArray array) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            LCFeedVO feed = new LCFeedVO();
            feed.fromJSON(array.getJSONObject(i));
            add(feed);
        }
    }
}
