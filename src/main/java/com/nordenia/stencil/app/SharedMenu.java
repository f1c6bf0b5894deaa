/*
 * Records which of three drawer entries the user last opened, as a string under one key in the
 * app's default SharedPreferences; getMenuShared returns an empty string if nothing has been
 * stored yet.
 */
package com.nordenia.stencil.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class SharedMenu {
   public static final String MENU_ORDERS = "orders";
   public static final String MENU_ENROLL = "enroll";
   public static final String MENU_MYORDER = "myorder";
   
   private Context context;
   
   private static final String JSON_MENU_KEY = "menukey";
   
   public SharedMenu(Context context){
      this.context = context;
   }
   
   public String getMenuShared(){
      return PreferenceManager.getDefaultSharedPreferences(this.context).getString(JSON_MENU_KEY, "");      
   }

   
   public void setJMenuShared(String option){
      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
      SharedPreferences.Editor prefEditor = prefs.edit();
      
      prefEditor.putString(JSON_MENU_KEY, option);
      // commit writes synchronously, so the value is saved before the navigation that follows
      // runs.
      prefEditor.commit();
   }
}
