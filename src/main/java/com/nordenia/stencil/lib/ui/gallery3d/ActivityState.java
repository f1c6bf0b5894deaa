package com.nordenia.stencil.lib.ui.gallery3d;

import android.os.Bundle;
import android.view.Menu;
import android.view.View;

/**
 * One screen of the gallery, kept on the {@link StateManager}'s stack. A state builds its view
 * from its data bundle and may save what it needs to come back after a restart.
 */
public abstract class ActivityState {

	protected AbstractGalleryActivity mActivity;
	protected Bundle mData;
	protected PhotoPage.TapListener mTapListener;

	void initialize(AbstractGalleryActivity activity, Bundle data) {
		mActivity = activity;
		mData = data;
	}

	public Bundle getData() {
		return mData;
	}

	/** Taps on the state's view are reported to listener. */
	public void setTapListener(PhotoPage.TapListener listener) {
		mTapListener = listener;
	}

	/** Builds the state's view; restoreState is what {@link #onSaveState} kept, or null. */
	protected abstract View onCreate(Bundle data, Bundle restoreState);

	protected void onSaveState(Bundle outState) {
	}

	protected void onResume() {
	}

	protected void onPause() {
	}

	protected void onDestroy() {
	}

	protected boolean onCreateActionBar(Menu menu) {
		return true;
	}
}
