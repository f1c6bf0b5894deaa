/*
 * Handles taps on the navigation drawer list. Each tap closes the drawer, turns the tapped row
 * into an index in the menu item list, and then either switches to that item or, if navigation is
 * blocked, asks the user to confirm first. init must run before any click, because it supplies the
 * list, context, drawer and starting selection that every other method reads. selectItem is the
 * one place that moves the checked mark, runs the item's click and records lastClickedPosition,
 * which getCurrentMenuItem reads back. Callers block leaving a screen with
 * setNavigationAllowed(false), and a direct or confirmed selection sets it back to true.
 */
package com.nordenia.stencil.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.nordenia.shaklee.phone.salesfactor.R;
import com.nordenia.stencil.lib.ui.menu.DrawerItemClickListener;
import com.nordenia.stencil.lib.ui.menu.MenuItem;

import java.util.List;

public class DrawerItemClickListenerImpl implements DrawerItemClickListener {

    private ListView mLeftDrawerList;
    private DrawerLayout mDrawerLayout;
    private Context mContext;
    /**
     * Index into items of the selected entry, where -1 means nothing is selected yet; it is set by
     * init, selectItem and setLastItemSelected.
     */
    private int lastClickedPosition = -1;
    private List<MenuItem> items;
    /**
     * 
     * Check if the navigation ins allowed
     */
    private boolean isNavigationAllowed = true;
    
    /* (non-Javadoc)
     * @see com.nordenia.stencil.lib.ui.menu.DrawerItemClickListener#init(android.content.Context, android.support.v4.widget.DrawerLayout, java.util.List, android.widget.ListView, int)
     */
    public void init(Context contex, DrawerLayout drawerLayout, List<MenuItem> items, ListView leftDrawerList,
          final int currentPosition) {
       mLeftDrawerList = leftDrawerList;
       this.items = items;
       mDrawerLayout = drawerLayout;
       mContext = contex;
       this.lastClickedPosition = currentPosition;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
       // Row 0 of the list is the header, so list row n is items index n-1; for example, tapping
       // row 3 selects items.get(2).
       final int nextPosition = position - 1;
 
       closeDrawer();
       // position is > 0 to avoid the first elemental of de menu, is a photo aperture
       if (position > 0 && lastClickedPosition != nextPosition ) {
          // Re-tapping the selected entry does nothing; when navigation is blocked, a confirmation
          // appears only for the my-order and enrollment screens, each with its own warning text.
          if (this.isNavigationAllowed) {
             selectItem(nextPosition);
             }else {
                MenuItem current = getCurrentMenuItem();
                String s = null;
                
                if (current instanceof FactoryMenuImpl.MyOrderMenuItem) {
                   s = mContext.getResources().getString(R.string.stencil__myorder_delete_current);
                   showDialog(nextPosition, s);
                }else if (current instanceof FactoryMenuImpl.EnrollPromoterMenuItem) {
                   s = mContext.getResources().getString(R.string.stencil__enroll_delete_current);
                   showDialog(nextPosition, s);
                }
             }
       }
    } 
    
    /**
     * OK performs the deferred selection, which also re-enables navigation; Cancel only closes the
     * dialog and leaves both the current screen and the block in place.
     */
    private void showDialog(final int nextPosicition, String message) {
       new AlertDialog.Builder(mContext).setMessage(message).setPositiveButton(
             mContext.getResources().getString(R.string.stencil__dialog_ok_procced),
             new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                   selectItem(nextPosicition);
                   dialog.cancel();
                }
             }).setNegativeButton(mContext.getResources().getString(R.string.stencil__dialog_cancel),
             new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                   dialog.cancel();
                }
             }).show();
    }
 
    /* (non-Javadoc)
     * @see com.nordenia.stencil.lib.ui.menu.DrawerItemClickListener#selectItem(int)
     */
    public void selectItem(final int position) {
       // Unchecks the previous entry before checking the new one so that only one row shows as
       // selected, then runs the new item's click with the stored context.
       items.get(lastClickedPosition).setChecked(false);
       items.get(position).setChecked(true);
       items.get(position).click(mContext);
       lastClickedPosition = position;
       // Any completed selection lifts a block set through setNavigationAllowed(false).
       this.isNavigationAllowed = true;
    }

    /* (non-Javadoc)
     * @see com.nordenia.stencil.lib.ui.menu.DrawerItemClickListener#setLastItemSelected(int)
     */
    public void setLastItemSelected(int position) {
       lastClickedPosition = position;
    }
    /**
     * Close the drawer menu
     */
    protected void closeDrawer() {
        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawers();
        }
    }

    @Override
    public MenuItem getCurrentMenuItem() {
    // Stays null while nothing is selected, that is while lastClickedPosition is below 0.
    MenuItem currentItem = null;
       if (lastClickedPosition >= 0) {
          currentItem = items.get(lastClickedPosition);
       }
       return currentItem;
    }

    @Override
    public boolean isNavigationAllowed() {
       return this.isNavigationAllowed;
    }

   /* (non-Javadoc)
    * @see com.nordenia.stencil.lib.ui.menu.DrawerItemClickListener#setNavigationAllowed(boolean)
    */
    public void setNavigationAllowed(boolean isNavigationAllowed) {
       this.isNavigationAllowed = isNavigationAllowed;
    }
    
}
