/*
 * Plain mutable holder for one product entry; the constructor only stores its six text values,
 * with price and quantity kept as strings.
 */
package com.nordenia.stencil.lib.core.catalogs.entity;

public class ProductItem {
	
	public ProductItem(String sku, String title, String drawablePath, String price, String qty, String discriminator) {
		this.price = price;
		this.title = title;
		this.drawablePath = drawablePath;
		this.sku = sku;
		this.discriminator= discriminator;
		this.qty= qty;
	}

	public String price;
	public String title;
	public String drawablePath;
	public String sku;
	public String discriminator;
	public String qty;

	
}
