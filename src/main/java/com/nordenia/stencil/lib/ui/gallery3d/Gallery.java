/*
 * Shows a catalog's pages as images through a PhotoPage held by the state manager, and opens
 * product fragments on top when the reader taps. onCreate either restores the saved state stack or
 * starts a PhotoPage for the media set named by the "file" extra. Whenever a PhotoPage becomes the
 * top state, tapListener is attached to it. Tap callbacks double the image index into a catalog
 * page number (two pages per image), and loadCatalogPageListener halves it again to move the
 * viewer. DataManager, ThreadPool and ImageCacheService are created lazily on first request and
 * then reused. Rotating to portrait hands the same extras to DynamicCatalogActivity and closes
 * this activity.
 */
package com.nordenia.stencil.lib.ui.gallery3d;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Menu;
import android.widget.Toast;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.impl.MobileLibraryManagerImpl;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.buy.PurchaseDialogFragment;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.DynamicCatalogActivity;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.DynamicCatalogListFragment;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.ProductListSearchFragment;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.ProductsQuery;
import com.nordenia.stencil.lib.ui.gallery3d.utils.GalleryUtils;
import com.nordenia.stencil.lib.ui.gallery3d.utils.ThreadPool;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public final class Gallery extends AbstractGalleryActivity implements
		DialogInterface.OnCancelListener, MobileLibraryManagerImpl.TimeOutListener {
	public static final String EXTRA_CROP = "crop";
	public static final String EXTRA_SLIDESHOW = "slideshow";
	public static final String EXTRA_DREAM = "dream";

	public static final String KEY_GET_CONTENT = "get-content";
	public static final String KEY_GET_ALBUM = "get-album";
	public static final String KEY_TYPE_BITS = "type-bits";
	public static final String KEY_MEDIA_TYPES = "mediaTypes";

	private static final String TAG = "Gallery";

	public static final String ACTION_REVIEW = "com.android.camera.action.REVIEW";

	private DataManager mDataManager;
	private ThreadPool mThreadPool;

	private ImageCacheService mImageCacheService;
	/**
	 * Guards only mImageCacheService, separate from the activity monitor that the synchronized
	 * getters use.
	 */
	private Object mLock = new Object();
	protected String fileName;
	/**
	 * True when either the "bookproduct" or the "dynamic" extra is set. It enables the double-tap
	 * product check and, together with hasResources, the single-tap search fragment.
	 */
	protected boolean bookProducts;
	protected boolean hasResources;

	private Dialog mVersionCheckDialog;

	@Inject
	protected MobileLibraryManager mobileLibraryManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Tablets are locked to landscape, either way up.
		if (getResources().getBoolean(R.bool.isTablet)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		}
		setContentView(R.layout.main);
		// On recreation the saved state stack is restored instead of starting a new PhotoPage, and
		// the tap listener is attached again to the restored top state.
		if (savedInstanceState != null) {
			fileName = getIntent().getStringExtra("file");
			getStateManager().restoreFromState(savedInstanceState);
			getStateManager().getTopState().setTapListener(tapListener);
		} else {
			GalleryUtils.initialize(this);
			fileName = getIntent().getStringExtra("file");
			try {
				// If this throws, the error is only printed and no PhotoPage is started.
				initializeByIntent(fileName);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

		}
		bookProducts = getIntent().getBooleanExtra("bookproduct", false)
				|| getIntent().getBooleanExtra("dynamic", false);
		hasResources = getIntent().getBooleanExtra("bookresources", false);
		// Registers for the manager's timeout callback, which arrives in closeApp.
		mobileLibraryManager.setTimeoutListener(this);
	}

	PhotoPage.TapListener tapListener = new PhotoPage.TapListener() {

		@Override
		public void onDoubleTap(int idx) {
			Log.w(TAG, "onDoubleTap");
			// Image index 3 becomes catalog page 6, and containsProductInCatalog then checks pages
			// 6 and 7.
			int mCurrentIndex = idx * 2;
			if (bookProducts) {
				DynamicCatalogListFragment catalogListFragment = new DynamicCatalogListFragment();
				boolean containsProducInCatalog = containsProductInCatalog(
						getIntent().getStringExtra("catalogId"), mCurrentIndex);
				Log.w(TAG, "containsProducInCatalog: "
						+ containsProducInCatalog);

				// The product list fragment opens only when the spread has at least one product;
				// otherwise a short toast is shown.
				if (containsProducInCatalog) {
					Bundle args = new Bundle();
					args.putString("catalogId",
							getIntent().getStringExtra("catalogId"));
					args.putInt("catalogPage", mCurrentIndex);
					catalogListFragment.setArguments(args);

					FragmentManager fragmentManager = getSupportFragmentManager();
					FragmentTransaction fragmentTransaction = fragmentManager
							.beginTransaction();
					// The fragment is added over content_frame and put on the back stack, so Back
					// removes it and returns to the page viewer.
					fragmentTransaction.add(R.id.content_frame,
							catalogListFragment);
					fragmentTransaction.addToBackStack(null);
					fragmentTransaction
							.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
					fragmentTransaction.commit();
				} else {
					Toast.makeText(Gallery.this,
							getString(R.string.stencil__catalog_no_product_page), Toast.LENGTH_SHORT)
							.show();
				}
			}

		}

		@Override
		public void onSingeTap(int mCurrentIndex) {
			Log.w(TAG, "onSingeTap");
			// The index is doubled here the same way as in onDoubleTap.
			mCurrentIndex = mCurrentIndex * 2;
			if (bookProducts || hasResources) {
				Bundle args = new Bundle();
				args.putString("catalogId",
						getIntent().getStringExtra("catalogId"));
				args.putString("catalogTitle",
						getIntent().getStringExtra("name"));
				args.putInt("catalogPage", mCurrentIndex);
				args.putBoolean("hasResources", hasResources);
				args.putBoolean("bookProducts", bookProducts);
				ProductListSearchFragment frag = new ProductListSearchFragment();
				frag.setArguments(args);
				// This listener lets the fragment send the viewer to a chosen catalog page.
				frag.setCatalogPageListener(loadCatalogPageListener);
				FragmentManager fragmentManager = getSupportFragmentManager();
				FragmentTransaction fragmentTransaction = fragmentManager
						.beginTransaction();
				fragmentTransaction.add(R.id.content_frame, frag);
				fragmentTransaction.addToBackStack(null);
				fragmentTransaction
						.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
				fragmentTransaction.commit();
			}
		}
	};
	LoadCatalogPageListener loadCatalogPageListener = new LoadCatalogPageListener() {

		@Override
		public void loadPageCatalog(int page) {
			Bundle data = new Bundle();
			// Reverses the doubling: pages 6 and 7 both map to image index 3.
			data.putInt("index-hint", page / 2);
			data.putString("media-set-path",
					"/local/image/" + URLEncoder.encode(fileName.replace(".zip", "_zip")));
			data.putString("media-item-path",
					"/local/image/" + URLEncoder.encode(fileName.replace(".zip", "_zip"))
							+ "/1.jpg");
			// Replaces the current top state with a fresh PhotoPage, which then needs the tap
			// listener attached again.
			getStateManager().switchState(getStateManager().getTopState(),
					PhotoPage.class, data);
			getStateManager().getTopState().setTapListener(tapListener);
		}
	};

	/**
	 * Builds the same paths as loadPageCatalog, but starts at image index 0 and pushes a new state
	 * instead of switching.
	 */
	private void initializeByIntent(String fileName)
			throws UnsupportedEncodingException {

		Bundle data = new Bundle();
		data.putInt("index-hint", 0);
		data.putString("media-set-path",
				"/local/image/" + URLEncoder.encode(fileName.replace(".zip", "_zip")));
		data.putString("media-item-path",
				"/local/image/" + URLEncoder.encode(fileName.replace(".zip", "_zip"))
						+ "/1.jpg");
		getStateManager().startState(PhotoPage.class, data);
		getStateManager().getTopState().setTapListener(tapListener);

	}

	/**
	 * The transaction is put on the back stack before show commits it, so the dialog can be popped
	 * like the fragments.
	 */
	public void notifyPurchase() {
		// Create the fragment and show it as a dialog.
		DialogFragment newFragment = new PurchaseDialogFragment();
		FragmentTransaction ft = getSupportFragmentManager()
				.beginTransaction().addToBackStack(null);
		newFragment.show(ft, null);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// The menu is filled by the current state.
		return getStateManager().createOptionsMenu(menu);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The dialog is shown again on resume and dismissed on pause. onCancel clears it, so a
		// cancelled dialog does not come back.
		if (mVersionCheckDialog != null) {
			mVersionCheckDialog.show();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		if (mVersionCheckDialog != null) {
			mVersionCheckDialog.dismiss();
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		if (dialog == mVersionCheckDialog) {
			mVersionCheckDialog = null;
		}
	}

	@Override
	public synchronized DataManager getDataManager() {
		if (mDataManager == null) {
			mDataManager = new DataManager(this);
			mDataManager.initializeSourceMap();
		}
		return mDataManager;
	}

	@Override
	public synchronized ThreadPool getThreadPool() {
		if (mThreadPool == null) {
			mThreadPool = new ThreadPool();
		}
		return mThreadPool;
	}

	public ImageCacheService getImageCacheService() {
		synchronized (mLock) {
			if (mImageCacheService == null) {
				mImageCacheService = new ImageCacheService(
						getAndroidContext(), R.drawable.document_thumbnail_default);
			}
			return mImageCacheService;
		}
	}

	/**
	 * The page is on the catalog page scale, that is, twice the image index.
	 */
	public interface LoadCatalogPageListener {
		void loadPageCatalog(int page);
	}

	@Override
	public void onBackPressed() {
		FragmentManager fm = getSupportFragmentManager();
		// Pops the top fragment first; the activity's own Back handling runs only when the back
		// stack is empty.
		if (!fm.popBackStackImmediate()) {
			super.onBackPressed();
		}
	}

	private boolean containsProductInCatalog(String catalogId, int catalogPage) {
		boolean containsProduct = false;
		StencilContentUri stencilContentUri = new StencilContentUri(this);
		// Matches both pages of a spread, such as pages 6 and 7 for image index 3.
		String selection = "products.catalogId=? AND products.catalogPage in (?,?)";
		Cursor cursor = getContentResolver().query(
				stencilContentUri.getProductPriceUri(),
				ProductsQuery.PROJECTION, selection,
				new String[] { catalogId, String.valueOf(catalogPage),
						String.valueOf(catalogPage + 1) }, null);
		// The loop runs at most once; it reports whether the query returned at least one row.
		while (cursor != null && cursor.moveToNext()) {
			containsProduct = true;
			break;
		}
		if (cursor != null) {
			cursor.close();
		}
		return containsProduct;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Only a change to portrait hands off to DynamicCatalogActivity; the same extras go along
		// and this activity finishes.
		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			Intent i = new Intent(this, DynamicCatalogActivity.class);
			i.putExtras(getIntent().getExtras());
			startActivity(i);
			finish();
		}
	}

	@Override
	public void closeApp() {
		// finish is followed by System.exit(0), which ends the whole process when the library
		// manager reports a timeout.
		finish();
		System.exit(0);
	}
}
