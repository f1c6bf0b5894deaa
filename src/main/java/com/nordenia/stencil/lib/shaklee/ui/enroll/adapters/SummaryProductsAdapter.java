/*
 * Backs a list that mixes String section headers, Product rows and SpecialProduct rows, choosing
 * one of three layouts for each position from the runtime type of the item. Product rows show
 * price, tax, PV/UV, quantity, image and stock state. Out-of-stock and back-order rows send their
 * clicks to the RemoveListener. backOrderSkus remembers which SKUs the user sent to back order, so
 * their back-order panel stays hidden when a recycled row is bound again. addSpecial appends a
 * "Special" header followed by the product, and containsSpecials looks for that header string.
 */
package com.nordenia.stencil.lib.shaklee.ui.enroll.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nordenia.networkbuilder.core.common.entity.Product;
import com.nordenia.networkbuilder.core.common.entity.SpecialProduct;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.util.bitmaps.util.ImageLoader;
import com.nordenia.stencil.lib.ui.widget.PriceView;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

public class SummaryProductsAdapter extends BaseAdapter {
	private final LayoutInflater inflater;
	/**
	 * Holds headers as String and products as Product or SpecialProduct; getView casts by these
	 * three types, so any other object type would fail the header cast.
	 */
	private List<Object> products = new ArrayList<Object>();
	public static final int TYPE_HEADER = 0;
	public static final int TYPE_CONTENT = 1;
	public static final int TYPE_SPECIAL = 2;
	private Context ctx;
	private boolean hideDecimalPrice = false;

	/**
	 * SKUs whose back-order panel the user dismissed through sendToBackOrder; it is checked on
	 * every bind of a content row.
	 */
	private List<String> backOrderSkus = new ArrayList<String>();
	
	private RemoveListener mRemoveListener;
	public void setRemoveListener(RemoveListener l){
		this.mRemoveListener  = l;
	}

	public SummaryProductsAdapter(Context context, List<Object> products, boolean hideDecimalPrice) {
		ctx = context;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.hideDecimalPrice = hideDecimalPrice;
		// Copies the elements into the adapter's own list, so later changes to the caller's list
		// are not seen here.
		this.products.addAll(products);
	}
	
	
	public interface RemoveListener{
		void onRemove( Product item);
		void update(Product item);
	}
	
	@Override
	public int getViewTypeCount() {
		// Must match the three TYPE_ constants, because getItemViewType only returns 0, 1 or 2.
		return 3;
	}
	
	@Override
	public int getItemViewType(int position) {
        Object item = getItem(position);
        // SpecialProduct is tested first, so an object that is both types gets the special layout;
        // anything that is not a Product counts as a header.
        return item instanceof SpecialProduct ? TYPE_SPECIAL : item instanceof Product ? TYPE_CONTENT : TYPE_HEADER ;
	   }

	@Override
	public int getCount() {
		return products.size();
	}

	@Override
	public Object getItem(int position) {
		return products.get(position);
	}

	public List<Object> getItems(){
		// Returns the backing list itself, not a copy; changes made through it appear only after
		// notifyDataSetChanged.
		return products;
	}
	
	@Override
	public long getItemId(int position) {
		Object item = getItem(position);
		long result = 0;
		if (item instanceof Product) {
			try {
				// A numeric Sku becomes the id, for example "12345" gives 12345; a non-numeric Sku
				// such as "SKU-1" fails to parse and leaves 0, as do headers.
				result = Long.parseLong(((Product) products.get(position)).Sku);
			} catch (Exception e) {
			}
		}

		return result;
	}

	static class ViewHolder {
		PriceView mTaxPriceView, mPriceView;
		TextView nameTextView, skuTextView, pvTextView, uvTextView,
				qtyTextView, avlQtyTextView, backOrderTextView;
		ImageView subButton;
		ImageView image, close;
		String skuLabel;
		View outOfStockll, backOrderll, removeRl;
		View sendToBackOrder;
	}
	
	
 

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(getItemViewType(position) == TYPE_CONTENT){
			final ViewHolder holder;

			if (convertView == null) {

				convertView = inflater.inflate(R.layout.stencil__enroll_item_product, parent, false);

				holder = new ViewHolder();
				holder.mTaxPriceView = (PriceView) convertView.findViewById(R.id.limu__tax_price);
				holder.mTaxPriceView.setTextAppearance(0);
				holder.mTaxPriceView.setTextColor(parent.getResources().getColor(R.color.stencil__greyhint));
				
				holder.mPriceView = (PriceView) convertView.findViewById(R.id.limu__product_price);
				holder.nameTextView = (TextView) convertView
						.findViewById(R.id.limu__product_title);
				holder.skuTextView = (TextView) convertView
						.findViewById(R.id.limu__product_sku);
				holder.pvTextView = (TextView) convertView
						.findViewById(R.id.limu__product_pv);
				holder.uvTextView = (TextView) convertView
						.findViewById(R.id.limu__product_uv);
				holder.qtyTextView = (TextView) convertView
						.findViewById(R.id.limu__product_quantity);
				holder.subButton = (ImageView) convertView
						.findViewById(R.id.limu__product_substract_button);
				holder.image = (ImageView) convertView
						.findViewById(R.id.limu__product_image);
				holder.close = (ImageView) convertView.findViewById(R.id.networkbuilder__removeitem_iv);
				holder.outOfStockll = convertView.findViewById(R.id.networkbuilder__outofstock_layout);
				holder.backOrderll = convertView.findViewById(R.id.networkbuilder__backorder_layout);
				holder.avlQtyTextView = (TextView) convertView.findViewById(R.id.limu__avl_quantity);
				holder.backOrderTextView = (TextView) convertView.findViewById(R.id.limu__backorder_quantity);
				holder.removeRl = convertView.findViewById(R.id.networkbuilder__remove_backorder_rl);
				holder.sendToBackOrder = convertView.findViewById(R.id.networkbuilder__get_backorder_tv);
				holder.skuLabel = parent.getResources().getString(R.string.stencil__product_sku_label); 
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final Product item = (Product) getItem(position);

			holder.mTaxPriceView.setPrice(item.tax);
			holder.mPriceView.setPrice(item.Price);

			holder.nameTextView.setText(item.name);
			// Adds the SKU label unless the Sku already starts with "sku" in any case: "AB12"
			// shows label plus "AB12", while "SKU 12" stays as is.
			holder.skuTextView.setText((item.Sku.toLowerCase().startsWith("sku")? item.Sku : holder.skuLabel + item.Sku));
			if (hideDecimalPrice) {
				holder.pvTextView.setText("PV: "
						+ String.valueOf(item.PV).trim().replaceAll("\\.0$", ""));
				holder.uvTextView.setText("UV: "
						+ String.valueOf(item.UV).trim().replaceAll("\\.0$", ""));
			} else {
				holder.pvTextView.setText("PV: " + item.PV);
				holder.uvTextView.setText("UV: " + item.UV);
			}

			NumberFormat formatter = NumberFormat.getNumberInstance();
			// Pads the quantity to at least two digits, so Qty 3 shows "03"; the default locale
			// sets the grouping and separators.
			formatter.setMinimumIntegerDigits(2);
			holder.qtyTextView.setText(formatter.format(item.Qty));
			
			ImageLoader.loadBitmap(ctx.getResources(), item.path, holder.image);
			
			// Recycled rows may still show panels from an earlier item, so all of them are hidden
			// before this item's state is applied.
			holder.subButton.setVisibility(View.GONE);
			holder.backOrderll.setVisibility(View.GONE);
			holder.outOfStockll.setVisibility(View.GONE);
			

			// With nothing available and nothing on back order the item cannot be supplied, so
			// only the remove action is wired.
			if (item.availQty == 0  && item.bkOdrQty == 0){
				holder.outOfStockll.setVisibility(View.VISIBLE);
				holder.close.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if(mRemoveListener != null)
							mRemoveListener.onRemove(item);
						
					}
				});
			}
			else if(item.availQty < item.Qty && !backOrderSkus.contains(item.Sku)){
				// This branch runs when fewer units are available than ordered and the user has
				// not yet sent this SKU to back order.
				holder.backOrderll.setVisibility(View.VISIBLE);
				holder.avlQtyTextView.setText(String.valueOf(item.availQty));
				holder.backOrderTextView.setText(String.valueOf(item.bkOdrQty));
				
				holder.removeRl.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if(mRemoveListener != null)
							mRemoveListener.update( item);
						
					}
				});
				
				
				holder.sendToBackOrder.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Recording the SKU keeps the panel hidden on later rebinds, because the
						// branch above checks backOrderSkus.
						backOrderSkus.add(item.Sku);
						holder.backOrderll.setVisibility(View.GONE);
					}
				});
				
			}
			
		}
		else if(getItemViewType(position) == TYPE_SPECIAL){
			SpecialsViewHolder holder = new SpecialsViewHolder();

			if (convertView == null) {
				convertView = inflater.inflate(R.layout.stencil__enroll_item_special, parent, false);
				holder = new SpecialsViewHolder();
				holder.mPriceView = (PriceView) convertView.findViewById(R.id.limu__special_price);
				holder.nameTextView = (TextView) convertView
						.findViewById(R.id.limu__special_title);
				holder.skuTextView = (TextView) convertView
						.findViewById(R.id.limu__special_sku);
				holder.addLayout = (TextView) convertView
						.findViewById(R.id.limu__special_add_tv);
				convertView.setTag(holder);
			} else {
				holder = (SpecialsViewHolder) convertView.getTag();
			}

			final SpecialProduct item = (SpecialProduct) getItem(position);
			holder.mPriceView.setPrice(item.Price);
			holder.nameTextView.setText(item.Description);
			holder.skuTextView.setText(item.Sku.toUpperCase());
			// The add control in the shared special layout is hidden, since this summary list only
			// displays specials.
			holder.addLayout.setVisibility(View.GONE);
		}
		else{
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.stencil__enroll_summary_item_header, parent, false);
			}
			TextView title = (TextView) convertView.findViewById(R.id.text);
			// Header rows hold plain strings, such as the "Special" marker added by addSpecial.
			String toDisplay = (String)getItem(position);  
			title.setText(toDisplay);
		}
		return convertView;
	}
	
	static class SpecialsViewHolder{
		PriceView mPriceView;
		TextView nameTextView, skuTextView, addLayout;
	}
	
	public void addSpecial(SpecialProduct pruduct){
		// This string is the header row and also the marker containsSpecials searches for; each
		// call adds another header.
		products.add("Special");
		products.add(pruduct);
		notifyDataSetChanged();
	}
	
	public boolean containsSpecials(){
		// Uses equals, so any header equal to "Special", including one passed in through the
		// constructor, counts as a special.
		return products.contains("Special");
	}

}
