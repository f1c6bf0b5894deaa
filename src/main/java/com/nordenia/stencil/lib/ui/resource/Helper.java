package com.nordenia.stencil.lib.ui.resource;

import android.content.Context;
import android.support.v4.app.FragmentManager;

import com.nordenia.stencil.lib.ui.util.bitmaps.util.ImageCache;
import com.nordenia.stencil.lib.ui.util.bitmaps.util.ImageFetcherUsingThumbnailGenerator;

import java.util.Locale;

/**
 * Builds the thumbnail fetchers of the resource screens.
 */
public class Helper {

	/** The side of a thumbnail, in pixels, as the thumbnail backgrounds are drawn. */
	private static final int THUMBNAIL_SIZE = 300;

	private Helper() {
	}

	/**
	 * A fetcher with its own disk cache folder for the type, the type's generator and, while a
	 * thumbnail loads, the type's default thumbnail. Its memory cache is kept by fragmentManager.
	 */
	public static ImageFetcherUsingThumbnailGenerator createImageFetcher(Context context, FragmentManager fragmentManager,
			ResourceType type) {
		final ImageFetcherUsingThumbnailGenerator fetcher = new ImageFetcherUsingThumbnailGenerator(context,
				"thumbs_" + type.name().toLowerCase(Locale.US), type.getThumbnailGenerator(), THUMBNAIL_SIZE);
		fetcher.setLoadingImage(type.rDrawableDefaultThumbnailOne);
		fetcher.addImageCache(fragmentManager, new ImageCache.ImageCacheParams());
		return fetcher;
	}
}
