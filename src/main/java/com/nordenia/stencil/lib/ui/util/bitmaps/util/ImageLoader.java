package com.nordenia.stencil.lib.ui.util.bitmaps.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * Shows image files (product pictures) in ImageViews: decoded in the background to at most the
 * screen's width, and kept in a memory cache.
 */
public class ImageLoader {

	private static FileLoader sLoader;

	private ImageLoader() {
	}

	public static void loadBitmap(Resources res, String path, ImageView imageView) {
		if (sLoader == null) {
			sLoader = new FileLoader(res);
		}
		sLoader.loadImage(path, imageView);
	}

	private static class FileLoader extends ImageWorker {
		private final int size;

		FileLoader(Resources res) {
			super(res);
			size = res.getDisplayMetrics().widthPixels;
			mImageCache = new ImageCache(new ImageCache.ImageCacheParams());
		}

		@Override
		protected Bitmap processBitmap(Object data) {
			return ImageResizer.decodeSampledBitmapFromFile((String) data, size, size);
		}
	}

}
