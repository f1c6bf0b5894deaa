package com.nordenia.stencil.lib.ui.dynamiccatalogs.widget;

import android.content.Context;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.catalogs.entity.CustomerTypes;

/**
 * A product cell of the catalog grid: picture, name, SKU, price (whole units and cents) and the
 * buyer types the product is for.
 */
public class ProductItemView extends LinearLayout {

	private final ImageView image;
	private final TextView title;
	private final TextView sku;
	private final TextView price;
	private final TextView cents;
	private final LinearLayout buyerTypes;

	public ProductItemView(Context context) {
		super(context);
		inflate(context, R.layout.stencil__view_dynamiccatalog_item, this);
		image = (ImageView) findViewById(R.id.stencil__dynamic_catalog_detail_image);
		title = (TextView) findViewById(R.id.stencil__dynamic_catalog_detail_title);
		sku = (TextView) findViewById(R.id.stencil__dynamic_catalog_detail_sku);
		price = (TextView) findViewById(R.id.stencil__dynamic_catalog_detail_price);
		cents = (TextView) findViewById(R.id.stencil__dynamic_catalog_cents);
		buyerTypes = (LinearLayout) findViewById(R.id.stencil__dynamic_catalog_buyer_type);
	}

	/** The buyer types are left out when carts are hidden, as they only tell which cart fits. */
	public void set(String productSku, String name, String productPrice, String path, boolean hidePrice,
			String discriminator, boolean hideCart) {
		title.setText(name);
		sku.setText(productSku);
		ProductViews.showPrice(price, cents, productPrice, hidePrice);
		ProductViews.showImage(image, path);
		CustomerTypes.fillBuyerTypeLinearlayout(buyerTypes, hideCart ? null : discriminator);
	}
}
