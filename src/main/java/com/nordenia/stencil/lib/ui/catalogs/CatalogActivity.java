package com.nordenia.stencil.lib.ui.catalogs;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.BaseFragmentActivity;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.DynamicCatalogFragment;

public class CatalogActivity extends BaseFragmentActivity {

	private boolean isBookdynamic;
	
	private boolean isPaused = false;
	
	private int mShownOrientation = Configuration.ORIENTATION_UNDEFINED;
	
	private CatalogFragment mCatalogFragment;
	
	private DynamicCatalogFragment mDynamicCatalogFragment;
	
	private FragmentManager fm;
	
	private boolean isBookproduct;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.stencil__activity_fragment_container);
        
        isBookdynamic = getIntent().getBooleanExtra("dynamic", false);
        isBookproduct = getIntent().getBooleanExtra("bookproduct", false);
		fm = getSupportFragmentManager();
		// The curl fragment is built only on a fresh start, from the intent extras. The dynamic
		// fragment is built on every create and the instance is reused on every switch.
		if (savedInstanceState == null) {
			mCatalogFragment = new CatalogFragment();
			mCatalogFragment.setArguments(getIntent().getExtras());
		}
		mDynamicCatalogFragment = new DynamicCatalogFragment();
		mDynamicCatalogFragment.setArguments(getIntent().getExtras());
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Switches are skipped while paused. onResume reruns this when the orientation differs
		// from the one last shown, so the shown fragment matches the orientation on return.
		if (!isPaused) {
		mShownOrientation = newConfig.orientation;
		// Dynamic catalogs show the list in portrait, every other case shows the page curl catalog
		if ((!isBookdynamic)||(newConfig.orientation != Configuration.ORIENTATION_PORTRAIT)) {
			getActionBar().hide();
			// A new curl catalog fragment is created on each switch.
			mCatalogFragment = new CatalogFragment();
			mCatalogFragment.setArguments(getIntent().getExtras());
			fm.beginTransaction().replace(R.id.content_frame, mCatalogFragment).commit();
		}
		else {
			getActionBar().show();
			fm.beginTransaction().replace(R.id.content_frame, mDynamicCatalogFragment).commit();
			
		}
		}
	}	
	
	protected void onPause() {
		super.onPause();
		isPaused = true;
	}
	
	protected void onResume() {
		super.onResume();
		isPaused = false;
		if (getResources().getConfiguration().orientation != mShownOrientation) {
			onConfigurationChanged(getResources().getConfiguration());
		}
	}

}
