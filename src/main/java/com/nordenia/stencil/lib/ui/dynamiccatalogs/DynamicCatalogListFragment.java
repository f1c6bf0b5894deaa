/*
 * Lists the products of one catalog page and its partner page, and shows the current user's
 * unsynchronized carts as a row of views that products can be dragged onto. Loader 0 feeds the
 * product adapter and loader 1 rebuilds the cart views. Loader 1 is restarted after every cart
 * write so names and totals stay current. A long click stores the row position in the adapter, and
 * the drop handler reads the product from that position. A drop on the cart icon fills valuesCart
 * and valuesTotal and opens CreateCartFragment, whose newCart callback later writes those pending
 * values to the created cart.
 */
package com.nordenia.stencil.lib.ui.dynamiccatalogs;

import android.annotation.TargetApi;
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
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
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
import com.nordenia.stencil.lib.ui.dynamiccatalogs.widget.ProductListItemView;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.util.Locale;

/**
 * A fragment listing the products of a catalog page, which can be dragged
 * into the user's carts.
 */
public class DynamicCatalogListFragment extends BaseFragment {
	public static final String EXTRA_CATALOG_ID = "catalogId";
	public static final String EXTRA_CATALOG_PAGE = "catalogPage";
	/**
	 * Appended to a sku to find the asset row of the product's large image, so sku "A100" is
	 * looked up as "A100-01".
	 */
	private static final String SUFIX_IMAGE_LARGE = "-01";
	private String catalogId;
	private int catalogPage;
	private ListView productsListView;
	private ProductsAdapter productsAdapter;
	private ImageView cartIcon;
	private LinearLayout cartsLinearLayout;
	private ImageView closeImage;
	/**
	 * Row for cart_items built on each drop; newCartListContentListener reuses it after the
	 * create-cart screen, so it must have been filled by a drop first.
	 */
	private ContentValues valuesCart;
	/**
	 * New cart total built on each drop, later written to the carts row whose cart_id is added to
	 * it.
	 */
	private ContentValues valuesTotal;
	private boolean hidePriceCatalog;
	@Inject
	private MobileLibraryManager mobileLibraryManager;
	@Inject
	private Application application;

	private LoaderManager.LoaderCallbacks<Cursor> productsLoaderCallback = new LoaderManager.LoaderCallbacks<Cursor>() {
		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {
			StencilContentUri content = new StencilContentUri(getActivity());
			int newCatalogPage;
			// Pairs each page with its partner so the list shows both: an even page 4 also loads
			// page 5, and an odd page 7 also loads page 6.
			if (catalogPage % 2 == 0) {
				newCatalogPage = catalogPage + 1;
			} else {
				newCatalogPage = catalogPage - 1;
			}
			String selection = "products.catalogId=? AND ("
					+ "products.catalogPage=? OR "
					+ "products.catalogPage=?)";
			return new CursorLoader(getActivity(),
					content.getProductPriceUri(), ProductsQuery.PROJECTION,
					selection, new String[] {catalogId,
							String.valueOf(catalogPage),
							String.valueOf(newCatalogPage) }, null);

		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
			productsAdapter.swapCursor(data);
		}

		@Override
		public void onLoaderReset(Loader<Cursor> loader) {
			productsAdapter.swapCursor(null);
		}
	};

	private LoaderManager.LoaderCallbacks<Cursor> cartsLoaderCallback = new LoaderManager.LoaderCallbacks<Cursor>() {
		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {
			// Stays empty when the profile lookup throws, so the query then matches only carts
			// whose buyer is the empty string.
			String owner = "";
			try {
				ProfileVO profile = mobileLibraryManager.getProfileService()
						.getCurrentProfile();
				owner = profile.getSubscriberId();
			} catch (LeapException e) {
				e.printStackTrace();
			}
			// Selects carts of this buyer with type_order "0" and sincronized "0", the values
			// bound in the arguments below.
			String selection = "buyer"
					+ "=? AND "
					+ "type_order"
					+ " =? AND "
					+ "sincronized"
					+ "=?";
			String notSyncronized = String.valueOf(0);
			StencilContentUri content = new StencilContentUri(getActivity());
			return new CursorLoader(getActivity(), content.getCartsUri(),
					CartsQuery.PROJECTION, selection, new String[] { owner,
							"0", notSyncronized }, null);

		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
			// Cleared first so a restarted loader replaces the cart views instead of appending
			// duplicates.
			cartsLinearLayout.removeAllViews();
			while (data.moveToNext()) {
				final CartsView v = new CartsView(getActivity());
				final String cartId = data.getString(CartsQuery.CARTID);
				final String name = data.getString(CartsQuery.NAME);
				final String total = data.getString(CartsQuery.TOTAL);
				final String buyerType = data
						.getString(CartsQuery.BUYERTYPE);
				v.set(name, total, hidePriceCatalog,buyerType);
				// These tags are the only cart data MyDragListener reads on a drop, so each must
				// match the columns shown here.
				v.setTag(R.id.stencil__cart_id, cartId);
				v.setTag(R.id.stencil__cart_name, name);
				v.setTag(R.id.stencil__cart_amount, total);
				v.setTag(R.id.stencil__cart_buyer_type,buyerType);
				// View.setOnDragListener exists only from API 11, the same check used for starting
				// drags.
				if (Build.VERSION.SDK_INT > 10) {
					v.setOnDragListener(new MyDragListener());
				}
				v.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						openCart(cartId, name, total);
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

	private String sum(String valueA, String valueB) {
		DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(
				Locale.getDefault());
		// The decimal separator is forced to '.' and a ',' is read as '.', so "12,5" parses as 12.5
		// in every default locale. If the first parse throws, both values stay 0. If only the second
		// throws, the first value is kept. The result always has two decimals, so "10.5" plus
		// "2.0" gives 12.50.
		otherSymbols.setDecimalSeparator('.');
		DecimalFormat df = new DecimalFormat("0.#", otherSymbols);
		double valueAd = 0;
		double valueBd = 0;
		try {
			valueAd = df.parse(valueA.replace(',', '.')).doubleValue();
			valueBd = df.parse(valueB.replace(',', '.')).doubleValue();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		// String.format uses the default locale, so the result may carry a comma separator; that
		// string is stored as the cart total and parses again on the next call because commas are
		// replaced.
		return String.format("%.2f", valueAd + valueBd);
	}

	/**
	 * Queries asset rows whose assetid equals the given key and keeps the path of the last row
	 * read; returns "" when no row matches.
	 */
	private String getPathImageProduct(String sku) {
		StencilContentUri content = new StencilContentUri(getActivity());
		String selection = "assetid" + "=?";
		Cursor cursor = getActivity()
				.getContentResolver()
				.query(content.getAssetUri(), AssetQuery.PROJECTION, selection,
						new String[] { sku }, null);
		String path = "";
		while (cursor.moveToNext()) {
			path = cursor.getString(AssetQuery.CONTENTPATH);
		}
		cursor.close();
		return path;
	}

	private class ProductsAdapter extends CursorAdapter {
		/**
		 * Position of the last long-clicked row, -1 until one happens; the drop handler moves the
		 * product cursor to it.
		 */
		private int clickedPos = -1;

		public ProductsAdapter(Context context, Cursor c, int flags) {
			super(context, c, flags);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			ProductListItemView v = (ProductListItemView) view;
			// Column indexes follow ProductsQuery.PROJECTION.
			final String name = cursor.getString(ProductsQuery.NAME);
			final String sku = cursor.getString(ProductsQuery.SKU);
			// Formats the double price with String.valueOf, so 12.5 becomes "12.5"; this string
			// goes to the detail screen and the cart.
			final String price = String.valueOf(cursor
					.getDouble(ProductsQuery.PRICE));
			final String path = cursor.getString(ProductsQuery.CONTENTPATH);
			final String desc = cursor
					.getString(ProductsQuery.DESCRIPTION);
			final String discriminator = cursor
					.getString(ProductsQuery.DESCRIMINATOR);
			v.set(sku, name, price, path, hidePriceCatalog,discriminator);
			v.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The app manifest metadata may name a replacement detail activity; when the
					// key is absent the built-in ProductDetailActivity is started.
					String productDetailActivity = loadActivityFromMetadata(
							getActivity(), "com.nordenia.stencil.ProductDetailClass");
					Intent intent;
					if (productDetailActivity == null) {
						intent = new Intent(getActivity(),
								ProductDetailActivity.class);
					} else {
						intent = new Intent();
						intent.setComponent(new ComponentName(application, productDetailActivity));
					}
					final String pathImage = getPathImageProduct(sku
							+ SUFIX_IMAGE_LARGE);
					Bundle args = new Bundle();
					args.putString("name", name);
					args.putString("sku", sku);
					args.putString("price", price);
					args.putString("path", pathImage);
					args.putString("detail", desc);
					args.putBoolean("hidePrice",
							hidePriceCatalog);
					args.putString("catalogId",
							catalogId);
					intent.putExtras(args);
					startActivity(intent);
				}
			});
			v.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					// Returns false, so the long press is not marked handled by the row view
					// itself.
					return false;
				}
			});
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			return new ProductListItemView(context);
		}

		public void setClickedPos(int pos) {
			clickedPos = pos;
		}

		public int getClickedPos() {
			return clickedPos;
		}
	}

	private class MyDragListener implements View.OnDragListener {
		@Override
		public boolean onDrag(View cartItemView, DragEvent event) {
			// The product row view that onItemLongClick passed to startDrag, made visible again
			// when the drag ends.
			final View productItemView = (View) event.getLocalState();
			switch (event.getAction()) {
			case DragEvent.ACTION_DRAG_STARTED:
				break;
			case DragEvent.ACTION_DRAG_ENTERED:
				// Highlights a cart while a product hovers over it; the exit and end cases clear
				// it.
				cartItemView.setBackgroundDrawable(getResources()
						.getDrawable(R.drawable.stencil__navbar_topbg));
				break;
			case DragEvent.ACTION_DRAG_EXITED:
				cartItemView.setBackgroundDrawable(null);
				break;
			case DragEvent.ACTION_DROP:
				final String cartId = (String) cartItemView
						.getTag(R.id.stencil__cart_id);
				final String cartName = (String) cartItemView
						.getTag(R.id.stencil__cart_name);
				String cartTotal = (String) cartItemView
						.getTag(R.id.stencil__cart_amount);
				final Cursor cursor = productsAdapter.getCursor();
				// Relies on the position stored by the long click that started this drag to pick
				// the dropped product's row.
				cursor.moveToPosition(productsAdapter.getClickedPos());
				final String productPrice = String.valueOf(cursor
						.getDouble(ProductsQuery.PRICE));
				final String productName = cursor
						.getString(ProductsQuery.NAME);
				final String productSku = cursor.getString(ProductsQuery.SKU);
				final String productDescription = cursor
						.getString(ProductsQuery.DESCRIPTION);
				final String productCatalog = cursor
						.getString(ProductsQuery.CATALOGID);
				final String productCatalogPage = cursor
						.getString(ProductsQuery.CATALOGPAGE);
				final String buyerType = cursor
						.getString(ProductsQuery.DESCRIMINATOR);
				String path = cursor.getString(ProductsQuery.CONTENTPATH);
				if (path == null) {
					path = "";
				}
				// A drop on an ImageView, such as the cart icon, starts a new cart, so its total
				// is just the price; an existing cart adds the price to its tagged total, for
				// example "10.5" plus "2.0" gives 12.50.
				if (cartItemView instanceof ImageView) {
					cartTotal = productPrice;
				} else {
					cartTotal = sum(cartTotal, productPrice);
				}
				valuesCart = new ContentValues();
				valuesCart.put("drawable_path", path);
				valuesCart.put("product_name", productName);
				valuesCart.put("description",
						productDescription);
				valuesCart.put("catalog_id", productCatalog);
				valuesCart.put("catalog_page",
						productCatalogPage);
				valuesCart.put("sku", productSku);
				valuesCart.put("unit_price", productPrice);
				valuesCart.put("customs", "");
				valuesCart.put("buyerType", buyerType);
				valuesCart.put("uom", "USD");

				valuesTotal = new ContentValues();
				valuesTotal.put("total", cartTotal);

				if (cartItemView instanceof ImageView) {
					// Defers writing the item until CreateCartFragment supplies a cart id through
					// newCart.
					openCreateCart(true);
				} else {
					StencilContentUri content = new StencilContentUri(
							getActivity());

					String[] PROJECTION = new String[] { "cart_items.quantity" };
					Cursor cursorItems = getActivity()
							.getContentResolver()
							.query(content.getCartItemsUri(),
									PROJECTION,
									"cart_id" + "=? AND "
											+ "sku" + "=?",
									new String[] { cartId, productSku }, null);
					// An existing row with quantity "2" gives 3 and is updated in place; with no
					// row the quantity is 1 and a new row is inserted.
					int quantity = 1;
					if (cursorItems.moveToNext()) {
						String qty = cursorItems.getString(0);
						quantity = Integer.parseInt(qty) + 1;
					}
					cursorItems.close();
					valuesCart.put("cart_id", cartId);
					valuesCart.put("quantity",
							String.valueOf(quantity));
					valuesTotal.put("cart_id", cartId);
					if (quantity > 1) {
						getActivity().getContentResolver().update(
								content.getCartItemsUri(), valuesCart,
								"cart_id" + "=? AND "
										+ "sku" + "=?",
								new String[] { cartId, productSku });
					} else {
						getActivity().getContentResolver().insert(
								content.getCartItemsUri(), valuesCart);
					}
					// Writes the total computed from the tagged amount, so the carts row and the
					// shown total agree.
					getActivity().getContentResolver().update(
							content.getCartsUri(), valuesTotal,
							"cart_id" + "=?",
							new String[] { cartId });

					// Rebuilds the cart views so the new total and tags are read from the
					// provider.
					getLoaderManager().restartLoader(1, null,
							cartsLoaderCallback);
					Toast.makeText(getActivity(),
							productName + " added to " + cartName,
							Toast.LENGTH_SHORT).show();
				}
				break;
			case DragEvent.ACTION_DRAG_ENDED:
				cartItemView.setBackgroundColor(getResources().getColor(
						android.R.color.transparent));
				// The dragged row is shown again whatever the drop result was.
				productItemView.setVisibility(View.VISIBLE);
				break;
			default:
				break;
			}
			// Returning true for every action, including ACTION_DRAG_STARTED, keeps this view
			// receiving the later events, drop among them.
			return true;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(
				R.layout.stencil__activity_dynamiccatalog_catalog_list,
				container, false);
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		/* change orientation */
		getActivity().setRequestedOrientation(
				ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

		/* to not allow close dialog if we click outside dialog */
		LinearLayout clickLinearLayout = (LinearLayout) view
				.findViewById(R.id.stencil__dynamiccatalog_layout);
		clickLinearLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// consumes the click so it does not reach the views behind
			}
		});
		Bundle args = getArguments();
		if (args != null) {
			catalogId = args.getString(EXTRA_CATALOG_ID);
			catalogPage = args.getInt(EXTRA_CATALOG_PAGE);
		}

		closeImage = (ImageView) view
				.findViewById(R.id.stencil__dynamiccatalog_list_title_close_imageview);

		closeImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				closeFragment();
			}
		});

		/* create list adapter */
		productsAdapter = new ProductsAdapter(getActivity(), null, 0);
		productsListView = (ListView) view
				.findViewById(R.id.stencil__dynamic_catalog_list);
		productsListView.setAdapter(productsAdapter);

		// From API 11 a long click starts a drag carrying the row view as local state; below that
		// a dialog is shown whose buttons have no listeners.
		if (Build.VERSION.SDK_INT > 10) {
			productsListView
					.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
						@TargetApi(11)
						@Override
						public boolean onItemLongClick(AdapterView<?> parent,
								View view, int pos, long id) {
							// Must be stored before startDrag, since the drop reads it to locate
							// the product.
							productsAdapter.setClickedPos(pos);
							ClipData data = ClipData.newPlainText("", "");
							View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(
									view);
							view.startDrag(data, shadowBuilder, view, 0);
							view.setVisibility(View.VISIBLE);
							return true;
						}
					});
		} else {
			productsListView
					.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
						@Override
						public boolean onItemLongClick(AdapterView<?> parent,
								View view, int pos, long id) {
							new AlertDialog.Builder(getActivity())
									.setMessage("Agregar a carrito")
									.setCancelable(false)
									.setPositiveButton(R.string.stencil__ok, null)
									.setNegativeButton(R.string.stencil__cancel, null)
									.show();
							return true;
						}
					});
		}
		cartIcon = (ImageView) view
				.findViewById(R.id.stencil__dynamic_catalog_addcart_icon_list);
		// The icon is both a drop target that starts a cart for the dragged product and a button
		// that opens cart creation with no pending item.
		cartIcon.setOnDragListener(new MyDragListener());
		cartIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openCreateCart(false);
			}
		});
		cartsLinearLayout = (LinearLayout) view
				.findViewById(R.id.stencil__dynamic_catalog_carts_layout_list);
		// The HIDE_PRICE resource is read as a string; Boolean.valueOf yields true only for "true"
		// in any letter case.
		hidePriceCatalog = Boolean.valueOf(application
				.getString(R.bool.HIDE_PRICE));
	}

	/**
	 * Finishes a drop onto the cart icon once a cart exists: the pending item is inserted with
	 * quantity 1 and the pending total is written to the given cart.
	 */
	NewCartListContentListener newCartListContentListener = new NewCartListContentListener() {

		@Override
		public void newCart(String cartId) {
			StencilContentUri content = new StencilContentUri(getActivity());
			valuesCart.put("cart_id", cartId);
			valuesCart.put("quantity", String.valueOf(1));
			valuesTotal.put("cart_id", cartId);
			getActivity().getContentResolver().insert(
					content.getCartItemsUri(), valuesCart);
			getActivity().getContentResolver().update(content.getCartsUri(),
					valuesTotal, "cart_id" + "=?",
					new String[] { cartId });
			getLoaderManager().restartLoader(1, null, cartsLoaderCallback);
		}
	};

	private void closeFragment() {
		FragmentManager fm = getActivity().getSupportFragmentManager();
		fm.popBackStackImmediate();
	}

	private void openCreateCart(boolean newCartForItem) {
		CreateCartFragment shopCartFragment = new CreateCartFragment();
		shopCartFragment
				.setRefreshCartListContentListener(refreshCartsListListener);
		// Only a drop passes the newCart listener; a plain click on the icon passes null, so no
		// item is added.
		if (newCartForItem) {
			shopCartFragment
					.setNewCartListContentListener(newCartListContentListener);
		} else {
			shopCartFragment.setNewCartListContentListener(null);
		}
		Bundle args = new Bundle();
		args.putInt("type",
				2);
		shopCartFragment.setArguments(args);
		FragmentManager fm = getActivity().getSupportFragmentManager();
		fm.beginTransaction()
				.add(R.id.content_frame, shopCartFragment)
				.addToBackStack(null).commit();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Ids 0 and 1 are the ones the restartLoader calls reuse; loader 1 must keep the carts
		// callback.
		getLoaderManager().initLoader(0, null, productsLoaderCallback);
		getLoaderManager().initLoader(1, null, cartsLoaderCallback);
	}

	private void openCart(String cartId, String name, String total) {
		CartFragment catalogFragment = new CartFragment();
		catalogFragment.setRefreshCartListContentListener(refreshCartsListListener);
		Bundle args = new Bundle();
		args.putString("cartId", cartId);
		args.putString("cartName", name);
		args.putString("total", total);
		args.putInt(CartFragment.EXTRA_TYPE_DYNAMICCATALOG,
				CartFragment.DYNAMIC_CATALOG_LIST);
		catalogFragment.setArguments(args);
		FragmentManager fm = getActivity().getSupportFragmentManager();
		fm.beginTransaction()
				.setCustomAnimations(R.animator.slide_in_up, R.animator.slide_out_up)
				.add(R.id.content_frame, catalogFragment).addToBackStack(null)
				.commit();
	}

	RefreshCartListContentListener refreshCartsListListener = new RefreshCartListContentListener() {
		@Override
		public void refreshCartList() {
			getLoaderManager().restartLoader(1, null, cartsLoaderCallback);
		}
	};

	@Override
	public void onStart() {
		super.onStart();
		if (cartsLoaderCallback != null) {
			// Reloads carts each time the fragment becomes visible, so changes made on the cart
			// screens appear.
			getLoaderManager().restartLoader(1, null, cartsLoaderCallback);
		}
	}

	/**
	 * Returns the metadata string for the key, or null when the context is null, the package is
	 * not found, there is no metadata, or the key is absent.
	 */
	public String loadActivityFromMetadata(Context context, String metadataKey) {
		String activity = null;
		if (context != null) {
			ApplicationInfo ai;
			try {
				ai = context.getPackageManager().getApplicationInfo(
						context.getPackageName(),
						PackageManager.GET_META_DATA);
			} catch (PackageManager.NameNotFoundException e) {
				return null;
			}
			if (ai != null && ai.metaData != null) {
				activity = ai.metaData.getString(metadataKey);
			}
		}
		return activity;
	}

	/**
	 * Implemented by newCartListContentListener, which treats its argument as the id of the
	 * created cart.
	 */
	public interface NewCartListContentListener {
		public void newCart(String newCartName);
	}

	/**
	 * Implemented by refreshCartsListListener, handed to the cart screens; it restarts the carts
	 * loader.
	 */
	public interface RefreshCartListContentListener {
		public void refreshCartList();
	}
}
