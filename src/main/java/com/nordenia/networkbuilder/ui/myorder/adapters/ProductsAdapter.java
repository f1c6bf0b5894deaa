/*
 * Binds product rows from a Cursor while keeping each product's quantity in a Hashtable keyed by
 * SKU. Because quantities live in that table, they survive rebinding and cursor swaps. Tapping a
 * row raises its quantity and tapping the subtract area lowers it; each change triggers
 * notifyDataSetChanged so rows are redrawn from the table. getItems returns only products that
 * have been bound at least once.
 */
package com.nordenia.networkbuilder.ui.myorder.adapters;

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

import com.nordenia.networkbuilder.R;
import com.nordenia.networkbuilder.core.common.entity.Product;
import com.nordenia.stencil.lib.ui.widget.PriceView;

import java.text.NumberFormat;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

public class ProductsAdapter extends CursorAdapter {

    private LayoutInflater mInflater;
    /**
     * SKU to Product cache, filled lazily by createItem during bindView and replaceable through
     * swapCursor.
     */
    private Hashtable<String, Product> items;

    public ProductsAdapter(Context context, Cursor c, int flags) {
        super(context, c, flags);
        items = new Hashtable<String, Product>();
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        final ViewHolder holder = (ViewHolder) view.getTag();
        // The value in cursor column 5 is the key that links the row to its cached Product.
        final String sku = cursor.getString(5);
        final Product item = createItem(sku, cursor);
        
        holder.mPriceView.setPrice(item.Price);
        holder.nameTextView.setText(item.name);
        // A SKU that already starts with "sku" in any case is shown as is; otherwise it gets a
        // prefix, so "ab12" becomes "SKU: ab12".
        holder.skuTextView.setText(item.Sku.toLowerCase().startsWith("sku") ? item.Sku : "SKU: "+item.Sku);
        holder.pvTextView.setText("PV: " + item.PV);
        
        NumberFormat formatter = NumberFormat.getNumberInstance();
        // With at least two integer digits, a quantity of 3 is shown as "03".
        formatter.setMinimumIntegerDigits(2);

        holder.qtyTextView.setText(formatter.format(item.Qty));

        holder.subButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				decreaseQuantity(sku);
			}
		});
        
        view.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				increaseQuantity(sku);
			}
		});

        // Without a path the image is cleared, so a recycled row does not keep the previous
        // product's picture.
        if (item.path != null && item.path.length() > 0) {
            holder.image.setImageBitmap(BitmapFactory.decodeFile(item.path));
        } else {
            holder.image.setImageDrawable(null);
        }
    }

    /**
     * The first bind of a SKU builds a Product from the current cursor row and stores it. Later
     * binds reuse that object, so quantity changes are not overwritten by cursor data.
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
     * The listeners call this only for a SKU that createItem has already cached during bindView.
     */
    public void decreaseQuantity(String sku) {
    	items.get(sku).decrease();
    	notifyDataSetChanged();
    }

    public void increaseQuantity(String sku) {
    	items.get(sku).increase();
    	notifyDataSetChanged();
    }

    /**
     * A null map keeps the current quantities; a non-null map replaces them before the new cursor
     * is bound.
     */
    public void swapCursor(Cursor cursor, Hashtable<String, Product> items) {
    	if (items != null) this.items = items;
    	swapCursor(cursor);
    }
    
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = mInflater.inflate(R.layout.stencil__myorder_item_product, parent, false);

        ViewHolder holder = new ViewHolder();

        holder.mPriceView = (PriceView) view.findViewById(R.id.limu__product_price);
        holder.nameTextView = (TextView) view.findViewById(R.id.limu__product_title);
        holder.skuTextView = (TextView) view.findViewById(R.id.limu__product_sku);
        holder.pvTextView = (TextView) view.findViewById(R.id.limu__product_pv);
        holder.qtyTextView = (TextView) view.findViewById(R.id.limu__product_quantity);
        holder.subButton = (LinearLayout) view.findViewById(R.id.limu__product_substract_layout);
        holder.image = (ImageView) view.findViewById(R.id.limu__product_image);

        view.setTag(holder);

        return view;
    }

    /**
     * Returns a new list of the cached products, in the Hashtable's enumeration order.
     */
    public List<Product> getItems() {
        return Collections.list(items.elements());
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


}
