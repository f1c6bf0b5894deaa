/*
 * Gives callers the hosting activity's navigation drawer and action bar.
 */
package com.nordenia.stencil.lib.ui;

import android.app.ActionBar;
import android.support.v4.widget.DrawerLayout;

public interface IMenuActivity {

	public DrawerLayout getDrawerLayout();

	public ActionBar getActionBar();

}
