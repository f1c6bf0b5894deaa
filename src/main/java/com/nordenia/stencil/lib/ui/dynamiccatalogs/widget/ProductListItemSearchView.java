/*
 * Fills one search result row. The constructor inflates the row layout into this LinearLayout and
 * finds the three text views once, and set() then writes the SKU, the name and the page label.
 */
package com.nordenia.stencil.lib.ui.dynamiccatalogs.widget;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nordenia.stencil.lib.R;

/**
 * A row of the product search: SKU, name and the catalog page the product is on.
 */
public class ProductListItemSearchView extends LinearLayout {

	private final TextView sku;
	private final TextView name;
	private final TextView page;

	public ProductListItemSearchView(Context context) {
		super(context);
		inflate(context, R.layout.stencil__view_dynamiccataloglist_item_search, this);
		sku = (TextView) findViewById(R.id.stencil__view_dynamicacatlog_listitemsearch_sku);
		name = (TextView) findViewById(R.id.stencil__view_dynamicacatlog_listitemsearch_name);
		page = (TextView) findViewById(R.id.stencil__view_dynamicacatlog_listitemsearch_page);
	}

	public void set(String productSku, String productName, String catalogPage) {
		sku.setText(productSku);
		name.setText(productName);
		// The page is passed as the argument of a format string resource, so the label's wording
		// comes from the resources; catalogPage is inserted as text and is not parsed.
		page.setText(getResources().getString(R.string.stencil__catalog_product_page, catalogPage));
	}
}
