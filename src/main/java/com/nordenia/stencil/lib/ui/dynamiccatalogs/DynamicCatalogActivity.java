/*
 * Opens the dynamic catalog screen from the intent extras. When "dynamic", "bookproduct" or
 * "bookresources" is true and the device is in landscape, it forwards the same extras to Gallery
 * and finishes itself. Otherwise it places a DynamicCatalogFragment built from those extras into
 * the content frame. Back presses unwind the fragment back stack before leaving the activity.
 */
package com.nordenia.stencil.lib.ui.dynamiccatalogs;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.BaseFragmentActivity;
import com.nordenia.stencil.lib.ui.gallery3d.Gallery;

public class DynamicCatalogActivity extends BaseFragmentActivity {

	private boolean bookdynamic;
	private boolean bookproducts;
	private boolean bookresources;
	private DynamicCatalogFragment mDynamicCatalogFragment;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.stencil__activity_fragment_container);
		
		// With no extras all three flags stay false, so the plain fragment branch runs; the
		// Gallery path is reached only when a flag is true, so extras exist there.
		Bundle args = getIntent().getExtras();

		if (args != null) {
			bookdynamic = args.getBoolean("dynamic");
			bookproducts = args.getBoolean("bookproduct");
			bookresources = args.getBoolean("bookresources");
		}

		if (bookdynamic || bookproducts || bookresources){
			if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				Intent dynamicActivity = new Intent(this, Gallery.class);
				dynamicActivity.putExtras(getIntent().getExtras());
				startActivity(dynamicActivity);
				finish();
			}else{	
				// On re-creation the FragmentManager restores the fragment already shown, so
				// adding another would stack a duplicate; mDynamicCatalogFragment stays null in
				// that case.
				if (savedInstanceState == null) {
					FragmentManager fm = getSupportFragmentManager();
					mDynamicCatalogFragment = new DynamicCatalogFragment();
					mDynamicCatalogFragment.setArguments(getIntent().getExtras());
					fm.beginTransaction()
					.replace(R.id.content_frame, mDynamicCatalogFragment)
					.commit();
				}	
			}
		} else if (savedInstanceState == null) {
			FragmentManager fm = getSupportFragmentManager();
			mDynamicCatalogFragment = new DynamicCatalogFragment();
			mDynamicCatalogFragment.setArguments(getIntent().getExtras());
			fm.beginTransaction()
			.replace(R.id.content_frame, mDynamicCatalogFragment)
			.commit();
		}

	}

	@Override
	public void onBackPressed() {
		FragmentManager fragmentManager = getSupportFragmentManager();
		// A pushed fragment such as the cart form is popped first; only with an empty back stack
		// does the default handling finish the activity.
		if (fragmentManager.popBackStackImmediate()) {
			
		} else {
			super.onBackPressed();
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Unlike onCreate, turning to landscape here hands the extras to Gallery and finishes
		// whatever the three flags hold.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			Intent dynamicActivity = new Intent(this, Gallery.class);
			dynamicActivity.putExtras(getIntent().getExtras());
			startActivity(dynamicActivity);
			finish();
		}
	}

}
