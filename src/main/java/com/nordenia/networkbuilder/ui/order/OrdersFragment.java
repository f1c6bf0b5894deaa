/*
 * Shows the current subscriber's saved carts as a list of orders, filtered by order type and sync
 * state from a right-hand drawer menu. onViewCreated loads all carts through getCart, binds them
 * to OrderAdapter and builds the drawer menu. A tap in that menu updates the selection through
 * updateSelectMenuRight, turns it into two filter codes with getFilters and reloads through
 * notifyChange. A tap on a cart opens OrdersItemFragment with the cart's details in a Bundle, and
 * a long press asks to delete the cart and its items, then reloads with the menu's current
 * filters. All data comes from content provider queries on the carts and cart items URIs.
 */
package com.nordenia.networkbuilder.ui.order;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.api.vo.ProfileVO;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.networkbuilder.R;
import com.nordenia.stencil.lib.core.catalogs.entity.Cart;
import com.nordenia.stencil.lib.core.catalogs.entity.CartItem;
import com.nordenia.stencil.lib.core.director.TTAHelper;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.ui.BaseFragment;
import com.nordenia.stencil.lib.ui.MainActivity;
import com.nordenia.stencil.lib.ui.resource.ListAdapterMenuRight;
import com.nordenia.stencil.lib.ui.resource.ListAdapterMenuRight.ItemMenuRight;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;
import com.nordenia.stencil.lib.ui.util.NumberUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own click and long-click listener for the order list; carts and adapter are shared
 * between the first load in onViewCreated and every later reload.
 */
public class OrdersFragment extends BaseFragment implements OnItemClickListener, OnItemLongClickListener {
	/**
	 * Bundle keys under which onItemClick passes the chosen cart to OrdersItemFragment.
	 */
	public static final String EXTRA_SYNCRONIZED = "sincronized";
	public static final String EXTRA_CART_ID = "cartId";
	public static final String EXTRA_CART_NAME = "cartName";
	public static final String EXTRA_CART_TYPE = "cartType";
	public static final String EXTRA_CART_TOTAL = "total";
	public static final String EXTRA_FROM_CATALOGS = "fromCatalogs";
	public static final String EXTRA_CART_TOTAL_ITEMS = "totalItems";
	public static final String EXTRA_MEMBER_TYPE = "MemberType";
	/**
	 * Type filter codes passed as filter1 to getCart; FILTER_ALL (2) drops the type_order
	 * condition, and the other values are compared to type_order as text.
	 */
	private final int FILTER_CUSTOMER = 0;
	private final int FILTER_MYORDER = 1;
	private final int FILTER_ALL = 2;
	/**
	 * Sync filter codes passed as filter2 to getCart and compared to the sincronized column;
	 * FILTER_ALL (2) is the no-constraint value here as well.
	 */
	private final int FILTER_NOTSINCRONIZED = 0;
	private final int FILTER_SINCRONIZED = 1;
	@Inject
	private MobileLibraryManager mobileLibraryManager;
	@Inject
	private Application application;
	@Inject
	private TTAHelper ttaService;

	/**
	 * Latest query result; it is replaced on each reload, while the adapter keeps the list it was
	 * built with.
	 */
	private List<Cart> carts;
	private OrderAdapter adapter;
	private ListView cartList;
	/**
	 * Drawer menu adapter whose item ids equal their positions: 0 and 4 are headers, 1-3 are sync
	 * states and 5-7 are order types.
	 */
	private ListAdapterMenuRight listAdapterMenu;
	private boolean hidePriceCatalog;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.stencil__activity_view_listorder,
				container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Boolean.valueOf gives true only for the text "true" in any case; any other value hides
		// nothing.
		hidePriceCatalog = Boolean.valueOf(application
				.getString(R.bool.HIDE_PRICE));
		String title = getString(R.string.stencil__catalog_list_order);
		ActionBarCustomizationUtil.makeActionBar(title, getActivity());
		// The first load uses no type or sync constraint, which matches the menu items preselected
		// in getItemsAdapter (ids 1 and 5).
		carts = getCart(FILTER_ALL, FILTER_ALL);
		adapter = new OrderAdapter(getActivity(),
				R.layout.stencil__activity_view_listorder_item, carts);
		cartList = (ListView) view.findViewById(R.id.stencil_cart_view_listorder);
		cartList.setAdapter(adapter);
		cartList.setOnItemClickListener(OrdersFragment.this);
		cartList.setOnItemLongClickListener(OrdersFragment.this);

		// The menu adapter is handed to the activity's right drawer list, which this fragment then
		// sets to single choice and listens to.
		listAdapterMenu = getItemsAdapter();
		((MainActivity) getActivity())
				.setMenuListRightAdapter(listAdapterMenu);
		ListView listView = ((MainActivity) getActivity()).getMenuListRight();
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Nota: Se hace una validación de aca que estoy parado en un
				// elemento de tipo ITEM_VIEW
				if (listAdapterMenu.getItemViewType(position) == 0) {
					ArrayList<ItemMenuRight> mData = updateSelectMenuRight(
							listAdapterMenu, position);
					// Example: tapping position 2 selects id 2 and keeps id 5, so getFilters
					// returns {0, 2} and notifyChange(2, 0) loads all order types with sincronized
					// = 0.
					int[] filters = getFilters(mData);
					// getFilters puts the sync code in index 0 and the type code in index 1, while
					// notifyChange takes the type code first, hence the swapped order.
					notifyChange(filters[1], filters[0]);
				}

			}

		});
		// Replaces the action bar set above with one whose two buttons toggle the right (END)
		// filter drawer and the left (START) menu drawer, each after closing all drawers.
		ActionBarCustomizationUtil.makeActionBar(title, "",
				R.drawable.filtros, new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						DrawerLayout dLayout = ((MainActivity) OrdersFragment.this.getActivity()).getDrawerLayout();
						dLayout.closeDrawers();
						if (dLayout.isDrawerOpen(Gravity.END)) {
		                    dLayout.closeDrawer(Gravity.END);
		                } else
		                	dLayout.openDrawer(Gravity.END);
					}
				}, "", R.drawable.ic_menu_menu, new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					DrawerLayout dLayout = ((MainActivity) OrdersFragment.this.getActivity()).getDrawerLayout();
					dLayout.closeDrawers();
					if (dLayout.isDrawerOpen(Gravity.START)) {
	                    dLayout.closeDrawer(Gravity.START);
	                } else
	                	dLayout.openDrawer(Gravity.START);
				}
			}, getActivity());
	}

	/**
	 * Builds the eight-row filter menu; each id equals the row's position, which
	 * cleanSelectedFilter, updateSelectMenuRight and getFilters rely on. The first item of each
	 * group starts selected, so the initial state maps to FILTER_ALL for both filters.
	 */
	private ListAdapterMenuRight getItemsAdapter() {
		String[] mTempArray = getResources().getStringArray(
				R.array.stencil__spinner_filter_state);
		ListAdapterMenuRight menuAdapter = new ListAdapterMenuRight(getActivity());
		ItemMenuRight mItem = new ItemMenuRight(0, getString(R.string.stencil__spinner_filter_state_name), false);
		menuAdapter.addSectionHeaderItem(mItem);
		ItemMenuRight mItem2 = new ItemMenuRight(1, mTempArray[0], true);
		menuAdapter.addItem(mItem2);
		ItemMenuRight mItem3 = new ItemMenuRight(2, mTempArray[1], false);
		menuAdapter.addItem(mItem3);
		ItemMenuRight mItem4 = new ItemMenuRight(3, mTempArray[2], false);
		menuAdapter.addItem(mItem4);

		ItemMenuRight mItem5 = new ItemMenuRight(4, getString(R.string.stencil__spinner_filter_name), false);
		menuAdapter.addSectionHeaderItem(mItem5);

		mTempArray = getResources().getStringArray(R.array.stencil__spinner_filter);
		ItemMenuRight mItem6 = new ItemMenuRight(5, mTempArray[0], true);
		menuAdapter.addItem(mItem6);
		ItemMenuRight mItem7 = new ItemMenuRight(6, mTempArray[1], false);
		menuAdapter.addItem(mItem7);
		ItemMenuRight mItem8 = new ItemMenuRight(7, mTempArray[2], false);
		menuAdapter.addItem(mItem8);
		return menuAdapter;
	}

	/**
	 * Makes the tapped row the only selected one in its group, pushes the changed list back into
	 * the adapter and redraws it, then closes all drawers and toggles the END drawer according to
	 * isDrawerOpen. Writing at the item's id works only because ids equal positions.
	 */
	private ArrayList<ItemMenuRight> updateSelectMenuRight(ListAdapterMenuRight listAdapterMenu, int position){
		ArrayList<ItemMenuRight> mData = listAdapterMenu.getmData();
		mData = cleanSelectedFilter(position, mData);

		ItemMenuRight itemMenuRight = listAdapterMenu.getItem(position);
		itemMenuRight.setSelected(true);
		mData.set(itemMenuRight.getId(), itemMenuRight);

		listAdapterMenu.setmData(mData);
		listAdapterMenu.notifyDataSetChanged();
		DrawerLayout dLayout = ((MainActivity) getActivity()).getDrawerLayout();
		dLayout.closeDrawers();
		if (dLayout.isDrawerOpen(Gravity.END)) {
            dLayout.closeDrawer(Gravity.END);
        } else
        	dLayout.openDrawer(Gravity.END);
		return mData;
	}

	/**
	 * Sets false to the selection members of mData to unselect all of them when
	 * a selection is beeing looking for
	 *
	 * @param position
	 * @param mData
	 * @return mData
	 */
	private ArrayList<ItemMenuRight> cleanSelectedFilter(int position,
			ArrayList<ItemMenuRight> mData) {
		// Defaults to the order type group (5-7); a position in 1-3 picks the sync state group
		// instead. Example: position 6 clears 5, 6 and 7 and leaves 1-3 untouched.
		int initIndex = 5;
		int topIndex = 7;
		if (position >= 1 && position <= 3) {
			initIndex = 1;
			topIndex = 3;
		}

		for (int i = initIndex; i <= topIndex; i++) {
			ItemMenuRight itemMenuRight = mData.get(i);
			itemMenuRight.setSelected(false);
			mData.set(i, itemMenuRight);
		}
		return mData;
	}

	/**
	 * Gets filtros
	 * @param mData  List type
	 * @return filtros array
	 */
	private int[] getFilters(ArrayList<ItemMenuRight> mData) {
		// Each slot stays 0 when no item of its group is selected, and 0 equals
		// FILTER_NOTSINCRONIZED or FILTER_CUSTOMER.
		int[] filters = new int[2];
		int filterSyncronized = 0;
		int filterCard = 0;
		// Headers are built unselected, so ids 1-3 set the sync choice and ids 5-7 the type
		// choice; if several in a group are selected, the last one in list order wins.
		for (ItemMenuRight itemMenuRight : mData) {
			if (itemMenuRight.isSelected())
				if (itemMenuRight.getId() >= 1 && itemMenuRight.getId() <= 3) {
					filterSyncronized = itemMenuRight.getId();
				} else {
					filterCard = itemMenuRight.getId();
				}

		}

		// Example: ids 3 and 7 selected give filters[0] = FILTER_SINCRONIZED (1) and filters[1] =
		// FILTER_MYORDER (1).
		switch (filterSyncronized) {
		case 1:
			filters[0] = FILTER_ALL;
			break;
		case 2:
			filters[0] = FILTER_NOTSINCRONIZED;
			break;
		case 3:
			filters[0] = FILTER_SINCRONIZED;
			break;
		}
		switch (filterCard) {
		case 5:
			filters[1] = FILTER_ALL;
			break;
		case 6:
			filters[1] = FILTER_CUSTOMER;
			break;
		case 7:
			filters[1] = FILTER_MYORDER;
			break;

		}
		return filters;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Redraws rows without re-querying carts; getView still recounts each cart's quantities,
		// so item counts changed elsewhere show up.
		adapter.notifyDataSetChanged();
	}

	/**
	 * filter1 is the type_order code and filter2 the sincronized code; the value 2 leaves that
	 * column out of the WHERE clause, giving four clause shapes, and every shape restricts rows to
	 * the current buyer.
	 */
	private List<Cart> getCart(int filter1, int filter2) {
		// If the profile lookup throws LeapException the buyer stays empty and the query is run
		// with an empty buyer argument.
		String buyer = "";
		try {
			ProfileVO profile = mobileLibraryManager.getProfileService()
					.getCurrentProfile();
			buyer = profile.getSubscriberId();
		} catch (LeapException e) {
			e.printStackTrace();
		}
		String whereClause = null;
		String[] selectionArgs = null;
		if (filter1 == 2 && filter2 == 2) {
			whereClause = "buyer=?";
			selectionArgs = new String[] { buyer };
		} else if (filter1 == 2 && filter2 != 2) {
			whereClause = "buyer=? AND sincronized =?";
			selectionArgs = new String[] { buyer, String.valueOf(filter2) };
		} else if (filter1 != 2 && filter2 == 2) {
			whereClause = "buyer=? AND type_order =?";
			selectionArgs = new String[] { buyer, String.valueOf(filter1) };
		} else if (filter1 != 2 && filter2 != 2) {
			whereClause = "buyer=? AND type_order =?  AND sincronized =?";
			selectionArgs = new String[] { buyer, String.valueOf(filter1),
					String.valueOf(filter2) };
		}

		StencilContentUri stencilContent = new StencilContentUri(getActivity());
		List<Cart> carts = new ArrayList<Cart>();
		Cursor cur = getActivity().getContentResolver().query(
				stencilContent.getCartsUri(), OrderQuery.PROJECTION,
				whereClause, selectionArgs, null);
		// Each cart's items are loaded with a separate query in getItems, so one load runs the
		// carts query plus one query per cart.
		while (cur.moveToNext()) {
			Cart cart = new Cart();
			cart.id = cur.getLong(OrderQuery.CARTID);
			cart.name = cur.getString(OrderQuery.NAME);
			cart.type = cur.getString(OrderQuery.TYPEORDER);
			cart.syncronized = cur.getInt(OrderQuery.SYNCRONIZED);
			cart.total = cur.getString(OrderQuery.TOTAL);
			cart.items = getItems(cart.id);
			carts.add(cart);
		}
		if (cur != null) {
			cur.close();
		}
		return carts;
	}

	private List<CartItem> getItems(long cartId) {
		List<CartItem> items = new ArrayList<CartItem>();
		StencilContentUri stencilContent = new StencilContentUri(getActivity());
		String whereClause = "cart_id=?";
		Cursor cur = getActivity().getContentResolver().query(
				stencilContent.getCartItemsUri(),
				OrderQueryItem.PROJECTION,
				whereClause,
				new String[] { String.valueOf(cartId) },
				null);
		while (cur.moveToNext()) {
			CartItem cartItem = new CartItem();
			cartItem.cartId = cur.getLong(OrderQueryItem.CARTID);
			cartItem.sku = cur.getString(OrderQueryItem.SKU);
			cartItem.name = cur.getString(OrderQueryItem.PRODUCTNAME);
			// unit_price is read as a double and stored as its String.valueOf text; for example
			// 12.5 becomes "12.5".
			cartItem.basePrice = String.valueOf(cur.getDouble(OrderQueryItem.UNITPRICE));
			cartItem.quantity = cur.getInt(OrderQueryItem.QUANTITY);
			items.add(cartItem);
		}
		if (cur != null) {
			cur.close();
		}
		return items;
	}

	/**
	 * Returns the sum of the quantity column over the cart's item rows rather than the row count;
	 * rows with quantities 2 and 3 give 5, and a cart with no rows gives 0.
	 */
	private int getCountItem(long cartId) {
		StencilContentUri stencilContent = new StencilContentUri(getActivity());
		String whereClause = "cart_id=?";
		Cursor cur = getActivity().getContentResolver().query(
				stencilContent.getCartItemsUri(),
				OrderItemQuery.PROJECTION,
				whereClause,
				new String[] { String.valueOf(cartId) },
				null);
		int i = 0;
		while (cur.moveToNext()) {
			i += cur.getInt(OrderItemQuery.QUANTITY);
		}
		if (cur != null) {
			cur.close();
		}
		return i;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Cart cart = (Cart) parent.getItemAtPosition(position);
		int totalItems = getCountItem(cart.id);
		// type is parsed as an integer: 1 maps to "Promoter" and any other number to "Customer",
		// while non-numeric text throws NumberFormatException.
		String memberType = Integer.parseInt(cart.type) == 1 ? "Promoter" : "Customer";

		OrdersItemFragment orderItemFragment = new OrdersItemFragment();
		Bundle b = new Bundle();
		b.putLong(EXTRA_CART_ID, cart.id);
		b.putString(EXTRA_CART_NAME, cart.name);
		b.putString(EXTRA_CART_TOTAL, cart.total);
		b.putInt(EXTRA_CART_TOTAL_ITEMS, totalItems);
		b.putBoolean(EXTRA_FROM_CATALOGS, false);
		b.putString(EXTRA_MEMBER_TYPE, memberType);
		b.putInt(EXTRA_SYNCRONIZED, cart.syncronized);
		orderItemFragment.setArguments(b);
		FragmentManager fm = getActivity().getSupportFragmentManager();
		// The detail fragment replaces content_frame and is added to the back stack, so Back
		// returns to this list.
		fm.beginTransaction().setCustomAnimations(R.animator.slide_left_in, R.animator.slide_left_out, R.animator.slide_right_in, R.animator.slide_right_out)
		.replace(R.id.content_frame, orderItemFragment).addToBackStack(null).commit();

	}

	/**
	 * The deletes run only after the positive button is pressed; the negative button just
	 * dismisses the dialog.
	 */
	private void deleteCart(final String cartId) {
		AlertDialog dialog = new AlertDialog.Builder(getActivity())
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setMessage(R.string.stencil__catalog_delete_order)
				.setPositiveButton(android.R.string.yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// Item rows are deleted before the cart row, and both deletes use
								// the same cart_id clause and argument.
								String whereClause = "cart_id=?";
								StencilContentUri stencilContent = new StencilContentUri(
										OrdersFragment.this.getActivity());
								OrdersFragment.this
										.getActivity()
										.getContentResolver()
										.delete(stencilContent.getCartItemsUri(),
												whereClause,
												new String[] { cartId });
								OrdersFragment.this
										.getActivity()
										.getContentResolver()
										.delete(stencilContent.getCartsUri(),
												whereClause,
												new String[] { cartId });
								// send log to TTA
								String detailActionParams = ";action=delete;";
								ttaService.sendLog(
										"UseFeature",
										"List", "0",
										 detailActionParams ,
										"",
										"");

								// Reloads with whatever filters the drawer menu currently shows,
								// so the deleted cart disappears without resetting the chosen
								// filters.
								int[] filters = getFilters(listAdapterMenu.getmData());
								notifyChange(filters[1], filters[0]);
							}
						}).setNegativeButton(android.R.string.no, null).create();
		dialog.show();
	}

	/**
	 * Projection used by getCountItem; the int constants are column indexes into PROJECTION and
	 * must follow its order.
	 */
	private interface OrderItemQuery {
		String SELECTION = "cart_id=?";
		String[] PROJECTION = {
				"cart_items.cart_id",
				"cart_items.quantity"
		};
		int CARTID = 0;
		int QUANTITY = 1;
	}

	/**
	 * Cart columns read by getCart; each index constant must match its column's place in
	 * PROJECTION.
	 */
	private interface OrderQuery {
		String[] PROJECTION = {
				"carts.cart_id",
				"carts.name",
				"carts.type_order",
				"carts.sincronized",
				"carts.total"
		};
		int CARTID = 0;
		int NAME = 1;
		int TYPEORDER = 2;
		int SYNCRONIZED = 3;
		int TOTAL = 4;
	}

	/**
	 * Item columns read by getItems; the index constants follow PROJECTION's order.
	 */
	private interface OrderQueryItem {
		String[] PROJECTION = {
				"cart_items.cart_id",
				"cart_items.sku",
				"cart_items.product_name",
				"cart_items.unit_price",
				"cart_items.quantity"
		};
		int CARTID =  0;
		int SKU = 1;
		int PRODUCTNAME = 2;
		int UNITPRICE = 3;
		int QUANTITY = 4;
	}

	/**
	 * Binds each Cart to a row showing its name, its summed item quantity and, unless prices are
	 * hidden, its total split into two text parts.
	 */
	private class OrderAdapter extends ArrayAdapter<Cart> {
		private final LayoutInflater inflater;

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				view = inflater.inflate(
						R.layout.stencil__activity_view_listorder_item, parent,
						false);
				// Child views are stored as tags keyed by their own ids, so recycled rows reuse
				// them without calling findViewById again.
				view.setTag(R.id.stencil__view_listorder_name,
						view.findViewById(R.id.stencil__view_listorder_name));
				view.setTag(R.id.linear_total,
						view.findViewById(R.id.linear_total));
				view.setTag(R.id.stencil__view_listorder_amount, view.findViewById(
						R.id.stencil__view_listorder_amount));
				view.setTag(R.id.stencil__view_listorder_price,
						view.findViewById(R.id.stencil__view_listorder_price));
				view.setTag(R.id.stencil__view_listorder_price_cents, view.findViewById(
						R.id.stencil__view_listorder_price_cents));
			}

			LinearLayout layout = (LinearLayout) view.getTag(R.id.linear_total);
			TextView nameTextView = (TextView) view
					.getTag(R.id.stencil__view_listorder_name);
			TextView amountTextView = (TextView) view.getTag(
					R.id.stencil__view_listorder_amount);
			TextView priceTextView = (TextView) view
					.getTag(R.id.stencil__view_listorder_price);
			TextView priceTextView_cents = (TextView) view
					.getTag(R.id.stencil__view_listorder_price_cents);

			Cart item = getItem(position);
			// The first part is shown after the currency symbol in the price view, the second in
			// the cents view.
			String[] parts = NumberUtils.getDecimalNumberParts(item.total);
			String sign =  parts[0];
			String cents =  parts[1];
			// Runs a quantity query for the cart each time a row is bound.
			int cant = getCountItem(item.id);
			amountTextView.setText(cant + " item(s)");

			nameTextView.setText(item.name);
			// With prices hidden the total block is removed and the item count is aligned to the
			// parent's right edge to take its place.
			if (hidePriceCatalog){
				layout.setVisibility(View.GONE);
				RelativeLayout.LayoutParams lp=(RelativeLayout.LayoutParams)amountTextView.getLayoutParams();
				lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				amountTextView.setLayoutParams(lp);
			}
			else{
				layout.setVisibility(View.VISIBLE);
				priceTextView.setText(getString(R.string.stencil__currency_symbol) + " " + sign);
				priceTextView_cents.setText(cents);
			}
			return view;
		}

		public OrderAdapter(Context context, int resource, List<Cart> objects) {
			super(context, resource, objects);
			inflater = LayoutInflater.from(context);
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		Cart cart = (Cart) parent.getItemAtPosition(position);
		// Opens the delete confirmation; the list is reloaded only if the user confirms.
		deleteCart(String.valueOf(cart.id));
		// Returning true reports the long press as consumed.
		return true;
	}

	/**
	 * Parameters follow getCart: type code first, sync code second. The adapter keeps the list it
	 * was built with, so its rows are swapped by clear and addAll; reassigning carts alone would
	 * not change what is shown.
	 */
	private void notifyChange(int filter1, int filter2) {
		carts = getCart(filter1, filter2);
		adapter.clear();
		adapter.addAll(carts);
		adapter.notifyDataSetChanged();

	}
}
