/*
 * Inflates the folder layout for embedding in another screen, then sets the action bar title to
 * the report title without subtitle, icon or click handler.
 */
package com.nordenia.stencil.lib.ui.reports;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.BaseFragment;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;

/**
 * Shows the reports folder layout.
 *
 */
public class FolderFragment extends BaseFragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The view is not attached here; the fragment manager adds it to the container.
		return inflater.inflate(R.layout.reports__activity_folder, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
	ActionBarCustomizationUtil.makeActionBar(getString(R.string.stencil__report_title), "", 0, null, getActivity());
	}
}
