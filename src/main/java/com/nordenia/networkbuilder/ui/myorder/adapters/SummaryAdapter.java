/*
 * List adapter over an in-memory list of Product for the read-only order summary rows. Each change
 * to the list is synchronized on mLock and then redraws the list, unless notification was turned
 * off with setNotifyOnChange. Any call to notifyDataSetChanged turns notification back on. getView
 * reuses rows through a ViewHolder stored in each view's tag and loads the product image with
 * ImageLoader.
 */
package com.nordenia.networkbuilder.ui.myorder.adapters;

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
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SummaryAdapter extends BaseAdapter {

	private Context mContext;
    private List<Product> mObjects;
    /**
     * Guards every change to mObjects; reads in getCount, getItem and getView do not take it.
     */
    private final Object mLock = new Object();
    /**
     * Set it to false to batch several changes, then call notifyDataSetChanged once, which sets it
     * back to true.
     */
    private boolean mNotifyOnChange = true;
    private LayoutInflater mInflater;

	/**
	 * init already fetches the inflater, so the assignment below sets the same service again.
	 */
	public SummaryAdapter(Context context) {
		init(context, new ArrayList<Product>());
	    mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	public void add(Product object) {
        synchronized (mLock) {
            mObjects.add(object);
        }
        if (mNotifyOnChange) notifyDataSetChanged();
    }

    public void addAll(Collection<? extends Product> collection) {
        synchronized (mLock) {
            mObjects.addAll(collection);
        }
        if (mNotifyOnChange) notifyDataSetChanged();
    }

    public void addAll(Product ... items) {
        synchronized (mLock) {
            Collections.addAll(mObjects, items);
        }
        if (mNotifyOnChange) notifyDataSetChanged();
    }

    public void insert(Product object, int index) {
        synchronized (mLock) {
            mObjects.add(index, object);
        }
        if (mNotifyOnChange) notifyDataSetChanged();
    }

    public void remove(Product object) {
        synchronized (mLock) {
            mObjects.remove(object);
        }
        if (mNotifyOnChange) notifyDataSetChanged();
    }

    public void clear() {
        synchronized (mLock) {
            mObjects.clear();
        }
        if (mNotifyOnChange) notifyDataSetChanged();
    }

    public void sort(Comparator<? super Product> comparator) {
        synchronized (mLock) {
            Collections.sort(mObjects, comparator);
        }
        if (mNotifyOnChange) notifyDataSetChanged();
    }

    /**
     * Re-enabling notification here means a single setNotifyOnChange(false) lasts only until the
     * next redraw.
     */
    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        mNotifyOnChange = true;
    }

    public void setNotifyOnChange(boolean notifyOnChange) {
        mNotifyOnChange = notifyOnChange;
    }

    private void init(Context context, List<Product> objects) {
        mContext = context;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mObjects = objects;
    }

    public Context getContext() {
        return mContext;
    }

    @Override
    public int getCount() {
        return mObjects.size();
    }

    @Override
    public Product getItem(int position) {
        return mObjects.get(position);
    }

    public int getPosition(Product item) {
        return mObjects.indexOf(item);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so ids shift when items are inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        final View view;
        // convertView comes from this adapter's own rows, so it already carries a ViewHolder tag
        // from newView.
        if (convertView == null) view = newView(viewGroup); else view = convertView;

        final ViewHolder holder = (ViewHolder) view.getTag();
        final Product item = getItem(position);

        holder.mPriceView.setPrice(item.Price);
        holder.nameTextView.setText(item.name);
        // Same SKU rule as in ProductsAdapter: a "sku" prefix in any case is kept, otherwise "SKU:
        // " is added.
        holder.skuTextView.setText(item.Sku.toLowerCase().startsWith("sku") ? item.Sku : "SKU: "+item.Sku);
        holder.pvTextView.setText("PV: " + item.PV);
        
        NumberFormat formatter = NumberFormat.getNumberInstance();
        // Quantities are padded to two integer digits, e.g. 7 is shown as "07".
        formatter.setMinimumIntegerDigits(2);

        holder.qtyTextView.setText(formatter.format(item.Qty));
        // Image loading is passed to ImageLoader with the resources, the product's file path and
        // the target view.
        ImageLoader.loadBitmap(getContext().getResources(), item.path, holder.image);
        
        return view;
    }

    private View newView(ViewGroup parent) {
        View view = mInflater.inflate(R.layout.stencil__myorder_item_summary, parent, false);

        ViewHolder holder = new ViewHolder();

        holder.mPriceView = (PriceView) view.findViewById(R.id.limu__product_price);
        holder.nameTextView = (TextView) view.findViewById(R.id.limu__product_title);
        holder.skuTextView = (TextView) view.findViewById(R.id.limu__product_sku);
        holder.pvTextView = (TextView) view.findViewById(R.id.limu__product_pv);
        holder.qtyTextView = (TextView) view.findViewById(R.id.limu__product_quantity);
        holder.image = (ImageView) view.findViewById(R.id.limu__product_image);

        view.setTag(holder);

        return view;
    }

    /**
     * Returns the live list, not a copy, so callers that change it bypass mLock and notification.
     */
    public List<Product> getItems() {
        return mObjects;
    }



    /**
     * Cached in each row's tag by newView so getView skips repeated findViewById lookups.
     */
    static class ViewHolder {
        PriceView mPriceView;
        TextView nameTextView;
        TextView skuTextView;
        TextView pvTextView;
        TextView qtyTextView;
        ImageView image;
    }

}
