/*
 * Shows the products of one catalog in a grid that filters as the user types. Below the grid sits
 * a strip of the current buyer's unsynchronised carts. Two loaders supply the data: id 0 for
 * products and id 1 for carts. Long-pressing a product records its grid position in the adapter
 * and starts a drag. MyDragListener reads that position on drop. It adds the product to the target
 * cart through the content resolver, or, when the cart icon is the target, keeps the item and
 * total in valuesCart and valuesTotal until newCartContentListener receives the new cart's id.
 * After each change the carts loader is restarted so the strip shows the new totals.
 */
package com.nordenia.stencil.lib.ui.dynamiccatalogs;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.util.Log;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.api.vo.ProfileVO;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.ui.BaseFragment;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.AssetQuery;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.CartsQuery;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.ProductsQuery;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.widget.CartsView;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.widget.ProductItemView;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;
import com.nordenia.stencil.lib.ui.util.NameUtils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.util.Locale;

public class DynamicCatalogFragment extends BaseFragment
		implements SearchView.OnQueryTextListener {

	/**
	 * Appended to a SKU to form the asset id of the product's large image; for example, SKU "A12"
	 * is looked up as asset "A12-01" in getPathImageProduct.
	 */
	private static final String SUFIX_IMAGE_LARGE = "-01";

	/**
	 * Argument key read in onViewCreated; its value limits the product query and is passed on to
	 * the detail screen.
	 */
	public static final String EXTRA_CATALOG_ID = "catalogId";

	private ProductsAdapter productsAdapter;

	private GridView productsGridView;

	private SearchView searchView;

	private LinearLayout cartsMainLinearLayout;

	private LinearLayout cartsLinearLayout;

	private ImageView cartIcon;

	/**
	 * Item row built on each drop; when the drop lands on the cart icon, these values wait here
	 * until newCartContentListener gets the id of the cart just created.
	 */
	private ContentValues valuesCart;

	/**
	 * New cart total computed on a drop, kept and used together with valuesCart in the same way.
	 */
	private ContentValues valuesTotal;
	
	/**
	 * Current search text, or null when the box is empty; the products loader reads it each time
	 * it builds its query.
	 */
	private String cursorFilter;
	
	/**
	 * Copied from the "bookresources" argument and passed unchanged to the product detail screen.
	 */
	private boolean hasResources;
	
	private boolean hidePriceCatalog;

	@Inject
	private Application application;
	
	@Inject
	private MobileLibraryManager mobileLibraryManager;
	
	private boolean hideCart;
	
	/**
	 * The catalog identifier we are supposed to be looking at
	 */
	private String catalogId;

	/**
	 * Loader id 0; onQueryTextChange restarts it, so each new query reflects cursorFilter as it
	 * stands at that moment.
	 */
	private LoaderManager.LoaderCallbacks<Cursor> productsLoaderCallback = new LoaderManager.LoaderCallbacks<Cursor>() {

		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {

			String where;
			String[] whereArgs;
			// With a filter, rows match when name or SKU contains the text anywhere; for example,
			// "tee" becomes "%tee%" for both columns, and the catalog id stays the first argument
			// so results stay inside this catalog.
			if (cursorFilter != null) {
				where = "products.catalogId=? and ("
						+ "products.name like ? OR "
						+ "products.sku like ?)";
				String pattern = "%" + cursorFilter + "%";
				whereArgs = new String[] { catalogId, pattern, pattern };
			} else {
				where = "products.catalogId=?";
				whereArgs = new String[] { catalogId };
			}

			StencilContentUri ur = new StencilContentUri(getActivity());

			return new CursorLoader(getActivity(),
					ur.getProductPriceUri(), ProductsQuery.PROJECTION,
					where, whereArgs, null);

		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
			// The adapter takes the new cursor; rebinding the grid follows from it.
			productsAdapter.swapCursor(data);

		}

		@Override
		public void onLoaderReset(Loader<Cursor> loader) {
			productsAdapter.swapCursor(null);
		}
	};
	
	/**
	 * Loader id 1; lists the carts of the current profile that are not yet synchronised.
	 */
	private LoaderManager.LoaderCallbacks<Cursor> cartsLoaderCallback = new LoaderManager.LoaderCallbacks<Cursor>() {
		
		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {

			// If the profile lookup throws, buyer stays empty and the query still runs with that
			// empty value.
			String buyer = "";
			try {
				ProfileVO profile = mobileLibraryManager.getProfileService().getCurrentProfile();
				buyer = profile.getSubscriberId();
			} catch (LeapException e) {
				e.printStackTrace();
			}
			String where = "buyer=? AND "
					+ "sincronized" +"=?";

			StencilContentUri ur = new StencilContentUri(getActivity());

			// 0 in the sincronized column selects carts that have not been synchronised.
			String notSyncronized = String.valueOf(0);
			return new CursorLoader(getActivity(),
					ur.getCartsUri(), CartsQuery.PROJECTION,
					where, new String[] { buyer,
									notSyncronized }, null);

		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

			// The strip is rebuilt from scratch on every load, so a restart after adding an item
			// replaces the old cart views instead of appending duplicates.
			cartsLinearLayout.removeAllViews();
			while (data.moveToNext()) {
				CartsView v = new CartsView(getActivity());
				final String cartId = data.getString(CartsQuery.CARTID);
				final String name = data.getString(CartsQuery.NAME);
				final String total = data.getString(CartsQuery.TOTAL);
				String buyerType = data.getString(CartsQuery.BUYERTYPE);
				v.set(name,
						total, hidePriceCatalog,
						buyerType);
				// These tags are the only link from a cart view to its data; MyDragListener reads
				// id, name and amount from them on drop.
				v.setTag(R.id.stencil__cart_id, cartId);
				v.setTag(R.id.stencil__cart_name, name);
				v.setTag(R.id.stencil__cart_amount, total);
				v.setTag(R.id.stencil__cart_buyer_type, buyerType);
				// Drag targets are attached only above API 10, matching the check on the grid's
				// long-click handler, and only when the cart is shown.
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1 && !hideCart) {
					v.setOnDragListener(new MyDragListener());
				}
				v.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						openCart(cartId,name,total);
					}
				});
				cartsLinearLayout.addView(v);
			}

		}

		@Override
		public void onLoaderReset(Loader<Cursor> loader) {

			cartsLinearLayout.removeAllViews();

		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.stencil__activity_dynamiccatalog_catalog , container, false);
	}

	/**
	 * Reads a string from the application's manifest meta-data. Returns null when context is null,
	 * the package is not found, there is no meta-data or the key is absent. The product click uses
	 * it to swap in another detail activity.
	 */
	public String loadActivityFromMetadata(Context context,String metadataKey) {
		String activity = null;
	    if ( context != null )
	    {
	        ApplicationInfo ai;
			try {
				ai = context.getPackageManager().getApplicationInfo(context.getPackageName(),PackageManager.GET_META_DATA);
			} catch (PackageManager.NameNotFoundException e) {
				return activity;
			}
	        if ( ai != null && ai.metaData != null )
	        {
	    
	            activity = ai.metaData.getString( metadataKey );
	        }
	    }
	    return activity;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// Boolean.valueOf gives true only for "true" in any letter case; any other text leaves the
		// cart shown.
		hideCart = Boolean.valueOf(application.getString(R.bool.HIDE_CART));
		
		// Tablets are locked to landscape and phones to portrait.
		boolean isTablet = getResources().getBoolean(R.bool.isTablet);
		if (isTablet) {
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
		Bundle args = getArguments();
		String title = getString(R.string.stencil__catalog_title);
		if (args != null) {
			catalogId = args.getString(EXTRA_CATALOG_ID);
			// An explicit title wins, with hyphens turned into spaces; otherwise the title is
			// derived from the catalog id.
			if (args.containsKey("title")) {
				title = args.getString("title").replace('-', ' ');
			} else {
				title = NameUtils.beautifyCatalogName(catalogId);
			}
			
			hasResources = args.getBoolean("bookresources", false);
			
		}
		
		ActionBarCustomizationUtil.makeActionBar(title, "", 0, null, "",
				R.drawable.back_big, new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						getActivity().finish();

					}
				}, getActivity());
		// The adapter starts with no cursor; the loader started in onActivityCreated fills it.
		productsAdapter = new ProductsAdapter(getActivity(), null, 0);

		productsGridView = (GridView) view.findViewById(R.id.stencil__dynamic_catalog_grid);
		productsGridView.setAdapter(productsAdapter);
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
			productsGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
	
				@TargetApi(Build.VERSION_CODES.HONEYCOMB)
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view,
						int pos, long id) {
	
					// The drop handler finds the product from this stored position, so it must be
					// set before the drag starts.
					productsAdapter.setClickedPos(pos);
	
					ClipData data = ClipData.newPlainText("", "");
					if (!hideCart) {
						MyDragShadowBuilder shadowBuilder = new MyDragShadowBuilder(
								view);
						// The dragged view is passed as local state so ACTION_DRAG_ENDED can make
						// it visible again.
						view.startDrag(data, // data to be dragged
								shadowBuilder, // drag shadow
								view, // local data about the drag and drop
										// operation
								0 // no needed flags
								);
					}
	
					view.setVisibility(View.VISIBLE);
					return true;
				}
			});
		} else {
			// On API 10 and below there is no drag; a long press only shows a dialog whose buttons
			// have no handlers.
			productsGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
	
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view,
						int pos, long id) {
					new AlertDialog.Builder(getActivity())
							.setMessage("Agregar a carrito").setCancelable(false)
							.setPositiveButton(R.string.stencil__ok, null)
							.setNegativeButton(R.string.stencil__cancel, null).show();
					return true;
				}
			});
		}
		cartIcon = (ImageView) view.findViewById(R.id.stencil__dynamic_catalog_addcart_icon);
		// With the cart hidden, the icon accepts no drops, but a tap still opens the create-cart
		// screen.
		if (!hideCart) {
			cartIcon.setOnDragListener(new MyDragListener());
		}
		cartIcon.setOnClickListener(new View.OnClickListener() {
	
			@Override
			public void onClick(View v) {
				openCreateCart(false);
	
			}
		});
		cartsMainLinearLayout = (LinearLayout) view.findViewById(R.id.stencil__dynamic_catalog_carts_main_layout);
		cartsLinearLayout = (LinearLayout) view.findViewById(R.id.stencil__dynamic_catalog_carts_layout);
		// The search view lives in the action bar's custom view set up by makeActionBar above, so
		// this lookup depends on that call having run first.
		ActionBar actionBar = getActivity().getActionBar();

		searchView = (SearchView) actionBar.getCustomView().findViewById(
				R.id.stencil__dynamic_catalog_search);
		searchView.setOnQueryTextListener(this);

		searchView.setVisibility(View.VISIBLE);
		// The title is hidden while the search field is open and restored on close; returning
		// false from onClose keeps SearchView's default close behaviour.
		searchView.setOnSearchClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getActivity().getActionBar().getCustomView()
				.findViewById(R.id.actionbar_title).setVisibility(View.GONE);
			}
		});

		searchView.setOnCloseListener(new SearchView.OnCloseListener() {

			@Override
			public boolean onClose() {
				getActivity().getActionBar().getCustomView()
				.findViewById(R.id.actionbar_title).setVisibility(View.VISIBLE);
				return false;
			}
		});

		// Get the SearchView's inner text field.
		int textViewId = searchView.getContext().getResources()
				.getIdentifier("android:id/search_src_text", null, null);
		TextView textView = (TextView) searchView.findViewById(textViewId);

		// Set text color.
		textView.setTextColor(Color.WHITE);
		// Parsed the same way as hideCart.
		hidePriceCatalog = Boolean.valueOf(application.getString(R.bool.HIDE_PRICE));
		if (hideCart) {
			cartsMainLinearLayout.setVisibility(LinearLayout.GONE);
		} else {
			cartsMainLinearLayout.setVisibility(LinearLayout.VISIBLE);
		}
	}
	
	@Override
	public boolean onQueryTextChange(String newText) {

		// An empty string clears the filter, so the loader falls back to the whole catalog.
		cursorFilter = !TextUtils.isEmpty(newText) ? newText : null;

		// Each keystroke discards the running query and starts a new one with the current filter.
		getLoaderManager().restartLoader(0, null, productsLoaderCallback);

		return true;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		// Filtering already happens on each change, so submit is left to SearchView's default
		// handling.
		return false;
	}

	/**
	 * Shows a cart's contents above this screen, hiding the action bar and adding a back-stack
	 * entry so Back returns here. The refresh listener lets the cart fragment reload the cart
	 * strip.
	 */
	private void openCart(String cartId,String name,String total) {
		CartFragment cartFragment = new CartFragment();
		cartFragment.setRefreshCartContentListener(refreshCartsListener);
		Bundle args = new Bundle();
		args.putString("cartId", cartId);
		args.putString("cartName", name);
		args.putString("total", total);
		args.putInt(CartFragment.EXTRA_TYPE_DYNAMICCATALOG, CartFragment.DYNAMIC_CATALOG);
		cartFragment.setArguments(args );
		getActivity().getActionBar().hide();
		FragmentManager fm = getActivity().getSupportFragmentManager();
		fm.beginTransaction()
				.setCustomAnimations(R.animator.slide_in_up, R.animator.slide_out_up)
				.add(R.id.content_frame, cartFragment).addToBackStack(null)
				.commit();
	}

	/**
	 * Hides the search view and immediately pops the top back-stack entry.
	 */
	private void closeFragment() {
		searchView.setVisibility(View.GONE);
		FragmentManager fm = getActivity().getSupportFragmentManager();
		fm.popBackStackImmediate();

	}

	/**
	 * newCartForItem is true only when a product was dropped on the cart icon; the new cart then
	 * receives that product through newCartContentListener. A tap passes no listener, so the cart
	 * is created empty.
	 */
	private void openCreateCart(boolean newCartForItem) {
		CreateCartFragment shopCartFragment = new CreateCartFragment();
		shopCartFragment.setRefreshCartContentListener(refreshCartsListener);
		if(newCartForItem) {
			shopCartFragment.seNewCartContentListener(newCartContentListener);
		}else {
			shopCartFragment.seNewCartContentListener(null);
		}
		Bundle args = new Bundle();
		args.putInt("type", 1);
		shopCartFragment.setArguments(args);
		getActivity().getActionBar().hide();
		FragmentManager fm = getActivity().getSupportFragmentManager();
		fm.beginTransaction()
				.add(R.id.content_frame, shopCartFragment).addToBackStack(null)
				.commit();
	}

    /**
     * Returns the content path of the asset whose id equals the argument. With several rows the
     * last one wins; with none, the result is an empty string. The query runs synchronously on the
     * calling thread, bindView included.
     */
    private String getPathImageProduct(String aSKU) {

		StencilContentUri ur = new StencilContentUri(getActivity());

		String where;
		where = "assetid"+"=?";

		Cursor cursor = this.getActivity()
				.getContentResolver().query(ur.getAssetUri(),
						AssetQuery.PROJECTION, where,
						new String[]{aSKU},
						null);
		String mPath="";
        while (cursor.moveToNext()) {
        	mPath=cursor.getString(AssetQuery.CONTENTPATH);
        }
        
        cursor.close();
        return mPath;
    }

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Both loaders start only here, after onViewCreated has built the adapter and layouts that
		// their callbacks write into.
		getLoaderManager().restartLoader(0, null, productsLoaderCallback);
		getLoaderManager().restartLoader(1, null, cartsLoaderCallback);

	}

	private class ProductsAdapter extends CursorAdapter {

		/**
		 * Position of the last long-pressed product, -1 until a long press happens.
		 */
		private int clickedPos = -1;

		public ProductsAdapter(Context context, Cursor c, int flags) {
			super(context, c, flags);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			ProductItemView v = (ProductItemView) view;
			final String name = cursor.getString(ProductsQuery.NAME);
			final String sku = cursor.getString(ProductsQuery.SKU);
			final String price = String.valueOf(cursor
					.getDouble(ProductsQuery.PRICE));
			String path = cursor.getString(ProductsQuery.CONTENTPATH);
			final String desc = cursor.getString(ProductsQuery.DESCRIPTION);
			String discriminator = cursor.getString(ProductsQuery.DESCRIMINATOR);
			final String custom1 = cursor.getString(ProductsQuery.CUSTOM1);
			
			// A row without a content path falls back to the SKU's large-image asset.
			if (path == null) {
				path = getPathImageProduct(sku+SUFIX_IMAGE_LARGE);
			}
			if(price == null) {
				v.set(sku,name,"0", path, hidePriceCatalog,discriminator,hideCart);
			} else {
				v.set(sku,name,price, path, hidePriceCatalog,discriminator,hideCart);
			}
			v.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent;
					// An activity class named in the manifest meta-data replaces the default
					// detail screen; its ComponentName takes the package from the application.
					String productDetailActivity = loadActivityFromMetadata(getActivity(), "com.nordenia.stencil.ProductDetailClass");
					if(productDetailActivity == null) {
						intent = new Intent(getActivity(), 
								ProductDetailActivity.class);
					}else {
						intent = new Intent();
						intent.setComponent(new ComponentName(application, productDetailActivity));
					}
					// The detail screen always gets the large-image asset path, not the row's own
					// content path.
					String pathImage = getPathImageProduct(sku+SUFIX_IMAGE_LARGE);
					Bundle args = new Bundle();
					args.putString("name", name);
					args.putString("sku", sku);
					args.putString("price", price);
					args.putString("path", pathImage);
					args.putString("detail", desc);
					args.putBoolean("hidePrice", hidePriceCatalog);
					args.putString("catalogId", catalogId);
					args.putBoolean("bookresources", hasResources);
					//custom property to do stuff
					args.putString("custom1", custom1);
					intent.putExtras(args);
					startActivity(intent);
				}
			});
			
			v.setOnLongClickListener(new View.OnLongClickListener() {
				
				@Override
				public boolean onLongClick(View v) {
					// Returning false reports the long press as not consumed by this view.
					return false;
				}
			});
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			return new ProductItemView(context);
		}

		public void setClickedPos(int pos) {
			clickedPos = pos;
		}

		public int getClickedPos() {
			return clickedPos;
		}

	}

	/**
	 * Attached both to the cart icon, an ImageView, and to each cart view; the drop branch tells
	 * the two apart by that type.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private class MyDragListener implements View.OnDragListener {

		// This is the method that the system calls when it dispatches a drag
		// event to the listener.
		@Override
		public boolean onDrag(View v, DragEvent event) {

			// Handles each of the expected events
			switch (event.getAction()) {

			case DragEvent.ACTION_DRAG_STARTED: {

				break;
			}
			case DragEvent.ACTION_DRAG_ENTERED: {
				// The target is highlighted while a drag hovers over it and cleared on exit.
				v.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.stencil__navbar_topbg));
				break;
			}
			case DragEvent.ACTION_DRAG_EXITED: {
				v.setBackgroundDrawable(null);
				break;
			}
			case DragEvent.ACTION_DROP: {

				String cartId = (String) v.getTag(R.id.stencil__cart_id);
				String cartName = (String) v.getTag(R.id.stencil__cart_name);
				String cartTotal = (String) v.getTag(R.id.stencil__cart_amount);

				// The dragged product is found through the position saved on long press; the
				// ClipData itself carries empty text.
				Cursor cursor = productsAdapter.getCursor();
				int clickedPos = productsAdapter.getClickedPos();
				cursor.moveToPosition(clickedPos);

				final String price = String.valueOf(cursor
						.getDouble(ProductsQuery.PRICE));
				final String name = cursor.getString(ProductsQuery.NAME);
				final String sku = cursor.getString(ProductsQuery.SKU);
				final String desc = cursor.getString(ProductsQuery.DESCRIPTION);
				final String catalog_id = cursor.getString(ProductsQuery.CATALOGID);
				final String catalog_page = cursor.getString(ProductsQuery.CATALOGPAGE);

				String path = cursor.getString(ProductsQuery.CONTENTPATH);

				final String discriminator = cursor
						.getString(ProductsQuery.DESCRIMINATOR);
				
				if (path == null) {
					path = "";
				}

				// A drop on the icon starts a new cart, so the total is the product price alone.
				// On an existing cart, the price is added to the tagged amount; for example,
				// "10.00" plus "2.5" gives "12.50".
				if (v instanceof ImageView) {

					if(price == null) {
						cartTotal = "0";
					} else {
						cartTotal = price;
					}
				} else {
					String cTotal = cartTotal;
					if(price == null) {
						cartTotal = sum(cTotal, "0");
					} else {
						cartTotal = sum(cTotal, price);
					}
				}

				valuesCart = new ContentValues();
				valuesCart.put("drawable_path", path);
				valuesCart.put("product_name", name);
				valuesCart.put("description", desc);
				valuesCart.put("catalog_id", catalog_id);
				valuesCart.put("catalog_page", catalog_page);
				valuesCart.put("sku", sku);
				valuesCart.put("unit_price", price);
				valuesCart.put("customs", "");
				valuesCart.put("buyerType", discriminator);
				// The unit of measure is always stored as "USD".
				valuesCart.put("uom", "USD");

				valuesTotal = new ContentValues();
				valuesTotal.put("total", cartTotal);

				// For the icon, the values stay in the fields until the create-cart fragment
				// reports the new cart's id.
				if(v instanceof ImageView) {

					openCreateCart(true);

				} else {

					StencilContentUri ur = new StencilContentUri(getActivity());

					final String[] PROJECTION = {
							"cart_items.quantity"
					};

					// Starts at 1 for a product not yet in the cart; an existing row raises it by
					// one, so a stored "2" becomes 3.
					int quantity = 1;

					Cursor cursorItems = getActivity()
							.getContentResolver().query(ur.getCartItemsUri(),
									PROJECTION,
									"cart_id=?" + " AND " + "sku=?",
									new String[]{cartId, sku},
									null);
					if(cursorItems.moveToNext()) {
						String aQuantity = cursorItems.getString(0);
						quantity = Integer.parseInt(aQuantity) + 1;
					}
					cursorItems.close();

					valuesCart.put("cart_id", cartId);
					valuesCart.put("quantity", String.valueOf(quantity));

					valuesTotal.put("cart_id", cartId);

					// A quantity above 1 means the row already exists, so it is updated by cart
					// and SKU; otherwise a new row is inserted.
					if(quantity > 1) {
						getActivity().getContentResolver().update(
								ur.getCartItemsUri(),valuesCart,
								"cart_id=?" + " AND " + "sku=?",
								new String[]{cartId,sku});
					} else {
						getActivity().getContentResolver().insert(
								ur.getCartItemsUri(),valuesCart);
					}
					// The cart's total is written in both branches.
					getActivity().getContentResolver().update(
							ur.getCartsUri(),valuesTotal,
							"cart_id=?",
							new String[]{cartId});
					
					// Reloads the strip so the cart shows its new total.
					getLoaderManager().restartLoader(1, null, cartsLoaderCallback);
					Toast.makeText(getActivity(), name + " added to " + cartName, Toast.LENGTH_SHORT).show();
				}

				break;
			}
			case DragEvent.ACTION_DRAG_ENDED: {

				// DRAG_ENDED clears the highlight and makes the dragged grid view visible again.
				v.setBackgroundColor(Color.TRANSPARENT);
				View view = (View) event.getLocalState();
				view.setVisibility(View.VISIBLE);
				break;

			}
			default:
				break;
			}
			// Returning true for every action, DRAG_STARTED included, keeps this view receiving
			// the later events of the same drag.
			return true;
		}

	}

	/**
	 * Draws the dragged view's drawing cache as the shadow at half opacity.
	 */
	private static class MyDragShadowBuilder extends View.DragShadowBuilder {

		public MyDragShadowBuilder(View v) {
			super(v);
			// The drawing cache is turned on here so onDrawShadow can take a bitmap of the view.
			v.setDrawingCacheEnabled(true);
		}

		@Override
		public void onDrawShadow(Canvas canvas) {

			View view = getView();
			if (view != null) {
				Bitmap b = view.getDrawingCache(true);
				Paint p = new Paint();
				// An alpha of 128 out of 255 draws the shadow half transparent.
				p.setAlpha(128);
				canvas.drawBitmap(b, 0, 0, p);
			} else {
				Log.e("MyDragShadowBuilder",
						"Asked to draw drag shadow but no view");
			}
		}
	}
	
	/**
	 * Both inputs are parsed with '.' as the decimal separator, a ',' being read as '.' too, but the result is formatted with
	 * two decimals in the current locale. For example, 12.75 becomes "12.75" or "12,75" depending
	 * on the locale. If a parse throws, values not yet parsed count as 0.
	 */
	private String sum(String aValue1,String aValue2) {
		DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.getDefault());
		otherSymbols.setDecimalSeparator('.');
		DecimalFormat df = new DecimalFormat("0.#", otherSymbols);
		double valueA = 0.0;
		double valueB = 0.0;
		try {
			valueA = df.parse( aValue1.replace(',', '.') ).doubleValue();
			valueB = df.parse( aValue2.replace(',', '.') ).doubleValue();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		// Formatting uses the configuration locale, which is separate from the default locale
		// whose symbols were used for parsing.
		Locale current = getResources().getConfiguration().locale;
		double sum = valueA+valueB;
		return String.format(current,
				"%.2f",
				sum);
	}
	
	 /**
	  * The create-cart fragment calls this with the new cart's id when it was opened by a drop on
	  * the cart icon.
	  */
	 public interface NewCartContentListener {
	    	public void newCart(String cartId);
	    }
	 
	/**
	 * Completes a drop on the cart icon. It adds the new cart id to the values MyDragListener
	 * stored, inserts the item with quantity 1, writes the total and reloads the strip. A drop
	 * must have run first so valuesCart and valuesTotal are set.
	 */
	NewCartContentListener newCartContentListener = new NewCartContentListener() {

		@Override
		public void newCart(String cartId) {
			StencilContentUri ur = new StencilContentUri(getActivity());
			valuesCart.put("cart_id", cartId);
			valuesCart.put("quantity", String.valueOf(1));

			valuesTotal.put("cart_id", cartId);
			getActivity().getContentResolver().insert(
					ur.getCartItemsUri(),valuesCart);
			getActivity().getContentResolver().update(
					ur.getCartsUri(),valuesTotal,
					"cart_id=?",
					new String[]{cartId});
			
			getLoaderManager().restartLoader(1, null, cartsLoaderCallback);
			
		}
	};
	
	 /**
	  * Lets cart fragments opened from here ask for the cart strip to be reloaded.
	  */
	 public interface RefreshCartContentListener {
	    	public void refreshCartList();
	    }
	
	 /**
	  * Restarts loader 1, which rebuilds the cart strip from the provider.
	  */
	 RefreshCartContentListener refreshCartsListener = new RefreshCartContentListener() {
			
			@Override
			public void refreshCartList() {
				getLoaderManager().restartLoader(1, null, cartsLoaderCallback);
				
			}
		};
		
	
}
