/*
 * Plain mutable data holder for one cart and the list of items it contains.
 */
package com.nordenia.stencil.lib.core.catalogs.entity;

import java.util.List;

public class Cart {
	public long id;
	public String name;
	public String total;
	public long creationDate;
	public String type;
	public String buyerType;
	public int syncronized;
	public List<CartItem> items;
}
