/*
 * Shows one buyer type as an icon that CustomerTypes picks from the type string, with the string's
 * first character as text beside it. Both child views are looked up once, right after the layout
 * is inflated into this LinearLayout.
 */
package com.nordenia.stencil.lib.ui.catalogs.widget;

import android.content.Context;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.catalogs.entity.CustomerTypes;

/**
 * One buyer type: the check icon of its type number with the type's first letter.
 */
public class BuyerTypeView extends LinearLayout {

	private final ImageView icon;
	private final TextView text;

	public BuyerTypeView(Context context) {
		super(context);
		inflate(context, R.layout.stencil__view_catalog_buyer_type, this);
		icon = (ImageView) findViewById(R.id.stencil__dynamic_catalog_buyer_type_icon);
		text = (TextView) findViewById(R.id.stencil__dynamic_catalog_buyer_type_text);
	}

	public void setBuyerType(String buyerType) {
		icon.setImageResource(CustomerTypes.getResourceIdForCustomerType(getContext(), buyerType));
		// buyerType must hold at least one character, because substring(0, 1) takes the first one;
		// a type "Retail" shows "R".
		text.setText(buyerType.substring(0, 1));
	}
}
