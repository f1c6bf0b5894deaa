package com.nordenia.networkbuilder.ui.autoship;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.nordenia.leaplibrary.commons.device.DeviceConnection;
import com.nordenia.networkbuilder.R;
import com.nordenia.networkbuilder.core.autoship.AutoshipNavegationManager;
import com.nordenia.stencil.lib.ui.MainActivity;
import com.nordenia.stencil.lib.ui.menu.MenuItem;

/**
 * Drawer item of the autoship flow (change the member's standing order). Like the My Order item,
 * it needs the network, resets the flow's JSON and opens its first step as a Promoter; without
 * the network it shows the no-connection dialog.
 */
public class AutoshipMenuItem extends MenuItem {

   public AutoshipMenuItem() {
      super(R.layout.stencil__view_menuitem_type2, R.drawable.stencil__menu_countbgread, R.drawable.stencil__menu_countbgunread,
            R.drawable.stencil__menu_bgselected, 0, R.color.stencil__menu_item_text, R.color.stencil__white);
      setIcons(R.drawable.orders, R.drawable.orders_on);
      setTitle(R.string.networkbuilder__item_autoship);
      setTtaTitle("Autoship");
   }

   @Override
   public void click(Context context) {
      if (DeviceConnection.networkReachable()) {
         final MainActivity act = (MainActivity) context;
         try {
            AutoshipNavegationManager anm = new AutoshipNavegationManager(act);
            anm.setJsonData("{}");
            Fragment fragment = anm.next(null);
            Bundle extra = new Bundle();
            extra.putString("MemberType", "Promoter");
            fragment.setArguments(extra);
            act.replaceFragment(fragment);
         } catch (Exception e) {
            e.printStackTrace();
         }
         getAdapter().notifyDataSetChanged();
      } else {
         new AlertDialog.Builder(context).setTitle(R.string.stencil__myoder_not_connection_title)
               .setMessage(R.string.stencil__myoder_not_connection_message)
               .setPositiveButton(android.R.string.yes, null).create().show();
      }
   }
}
