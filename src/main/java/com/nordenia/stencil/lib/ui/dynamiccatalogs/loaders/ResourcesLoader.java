package com.nordenia.stencil.lib.ui.dynamiccatalogs.loaders;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.AsyncTaskLoader;

import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.core.resources.ResourcesService;
import com.nordenia.stencil.lib.core.resources.Type;
import com.nordenia.stencil.lib.core.resources.entity.Resource;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.ProductsQuery;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;

/**
 * 
 * Loads a simple array with {@link Resource}s. Simplemente carga los recursos.
 *
 */
public class ResourcesLoader extends AsyncTaskLoader<List<Resource>> {

	/**
	 * Last delivered list, redelivered on restart and cleared on reset.
	 */
	private List<Resource> loadedData;

	private final String selection;
	private final String[] selectionArgs;
	private final ResourcesService service;
	/**
	 * A null category means no category filter; otherwise an exact equals on the resource's
	 * category name.
	 */
	private final String category;
	private Observer observer;
	
	public ResourcesLoader(Context context, String category, ResourcesService service,
	           						 String catalogId, int catalogPage) {
		// Same page pairing as ResourcesCategoriesLoader: page 4 queries "4" and "5", page 7
		// queries "7" and "6".
		this(context, category, service, "products.catalogId=? AND (products.catalogPage=? OR products.catalogPage=?)", 
				new String[] {catalogId, String.valueOf(catalogPage), catalogPage % 2 == 0? String.valueOf(catalogPage+1) : String.valueOf(catalogPage-1)});
	}
	
	public ResourcesLoader(Context context, String category, ResourcesService service,
								     String selection, String[] selectionArgs) {
		super(context);
		this.service = service;
		this.selectionArgs = selectionArgs;
		this.selection = selection;
		this.category = category;
	}
	
	/*
	 * Crea el cursor con los productos de la seleccion.
	 */
	private Cursor createProductsCursor() {
        StencilContentUri dynamicContentUri = new StencilContentUri(getContext());
		return getContext().getContentResolver().query(dynamicContentUri.getProductPriceUri(), ProductsQuery.PROJECTION, 
	            					  				   selection, selectionArgs, null);
	}
	
	@Override
	public List<Resource> loadInBackground() {
		// A null cursor leaves models empty, so the result is an empty list.
		Cursor productsImg = createProductsCursor();
		Vector<String> models = new Vector<String>();
		if(productsImg != null) {
			while(productsImg.moveToNext()) {
				models.add(productsImg.getString(ProductsQuery.SKU).trim());
			}	
			productsImg.close();
		}
		
		List<Resource> resourcesFound = new ArrayList<Resource>();
		//Problema de concurrencia ?
		List<Resource> resources = new ArrayList<Resource>(service.getResources());
		for(Resource resource : resources) {
			try {
				// The first four characters of custom3 are dropped; the rest is one SKU or a
				// '|'-separated list of SKUs.
				String modelSku = resource.getContent().getCustom3().substring(4).trim();
				if(modelSku.length() > 0 && modelSku.contains("|")) {
					// The bar is in a character class because a bare "|" is regex alternation.
					String[] cSku = modelSku.split("[|]");
					for(String sku : cSku) {
						//Buscar nuestro sku
						if(models.contains(sku.trim())) {
							// The category check comes after the SKU match, and the break ends the
							// SKU scan even when the category differs. A null category name throws
							// into the catch below and the resource is skipped.
							if (category == null || resource.getCategoryName().equals(category))
							    resourcesFound.add(resource);
							break;
						}
					}
				} else
				//Buscar nuestro sku
				if(modelSku.length() > 0 && models.contains(modelSku)) {
					if (category == null || resource.getCategoryName().equals(category))
					    resourcesFound.add(resource);
				}
			}catch(NullPointerException e){
				//No tenia la metadata
			}catch(IndexOutOfBoundsException e){
				//No tenia la metadata
			}
		}
		return resourcesFound;
	}

	@Override 
	public void deliverResult(List<Resource> data) {
		if (isReset()) {
			// The Loader has been reset; ignore the result and invalidate the data.
			// This can happen when the Loader is reset while an asynchronous query
			// is working in the background. That is, when the background thread
			// finishes its work and attempts to deliver the results to the client,
			// it will see here that the Loader has been reset and discard
			// any resources associated with the new data as necessary.
			releaseResources(data);
			return;
		}

		// Hold a reference to the old data so it doesn't get garbage collected.
		// We must protect it until the new data has been delivered.
		List<Resource> oldApps = loadedData;
		loadedData = data;

		if (isStarted()) {
			// If the Loader is in a started state, deliver the results to the
			// client. The superclass method does this for us.
			super.deliverResult(data);
		}

		// Invalidate the old data as we don't need it any more.
		if (oldApps != null && oldApps != data) {
			releaseResources(oldApps);
		}
	}  
	@Override 
	protected void onStartLoading() {
		if (loadedData != null) {
			// Deliver any previously loaded data immediately.
			deliverResult(loadedData);
		}

		// Register the observers that will notify the Loader when changes are 
		// made to the underlying data.
		if (observer == null) {
			observer = new Observer() {
				
				@Override
				public void update(Observable observable, Object data) {
					// onContentChanged forces a load while started; otherwise it only sets the
					// flag read below.
					onContentChanged();
				}
			};
			// Registered under DOCUMENT_AND_VIDEO; unregistering must use the same type.
			service.registerObserver(Type.DOCUMENT_AND_VIDEO, observer);
		}
		

		if (takeContentChanged() || loadedData == null) {	
			// If the data has changed since the last time it was loaded
			// or is not currently available, start a load.
			forceLoad();
		}
	}

	@Override 
	protected void onStopLoading() {
		// Attempt to cancel the current load task if possible.
		cancelLoad();
	}

	@Override public void onCanceled(List<Resource> data) {
		super.onCanceled(data);

		// At this point we can release the resources associated with 'data'
		// if needed.
		releaseResources(data);
	}

	@Override 
	protected void onReset() {
		// Ensure the loader is stopped.
		onStopLoading();

		// At this point we can release the resources associated with 'data'
		// if needed.
		if (loadedData != null) {
			releaseResources(loadedData);
			loadedData = null;
		}
		
		// Unregister the observers that were (potentially) registered
		// when the Loader was started.
		if (observer != null) {
			service.unregisterObserver(Type.DOCUMENT_AND_VIDEO, observer);
			// Cleared so a later start registers a new observer.
			observer = null;
		}
	}
	/*
	 * Helper function to take care of releasing resources associated with an
	 * actively loaded data set.
	 */
	private void releaseResources(List<Resource> data) {
	}
		
}
