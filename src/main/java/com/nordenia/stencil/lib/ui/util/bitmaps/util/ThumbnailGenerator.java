package com.nordenia.stencil.lib.ui.util.bitmaps.util;

import android.content.res.Resources;
import android.graphics.Bitmap;

/** Builds the thumbnail of a piece of data, for {@link ImageFetcherUsingThumbnailGenerator}. */
public interface ThumbnailGenerator {

	/** The key the thumbnail of data is cached under. */
	public String getCacheKey(Object data);

	/** Builds the thumbnail of data. */
	public Bitmap getBitmap(Resources res, Object data);

}
