package com.nordenia.stencil.lib.ui.enroll.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.nordenia.networkbuilder.core.common.entity.Product;
import com.nordenia.stencil.lib.ui.enroll.OrderItemFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Pager of the featured products, one {@link OrderItemFragment} card a page (three cards a screen
 * on tablets). Each quantity change is reported to the data set observers, which recompute the
 * totals.
 */
public class ItemsAdapter extends FragmentStatePagerAdapter {

	private final List<Product> products = new ArrayList<Product>();
	private final boolean isTablet;

	public ItemsAdapter(FragmentManager fm, Context context, boolean isTablet) {
		super(fm);
		this.isTablet = isTablet;
	}

	public void setProducts(List<Product> newProducts) {
		products.clear();
		if (newProducts != null) {
			products.addAll(newProducts);
		}
		notifyDataSetChanged();
	}

	public List<Product> getItems() {
		return new ArrayList<Product>(products);
	}

	/** The card changed its product first; the pager's copy takes its quantity. */
	public void increaseQuantity(Product product) {
		updateQuantity(product);
	}

	public void decreaseQuantity(Product product) {
		updateQuantity(product);
	}

	private void updateQuantity(Product product) {
		int index = products.indexOf(product);
		if (index >= 0) {
			products.get(index).Qty = product.Qty;
		}
		notifyDataSetChanged();
	}

	@Override
	public Fragment getItem(int position) {
		return OrderItemFragment.newInstance(this, products.get(position));
	}

	@Override
	public int getCount() {
		return products.size();
	}

	/** Pages are rebuilt on each change, so they show the current products and quantities. */
	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}

	@Override
	public float getPageWidth(int position) {
		return isTablet ? 1f / 3 : 1f;
	}
}
