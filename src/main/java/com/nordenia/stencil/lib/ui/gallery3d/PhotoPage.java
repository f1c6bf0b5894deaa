/*
 * Builds a ViewPager over the numbered page files that the DataManager lists for the set path in
 * the data bundle, and starts at the saved index or else the hint. Each page's ImageView is added
 * to the pager at once and filled later: the decode runs on the activity's thread pool, and the
 * bitmap is set on the UI thread. A gesture detector watches the pager's touches and reports
 * single and double taps, with the current page index, to the state's tap listener. The touch
 * listener returns false, so the pager still receives the touches and swipes.
 */
package com.nordenia.stencil.lib.ui.gallery3d;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nordenia.stencil.lib.ui.gallery3d.utils.Future;
import com.nordenia.stencil.lib.ui.gallery3d.utils.FutureListener;
import com.nordenia.stencil.lib.ui.gallery3d.utils.GalleryUtils;
import com.nordenia.stencil.lib.ui.gallery3d.utils.ThreadPool;
import com.nordenia.stencil.lib.ui.util.bitmaps.util.ImageResizer;

import java.io.File;
import java.util.List;

/**
 * Full-screen pages of one image set: a swipe turns the page, and single and double taps are
 * reported with the index of the page shown. This plain pager stands in for the OpenGL photo
 * renderer.
 */
public class PhotoPage extends ActivityState {

	public static final String KEY_MEDIA_SET_PATH = "media-set-path";
	public static final String KEY_INDEX_HINT = "index-hint";

	public interface TapListener {
		void onDoubleTap(int index);

		void onSingeTap(int index);
	}

	private ViewPager mPager;
	private List<File> mPages;

	@Override
	protected View onCreate(Bundle data, Bundle restoreState) {
		mPages = mActivity.getDataManager().getMediaSet(data.getString(KEY_MEDIA_SET_PATH));
		// A saved state wins over the caller's hint, so after a restart the pager returns to the
		// page last shown.
		Bundle from = restoreState != null ? restoreState : data;
		int index = from.getInt(KEY_INDEX_HINT, 0);

		mPager = new ViewPager(mActivity);
		mPager.setAdapter(new PagesAdapter());
		// The index is clamped into range. With 5 pages, a hint of 9 opens page 4 and a negative
		// hint opens page 0. With no pages, min gives -1 and max turns it into 0.
		mPager.setCurrentItem(Math.max(0, Math.min(index, mPages.size() - 1)));

		final GestureDetector detector = new GestureDetector(mActivity, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				if (mTapListener != null) {
					mTapListener.onSingeTap(getCurrentIndex());
				}
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				if (mTapListener != null) {
					mTapListener.onDoubleTap(getCurrentIndex());
				}
				return true;
			}
		});
		mPager.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				detector.onTouchEvent(event);
				return false;
			}
		});
		return mPager;
	}

	public int getCurrentIndex() {
		return mPager.getCurrentItem();
	}

	@Override
	protected void onSaveState(Bundle outState) {
		// The index is saved under the same key as the start hint, so onCreate reads it back from
		// restoreState in the same way.
		outState.putInt(KEY_INDEX_HINT, getCurrentIndex());
	}

	private class PagesAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return mPages.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			final ImageView image = new ImageView(mActivity);
			image.setScaleType(ImageView.ScaleType.FIT_CENTER);
			container.addView(image);
			final String path = mPages.get(position).getAbsolutePath();
			mActivity.getThreadPool().submit(new ThreadPool.Job<Bitmap>() {
				@Override
				public Bitmap run() {
					int size = GalleryUtils.getPageSize();
					return ImageResizer.decodeSampledBitmapFromFile(path, size, size);
				}
			}, new FutureListener<Bitmap>() {
				@Override
				public void onFutureDone(final Future<Bitmap> future) {
					mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							image.setImageBitmap(future.get());
						}
					});
				}
			});
			return image;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}
}
