package com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces;

/**
 * Clase con el Query con los columnas que se utilizan para mostrar Carts.
 *
 */
public interface CartsQuery {
	/**
	 * These indexes must match the PROJECTION order below; here TOTAL is 4 and BUYERTYPE is 5.
	 */
	int ID = 0;
    int CARTID = 1;
    int DATETIME = 2;
    int NAME = 3;
    int TOTAL = 4;
    int BUYERTYPE = 5;
    int TYPEORDER = 6;
    int EXTRAS = 7;

    String[] PROJECTION = {
        "carts._id", 
        "carts.cart_id",
        "carts.creation_date",
        "carts.name",
        "carts.total",    	
        "carts.buyerType",    	
        "carts.type_order",    	
        "carts.extra_data",    	
    };
}
