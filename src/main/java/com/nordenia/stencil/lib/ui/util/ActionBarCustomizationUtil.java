/*
 * Builds a custom action bar from the view_actionbar layout, made of a left button, a title with a
 * logo shown in its place when the title is empty, and a right "next" button. The public
 * makeActionBar overloads cast the Activity to IMenuActivity and pass to showMenuAndTitle or a
 * showMenuTitleAndNext overload. Each of these shows the bar, sets a new custom view and its
 * border background, binds the left button, sets title and logo, and finally binds the right
 * button. The overloads differ only in how the two buttons are bound. Every title passed in must
 * be non-null, since it is compared with "" through equals.
 */
package com.nordenia.stencil.lib.ui.util;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.os.Build;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.IMenuActivity;

public class ActionBarCustomizationUtil {

	/**
	 * With a drawer, the left button toggles the left drawer and shows only the menu icon; without
	 * one it is GONE and takes no space.
	 */
	private static void bindMenuButton(View customView, final DrawerLayout drawerLayout) {
		Button b = (Button) customView.findViewById(R.id.actionbar_left);
		if (drawerLayout != null) {
			b.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (drawerLayout.isDrawerVisible(Gravity.LEFT)) {
						drawerLayout.closeDrawer(Gravity.LEFT);
					} else {
						drawerLayout.openDrawer(Gravity.LEFT);
					}
				}
			});
			b.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_menu_menu,0,0,0);
			clearBackground(b);
			b.setText(null);
		} else {
			b.setVisibility(View.GONE);
		}
	}

	/**
	 * setBackground exists from API 16, so older devices use the deprecated setBackgroundDrawable;
	 * TargetApi silences the lint check for the newer call.
	 */
	@TargetApi(16)
    private static void clearBackground(Button b) {
	    if(Build.VERSION.SDK_INT < 16) {
	        b.setBackgroundDrawable(null);
	    } else {
	        b.setBackground(null);
	    }
    }

	/**
	 * Text-only next button; visibility is not changed here.
	 */
	private static void bindNextButton(View customView, String text, OnClickListener onClickListener) {
		Button b = (Button) customView.findViewById(R.id.actionbar_right);
		b.setOnClickListener(onClickListener);
		b.setTextColor(customView.getResources().getColor(R.color.stencil__bar_next_color));
		clearBackground(b);
		b.setText(text);
	}
	
	/**
	 * Icon-only next button when enabled; when disabled it becomes INVISIBLE, which unlike GONE
	 * keeps its space in the layout.
	 */
	private static void bindNextButton(View customView, boolean enable, OnClickListener onClickListener) {
		Button b = (Button) customView.findViewById(R.id.actionbar_right);
		if (enable) {
			b.setOnClickListener(onClickListener);
			b.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_menu_next, 0);
			clearBackground(b);
			b.setText(null);
		} else {
			b.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Hidden only when there is neither an icon nor text: resource 0 with "Done" shows a text
	 * button, while resource 0 with "" hides it. next must be non-null. The listener is set even
	 * on a hidden button.
	 */
	private static void bindNextButton(View customView,  int resource, String next, OnClickListener onClickListener) {
		Button b = (Button) customView.findViewById(R.id.actionbar_right);
		if (resource==0 && next.equals("")) {
			b.setVisibility(View.INVISIBLE);
		} else {
			b.setVisibility(View.VISIBLE);
		}
		b.setOnClickListener(onClickListener);
		b.setCompoundDrawablesWithIntrinsicBounds(0, 0, resource, 0);
		b.setBackgroundResource(0);
		b.setTextColor(customView.getResources().getColor(R.color.stencil__bar_next_color));
		b.setText(next);
	}
	
	/**
	 * Hides the home icon and the built-in title so that only the custom view is shown.
	 */
	private static void setupActionBar(ActionBar actionBar) {
		actionBar.show();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
	}

	private static void showMenuAndTitle(IMenuActivity activity, String title) {
		ActionBar actionBar = activity.getActionBar();
		DrawerLayout drawerLayout = activity.getDrawerLayout();

		setupActionBar(actionBar);
		// Setting a layout id makes a new custom view each call, so settings from an earlier call
		// are not carried over.
		actionBar.setCustomView(R.layout.view_actionbar);
		View customView = actionBar.getCustomView();

		//set the background, show icon if title is empty
		View containerLayout = customView.findViewById(R.id.actionbar_container);
		containerLayout.setBackgroundResource(R.drawable.title_bar_border);

		bindMenuButton(customView, drawerLayout);
		TextView t = (TextView) customView.findViewById(R.id.actionbar_title);
		t.setText(title);
		ImageView iv = (ImageView)customView.findViewById(R.id.logo_iv);
		if (title.equals("")) {
			iv.setVisibility(View.VISIBLE);
		} else {
			iv.setVisibility(View.GONE);
		}
		// No next button is wanted here, so it is made INVISIBLE.
		bindNextButton(customView, false, null);
	}

	public static void showMenuTitleAndNext(IMenuActivity activity, String title, OnClickListener nextListener) {
		ActionBar actionBar = activity.getActionBar();
		DrawerLayout drawerLayout = activity.getDrawerLayout();

		setupActionBar(actionBar);
		actionBar.setCustomView(R.layout.view_actionbar);
		View customView = actionBar.getCustomView();
		
		//set the background, show icon if title is empty
		View containerLayout = customView.findViewById(R.id.actionbar_container);
		containerLayout.setBackgroundResource(R.drawable.title_bar_border);
		
		bindMenuButton(customView, drawerLayout);
		TextView t = (TextView) customView.findViewById(R.id.actionbar_title);
		t.setText(title);
		ImageView iv = (ImageView)customView.findViewById(R.id.logo_iv);
		if (title.equals("")) {
			iv.setVisibility(View.VISIBLE);
		} else {
			iv.setVisibility(View.GONE);
		}
		bindNextButton(customView, true, nextListener);
	}

	public static void showMenuTitleAndNext(IMenuActivity activity, String title, String next, OnClickListener nextListener) {
		ActionBar actionBar = activity.getActionBar();
		DrawerLayout drawerLayout = activity.getDrawerLayout();

		setupActionBar(actionBar);
		actionBar.setCustomView(R.layout.view_actionbar);
		View customView = actionBar.getCustomView();
		
		//set the background, show icon if title is empty
		View containerLayout = customView.findViewById(R.id.actionbar_container);
		containerLayout.setBackgroundResource(R.drawable.title_bar_border);
		
		bindMenuButton(customView, drawerLayout);
		TextView t = (TextView) customView.findViewById(R.id.actionbar_title);
		t.setText(title);
		ImageView iv = (ImageView)customView.findViewById(R.id.logo_iv);
		if (title.equals("")) {
			iv.setVisibility(View.VISIBLE);
		} else {
			iv.setVisibility(View.GONE);
		}
		bindNextButton(customView, next, nextListener);
	}

	public static void showMenuTitleAndNext(IMenuActivity activity, String title, int resource, String next, OnClickListener nextListener) {
		ActionBar actionBar = activity.getActionBar();
		DrawerLayout drawerLayout = activity.getDrawerLayout();

		setupActionBar(actionBar);
		actionBar.setCustomView(R.layout.view_actionbar);
		View customView = actionBar.getCustomView();
		
		//set the background, show icon if title is empty
		View containerLayout = customView.findViewById(R.id.actionbar_container);
		containerLayout.setBackgroundResource(R.drawable.title_bar_border);
		
		bindMenuButton(customView, drawerLayout);
		TextView t = (TextView) customView.findViewById(R.id.actionbar_title);
		t.setText(title);
		ImageView iv = (ImageView)customView.findViewById(R.id.logo_iv);
		if (title.equals("")) {
			iv.setVisibility(View.VISIBLE);
		} else {
			iv.setVisibility(View.GONE);
		}

		bindNextButton(customView, resource, next,nextListener);
	}
	
	/**
	 * ctx must implement IMenuActivity, or the cast throws ClassCastException.
	 */
	public static void makeActionBar(String title,Activity ctx){
		IMenuActivity activity = (IMenuActivity)ctx;
		showMenuAndTitle(activity, title);
	}
	
	public static void makeActionBar(String title,OnClickListener nextListener,Activity ctx){
		IMenuActivity activity = (IMenuActivity)ctx;
		showMenuTitleAndNext(activity, title, nextListener);
	}
	
	public static void makeActionBar(String title,String next,OnClickListener nextListener,Activity ctx){
		IMenuActivity activity = (IMenuActivity)ctx;
		showMenuTitleAndNext(activity, title, next, nextListener);
	}
	
	public static void makeActionBar(String title,String next,int res,OnClickListener nextListener,Activity ctx){
		IMenuActivity activity = (IMenuActivity)ctx;
		showMenuTitleAndNext(activity, title, res, next, nextListener);
	}
	
	/**
	 * The next and previous pairs are taken as title then resource here but passed on as resource
	 * then title, so arguments in a new call must follow this order.
	 */
	public static void makeActionBar(String title,String nextTitle,int nextRes,OnClickListener nextListener,
			String prevTitle, int prevRes,OnClickListener prevListener,Activity ctx){
		IMenuActivity activity = (IMenuActivity)ctx;

		showMenuTitleAndNext(activity, title, nextRes, nextTitle, nextListener, prevRes, prevTitle, prevListener);
	}
	/**
	 * Unlike the other overloads, the drawer is not used; the left button is bound like the right
	 * one from prevRes, prevTitle and prevListener.
	 */
	public static void showMenuTitleAndNext(IMenuActivity activity, String title, int resource, String next, OnClickListener nextListener, 
									 int prevRes, String prevTitle,OnClickListener prevListener) {
		ActionBar actionBar = activity.getActionBar();
		setupActionBar(actionBar);
		actionBar.setCustomView(R.layout.view_actionbar);
		View customView = actionBar.getCustomView();
		
		//set the background, show icon if title is empty
		View containerLayout = customView.findViewById(R.id.actionbar_container);
		containerLayout.setBackgroundResource(R.drawable.title_bar_border);
		bindMenuButton(customView,prevRes,prevTitle,prevListener);
		
		TextView t = (TextView) customView.findViewById(R.id.actionbar_title);
		t.setText(title);
		ImageView iv = (ImageView)customView.findViewById(R.id.logo_iv);
		if (title.equals("")) {
			iv.setVisibility(View.VISIBLE);
		} else {
			iv.setVisibility(View.GONE);
		}

		bindNextButton(customView, resource, next,nextListener);
	}

	private static void bindMenuButton(View customView, int res, OnClickListener listener) {
		Button b = (Button) customView.findViewById(R.id.actionbar_left);
		b.setOnClickListener(listener);
		b.setCompoundDrawablesWithIntrinsicBounds(res,0,0,0);
		clearBackground(b);
		b.setText(null);
	}
	/**
	 * Same hide rule as the resource-and-text next button: res 0 with an empty title makes the
	 * left button INVISIBLE. The title must be non-null.
	 */
	private static void bindMenuButton(View customView, int res, String title, OnClickListener listener) {
		Button b = (Button) customView.findViewById(R.id.actionbar_left);
		if (res==0 && title.equals("")) {
			b.setVisibility(View.INVISIBLE);
		} else {
			b.setVisibility(View.VISIBLE);
		}
		b.setOnClickListener(listener);
		b.setCompoundDrawablesWithIntrinsicBounds(res,0,0,0);
		b.setBackgroundResource(0);
		b.setTextColor(customView.getResources().getColor(R.color.stencil__bar_next_color));
		b.setText(title);
	}
}
