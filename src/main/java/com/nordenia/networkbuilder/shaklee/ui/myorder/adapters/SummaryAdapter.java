package com.nordenia.networkbuilder.shaklee.ui.myorder.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nordenia.networkbuilder.core.common.entity.Product;
import com.nordenia.shaklee.phone.salesfactor.R;
import com.nordenia.stencil.app.SharedMenu;
import com.nordenia.stencil.lib.ui.util.bitmaps.util.ImageLoader;
import com.nordenia.stencil.lib.ui.widget.PriceView;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Adapter class for ArrayList of Products
 */
public class SummaryAdapter extends BaseAdapter {

	private Context mContext;
	private List<Product> mObjects;

	/**
	 * SKUs the user sent to backorder. A SKU listed here no longer shows the backorder panel.
	 */
	private List<String> backOrderSkus = new ArrayList<String>();

	/**
	 * Lock used to modify the content of {@link #mObjects}. Any write operation
	 * performed on the array should be synchronized on this lock.
	 */
	private final Object mLock = new Object();

	/**
	 * Indicates whether or not {@link #notifyDataSetChanged()} must be called
	 * whenever {@link #mObjects} is modified.
	 */
	private boolean mNotifyOnChange = true;

	private LayoutInflater mInflater;
	private RemoveListener mRemoveListener;

	static class ViewHolder {
		TextView nameTextView, skuTextView, pvTextView, uvTextView,
				qtyTextView, avlQtyTextView, backOrderTextView;
		PriceView mPriceView, mTaxPriceView;
		ImageView image;
		String skuLabel;
		ImageView close;
		View outOfStockll, backOrderll, removeRl, sendToBackOrder;
	}

	/**
	 * May be null. Remove and quantity-trim clicks then do nothing, but sending to backorder still
	 * records the SKU.
	 */
	public void setRemoveListener(RemoveListener removeListener) {
		this.mRemoveListener = removeListener;
	}

	public void add(Product object) {
		synchronized (mLock) {
			mObjects.add(object);
		}

		if (mNotifyOnChange)
			notifyDataSetChanged();
	}

	/**
	 * Adds the specified Collection at the end of the array.
	 * <p/>
	 * <p>
	 * When an instance of SummaryAdapter is used by {@link AdapterView}
	 * subclasses, it is recommended to perform changes on the data set (for
	 * instance, adding a new Collection) from the main thread. If that is not
	 * the case, {@link #setNotifyOnChange(boolean)} should be called with a
	 * <code>false</code> parameter before the call to this method, and then
	 * <code>true</code> should be passed again.
	 * </p>
	 *
	 * @param collection The Collection to add at the end of the array.
	 */
	public void addAll(Collection<? extends Product> collection) {
		synchronized (mLock) {
			mObjects.addAll(collection);
		}
		if (mNotifyOnChange)
			notifyDataSetChanged();
	}

	/**
	 * Adds the specified items at the end of the array.
	 * <p/>
	 * <p>
	 * When an instance of SummaryAdapter is used by {@link AdapterView}
	 * subclasses, it is recommended to perform changes on the data set (for
	 * instance, adding new items) from the main thread. If that is not the
	 * case, {@link #setNotifyOnChange(boolean)} should be called with a
	 * <code>false</code> parameter before the call to this method, and then
	 * <code>true</code> should be passed again.
	 * </p>
	 *
	 * @param items The items to add at the end of the array.
	 */
	public void addAll(Product... items) {
		synchronized (mLock) {
			Collections.addAll(mObjects, items);
		}
		if (mNotifyOnChange)
			notifyDataSetChanged();
	}

	/**
	 * Inserts the specified object at the specified index in the array.
	 * <p/>
	 * <p>
	 * When an instance of SummaryAdapter is used by {@link AdapterView}
	 * subclasses, it is recommended to perform changes on the data set (for
	 * instance, inserting a new object) from the main thread. If that is not
	 * the case, {@link #setNotifyOnChange(boolean)} should be called with a
	 * <code>false</code> parameter before the call to this method, and then
	 * <code>true</code> should be passed again.
	 * </p>
	 * <p/>
	 * <p>
	 * The object will have the specified index in the underlying storage after
	 * the insertion has completed.
	 * </p>
	 *
	 * @param object The object to insert into the array.
	 * @param index  The index at which the object must be inserted.
	 */
	public void insert(Product object, int index) {
		synchronized (mLock) {
			mObjects.add(index, object);
		}
		if (mNotifyOnChange)
			notifyDataSetChanged();
	}

	/**
	 * Removes the specified object from the array.
	 * <p/>
	 * <p>
	 * When an instance of SummaryAdapter is used by {@link AdapterView}
	 * subclasses, it is recommended to perform changes on the data set (for
	 * instance, removing an object) from the main thread. If that is not the
	 * case, {@link #setNotifyOnChange(boolean)} should be called with a
	 * <code>false</code> parameter before the call to this method, and then
	 * <code>true</code> should be passed again.
	 * </p>
	 *
	 * @param object The object to remove.
	 */
	public void remove(Product object) {
		synchronized (mLock) {
			mObjects.remove(object);
		}
		if (mNotifyOnChange)
			notifyDataSetChanged();
	}

	/**
	 * Remove all elements from the list.
	 * <p/>
	 * <p>
	 * When an instance of SummaryAdapter is used by {@link AdapterView}
	 * subclasses, it is recommended to perform changes on the data set (for
	 * instance, clearing all items) from the main thread. If that is not the
	 * case, {@link #setNotifyOnChange(boolean)} should be called with a
	 * <code>false</code> parameter before the call to this method, and then
	 * <code>true</code> should be passed again.
	 * </p>
	 */
	public void clear() {
		synchronized (mLock) {
			mObjects.clear();
		}
		if (mNotifyOnChange)
			notifyDataSetChanged();
	}

	/**
	 * Sorts the content of this adapter using the specified comparator.
	 * <p/>
	 * <p>
	 * When an instance of SummaryAdapter is used by {@link AdapterView}
	 * subclasses, it is recommended to perform changes on the data set (for
	 * instance, sorting items) from the main thread. If that is not the case,
	 * {@link #setNotifyOnChange(boolean)} should be called with a
	 * <code>false</code> parameter before the call to this method, and then
	 * <code>true</code> should be passed again.
	 * </p>
	 *
	 * @param comparator The comparator used to sort the objects contained in
	 *                   this adapter.
	 */
	public void sort(Comparator<? super Product> comparator) {
		synchronized (mLock) {
			Collections.sort(mObjects, comparator);
		}
		if (mNotifyOnChange)
			notifyDataSetChanged();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		mNotifyOnChange = true;
	}

	/**
	 * Control whether methods that change the list ({@link #add},
	 * {@link #addAll(java.util.Collection)}, {@link #addAll(Product...)},
	 * {@link #insert}, {@link #remove}, {@link #clear}, {@link #sort(java.util.Comparator)})
	 * automatically call {@link #notifyDataSetChanged}. If set to false, caller
	 * must manually call notifyDataSetChanged() to have the changes reflected in
	 * the attached view.
	 * <p/>
	 * The default is true, and calling notifyDataSetChanged() resets the flag
	 * to true.
	 *
	 * @param notifyOnChange if true, modifications to the list will
	 *                       automatically call {@link #notifyDataSetChanged}
	 */
	public void setNotifyOnChange(boolean notifyOnChange) {
		mNotifyOnChange = notifyOnChange;
	}

	/**
	 * The given list is used directly, not copied, so the caller shares it.
	 */
	private void init(Context context, List<Product> objects) {
		mContext = context;
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mObjects = objects;
	}

	/**
	 * Returns the context associated with this adapter.
	 *
	 * @return The Context associated with this adapter.
	 */
	public Context getContext() {
		return mContext;
	}

	/**
	 * {@inheritDoc}
	 */
	public int getCount() {
		return mObjects.size();
	}

	/**
	 * {@inheritDoc}
	 */
	public Product getItem(int position) {
		return mObjects.get(position);
	}

	/**
	 * Returns the position of the specified item in the array.
	 *
	 * @param item The item to retrieve the position of.
	 * @return The position of the specified item.
	 */
	public int getPosition(Product item) {
		// Returns -1 when the item is not in the list.
		return mObjects.indexOf(item);
	}

	/**
	 * {@inheritDoc}
	 */
	public long getItemId(int position) {
		// The id is the position, so ids change whenever items are inserted, removed or sorted.
		return position;
	}

	/**
	 * {@inheritDoc}
	 */
	public View getView(int position, View convertView, ViewGroup viewGroup) {
		View view;

		if (convertView == null) {
			view = newView(viewGroup);
		} else {
			view = convertView;
		}
		final ViewHolder holder = (ViewHolder) view.getTag();
		final Product item = (Product) getItem(position);

		holder.mTaxPriceView.setPrice(item.tax);
		holder.mPriceView.setPrice(item.Price);
		holder.nameTextView.setText(item.name);
		holder.skuTextView
				.setText(item.Sku.toLowerCase().startsWith("sku") ? item.Sku
						: holder.skuLabel + item.Sku);

        // Strips ".0" so whole values read cleanly, for example 12.0 shows as "PV: 12" while 12.5
        // stays "PV: 12.5".
        if (hideDecimalPrice) {
            holder.pvTextView.setText("PV: " + String.valueOf(item.PV).replaceAll("\\.0$", "").trim());
            holder.uvTextView.setText("UV: " + String.valueOf(item.UV).replaceAll("\\.0$", "").trim());
        } else {
            holder.pvTextView.setText("PV: " + item.PV);
            holder.uvTextView.setText("UV: " + item.UV);
        }

		NumberFormat formatter = NumberFormat.getNumberInstance();
		formatter.setMinimumIntegerDigits(2);
		// Pads to two digits, so a quantity of 3 shows as "03".
		holder.qtyTextView.setText(formatter.format(item.Qty));
		ImageLoader.loadBitmap(getContext().getResources(), item.path,
				holder.image);

		//out of stock & backorder
		holder.backOrderll.setVisibility(View.GONE);
		holder.outOfStockll.setVisibility(View.GONE);
		// With no available and no backorder quantity, the row shows out of stock and close asks
		// the listener to remove it. Otherwise the backorder panel appears when more is ordered
		// than is available and the SKU has not yet been sent to backorder.
		if (item.availQty == 0 && item.bkOdrQty == 0) {
			holder.outOfStockll.setVisibility(View.VISIBLE);
			holder.close.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mRemoveListener != null) {
						mRemoveListener.onRemove(item);
					}
				}
			});
		} else if (item.availQty < item.Qty && !backOrderSkus.contains(item.Sku)) {
			holder.backOrderll.setVisibility(View.VISIBLE);
			holder.avlQtyTextView.setText(String.valueOf(item.availQty));
			holder.backOrderTextView.setText(String.valueOf(item.bkOdrQty));
			holder.removeRl.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mRemoveListener != null) {
						// Trims the order to what is in stock, for example Qty 5 with availQty 3
						// becomes 3. The quantity changes only when a listener is set.
						item.Qty = item.availQty;
						mRemoveListener.update(item);
					}
				}
			});
			holder.sendToBackOrder.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The SKU is recorded so later binds skip the backorder panel. The panel is
					// hidden directly because no data-set change is signalled here.
					item.hasConflict = false;
					backOrderSkus.add(item.Sku);
					holder.backOrderll.setVisibility(View.GONE);
					if (mRemoveListener != null) {
						mRemoveListener.update(item);
					}
				}
			});
		}
		return view;
	}

	private View newView(ViewGroup parent) {
		View view = mInflater.inflate(R.layout.stencil__myorder_item_summary, parent, false);
		final ViewHolder holder = new ViewHolder();

		holder.mTaxPriceView = (PriceView) view.findViewById(R.id.limu__tax_price);
		holder.mTaxPriceView.setTextAppearance(0);
		holder.mTaxPriceView.setTextColor(parent.getResources()
				.getColor(com.nordenia.stencil.lib.R.color.stencil__greyhint));
		holder.mPriceView = (PriceView) view.findViewById(com.nordenia.stencil.lib.R.id.limu__product_price);
		holder.nameTextView = (TextView) view.findViewById(com.nordenia.stencil.lib.R.id.limu__product_title);
		holder.skuTextView = (TextView) view.findViewById(com.nordenia.stencil.lib.R.id.limu__product_sku);
		holder.pvTextView = (TextView) view.findViewById(com.nordenia.stencil.lib.R.id.limu__product_pv);
		holder.uvTextView = (TextView) view.findViewById(R.id.limu__product_uv);
		holder.qtyTextView = (TextView) view.findViewById(com.nordenia.stencil.lib.R.id.limu__product_quantity);
		holder.image = (ImageView) view.findViewById(com.nordenia.stencil.lib.R.id.limu__product_image);
		holder.outOfStockll = view.findViewById(com.nordenia.networkbuilder.R.id.networkbuilder__outofstock_layout);
		holder.close = (ImageView) view.findViewById(R.id.networkbuilder__removeitem_iv);
		holder.backOrderll = view.findViewById(R.id.networkbuilder__backorder_layout);
		holder.avlQtyTextView = (TextView) view.findViewById(R.id.limu__avl_quantity);
		holder.backOrderTextView = (TextView) view.findViewById(R.id.limu__backorder_quantity);
		holder.removeRl = view.findViewById(R.id.networkbuilder__remove_backorder_rl);
		holder.sendToBackOrder = view.findViewById(R.id.networkbuilder__get_backorder_tv);
		// Visibility is decided only when a row is inflated, so recycled rows keep it. INVISIBLE
		// keeps the PV/UV space in the layout.
		SharedMenu sharedMenu = new SharedMenu(mContext);
		if (sharedMenu.getMenuShared().equals("orders")) {
			holder.pvTextView.setVisibility(View.INVISIBLE);
			holder.uvTextView.setVisibility(View.INVISIBLE);
		} else {
			holder.pvTextView.setVisibility(View.VISIBLE);
			holder.uvTextView.setVisibility(View.VISIBLE);
		}
		holder.skuLabel = parent.getResources().getString(
				com.nordenia.networkbuilder.R.string.stencil__product_sku_label);
		view.setTag(holder);
		return view;
	}

	public List<Product> getItems() {
		return mObjects;
	}

	/**
	 * Returns the live list of backordered SKUs, not a copy.
	 */
	public List<String> getBckOrderSkus() {
		return backOrderSkus;
	}

	/**
	 * onRemove is called from the out-of-stock close button. update is called after the quantity
	 * is trimmed to stock or the product is sent to backorder.
	 */
	public interface RemoveListener {
		void onRemove(Product product);

		void update(Product product);
	}

    private boolean hideDecimalPrice;
    /**
     * Starts with an empty list of its own. hideDecimalPrice controls how PV and UV are formatted
     * in every row.
     */
    public SummaryAdapter(Context context, boolean hideDecimalPrice) {
		super();
		init(context, new ArrayList<Product>());
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.hideDecimalPrice = hideDecimalPrice;
	}
}
