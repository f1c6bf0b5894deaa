package com.nordenia.stencil.lib.ui.menu;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.catalogs.CatalogsService;
import com.nordenia.stencil.lib.core.messages.MessagesService;
import com.nordenia.stencil.lib.ui.MainActivity;
import com.nordenia.stencil.lib.ui.catalogs.CatalogsFragment;
import com.nordenia.stencil.lib.ui.messages.MessagesFragment;
import com.nordenia.stencil.lib.ui.myaccount.MyAccountFragment;

import java.util.Observable;
import java.util.Observer;

/**
 * One row of the drawer: icon, title and a count badge whose background tells read from unread.
 * A checked row shows the selected icon, background and text colour. Items that follow a service
 * override subscribe, unsubscribe and update; the rows are redrawn through the shared adapter.
 * A resource id of 0 leaves that part as the layout gives it.
 */
public abstract class MenuItem implements Observer {

	private static final Handler MAIN = new Handler(Looper.getMainLooper());

	private final int rLayout;
	private final int rCountBgRead;
	private final int rCountBgUnread;
	private final int rBgSelected;
	private final int rBgUnselected;
	private final int rTextColor;
	private final int rTextColorSelected;

	private int rIcon;
	private int rIconSelected;
	private int rTitle;
	private String ttaTitle;

	private int quantity;
	private boolean unreaded;
	private boolean checked;
	private BaseAdapter adapter;

	public MenuItem(int rLayout, int rCountBgRead, int rCountBgUnread, int rBgSelected, int rBgUnselected,
			int rTextColor, int rTextColorSelected) {
		this.rLayout = rLayout;
		this.rCountBgRead = rCountBgRead;
		this.rCountBgUnread = rCountBgUnread;
		this.rBgSelected = rBgSelected;
		this.rBgUnselected = rBgUnselected;
		this.rTextColor = rTextColor;
		this.rTextColorSelected = rTextColorSelected;
	}

	/**
	 * Runs when the row is chosen; the context is the MainActivity.
	 */
	public abstract void click(Context context);

	public void subscribe() {
	}

	public void unsubscribe() {
	}

	@Override
	public void update(Observable observable, Object data) {
	}

	public void setIcons(int rIcon, int rIconSelected) {
		this.rIcon = rIcon;
		this.rIconSelected = rIconSelected;
	}

	public void setTitle(int rTitle) {
		this.rTitle = rTitle;
	}

	public void setTtaTitle(String ttaTitle) {
		this.ttaTitle = ttaTitle;
	}

	public String getTtaTitle() {
		return ttaTitle;
	}

	/**
	 * Services notify from their own threads, so the row is redrawn on the main thread.
	 */
	public void setQuantity(int quantity) {
		this.quantity = quantity;
		refresh();
	}

	public void setUnreaded(boolean unreaded) {
		this.unreaded = unreaded;
		refresh();
	}

	private void refresh() {
		MAIN.post(new Runnable() {
			@Override
			public void run() {
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		});
	}

	public BaseAdapter getAdapter() {
		return adapter;
	}

	public void setAdapter(BaseAdapter adapter) {
		this.adapter = adapter;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	public View createView(LayoutInflater inflater) {
		return inflater.inflate(rLayout, null, false);
	}

	public void fillView(View view, boolean checked) {
		ImageView icon = (ImageView) view.findViewById(R.id.stencil__menuitem_icon);
		TextView title = (TextView) view.findViewById(R.id.stencil__menuitem_title);
		TextView count = (TextView) view.findViewById(R.id.stencil__menuitem_count);

		int rBackground = checked ? rBgSelected : rBgUnselected;
		view.setBackgroundResource(rBackground);
		int rCurrentIcon = checked ? rIconSelected : rIcon;
		if (rCurrentIcon != 0) {
			icon.setImageResource(rCurrentIcon);
		}
		if (rTitle != 0) {
			title.setText(rTitle);
		}
		int rColor = checked ? rTextColorSelected : rTextColor;
		if (rColor != 0) {
			title.setTextColor(view.getResources().getColor(rColor));
		}
		if (quantity > 0) {
			count.setVisibility(View.VISIBLE);
			count.setText(String.valueOf(quantity));
			count.setBackgroundResource(unreaded ? rCountBgUnread : rCountBgRead);
		} else {
			count.setVisibility(View.GONE);
		}
	}

	protected void notifyAdapter() {
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Home: the catalogs. Its badge counts the catalogs and shows whether one is unread.
	 */
	public static class CatalogMenuItem extends MenuItem {

		private final CatalogsService catalogsService;

		public CatalogMenuItem(CatalogsService catalogsService, Context ctx) {
			super(R.layout.stencil__view_menuitem_type2, R.drawable.stencil__menu_countbgread,
					R.drawable.stencil__menu_countbgunread, R.drawable.stencil__menu_bgselected, 0,
					R.color.stencil__menu_item_text, R.color.stencil__white);
			setIcons(R.drawable.home, R.drawable.home_on);
			setTitle(R.string.stencil__item_catalog);
			setTtaTitle("Catalogs");
			this.catalogsService = catalogsService;
		}

		@Override
		public void click(Context context) {
			MainActivity act = (MainActivity) context;
			act.replaceFragment(CatalogsFragment.createNewInstance(act.isTablet()));
			// The first click comes before the main screen hands out the adapter.
			notifyAdapter();
		}

		@Override
		public void subscribe() {
			catalogsService.registerObserver(this);
		}

		@Override
		public void unsubscribe() {
			catalogsService.unregisterObserver(this);
		}

		@Override
		public void update(Observable observable, Object data) {
			setQuantity(catalogsService.countCatalogs());
			setUnreaded(catalogsService.hasUnreadedCatalog());
		}
	}

	/**
	 * The inbox. Its badge counts the messages and shows whether one is unread.
	 */
	public static class MessageMenuItem extends MenuItem {

		private final MessagesService messagesService;

		public MessageMenuItem(MessagesService messagesService, Context ctx) {
			super(R.layout.stencil__view_menuitem_type2, R.drawable.stencil__menu_countbgread,
					R.drawable.stencil__menu_countbgunread, R.drawable.stencil__menu_bgselected, 0,
					R.color.stencil__menu_item_text, R.color.stencil__white);
			setIcons(R.drawable.messages, R.drawable.messages_on);
			setTitle(R.string.stencil__item_messages);
			setTtaTitle("Messages");
			this.messagesService = messagesService;
		}

		@Override
		public void click(Context context) {
			MainActivity act = (MainActivity) context;
			act.replaceFragment(new MessagesFragment());
			notifyAdapter();
		}

		@Override
		public void subscribe() {
			messagesService.registerObserver(this);
		}

		@Override
		public void unsubscribe() {
			messagesService.unregisterObserver(this);
		}

		@Override
		public void update(Observable observable, Object data) {
			setQuantity(messagesService.countMessages());
			setUnreaded(messagesService.hasUnreadedMessages());
		}
	}

	/**
	 * My account: name, PIN, badges, reconcile, help and log out.
	 */
	public static class AccountMenuItem extends MenuItem {

		public AccountMenuItem() {
			super(R.layout.stencil__view_menuitem_type2, R.drawable.stencil__menu_countbgread,
					R.drawable.stencil__menu_countbgunread, R.drawable.stencil__menu_bgselected, 0,
					R.color.stencil__menu_item_text, R.color.stencil__white);
			setIcons(R.drawable.stencil__settings, R.drawable.stencil__settings_on);
			setTitle(R.string.stencil__item_myaccount);
			setTtaTitle("My Account");
		}

		@Override
		public void click(Context context) {
			MainActivity act = (MainActivity) context;
			act.replaceFragment(new MyAccountFragment());
			notifyAdapter();
		}
	}
}
