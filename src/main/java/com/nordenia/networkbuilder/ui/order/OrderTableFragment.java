package com.nordenia.networkbuilder.ui.order;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.nordenia.networkbuilder.R;
import com.nordenia.stencil.lib.core.catalogs.entity.Cart;
import com.nordenia.stencil.lib.core.catalogs.entity.CartItem;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.DynamicCatalogFragment;

/**
 * Tablet form of the saved orders: the carts, with the filters and the long-press delete of
 * OrdersFragment, on the left, and the items of the tapped cart (OrdersItemFragment, where they are
 * edited and checked out) on the right. An edit there refreshes the cart's row.
 */
public class OrderTableFragment extends OrdersFragment implements DynamicCatalogFragment.RefreshCartContentListener {

	private Cart shownCart;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.networkbuilder__fragment_order_table, container, false);
	}

	/**
	 * Shows the cart's items in the right pane, with the arguments OrdersFragment gives them.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		shownCart = (Cart) parent.getItemAtPosition(position);
		int totalItems = 0;
		for (CartItem item : shownCart.items) {
			totalItems += item.quantity;
		}
		Bundle b = new Bundle();
		b.putLong(EXTRA_CART_ID, shownCart.id);
		b.putString(EXTRA_CART_NAME, shownCart.name);
		b.putString(EXTRA_CART_TOTAL, shownCart.total);
		b.putInt(EXTRA_CART_TOTAL_ITEMS, totalItems);
		b.putBoolean(EXTRA_FROM_CATALOGS, false);
		b.putString(EXTRA_MEMBER_TYPE, Integer.parseInt(shownCart.type) == 1 ? "Promoter" : "Customer");
		b.putInt(EXTRA_SYNCRONIZED, shownCart.syncronized);
		OrdersItemFragment itemsFragment = new OrdersItemFragment();
		itemsFragment.setArguments(b);
		itemsFragment.setRefreshCartContentListener(this);
		getChildFragmentManager().beginTransaction().replace(R.id.networkbuilder__order_table_items, itemsFragment).commit();
	}

	/**
	 * Reads the shown cart's stored total again and redraws the rows, whose item counts are read
	 * when they are drawn.
	 */
	@Override
	public void refreshCartList() {
		Cursor cur = getActivity().getContentResolver().query(new StencilContentUri(getActivity()).getCartsUri(),
				new String[] { "carts.total" }, "cart_id=?", new String[] { String.valueOf(shownCart.id) }, null);
		if (cur.moveToFirst()) {
			shownCart.total = cur.getString(0);
		}
		cur.close();
		ListView cartList = (ListView) getView().findViewById(R.id.stencil_cart_view_listorder);
		((BaseAdapter) cartList.getAdapter()).notifyDataSetChanged();
	}
}
