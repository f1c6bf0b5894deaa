/*
 * Backs the drawer's multilevel category menu. Each CategoryNode becomes a row with an
 * expand/collapse button, a dash indent for its level and a name that can be highlighted. Button
 * taps and name taps are passed to the OnCategoryClickListener, which in CategoryTreeFragment
 * reads the tags that getView sets on the button.
 */
package com.nordenia.stencil.lib.ui.resource;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.resources.ResourcesService;
import com.nordenia.stencil.lib.core.resources.Type;
import com.nordenia.stencil.lib.core.resources.entity.CategoryNode;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class ListAdapter extends BaseAdapter implements View.OnClickListener {

	View view = null;
	List<CategoryNode> objects;
	LayoutInflater layoutInflator;
	Context contx;
	private final ResourcesService service;
	private final Type type;
	private OnCategoryClickListener catClickListener;

	public interface OnCategoryClickListener {
		public void onExpandCategoryClick(View v);
		public void onCategoryClick(int idx, String id);
	}

	public ListAdapter(Context context, int textViewResourceId, ResourcesService service, List<CategoryNode> objects, Type type) {

		this.objects = objects;
		this.service = service;
		this.type = type;
		contx = context;
		layoutInflator = LayoutInflater.from(contx);
		view = layoutInflator.inflate(R.layout.row_cell_multilevel, null);
	}
	
	/**
	 * The list given to the constructor is cleared and refilled in place, so a caller that holds
	 * the same list sees the change; null leaves the list empty.
	 */
	public void swap(List<CategoryNode> newData) {
		objects.clear();
		if (null != newData) {
			objects.addAll(newData);
		}
		notifyDataSetChanged();
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		try {
			
			final CategoryNode entity = getItem(position);
			
			if (convertView == null) {
				convertView = View.inflate(contx, R.layout.row_cell_multilevel, null);
				holder = new ViewHolder();
				holder.txtName = (TextView) convertView.findViewById(R.id.row_cell_text_multilevel);
				holder.tvDummy = (TextView) convertView.findViewById(R.id.row_cell_text_dummy_multilevel);
				holder.btn = (ImageButton) convertView.findViewById(R.id.row_cell_btn_multilevel);
				holder.btn.setOnClickListener(this);
				convertView.setTag(holder);
			} else
				holder = (ViewHolder) convertView.getTag();

			// The hasChild value is compared through its string form, so only a value that prints
			// as "1" shows the button.
			if (("" + entity.hasChild).equalsIgnoreCase("1")) {
				
				holder.btn.setVisibility(View.VISIBLE);
				if (entity.isOpened) { 
					holder.btn.setImageResource(R.drawable.minus);
					// The "-"/"+" tag records whether the row is expanded, and the fragment reads
					// it to decide whether to collapse or expand.
					holder.btn.setTag(R.string.button_image_key, "-");
				} else {
					holder.btn.setImageResource(R.drawable.plus);
					holder.btn.setTag(R.string.button_image_key, "+");
				}
				
				holder.btn.setEnabled(true);
			} else {
				holder.btn.setVisibility(View.INVISIBLE);
				holder.btn.setEnabled(false);
			}
			
			holder.btn.setTag(R.string.button_index_key, position);
			holder.txtName.setTag(position);
			
			// A name containing "." is treated as a hierarchy code and resolved to a display name
			// through the service.
			if (entity.name.contains(".")) {
				holder.txtName.setText(service.getCategoryNameByHierarchy(type, entity.name));
			} else {
				holder.txtName.setText(entity.name);
			}
			
			// indent by three dashes per level
			String prefix = "";
			int level = entity.level;
			
			// The indent is three dashes per level, so a level-2 node gets "------".
			for (int i = 0; i < level * 3; i++) {
				prefix += "-";
			}
			
			holder.tvDummy.setText(prefix + "");

			holder.txtName.setTextColor(contx.getResources().getColor(R.color.stencil__white));
			holder.txtName.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// This calls catClickListener without a null check, so the listener must be
					// set before rows are tapped.
					catClickListener.onCategoryClick(position,entity.id);
				}
			});
			
			// The node's paint flag marks the highlighted row in blue; every other row stays
			// white.
			if(entity.paint) {
			  holder.txtName.setTextColor(contx.getResources().getColor(R.color.stencil__blue));
			} else {
			  holder.txtName.setTextColor(contx.getResources().getColor(R.color.stencil__white));	
			}
				 
		} catch (Exception e) {
			Log.d("Exception",""+e.getMessage());
		}

		return convertView;
	}

	void cancelDialog() {
		 
	}
	 
	/**
	 * Formats the current day in UTC as yyyy-MM-dd, independent of the device time zone.
	 */
	public String GetUTCdateAsString() {
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		String utcTime = sdf.format(new Date());
		return utcTime;
	}
	
	@Override
	public int getCount() {
		return objects == null ? 0 : objects.size();
	}
	
	@Override
	public CategoryNode getItem(int position) {
		return objects == null ? null : objects.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}
	
	static class ViewHolder {
		ImageButton btn;
		TextView txtName;
		TextView tvDummy;
	}
	
	public void setOnCategoryClickListener(OnCategoryClickListener catClickListener) {
		this.catClickListener = catClickListener;
	}

	@Override
	public void onClick(View v) {
		// Expand button taps are forwarded only when a listener is set.
		if (null != catClickListener) {
			catClickListener.onExpandCategoryClick(v);
		}
	}


}
