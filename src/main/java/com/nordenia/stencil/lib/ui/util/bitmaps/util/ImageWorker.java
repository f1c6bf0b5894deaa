package com.nordenia.stencil.lib.ui.util.bitmaps.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.v4.app.FragmentManager;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

/**
 * Loads images into ImageViews off the UI thread. A subclass builds each bitmap in
 * {@link #processBitmap(Object)}; results are kept in the memory {@link ImageCache} when one is
 * added. While a load runs, the view shows the loading image.
 */
public abstract class ImageWorker {

	ImageCache mImageCache;
	private Bitmap mLoadingBitmap;
	private boolean mPauseWork = false;
	private final Object mPauseWorkLock = new Object();

	protected Resources mResources;

	protected ImageWorker(Resources resources) {
		mResources = resources;
	}

	/**
	 * Shows the bitmap of data in imageView: from the memory cache, else loaded in the background.
	 * A load still running for another data in the same view is cancelled.
	 */
	public void loadImage(Object data, ImageView imageView) {
		if (data == null) {
			cancelPotentialWork(data, imageView);
			imageView.setImageDrawable(null);
			return;
		}
		BitmapDrawable value = mImageCache != null ? mImageCache.getBitmapFromMemCache(String.valueOf(data)) : null;
		if (value != null) {
			imageView.setImageDrawable(value);
		} else if (cancelPotentialWork(data, imageView)) {
			BitmapWorkerTask task = new BitmapWorkerTask(data, imageView);
			imageView.setImageDrawable(new AsyncDrawable(mResources, mLoadingBitmap, task));
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	public void setLoadingImage(int resId) {
		mLoadingBitmap = BitmapFactory.decodeResource(mResources, resId);
	}

	/**
	 * Keeps the loaded images in the memory cache held for fragmentManager, and opens the
	 * subclass's disk cache in the background.
	 */
	public void addImageCache(FragmentManager fragmentManager, ImageCache.ImageCacheParams cacheParams) {
		mImageCache = ImageCache.getInstance(fragmentManager, cacheParams);
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				initDiskCacheInternal();
				return null;
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Holds the background loads while true, e.g. while a grid is flung.
	 */
	public void setPauseWork(boolean pauseWork) {
		synchronized (mPauseWorkLock) {
			mPauseWork = pauseWork;
			if (!mPauseWork) {
				mPauseWorkLock.notifyAll();
			}
		}
	}

	/**
	 * Builds the bitmap of data; runs in the background.
	 */
	protected abstract Bitmap processBitmap(Object data);

	protected ImageCache getImageCache() {
		return mImageCache;
	}

	protected void initDiskCacheInternal() {
	}

	protected void clearCacheInternal() {
	}

	protected void flushCacheInternal() {
	}

	protected void closeCacheInternal() {
	}

	/**
	 * @return false when the view is already loading data, else true, cancelling another load of it
	 */
	private static boolean cancelPotentialWork(Object data, ImageView imageView) {
		BitmapWorkerTask task = getBitmapWorkerTask(imageView);
		if (task != null) {
			if (String.valueOf(data).equals(task.key)) {
				return false;
			}
			task.cancel(true);
		}
		return true;
	}

	private static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
		if (imageView != null) {
			Drawable drawable = imageView.getDrawable();
			if (drawable instanceof AsyncDrawable) {
				return ((AsyncDrawable) drawable).taskReference.get();
			}
		}
		return null;
	}

	private class BitmapWorkerTask extends AsyncTask<Void, Void, BitmapDrawable> {
		private final Object data;
		private final String key;
		private final WeakReference<ImageView> imageViewReference;

		BitmapWorkerTask(Object data, ImageView imageView) {
			this.data = data;
			this.key = String.valueOf(data);
			imageViewReference = new WeakReference<ImageView>(imageView);
		}

		@Override
		protected BitmapDrawable doInBackground(Void... params) {
			synchronized (mPauseWorkLock) {
				while (mPauseWork && !isCancelled()) {
					try {
						mPauseWorkLock.wait();
					} catch (InterruptedException e) {
					}
				}
			}
			BitmapDrawable drawable = null;
			if (!isCancelled() && getAttachedImageView() != null) {
				Bitmap bitmap = processBitmap(data);
				if (bitmap != null) {
					drawable = new BitmapDrawable(mResources, bitmap);
					if (mImageCache != null) {
						mImageCache.addBitmapToCache(key, drawable);
					}
				}
			}
			return drawable;
		}

		@Override
		protected void onPostExecute(BitmapDrawable value) {
			ImageView imageView = getAttachedImageView();
			if (!isCancelled() && value != null && imageView != null) {
				imageView.setImageDrawable(value);
			}
		}

		@Override
		protected void onCancelled(BitmapDrawable value) {
			synchronized (mPauseWorkLock) {
				mPauseWorkLock.notifyAll();
			}
		}

		/** The view, while it still waits for this task. */
		private ImageView getAttachedImageView() {
			ImageView imageView = imageViewReference.get();
			return getBitmapWorkerTask(imageView) == this ? imageView : null;
		}
	}

	/** The loading image, tied to the task that will replace it. */
	private static class AsyncDrawable extends BitmapDrawable {
		private final WeakReference<BitmapWorkerTask> taskReference;

		AsyncDrawable(Resources res, Bitmap bitmap, BitmapWorkerTask task) {
			super(res, bitmap);
			taskReference = new WeakReference<BitmapWorkerTask>(task);
		}
	}

}
