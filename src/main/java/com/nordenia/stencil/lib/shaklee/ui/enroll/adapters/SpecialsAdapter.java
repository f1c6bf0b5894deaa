/*
 * Lists special products and filters them by description from a SearchView. Two lists are kept:
 * specials holds the full copy, and filterSpecials holds what is shown. onQueryTextChange stores
 * the text and starts FilterAsyncTask only when none is running. The task matches without regard
 * to case off the UI thread, then swaps the shown list and refreshes. Tapping a row's add view
 * passes its SpecialProduct to the AddSpecialListener.
 */
package com.nordenia.stencil.lib.shaklee.ui.enroll.adapters;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SearchView;
import android.widget.TextView;

import com.nordenia.networkbuilder.core.common.entity.SpecialProduct;
import com.nordenia.shaklee.phone.salesfactor.R;
import com.nordenia.stencil.lib.ui.widget.PriceView;

import java.util.ArrayList;
import java.util.List;

public class SpecialsAdapter extends BaseAdapter implements SearchView.OnQueryTextListener{

	private final LayoutInflater inflater;
	private final List<SpecialProduct> specials;
	private final List<SpecialProduct> filterSpecials;
    /**
     * The latest query text, with null or empty stored as "". Each new FilterAsyncTask snapshots
     * it when constructed.
     */
    private String cursorFilter = "";
	private final AddSpecialListener mAddSpecialListener;
	/**
	 * True while a filter task is in flight; both onQueryTextChange and onPostExecute change it on
	 * the UI thread.
	 */
	private boolean isRunning;

	public SpecialsAdapter(Context context, List<SpecialProduct> specials,
			AddSpecialListener addSpecialListener) { 
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The caller's list is copied, so later changes to it do not reach the adapter. Both lists
        // start with every special.
        this.specials =  new ArrayList<SpecialProduct>();
        this.specials.addAll(specials);
        this.filterSpecials =  new ArrayList<SpecialProduct>();
        this.filterSpecials.addAll(this.specials);
        
        mAddSpecialListener = addSpecialListener;
	}
	
	@Override
	public boolean onQueryTextSubmit(String query) {
		// Submitting is reported as handled without doing anything more; filtering happens as the
		// text changes.
		return true;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
        cursorFilter = TextUtils.isEmpty(newText) ? "" : newText;
        
        // Only one filter task runs at a time. A change that arrives while a task runs does not
        // start another one; the running task starts a new one when it finishes if the text changed.
        if (!isRunning){
        	isRunning = true; 
        	new FilterAsyncTask().execute();
        }
        return true;
	}

	@Override
	public int getCount() {
        return filterSpecials.size();
	}

	@Override
	public Object getItem(int position) {
        return filterSpecials.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions in the filtered list, so the same special gets a different id after
		// the filter changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		SpecialsViewHolder holder = new SpecialsViewHolder();
		// Only newly inflated views get their child lookups; recycled views reuse the holder
		// stored in their tag.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.stencil__enroll_item_special, 
					parent, false);
			holder = new SpecialsViewHolder();
			holder.mPriceView = (PriceView) convertView.findViewById(R.id.limu__special_price);

			holder.nameTextView = (TextView) convertView.findViewById(R.id.limu__special_title);
			holder.skuTextView = (TextView) convertView.findViewById(R.id.limu__special_sku);
			holder.addLayout = (TextView) convertView.findViewById(R.id.limu__special_add_tv);
			convertView.setTag(holder); 
		} else {
			holder = (SpecialsViewHolder) convertView.getTag();
		}

		final SpecialProduct item = (SpecialProduct) getItem(position);

		holder.mPriceView.setPrice(item.Price);
		holder.nameTextView.setText(item.Description);
		holder.skuTextView.setText(item.Sku.toUpperCase());

		// Set on every call so the captured item matches the current position, even in a recycled
		// view.
		holder.addLayout.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				mAddSpecialListener.onAdd(item);
			}});
		return convertView;
	}
	
	public interface AddSpecialListener{
		void onAdd(SpecialProduct item);
	}

    static class SpecialsViewHolder {
        private PriceView mPriceView;
        private TextView nameTextView;
        private TextView skuTextView;
        private TextView addLayout;
    }

    /**
     * Filters the specials by description in the background.
     */
    private class FilterAsyncTask extends AsyncTask<Void, Void, List<SpecialProduct>> {
        /**
         * Taken on the UI thread when the task is created, so the background pass filters a fixed
         * value that onPostExecute can compare with the current text.
         */
        private final String filter = cursorFilter;

        @Override
        protected List<SpecialProduct> doInBackground(Void... params) {
			List<SpecialProduct> newfilter = new ArrayList<SpecialProduct>(); 
            // Both sides are lowercased, so "Vit" matches "Multi Vitamin"; an empty filter keeps
            // every special.
            if(filter.length()>0){
            	for (SpecialProduct special : specials){
                    if(special.Description.toLowerCase().contains(filter.toLowerCase()))
                    	newfilter.add(special);
            	}
            }else{
            	newfilter.addAll(specials);
            }
            return newfilter;
        }

        @Override
        protected void onPostExecute(List<SpecialProduct> result) {
        	// Runs on the UI thread. If the text changed meanwhile it starts a new task, otherwise
        	// it clears the flag, so the next text change can start a new task.
            filterSpecials.clear();
            filterSpecials.addAll(result);
            notifyDataSetChanged();
            if (!filter.equals(cursorFilter)) {
            	new FilterAsyncTask().execute();
            } else {
            	isRunning = false;
            }
        }
    }

}
