package com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces;

/**
 * Clase con el Query con los columnas que se utilizan para mostrar cartItems.
 * 
 */
public interface CartItemsQuery {
  /**
   * The indexes below refer to this projection only, not to the nested CartItemsQuery in
   * SendCartFragment.
   */
  final String[] PROJECTION = { "cart_items.product_name",
      "cart_items.quantity", "cart_items.unit_price",
      "cart_items.sku", "cart_items.drawable_path",
      "cart_items.buyerType" };

  int PRODUCTNAME = 0;
  int QUANTITY = 1;
  int UNITPRICE = 2;
  int SKU = 3;
  int PATH = 4;
  int BUYERTYPE = 5;
}
