/*
 * Orderable catalog product, built from a bare name or from one row of the products query whose
 * column positions ProductsQuery fixes. The chosen amount lives in Qty and changes through
 * increase and decrease, where a required product never drops below one. createOrderItem copies
 * the order fields into a new OrderItem. Equality and hashing use only the SKU, so two instances
 * with the same SKU count as one product in sets, maps and list lookups.
 */
package com.nordenia.networkbuilder.core.common.entity;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;

import java.io.Serializable;

public class Product implements Serializable {
	private static final long serialVersionUID = 5497449268811086737L;

	@Expose
	public String Sku;
	@Expose
	public int Qty;
	@Expose
	public double Price;
	@Expose
	public double PV;
	@Expose
	public double UV;
	@Expose
	public String Description;
	@Expose
	public String PromoItemId;
	@Expose
	public double PromoPrice;
	public double tax;
	public String taxCode;

	public boolean isFeatured;
	public boolean isRequired;
	public boolean hasConflict;
	public String orderType;

	/**
	 * Display name returned by toString, fixed at construction.
	 */
	public final String name;
	public String orderItemID = "";
	public String path;
	public String customerType;

	public int bkOdrQty;
	public int availQty;	

	public Product(final String name) {
		this.name = name;
	}	

	/**
	 * Reads the cursor's current row by ProductsQuery positions, so the query must use PROJECTION
	 * in that exact order; PV comes from custom3, UV from custom2 and customerType from custom5.
	 */
	public Product(final Cursor c, final boolean recalculateQtyEnabled) {
		this.name = c.getString(ProductsQuery.NAME);
		this.Sku = c.getString(ProductsQuery.SKU);
		this.Price = c.getDouble(ProductsQuery.PRICE);
		this.path = c.getString(ProductsQuery.CONTENTPATH);
		this.Description = c.getString(ProductsQuery.DESCRIPTION);
		this.customerType = c.getString(ProductsQuery.CUSTOM5);
		this.PV = c.getDouble(ProductsQuery.CUSTOM3);
		this.UV = c.getDouble(ProductsQuery.CUSTOM2);

		// custom1 holds "orderType:featuredFlag:requiredFlag"
		String custom = c.getString(ProductsQuery.CUSTOM1);
		if (custom != null) {
			// TextUtils.split takes a regular expression; for "A:F:R" the parts are A, F and R,
			// giving orderType A, featured and required, while "A" alone leaves both flags false.
			String[] split = TextUtils.split(custom, "\\:");
			
			if(split.length > 1){
				this.isFeatured = "F".equals(split[1]);
				this.isRequired = split.length > 2 && "R".equals(split[2]);
			}
			
			this.orderType = split[0];
			
			// Required products start at one unless quantities are recalculated; when custom1 is
			// null the quantity column is never read and Qty stays 0.
			if (this.isRequired && !recalculateQtyEnabled) {
				this.Qty = 1;
			} else {
				this.Qty = c.getInt(ProductsQuery.QUANTITY);
			}
		}

		/*
		 * Default back order and available quantities.
		 */
		this.bkOdrQty = 0;
		this.availQty = 0;
	}

	public void increase() {
		this.Qty++;
	}
	
	public void decrease() {
		// The floor is one for required products and zero otherwise, so a required product at 1
		// stays at 1.
		if (Qty > (isRequired ? 1 : 0)) {
			Qty--;
		}
	}

	@Override
	public String toString() {
		return this.name;
	}

	/**
	 * Turns the product into an order item.
	 */
	public OrderItem createOrderItem() {
		OrderItem orderItem = new OrderItem();
		orderItem.Qty = Qty;
		orderItem.Sku = Sku;
		orderItem.Price = Price;
		orderItem.UV = UV;
		orderItem.PV = PV;
		orderItem.AvailQty = availQty;
		orderItem.BkOdrQty = bkOdrQty;
		orderItem.Path = path;
		orderItem.Tax = tax;
		orderItem.TaxCode = taxCode;
		return orderItem;
	}

	/**
	 * Writes the current Qty to every product row with this SKU through the content resolver.
	 */
	private void updateQuantitySku(Context context) {
		StencilContentUri mUri = new StencilContentUri(context);
		ContentValues values = new ContentValues();
		values.put("quantity", Qty);
		context.getContentResolver().update(mUri.getProductUri(), values, "sku=?", new String[]{this.Sku});		
	}

	/**
	 * Compares the Sku between products
	 */
	@Override
	public boolean equals(final Object o) {
		if (o instanceof Product) {
			// This product's Sku must be non-null; a null Sku on the other side simply compares
			// unequal.
			return Sku.equals(((Product) o).Sku);
		}
		return false;
	}

	@Override
	public int hashCode() {
		return Sku == null ? 0 : Sku.hashCode();
	}

	public interface ProductsQuery {

		/**
		 * Each index constant below must match its column's position here; PRICE reads the
		 * price-list amount.
		 */
		final static String[] PROJECTION = {
			"products._id",
			"products.catalogId",
			"products.catalogPage",
			"products.name",
			"products.description",
			"products.sku",
			"products.quantity",
			"prices_lists.ammount",				
			"assets.contentpath",
			"products.custom5",
			"prices_lists.priceList",
			"products.custom1",
			"products.custom2",
			"products.custom3",
			"products.custom4"
		};

		final static int ID = 0;
		final static int CATALOGID = 1;
		final static int CATALOGPAGE = 2;
		final static int NAME = 3;
		final static int DESCRIPTION = 4;
		final static int SKU = 5;
		final static int QUANTITY = 6;
		final static int PRICE = 7;
		final static int CONTENTPATH = 8;
		final static int CUSTOM5 = 9;
		final static int PRICELIST = 10;
		final static int CUSTOM1 = 11;
		final static int CUSTOM2 = 12;
		final static int CUSTOM3 = 13;
		final static int CUSTOM4 = 14;
	}
}
