/*
 * Shows product rows from a cursor and keeps one Product object per SKU in a table, so quantity
 * edits outlive row recycling and later binds. newView inflates a row and stores its child views
 * in a ViewHolder tag. bindView finds or creates the row's Product and fills the views from that
 * object rather than from the cursor. Tapping a row raises the stored quantity, tapping the
 * subtract area lowers it, and each change calls notifyDataSetChanged so visible rows rebind.
 * getItems returns the table's products, and swapCursor can install a table built elsewhere.
 */
package com.nordenia.stencil.lib.ui.enroll.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nordenia.networkbuilder.R;
import com.nordenia.networkbuilder.core.common.entity.Product;
import com.nordenia.stencil.lib.ui.util.bitmaps.util.ImageLoader;
import com.nordenia.stencil.lib.ui.widget.PriceView;

import java.text.NumberFormat;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

public class ProductsAdapter extends CursorAdapter {
	private LayoutInflater mInflater;
	/**
	 * Keyed by SKU. The first cursor row bound for a SKU creates the entry, and later binds reuse
	 * that same object, so Qty changes persist.
	 */
	private Hashtable<String, Product> items;

	public ProductsAdapter(Context context, Cursor c, int flags) {
		super(context, c, flags);
		items = new Hashtable<String, Product>();
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public void bindView(View convertView, Context context, Cursor cursor) {
		// The tag is always set in newView, so every bound view carries a ViewHolder.
		ViewHolder holder = (ViewHolder) convertView.getTag();
		// column 5 holds the SKU
		final String sku = cursor.getString(5);
		// The cursor's other columns are read only the first time a SKU appears; later binds show
		// the cached Product's values.
		Product item = createItem(sku, cursor);

		holder.mPriceView.setPrice(item.Price);
		holder.nameTextView.setText(item.name);
		// A SKU already starting with "sku" in any letter case is shown unchanged; "12345" is
		// shown as "SKU: 12345".
		holder.skuTextView
				.setText((item.Sku.toLowerCase().startsWith("sku") ? item.Sku
						: "SKU: " + item.Sku));
		holder.pvTextView.setText("PV: " + item.PV);
		// A quantity is padded to at least two integer digits, so 3 shows as "03" in the default
		// locale's digits.
		NumberFormat formatter = NumberFormat.getNumberInstance();
		formatter.setMinimumIntegerDigits(2);
		holder.qtyTextView.setText(formatter.format(item.Qty));
		ImageLoader.loadBitmap(context.getResources(), item.path, holder.image);

		// Listeners are set again on every bind so that a recycled view acts on its current row's
		// SKU.
		holder.subButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				decreaseQuantity(sku);
			}
		});
		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				increaseQuantity(sku);
			}
		});
	}

	/**
	 * Looks up the SKU first; only on a miss is a Product built from the cursor's current row and
	 * stored.
	 */
	private Product createItem(String sku, Cursor cursor) {
		Product item;
		if (items.containsKey(sku)) {
			item = items.get(sku);
		} else {
			item = new Product(cursor, false);
			items.put(sku, item);
		}
		return item;
	}

	/**
	 * Expects a SKU that is already in the table, either bound through bindView or supplied
	 * through swapCursor.
	 */
	public void decreaseQuantity(String sku) {
		Product item = items.get(sku);
		item.decrease();
		notifyDataSetChanged();
	}

	public void increaseQuantity(String sku) {
		Product item = items.get(sku);
		item.increase();
		notifyDataSetChanged();
	}

	/**
	 * A null table keeps the current one. A non-null table replaces it, so quantities then come
	 * from the caller's objects.
	 */
	public void swapCursor(Cursor newCursor, Hashtable<String, Product> items) {
		if (items != null) {
			this.items = items;
		}
		swapCursor(newCursor);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {

		final View view = mInflater.inflate(R.layout.stencil__enroll_item_product,
				parent, false);

		ViewHolder holder = new ViewHolder();
		holder.mPriceView = (PriceView) view
				.findViewById(R.id.limu__product_price);
		holder.nameTextView = (TextView) view
				.findViewById(R.id.limu__product_title);
		holder.skuTextView = (TextView) view
				.findViewById(R.id.limu__product_sku);
		holder.pvTextView = (TextView) view.findViewById(R.id.limu__product_pv);
		holder.qtyTextView = (TextView) view
				.findViewById(R.id.limu__product_quantity);
		holder.subButton = (LinearLayout) view
				.findViewById(R.id.limu__product_substract_layout);
		holder.image = (ImageView) view.findViewById(R.id.limu__product_image);

		view.setTag(holder);
		return view;
	}

	static class ViewHolder {
		PriceView mPriceView;
		TextView nameTextView;
		TextView skuTextView;
		TextView pvTextView;
		TextView qtyTextView;
		LinearLayout subButton;
		ImageView image;
	}

	/**
	 * Returns a new list in the Hashtable's enumeration order, not cursor order, holding only SKUs
	 * present in the table.
	 */
	public List<Product> getItems() {
		return Collections.list(items.elements());
	}
}
