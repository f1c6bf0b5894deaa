package com.nordenia.stencil.lib.ui.dynamiccatalogs.loaders;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.AsyncTaskLoader;

import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.core.resources.ResourcesService;
import com.nordenia.stencil.lib.core.resources.entity.Resource;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.ProductsQuery;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * 
 * Loads a simple array with {@link String}s. Simplemente carga los nombres de las
 * categorías cargadas. Hay que tomar en cuenta que los recursos deben de estar sincronizados. 
 * 
 *
 */
public class ResourcesCategoriesLoader extends AsyncTaskLoader<List<String>> {

	/**
	 * Last delivered list, redelivered on restart and cleared on reset.
	 */
	private List<String> loadedData;

	private final String selection;
	private final String[] selectionArgs;
	private final ResourcesService service;
	
	public ResourcesCategoriesLoader(Context context, ResourcesService service,
	           						 String catalogId, int catalogPage) {
		// A page is paired with its facing page: even pages add the next one, odd pages the
		// previous. Page 4 queries "4" and "5"; page 7 queries "7" and "6".
		this(context, service, "products.catalogId=? AND (products.catalogPage=? OR products.catalogPage=?)", 
				new String[] {catalogId, String.valueOf(catalogPage), catalogPage % 2 == 0? String.valueOf(catalogPage+1) : String.valueOf(catalogPage-1)});
	}
	
	public ResourcesCategoriesLoader(Context context, ResourcesService service,
								     String selection, String[] selectionArgs) {
		super(context);
		this.service = service;
		this.selectionArgs = selectionArgs;
		this.selection = selection;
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
	public List<String> loadInBackground() {
		// A null cursor leaves models empty, so no resource matches and the result is an empty
		// list.
		Cursor productsImg = createProductsCursor();
		Vector<String> models = new Vector<String>();
		if(productsImg != null) {
			while(productsImg.moveToNext()) {
				// SKUs are trimmed so they compare equal to the trimmed SKUs taken from resources.
				models.add(productsImg.getString(ProductsQuery.SKU).trim());
			}	
			productsImg.close();
		}
		
		List<String> resourcesFound = new ArrayList<String>();
		//Problema de concurrencia ?
		List<Resource> resources = new ArrayList<Resource>(service.getResources());
		for(Resource resource : resources) {
			try {
				// The first four characters of custom3 are dropped; the rest is one SKU or a
				// '|'-separated list, each entry trimmed before matching.
				String modelSku = resource.getContent().getCustom3().substring(4).trim();
				if(modelSku.length() > 0 && modelSku.contains("|")) {
					// The bar is in a character class because a bare "|" is regex alternation and
					// would not split on the bar.
					String[] cSku = modelSku.split("[|]");
					for(String sku : cSku) {
						//Buscar nuestro sku
						if(models.contains(sku.trim())) {
							addResource(resourcesFound, resource);
							// One matching SKU is enough; the rest of the list is not checked.
							break;
						}
					}
				} else
				//Buscar nuestro sku
				if(modelSku.length() > 0 && models.contains(modelSku)) {
					addResource(resourcesFound, resource);
				}
			}catch(NullPointerException e){
				//No tenia la metadata
			}catch(IndexOutOfBoundsException e){
				//No tenia la metadata
			}
		}
		return resourcesFound;
	}
	
	private void addResource(List<String> resourcesFound, Resource resource) {
		// Category names are kept unique, in the order they are first matched.
		if(!resourcesFound.contains(resource.getCategoryName())) {
			resourcesFound.add(resource.getCategoryName());
		}
	}

	@Override 
	public void deliverResult(List<String> data) {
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
		List<String> oldApps = loadedData;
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

		// This loader registers no observer, so a reload starts only on a flagged content change
		// or when no data is held yet.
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

	@Override public void onCanceled(List<String> data) {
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
	}
	/*
	 * Helper function to take care of releasing resources associated with an
	 * actively loaded data set.
	 */
	private void releaseResources(List<String> data) {
	}
		
}
