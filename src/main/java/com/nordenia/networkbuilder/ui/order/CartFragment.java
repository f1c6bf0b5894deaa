/*
 * Shows the contents of one stored cart, read from a content provider by cart id. It lets the user
 * raise or lower item quantities, delete the whole cart, close the screen or move on to sending
 * it. onViewCreated reads the cart id, name and total from the arguments, builds the list adapter
 * and wires the buttons. Everything later depends on the cartId, adapter and views it sets. Each
 * quantity change writes the item row and the cart's total row; notifyChange then reloads the
 * items and recomputes the count and total shown, and notifyRefresh tells any registered catalog
 * listeners to refresh their own cart views.
 */
package com.nordenia.networkbuilder.ui.order;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.inject.Inject;
import com.nordenia.networkbuilder.R;
import com.nordenia.stencil.lib.core.authenticator.AuthenticatorService;
import com.nordenia.stencil.lib.core.catalogs.entity.CustomerTypes;
import com.nordenia.stencil.lib.core.catalogs.entity.ProductItem;
import com.nordenia.stencil.lib.core.director.TTAHelper;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.ui.BaseFragment;
import com.nordenia.stencil.lib.ui.BaseFragmentActivity;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.DynamicCatalogFragment;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.DynamicCatalogListFragment;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.SendCartFragment;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.CartItemsQuery;
import com.nordenia.stencil.lib.ui.util.NumberUtils;
import com.nordenia.stencil.lib.ui.util.bitmaps.util.ImageLoader;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CartFragment extends BaseFragment {

	/**
	 * Argument keys read in onViewCreated; the total arrives as a string, not a number.
	 */
	public final static String EXTRA_CART_NAME = "cartName";
	public static final String EXTRA_CART_TOTAL = "total";
	public static final String EXTRA_CART_ID = "cartId";
	public static final String EXTRA_TYPE_DYNAMICCATALOG = "type";
	public static final int DYNAMIC_CATALOG = 1;
	public static final int DYNAMIC_CATALOG_LIST = 2;

	/**
	 * Used only to send a usage log when the whole cart is deleted.
	 */
	@Inject
	private TTAHelper ttaService;

	/**
	 * Called when the cart is closed or deleted so the owner can reload its list of carts; may
	 * stay null.
	 */
	private RefreshCartsListener refreshCartsListener;
	private DynamicCatalogFragment.RefreshCartContentListener refreshContentListener;
	private DynamicCatalogListFragment.RefreshCartListContentListener refreshListContentListener;
	private String cartName;
	private String cartId;
	private String cartTotal;

	/**
	 * Rows of the current cart. After notifyChange, this list and the adapter hold the same
	 * ProductItem objects, so a quantity changed on an adapter item is also seen when
	 * updateCartItem or deleteCartItem sums this list.
	 */
	private List<ProductItem> items;
	private CartItemsAdapter adapter;

	private TextView titleTv;
	private TextView total;
	private TextView cents;
	private TextView totalTitle;
	private ListView cartItemsList;
	private @Inject Application application;

	private @Inject AuthenticatorService authenticatorService;

	public static interface RefreshCartsListener {
		public void refreshCartList();
	}

	/**
	 * Read once in onViewCreated and used both for the footer total and for each row's price
	 * views.
	 */
	private boolean hidePriceCatalog;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

		return inflater.inflate(R.layout.stencil__activity_dynamiccatalog_cart,
				container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Boolean.valueOf gives true only for the text "true", ignoring case; any other resource
		// text leaves prices shown.
		hidePriceCatalog = Boolean.valueOf(application.getString(R.bool.HIDE_PRICE));

		// Defaults used when there are no arguments; notifyChange at the end of this method
		// overwrites the total views either way.
		String priceValue = "0";
		String centsValue = "00";
		Bundle args = getArguments();
		if (args != null) {
			cartId = args.getString(EXTRA_CART_ID);
			cartName = args.getString(EXTRA_CART_NAME);
			cartTotal = args.getString(EXTRA_CART_TOTAL);
			// Index 0 goes to the whole-number view and index 1 to the cents view.
			String[] numberParts = NumberUtils.getDecimalNumberParts(cartTotal);

			priceValue = numberParts[0];
			centsValue = numberParts[1];
		}

		// Loaded before the adapter is built because the adapter is created over this list.
		items = getCartItems(cartId);

		titleTv = (TextView) view.findViewById(R.id.stencil__title_textview);
		adapter = new CartItemsAdapter(getActivity(),
				R.layout.stencil__view_cart_item, items);

		cartItemsList = (ListView) view.findViewById(R.id.stencil_cart_items_list);
		cartItemsList.setAdapter(adapter);

		totalTitle = (TextView) view.findViewById(R.id.titleSendCartTextView);
		total = (TextView) view.findViewById(R.id.stencil__total_textview);
		cents = (TextView) view.findViewById(R.id.stencil__total_cents_textview);

		// Only the footer total is toggled here; each row applies the same flag in
		// CartItemsAdapter.getView.
		if(hidePriceCatalog) {
			totalTitle.setVisibility(View.GONE);
			total.setVisibility(View.GONE);
			cents.setVisibility(View.GONE);
		} else {
			totalTitle.setVisibility(View.VISIBLE);
			total.setVisibility(View.VISIBLE);
			cents.setVisibility(View.VISIBLE);

			total.setText(priceValue);
			cents.setText(centsValue);
		}

		ImageView deleteIv = (ImageView) view
				.findViewById(R.id.stencil__delete_imageview);

		deleteIv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				deleteCart(cartId);

			}
		});

		ImageView closeIv = (ImageView) view
				.findViewById(R.id.stencil__close_imageview);

		// Closing notifies the owner before popping, so the cart list is reloaded even though
		// nothing was deleted.
		closeIv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (refreshCartsListener != null) {
					refreshCartsListener.refreshCartList();
				}
				closeFragment();
			}
		});

		Button sendBtn = (Button) view.findViewById(R.id.stencil__checkout_background);
		// The button keeps its place in the layout but is not shown. When clicked, a true result
		// from validatePurchaseExpiration shows the purchase notice instead of opening the send
		// screen.
		sendBtn.setVisibility(View.INVISIBLE);
		sendBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (authenticatorService.validatePurchaseExpiration())
				{
					BaseFragmentActivity.notifyPurchase();
				} else {
					openSendCreateCart();
				}
			}
		});

		// Reloads items from the provider and fills the title with the item count, so the title
		// and total reflect stored rows rather than the passed-in total.
		notifyChange();

	}
	private void openSendCreateCart() {
		// Added on top of content_frame and pushed on the back stack, so Back returns to this
		// cart; the "cartId" key has the same text as EXTRA_CART_ID.
		SendCartFragment sendCartFragment = new SendCartFragment();
		FragmentManager fm =getActivity().getSupportFragmentManager();
		Bundle bundle =  new Bundle();
		bundle.putString("cartId", cartId);
		bundle.putBoolean("fromCatalogs", true);
		sendCartFragment.setArguments(bundle);
		fm.beginTransaction().add(R.id.content_frame, sendCartFragment).
				addToBackStack(null).commit();
	}
	private List<ProductItem> getCartItems(String cartId) {

		StencilContentUri content = new StencilContentUri(getActivity());
		List<ProductItem> list = new ArrayList<ProductItem>();

		// Every row whose cart_id equals the given id is read, and each row becomes one
		// ProductItem built from the columns CartItemsQuery names, in cursor order. With no
		// matching rows the list is empty.
		String selection = "cart_id=?";
		Cursor cursor = getActivity()
				.getContentResolver()
				.query(content.getCartItemsUri(), CartItemsQuery.PROJECTION,
						selection, new String[] { cartId }, null);

		ProductItem item;
		while (cursor.moveToNext()) {
			item = new ProductItem(cursor.getString(CartItemsQuery.SKU), cursor.getString(CartItemsQuery.PRODUCTNAME),
					cursor.getString(CartItemsQuery.PATH), cursor.getString(CartItemsQuery.UNITPRICE),
					cursor.getString(CartItemsQuery.QUANTITY), cursor.getString(CartItemsQuery.BUYERTYPE));
			list.add(item);
		}
		if (cursor != null) {
			cursor.close();
		}
		return list;

	}

	private void deleteCart(final String cartId) {

		// Nothing is removed until the user confirms; the negative button just dismisses the
		// dialog.
		AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setMessage(R.string.stencil__catalog_delete_order)
				.setPositiveButton(android.R.string.yes,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {

								// The item rows and the cart row are matched on the same cart_id
								// column; items are removed first, then the cart itself.
								String selection = "cart_id=?";
								StencilContentUri content = new StencilContentUri(
										getActivity());
								getActivity()
										.getContentResolver()
										.delete(content.getCartItemsUri(),
												selection,
												new String[] { cartId });

								getActivity()
										.getContentResolver()
										.delete(content.getCartsUri(),
												selection,
												new String[] { cartId });

								// Logged as a List feature use with the action text
								// ";action=delete;".
								String detailActionParams = ";action=" + "delete" + ";";


								ttaService.sendLog("UseFeature", "List",
										String.valueOf(0), detailActionParams, "", "");

								// Catalog listeners are refreshed first, then the cart-list owner,
								// and only then is this screen popped, so the screens underneath
								// see the deletion.
								notifyRefresh();
								if (refreshCartsListener != null) {
									refreshCartsListener.refreshCartList();
								}
								closeFragment();

							}
						}).setNegativeButton(android.R.string.no, null).create();

		alertDialog.show();

	}

	/**
	 * Removes one product from the cart and rewrites the cart's stored total. The stored value is
	 * the sum of price times qty over items, skipping the removed sku; only when items is null is
	 * the cartTotal-minus-qty-times-price result stored. For example, items priced 2.50 x 2 and 4
	 * x 1, with the second removed, store "5.0". The returned string is always the subtraction
	 * result, which callers here ignore.
	 */
	public String deleteCartItem(String cartId, String sku, String price,
			String qty, String cartTotal, List<ProductItem> items) {
		StencilContentUri content = new StencilContentUri(getActivity());
		String selection = "cart_id=? AND sku=?";
		getActivity().getContentResolver().delete(content.getCartItemsUri(),
				selection, new String[] { cartId, sku });

		String s = rest(cartTotal, mult(qty, price));

		double total = 0;
		if (items != null) {
			for (ProductItem productItem : items) {
				if (!productItem.sku.equals(sku)) {
					total += Double.parseDouble(productItem.price)
							* Integer.parseInt(productItem.qty);
				}
			}
		}

		String selectionCarts = "cart_id=?";

		ContentValues statusValues = new ContentValues();
		statusValues.put("total", (items != null) ? String
				.valueOf(total) : s);
		getActivity().getContentResolver().update(content.getCartsUri(),
				statusValues, selectionCarts, new String[] { cartId });

		return s;
	}

	/**
	 * Stores the new quantity for one sku and rewrites the cart total. Any minus sign is stripped
	 * before storing, so "-3" becomes "3". When items is non-null, the stored total is price times
	 * qty over every item, which already includes the change because the callers in this class
	 * update item.qty first. The returned value is cartTotal plus qty times price.
	 */
	public String updateCartItem(String cartId, String sku, String price,
			String qty, String cartTotal, List<ProductItem> items) {
		StencilContentUri content = new StencilContentUri(getActivity());
		String selection = "cart_id=? AND sku=?";
		ContentValues values = new ContentValues();
		values.put("quantity", qty.replace("-", ""));
		getActivity().getContentResolver().update(content.getCartItemsUri(),
				values, selection, new String[] { cartId, sku });

		String s = sum(cartTotal, mult(qty, price));

		double total = 0;
		if (items != null) {
			for (ProductItem productItem : items) {
				total += Double.parseDouble(productItem.price)
						* Integer.parseInt(productItem.qty);
			}
		}
		String selectionCarts = "cart_id=?";

		ContentValues statusValues = new ContentValues();
		statusValues.put("total", (items != null) ? String
				.valueOf(total) : s);
		getActivity().getContentResolver().update(content.getCartsUri(),
				statusValues, selectionCarts, new String[] { cartId });

		return s;
	}

	/**
	 * Parses both strings with '.' as the decimal separator, adds them, and formats with two
	 * decimals in the default locale, so the result may use a comma. On a ParseException, any
	 * value not yet parsed stays 0. For example, sum("0", "5") gives "5.00" where the locale uses
	 * '.'.
	 */
	private String sum(String a, String b) {

		DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(
				Locale.getDefault());
		otherSymbols.setDecimalSeparator('.');
		DecimalFormat df = new DecimalFormat("0.#", otherSymbols);

		double a1 = 0, b1 = 0;
		try {
			a1 = df.parse(a).doubleValue();
			b1 = df.parse(b).doubleValue();
		} catch (ParseException e) {

			e.printStackTrace();
		}

		return String.format("%.2f", a1 + b1);
	}
	
	/**
	 * Registered by a catalog screen; notifyRefresh calls it after every quantity change or cart
	 * deletion.
	 */
	public void setRefreshCartContentListener(
			DynamicCatalogFragment.RefreshCartContentListener refreshContentListener) {
		this.refreshContentListener = refreshContentListener;
	}
	
	public void setRefreshCartListContentListener(
			DynamicCatalogListFragment.RefreshCartListContentListener refreshListContentListener) {
		this.refreshListContentListener = refreshListContentListener;
	}
	

	/**
	 * Either listener may be null; each registered one is told to reload its cart view.
	 */
	private void notifyRefresh() {
		if (refreshContentListener != null) {
			refreshContentListener.refreshCartList();
		}
		if (refreshListContentListener != null) {
			refreshListContentListener.refreshCartList();
		}
	}

	/**
	 * Binds one cart row per ProductItem, making the row itself a "+1" control and the delete icon
	 * a "-1" control.
	 */
	private class CartItemsAdapter extends ArrayAdapter<ProductItem> {

		private final LayoutInflater inflater;

		public CartItemsAdapter(Context context, int textViewResourceId,
				List<ProductItem> objects) {
			super(context, textViewResourceId, objects);
			inflater = LayoutInflater.from(context);
		}

		@Override
		public View getView(final int i, View v, ViewGroup viewGroup) {

			View view = v;

			// New rows cache their child views as tags keyed by the same ids, so recycled rows
			// skip findViewById and reuse those tags.
			if (view == null) {
				view = inflater.inflate(R.layout.stencil__view_cart_item,
						viewGroup, false);
				view.setTag(R.id.stencil__layout_parent,
						view.findViewById(R.id.stencil__layout_parent));
				view.setTag(R.id.stencil__dynamic_catalog_detail_title,
						view.findViewById(R.id.stencil__dynamic_catalog_detail_title));
				view.setTag(R.id.stencil__dynamic_catalog_detail_image,
						view.findViewById(R.id.stencil__dynamic_catalog_detail_image));
				view.setTag(R.id.stencil__dynamic_catalog_detail_price_title,
						view.findViewById(R.id.stencil__dynamic_catalog_detail_price_title));
				view.setTag(R.id.stencil__dynamic_catalog_detail_price,
						view.findViewById(R.id.stencil__dynamic_catalog_detail_price));
				view.setTag(R.id.stencil__dynamic_catalog_cents,
						view.findViewById(R.id.stencil__dynamic_catalog_cents));
				view.setTag(R.id.stencil__dynamic_catalog_detail_sku,
						view.findViewById(R.id.stencil__dynamic_catalog_detail_sku));
				view.setTag(R.id.stencil__dynamic_catalog_quantity,
						view.findViewById(R.id.stencil__dynamic_catalog_quantity));
				view.setTag(R.id.stencil__dynamic_catalog_delete,
						view.findViewById(R.id.stencil__dynamic_catalog_delete));

				view.setTag(R.id.stencil__dynamic_catalog_buyer_type,
						view.findViewById(R.id.stencil__dynamic_catalog_buyer_type));

			}

			LinearLayout layoutParent = (LinearLayout) view
					.getTag(R.id.stencil__layout_parent);
			ImageView picture = (ImageView) view
					.getTag(R.id.stencil__dynamic_catalog_detail_image);

			TextView title = (TextView) view
					.getTag(R.id.stencil__dynamic_catalog_detail_title);

			TextView priceTitle = (TextView) view
					.getTag(R.id.stencil__dynamic_catalog_detail_price_title);

			TextView price = (TextView) view
					.getTag(R.id.stencil__dynamic_catalog_detail_price);
			TextView cents = (TextView) view
					.getTag(R.id.stencil__dynamic_catalog_cents);

			TextView sku = (TextView) view
					.getTag(R.id.stencil__dynamic_catalog_detail_sku);
			final TextView qty = (TextView) view
					.getTag(R.id.stencil__dynamic_catalog_quantity);
			ImageView deletePic = (ImageView) view
					.getTag(R.id.stencil__dynamic_catalog_delete);

			LinearLayout buyerTypeLinearlayout = (LinearLayout) view
					.getTag(R.id.stencil__dynamic_catalog_buyer_type);

			final ProductItem item = getItem(i);
			String[] numberParts = NumberUtils.getDecimalNumberParts(item.price);
			// The buyer-type strip is filled from the item's discriminator on every bind, because
			// a recycled row may have shown another item.
			CustomerTypes.fillBuyerTypeLinearlayout(buyerTypeLinearlayout, item.discriminator);

			String priceValue = numberParts[0];
			String centsValue = numberParts[1];

			ImageLoader.loadBitmap(getContext().getResources(), item.drawablePath, picture);

			title.setText(item.title);

			if(hidePriceCatalog) {
				priceTitle.setVisibility(View.GONE);
				price.setVisibility(View.GONE);
				cents.setVisibility(View.GONE);
			} else {
				priceTitle.setVisibility(View.VISIBLE);
				price.setVisibility(View.VISIBLE);
				cents.setVisibility(View.VISIBLE);

				price.setText(priceValue);
				cents.setText(centsValue);
			}
			sku.setText(item.sku);
			// Quantities are padded to two digits: 3 shows as "03", 12 as "12".
			qty.setText(String.format("%02d",
					Integer.parseInt(item.qty)));
			// Listeners are set again on every bind so a recycled row acts on its current item. A
			// tap adds one: qty "2" becomes "3" and the row shows "03". The provider row and cart
			// total are then updated, and the footer and listeners are refreshed.
			layoutParent.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View clicked) {
					item.qty = String.valueOf(Integer.parseInt(item.qty) + 1);
					qty.setText(String.format("%02d",
							Integer.parseInt(item.qty)));
					updateCartItem(cartId, item.sku, item.price, item.qty, "0", items);
					notifyChange();
					notifyRefresh();
				}

			});
			
			
			deletePic.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View clicked) {
					// Going from 1 to 0 removes the provider row instead of storing zero.
					// deleteCartItem then gets qty "1" and a total of "0", but its stored total
					// comes from the items sum without this sku.
					item.qty = String.valueOf(Integer.parseInt(item.qty) - 1);
					qty.setText(String.format("%02d",
							Integer.parseInt(item.qty)));
					if (Integer.parseInt(item.qty) == 0) {
						deleteCartItem(cartId, item.sku, item.price, "1", "0",
								items);
					} else {
						updateCartItem(cartId, item.sku, item.price, item.qty,
								"0", items);
					}
					notifyChange();
					notifyRefresh();
				}

			});

			return view;
		}
	}
	
	/**
	 * Rebuilds the adapter from freshly queried rows and sums them. For example, rows 2.5 x 3 and
	 * 1 x 2 give a count of 5 for the title and a total of 9.5, whose parts go to the total and
	 * cents views. It needs the adapter and views, so it can only run after onViewCreated has set
	 * them.
	 */
	private void notifyChange() {
		items = getCartItems(cartId);
		adapter.clear();
		adapter.addAll(items);
		adapter.notifyDataSetChanged();
		double total = 0;
		int totalItems = 0;
		for (ProductItem productItem : items) {
			totalItems = totalItems + Integer.parseInt(productItem.qty);
			total += Double.parseDouble(productItem.price)
					* Integer.parseInt(productItem.qty);
		}
		titleTv.setText(getResources().getString(R.string.stencil__catalog_dimamic_title, cartName, totalItems));

		String [] numberParts = NumberUtils.getDecimalNumberParts(String.valueOf(total));

		this.total.setText(numberParts[0]);
		cents.setText(numberParts[1]);
	}

	/**
	 * Pops the newest back-stack entry right away, leaving the screen below it.
	 */
	private void closeFragment(){
		FragmentManager fm = getActivity().getSupportFragmentManager();
		fm.popBackStackImmediate();

	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
	/**
	 * Same parsing and formatting as sum, but returns a minus b; for example, rest("0", "2.50")
	 * gives "-2.50" where the locale uses '.'.
	 */
	private String rest(String a, String b) {

		DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(
				Locale.getDefault());
		otherSymbols.setDecimalSeparator('.');
		DecimalFormat df = new DecimalFormat("0.#", otherSymbols);

		double a1 = 0, b1 = 0;
		try {
			a1 = df.parse(a).doubleValue();
			b1 = df.parse(b).doubleValue();
		} catch (ParseException e) {

			e.printStackTrace();
		}

		return String.format("%.2f", a1 - b1);
	}

	/**
	 * Multiplies after the same '.'-separator parsing as sum; qty "3" and price "2.5" give "7.50"
	 * where the locale uses '.'.
	 */
	private String mult(String a, String b) {

		DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(
				Locale.getDefault());
		otherSymbols.setDecimalSeparator('.');
		DecimalFormat df = new DecimalFormat("0.#", otherSymbols);

		double a1 = 0, b1 = 0;
		try {
			a1 = df.parse(a).doubleValue();
			b1 = df.parse(b).doubleValue();
		} catch (ParseException e) {

			e.printStackTrace();
		}
		String mult = String.format("%.2f", a1 * b1);

		// With more than one comma, cut the value one character after the first comma
		if (countDecimal(mult) > 1) {
			int index = mult.indexOf(",");
			if (index > 0) {
				mult = mult.substring(0, index + 2);
			}
		}

		return mult;
	}

	/**
	 * Counts only ',' characters; '.' is not counted.
	 */
	private int countDecimal(String s) {
		int count = 0;

		for (int i = 0; i < s.length(); i++) {
			if (s.charAt(i) == ',') {
				count++;
			}
		}

		return count;
	}

	/**
	 * @param refreshCartsListener
	 *            the refreshCartsListener to set
	 */
	public void setRefreshCartsListener(
			RefreshCartsListener refreshCartsListener) {
		this.refreshCartsListener = refreshCartsListener;
	}

}
