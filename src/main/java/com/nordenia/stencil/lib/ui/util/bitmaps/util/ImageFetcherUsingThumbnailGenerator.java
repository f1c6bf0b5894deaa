/*
 * Resizes bitmaps whose source is a thumbnail produced by a ThumbnailGenerator and cached as PNG
 * files in a DiskLruCache. The superclass's cache lifecycle hooks are overridden to also open,
 * clear, flush and close this disk cache. Each hook calls the superclass first, then works on the
 * disk cache under one lock. processBitmap waits on that lock until the cache has been
 * initialized, then generates and stores the thumbnail on a cache miss. It decodes the stored file
 * outside the lock.
 */
package com.nordenia.stencil.lib.ui.util.bitmaps.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.jakewharton.disklrucache.DiskLruCache;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

/** A simple subclass of {@link ImageResizer} that uses a {@link ThumbnailGenerator} to get the bitmaps. */
public class ImageFetcherUsingThumbnailGenerator extends ImageResizer {

	private static final String TAG = ImageFetcherUsingThumbnailGenerator.class.getSimpleName();

	/**
	 * The same 10 MB figure is both the disk cache's capacity and the free space the directory
	 * must exceed before the cache is opened.
	 */
	private static final int CACHE_SIZE = 1024 * 1024 * 10; // 10MB
	private static final int DISK_CACHE_INDEX = 0;

	private File mCacheDir;
	private DiskLruCache mDiskCache;
	/**
	 * Starts true so that processBitmap blocks until initDiskCache has run at least once.
	 */
	private boolean mDiskCacheStarting = true;
	private final Object mDiskCacheLock = new Object();

	private final ThumbnailGenerator mThumbnailGenerator;

	/**
	 * Initialize providing a single target image size (used for both width and height).
	 */
	public ImageFetcherUsingThumbnailGenerator(Context context, String cacheDirName, ThumbnailGenerator thumbGenerator,
			int imageSize) {
		super(context, imageSize);
		// Only the cache directory path is resolved here; the directory is created and the cache
		// opened later in initDiskCache.
		init(context, cacheDirName);
		if (thumbGenerator == null) {
			throw new NullPointerException("thumbGenerator is null");
		}
		mThumbnailGenerator = thumbGenerator;
	}

	/**
	 * Initialize providing a target image width and height.
	 */
	public ImageFetcherUsingThumbnailGenerator(Context context, String cacheDirName, ThumbnailGenerator thumbGenerator,
			int imageWidth, int imageHeight) {
		super(context, imageWidth, imageHeight);
		init(context, cacheDirName);
		if (thumbGenerator == null) {
			throw new NullPointerException("thumbGenerator is null");
		}
		mThumbnailGenerator = thumbGenerator;
	}

	private void init(Context context, String cacheDirName) {
		mCacheDir = ImageCache.getDiskCacheDir(context, cacheDirName);
	}

	@Override
	protected void initDiskCacheInternal() {
		super.initDiskCacheInternal();
		initDiskCache();
	}

	private void initDiskCache() {
		// Set up disk cache
		if (!mCacheDir.exists()) {
			mCacheDir.mkdirs();
		}
		synchronized (mDiskCacheLock) {
			// If usable space is not above CACHE_SIZE, or opening fails, mDiskCache stays null and
			// processBitmap then returns null for every request.
			if (ImageCache.getUsableSpace(mCacheDir) > CACHE_SIZE) {
				try {
					mDiskCache = DiskLruCache.open(mCacheDir, 1, 1, CACHE_SIZE);
					Log.d(TAG, "Document cache initialized");
				} catch (final IOException e) {
					mDiskCache = null;
				}
			}
			// The flag is cleared and waiters are woken on every path, including a failed open, so
			// threads in processBitmap never wait forever.
			mDiskCacheStarting = false; // Finished initialization
			mDiskCacheLock.notifyAll(); // Wake any waiting threads
		}
	}

	@Override
	protected void clearCacheInternal() {
		super.clearCacheInternal();
		synchronized (mDiskCacheLock) {
			if (mDiskCache != null && !mDiskCache.isClosed()) {
				try {
					mDiskCache.delete();
					Log.d(TAG, "Document cache cleared");
				} catch (final IOException e) {
					Log.e(TAG, "clearCacheInternal - " + e);
				}
				mDiskCache = null;
				// Setting the flag again before reinitializing means that other threads are held
				// until the cache is reopened empty; initDiskCache takes the same lock again,
				// which Java monitors allow.
				mDiskCacheStarting = true;
				initDiskCache();
			}
		}
	}

	@Override
	protected void flushCacheInternal() {
		super.flushCacheInternal();
		synchronized (mDiskCacheLock) {
			if (mDiskCache != null) {
				try {
					mDiskCache.flush();
					Log.d(TAG, "Document cache flushed");
				} catch (final IOException e) {
					Log.e(TAG, "flush - " + e);
				}
			}
		}
	}

	@Override
	protected void closeCacheInternal() {
		super.closeCacheInternal();
		synchronized (mDiskCacheLock) {
			if (mDiskCache != null) {
				try {
					if (!mDiskCache.isClosed()) {
						mDiskCache.close();
						mDiskCache = null;
						Log.d(TAG, "Document cache closed");
					}
				} catch (final IOException e) {
					Log.e(TAG, "closeCacheInternal - " + e);
				}
			}
		}
	}

	/**
	 * Gets the thumbnail from the disk cache, generating and storing it first if it isn't there.
	 * 
	 * @param data The data passed to the {@link ThumbnailGenerator} to build the bitmap
	 * @return The resized bitmap, or null if it couldn't be obtained
	 */
	@Override
	public Bitmap processBitmap(Object data) {
		Log.d(TAG, "processBitmap - " + data);
		// The disk key is the hash of the generator's own cache key, so equal keys share one
		// cached thumbnail.
		String key = ImageCache.hashKeyForDisk(mThumbnailGenerator.getCacheKey(data));
		FileDescriptor fileDescriptor = null;
		FileInputStream fileInputStream = null;
		DiskLruCache.Snapshot snapshot;
		synchronized (mDiskCacheLock) {
			// Wait for disk cache to initialize
			while (mDiskCacheStarting) {
				try {
					mDiskCacheLock.wait();
				} catch (InterruptedException e) {
				}
			}

			if (mDiskCache != null) {
				try {
					snapshot = mDiskCache.get(key);
					if (snapshot == null) {
						Log.d(TAG, "processBitmap, not found in document cache, creating...");
						// edit returns null when the entry is already being edited, in which case
						// nothing is written and the second get below may still return null.
						DiskLruCache.Editor editor = mDiskCache.edit(key);
						if (editor != null) {
							OutputStream out = editor.newOutputStream(DISK_CACHE_INDEX);
							boolean generated = generateThumbnailAndSendToStream(data, out);
							out.close();
							// Committing only after a successful generation means a failed
							// thumbnail leaves no entry, so a later call tries again.
							if (generated) {
								editor.commit();
							} else {
								editor.abort();
							}
						}
						snapshot = mDiskCache.get(key);
					}
					if (snapshot != null) {
						fileInputStream = (FileInputStream) snapshot.getInputStream(DISK_CACHE_INDEX);
						fileDescriptor = fileInputStream.getFD();
					}
				} catch (IOException e) {
					Log.e(TAG, "processBitmap - " + e);
				} catch (IllegalStateException e) {
					Log.e(TAG, "processBitmap - " + e);
				} finally {
					// The stream is closed here only when no descriptor was obtained; otherwise it
					// must stay open until the bitmap has been decoded from its descriptor below.
					if (fileDescriptor == null && fileInputStream != null) {
						try {
							fileInputStream.close();
						} catch (IOException e) {
						}
					}
				}
			}
		}

		Bitmap bitmap = null;
		if (fileDescriptor != null) {
			// Decoding happens outside the lock so other threads can use the disk cache meanwhile.
			bitmap = decodeSampledBitmapFromDescriptor(fileDescriptor, mImageWidth, mImageHeight, getImageCache());
		}
		if (fileInputStream != null) {
			try {
				fileInputStream.close();
			} catch (IOException e) {
			}
		}
		return bitmap;
	}

	private boolean generateThumbnailAndSendToStream(Object data, OutputStream os) {
		try {
			// Any exception, including a null bitmap from the generator, makes this return false
			// so the caller aborts the cache edit; the quality value 100 has no effect on lossless
			// PNG.
			Bitmap bitmap = mThumbnailGenerator.getBitmap(mResources, data);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
			bitmap.recycle();
		} catch (final Exception e) {
			Log.e(TAG, "Error generating and sending thumbnail", e);
			return false;
		}
		return true;
	}

}
