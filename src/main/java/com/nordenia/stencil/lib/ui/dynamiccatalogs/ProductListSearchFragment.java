/*
 * Overlay fragment that lets the user search one catalog's products and, when the catalog has
 * them, browse its attached resources by category. Product rows come from loader 0, a CursorLoader
 * on the product-price URI filtered by catalogId and, when there is query text, by a LIKE match on
 * name or sku; each text change stores the filter in cursorFilter and restarts that loader. When
 * hasResources is set, loader 3 builds one clickable label per category, and a label click sets
 * currentCategory and restarts loader 2, which fills the resource grid. The resources button flips
 * areResourcesShown, and updateList swaps which views are visible. Opening a resource launches a
 * viewer and logs the view, and onResume later logs the close, while tapping a product row pops
 * this fragment and asks the page listener to show that row's page.
 */
package com.nordenia.stencil.lib.ui.dynamiccatalogs;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.google.inject.Inject;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.director.TTAHelper;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.core.resources.ResourcesService;
import com.nordenia.stencil.lib.core.resources.entity.Resource;
import com.nordenia.stencil.lib.ui.BaseFragment;
import com.nordenia.stencil.lib.ui.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.ProductsQuery;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.loaders.ResourcesCategoriesLoader;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.loaders.ResourcesLoader;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.widget.ProductListItemSearchView;
import com.nordenia.stencil.lib.ui.gallery3d.Gallery;
import com.nordenia.stencil.lib.ui.resource.Helper;
import com.nordenia.stencil.lib.ui.resource.ResourceItemAdapter;
import com.nordenia.stencil.lib.ui.resource.ResourceType;
import com.nordenia.stencil.lib.ui.util.MimeUtils;
import com.nordenia.stencil.lib.ui.util.bitmaps.util.ImageFetcherUsingThumbnailGenerator;
import com.nordenia.stencil.lib.ui.widget.TwoWayAdapterView;
import com.nordenia.stencil.lib.ui.widget.TwoWayGridView;

import java.io.File;
import java.util.List;

@SuppressWarnings("deprecation")
public class ProductListSearchFragment extends BaseFragment implements SearchView.OnQueryTextListener,
		View.OnClickListener, TwoWayAdapterView.OnItemClickListener, View.OnFocusChangeListener {
	
	/**
	 * Keys of the arguments bundle; onViewCreated reads the catalog id, the two content flags and
	 * the page, and catalogId goes into the query of each loader below.
	 */
	public static final String EXTRA_CATALOG_ID = "catalogId";
	public static final String EXTRA_CONTAINS_RESOURCES = "hasResources";
	public static final String EXTRA_CONTAINS_PRODUCTS = "bookProducts";
	public static final String EXTRA_CATALOG_PAGE = "catalogPage";
	public static final String EXTRA_CATALOG_TITLE = "catalogTitle";


	private ProductsSearchAdapter productsSearchAdapter;
	private ListView productsListSearchView;
	private TwoWayGridView resourcesList;
	private ImageButton resourcesImageButton;
	private String catalogId;
	private int catalogPage;
	private boolean hasResources;
	private boolean bookProducts;
	/**
	 * True while the resource grid and category strip replace the product list; the button flips
	 * it, and typing in or focusing the search box resets it to false.
	 */
	private boolean areResourcesShown;
	private ImageFetcherUsingThumbnailGenerator mImageFetcher;
	private ResourceItemAdapter catGridAdapter;
	/**
	 * Null means no text filter; onQueryTextChange maps empty text to null.
	 */
	private String cursorFilter;
	@Inject
	private TTAHelper ttaService;
	@Inject
	private ResourcesService resourceService;
	private LinearLayout categoriesLayout;
	private SearchView searchView;
	private Gallery.LoadCatalogPageListener loadCatalogPageListener;
	/**
	 * Name of the selected category label; it is passed to ResourcesLoader and compared in
	 * CategoryTextView.onDraw to choose each label's color.
	 */
	private String currentCategory;
	/**
	 * Set only after a viewer activity has started; onResume logs its close and clears it so the
	 * close is logged once per opening.
	 */
	private Resource openedResource;
	
	/**
	 * Loader id 2, restarted on each category click so that a new ResourcesLoader is built with
	 * the current currentCategory.
	 */
	private LoaderManager.LoaderCallbacks<List<Resource>> resourcesLoader = new LoaderManager.LoaderCallbacks<List<Resource>>() {

		@Override
		public Loader<List<Resource>> onCreateLoader(int id, Bundle args) {
	    AsyncTaskLoader<List<Resource>> loader = new ResourcesLoader(getActivity(), currentCategory, resourceService, catalogId, catalogPage);
	    // Throttling makes the loader deliver at most one result per 100 ms when its content
	    // changes repeatedly.
	    loader.setUpdateThrottle(100L);
			return  loader;

		}

		@Override
		public void onLoadFinished(Loader<List<Resource>> loader,List<Resource> data) {
			catGridAdapter.swap(data);
			
		}

		@Override
		public void onLoaderReset(Loader<List<Resource>> loader) {
			catGridAdapter.swap(null);

		}
		
		
		
	};
	
	/**
	 * Loader id 0. The selection is fixed when the loader is created, so a new filter only takes
	 * effect through restartLoader, not initLoader, which keeps an existing loader.
	 */
	private LoaderManager.LoaderCallbacks<Cursor> productsSearchLoaderCallback = new LoaderManager.LoaderCallbacks<Cursor>() {
		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {
			if (cursorFilter != null) {
				// Example: with filter "abc" the arguments are catalogId, "%abc%", "%abc%", which
				// match every product of this catalog whose name or sku contains abc.
				String selection = "products.catalogId=? and (products.name like ? OR products.sku like ?)";
				String pattern = "%" + cursorFilter + "%";

				StencilContentUri contentUri = new StencilContentUri(getActivity());
				return new CursorLoader(getActivity(), contentUri.getProductPriceUri(),ProductsQuery.PROJECTION,
						selection, new String[] { catalogId, pattern, pattern }, null);
			}

			String selection = "products.catalogId=?";
			StencilContentUri contentUri = new StencilContentUri(getActivity());
			return new CursorLoader(getActivity(), contentUri.getProductPriceUri(),ProductsQuery.PROJECTION,
					selection, new String[] { catalogId }, null);

		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
			// swapCursor does not close the previous cursor; cursors delivered by the loader stay
			// owned by it.
			productsSearchAdapter.swapCursor(data);

		}

		@Override
		public void onLoaderReset(Loader<Cursor> loader) {
			productsSearchAdapter.swapCursor(null);
		}

	};
	
    /**
     * Loader id 3, started from onStart only when hasResources is true.
     */
    private LoaderManager.LoaderCallbacks<List<String>> categoriesLoader = new LoaderManager.LoaderCallbacks<List<String>>() {

			@Override
			public Loader<List<String>> onCreateLoader(int id, Bundle args) {
		    AsyncTaskLoader<List<String>> loader = new ResourcesCategoriesLoader(getActivity(), resourceService, catalogId, catalogPage);
		    loader.setUpdateThrottle(100L);
		    return loader;

			}

			@Override
			public void onLoadFinished(Loader<List<String>> loader,final List<String> categories) {
				// The strip is cleared first so that a reload does not append a second set of
				// labels.
				categoriesLayout.removeAllViews();
				for (final String category : categories) {
					
					// Each label's listener captures its own category string.
					CategoryTextView textView = new CategoryTextView(getActivity());
					textView.setText(category); 
					textView.setPadding(10, 10, 40, 10);
					textView.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// After currentCategory is set, loader 2 is restarted for that
							// category and every label is invalidated so that onDraw recolors the
							// selection.
							currentCategory = category;
							getLoaderManager().restartLoader(2, null, resourcesLoader);
							parseLayoutEntity(categoriesLayout);
							
						}

						
					});
					
					categoriesLayout.addView(textView);
				}
				if (categoriesLayout.getChildCount()>0){
					// Clicking the first label selects the first category and starts its resource
					// load.
					categoriesLayout.getChildAt(0).performClick();
				}else{
					// With no categories the resources toggle is hidden.
					resourcesImageButton.setVisibility(View.GONE);
				}
				
				
			}



			@Override
			public void onLoaderReset(Loader<List<String>> loader) {
				
			}

			// Redraws every category label so the selected one is highlighted
			public void parseLayoutEntity(final Object layoutEntity) {
				// Recurses only into LinearLayout children; other views that are not
				// CategoryTextView are left alone.
				if (layoutEntity instanceof LinearLayout) {
					int childCount = ((LinearLayout) layoutEntity).getChildCount();
					for (int i = 0; i < childCount; i++) {
						View view = ((LinearLayout) layoutEntity).getChildAt(i);
						if (view instanceof CategoryTextView) {
							view.postInvalidate();
						} else {
							parseLayoutEntity(view);
						}
					}
				}
			}
    	
    };

	private void hideKeyboard() {
	    // The keyboard is dismissed through the search view's window token.
	    InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
	    imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
	}
	
	@Override
	public void onItemClick(TwoWayAdapterView<?> parent, View v, int position,
			long id) {
		// Grid clicks log the view and feature use only when openFile reports that a viewer was
		// started.
		Resource item = ((Resource) parent.getItemAtPosition(position));
		if (openFile(item)) {
			ttaService.sendLog("ViewContent",
					item.getType().toString(), item.getContent().getAssetName(),
					"", item.getFilePath(), "");
			ttaService.sendLog("UseFeature",
					"Resource",
					item.getContent().getAssetName(),
					"action=thumbnails;",
					"", "");
		}		
	}

	
	private boolean openFile(Resource item) {
		
		boolean result = true;
		String uri = item.getContent().getContentPath();
		File file = new File(uri);
		file.exists();

		Uri path = Uri.fromFile(file);
		Intent intent = new Intent(Intent.ACTION_VIEW);
	    if (uri.endsWith(".zip")) { // Force the HTML package type for zip files
            intent.setDataAndType(path, "application/x-html+zip");
        } else {
            // Otherwise the MIME type is derived from the path by MimeUtils.getType.
            intent.setDataAndType(path, MimeUtils.getType(uri));
        }
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		try {
			startActivity(intent);
			// startActivity returns once the viewer is launched, so the close is logged when
			// this fragment resumes after the viewer.
			openedResource = item;
		} catch (ActivityNotFoundException e) {
			// When no activity can handle the intent, openedResource stays unchanged, so no close
			// is logged, and an alert dialog is shown instead.
			result = false;
			DialogFragment dialog = MyAlertDialogFragment.newInstance(this,
					getResources(),
					getString(R.string.stencil__resource_cannot_open));
			showDialogOnTop(dialog);
		}
		return result;
	}

	public interface TabProductSearchCatalogListener {
		public void loadProductSearchCatalog();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.stencil__activity_dynamiccatalog_list_search, container, false);
	}


	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		final Activity activity = getActivity();
		
		// Forces the host activity into landscape while this fragment is shown.
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		Bundle arguments = getArguments();
		// Without arguments the fields keep their defaults: a null catalogId, both flags false and
		// page 0.
		if (arguments != null) {
			catalogId = arguments.getString(EXTRA_CATALOG_ID);
			hasResources = arguments.getBoolean(EXTRA_CONTAINS_RESOURCES);
			bookProducts = arguments.getBoolean(EXTRA_CONTAINS_PRODUCTS);
			catalogPage = arguments.getInt(EXTRA_CATALOG_PAGE);
		}
		// The adapter starts with no cursor; loader 0 supplies one.
		productsSearchAdapter = new ProductsSearchAdapter(activity, null, 0);
		productsListSearchView = (ListView) view.findViewById(R.id.stencil__dynamic_catalog_list_search);
		productsListSearchView.setAdapter(productsSearchAdapter);
		productsListSearchView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				
			}
		});

		searchView = (SearchView) view.findViewById(R.id.stencil__dynamic_catalog_search);
		searchView.setOnQueryTextListener(this);
		// The search box is shown only when the catalog has products.
		searchView.setVisibility(bookProducts ? View.VISIBLE : View.GONE);

		searchView.setOnQueryTextFocusChangeListener(this);
	    // Looks up the platform's internal id of the SearchView text field so that its text can be
	    // drawn white.
	    int searchSrcTextId = searchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
	    TextView searchSrcTextView = (TextView) searchView.findViewById(searchSrcTextId);
	    searchSrcTextView.setTextColor(Color.WHITE);
		
		// Taps on the background layout reach onClick, which closes the fragment.
		LinearLayout clickLinearLayout = (LinearLayout) view.findViewById(R.id.stencil__dynamiccatalog_layout);
		clickLinearLayout.setOnClickListener(this);
		
		resourcesImageButton = (ImageButton) view
				.findViewById(R.id.stencil__dynamic_catalog_resources_imagebutton);
		resourcesImageButton.setOnClickListener(this);
		resourcesImageButton.setVisibility(hasResources ? View.VISIBLE : View.GONE);
		resourcesList = (TwoWayGridView) view
				.findViewById(R.id.stencil__dynamic_catalog_list_resources);
		categoriesLayout = (LinearLayout) view.findViewById(R.id.stencil__dynamic_catalog_resources_categories);
		// The image fetcher and grid adapter exist only when hasResources is true, and the
		// resource loader callbacks rely on catGridAdapter.
		if(hasResources){
			mImageFetcher = Helper.createImageFetcher(activity, getActivity().getSupportFragmentManager(), ResourceType.DOCUMENT_AND_VIDEO);
			catGridAdapter = new ResourceItemAdapter(activity, mImageFetcher);
			resourcesList.setAdapter(catGridAdapter);
			resourcesList.setOnItemClickListener(this);
			DisplayMetrics metrics = getResources().getDisplayMetrics();
			int densityDpi = metrics.densityDpi;			
			// Converts 200 dp to pixels by multiplying before dividing: 320 dpi gives 200*320/160
			// = 400 px and 240 dpi gives 300 px.
			int px = 200 * densityDpi/160;
			resourcesList.setRowHeight(px);
		}
	}

	@Override
	public void onClick(View v) {
		// The toggle works only for catalogs with resources.
		if (v == resourcesImageButton && hasResources) {
			areResourcesShown = !areResourcesShown;
			updateList();
		}
		if (v.getId() == R.id.stencil__dynamiccatalog_layout) {
			closeFragment();
		}
	}

	private void updateList() {
		if (areResourcesShown) {
			resourcesImageButton.setImageResource(R.drawable.catalogs_resources_icon_on_big);
			// When resources are shown the search box is collapsed to its icon and set to wrap
			// content so that it sits beside the category strip.
			searchView.setIconified(true);
			productsListSearchView.setVisibility(View.GONE);
			resourcesList.setVisibility(View.VISIBLE);
			categoriesLayout.setVisibility(View.VISIBLE);
			searchView.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
		} else {
			resourcesImageButton.setImageResource(R.drawable.catalogs_resources_icon_off_big);
			productsListSearchView.setVisibility(View.VISIBLE);
			resourcesList.setVisibility(View.GONE);
			categoriesLayout.setVisibility(View.GONE);
		}
	}
	
	public void setCatalogPageListener(Gallery.LoadCatalogPageListener listener) {
		loadCatalogPageListener = listener;
	}
	
	private void closeFragment() {
		final FragmentManager fm = getActivity().getSupportFragmentManager();
		// Pops the top back stack entry synchronously, which removes this fragment.
		fm.popBackStackImmediate();
	}
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
       super.onActivityCreated(savedInstanceState);
       // Creates loader 0 once; onStart restarts it each time the fragment starts.
       getLoaderManager().initLoader(0, null, productsSearchLoaderCallback);
       
	}
    
    @Override
    public void onStart(){
        super.onStart();
        // Restarts loader id 0, the only loader that feeds the product adapter, with the current filter.
        if (productsSearchLoaderCallback != null) {
            getLoaderManager().restartLoader(0, null, productsSearchLoaderCallback);
        }
        if(hasResources){
            getLoaderManager().restartLoader(3, null, categoriesLoader);
        }
    }

	/**
	 * Runs again when the user returns from the viewer activity, which is where the pending close
	 * is logged.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (openedResource != null) {
			ttaService.sendLog("CloseContent",
					openedResource.getType().toString(), openedResource.getContent().getAssetName(),
					"", openedResource.getFilePath(), "");
			openedResource = null;
		}
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		// Submitting only hides the keyboard, because filtering already happens on each text
		// change.
		hideKeyboard();
		return true;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		// Typing switches back from resources to the product list.
		if(areResourcesShown) {
			areResourcesShown = false;
			updateList();
		}
		// Example: "" becomes null and lists every product of the catalog, while "ab" lists those
		// whose name or sku contains ab.
		cursorFilter = TextUtils.isEmpty(newText) ? null : newText;
		getLoaderManager().restartLoader(0, null, productsSearchLoaderCallback);
		return true;
	}

	/**
	 * Inner class so that it can read currentCategory from the enclosing fragment.
	 */
	class CategoryTextView extends TextView{

		public CategoryTextView(Context context) {
			super(context);
			setTextAppearance(context,R.style.Stencil_AssociatedResourceCategory_TextView);
			
		}
		@Override
		protected void onDraw(Canvas canvas) {
			// The color is chosen during drawing, so postInvalidate is enough to move the
			// highlight to the label whose text equals currentCategory.
			if(currentCategory.equals(getText().toString()))
				setTextColor(getResources().getColor(R.color.stencil__blue));
			else
				setTextColor(getResources().getColor(R.color.stencil__grey));
			super.onDraw(canvas);
		}

	}
	
	/**
	 * Binds cursor rows from loader 0 to ProductListItemSearchView rows.
	 */
	private class ProductsSearchAdapter extends CursorAdapter {

		public ProductsSearchAdapter(Context context, Cursor c, int flags) {
			super(context, c, flags);
		}

		@Override
		public void bindView(View view, Context arg1, Cursor cursor) {
			ProductListItemSearchView v = (ProductListItemSearchView)view;
			// Column indexes must follow the order of ProductsQuery.PROJECTION.
			final String sku = cursor.getString(ProductsQuery.SKU);
			final String name = cursor.getString(ProductsQuery.NAME);
			// The page is kept as a string for display and parsed back to an int when the row is
			// clicked.
			final String page = String.valueOf(cursor.getInt(ProductsQuery.CATALOGPAGE));
			v.set(sku, name, page);
			v.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Clicking does nothing until a listener has been set through
					// setCatalogPageListener.
					if (loadCatalogPageListener != null) {
						// The keyboard is hidden and the search fragment popped, then the listener
						// is asked to show the chosen page.
						hideKeyboard();
						closeFragment();
						loadCatalogPageListener.loadPageCatalog(Integer.parseInt(page));
					}
				}
			});
			v.setOnLongClickListener(new View.OnLongClickListener() {
				
				@Override
				public boolean onLongClick(View v) {
					// Returning false leaves the long press unconsumed.
					return false;
				}
			});
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup arg2) {
			// newView only creates an empty row; bindView fills it, including rows that are
			// reused.
			return new ProductListItemSearchView(context);
		}

	}


	@Override
	public void onFocusChange(View v, boolean hasFocus) {

		// On gaining focus the search box fills the width, and if the focus is on searchView while
		// resources are shown, the product list is restored; on losing focus it shrinks back to
		// wrap content.
		if (hasFocus) {
			if (areResourcesShown && v == searchView) {
				areResourcesShown = false;
				updateList();
			}
			searchView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
		} else {
			searchView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
		}

	}




}
