/*
 * Keeps a stack of states, each paired with the view its onCreate built. Pushing a state creates
 * it by reflection, builds its view and puts that view in place of the contents of the activity's
 * gl_root_view container. The mIsResumed flag follows the activity: only while it is set do pushes
 * and switches pause the old top state and resume the new one, and resume() and pause() ignore
 * repeated calls. saveState writes each state's class, data and saved bundle from the bottom up,
 * and restoreFromState pushes them back in that order, so the last one ends on top.
 */
package com.nordenia.stencil.lib.ui.gallery3d;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import com.nordenia.stencil.lib.R;

import java.util.ArrayList;
import java.util.Stack;

/**
 * The stack of {@link ActivityState}s of a gallery activity. The top state's view fills the
 * activity's {@code gl_root_view} container; the stack is saved and rebuilt with the activity.
 */
public class StateManager {

	private static final String KEY_MAIN = "activity-state";
	private static final String KEY_DATA = "data";
	private static final String KEY_STATE = "bundle";
	private static final String KEY_CLASS = "class";

	private final AbstractGalleryActivity mActivity;
	private final Stack<StateEntry> mStack = new Stack<StateEntry>();
	private boolean mIsResumed = false;

	private static class StateEntry {
		final ActivityState activityState;
		final View view;

		StateEntry(ActivityState state, View view) {
			this.activityState = state;
			this.view = view;
		}
	}

	public StateManager(AbstractGalleryActivity activity) {
		mActivity = activity;
	}

	public void startState(Class<? extends ActivityState> klass, Bundle data) {
		// The top state is paused here only while the manager is resumed; if the manager is
		// paused, pause() has already paused it.
		if (!mStack.isEmpty() && mIsResumed) {
			mStack.peek().activityState.onPause();
		}
		push(klass, data, null);
	}

	/** Replaces oldState, which must be the top state, by a new state of klass. */
	public void switchState(ActivityState oldState, Class<? extends ActivityState> klass, Bundle data) {
		// States are compared by identity, and the call throws before the stack changes when
		// oldState is not on top.
		if (oldState != getTopState()) {
			throw new IllegalArgumentException("The state to switch is not the top state");
		}
		StateEntry old = mStack.pop();
		if (mIsResumed) {
			old.activityState.onPause();
		}
		// The replaced state is destroyed and is not kept below the new one.
		old.activityState.onDestroy();
		push(klass, data, null);
	}

	public ActivityState getTopState() {
		return mStack.isEmpty() ? null : mStack.peek().activityState;
	}

	public boolean createOptionsMenu(Menu menu) {
		if (mStack.isEmpty()) {
			return false;
		}
		return getTopState().onCreateActionBar(menu);
	}

	public void resume() {
		if (mIsResumed) {
			return;
		}
		mIsResumed = true;
		if (!mStack.isEmpty()) {
			getTopState().onResume();
		}
	}

	public void pause() {
		if (!mIsResumed) {
			return;
		}
		mIsResumed = false;
		if (!mStack.isEmpty()) {
			getTopState().onPause();
		}
	}

	public void destroy() {
		// States are destroyed from the top down without being paused here; the activity's onPause
		// has already reached pause().
		while (!mStack.isEmpty()) {
			mStack.pop().activityState.onDestroy();
		}
	}

	public void saveState(Bundle outState) {
		ArrayList<Parcelable> list = new ArrayList<Parcelable>();
		for (StateEntry entry : mStack) {
			Bundle bundle = new Bundle();
			bundle.putSerializable(KEY_CLASS, entry.activityState.getClass());
			bundle.putBundle(KEY_DATA, entry.activityState.mData);
			Bundle state = new Bundle();
			entry.activityState.onSaveState(state);
			bundle.putBundle(KEY_STATE, state);
			list.add(bundle);
		}
		outState.putParcelableArrayList(KEY_MAIN, list);
	}

	@SuppressWarnings("unchecked")
	public void restoreFromState(Bundle inState) {
		ArrayList<Parcelable> list = inState.getParcelableArrayList(KEY_MAIN);
		if (list == null) {
			return;
		}
		for (Parcelable parcelable : list) {
			Bundle bundle = (Bundle) parcelable;
			Class<? extends ActivityState> klass = (Class<? extends ActivityState>) bundle.getSerializable(KEY_CLASS);
			push(klass, bundle.getBundle(KEY_DATA), bundle.getBundle(KEY_STATE));
		}
	}

	private void push(Class<? extends ActivityState> klass, Bundle data, Bundle restoreState) {
		ActivityState state;
		try {
			// Each state class needs an accessible no-argument constructor; any failure here
			// becomes an AssertionError.
			state = klass.newInstance();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		state.initialize(mActivity, data);
		View view = state.onCreate(data, restoreState);
		mStack.push(new StateEntry(state, view));
		ViewGroup root = (ViewGroup) mActivity.findViewById(R.id.gl_root_view);
		// Only the top state's view stays attached; the views of lower states stay in their
		// entries but are removed from the container.
		root.removeAllViews();
		root.addView(view);
		if (mIsResumed) {
			state.onResume();
		}
	}
}
