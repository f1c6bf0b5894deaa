package com.nordenia.stencil.lib.ui.menu;

import android.content.Context;
import android.view.View;

import java.util.List;

/**
 * Builds the main drawer: its header view, its items and the item shown first.
 */
public interface FactoryMenu {

	/**
	 * Size in pixels of the header's aperture for a screen density (DisplayMetrics.DENSITY_*).
	 */
	int getApertureSize(int density);

	/**
	 * Index into getItems of the item selected when the main screen opens.
	 */
	int getInitialItem();

	/**
	 * The view shown above the items (drawer list position 0).
	 */
	View getHeader(Context ctx);

	List<MenuItem> getItems(Context ctx);
}
