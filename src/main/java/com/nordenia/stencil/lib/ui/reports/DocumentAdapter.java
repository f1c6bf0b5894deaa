/*
 * Backs the report list, where each row is a list of string cells and each column is described by
 * a ReportHeaderItem taken from the header layout. Rows arrive through replaceAll, header taps
 * sort them in place through onSort, and onGroup sorts by a column before showing a header bar
 * above each run of equal date parts. The first filter pass copies all rows into mOriginalValues;
 * after that replaceAll writes there and each filter pass builds a new displayed list from it.
 * getView reuses row views through ViewHolder, binds cell text, then shows or hides the group
 * header by view type.
 */
package com.nordenia.stencil.lib.ui.reports;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.reports.entity.ReportHeaderItem;
import com.nordenia.stencil.lib.ui.reports.widget.HeaderItemView;
import com.nordenia.stencil.lib.ui.reports.widget.HeaderLayout;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Adapter for report rows with sorting, grouping and filtering.
 */
public class DocumentAdapter extends BaseAdapter implements HeaderLayout.OnSortAndGroupListener, Filterable {
	/**
	 * Layout id of the activity screen. It is inflated once per new row view only to read its
	 * HeaderLayout columns.
	 */
	final int headerLayoutId;
	/**
	 * Rows currently displayed. Before any filtering this is the list replaceAll fills; afterwards
	 * it is the filter's result list.
	 */
	private List<List<String>> mObjects;
	/**
	 * Guards the list copies, clears and sorts; notifyDataSetChanged is called outside the lock.
	 */
	private final Object mLock = new Object();
	private LayoutInflater mInflater;
	/**
	 * Column sorted last; tapping it again flips direction. Because it starts at 0 and isAscending
	 * starts false, a first tap on column 0 flips to ascending and a first tap on any other column
	 * sets ascending, so every first sort is ascending.
	 */
	private int currentIndex;
	/**
	 * Null until the filter first runs, which decides where replaceAll writes.
	 */
	private ArrayList<List<String>> mOriginalValues;
	private ArrayFilter mFilter;
	private CustomComparator mCustomComparator = new CustomComparator();
	private boolean isGrouped = false;
	private int groupColumn = 0;

	public DocumentAdapter(Context context, int headerLayoutId, List<List<String>> objects) {
		this.headerLayoutId = headerLayoutId;
		// A null list becomes an empty modifiable list. A list passed in is used as is, so
		// replaceAll and sorting change the caller's list.
		if(objects == null) {
			mObjects = new ArrayList<List<String>>();
		} else {
			mObjects = objects;
		}
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * replace all the current values with newObjects.
	 * 
	 */
	public void replaceAll(List<List<String>> newObjects)
	{
		synchronized (mLock) {
			// Once filtering has happened, new rows become the unfiltered source here, and
			// mObjects keeps the last filter result until the filter publishes again.
			if (mOriginalValues != null) {
				mOriginalValues.clear();
                if(newObjects != null) {
				    mOriginalValues.addAll(newObjects);
                }
			} else {
				mObjects.clear();
                if(newObjects != null) {
				    mObjects.addAll(newObjects);
                }
			}
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {

		return mObjects.size();
	}

	/**
	 * This method is called to populate data to the views 
	 * @param viewHolder
	 * @param position
	 */
	public void onBindViewHolder(ViewHolder viewHolder, int position) {
		// Each column TextView carries its ReportHeaderItem as a tag, whose index picks the cell
		// from the row. The cell order can therefore differ from the column order.
		List<String> object = mObjects.get(position);
		int size = viewHolder.textViews.length;
		for(int i = 0; i< size; i++) {
			ReportHeaderItem reportHeaderItem = (ReportHeaderItem)viewHolder.textViews[i].getTag();
			// column type 3 holds a date-time value
			if(reportHeaderItem.columnType == 3) {
				// Date-time cells are parsed first as year-month-day with a 24-hour time, then as
				// day-month-year. They are shown as year/month/day, or as the raw text if both
				// parses fail.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
				Date date = null;
				try{
					SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					date = sdf2.parse(object.get(reportHeaderItem.index));
				}catch(ParseException pe) {
					pe.printStackTrace();
					SimpleDateFormat sdf3 = new SimpleDateFormat("dd-MM-yyyy");
					try{
						date = sdf3.parse(object.get(reportHeaderItem.index));
					}catch(ParseException pe2){
						//ignore
					}
				}
				viewHolder.textViews[i].setText(date != null ? sdf.format(date) : object.get(reportHeaderItem.index));
			} else {
				viewHolder.textViews[i].setText(object.get(reportHeaderItem.index));
			}

		}
		// The group header text is set on every row, but it is only visible on group-start rows.
		// It shows the group column's value cut at its first space.
		String groupValue = object.get(groupColumn);
		//Extract only the date part. Failing to do this will cause a group to be formed for each row 
		//as grouping is done based on toString matching
		int index = groupValue.indexOf(" ");
		if(index >= 0) {
			groupValue = groupValue.substring(0, index);
		}
		viewHolder.headerTv.setText(groupValue);
	}

	/**
	 * This method is called to create view holders
	 * @param parent
	 * @param viewType
	 */
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// The header layout is inflated separately and never attached. ViewHolder only copies its
		// column layout params, tags and visibility into the new row.
		LinearLayout itemView = (LinearLayout)mInflater.inflate(R.layout.reports__holder_layout, parent, false);
		View v = LayoutInflater.from(parent.getContext()).inflate(
				headerLayoutId, parent, false);
		HeaderLayout headerLinearLayout = (HeaderLayout)v.findViewById(R.id.header);
		return new ViewHolder(itemView, headerLinearLayout);
	}

	@Override
	public void onSort(int viewId) {
		// Sorting is ignored while grouped, so the runs that form groups stay together.
		if(!isGrouped) {
			if (currentIndex == viewId) {
				mCustomComparator.isAscending = !mCustomComparator.isAscending;
			} else {
				mCustomComparator.isAscending = true;
			}
			mCustomComparator.sortIndex = viewId;
			synchronized (mLock) {
				// Sorts the displayed list in place; while a filter result is shown, only that
				// result is reordered.
				Collections.sort(mObjects, mCustomComparator);
			}
			currentIndex = viewId;
			notifyDataSetChanged();
		}
	}

	@Override
	public Object getItem(int position) {
		return mObjects.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		// The view type is computed before binding and decides the header's visibility afterwards.
		int viewType = getItemViewType(position);
		if(convertView == null) {
			// The position is passed as the viewType argument.
			viewHolder = onCreateViewHolder(parent, position);
			convertView=viewHolder.itemView;
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder)convertView.getTag();
		}
		onBindViewHolder(viewHolder, position);
		if(viewType == 1) {
			viewHolder.header.setVisibility(View.GONE);
		} else {
			viewHolder.header.setVisibility(View.VISIBLE);
			// Group-start rows get a listener that clears grouping. The rows keep their current
			// sorted order.
			viewHolder.unGroupButton.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View arg0) {
					isGrouped = false;
					notifyDataSetChanged();

				}});
		}
		return convertView;
	}

	@Override
	public int getViewTypeCount() {
		// Two types let ListView recycle group-start and continuation rows in separate pools.
		return VIEW_TYPE_COUNT;
	}

	private static final int VIEW_TYPE_COUNT = 2;

	private static final int VIEW_TYPE_GROUP_START = 0;
	private static final int VIEW_TYPE_GROUP_CONT = 1; 
	@Override
	public int getItemViewType(int position) {
		int viewType;
		if(isGrouped) {
			if(position == 0){	
				viewType = VIEW_TYPE_GROUP_START;
			} else {
				boolean isNewGroup = isNewGroup(position);
				if(isNewGroup) {
					viewType = VIEW_TYPE_GROUP_START;
				} else {
					viewType = VIEW_TYPE_GROUP_CONT;
				}
			}
		} else {
			viewType = VIEW_TYPE_GROUP_CONT;
		}

		return viewType;
	}

	/**
	 * Compares the group column of this row and the previous one, each cut at its first space. "A
	 * b" against "AB c" has spaces at index 1 and 2, so it returns true at once. "x y" against "x
	 * z" reduces both to "x", so they share a group.
	 */
	private boolean isNewGroup(int position) {
		List<String> object = mObjects.get(position);
		List<String> previousObject = mObjects.get(position - 1);
		String colValue1 = object.get(groupColumn);
		String colValue2 = previousObject.get(groupColumn);
		int index1 = colValue1.indexOf(" ");
		int index2 = colValue2.indexOf(" ");
		// When both values have a space at different positions, the date parts differ, so the
		// substring step can be skipped.
		if(index1 >= 0 && index2 >= 0 && index1 != index2) {
			return true;
		} else {
			//extract only the date part
			if(index1 >= 0) {
				colValue1 = colValue1.substring(0, index1); 
			}
			if(index2 >= 0) {
				colValue2 = colValue2.substring(0, index2); 
			}
			//This will match only the date part
			if(colValue1.equals(colValue2)) {
				return false;
			} else {
				return true;
			}
		}
	}

	/**
	 * sortIndex and isAscending are set by onSort just before each sort.
	 */
	public class CustomComparator implements Comparator<List<String>> {
		private int sortIndex;
		private boolean isAscending;
		@Override
		public int compare(List<String> obj1, List<String> obj2) {
			int returnValue;
			String value1 = obj1.get(sortIndex);
			String value2 = obj2.get(sortIndex);
			if(isAscending) {
				// Plain string comparison, so numbers and dates order as text: "10" sorts before
				// "9".
				returnValue = value1.compareTo(value2);
			} else {
				returnValue = value2.compareTo(value1);
			}
			return returnValue;
		}

	}

	@Override
	public void onGroup(int columnIndex) {
		// Sorts by the column first so equal values become contiguous runs, then records
		// groupColumn. Because isGrouped is still false, the sort runs; if the column was already
		// the sort column, its direction flips.
		if(!isGrouped) {
			onSort(columnIndex);
			groupColumn = columnIndex;
			isGrouped = true;
		}

	}

	/**
	 * Builds one TextView per header child, copying layout params, gravity, visibility and the
	 * ReportHeaderItem tag so cells line up under their columns. Each header child must be a
	 * HeaderItemView.
	 */
	public static class ViewHolder {
		public final View itemView;
		final TextView[] textViews;
		final Button unGroupButton;
		final LinearLayout header;
		final TextView headerTv;
		public ViewHolder(LinearLayout rowView, HeaderLayout headerLinearLayout ) {
			itemView = rowView;
			Context context = itemView.getContext();
			LinearLayout contentLayout = (LinearLayout)itemView.findViewById(R.id.row);
			int size = headerLinearLayout.getChildCount();
			textViews = new TextView[size];
			for(int i= 0; i< size; i++) {
				HeaderItemView headerItemView = (HeaderItemView)headerLinearLayout.getChildAt(i);
				textViews[i] = new TextView(context);
				textViews[i].setTextColor(Color.BLACK);
				//This will set width and height from header layout
				textViews[i].setLayoutParams(headerItemView.getLayoutParams());
				//Store ReportHeaderItem as tag so we can retrieve it later
				textViews[i].setTag(headerItemView.mReportHeaderItem);
				textViews[i].setGravity(headerItemView.mReportHeaderItem.contentGravity);
				//This will set visibility from header layout
				textViews[i].setVisibility(headerItemView.getVisibility());
				contentLayout.addView(textViews[i]);
			}
			unGroupButton = (Button)rowView.findViewById(R.id.ungroup_button);
			header = (LinearLayout)rowView.findViewById(R.id.group_header);
			headerTv = (TextView)header.findViewById(R.id.textView1);
		}
	}

	@Override
	public Filter getFilter() {
		// Created once and reused for every query.
		if (mFilter == null) {
			mFilter = new ArrayFilter();
		}
		return mFilter;
	}

	/**
	 * Keeps rows whose third column, or one of its words, starts with the prefix.
	 */
	private class ArrayFilter extends Filter {
		@Override
		protected FilterResults performFiltering(CharSequence prefix) {
			FilterResults results = new FilterResults();

			// The first pass snapshots the displayed rows as the unfiltered source; from then on
			// mOriginalValues stays non-null.
			if (mOriginalValues == null) {
				synchronized (mLock) {
					mOriginalValues = new ArrayList<List<String>>(mObjects);
				}
			}

			// An empty prefix restores a copy of all rows.
			if (prefix == null || prefix.length() == 0) {
				ArrayList<List<String>> list;
				synchronized (mLock) {
					list = new ArrayList<List<String>>(mOriginalValues);
				}
				results.values = list;
				results.count = list.size();
			} else {
				// Both the prefix and the cell text are lowercased, so matching ignores case.
				String prefixString = prefix.toString().toLowerCase();

				ArrayList<List<String>> values;
				synchronized (mLock) {
					values = new ArrayList<List<String>>(mOriginalValues);
				}

				final int count = values.size();
				final ArrayList<List<String>> newValues = new ArrayList<List<String>>();

				for (int i = 0; i < count; i++) {
					final List<String> row = values.get(i);
					String rowSummary = row.get(2);
					final String value = rowSummary.toLowerCase();  

					// First match against the whole, non-splitted value
					if (value.startsWith(prefixString)) {
						newValues.add(row);
					} else {
						// Splits on single spaces. A summary "Blue Widget" fails the whole-value
						// check for prefix "wid", but the word "widget" matches.
						final String[] words = value.split(" ");
						final int wordCount = words.length;

						// Start at index 0, in case value starts with space(s)
						for (int k = 0; k < wordCount; k++) {
							if (words[k].startsWith(prefixString)) {
								newValues.add(row);
								break;
							}
						}
					}
				}

				results.values = newValues;
				results.count = newValues.size();
			}

			return results;
		}

		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			//noinspection unchecked
			mObjects = (List<List<String>>) results.values;
			if (results.count > 0) {
				notifyDataSetChanged();
			} else {
				notifyDataSetInvalidated();
			}
		}
	}
}
