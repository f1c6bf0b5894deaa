package com.nordenia.stencil.lib.ui.gallery3d;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import com.nordenia.stencil.lib.ui.util.bitmaps.util.ImageResizer;

import java.io.File;

/**
 * Thumbnails of image files, decoded to half the screen width and kept in memory by path. A path
 * that is empty or can't be decoded gives the default drawable.
 */
public class ImageCacheService {

	private final Resources mResources;
	private final int mDefaultDrawableRes;
	private final int mThumbnailSize;
	private final LruCache<String, Bitmap> mCache;

	public ImageCacheService(Context context, int defaultDrawableRes) {
		mResources = context.getResources();
		mDefaultDrawableRes = defaultDrawableRes;
		mThumbnailSize = mResources.getDisplayMetrics().widthPixels / 2;
		mCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 16 / 1024)) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				return Math.max(1, value.getByteCount() / 1024);
			}
		};
	}

	public Bitmap getCachedImage(String path) {
		return path == null ? null : mCache.get(path);
	}

	/** Decodes the thumbnail of path and caches it; runs off the UI thread. */
	public Bitmap loadImage(String path) {
		Bitmap bitmap = null;
		if (path != null && path.length() > 0 && new File(path).exists()) {
			bitmap = ImageResizer.decodeSampledBitmapFromFile(path, mThumbnailSize, mThumbnailSize);
		}
		if (bitmap == null) {
			return BitmapFactory.decodeResource(mResources, mDefaultDrawableRes);
		}
		mCache.put(path, bitmap);
		return bitmap;
	}
}
