/*
 * Lists the current profile's carts from the content provider and lets the user open or delete
 * one. onViewCreated loads the carts once with getCart and hands the list to OrderAdapter. Each
 * row the adapter binds runs its own item-count query through getCountItem. A tap opens
 * OrderItemFragment with the cart's id, name, total and item count. A long press asks for
 * confirmation, deletes the cart's items and then the cart, and notifyChange reloads the list. The
 * price display is turned off as a whole when the HIDE_PRICE resource reads as true.
 */
package com.nordenia.stencil.lib.ui.dynamiccatalogs;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.api.vo.ProfileVO;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.catalogs.entity.Cart;
import com.nordenia.stencil.lib.core.director.TTAHelper;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.ui.BaseFragment;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;
import com.nordenia.stencil.lib.ui.util.NumberUtils;

import java.util.ArrayList;
import java.util.List;

public class OrderFragment extends BaseFragment implements AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener {

	private OrderAdapter adapter;
	private ListView cartList;
	/**
	 * Filled by getCart in onViewCreated and filled again by notifyChange after a delete; the
	 * adapter is created over the first list it holds.
	 */
	private List<Cart> carts;
	/**
	 * True only when the HIDE_PRICE resource text reads "true" under Boolean.valueOf, ignoring
	 * case; any other text gives false.
	 */
	private boolean hidePriceCatalog;

	/**
	 * Argument keys for OrderItemFragment; onItemClick writes the same strings as literals, so a
	 * change here must be made there too.
	 */
	public static final String EXTRA_CART_ID = "cartId";
	public static final String EXTRA_CART_NAME = "cartName";
	public static final String EXTRA_CART_TOTAL = "total";
	public static final String EXTRA_CART_TOTAL_ITEMS = "totalItems";
	public static final String EXTRA_FROM_CATALOGS = "fromCatalogs";

	@Inject
	private Application application;
	
	@Inject
	private MobileLibraryManager mobileLibraryManager;

	@Inject
	private TTAHelper ttaService;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.stencil__activity_view_listorder, container, false);
		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		hidePriceCatalog = Boolean.valueOf(application.getString(R.bool.HIDE_PRICE));

		String title = getString(R.string.stencil__catalog_list_order);
		ActionBarCustomizationUtil.makeActionBar(title, getActivity());
		// The carts are read before the adapter exists so the list starts filled; the query runs
		// on the calling thread.
		carts = getCart();
		adapter = new OrderAdapter(getActivity(), R.layout.stencil__activity_view_listorder_item, carts);
		cartList = (ListView) view.findViewById(R.id.stencil_cart_view_listorder);
		cartList.setAdapter(adapter);
		cartList.setOnItemClickListener(this);
		cartList.setOnItemLongClickListener(this);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// This only redraws the rows, so each row runs getCountItem again and shows the current
		// item count, while names and totals still come from the list loaded in onViewCreated.
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Returns the carts whose buyer column equals the current profile's subscriber id, in provider
	 * order. If the profile lookup throws, the trace is printed and the query still runs with the
	 * buyer value it started with.
	 */
	private List<Cart> getCart() {
		String buyer = "";
		try {
			ProfileVO profileVO = mobileLibraryManager.getProfileService().getCurrentProfile();
			buyer = profileVO.getSubscriberId();
		} catch (LeapException e) {
			e.printStackTrace();
		}

		// Actual selection statement
		String selection = CartsQuery.SELECTION;

		StencilContentUri fulluri = new StencilContentUri(getActivity());
		List<Cart> list = new ArrayList<>();
		// The selection argument binds buyer to the single ? in CartsQuery.SELECTION; the column
		// indexes read below follow the order of CartsQuery.PROJECTION.
		Cursor cursor = getActivity().getContentResolver().query(fulluri.getCartsUri(), CartsQuery.PROJECTION, selection,
				new String[] { buyer }, null);

		while (cursor.moveToNext()) {
			Cart cart = new Cart();
			cart.id = cursor.getLong(CartsQuery.CARTID);
			cart.name = cursor.getString(CartsQuery.NAME);
			cart.total = cursor.getString(CartsQuery.TOTAL);
			list.add(cart);
		}

		if (cursor != null) {
			cursor.close();
		}

		return list;
	}

	/**
	 * Counts the item rows stored for one cart. getCount is read only after moveToNext finds a
	 * first row, so a cart with no items gives 0, and one with 3 item rows gives 3.
	 */
	private int getCountItem(long cartId) {

		StencilContentUri fulluri = new StencilContentUri(getActivity());

		Cursor cursor = getActivity().getContentResolver().query(fulluri.getCartItemsUri(), OrderItemQuery.PROJECTION,
				OrderItemQuery.SELECTION, new String[] { String.valueOf(cartId) }, null);
		int count = 0;
		if (cursor.moveToNext()) {
			count = cursor.getCount();
		}

		if (cursor != null) {
			cursor.close();
		}

		return count;
	}

	/**
	 * Nothing is removed unless the user picks yes. The id arrives as text because it is only used
	 * as a selection argument.
	 */
	private void deleteCart(final String cartId) {
		AlertDialog dialog;
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		dialog = builder.setIcon(android.R.drawable.ic_dialog_alert).setMessage(R.string.stencil__catalog_delete_order)
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String whereStatement = "cart_id=?";
						StencilContentUri fulluri = new StencilContentUri(getActivity());
						// The cart's item rows are deleted first, then the cart row itself, both
						// matched on cart_id. After that a usage event is logged and the list is
						// reloaded from the provider.
						getActivity().getContentResolver().delete(fulluri.getCartItemsUri(), whereStatement,
								new String[] { cartId });
						getActivity().getContentResolver().delete(fulluri.getCartsUri(), whereStatement,
								new String[] { cartId });
						String actionDetail = ";action=delete;";
						ttaService.sendLog("UseFeature", "List", "0", actionDetail, "", "");
						notifyChange();
					}
				}).setNegativeButton(android.R.string.no, null).create();
		dialog.show();
	}

	/**
	 * List Carts Query parameters.
	 */
	private interface CartsQuery {
		String SELECTION = "buyer=?";
		String[] PROJECTION = { "carts.cart_id", "carts.name", "carts.total" };
		/**
		 * Column positions inside PROJECTION; if PROJECTION is reordered, these must change with
		 * it.
		 */
		int CARTID = 0;
		int NAME = 1;
		int TOTAL = 2;
	}

	/**
	 * Cart Items Query parameters.
	 */
	private interface OrderItemQuery {
		String SELECTION = "cart_id=?";
		/**
		 * One column is enough because only the number of returned rows is used.
		 */
		String[] PROJECTION = { "cart_items.cart_id" };
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		final Cart cart = (Cart) parent.getItemAtPosition(position);

		// The item count is queried here so OrderItemFragment can show it without counting again.
		int countOrderItem = getCountItem(cart.id);

		OrderItemFragment orderItems = new OrderItemFragment();

		Bundle args = new Bundle();
		args.putLong("cartId", cart.id);
		args.putString("cartName", cart.name);
		args.putString("total", cart.total);
		args.putInt("totalItems", countOrderItem);
		args.putBoolean("fromCatalogs", false);
		orderItems.setArguments(args);
		FragmentManager manager = getActivity().getSupportFragmentManager();
		FragmentTransaction transaction = manager.beginTransaction();
		// replace together with addToBackStack lets the back key return to this list; the four
		// animations are enter, exit, pop enter and pop exit, in that order.
		transaction.setCustomAnimations(R.animator.slide_left_in, R.animator.slide_left_out, R.animator.slide_right_in,
				R.animator.slide_right_out).replace(R.id.content_frame, orderItems).addToBackStack(null).commit();
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		final Cart cart = (Cart) parent.getItemAtPosition(position);
		deleteCart(String.valueOf(cart.id));
		// The long press is reported as consumed.
		return true;
	}

	/**
	 * Queries the carts again and swaps them into the adapter in place with clear and addAll, so
	 * the deleted cart's row disappears.
	 */
	private void notifyChange() {
		carts = getCart();
		adapter.clear();
		adapter.addAll(carts);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Binds each cart to a row that shows its name, its item count and its total split into whole
	 * and fractional parts.
	 */
	private class OrderAdapter extends ArrayAdapter<Cart> {
		private final LayoutInflater inflater;

		public OrderAdapter(Context context, int textViewResourceId, List<Cart> carts) {
			super(context, textViewResourceId, carts);
			inflater = LayoutInflater.from(context);
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				v = inflater.inflate(R.layout.stencil__activity_view_listorder_item, parent, false);
				// Child views are cached as tags keyed by their own ids, so recycled rows skip
				// findViewById.
				v.setTag(R.id.stencil__view_listorder_name, v.findViewById(R.id.stencil__view_listorder_name));
				v.setTag(R.id.linear_total, v.findViewById(R.id.linear_total));
				v.setTag(R.id.stencil__view_listorder_amount, v.findViewById(R.id.stencil__view_listorder_amount));
				v.setTag(R.id.stencil__view_listorder_price, v.findViewById(R.id.stencil__view_listorder_price));
				v.setTag(R.id.stencil__view_listorder_price_cents,
						v.findViewById(R.id.stencil__view_listorder_price_cents));
			}
			LinearLayout llTotal = (LinearLayout) v.getTag(R.id.linear_total);
			TextView tvName = (TextView) v.getTag(R.id.stencil__view_listorder_name);
			TextView tvAmount = (TextView) v.getTag(R.id.stencil__view_listorder_amount);
			TextView tvPrice = (TextView) v.getTag(R.id.stencil__view_listorder_price);
			TextView tvCents = (TextView) v.getTag(R.id.stencil__view_listorder_price_cents);

			Cart item = getItem(position);

			// Element 0 is shown as the whole part of the total and element 1 as the cents.
			String[] prices = NumberUtils.getDecimalNumberParts(item.total);
			String price = prices[0];
			String cents = prices[1];

			// One provider query runs for each bound row, and it repeats whenever the row is
			// redrawn.
			int countOrderItem = getCountItem(item.id);
			tvAmount.setText(countOrderItem + " item(s)");
			tvName.setText(item.name);
			if (hidePriceCatalog) {
				llTotal.setVisibility(View.GONE);
				// With the total hidden, the item count is pinned to the right edge of its
				// RelativeLayout parent, where the total block would be.
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) tvAmount.getLayoutParams();
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				tvAmount.setLayoutParams(layoutParams);
			} else {
				llTotal.setVisibility(View.VISIBLE);
				tvPrice.setText(price);
				tvCents.setText(cents);
			}
			return v;
		}
	}

}
