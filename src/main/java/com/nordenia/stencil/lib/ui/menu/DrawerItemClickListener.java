package com.nordenia.stencil.lib.ui.menu;

import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.List;

/**
 * Routes taps on the drawer list to its menu items. One instance serves the whole app, so screens
 * can block leaving them (setNavigationAllowed(false)) while an order is being built.
 */
public interface DrawerItemClickListener extends AdapterView.OnItemClickListener {

	void init(Context context, DrawerLayout drawerLayout, List<MenuItem> items, ListView leftDrawerList,
			int currentPosition);

	/**
	 * Checks the item at position (an index into the items), runs its click and allows navigation again.
	 */
	void selectItem(int position);

	void setLastItemSelected(int position);

	MenuItem getCurrentMenuItem();

	boolean isNavigationAllowed();

	void setNavigationAllowed(boolean isNavigationAllowed);
}
