/*
 * Contract for sending carts as an order email and for removing or changing one cart line by cart
 * id and SKU; both edit methods take price, quantity and total as strings plus an optional product
 * list, and return a total string.
 */
package com.nordenia.stencil.lib.core.dynamiccatalogs;

import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.stencil.lib.core.catalogs.entity.Cart;
import com.nordenia.stencil.lib.core.catalogs.entity.EMail;
import com.nordenia.stencil.lib.core.catalogs.entity.ProductItem;

import java.util.List;

import org.json.JSONException;

public interface DynamicCatalogService {
	
	
	public void sendCartInfo(List<Cart> carts, EMail email, boolean fromCatalogs) throws JSONException, LeapException;
	public String deleteCartItem(String cartId, String sku, String price, String qty, String total, List<ProductItem> sentListProduct);
	public String updateCartItem(String cartId, String sku, String price, String qty, String total, List<ProductItem> sentListProduct);
	

}
