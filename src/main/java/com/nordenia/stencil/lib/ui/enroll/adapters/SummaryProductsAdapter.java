/*
 * Shows a read-only order summary in which String section headers and Product rows share one list.
 * Each position's view type comes from an instanceof check. Products use the same row layout as
 * the editable product list, with the subtract control hidden. Every other element is cast to
 * String and shown in a header row. The constructor copies the given list, so later changes to the
 * caller's list do not show here.
 */
package com.nordenia.stencil.lib.ui.enroll.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nordenia.networkbuilder.R;
import com.nordenia.networkbuilder.core.common.entity.Product;
import com.nordenia.stencil.lib.ui.util.bitmaps.util.ImageLoader;
import com.nordenia.stencil.lib.ui.widget.PriceView;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

public class SummaryProductsAdapter extends BaseAdapter {
	public static final int TYPE_HEADER = 0;
	public static final int TYPE_CONTENT = 1;

	/**
	 * Elements are expected to be either Product or String; getView casts every non-Product
	 * element to String.
	 */
	private List<Object> products;
	private Context ctx;
	private final LayoutInflater inflater;

	public SummaryProductsAdapter(Context context, List<Object> products) {
		// The products are copied into a new list, so adding to or removing from the caller's list
		// afterwards does not change the count or rows.
		this.products = new ArrayList<Object>();
		this.ctx = context;
		this.inflater = (LayoutInflater) ctx
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.products.addAll(products);
	}

	@Override
	public int getViewTypeCount() {
		// Must equal the number of distinct values getItemViewType returns (0 and 1), because
		// ListView keeps a separate recycle pool for each type.
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		Object item = getItem(position);
		// Any element that is not a Product, including null, is treated as a header.
		return item instanceof Product ? TYPE_CONTENT : TYPE_HEADER;
	}

	@Override
	public int getCount() {
		return products.size();
	}

	@Override
	public Object getItem(int position) {
		return products.get(position);
	}

	@Override
	public long getItemId(int position) {
		Object item = getItem(position);
		// Products use their SKU as the ID when it is a decimal number, otherwise their
		// position. All headers share ID 0.
		try {
			return (item instanceof Product) ? Long
					.parseLong(((Product) products.get(position)).Sku) : 0;
		} catch (NumberFormatException e) {
			// A position fallback can equal another row's numeric SKU, so IDs are not guaranteed
			// unique across rows.
			return position;
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		int type = getItemViewType(position);
		if (type == TYPE_CONTENT) {
			ViewHolder holder;
			// Because view types are separated, a recycled row passed here always came from this
			// branch and carries a ViewHolder tag.
			if (row == null) {
				row = inflater.inflate(R.layout.stencil__enroll_item_product, parent, false);

				holder = new ViewHolder();
				holder.mPriceView = (PriceView) row
						.findViewById(R.id.limu__product_price);
				holder.nameTextView = (TextView) row
						.findViewById(R.id.limu__product_title);
				holder.skuTextView = (TextView) row
						.findViewById(R.id.limu__product_sku);
				holder.pvTextView = (TextView) row
						.findViewById(R.id.limu__product_pv);
				holder.qtyTextView = (TextView) row
						.findViewById(R.id.limu__product_quantity);
				// Unlike the editable list, the holder takes the subtract button view itself
				// rather than its surrounding layout.
				holder.subButton = (ImageView) row
						.findViewById(R.id.limu__product_substract_button);
				holder.image = (ImageView) row
						.findViewById(R.id.limu__product_image);
				row.setTag(holder);
			} else {
				holder = (ViewHolder) row.getTag();
			}
			Product item = (Product) getItem(position);
			holder.mPriceView.setPrice(item.Price);
			holder.nameTextView.setText(item.name);
			holder.skuTextView
					.setText((item.Sku.toLowerCase().startsWith("sku") ? item.Sku
							: "SKU: " + item.Sku));
			holder.pvTextView.setText("PV: " + item.PV);
			// Uses the same two-digit quantity formatting as the editable list, so 3 shows as
			// "03".
			NumberFormat formatter = NumberFormat.getNumberInstance();
			formatter.setMinimumIntegerDigits(2);
			holder.qtyTextView.setText(formatter.format(item.Qty));
			ImageLoader.loadBitmap(ctx.getResources(), item.path, holder.image);

			// INVISIBLE keeps the button's space, so rows keep the same alignment while editing is
			// unavailable. It is set on every bind, including recycled rows.
			holder.subButton.setVisibility(View.INVISIBLE);
		} else {
			if (row == null) {
				row = inflater.inflate(R.layout.stencil__enroll_summary_item_header, parent,
						false);
			}
			// Header rows cache no holder; the title view is looked up on every bind.
			TextView title = (TextView) row.findViewById(R.id.text);
			String item = (String) getItem(position);
			title.setText(item);
		}
		return row;
	}

	static class ViewHolder {
		PriceView mPriceView;
		TextView nameTextView;
		TextView skuTextView;
		TextView pvTextView;
		TextView qtyTextView;
		ImageView subButton;
		ImageView image;
	}
}
