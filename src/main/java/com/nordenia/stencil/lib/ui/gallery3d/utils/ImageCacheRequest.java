package com.nordenia.stencil.lib.ui.gallery3d.utils;

import android.graphics.Bitmap;

import com.nordenia.stencil.lib.ui.gallery3d.ImageCacheService;

/**
 * Loads the thumbnail of one image file through an {@link ImageCacheService}: {@link #getCache()}
 * gives it at once when it is cached, {@link #run()} decodes it in the background.
 */
public class ImageCacheRequest implements ThreadPool.Job<Bitmap> {

	private final ImageCacheService mCacheService;
	private final String mPath;

	public ImageCacheRequest(ImageCacheService cacheService, String path) {
		mCacheService = cacheService;
		mPath = path;
	}

	public Bitmap getCache() {
		return mCacheService.getCachedImage(mPath);
	}

	@Override
	public Bitmap run() {
		return mCacheService.loadImage(mPath);
	}
}
