/*
 * Supplies thumbnails for document and video resources, choosing the bitmap helper from the
 * ThumbnailItem's type. Items of any other type are accepted only when their image path contains
 * ".jpg".
 */
package com.nordenia.stencil.lib.ui.resource;

import android.content.res.Resources;
import android.graphics.Bitmap;

import com.nordenia.stencil.lib.core.resources.Type;
import com.nordenia.stencil.lib.ui.util.bitmaps.util.ThumbnailGenerator;
import com.nordenia.stencil.lib.ui.util.bitmaps.util.ThumbnailGeneratorUtils;

public class DocumentVideoThumbnailGenerator implements ThumbnailGenerator {

    @Override
    public String getCacheKey(Object data) {
        // The cache key is the item's string form, so items whose toString values are equal share
        // one cached bitmap.
        return String.valueOf(data);
    }

    @Override
    public Bitmap getBitmap(Resources res, Object data) {
        ThumbnailItem item = (ThumbnailItem) data;
        if (item.type == Type.DOCUMENT) {
            return ThumbnailGeneratorUtils.getDocumentBitmap(res, item);
        } else if (item.type == Type.VIDEO) {
            return ThumbnailGeneratorUtils.getVideoBitmap(res, item);
        }
        // Any type other than DOCUMENT or VIDEO is rejected unless the path contains ".jpg".
        if (!item.imagePath.contains(".jpg")) {
            throw new RuntimeException("Unknown type '" + item.type + "' for " + item.imagePath);
        }
        // Images of unknown type: try the document thumbnail first, fall back to the video one
        try {
            return ThumbnailGeneratorUtils.getDocumentBitmap(res, item);
        } catch (Exception e) {
            return ThumbnailGeneratorUtils.getVideoBitmap(res, item);
        }
    }
}
