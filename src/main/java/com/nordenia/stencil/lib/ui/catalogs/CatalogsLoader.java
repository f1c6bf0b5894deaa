package com.nordenia.stencil.lib.ui.catalogs;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.nordenia.stencil.lib.core.catalogs.CatalogsService;
import com.nordenia.stencil.lib.core.catalogs.entity.Catalog;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * An {@link AsyncTaskLoader} implementation that loads all the catalogs, again whenever the
 * catalogs change.
 */
public class CatalogsLoader extends AsyncTaskLoader<List<Catalog>> {

	private final CatalogsService service;
	private List<Catalog> loadedData;

	/** Observer which receives notifications when the data changes. */
	private Observer observer;

	public CatalogsLoader(Context context, CatalogsService service) {
		super(context);
		this.service = service;
	}

	/**
	 * This method is called on a background thread and generates the new list of data.
	 */
	@Override
	public List<Catalog> loadInBackground() {
		return service.getCatalogs();
	}

	/**
	 * Sends the result of the load to the registered listener.
	 */
	@Override
	public void deliverResult(List<Catalog> data) {
		// After a reset, the result of a load that was still running is dropped instead of
		// reaching the fragment.
		if (isReset()) {
			releaseResources(data);
			return;
		}

		// Keep the old data so it can be released once the new data is delivered
		final List<Catalog> oldData = this.loadedData;
		this.loadedData = data;

		// While stopped the data is only cached; onStartLoading delivers it when the loader starts
		// again.
		if(isStarted()) {
			super.deliverResult(data);
		}

		// Invalidate the old data. This should prevent it from being leaked.
		if(oldData != null && oldData != data) {
			releaseResources(oldData);
		}
	}

	/**
	 * Starts the loading of data. Delivers any data already loaded and registers
	 * an observer for changes of the catalogs.
	 */
	@Override
	protected void onStartLoading() {
		if (loadedData != null) {
			deliverResult(loadedData);
		}

		// The observer is registered once per loader lifetime and removed in onReset. Each service
		// notification marks the content as changed, which leads to a new load.
		if (observer == null) {
			observer = new Observer() {
				@Override public void update(Observable observable, Object data) {
					onContentChanged();
				}
			};
			service.registerObserver(observer);
		}

		// Reloads when nothing is cached yet, or when a change arrived while the loader was
		// stopped.
		if(takeContentChanged() || loadedData == null) {
			forceLoad();
		}
	}

	/**
	 * Called when this loader receives a signal to stop.
	 * Attempts to cancel the current load.
	 */
	@Override
	protected void onStopLoading() {
		cancelLoad();
	}

	/**
	 * Handles a request to cancel a load by releasing the resources of the canceled data.
	 */
	@Override
	public void onCanceled(List<Catalog> data) {
		super.onCanceled(data);
		releaseResources(data);
	}

	/**
	 * Handles a request to completely reset the Loader. Here we perform some cleanup
	 * to make sure we don't leak any resources.
	 */
	@Override
	protected void onReset() {
		// The running load is cancelled first so it cannot deliver after the cache is cleared.
		onStopLoading();

		if(loadedData != null) {
			releaseResources(loadedData);
			loadedData = null;
		}

		if (observer != null) {
			service.unregisterObserver(observer);
			observer = null;
		}
	}

	private void releaseResources(List<Catalog> data) {
	}
}
