/*
 * Binds product rows from a cursor while keeping one Product per sku in a Hashtable, so quantities
 * survive rebinding and cursor swaps. A row's Product is built from the cursor on its first bind
 * and reused after that. Tapping the row raises the quantity and tapping the subtract area lowers
 * it, and each change calls notifyDataSetChanged, which reaches any registered DataSetObserver.
 * swapCursor can install a ready-made map from the loader. getItems returns whatever the map
 * holds.
 */
package com.nordenia.stencil.lib.shaklee.ui.enroll.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nordenia.networkbuilder.core.common.entity.Product;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.util.bitmaps.util.ImageLoader;
import com.nordenia.stencil.lib.ui.widget.PriceView;

import java.text.NumberFormat;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

public class ProductsAdapter extends CursorAdapter{

	/**
	 * Keyed by the sku string read from cursor column 5; it holds only rows bound so far plus any
	 * products supplied through swapCursor.
	 */
	private Hashtable<String, Product> items = new Hashtable<String, Product>();
	private LayoutInflater mInflater;
	
	public ProductsAdapter(Context context, Cursor c, int flags) {
		super(context, c, flags);
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public void bindView(View convertView, Context context, Cursor cursor) {
        // The tag is the ViewHolder set in newView, so every bound view must come from newView.
        final ViewHolder holder = (ViewHolder) convertView.getTag();
        final String sku = cursor.getString(5);
        final Product item = createItem(sku, cursor);
        holder.mPriceView.setPrice(item.Price);
        holder.nameTextView.setText(item.name);
        
        // A sku already starting with "sku" in any case, such as "SKU123", is shown as is; "123"
        // is shown as the label followed by "123".
        holder.skuTextView.setText(item.Sku.toLowerCase().startsWith("sku")? 
        			item.Sku: holder.skuLabel + item.Sku);
        holder.pvTextView.setText("PV: " + item.PV);
        holder.uvTextView.setText("UV: " + item.UV);
        NumberFormat formatter = NumberFormat.getNumberInstance();
        // At least two integer digits, so a quantity of 3 shows as "03" and 12 as "12".
        formatter.setMinimumIntegerDigits( 2 );
        holder.qtyTextView.setText( formatter.format(item.Qty) );
        ImageLoader.loadBitmap(context.getResources(),  item.path, holder.image);
        // Listeners are set again on every bind so that a recycled view acts on the sku of its
        // current row.
        holder.subButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				decreaseQuantity(sku);
				
			}});
        
        convertView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				increaseQuantity(sku);
			}});
	}
	
	/**
	 * Once a sku is cached, later binds ignore that row's cursor values and reuse the cached
	 * Product, which keeps its edited quantity.
	 */
	private Product createItem(String sku, Cursor cursor) {
		Product item;
		if (items.containsKey(sku))
			item = items.get(sku);
		else
		{
			item = new Product(cursor, false); 
			items.put(sku, item);
		}
		return item;
	}

	/**
	 * The sku must already be in the map, which bindView guarantees for any row that has been
	 * shown.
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
	 * A null map keeps the current cache, so existing quantities carry over to the new cursor.
	 */
	public void swapCursor(Cursor cursor, Hashtable<String, Product> items) {
		if (items != null)
			this.items = items;
		swapCursor(cursor);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
        final View view = mInflater.inflate(R.layout.stencil__enroll_item_product, parent, false);
        final ViewHolder holder = new ViewHolder();
        holder.mTaxPriceView = (PriceView) view.findViewById(com.nordenia.shaklee.phone.salesfactor.R.id.limu__tax_price);
        // The tax price is always hidden, and the price gets a right margin of 10 px.
        holder.mTaxPriceView.setVisibility(View.GONE);
        holder.mPriceView = (PriceView) view.findViewById(R.id.limu__product_price);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.mPriceView.getLayoutParams();
        params.setMargins(0, 0, 10, 0);
        holder.mPriceView.setLayoutParams(params);
        holder.nameTextView = (TextView) view.findViewById(R.id.limu__product_title);
        holder.skuTextView = (TextView) view.findViewById(R.id.limu__product_sku);
        holder.pvTextView = (TextView) view.findViewById(R.id.limu__product_pv);
        holder.uvTextView = (TextView) view.findViewById(com.nordenia.shaklee.phone.salesfactor.R.id.limu__product_uv);
        holder.qtyTextView = (TextView) view.findViewById(R.id.limu__product_quantity);
        holder.subButton = (LinearLayout) view.findViewById(com.nordenia.shaklee.phone.salesfactor.R.id.limu__product_substract_layout);
        holder.image = (ImageView) view.findViewById(R.id.limu__product_image);
        holder.skuLabel = parent.getResources().getString(R.string.stencil__product_sku_label);
        view.setTag(holder);
		return view;
	}
	
	public List<Product> getItems(){
		// Builds a new list from the map's values; Hashtable enumeration gives no fixed order.
		return Collections.list(items.elements());
	}
	
    static class ViewHolder {
        private PriceView mPriceView;
        private TextView nameTextView;
        private TextView skuTextView;
        private TextView pvTextView;
        private TextView uvTextView;
        private TextView qtyTextView;
        private LinearLayout subButton;
        private ImageView image;
        private PriceView mTaxPriceView;
        private String skuLabel;
    }
    
}
