package com.nordenia.stencil.lib.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;

import roboguice.fragment.RoboFragment;

public abstract class BaseFragment extends RoboFragment {
	private OnMenuPressedListener onMenuPressedListener;
	/**
	 * Tracked so dialog transactions can choose between commit and commitAllowingStateLoss.
	 */
	private boolean fragmentIsVisible, fragmentIsAttached;
	
	// a gson instance that can be used in children fragments
	protected final Gson gson = new Gson();
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		fragmentIsAttached = true;
	}

	@Override
	public void onPause() {
		super.onPause();
		fragmentIsVisible = false;
	}

	@Override
	public void onResume() {
		super.onResume();
		fragmentIsVisible = true;
	}
	
	
	@Override
	public void onDetach() {
		super.onDetach();
		fragmentIsAttached = false;
	}
	
	/**
	 * Replaces within the container that holds this fragment's view. Returns false, doing nothing,
	 * when there is no view.
	 */
	protected final boolean replaceCurrentFragment(BaseFragment newFragment, boolean addToBackStack) {
		View v = getView();
		if (v != null) {
			int rContainerId = ((ViewGroup) v.getParent()).getId();
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			ft.replace(rContainerId, newFragment);
			if (addToBackStack)
				ft.addToBackStack(null);
			ft.commit();
			return true;
		}
		return false;
	}
	
	protected final void replaceAllStackFragments(BaseFragment newFragment) {
		View v = getView();
		if (v != null) {
			FragmentManager fm = getFragmentManager();
			int rContainerId = ((ViewGroup) v.getParent()).getId();
	
			if (fm.getBackStackEntryCount() > 0) {
				// Pops up to and including the first entry, which empties the back stack so
				// newFragment becomes the root.
				fm.popBackStack(fm.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
			}
	
			FragmentTransaction ft = fm.beginTransaction();
			ft.replace(rContainerId, newFragment);
			ft.commit();
		}
	}
	
	
	public final void setupMenu(String title, int rLeftDrawable, OnNextClickListener leftClick, int rRightDrawable, OnNextClickListener rightClick) {
	}

	public interface OnMenuPressedListener {
		public void onMenuPressed();
	}

	public interface OnNextClickListener {
		public void onBackClick();

		public void onNextClick();
	}
	
	/**
	 * Show a dialog fragment on top of the active fragment in the activity in the back stack. A onResume
	 * called before the activity does a onPause is the only safe moment to do a fragment transaction.
	 * @param dialog
	 */
	protected final void showDialogOnTop(DialogFragment dialog) {
		// When the fragment is neither resumed nor attached, the transaction is never committed
		// and the dialog does not show.
		FragmentManager fm = getFragmentManager();
		if (fm == null)
			return;
		FragmentTransaction ft = fm.beginTransaction().add(dialog, null);
		if (fragmentIsVisible)
			ft.commit();
		else if (fragmentIsAttached)
			ft.commitAllowingStateLoss();
	}
	
	/**
	 * Dismiss a dialog fragment on top of the active fragment in the activity in the back stack. A onResume
	 * called before the activity does a onPause is the only safe moment to do a fragment transaction.
	 * @param dialog
	 */
	protected final void dismissDialogOnTop(DialogFragment dialog) {
		// Outside resume it always uses the state-loss variant, whether or not the fragment is
		// attached.
		if (fragmentIsVisible)
			dialog.dismiss();
		else
			dialog.dismissAllowingStateLoss();
	}
	
}
