package com.nordenia.stencil.lib.ui.dynamiccatalogs.widget;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.catalogs.entity.CustomerTypes;
import com.nordenia.stencil.lib.ui.util.NumberUtils;

/**
 * A cart in the carts strip of the product screens: its name, its total (whole units and cents)
 * and its buyer type. Products are dropped on it to be added.
 */
public class CartsView extends LinearLayout {

	private final TextView name;
	private final TextView total;
	private final TextView totalCents;
	private final LinearLayout buyerType;

	public CartsView(Context context) {
		super(context);
		inflate(context, R.layout.stencil__view_dynamiccatalog_cart, this);
		name = (TextView) findViewById(R.id.stencil__dynamic_cart_name);
		total = (TextView) findViewById(R.id.stencil__dynamic_cart_total);
		totalCents = (TextView) findViewById(R.id.stencil__dynamic_cart_total_cents);
		buyerType = (LinearLayout) findViewById(R.id.stencil__dynamic_catalog_buyer_type);
	}

	public void set(String cartName, String cartTotal, boolean hidePrice, String cartBuyerType) {
		name.setText(cartName);
		if (hidePrice || cartTotal == null) {
			total.setVisibility(View.GONE);
			totalCents.setVisibility(View.GONE);
		} else {
			String[] parts = NumberUtils.getDecimalNumberParts(cartTotal);
			total.setText(parts[0]);
			totalCents.setText(parts[1]);
			total.setVisibility(View.VISIBLE);
			totalCents.setVisibility(View.VISIBLE);
		}
		CustomerTypes.fillBuyerTypeLinearlayout(buyerType, cartBuyerType);
	}
}
