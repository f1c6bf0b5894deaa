/*
 * Shows product rows from a cursor as order lines and tracks the quantity the user picks for each.
 * newView inflates a row and caches its child views in a ViewHolder. bindView reads the SKU from
 * cursor column 5 and resolves a shared Product through createItem, then wires the row: a tap
 * raises the quantity and the subtract area lowers it. items maps SKU to Product so quantities
 * survive row recycling, while orderItems holds the products currently in the order, which
 * getItems returns. The two-argument swapCursor can seed both from an earlier table before
 * switching cursors.
 */
package com.nordenia.networkbuilder.shaklee.ui.myorder.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nordenia.networkbuilder.core.common.entity.Product;
import com.nordenia.shaklee.phone.salesfactor.R;
import com.nordenia.stencil.lib.ui.widget.PriceView;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

public class ProductsAdapter extends CursorAdapter {
	private LayoutInflater mInflater;
	/**
	 * SKU-keyed cache of every product bound so far; the same instance is reused on each rebind,
	 * so its Qty persists.
	 */
	private Hashtable<String, Product> items = new Hashtable<String, Product>();
	/**
	 * Products with a positive quantity, kept in order of last change because increase and
	 * decrease move an item to the end.
	 */
	private List<Product> orderItems = new ArrayList<Product>();
	private Context ctx;

	static class ViewHolder {
		PriceView mPriceView;
		TextView nameTextView;
		TextView skuTextView;
		TextView pvTextView;
		TextView uvTextView;
		TextView qtyTextView;
		ImageView image;
		String skuLabel;
		LinearLayout subButton;
	}

	public ProductsAdapter(Context context, Cursor c, int flags) {
		super(context, c, flags);
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ctx = context;
	}

	@Override
	public void bindView(View convertView, Context context, Cursor cursor) {
		final ViewHolder holder = (ViewHolder) convertView.getTag();
		final String sku = cursor.getString(5);
		final Product item = createItem(sku, cursor);

		holder.mPriceView.setPrice(item.Price);
		holder.nameTextView.setText(item.name);
		// A SKU that already starts with "sku" (any case) is shown as is; otherwise the resource
		// label is prefixed.
		holder.skuTextView.setText(item.Sku.toLowerCase().startsWith("sku") ? item.Sku
				: holder.skuLabel + item.Sku);
		holder.pvTextView.setText("PV: " + (int) item.PV);
		holder.uvTextView.setText("UV: " + (int) item.UV);
		NumberFormat formatter = NumberFormat.getNumberInstance();
		// Pads quantity to two digits, so 3 shows as "03".
		formatter.setMinimumIntegerDigits(2);
		holder.qtyTextView.setText(formatter.format(item.Qty));
		holder.subButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				decreaseQuantity(item);
			}
		});
		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				increaseQuantity(item);
			}
		});

		// Clearing the image when there is no path keeps a recycled row from showing the previous
		// product's bitmap.
		if (item.path != null && item.path.length() > 0)
			holder.image.setImageBitmap(BitmapFactory.decodeFile(item.path));
		else
			holder.image.setImageDrawable(null);

	}

	// Returns the cached product for the SKU, preferring the instance already in the order
	private Product createItem(String sku, Cursor cursor) {
		Product item;
		if (items.containsKey(sku)) {
			item = items.get(sku);
		} else {
			item = new Product(cursor, false);
			items.put(sku, item);
		}
		// contains and indexOf compare with Product.equals, so an equal instance already in the
		// order wins over the cached one.
		if (orderItems.contains(item)) {
			item = orderItems.get(orderItems.indexOf(item));
		}

		return item;
	}

	public void decreaseQuantity(Product item) {
		item.decrease();
		if (orderItems.contains(item))
			orderItems.remove(item);
		// A product whose quantity drops to zero stays out of the order list.
		if (item.Qty > 0)
			orderItems.add(item);
		// Triggers a rebind so the new quantity is drawn.
		notifyDataSetChanged();
	}

	public void increaseQuantity(Product item) {
		item.increase();
		if (orderItems.contains(item))
			orderItems.remove(item);
		orderItems.add(item);
		notifyDataSetChanged();
	}

	public void swapCursor(Cursor c, Hashtable<String, Product> table) {
		if (table != null) {
			for (Product item : Collections.list(table.elements())) {
				// Only positive quantities are merged, and contains prevents duplicates when the
				// same product is already listed.
				if (item.Qty > 0 && !orderItems.contains(item))
					orderItems.add(item);

			}
			// A null table keeps the existing cache and only swaps the cursor.
			items = table;
		}
		swapCursor(c);

	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {

		View view = mInflater.inflate(R.layout.stencil__myorder_item_product,
				parent, false);
		final ViewHolder holder = new ViewHolder();

		holder.mPriceView = (PriceView) view
				.findViewById(com.nordenia.stencil.lib.R.id.limu__product_price);
		holder.nameTextView = (TextView) view
				.findViewById(com.nordenia.stencil.lib.R.id.limu__product_title);
		holder.skuTextView = (TextView) view
				.findViewById(com.nordenia.stencil.lib.R.id.limu__product_sku);
		holder.pvTextView = (TextView) view.findViewById(com.nordenia.stencil.lib.R.id.limu__product_pv);
		holder.uvTextView = (TextView) view.findViewById(R.id.limu__product_uv);
		holder.qtyTextView = (TextView) view
				.findViewById(com.nordenia.stencil.lib.R.id.limu__product_quantity);
		holder.subButton = (LinearLayout) view
				.findViewById(R.id.limu__product_substract_layout);
		holder.image = (ImageView) view.findViewById(com.nordenia.stencil.lib.R.id.limu__product_image);

		// Read once per inflated row, not on every bind.
		holder.skuLabel = parent.getResources().getString(
				com.nordenia.networkbuilder.R.string.stencil__product_sku_label);

		view.setTag(holder);

		return view;
	}

	public List<Product> getItems() {
		// Returns the live list, so changes the caller makes affect this adapter.
		return orderItems;
	}

}
