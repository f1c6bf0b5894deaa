/*
 * Hosts the main screen: a left navigation drawer built from menu items, a right-hand list whose
 * adapter other code can swap in, and a content frame where fragments are replaced or stacked. On
 * creation it leaves for another screen if external storage is not mounted or the mobile library
 * is not initialized. Otherwise it requires an "option" extra that picks the starting menu item.
 * Menu items are subscribed in onStart and unsubscribed in onStop, paired with library activity
 * tracking, and both hooks fall back to the splash screen when the library is not initialized.
 */
package com.nordenia.stencil.lib.ui;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.google.inject.Inject;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.authenticator.AuthenticatorService;
import com.nordenia.stencil.lib.core.commons.CommonsService;
import com.nordenia.stencil.lib.core.commons.entity.Setting;
import com.nordenia.stencil.lib.core.polls.PollsService;
import com.nordenia.stencil.lib.ui.authenticator.LoginActivity;
import com.nordenia.stencil.lib.ui.menu.DrawerItemClickListener;
import com.nordenia.stencil.lib.ui.menu.FactoryMenu;
import com.nordenia.stencil.lib.ui.menu.MenuItem;
import com.nordenia.stencil.lib.ui.poll.PollDialogFragment;
import com.nordenia.stencil.lib.ui.resource.ListAdapter;
import com.nordenia.stencil.lib.ui.resource.ListAdapterMenuRight;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MainActivity extends BaseFragmentActivity {

    private static final Logger LOG = LoggerFactory.getLogger(MainActivity.class);

    /**
     * Bundle key that onSaveInstanceState sets to true; onCreate reads it to tell a restored
     * instance from a fresh start.
     */
    private static final String ARG_NEEDBYRECREATED = "recreated";

    /**
     * Intent extra holding the index of the initially selected menu item; when absent it reads as
     * -1, which onCreate rejects.
     */
    public static final String EXTRA_OPTION = "option";

    /**
     * Builds the drawer's menu items and header; the order of its item list defines the indices
     * used by EXTRA_OPTION and selectItem.
     */
    @Inject
    private FactoryMenu factoryMenu;

    @Inject
    private CommonsService commonModuleManager;

    @Inject
    private PollsService pollsModule;

    @Inject
    private AuthenticatorService authenticatorModule;

    @Inject
    private Application application;

    /**
     * Becomes the left list's click listener once init in onCreate hands it the layout, items,
     * list and starting index; the go* methods navigate through its selectItem.
     */
    @Inject
    private DrawerItemClickListener mDrawerItemClickListener;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // isTablet comes from the base class; the orientation is locked to landscape on tablets
        // and portrait otherwise.
        if (isTablet) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.stencil__activity_splash);
        String resourceName = MainActivity.this.getString(R.string.BackgroundTimeoutInSeconds);
        List<Setting> settings = commonModuleManager.getSettings();
        for (int i=0; i<settings.size();i++) {
        	Setting s = settings.get(i);
        	if (s.getKey().equals("BackgroundTimeoutInSeconds")) {
        		String timeout = s.getValue();
        	}
        }
        // The drawer layout may be missing from the layout, which is why every use of
        // mDrawerLayout below checks for null.
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mLeftDrawerList = (ListView) findViewById(R.id.left_drawer);
        mRightDrawerList = (ListView) findViewById(R.id.right_drawer);

        // Storage is checked before library initialization, and each of the first two branches
        // finishes this activity, so the setup in the last branch only runs when both checks pass.
        if (!isMountedExternalStorage()) {
            Intent modulesIntent = new Intent(this, SDCardUnmountedActivity.class);
            startActivity(modulesIntent);
            finish();
        } else if(!mobileLibraryManager.isInitialized()){
            LOG.info("relaunch");
            startSplashActivity();
        }
        else {

            int initialItem = -1;
            Intent intent = getIntent();
            if (intent != null) {

                initialItem = intent.getIntExtra(EXTRA_OPTION, -1);
            }

            // A null intent, a missing extra or an explicit -1 all end here, so code that starts
            // this activity must supply EXTRA_OPTION.
            if (initialItem == -1) {
                throw new InvalidParameterException("Absent or invalid option value");
            }
            // onSaveInstanceState always stores true, so a restored instance skips this whole
            // block and only a fresh start builds the menu and drawers.
            if (savedInstanceState == null || !savedInstanceState.getBoolean(ARG_NEEDBYRECREATED)) {
                items = factoryMenu.getItems(this);
                // The item is clicked to show its content, then marked checked so that the adapter
                // highlights it when it draws.
                items.get(initialItem).click(this); // XXX throws IndexOutOfBoundsException in case of invalid initialItem
                items.get(initialItem).setChecked(true);

                // Any non-null result shows the poll dialog over the initial content, even if it
                // holds no polls.
                if (pollsModule.findPolls() != null) {
                    addPollsInTop();
                }

                // The header is added before setAdapter below, because ListView on older platform
                // versions rejects headers added after an adapter is set.
                mLeftDrawerList.addHeaderView(factoryMenu.getHeader(this));

                if (mDrawerLayout != null) {
                    mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
                    mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
                            R.drawable.ic_menu_menu, R.string.app_name, R.string.app_name) {

                        @Override
                        public void onDrawerClosed(View view) {
                            invalidateOptionsMenu();
                        }

                        @Override
                        public void onDrawerOpened(View drawerView) {
                            // Opening the drawer hides the soft keyboard so it does not cover the
                            // list, and then the options menu is rebuilt.
                            InputMethodManager imm = (InputMethodManager) getSystemService(
                                    Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(mLeftDrawerList.getWindowToken(), 0);
                            invalidateOptionsMenu();
                        }
                    };
                    mDrawerLayout.setDrawerListener(mDrawerToggle);
                }
                // Every item receives a reference to the same adapter that the left list displays.
                MenuAdapter mainAdapter = new MenuAdapter(this, items);

                for (MenuItem item : items) {
                    item.setAdapter(mainAdapter);
                }

                mDrawerItemClickListener.init(this, mDrawerLayout, items, mLeftDrawerList,
                        initialItem);
                mLeftDrawerList.setAdapter(mainAdapter);
                mLeftDrawerList.setOnItemClickListener(mDrawerItemClickListener);

                // The right list starts with no adapter; setMenuListRightAdapter or
                // setCategoriesAdapter fill it later.
                mRightDrawerList.setDividerHeight(1);
                mRightDrawerList.setAdapter(null);

                if (mDrawerLayout != null) {
                    // The lock mode without a gravity applies to both drawers, so neither can be
                    // opened by swiping.
                    mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                }
                
                // Clears the "TO_NB" flag and its payload in the "Session" preferences that
                // onResume reads, so a fresh start does not act on an earlier notification.
                getSharedPreferences("Session",Context.MODE_PRIVATE).edit().putBoolean("TO_NB",false).commit(); // reset notification
                getSharedPreferences("Session",Context.MODE_PRIVATE).edit().putString("TO_NB_DATA","{}").commit(); // reset notification

                // The subscription check timer starts only when the base class reports an active
                // activity.
                if((BaseFragmentActivity.hasActiveActivity())){
                    // Check subscription status
                    ApplicationBack.startCheckSubscriptionTimer(authenticatorModule, application);
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        
        /**
         * Check for Network Builder Notification Checkin 
         * 
         */
        boolean goNbCheckin = getApplicationContext().getSharedPreferences("Session",Context.MODE_PRIVATE).getBoolean("TO_NB", false);
        if (goNbCheckin) {
            // The resource value only acts as a switch here: any value of 0 or more enables the
            // jump, and a non-numeric string throws NumberFormatException.
            if (Integer.parseInt(getResources().getString(R.string.networkbuilder_myorder_menu_idx)) > -1) {
	             // Notification Display
	            mDrawerItemClickListener.selectItem(5); // 5 is 'My Orders Info'
	            items.get(5).setChecked(false); //current fragment unchecked
	            items.get(0).setChecked(true);  //we set Home Fragment checked of select item (5)
	            mDrawerItemClickListener.setLastItemSelected(0); // last selected is 0 --> Home
            }
        }
        
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        
    }
    
    /**
     * goOrderInfo, goHome and goPos all delegate to selectItem with index 5, 0 or the given
     * position, which follow the order of the factory menu list.
     */
    public void goOrderInfo(){
        this.mDrawerItemClickListener.selectItem(5);        
    }
    
    public void goHome(){
        this.mDrawerItemClickListener.selectItem(0);     
    }

    public void goPos(int pos){
        this.mDrawerItemClickListener.selectItem(pos);      
    }
    
    /**
     * This setter and setCategoriesAdapter replace the adapter of the same right list, so the last
     * call wins; the getters cast whatever adapter is set, and with no adapter they return null.
     */
    public void setMenuListRightAdapter(ListAdapterMenuRight adapter) {
        mRightDrawerList.setAdapter(adapter);
    }
    
    public ListAdapter getMenuListRightAdapter() {
        return (ListAdapter) mRightDrawerList.getAdapter();
    }

    public ListView getMenuListRight() {
        return mRightDrawerList;
    }
    
    public void setCategoriesAdapter(ListAdapter adapter) {
        mRightDrawerList.setAdapter(adapter);
    }
    
    public ListAdapter getCategoriesAdapter() {
        return (ListAdapter) mRightDrawerList.getAdapter();
    }

    private void startSplashActivity() {
        // A meta-data entry with this key lets the host app supply its own splash activity;
        // without one, the library's SplashActivity is used.
        Intent intent = loadActivityFromMetadata(this, "com.nordenia.stencil.SplashActivityClass");

        if (intent == null) {
            intent = new Intent(this, SplashActivity.class);
        }
        startActivity(intent);
        // Finishing removes this activity, so the splash screen does not return to an
        // uninitialized main screen.
        finish();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Subscribing here and unsubscribing in onStop keep each item's subscription active only
        // while the activity is visible.
        if(mobileLibraryManager.isInitialized()) {
            for (MenuItem item : items) {
                item.subscribe();
            }
            mobileLibraryManager.trackActivityStart(this);
        }
        else{
            LOG.info("relaunch");
            startSplashActivity();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if(mobileLibraryManager.isInitialized()) {
            for (MenuItem item : items) {
                item.unsubscribe();
            }
            mobileLibraryManager.trackActivityStop(this);

        }
        else{
            LOG.info("relaunch");
            startSplashActivity();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(ARG_NEEDBYRECREATED, true);
    }

    /**
     * Shows the poll dialog through the support fragment manager under the tag "dialog".
     */
    private void addPollsInTop() {
        DialogFragment dialog = new PollDialogFragment();
        dialog.show(getSupportFragmentManager(), "dialog");
    }

    public void clearBackStack() {
        FragmentManager fm = getSupportFragmentManager();
        // One inclusive pop with a null name clears the whole stack, and the loop re-reads the
        // count, so after the first pass the count is 0 and the loop exits.
        for (int i = 0; i < fm.getBackStackEntryCount(); i++) {
            fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    public void replaceFragment(Fragment fragment) {
        FragmentManager fm = getSupportFragmentManager();
        // Pops up to and including the first back-stack entry so the new fragment becomes the
        // root; the pop is queued, and the replace transaction runs after it.
        if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStack(fm.getBackStackEntryAt(0).getId(), FragmentManager
                    .POP_BACK_STACK_INCLUSIVE);
        }
        fm.beginTransaction()
                .replace(R.id.content_frame, fragment)
                .commit();
    }

    public void addFragment(Fragment fragment) {
        FragmentManager fm = getSupportFragmentManager();
        // The four animations are enter and exit for the push, then popEnter and popExit for Back;
        // addToBackStack lets Back or replaceFragment undo this.
        fm.beginTransaction()
                .setCustomAnimations(R.animator.slide_left_in, R.animator.slide_left_out,
                        R.animator.slide_right_in, R.animator.slide_right_out)
                .replace(R.id.content_frame, fragment)
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void onBackPressed() {
        // Back pops one fragment if there is one; only on an empty stack does it offer to exit
        // through the dialog.
        if (!getSupportFragmentManager().popBackStackImmediate()) {
            DialogFragment dialog = ExitAlertDialogFragment.newInstance();
            showDialogOnTop(dialog);
        }
    }

    @Override
    protected void notifyExternalStorageChange(boolean ejected) {
        // Only ejection is handled here; a remount is handled by SDCardUnmountedActivity.
        if (ejected) {
            Intent modulesIntent = new Intent(this, SDCardUnmountedActivity.class);
            startActivity(modulesIntent);
            finish();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The toggle exists only when the layout has a drawer and the fresh-start block in
        // onCreate ran.
        if (mDrawerToggle != null) {
            mDrawerToggle.syncState();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mDrawerToggle != null) {
            mDrawerToggle.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public void closeApp() {
        super.closeApp();
        System.out.println("@@@CLoseApp-MainActivity");
        // A login activity named in meta-data takes precedence over LoginActivity, and either one
        // is told the session expired.
        Intent intent = loadActivityFromMetadata(this, "com.nordenia.stencil.LoginClass");

        if (intent == null) {
            intent = new Intent(this, LoginActivity.class);
            intent.putExtra("SessionExpired", true);

        }
        intent.putExtra("SessionExpired", true);
        startActivity(intent);
        this.finish();
    }

    /**
     * Gives each distinct concrete MenuItem class its own view type, in order of first appearance,
     * so a recycled row is only reused for items of the same class. Example: items of classes A,
     * B, A, C map to A=0, B=1, C=2, and getViewTypeCount returns 3.
     */
    public static class MenuAdapter extends BaseAdapter {

        private Map<Class<?>, Integer> itemType = new HashMap<Class<?>, Integer>();

        private LayoutInflater inflater;

        private List<MenuItem> items;

        public MenuAdapter(Context ctx, List<MenuItem> items) {
            inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Copies the list, so later changes to the caller's list do not change the count the
            // ListView sees.
            this.items = new ArrayList<MenuItem>(items);
            for (int i = 0, cnt = 0; i < items.size(); i++) {
                Class<?> cls = items.get(i).getClass();
                if (!itemType.containsKey(cls)) {
                    itemType.put(cls, cnt++);
                }
            }
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the row id, so the ids carry no identity beyond the order.
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return itemType.size();
        }

        @Override
        public int getItemViewType(int position) {
            return itemType.get(getItem(position).getClass());
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MenuItem item = (MenuItem) getItem(position);
            // A non-null convertView was created by an item of the same class, since the view
            // types match, so only null needs a new view from createView.
            if (convertView == null) {
                convertView = item.createView(inflater);
            }
            // The row is refilled with the item's checked state on every bind, which is how the
            // current selection is highlighted.
            item.fillView(convertView, item.isChecked());
            return convertView;
        }

    }

}
