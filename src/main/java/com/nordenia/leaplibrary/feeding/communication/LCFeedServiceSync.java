/*
 * Thin JSON-RPC client over a Proxy. Each public method builds a JSONObject of named parameters
 * and passes it through call() to the proxy; the query methods then take the reply's "Result"
 * member as an array or an object. The typed variants wrap the JSON variants and parse that result
 * into LCFeedVOList or LCFeedUpdateVO. Every failure reaches the caller as a LeapException and is
 * logged once on the way. A LeapException from the proxy is rethrown as it is, while a
 * JSONException from building parameters or reading the reply is wrapped by failed().
 */
package com.nordenia.leaplibrary.feeding.communication;

import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.feeding.communication.vo.LCFeedUpdateVO;
import com.nordenia.leaplibrary.feeding.communication.vo.LCFeedVOList;
import com.nordenia.leaplibrary.impl.communications.Proxy;
import com.nordenia.leaplibrary.jsonrpc.api.IsoDate;
import com.nordenia.leaplibrary.log.Logger;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Calls to FeedService: the feeds of an account, the subscriptions of the subscriber, and the
 * entries of a feed after a sequence number (see stubs/backend/PROTOCOL.md).
 */
public class LCFeedServiceSync {

    private Proxy proxy;

    public LCFeedServiceSync(Proxy proxy) {
        this.proxy = proxy;
    }

    /**
     * @return the feeds the account offers, as Feed objects
     */
    public JSONArray retrieveAvailableFeedsJson(String accountCode) throws LeapException {
        // The feed list is read from the reply's "Result" array by feeds(); a reply without that
        // array ends in a LeapException.
        return feeds("FeedService.RetrieveAvailableFeeds", accountCode);
    }

    public LCFeedVOList retrieveAvailableFeeds(String accountCode) throws LeapException {
        // The JSON call wraps its own errors, so the JSONException that feedList() wraps can only
        // come from parsing the array into LCFeedVO objects.
        return feedList(retrieveAvailableFeedsJson(accountCode));
    }

    /**
     * @return the feeds of the account the subscriber is subscribed to, as Feed objects
     */
    public JSONArray retrieveSubscribedFeedsJson(String accountCode) throws LeapException {
        return feeds("FeedService.RetrieveSubscribedFeeds", accountCode);
    }

    public LCFeedVOList retrieveSubscribedFeeds(String accountCode) throws LeapException {
        return feedList(retrieveSubscribedFeedsJson(accountCode));
    }

    public void subscribeToFeed(String feedId, boolean managed) throws LeapException {
        try {
            JSONObject params = new JSONObject();
            params.put("feedId", feedId);
            params.put("managed", managed);
            // The reply is ignored, so success means only that proxy.call did not throw.
            call("FeedService.SubscribeToFeed", params);
        } catch (JSONException e) {
            throw failed(e);
        }
    }

    public void cancelSubscription(String feedId) throws LeapException {
        try {
            JSONObject params = new JSONObject();
            params.put("feedId", feedId);
            call("FeedService.CancelSubscription", params);
        } catch (JSONException e) {
            throw failed(e);
        }
    }

    /**
     * @return {"Remaining": more entries follow, "Entries": at most max entries whose sequence
     *         number is above lastSequenceNumber}
     */
    public JSONObject retrieveFeedUpdatesBatchedJson(String feedId, String lastSequenceNumber, int max) throws LeapException {
        try {
            JSONObject params = new JSONObject();
            params.put("feedId", feedId);
            params.put("lastSequenceNumber", lastSequenceNumber);
            params.put("maxEntries", max);
            // The batch object sits under "Result"; when that member is missing or is not an
            // object, getJSONObject throws and the caller gets a LeapException.
            return call("FeedService.RetrieveFeedUpdatesBatched", params).getJSONObject("Result");
        } catch (JSONException e) {
            throw failed(e);
        }
    }

    public LCFeedUpdateVO retrieveFeedUpdatesBatched(String feedId, String lastSequenceNumber, int max) throws LeapException {
        try {
            LCFeedUpdateVO update = new LCFeedUpdateVO();
            // fromJSON may throw JSONException on a malformed batch; the catch below turns it into
            // a LeapException the same way the raw call does.
            update.fromJSON(retrieveFeedUpdatesBatchedJson(feedId, lastSequenceNumber, max));
            return update;
        } catch (JSONException e) {
            throw failed(e);
        }
    }

    /**
     * Tells the back end that an entry to be acknowledged (OTD) was applied.
     */
    public void registerFeedEntryACK(String feedId, String feedEntryId, String accountCode, Date date) throws LeapException {
        try {
            JSONObject params = new JSONObject();
            params.put("feedId", feedId);
            params.put("feedEntryId", feedEntryId);
            params.put("accountCode", accountCode);
            // The date goes out as text made by IsoDate with the same second argument, 3, that
            // LCFeedEntryVO uses for its dates.
            params.put("date", IsoDate.dateToString(date, 3));
            call("FeedService.RegisterFeedEntryACK", params);
        } catch (JSONException e) {
            throw failed(e);
        }
    }

    private JSONArray feeds(String method, String accountCode) throws LeapException {
        try {
            JSONObject params = new JSONObject();
            params.put("accountCode", accountCode);
            // The same parameter shape serves both the available and the subscribed query; only
            // the method name differs.
            return call(method, params).getJSONArray("Result");
        } catch (JSONException e) {
            throw failed(e);
        }
    }

    private LCFeedVOList feedList(JSONArray array) throws LeapException {
        try {
            LCFeedVOList list = new LCFeedVOList();
            // If an element fails to parse, the partly filled list is dropped and only the wrapped
            // exception reaches the caller.
            list.fromJSON(array);
            return list;
        } catch (JSONException e) {
            throw failed(e);
        }
    }

    private JSONObject call(String method, JSONObject params) throws LeapException {
        try {
            return proxy.call(method, params);
        } catch (LeapException e) {
            // The proxy's exception is logged here and rethrown unchanged, so callers see the
            // original code and domain.
            Logger.log(1, this, e.toString());
            throw e;
        }
    }

    /**
     * Returns the exception rather than throwing it, so call sites write "throw failed(e)" and the
     * compiler sees that the branch ends. The wrapper always uses code 0 in the domain
     * "LeapFeedingModule".
     */
    private LeapException failed(Exception e) {
        LeapException leapException = new LeapException(0, "LeapFeedingModule", e);
        Logger.log(1, this, leapException.toString());
        return leapException;
    }
}
