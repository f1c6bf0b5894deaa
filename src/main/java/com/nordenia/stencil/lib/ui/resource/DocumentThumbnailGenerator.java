package com.nordenia.stencil.lib.ui.resource;

import android.content.res.Resources;
import android.graphics.Bitmap;

import com.nordenia.stencil.lib.ui.util.bitmaps.util.ThumbnailGenerator;
import com.nordenia.stencil.lib.ui.util.bitmaps.util.ThumbnailGeneratorUtils;

/**
 * Builds document thumbnails for ThumbnailItem data. The cache key is the data's string form.
 */
public class DocumentThumbnailGenerator implements ThumbnailGenerator {

    @Override
    public String getCacheKey(Object data) {
        return String.valueOf(data);
    }

    @Override
    public Bitmap getBitmap(Resources res, Object data) {
        return ThumbnailGeneratorUtils.getDocumentBitmap(res, (ThumbnailItem) data);
    }
}
