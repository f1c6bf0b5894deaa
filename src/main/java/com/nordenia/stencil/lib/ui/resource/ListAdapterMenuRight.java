/*
 * Keeps rows in mData and the positions of header rows in sectionHeader, so a row's view type is a
 * set lookup on its position. getView inflates one layout per type and caches the row's TextView
 * in its tag. Headers are disabled for clicks. Selection is read from each ItemMenuRight at draw
 * time, so a setSelected call shows once the list redraws.
 */
package com.nordenia.stencil.lib.ui.resource;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.nordenia.stencil.lib.R;

import java.util.ArrayList;
import java.util.TreeSet;

/**
 * Adapter of the right drawer's filter menu: section headers and selectable items in one list.
 * Item rows are view type 0 and headers type 1; a selected item is drawn highlighted.
 */
public class ListAdapterMenuRight extends BaseAdapter {

	private static final int TYPE_ITEM = 0;
	private static final int TYPE_SEPARATOR = 1;

	/**
	 * Order is display order; the positions in sectionHeader index into it.
	 */
	private ArrayList<ItemMenuRight> mData = new ArrayList<ItemMenuRight>();
	/**
	 * Holds positions, not items, so they stay right only while rows are appended.
	 */
	private TreeSet<Integer> sectionHeader = new TreeSet<Integer>();
	private LayoutInflater mInflater;

	public ListAdapterMenuRight(Context context) {
		mInflater = LayoutInflater.from(context);
	}

	public void addItem(final ItemMenuRight item) {
		mData.add(item);
		notifyDataSetChanged();
	}

	public void addSectionHeaderItem(final ItemMenuRight item) {
		mData.add(item);
		// The new header's position is the last index, e.g. 2 when it is the third row.
		sectionHeader.add(mData.size() - 1);
		notifyDataSetChanged();
	}

	public ArrayList<ItemMenuRight> getmData() {
		return mData;
	}

	/**
	 * Swaps in the list as it is, keeping the old header positions and without notifying the
	 * adapter.
	 */
	public void setmData(ArrayList<ItemMenuRight> mData) {
		this.mData = mData;
	}

	@Override
	public int getItemViewType(int position) {
		// After addItem, addSectionHeaderItem, addItem, position 1 is a header and positions 0 and
		// 2 are items.
		return sectionHeader.contains(position) ? TYPE_SEPARATOR : TYPE_ITEM;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public boolean isEnabled(int position) {
		// Header rows can't be tapped or selected.
		return getItemViewType(position) == TYPE_ITEM;
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public ItemMenuRight getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int rowType = getItemViewType(position);
		TextView textView;
		// A recycled view always has the same type as the row, because getViewTypeCount reports 2,
		// so the cached tag matches the layout.
		if (convertView == null) {
			if (rowType == TYPE_ITEM) {
				convertView = mInflater.inflate(R.layout.snippet_item1, parent, false);
				textView = (TextView) convertView.findViewById(R.id.text);
			} else {
				convertView = mInflater.inflate(R.layout.snippet_item2, parent, false);
				textView = (TextView) convertView.findViewById(R.id.textSeparator);
			}
			// Caching the TextView avoids findViewById when the row is reused.
			convertView.setTag(textView);
		} else {
			textView = (TextView) convertView.getTag();
		}
		ItemMenuRight item = mData.get(position);
		textView.setText(item.getText());
		if (rowType == TYPE_ITEM) {
			convertView.setSelected(item.isSelected());
			// The 0 resource clears the highlight on a recycled item row that was selected before.
			convertView.setBackgroundResource(item.isSelected() ? R.color.stencil__blueligth : 0);
		}
		return convertView;
	}

	/**
	 * One row: its id (the caller's own numbering), its text and whether it is selected.
	 */
	public static class ItemMenuRight {
		private int id;
		private String text;
		private boolean selected;

		public ItemMenuRight(int id, String text, boolean selected) {
			this.id = id;
			this.text = text;
			this.selected = selected;
		}

		public int getId() {
			return id;
		}

		public String getText() {
			return text;
		}

		public boolean isSelected() {
			return selected;
		}

		public void setSelected(boolean selected) {
			this.selected = selected;
		}
	}
}
