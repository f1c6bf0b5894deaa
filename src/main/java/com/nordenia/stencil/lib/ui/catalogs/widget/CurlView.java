package com.nordenia.stencil.lib.ui.catalogs.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.nordenia.stencil.lib.ui.catalogs.CatalogFragment;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.ProductListSearchFragment;

/**
 * Plain stand-in for the OpenGL page-curl renderer: shows the provider's page at the current
 * index (in view mode 2 both images of the page side by side, in mode 1 the first one) and turns
 * pages without the curl animation. A fling or a tap near the left or right edge turns the page;
 * a tap in the middle opens the product search, a double tap the products of the page.
 */
public class CurlView extends View {

	/** Gives the images of the pages. */
	public interface BitmapProvider {
		Bitmap[] getBitmap(int width, int height, int index);

		int getBitmapCount();

		Bitmap getBitmapAtIndex(int index);
	}

	/** Told when the view's size changes, before the page is drawn at the new size. */
	public interface SizeChangedObserver {
		void onSizeChanged(int width, int height);
	}

	public static final int SHOW_ONE_PAGE = 1;
	public static final int SHOW_TWO_PAGES = 2;

	private BitmapProvider mBitmapProvider;
	private SizeChangedObserver mSizeChangedObserver;
	private CatalogFragment.ObtainProductCatalogListener mObtainProductCatalogListener;
	private ProductListSearchFragment.TabProductSearchCatalogListener mObtainProductSearchCatalogListener;

	private int mCurrentIndex = 0;
	private int mViewMode = SHOW_ONE_PAGE;
	private final Rect mMargins = new Rect();
	private Bitmap[] mPageBitmaps;
	private final GestureDetector mGestureDetector;

	public CurlView(Context context) {
		this(context, null);
	}

	public CurlView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				float third = getWidth() / 3f;
				if (e.getX() < third) {
					turnPage(-1);
				} else if (e.getX() > 2 * third) {
					turnPage(1);
				} else if (mObtainProductSearchCatalogListener != null) {
					mObtainProductSearchCatalogListener.loadProductSearchCatalog();
				}
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				if (mObtainProductCatalogListener != null) {
					mObtainProductCatalogListener.loadProductCatalog(mCurrentIndex * 2);
				}
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				turnPage(velocityX < 0 ? 1 : -1);
				return true;
			}
		});
	}

	public void setBitmapProvider(BitmapProvider bitmapProvider) {
		mBitmapProvider = bitmapProvider;
		invalidatePage();
	}

	public void setSizeChangedObserver(SizeChangedObserver observer) {
		mSizeChangedObserver = observer;
	}

	public void setObtainProductCatalogListener(CatalogFragment.ObtainProductCatalogListener listener) {
		mObtainProductCatalogListener = listener;
	}

	public void setObtainProductSearchCatalogListener(ProductListSearchFragment.TabProductSearchCatalogListener listener) {
		mObtainProductSearchCatalogListener = listener;
	}


	public void setCurrentIndex(int index) {
		int count = mBitmapProvider == null ? 0 : mBitmapProvider.getBitmapCount();
		mCurrentIndex = Math.max(0, Math.min(index, count - 1));
		invalidatePage();
	}

	/** {@link #SHOW_ONE_PAGE} or {@link #SHOW_TWO_PAGES}. */
	public void setViewMode(int viewMode) {
		mViewMode = viewMode;
		invalidatePage();
	}

	/** Margins as fractions of the view's size: left, top, right, bottom. */
	public void setMargins(float left, float top, float right, float bottom) {
		mMargins.set((int) (left * getWidth()), (int) (top * getHeight()), (int) (right * getWidth()),
				(int) (bottom * getHeight()));
		invalidatePage();
	}

	/** Kept from the renderer's life cycle; the plain view has nothing to stop. */
	public void onPause() {
	}

	/** Kept from the renderer's life cycle; the plain view has nothing to start. */
	public void onResume() {
	}

	private void turnPage(int delta) {
		setCurrentIndex(mCurrentIndex + delta);
	}

	private void invalidatePage() {
		mPageBitmaps = null;
		invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (mSizeChangedObserver != null) {
			mSizeChangedObserver.onSizeChanged(w, h);
		}
		invalidatePage();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return mGestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Rect area = new Rect(mMargins.left, mMargins.top, getWidth() - mMargins.right, getHeight() - mMargins.bottom);
		if (mBitmapProvider == null || mBitmapProvider.getBitmapCount() == 0 || area.width() <= 0 || area.height() <= 0) {
			return;
		}
		int pageWidth = mViewMode == SHOW_TWO_PAGES ? area.width() / 2 : area.width();
		if (mPageBitmaps == null) {
			mPageBitmaps = mBitmapProvider.getBitmap(pageWidth, area.height(), mCurrentIndex);
		}
		canvas.drawBitmap(mPageBitmaps[0], area.left, area.top, null);
		if (mViewMode == SHOW_TWO_PAGES) {
			canvas.drawBitmap(mPageBitmaps[1], area.left + pageWidth, area.top, null);
		}
	}
}
