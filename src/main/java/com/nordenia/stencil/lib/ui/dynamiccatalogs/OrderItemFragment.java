/*
 * Shows the items of one cart, passed in through the fragment arguments, with the cart total and
 * item count in a header. onViewCreated reads the arguments, loads the items with getOrderItems,
 * sets an action bar whose two buttons send the order or go back, and fills OrderItemsAdapter. A
 * row's delete button removes that sku's rows and lowers the stored cart total by the item's base
 * price. notifyChange then reloads the list and header, and the registered listener is told to
 * refresh its cart list. Prices are hidden throughout when the HIDE_PRICE resource reads as true.
 */
package com.nordenia.stencil.lib.ui.dynamiccatalogs;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.inject.Inject;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.catalogs.entity.CartItem;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.ui.BaseFragment;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.CartItemsQuery;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;
import com.nordenia.stencil.lib.ui.util.NumberUtils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class OrderItemFragment extends BaseFragment {

	private ListView orderItemsList;
	private OrderItemsAdapter adapter;
	private List<CartItem> items;
	/**
	 * The cart whose items are shown; it stays 0 when no arguments were set.
	 */
	private long cartId;
	/**
	 * Total text from the arguments; deleteOrderItem lowers it after each delete and writes it
	 * back to the carts table.
	 */
	private String cartTotal;
	private TextView priceTvTitle;
	private TextView totalItemsTv;
	private TextView priceTv;
	private TextView centsTv;
	private Boolean hidePriceCatalog;
	/**
	 * Item count from the arguments; refreshTotal counts with a local variable and leaves this
	 * field unchanged.
	 */
	private int totalItems;
	private String cartName;
	/**
	 * Optional listener, called after each item delete; a null listener is skipped.
	 */
	private DynamicCatalogFragment.RefreshCartContentListener refreshContentListener;
	/**
	 * Passed on unchanged to SendCartFragment.
	 */
	private boolean fromCatalogs;

	@Inject
	private Application application;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.stencil__view_listorder_itemlist, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		hidePriceCatalog = Boolean.valueOf(application.getString(R.bool.HIDE_PRICE));
		Bundle args = this.getArguments();
		// Without arguments each field keeps its default value, so cartId 0 is queried and
		// cartName and cartTotal stay null.
		if (args != null) {
			cartId = args.getLong("cartId");
			cartName = args.getString("cartName");
			cartTotal = args.getString("total");
			totalItems = args.getInt("totalItems");
			fromCatalogs = args.getBoolean("fromCatalogs");
		}
		items = getOrderItems(cartId);
		// The first button runs sendOrder and the second runs backFragment; both act on the cartId
		// and fromCatalogs values already read above.
		ActionBarCustomizationUtil.makeActionBar(cartName, "", R.drawable.mail, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendOrder();
			}
		}, "", R.drawable.back_big, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				backFragment();
			}
		}, getActivity());

		adapter = new OrderItemsAdapter(getActivity(), R.layout.stencil__view_listorder_itemlist_item, items);
		orderItemsList = (ListView) view.findViewById(R.id.stencil__view_listorder_item_list);
		orderItemsList.setAdapter(adapter);

		priceTvTitle = (TextView) view.findViewById(R.id.stencil__view_listorder_item_price_title);
		priceTv = (TextView) view.findViewById(R.id.stencil__view_listorder_item_price);
		centsTv = (TextView) view.findViewById(R.id.stencil__view_listorder_item_fractional);

		String[] prices = NumberUtils.getDecimalNumberParts(cartTotal);
		String price = prices[0];
		String cents = prices[1];

		if (hidePriceCatalog) {
			priceTvTitle.setVisibility(View.INVISIBLE);
			priceTv.setVisibility(View.INVISIBLE);
			centsTv.setVisibility(View.INVISIBLE);
		} else {
			priceTvTitle.setVisibility(View.VISIBLE);
			priceTv.setVisibility(View.VISIBLE);
			centsTv.setVisibility(View.VISIBLE);
			priceTv.setText(price);
			centsTv.setText(cents);
		}

		totalItemsTv = (TextView) view.findViewById(R.id.stencil__view_listorder_item_totalitems_textview);
		// %02d pads to two digits, so 3 items show as 03.
		totalItemsTv.setText(String.format("%02d", totalItems));
	}

	private void backFragment() {
		// popBackStackImmediate carries out the pop at once instead of scheduling it.
		getActivity().getSupportFragmentManager().popBackStackImmediate();
	}

	/**
	 * Opens SendCartFragment with the cart id as text and the fromCatalogs flag. It is added on
	 * top of this fragment rather than replacing it, and it is put on the back stack so back
	 * returns here.
	 */
	private void sendOrder() {

		SendCartFragment sendCart = new SendCartFragment();

		FragmentManager manager = getActivity().getSupportFragmentManager();
		Bundle bundle = new Bundle();
		bundle.putString("cartId", String.valueOf(cartId));
		bundle.putBoolean("fromCatalogs", fromCatalogs);
		sendCart.setArguments(bundle);
		FragmentTransaction transaction = manager.beginTransaction();
		transaction.add(R.id.content_frame, sendCart).addToBackStack(null).commit();
	}

	/**
	 * Loads every item row stored for the given cart into new CartItem objects, in provider order;
	 * the list is empty when the cart has none.
	 */
	private List<CartItem> getOrderItems(long cartId) {
		// Actual selection statement
		StencilContentUri fulluri = new StencilContentUri(getActivity());
		List<CartItem> items = new ArrayList<>();
		String selection = "cart_id=?";

		Cursor c = getActivity().getContentResolver().query(fulluri.getCartItemsUri(), CartItemsQuery.PROJECTION,
				selection, new String[] { String.valueOf(cartId) }, null);
		// Column order: description, quantity, base price, sku, drawable path
		while (c.moveToNext()) {
			CartItem item = new CartItem();
			item.sku = c.getString(CartItemsQuery.SKU);
			item.basePrice = c.getString(CartItemsQuery.UNITPRICE);
			item.description = c.getString(CartItemsQuery.PRODUCTNAME);
			item.quantity = c.getInt(CartItemsQuery.QUANTITY);
			item.drawablePath = c.getString(CartItemsQuery.PATH);
			items.add(item);
		}
		if (c != null) {
			c.close();
		}

		return items;
	}

	/**
	 * Deletes every item row of the cart that has this sku. Only when at least one row was removed
	 * does it subtract price from cartTotal through rest and write the new total to the cart row;
	 * for example, total "20.00" and price "4.99" store "15.01" in an English-style locale.
	 */
	private void deleteOrderItem(long cartId, String sku, String price) {

		StencilContentUri fulluri = new StencilContentUri(getActivity());
		String whereStatement = "cart_id=? AND sku=?";
		int result = getActivity().getContentResolver().delete(fulluri.getCartItemsUri(), whereStatement,
				new String[] { String.valueOf(cartId), sku });
		if (result > 0) {
			cartTotal = rest(cartTotal, price);
			String whereStatement3 = "cart_id=?";

			ContentValues cv2 = new ContentValues();
			cv2.put("total", cartTotal);

			getActivity().getContentResolver().update(fulluri.getCartsUri(), cv2, whereStatement3,
					new String[] { String.valueOf(cartId) });
		}
	}


	/**
	 * Binds each cart item to a row with its image, description, unit price, sku, quantity and a
	 * delete button.
	 */
	private class OrderItemsAdapter extends ArrayAdapter<CartItem> {
		private final LayoutInflater inflater;

		public OrderItemsAdapter(Context context, int texViewResourceId, List<CartItem> carts) {
			super(context, texViewResourceId, carts);
			inflater = LayoutInflater.from(context);
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				v = inflater.inflate(R.layout.stencil__view_listorder_itemlist_item, parent, false);
				// Child views are cached as tags keyed by their own ids, so recycled rows skip
				// findViewById.
				v.setTag(R.id.stencil__view_listorder_item_listitem_title,
						v.findViewById(R.id.stencil__view_listorder_item_listitem_title));
				v.setTag(R.id.stencil__view_listorder_item_listitem_image,
						v.findViewById(R.id.stencil__view_listorder_item_listitem_image));
				v.setTag(R.id.stencil__view_listorder_item_listitem_price_title,
						v.findViewById(R.id.stencil__view_listorder_item_listitem_price_title));
				v.setTag(R.id.stencil__view_listorder_item_listitem_price,
						v.findViewById(R.id.stencil__view_listorder_item_listitem_price));
				v.setTag(R.id.stencil__view_listorder_item_listitem_cents,
						v.findViewById(R.id.stencil__view_listorder_item_listitem_cents));
				v.setTag(R.id.stencil__view_listorder_item_listitem_sku,
						v.findViewById(R.id.stencil__view_listorder_item_listitem_sku));
				v.setTag(R.id.stencil__view_listorder_item_listitem_quantity,
						v.findViewById(R.id.stencil__view_listorder_item_listitem_quantity));
				v.setTag(R.id.stencil__view_listorder_item_listitem_delete,
						v.findViewById(R.id.stencil__view_listorder_item_listitem_delete));
			}

			final ImageView imageView = (ImageView) v.getTag(R.id.stencil__view_listorder_item_listitem_image);
			TextView titleTextView = (TextView) v.getTag(R.id.stencil__view_listorder_item_listitem_title);
			TextView priceTvTitle = (TextView) v.getTag(R.id.stencil__view_listorder_item_listitem_price_title);
			TextView priceTv = (TextView) v.getTag(R.id.stencil__view_listorder_item_listitem_price);
			TextView centsTv = (TextView) v.getTag(R.id.stencil__view_listorder_item_listitem_cents);
			TextView skuTextView = (TextView) v.getTag(R.id.stencil__view_listorder_item_listitem_sku);
			TextView qtyTextView = (TextView) v.getTag(R.id.stencil__view_listorder_item_listitem_quantity);
			ImageView imageViewDelete = (ImageView) v.getTag(R.id.stencil__view_listorder_item_listitem_delete);

			final CartItem item = getItem(position);

			String[] prices = NumberUtils.getDecimalNumberParts(item.basePrice);
			String price = prices[0];
			String cents = prices[1];

			// The image is decoded from its stored file path on every bind, on the calling thread;
			// a file that cannot be decoded gives null, which leaves the image empty.
			imageView.setImageBitmap(BitmapFactory.decodeFile(item.drawablePath));
			titleTextView.setText(item.description);

			if (hidePriceCatalog) {
				priceTvTitle.setVisibility(View.INVISIBLE);
				priceTv.setVisibility(View.INVISIBLE);
				centsTv.setVisibility(View.INVISIBLE);
			} else {
				priceTvTitle.setVisibility(View.VISIBLE);
				priceTv.setVisibility(View.VISIBLE);
				centsTv.setVisibility(View.VISIBLE);
				priceTv.setText(price);
				centsTv.setText(cents);
			}

			skuTextView.setText(item.sku);
			// %02d shows a quantity of 5 as 05.
			qtyTextView.setText(String.format("%02d", item.quantity));

			// A new listener is set on every bind, so a recycled row deletes the item it now
			// shows. The order matters: first the provider delete and total update, then
			// notifyChange reloads from the provider, then the outside listener refreshes.
			imageViewDelete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					deleteOrderItem(cartId, item.sku, item.basePrice);
					notifyChange();
					notifyRefresh();
				}
			});

			return v;
		}
	}


	/**
	 * Set by the opener to be told when items are deleted here; it may be left unset.
	 */
	public void setRefreshCartContentListener(DynamicCatalogFragment.RefreshCartContentListener refreshCartContentListener) {
		this.refreshContentListener = refreshCartContentListener;
	}

	private void notifyRefresh() {
		if (refreshContentListener != null) {
			refreshContentListener.refreshCartList();
		}
	}

	/**
	 * Reloads the rows after a delete, refills the adapter in place and recomputes the header.
	 */
	private void notifyChange() {
		items = getOrderItems(cartId);
		adapter.clear();
		adapter.addAll(items);
		adapter.notifyDataSetChanged();
		refreshTotal();
	}

	/**
	 * Returns line1 minus line2. Input is parsed with '.' as the decimal separator whatever the
	 * locale (',' is read as '.'), and the result has two decimals in the default locale. Example:
	 * "10.50" and "3.25" give 7.25, which prints as "7.25". If a parse fails, the stack trace is
	 * printed and that value stays 0; a bad line1 gives "0.00".
	 */
	private String rest(String line1, String line2) {
		// Only the decimal separator is changed, so grouping and the other symbols still follow
		// the default locale.
		DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.getDefault());
		otherSymbols.setDecimalSeparator('.');
		DecimalFormat df = new DecimalFormat("0.#", otherSymbols);
		double d1 = 0;
		double d2 = 0;
		try {
			d1 = df.parse(line1.replace(',', '.')).doubleValue();
			d2 = df.parse(line2.replace(',', '.')).doubleValue();
		} catch (ParseException e) {
			e.printStackTrace();
		}

		double result = d1 - d2;
		String resultString = String.format("%.2f", result);
		return resultString;
	}

	/**
	 * Recomputes the header from the rows now stored. The total is the sum of each row's
	 * basePrice, not multiplied by quantity, and the count is the number of rows. For prices
	 * "2.50" and "1.25" it passes "3.75" to getDecimalNumberParts and shows a count of 2, without
	 * the two-digit padding used in onViewCreated.
	 */
	private void refreshTotal() {
		items = getOrderItems(cartId);
		double total = 0;
		int totalItems = 0;
		for (CartItem cartItem : items) {
			total += Double.parseDouble(cartItem.basePrice);
			totalItems++;
		}

		String[] prices = NumberUtils.getDecimalNumberParts(String.valueOf(total));
		String price = prices[0];
		String cents = prices[1];

		// These texts are set even when prices are hidden; the visibility set in onViewCreated is
		// left as it was.
		priceTv.setText(price);
		centsTv.setText(cents);
		totalItemsTv.setText(String.valueOf(totalItems));
	}
}
