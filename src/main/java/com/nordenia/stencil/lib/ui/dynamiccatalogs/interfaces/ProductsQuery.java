package com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces;

/**
* Clase con el Query con los columnas que se utilizan para mostrar Productos.
* 
*/
public interface ProductsQuery {
 /**
  * Columns come from products, prices_lists and assets. prices_lists.priceList sits at index 10
  * and has no named constant.
  */
 final String[] PROJECTION = { "products._id", "products.catalogId",
     "products.catalogPage", "products.name",
     "products.description", "products.sku",
     "prices_lists.ammount", "assets.contentpath",
     "products.discriminator", "products.custom1", "prices_lists.priceList"};

 int ID = 0;
 int CATALOGID = 1;
 int CATALOGPAGE = 2;
 int NAME = 3;
 int DESCRIPTION = 4;
 int SKU = 5;
 int PRICE = 6;
 int CONTENTPATH = 7;
 int DESCRIMINATOR = 8;
 int CUSTOM1 = 9;
}
