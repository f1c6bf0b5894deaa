/*
 * Shows one catalog in two forms: in landscape a page-curl view over the catalog's unpacked
 * folder, and in portrait a cover with a rotated preview image. All settings come from the
 * fragment arguments read in onViewCreated, which also applies the current orientation once. When
 * the catalog carries products, the curl view's callbacks push a product list for the chosen page,
 * or a product search list, onto the content_frame container. The search list can send a page
 * number back through loadCatalogPageListener to move the curl view.
 */
package com.nordenia.stencil.lib.ui.catalogs;

import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.inject.Inject;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.ui.BaseFragment;
import com.nordenia.stencil.lib.ui.catalogs.widget.BitmapProviderLandscape;
import com.nordenia.stencil.lib.ui.catalogs.widget.CurlView;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.DynamicCatalogListFragment;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.ProductListSearchFragment;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.ProductsQuery;
import com.nordenia.stencil.lib.ui.gallery3d.Gallery;

import java.io.File;

public class CatalogFragment extends BaseFragment {

	/**
	 * Argument keys read in onViewCreated; the file and preview values must be set, since both are
	 * used directly.
	 */
	public static final String EXTRA_FILE = "file";
	
	public static final String EXTRA_NAME = "name";
	
	public static final String EXTRA_TITLE = "title";
		
	public static final String EXTRA_BOOKDYNAMIC = "dynamic";
	
	public static final String EXTRA_BOOKPRODUCT = "bookproduct";
	
	public static final String EXTRA_BOOKRESOURCES = "bookresources";
	
    public static final String EXTRA_IMAGEPREVIEW = "preview";
    
    public static final String EXTRA_ACTION_BAR = "actionBar";

    private CurlView mCurlView;
    
    private View cover;
    
    private FrameLayout front;
    
    private String catalogId;
    
    private String title;
    
    /**
     * True when either the bookproduct or the dynamic argument is set; both product listeners do
     * nothing otherwise.
     */
    private boolean bookProducts;

	/**
	 * Called by the curl view with the page the user asked for products on.
	 */
	public static interface ObtainProductCatalogListener {
		public void loadProductCatalog(int catalogPage);
	}
	
	/**
	 * Used only for the content resolver query in containsProductInCatalog.
	 */
	@Inject
	private Context context;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		return inflater.inflate(R.layout.stencil__activity_catalog_catalog, container, false);

	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {

		title = getArguments().getString(EXTRA_TITLE);

    	// Reference all the views
        cover = view.findViewById(R.id.stencil__cover);
        catalogId = getArguments().getString(EXTRA_NAME);
        
        String pathPreview = getArguments().getString(EXTRA_IMAGEPREVIEW);
        bookProducts = getArguments().getBoolean(EXTRA_BOOKPRODUCT, false)||getArguments().getBoolean(EXTRA_BOOKDYNAMIC, false);
        // The catalog is read from a folder named after the archive, e.g. "spring.zip" becomes
        // "spring_zip".
        String folderCatalog = getArguments().getString(EXTRA_FILE).replace(".zip", "_zip");
        front = (FrameLayout) view.findViewById(R.id.stencil__front);
        mCurlView = (CurlView) view.findViewById(R.id.stencil__curl);
        mCurlView.setBitmapProvider(new BitmapProviderLandscape(getResources(), folderCatalog));
        mCurlView.setSizeChangedObserver(new SizeChangedObserver());
        mCurlView.setCurrentIndex(0);
        mCurlView.setBackgroundColor(getResources().getColor(R.color.stencil__black90));
        mCurlView.setObtainProductCatalogListener(obtainDataCatalogListener);
        mCurlView.setObtainProductSearchCatalogListener(tabProductSearchCatalogListener);

        // The preview is optional; without the file the portrait image keeps its layout content.
        File filePreview = new File(pathPreview);
        if (filePreview.exists()) {
        	// Show the preview rotated by 270 degrees
        	ImageView image = (ImageView) view.findViewById(R.id.stencil___image);
        	Bitmap original = BitmapFactory.decodeFile(pathPreview);
        	// Width and height are swapped, so a 400 x 300 preview yields a 300 x 400 bitmap.
        	Bitmap copy = Bitmap.createBitmap(original.getHeight(), original.getWidth(), 
        			original.getConfig());
        	Canvas canvas = new Canvas(copy);
        	canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG));
        	Matrix m = new Matrix();
        	// Rotates about the centre: the original's centre moves to the origin, turns by 270
        	// degrees, then moves to the centre of the swapped-size copy, so the whole image lands
        	// inside the copy.
        	m.postTranslate(-original.getWidth() / 2, -original.getHeight() / 2);
        	m.postRotate(270);
        	m.postTranslate(original.getHeight() / 2, original.getWidth() / 2);
        	canvas.setMatrix(m);
        	canvas.drawBitmap(original, 0, 0, null);
        	image.setImageBitmap(copy);
        	// Once drawn into the copy, the original's pixel memory is released right away.
        	original.recycle();
        }

        // Applies the current orientation once, since no configuration change arrives for the
        // starting orientation.
        onConfigurationChanged(getResources().getConfiguration());
	}

	@Override
	public void onPause() {
		super.onPause();
		// The curl view receives its own pause and resume calls, in step with the fragment's
		// lifecycle.
		mCurlView.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		mCurlView.onResume();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		switchOrientation(newConfig.orientation);
	}
	
	private void switchOrientation(int orientation) {
		// Landscape shows only the curl view; every other orientation, including undefined, shows
		// the cover and preview.
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			front.setVisibility(View.GONE);
			cover.setVisibility(View.GONE);
			mCurlView.setVisibility(View.VISIBLE);
		}
		else {
			front.setVisibility(View.VISIBLE);
			cover.setVisibility(View.VISIBLE);
			mCurlView.setVisibility(View.GONE);
		}
	}

    /**
     * Receives the curl view's new size: wider than tall selects view mode 2, otherwise mode 1;
     * margins are zero in both.
     */
    private class SizeChangedObserver implements CurlView.SizeChangedObserver {
        @Override
        public void onSizeChanged(int w, int h) {
            if (w > h) {
                mCurlView.setViewMode(2);
                mCurlView.setMargins(0f, 0f, 0f, 0f);
            } else {
                mCurlView.setViewMode(1);
                mCurlView.setMargins(0f, 0f, 0f, 0f);
            }
        }
    }	
    
	ObtainProductCatalogListener obtainDataCatalogListener = new ObtainProductCatalogListener() {

		@Override
		public void loadProductCatalog(int catalogPage) {
			if (bookProducts) {
			DynamicCatalogListFragment mListFragment = new DynamicCatalogListFragment();
			Bundle fragmentArgs;
			// The list opens only when the page pair has at least one product row, so taps on
			// pages without products do nothing.
			if (containsProductInCatalog(catalogId, catalogPage)) {
				    fragmentArgs = new Bundle();
					fragmentArgs.putString("catalogId", catalogId);
					fragmentArgs.putInt("catalogPage", catalogPage);
					mListFragment.setArguments(fragmentArgs);
					FragmentManager fm = getFragmentManager();
	                FragmentTransaction ft = fm.beginTransaction();
	                // Added on top of the catalog rather than replacing it and put on the back
	                // stack, so back closes the list and shows the catalog again.
	                ft.add(R.id.content_frame, mListFragment);
	                ft.addToBackStack(null);
	                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
	                ft.commit();
			}
			}
		}
	};
    
	/**
	 * Given to the search list, so a page chosen there moves the curl view straight to it.
	 */
	Gallery.LoadCatalogPageListener loadCatalogPageListener = new Gallery.LoadCatalogPageListener() {
		public void loadPageCatalog(int page) {	
			mCurlView.setCurrentIndex(page);				 				
		}
	};
    
    ProductListSearchFragment.TabProductSearchCatalogListener tabProductSearchCatalogListener = new ProductListSearchFragment.TabProductSearchCatalogListener() {
    	public void loadProductSearchCatalog() {
    		if (bookProducts) {
			Bundle fragmentArgs = new Bundle();
			fragmentArgs.putString("catalogId", catalogId);
			fragmentArgs.putString("catalogTitle", title);
    		ProductListSearchFragment mListFragment = new ProductListSearchFragment();
    		mListFragment.setArguments(fragmentArgs);
    		mListFragment.setCatalogPageListener(loadCatalogPageListener);		            
    		FragmentManager fm = getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.content_frame, mListFragment);
            ft.addToBackStack(null);
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            ft.commit();
    		}
    	}
    };    

	
	// Checks whether the catalog has products on the given page or on the facing page
	private boolean containsProductInCatalog(String catalogId, int catalogPage) {
		// Pages pair up as each even page with the next odd one: page 4 also checks 5, and page 7
		// also checks 6. A single query covers both.
		boolean result = false;
		
		StencilContentUri uri = new StencilContentUri(context);
		String whereCatalog = "products.catalogId=? AND (products.catalogPage=? OR products.catalogPage=?)";
		
		int page2;
		if (catalogPage % 2 == 0) {
			page2 = catalogPage + 1;
		}
		else {
			page2 = catalogPage - 1;
		}
						
		Cursor c = context.getContentResolver().query(uri.getProductPriceUri(), ProductsQuery.PROJECTION, whereCatalog, new String[] {catalogId, String.valueOf(catalogPage), String.valueOf(page2)}, null);
				
		// Any row means products exist, and a null cursor counts as none; the cursor is closed in
		// both cases.
		if (c != null && c.moveToNext()) {
			result = true;
		}
		
		if (c != null) {
			c.close();
		}	
		
		return result;
	}	    
	
}
