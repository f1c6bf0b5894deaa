package com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces;

/**
* Clase con el Query con los columnas que se utilizan para mostrar Assets.
* 
*/
public interface AssetQuery {
  /**
   * ASSETID and CONTENTPATH are positions in this PROJECTION; keep both in step.
   */
  final String[] PROJECTION = { "assets.assetid", "assets.contentpath" };

  int ASSETID = 0;
  int CONTENTPATH = 1;
}
