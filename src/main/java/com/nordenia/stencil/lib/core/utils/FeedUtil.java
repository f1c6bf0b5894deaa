/*
 * Helpers for feed data: turning a feed name into its id, checking whether a feed id is among the
 * subscribed feeds, and turning a feed entry's document into a row of the assets table. loadAsset
 * fills the same 22 columns that AssetsDAOImp reads back by position, with dates stored as epoch
 * milliseconds.
 */
package com.nordenia.stencil.lib.core.utils;

import android.content.ContentValues;

import com.nordenia.leaplibrary.commons.utils.GUID;
import com.nordenia.leaplibrary.feeding.api.vo.FeedVO;
import com.nordenia.leaplibrary.feeding.api.vo.FeedVOList;
import com.nordenia.leaplibrary.litecontent.api.vo.FeedEntryLiteContentMVO;
import com.nordenia.stencil.lib.core.assets.entity.Asset;
import com.nordenia.stencil.lib.core.provider.StencilContract.AssetTableInfo;

/**
 * Helpers shared by the services that read feeds.
 */
public final class FeedUtil {

    /**
     * The private constructor leaves only the static helpers in use.
     */
    private FeedUtil() {
    }

    /**
     * Feed id of the feed named "&lt;FEED_PREFIX&gt;_&lt;Suffix&gt;": the GUID made from the name.
     */
    public static String name2Id(String feedName) {
        return GUID.string2GUID(feedName);
    }

    /**
     * A linear scan that returns true at the first feed whose id equals feedId, and false for an
     * empty list or no match.
     */
    public static boolean isFeedIdSubscribed(String feedId, FeedVOList feedVOList) {
        for (FeedVO feedVO : feedVOList) {
            if (feedVO.getIdFeed().equals(feedId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Row of the assets table for the entry's document; dates are kept as epoch milliseconds.
     */
    public static ContentValues loadAsset(FeedEntryLiteContentMVO feedEntry) {
        // Every column value comes from the Asset built from the entry's feed id and document
        // content.
        Asset asset = Asset.getAsset(feedEntry.getFeedId(), feedEntry.getDocumentContent());
        ContentValues values = new ContentValues();
        values.put(AssetTableInfo.FEEDID, asset.getFeedId());
        values.put(AssetTableInfo.ASSETID, asset.getAssetId());
        values.put(AssetTableInfo.ASSETNAME, asset.getAssetName());
        values.put(AssetTableInfo.ACL, asset.getAcl());
        // This is the column that AssetsDAOImp matches against the account's clearances when it
        // lists assets.
        values.put(AssetTableInfo.CLEARANCES, asset.getClearences());
        values.put(AssetTableInfo.CONTENTPATH, asset.getContentPath());
        values.put(AssetTableInfo.CUSTOM1, asset.getCustom1());
        values.put(AssetTableInfo.CUSTOM2, asset.getCustom2());
        values.put(AssetTableInfo.CUSTOM3, asset.getCustom3());
        values.put(AssetTableInfo.CUSTOM4, asset.getCustom4());
        values.put(AssetTableInfo.CUSTOM5, asset.getCustom5());
        values.put(AssetTableInfo.CUSTOM6, asset.getCustom6());
        values.put(AssetTableInfo.CUSTOM7, asset.getCustom7());
        values.put(AssetTableInfo.CUSTOM8, asset.getCustom8());
        values.put(AssetTableInfo.CUSTOM9, asset.getCustom9());
        values.put(AssetTableInfo.CUSTOM10, asset.getCustom10());
        values.put(AssetTableInfo.CUSTOM11, asset.getCustom11());
        values.put(AssetTableInfo.CUSTOM12, asset.getCustom12());
        values.put(AssetTableInfo.CUSTOM13, asset.getCustom13());
        // A missing date is stored as SQL NULL, which AssetsDAOImp.getDate reads back as a null
        // Date; otherwise getTime gives milliseconds since the epoch.
        values.put(AssetTableInfo.CREATIONDATE, asset.getCreationDate() == null ? null : asset.getCreationDate().getTime());
        values.put(AssetTableInfo.UPDATEAT, asset.getUpdateAt() == null ? null : asset.getUpdateAt().getTime());
        values.put(AssetTableInfo.CATEGORY, asset.getCategory());
        return values;
    }
}
