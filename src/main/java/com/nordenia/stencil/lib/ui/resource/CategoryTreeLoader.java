/*
 * Loads, in the background, the child tree items of one category for CategoryTreeFragment's grid.
 * It keeps the last delivered list and delivers it again on start. It registers one observer with
 * the ResourcesService for its type, so a service change triggers a reload. The observer lives
 * until onReset, which unregisters it and drops the cached list.
 */
package com.nordenia.stencil.lib.ui.resource;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.nordenia.stencil.lib.core.resources.ResourcesService;
import com.nordenia.stencil.lib.core.resources.Type;
import com.nordenia.stencil.lib.core.resources.entity.Category;
import com.nordenia.stencil.lib.core.resources.entity.ResourceTreeItem;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Child category loader for {@link CategoryTreeFragment}
 * 
 */
public class CategoryTreeLoader extends AsyncTaskLoader<List<ResourceTreeItem>> {
	
	private final ResourcesService service;
	private final Type type;

	private List<ResourceTreeItem> loadedData;
	private Observer observer;
	private final String mCategory;

	public CategoryTreeLoader(Context context, ResourcesService service, Type type, String category) {
		super(context);
		this.service = service;
		this.type = type;
		mCategory = category;
	}

	@Override
	public List<ResourceTreeItem> loadInBackground() {
		// The parent is a Category built from mCategory together with two empty strings.
		return service.getChildren(type, Category.create("", "", mCategory));
	}

	@Override
	public void deliverResult(List<ResourceTreeItem> data) {
		// A result that arrives after a reset is discarded. Otherwise it is cached, and it is
		// passed on only while the loader is started.
		if (isReset()) {
			releaseResources(data);
			return;
		}
		List<ResourceTreeItem> oldData = loadedData;
		loadedData = data;
		if (isStarted()) {
			super.deliverResult(data);
		}

		if (oldData != null && oldData != data) {
			releaseResources(oldData);
		}
	}

	@Override
	protected void onStartLoading() {
		// The cached list is delivered at once, and a new load runs only when content changed
		// since the last load or nothing is cached yet.
		if (loadedData != null) {
		deliverResult(loadedData);
		}
		// The observer is registered only once per loader lifetime. Its update marks the content
		// changed, which reloads the list if the loader is started, or at the next start if it is
		// not.
		if (observer == null) {
			observer = new Observer() {
				@Override
				public void update(Observable observable, Object data) {
					onContentChanged();
				}
			};
			service.registerObserver(type, observer);
		}
		if (takeContentChanged() || loadedData == null) {
		forceLoad();
		}
	}

	@Override
	protected void onStopLoading() {
		cancelLoad();
	}

	@Override
	public void onCanceled(List<ResourceTreeItem> data) {
		super.onCanceled(data);
		releaseResources(data);
	}

	@Override
	protected void onReset() {
		onStopLoading();

		if (loadedData != null) {
			releaseResources(loadedData);
			loadedData = null;
		}
		if (observer != null) {
			service.unregisterObserver(type, observer);
			observer = null;
		}
	}

	private void releaseResources(List<ResourceTreeItem> data) {
		// For a simple List, there is nothing to do. For something like a Cursor, we would close it here.
	}
}
