package com.nordenia.stencil.lib.ui.gallery3d;

import android.content.Context;
import android.os.Bundle;

import com.nordenia.stencil.lib.ui.gallery3d.utils.ThreadPool;

import roboguice.activity.RoboFragmentActivity;

/**
 * Base of the gallery activities: holds the stack of gallery states and passes the activity's
 * life cycle on to it. The layout must hold a {@code gl_root_view} container for the states' views.
 */
public abstract class AbstractGalleryActivity extends RoboFragmentActivity {

	private StateManager mStateManager;

	public Context getAndroidContext() {
		return this;
	}

	public abstract DataManager getDataManager();

	public abstract ThreadPool getThreadPool();

	public synchronized StateManager getStateManager() {
		if (mStateManager == null) {
			mStateManager = new StateManager(this);
		}
		return mStateManager;
	}

	@Override
	protected void onResume() {
		super.onResume();
		getStateManager().resume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		getStateManager().pause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		getStateManager().destroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		getStateManager().saveState(outState);
	}
}
