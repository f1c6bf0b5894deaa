/*
 * Shows one catalog product from the launching intent's extras: title, description, sku, a price
 * split into whole and cents parts, and an image decoded from a local file path. When the
 * "bookresources" extra is true, it also reveals a grid of related resources, filled by a loader
 * filtered on catalog id and sku. Tapping a resource opens it in an external viewer and logs view
 * events. The opened resource is remembered so that the next onResume, after the viewer returns,
 * logs a close event and forgets it.
 */
package com.nordenia.stencil.lib.ui.dynamiccatalogs;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.inject.Inject;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.director.TTAHelper;
import com.nordenia.stencil.lib.core.resources.ResourcesService;
import com.nordenia.stencil.lib.core.resources.entity.Resource;
import com.nordenia.stencil.lib.ui.BaseFragmentActivity;
import com.nordenia.stencil.lib.ui.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.loaders.ResourcesLoader;
import com.nordenia.stencil.lib.ui.resource.Helper;
import com.nordenia.stencil.lib.ui.resource.ResourceItemAdapter;
import com.nordenia.stencil.lib.ui.resource.ResourceType;
import com.nordenia.stencil.lib.ui.util.MimeUtils;
import com.nordenia.stencil.lib.ui.util.NumberUtils;
import com.nordenia.stencil.lib.ui.util.bitmaps.util.ImageFetcherUsingThumbnailGenerator;
import com.nordenia.stencil.lib.ui.widget.TwoWayAdapterView;
import com.nordenia.stencil.lib.ui.widget.TwoWayGridView;

import java.io.File;
import java.util.List;

public class ProductDetailActivity extends BaseFragmentActivity  implements TwoWayAdapterView.OnItemClickListener{
	/**
	 * Keys under which the launching intent stores its extras.
	 */
	public final static String NAME = "name";
	public final static String CATALOG_ID = "catalogId";
	public final static String PATH = "path";
	public final static String PRICE = "price";
	public final static String DETAIL = "detail";
	public final static String SKU = "sku";
	public final static String HIDEPRICE = "hidePrice";
	public final static String CUSTOM1 = "custom1";
	private ImageView close;
	private TextView title;
	private TextView price;
	private TextView detail;
	private ImageView thumbnail;
	private TextView cents;
	private TextView sku;
	private TextView totalCents;
	private TwoWayGridView resourcesList;
	private ResourceItemAdapter catGridAdapter;
	private String skuArg;
	private String catalogId;
    private ImageFetcherUsingThumbnailGenerator imageFetcher;
    @Inject private ResourcesService resourceService;
	@Inject private TTAHelper ttaService;
	/**
	 * Gates the resource layout, the adapter, the image fetcher and the loader; catGridAdapter
	 * exists only when this is true, so the loader must only ever start under the same flag.
	 */
	private boolean hasResources;
	/**
	 * Set only after a viewer activity starts and cleared once onResume logs its close, so each
	 * successful open yields one close event.
	 */
	private Resource openedResource;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// isTablet comes from the base activity; tablets lock to landscape and phones to portrait.
		setRequestedOrientation(isTablet ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
				: ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.stencil__view_dynamiccatalog_item_detail);
		close = (ImageView) findViewById(R.id.stencil__dynamic_catalog_detail_close);
		title = (TextView) findViewById(R.id.stencil__dynamic_catalog_detail_title);
		thumbnail = (ImageView) findViewById(R.id.stencil__dynamic_catalog_detail_image);
		totalCents = (TextView) findViewById(R.id.stencil__dynamic_cart_total_cents);
		price = (TextView) findViewById(R.id.stencil__dynamic_catalog_detail_price);
		cents = (TextView) findViewById(R.id.stencil__dynamic_catalog_detail_price_cents);
		detail = (TextView) findViewById(R.id.stencil__dynamic_catalog_detail_desc);
		sku = (TextView) findViewById(R.id.stencil__dynamic_catalog_detail_sku);
		resourcesList = (TwoWayGridView) findViewById(R.id.stencil__dynamic_catalog_list_resources);
		
		// Launching intents must carry extras, since args is used without a check.
		Bundle args = getIntent().getExtras();
		final String titleArg = args.getString(NAME);
		final String pathArg = args.getString(PATH);
		final String priceArg = args.getString(PRICE);
		final String detailArg = args.getString(DETAIL);
		this.skuArg = args.getString(SKU);
		this.catalogId = args.getString(CATALOG_ID);
		// getBoolean defaults to false, so the price shows unless the caller explicitly hides it.
		final boolean hidePrice = args.getBoolean(HIDEPRICE);
		this.hasResources = args.getBoolean("bookresources", false);
		// The first element of the split goes to the price view and the second to the cents view,
		// so the result must have at least two elements.
		String[] numberParts = NumberUtils.getDecimalNumberParts(priceArg);
		String priceValue = numberParts[0];
		String centsValue = numberParts[1];		
		title.setText(titleArg);		
		detail.setText(detailArg);
		sku.setText(skuArg);
		// The total-cents view is shown or hidden together with the two price views.
		if (!hidePrice) {
			totalCents.setVisibility(View.VISIBLE);
		    price.setVisibility(View.VISIBLE);
		    cents.setVisibility(View.VISIBLE);
			price.setText(priceValue);
			cents.setText(centsValue);
		} else {
			totalCents.setVisibility(View.GONE);
		    price.setVisibility(View.GONE);
		    cents.setVisibility(View.GONE);
		}		
		// The path extra is required, since File rejects a null path; a missing file leaves the
		// thumbnail as the layout defines it.
		File imgFile = new File(pathArg);
	    if (imgFile.exists()) {
	        Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
	        thumbnail.setImageBitmap(myBitmap);
	    }
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		if (this.hasResources) {
			findViewById(R.id.stencil__dynamic_catalog_resources_layout).setVisibility(View.VISIBLE);
			imageFetcher = Helper.createImageFetcher(this, getSupportFragmentManager(), ResourceType.DOCUMENT_AND_VIDEO);
			catGridAdapter = new ResourceItemAdapter(this, imageFetcher);
			resourcesList.setAdapter(catGridAdapter);
			resourcesList.setOnItemClickListener(this);
		}		
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		if (hasResources) {
			// initLoader with id 0 reconnects to an existing loader on later starts instead of
			// re-querying; no args are passed because the query uses catalogId and skuArg fields
			// set in onCreate.
			getSupportLoaderManager().initLoader(0, null, resourcesLoader);
		}
	}	
	
	@Override
	protected void onResume() {
		super.onResume();
		// Also runs on the first resume, when nothing is open yet and the check skips logging.
		if (openedResource != null) {
			ttaService.sendLog("CloseContent", openedResource.getType().toString(), openedResource.getContent().getAssetName(), "", openedResource.getFilePath(), "");
			openedResource = null;
		}
	}
	
	private LoaderManager.LoaderCallbacks<List<Resource>> resourcesLoader = new LoaderManager.LoaderCallbacks<List<Resource>>() {
		@Override
		public Loader<List<Resource>> onCreateLoader(int id, Bundle args) {
			// Placeholders are bound in order, catalogId first and sku second, matching the array
			// below.
			String selection = "products.catalogId=? AND products.sku=?";
			ResourcesLoader cl = new ResourcesLoader(ProductDetailActivity.this, null, resourceService, selection, new String[] { catalogId, skuArg});
			// Limits how often reloaded results are delivered, to at most one every 100 ms.
			cl.setUpdateThrottle(100);
			return cl;
		}

		@Override
		public void onLoadFinished(Loader<List<Resource>> loader, List<Resource> data) {
			catGridAdapter.swap(data);
		}

		@Override
		public void onLoaderReset(Loader<List<Resource>> loader) {
			// Swapping null empties the grid so it holds no rows from a loader that no longer
			// exists.
			catGridAdapter.swap(null);
		}
	};
	
	@Override
	public void onItemClick(TwoWayAdapterView<?> parent, View v, int position, long id) {
		Resource item = (Resource) parent.getItemAtPosition(position);
		// Events are logged only when a viewer was found; a failed open logs nothing.
		if (openFile(item)) {
			ttaService.sendLog("ViewContent", item.getType().toString(), item.getContent().getAssetName(), "", item.getFilePath(), "");
			ttaService.sendLog("UseFeature", "Resource", item.getContent().getAssetName(), "action=" + "thumbnails" + ";", "", "");
		}
	}
	
	private boolean openFile(Resource item) {
		final String uri = item.getContent().getContentPath();
		File file = new File(uri);
		file.exists();
		Uri path = Uri.fromFile(file);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		
		// Zip archives get a fixed MIME type; every other path takes the type MimeUtils derives
		// from it.
		if (uri.endsWith(".zip")) {
			intent.setDataAndType(path, "application/x-html+zip");
		} else {
			intent.setDataAndType(path, MimeUtils.getType(uri));
		}		
		
		// FLAG_ACTIVITY_CLEAR_TOP reuses a running instance of the target activity, clearing
		// activities stacked above it.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		boolean result = true;
		try {
			startActivity(intent);
			// Assigned only after startActivity returns, so a throw leaves the earlier value and
			// onResume logs no close for this item.
			openedResource = item;
		} catch (ActivityNotFoundException e) {
			result = false;
            // The user gets an alert instead of a crash when no installed app handles the file's
            // type.
            DialogFragment dialog = MyAlertDialogFragment.newInstance(null, getResources(), getString(R.string.stencil__resource_cannot_open));
            showDialogOnTop(dialog);
		}
		return result;
	}
}
