/*
 * Plain mutable data holder for one cart line, with prices kept as text and a long cartId matching
 * the type of a cart's id.
 */
package com.nordenia.stencil.lib.core.catalogs.entity;

public class CartItem {
	public String sku;
	public String name;
	public String basePrice;
	public String uom;
	public int quantity;
	public String drawablePath;
	public String discriminator;
	public String description;
	public String catalogId;
	public String catalogPage;
	public long cartId;
}
