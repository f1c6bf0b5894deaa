/*
 * Builds the navigation drawer's contents: the header view, the ordered list of menu entries, and
 * the header image size for a screen density. getItems creates the entries with the injected
 * services, so it can only run once injection has filled those fields, and the tablet flag decides
 * whether a reports entry is included. Each entry's click casts the given Context to MainActivity
 * and replaces the main fragment. The my-order and enrollment entries first require a reachable
 * network, and they record the chosen menu in SharedMenu, as the orders entry also does. The
 * logout entry asks for confirmation and then runs LogoutTask off the main thread; on success it
 * opens the login screen and finishes the activity.
 */
package com.nordenia.stencil.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.api.ProfileService;
import com.nordenia.leaplibrary.commons.device.DeviceConnection;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.networkbuilder.core.enroll.EnrollmentNavegationManager;
import com.nordenia.networkbuilder.core.myorder.MyOrderNavegationManager;
import com.nordenia.networkbuilder.shaklee.ui.myorder.ProductsFragment;
import com.nordenia.networkbuilder.ui.order.OrderTableFragment;
import com.nordenia.networkbuilder.ui.order.OrdersFragment;
import com.nordenia.shaklee.phone.salesfactor.R;
import com.nordenia.stencil.lib.core.catalogs.CatalogsService;
import com.nordenia.stencil.lib.core.messages.MessagesService;
import com.nordenia.stencil.lib.core.resources.ResourcesService;
import com.nordenia.stencil.lib.core.resources.Type;
import com.nordenia.stencil.lib.ui.MainActivity;
import com.nordenia.stencil.lib.ui.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.MyProgressDialogFragment;
import com.nordenia.stencil.lib.ui.menu.FactoryMenu;
import com.nordenia.stencil.lib.ui.menu.MenuItem;
import com.nordenia.stencil.lib.ui.reports.FolderFragment;
import com.nordenia.stencil.lib.ui.resource.CategoryTreeFragment;
import com.nordenia.stencil.lib.ui.resource.ResourceType;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

import org.json.JSONException;

public class FactoryMenuImpl implements FactoryMenu {

   /**
    * These services are set by Guice field injection, not by a constructor, so they must be in
    * place before getItems or a logout runs.
    */
   @Inject
   private MessagesService messagesService;
   
   @Inject
   private CatalogsService catalogsService;
   
   @Inject
   private ResourcesService resourcesService;
   
   /**
    * Protected, and read by LogoutTask on its worker thread to reach the profile service.
    */
   @Inject
   protected MobileLibraryManager mobileLibraryManager;
   
   /*
    * (non-Javadoc)
    * 
    * @see com.nordenia.stencil.lib.ui.menu.FactoryMenu#getApertureSize(int)
    */
   @Override
   public int getApertureSize(int density) {
      
      // Header image size for a density constant; for example, DENSITY_HIGH (240) yields 400, and
      // any density not listed, such as low or xxxhigh, leaves it at 0.
      int size = 0;
      switch (density) {
         case DisplayMetrics.DENSITY_MEDIUM:
            size = 300;
            break;
         case DisplayMetrics.DENSITY_HIGH:
            size = 400;
            break;
         case DisplayMetrics.DENSITY_XHIGH:
            size = 600;
            break;
         case DisplayMetrics.DENSITY_XXHIGH:
            size = 800;
            break;
      }
      return size;
   }

   /*
    * (non-Javadoc)
    * 
    * @see com.nordenia.stencil.lib.ui.menu.FactoryMenu#getInitialItem()
    */
   @Override
   public int getInitialItem() {
      // Index into the getItems list of the entry selected at start, which is the catalog entry.
      return 0;
   }

   /**
    * The menu logo is the header to the menu
    */
   @Override
   public View getHeader(Context ctx) {
      LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      // Inflated with a null root, so layout params from the XML root are not applied until the
      // caller attaches the view somewhere.
      View view = inflater.inflate(R.layout.stencil__menu_logo, null, false);

      return view;
   }


   /*
    * (non-Javadoc)
    * 
    * @see com.nordenia.stencil.lib.ui.menu.FactoryMenu#getItems(android.content.Context)
    */
   @Override
   public List<MenuItem> getItems(Context ctx) {

      // The order of additions is the order of entries, and getInitialItem returns an index into
      // it; on a tablet the list holds 11 entries, otherwise 10, with reports placed before
      // account.
      List<MenuItem> result = new ArrayList<MenuItem>();

      // The catalog, message and account entries are library classes; the others are defined in
      // this file.
      result.add(new MenuItem.CatalogMenuItem(catalogsService, ctx));
      result.add(new MenuItem.MessageMenuItem(messagesService, ctx));
      result.add(new OrderTableMenuItem());
      result.add(new VideoMenuItem(resourcesService, ctx));
      result.add(new DocumentMenuItem(resourcesService, ctx));
      result.add(new MyOrderMenuItem());
      result.add(new EnrollPromoterMenuItem());
      result.add(new com.nordenia.networkbuilder.ui.autoship.AutoshipMenuItem());
   
      //Single panel or dual panel to show the reports
      if(ctx.getResources().getBoolean(com.nordenia.networkbuilder.R.bool.isTablet)){
         result.add(new ReportsMenuItem());
      }
      
      result.add(new MenuItem.AccountMenuItem());
      result.add(new LogoutMenuItem());

      return result;
   }
  
   /**
    * Drawer entry for documents; its count badge and unread marker are refreshed by
    * ResourcesService observer callbacks.
    */
   public static class DocumentMenuItem extends MenuItem {

      private final ResourcesService resourcesService;

      /**
       * Fixed English title passed to setTtaTitle, separate from the localized title resource.
       */
      private final String ttaTitle = "Documents";
      
      public DocumentMenuItem(final ResourcesService resourcesService, Context ctx) {

         super(com.nordenia.networkbuilder.R.layout.stencil__view_menuitem_type2, com.nordenia.networkbuilder.R.drawable.stencil__menu_countbgread, com.nordenia.networkbuilder.R.drawable.stencil__menu_countbgunread,
               com.nordenia.networkbuilder.R.drawable.stencil__menu_bgselected, 0, com.nordenia.networkbuilder.R.color.stencil__menu_item_text, R.color.stencil__white);
         setIcons(com.nordenia.networkbuilder.R.drawable.resources, com.nordenia.networkbuilder.R.drawable.resources_on);
         setTitle(com.nordenia.networkbuilder.R.string.stencil__item_document);
         setTtaTitle(ttaTitle);

         this.resourcesService = resourcesService;
      }

      @Override
      public void click(Context context) {
         // The click context must be a MainActivity, or the cast throws ClassCastException; the
         // same holds for every entry's click.
         final MainActivity act = (MainActivity) context;
         act.replaceFragment(CategoryTreeFragment.newInstance(ResourceType.DOCUMENT));
         // Redraws the drawer rows so that changes to the entries' checked state become visible.
         this.getAdapter().notifyDataSetChanged();
      }

      @Override
      public void subscribe() {

         // Registration and removal use the same Type key, so update stops arriving once the entry
         // unsubscribes.
         resourcesService.registerObserver(Type.DOCUMENT, this);

      }

      @Override
      public void unsubscribe() {

         resourcesService.unregisterObserver(Type.DOCUMENT, this);

      }

      @Override
      public void update(Observable observable, Object data) {

         // Both badge values are recomputed from the service on each notification; the observable
         // and data arguments are ignored.
         setQuantity(resourcesService.count(ResourceType.DOCUMENT.type));
         setUnreaded(resourcesService.hasUnreaded(ResourceType.DOCUMENT.type));
      }

   }

   /**
    * Same as DocumentMenuItem, but bound to the video resource type and the video icons.
    */
   public static class VideoMenuItem extends MenuItem {

      private final ResourcesService resourcesService;
      private final String ttaTitle = "Videos";
      
      public VideoMenuItem(final ResourcesService resourcesService, Context ctx) {

         super(com.nordenia.networkbuilder.R.layout.stencil__view_menuitem_type2, com.nordenia.networkbuilder.R.drawable.stencil__menu_countbgread, com.nordenia.networkbuilder.R.drawable.stencil__menu_countbgunread,
               com.nordenia.networkbuilder.R.drawable.stencil__menu_bgselected, 0, com.nordenia.networkbuilder.R.color.stencil__menu_item_text, R.color.stencil__white);
         setIcons(com.nordenia.networkbuilder.R.drawable.video, com.nordenia.networkbuilder.R.drawable.video_on);
         setTitle(com.nordenia.networkbuilder.R.string.stencil__item_video);
         setTtaTitle(ttaTitle);

         this.resourcesService = resourcesService;
      }

      @Override
      public void click(Context context) {
         final MainActivity act = (MainActivity) context;
         act.replaceFragment(CategoryTreeFragment.newInstance(ResourceType.VIDEO));
         this.getAdapter().notifyDataSetChanged();
      }

      @Override
      public void subscribe() {

         resourcesService.registerObserver(Type.VIDEO, this);

      }

      @Override
      public void unsubscribe() {

         resourcesService.unregisterObserver(Type.VIDEO, this);

      }

      @Override
      public void update(Observable observable, Object data) {

         setQuantity(resourcesService.count(ResourceType.VIDEO.type));
         setUnreaded(resourcesService.hasUnreaded(ResourceType.VIDEO.type));
      }

   }

   /**
    * Drawer entry that starts the order flow, checking connectivity before it builds the first
    * screen.
    */
   public static class MyOrderMenuItem extends MenuItem {

      private final String ttaTitle = "My Order";
      
      public MyOrderMenuItem() {
         super(com.nordenia.networkbuilder.R.layout.stencil__view_menuitem_type2,com.nordenia.networkbuilder.R.drawable.stencil__menu_countbgread,
               com.nordenia.networkbuilder.R.drawable.stencil__menu_countbgunread, com.nordenia.networkbuilder.R.drawable.stencil__menu_bgselected, 0, com.nordenia.networkbuilder.R.color.stencil__menu_item_text,
               R.color.stencil__white);
         setIcons(com.nordenia.networkbuilder.R.drawable.orders, com.nordenia.networkbuilder.R.drawable.orders_on);
         setTitle(com.nordenia.stencil.lib.R.string.stencil__item_my_order);
         setTtaTitle(ttaTitle);
      }

      @Override
      public void click(Context context) {
         
         // When offline, nothing is navigated and the shared no-connection dialog is shown
         // instead.
         if (DeviceConnection.networkReachable()) {
            // The Session preferences pick the start: TO_NB set to true, with its JSON in
            // TO_NB_DATA, starts a customer order at the products screen; otherwise a promoter
            // order starts from an empty JSON object.
            final boolean goNbCheckin = context.getSharedPreferences("Session", Context.MODE_PRIVATE).getBoolean(
                  "TO_NB", false);
            final String goNbCheckinData = context.getSharedPreferences("Session", Context.MODE_PRIVATE).getString(
                  "TO_NB_DATA", "{}");
            SharedMenu menuShared = new SharedMenu(context);
            // The menu choice is recorded before navigating, so it is stored even if building the
            // fragment fails below.
            menuShared.setJMenuShared(SharedMenu.MENU_MYORDER);
            final MainActivity act = (MainActivity) context;
            try {
               Bundle extra = new Bundle();
               Fragment fragment;
               final MyOrderNavegationManager enm = new MyOrderNavegationManager(act);
                              
               if (goNbCheckin) {
                  enm.setJsonData(goNbCheckinData);
                  fragment = enm.next(new ProductsFragment());
                  extra.putString("MemberType", "Customer");
               }else {
                  enm.setJsonData("{}");
                  fragment = enm.next(null);
                  extra.putString("MemberType", "Promoter");
               }
               // Both branches put MemberType and InitialMenu into the arguments of the flow's
               // first fragment.
               extra.putString("InitialMenu", "initial");
               fragment.setArguments(extra);
               act.replaceFragment(fragment);
            } catch (JSONException e) {
               // Errors while loading the JSON or creating the next fragment are printed, the
               // current fragment stays in place, and the adapter is still refreshed.
               e.printStackTrace();
            } catch (ClassNotFoundException e) {
              e.printStackTrace();
            } catch (InstantiationException e) {
               
               e.printStackTrace();
            } catch (IllegalAccessException e) {
               
               e.printStackTrace();
            }
            
            getAdapter().notifyDataSetChanged();
            
         } else {
            showDialog(context);
         }
      }
   }
   
   /**
    * Drawer entry that starts the promoter enrollment flow from empty JSON data, under the same
    * connectivity rule as MyOrderMenuItem.
    */
   public static class EnrollPromoterMenuItem extends MenuItem {
      private final String ttaTitle = "Enroll Promoter";
      
      public EnrollPromoterMenuItem() {
         super(com.nordenia.networkbuilder.R.layout.stencil__view_menuitem_type2,com.nordenia.networkbuilder.R.drawable.stencil__menu_countbgread,
               com.nordenia.networkbuilder.R.drawable.stencil__menu_countbgunread, com.nordenia.networkbuilder.R.drawable.stencil__menu_bgselected, 0, com.nordenia.networkbuilder.R.color.stencil__menu_item_text,
               R.color.stencil__white);
         setIcons(R.drawable.enrollpromoter, R.drawable.enrollpromoter_on);
         setTitle(com.nordenia.stencil.lib.R.string.stencil__item_enroll_promoter);
         setTtaTitle(ttaTitle);
      }

      @Override
      public void click(Context context) {
         if (DeviceConnection.networkReachable()) {
            final MainActivity act = (MainActivity) context;
            try {
               // Unlike MyOrderMenuItem, the menu choice is recorded inside the try, and no
               // InitialMenu argument is passed.
               SharedMenu menuShared = new SharedMenu(context);
               menuShared.setJMenuShared(SharedMenu.MENU_ENROLL);
               Fragment fragment;
               final EnrollmentNavegationManager enm = new EnrollmentNavegationManager(act);
               enm.setJsonData("{}");
               fragment = enm.next(null);
               Bundle extra = new Bundle();
               extra.putString("MemberType", "Promoter");
               fragment.setArguments(extra);
               act.replaceFragment(fragment);
            } catch (JSONException e) {
               e.printStackTrace();
            } catch (ClassNotFoundException e) {
              e.printStackTrace();
            } catch (InstantiationException e) {
               e.printStackTrace();
            } catch (IllegalAccessException e) {
               e.printStackTrace();
            }
            getAdapter().notifyDataSetChanged();
            
         } else {
            showDialog(context);
         }
      }
   }
   
   /**
    * Drawer entry for the orders list, which needs no connectivity check.
    */
   public static class OrderTableMenuItem extends MenuItem {

      private final String ttaTitle = "Orders";
      public OrderTableMenuItem() {

         super(com.nordenia.networkbuilder.R.layout.stencil__view_menuitem_type2, com.nordenia.networkbuilder.R.drawable.stencil__menu_countbgread,com.nordenia.networkbuilder.R.drawable.stencil__menu_countbgunread,
               com.nordenia.networkbuilder.R.drawable.stencil__menu_bgselected, 0, com.nordenia.networkbuilder.R.color.stencil__menu_item_text, R.color.stencil__white);
          setIcons(com.nordenia.networkbuilder.R.drawable.orders, com.nordenia.networkbuilder.R.drawable.orders_on);
          setTitle(com.nordenia.networkbuilder.R.string.stencil__item_orders);
          setTtaTitle(ttaTitle);
      }

      @Override
      public void click(Context context) {
         final MainActivity act = (MainActivity) context;
         
         SharedMenu menuShared = new SharedMenu(context);
         menuShared.setJMenuShared(SharedMenu.MENU_ORDERS);
         
         
         // Tablets get the table fragment and phones the list fragment; MENU_ORDERS is recorded
         // for both before the switch.
         if(act.isTablet()){
            final OrderTableFragment orderTableFragment = new OrderTableFragment();
            act.replaceFragment(orderTableFragment);
            this.getAdapter().notifyDataSetChanged();
         }
         else{
            final OrdersFragment ordersFragment = new OrdersFragment();
            act.replaceFragment(ordersFragment);
            this.getAdapter().notifyDataSetChanged();
         }
      }
   }
   

   /**
    * Added to the drawer only on tablets, according to getItems.
    */
   public static class ReportsMenuItem extends MenuItem {

      public ReportsMenuItem() {

         super(com.nordenia.networkbuilder.R.layout.stencil__view_menuitem_type2, com.nordenia.networkbuilder.R.drawable.stencil__menu_countbgread, com.nordenia.networkbuilder.R.drawable.stencil__menu_countbgunread,
               com.nordenia.networkbuilder.R.drawable.stencil__menu_bgselected, 0, com.nordenia.networkbuilder.R.color.stencil__menu_item_text, R.color.stencil__white);
         setIcons(R.drawable.ic_report, R.drawable.ic_report_on);
         setTitle(R.string.stencil__item_reports);
         setTtaTitle("Reports");
      }

      @Override
      public void click(Context context) {
         final MainActivity act = (MainActivity) context;
         act.replaceFragment(new FolderFragment());
         this.getAdapter().notifyDataSetChanged();
      }
   }

   /**
    * Non-static because LogoutTask is an inner class of FactoryMenuImpl and needs an enclosing
    * instance to reach mobileLibraryManager.
    */
   public class LogoutMenuItem extends MenuItem {

      private static final int ALERT_LOGIN = 2;

      private final String ttaTitle = "Logout";
      
      private MainActivity act;

      public LogoutMenuItem() {
         // Passes 0 for the two text color arguments that the other entries set.
         super(com.nordenia.networkbuilder.R.layout.stencil__view_menuitem_type2, com.nordenia.networkbuilder.R.drawable.stencil__menu_countbgread, com.nordenia.networkbuilder.R.drawable.stencil__menu_countbgunread,
               com.nordenia.networkbuilder.R.drawable.stencil__menu_bgselected, 0, 0, 0);
         setIcons(com.nordenia.stencil.lib.R.drawable.logon, R.drawable.logon_on);
         setTitle(com.nordenia.stencil.lib.R.string.stencil__myaccount_logout);
         setTtaTitle(ttaTitle);
      }

      @Override
      public void click(Context context) {
         // Kept in a field so the OK listener below can pass it to LogoutTask.
         act = (MainActivity) context;
         final String message = act.getString(com.nordenia.networkbuilder.R.string.stencil__myaccount_logout_dialog);
         AlertDialog.Builder builder = new AlertDialog.Builder(act);
         builder.setMessage(message);
         builder.setPositiveButton(act.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
               // Logout starts only when OK is pressed.
               new LogoutTask(act).execute();
            }
         });
         // A null listener means Cancel just closes the dialog.
         builder.setNegativeButton(act.getString(android.R.string.cancel), null);
         AlertDialog alert = builder.create();
         alert.show();

      }
   }

   /**
    * No-connection alert shared by the my-order and enrollment entries; its only button dismisses
    * it.
    */
   private static void showDialog(Context context) {
      // //ToDO set title and message from string by internationalization.
      final AlertDialog dialog = new AlertDialog.Builder(context).setTitle(
            R.string.stencil__myoder_not_connection_title).setMessage(
            R.string.stencil__myoder_not_connection_message).setPositiveButton(android.R.string.yes,
            new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int which) {
                  dialog.dismiss();
               }
            }).create();
      dialog.show();
   }
   
   /**
    * Runs the profile service logout off the main thread, behind a progress dialog, and ends
    * either on the login screen or with an error dialog.
    */
   private class LogoutTask extends AsyncTask<Void, Void, Intent> {
      private MainActivity activity;

      private ProfileService profileService;

      private String message;

      private boolean errors;

      private DialogFragment progress;

      public LogoutTask(Context context) {
         activity = (MainActivity) context;
      }

      @Override
      protected void onPreExecute() {
         // Added through a fragment transaction on the activity's fragment manager; onPostExecute
         // dismisses it in both outcomes.
         progress = MyProgressDialogFragment.newInstance("");
         FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction().add(progress, null);
         ft.commit();
      }

      @Override
      protected Intent doInBackground(Void... params) {
         Intent intent = null;

         try {

            // Runs on the worker thread; a LeapException sets errors, keeps its message for the UI
            // thread, and leaves the returned intent null.
            profileService = mobileLibraryManager.getProfileService();

            profileService.logout();

            intent = new Intent();
            // Implicit intent with only an action set, so the platform starts whichever activity
            // declares this action.
            intent.setAction("com.nordenia.shaklee.phone.salesfactor.STENCIL.LOGIN");

         } catch (LeapException e) {
            // onPostExecute branches on this flag, not on whether the intent is null.
            errors = true;
            message = e.getMessage();
         }

         return intent;
      }

      @Override
      protected void onPostExecute(Intent result) {

         // Dismissed before the branch so the progress dialog closes whatever the result.
         progress.dismiss();

         if (!errors) {
            if (result != null) {
               // Finishing the activity after starting login means Back does not return to the
               // logged-in screens.
               activity.startActivity(result);
               activity.finish();
            }

         } else {
            // A failed logout keeps the user on the current screen and shows the exception
            // message.
            final DialogFragment dialog = MyAlertDialogFragment.newInstance(1, activity.getString(R.string.stencil__dialog_Error),
                  message, activity.getString(android.R.string.ok), null);
            final FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction().add(dialog, null);
            ft.commit();
         }
      }
   }
   
}
