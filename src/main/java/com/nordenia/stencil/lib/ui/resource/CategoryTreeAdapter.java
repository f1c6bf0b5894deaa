/*
 * A list adapter over resource tree items that can be categories or resources. swap replaces the
 * whole contents and refreshes the list. getView reuses rows through a view holder, shows the
 * category name or the resource's custom name, and has the image fetcher load a thumbnail into the
 * row. getItem(String) finds a category by its hierarchy string.
 */
package com.nordenia.stencil.lib.ui.resource;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.resources.ItemType;
import com.nordenia.stencil.lib.core.resources.entity.ResourceTreeItem;
import com.nordenia.stencil.lib.ui.util.bitmaps.util.ImageFetcherUsingThumbnailGenerator;

import java.util.ArrayList;
import java.util.List;

public class CategoryTreeAdapter extends BaseAdapter {

	/**
	 * swap copies the caller's items into this list, so later changes to the caller's list do not
	 * show up here.
	 */
	private final List<ResourceTreeItem> items = new ArrayList<ResourceTreeItem>();
	private final LayoutInflater inflater;
	private final ImageFetcherUsingThumbnailGenerator imageFetcher;

	static private class ViewHolder {
		ImageView image;
		TextView text;
	}

	public CategoryTreeAdapter(final Context context, final ImageFetcherUsingThumbnailGenerator imageFetcher) {
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.imageFetcher = imageFetcher;
	}

	public void swap(final List<ResourceTreeItem> items) {
		this.items.clear();
		// Passing null leaves the adapter empty.
		if (items != null)
			this.items.addAll(items);
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return this.items.size();
	}

	@Override
	public Object getItem(final int position) {
		return this.items.get(position);
	}

	/**
	 * Linear scan that returns the first item whose category hierarchy equals id, or null if none
	 * does. Items without a category are skipped, and id must not be null.
	 */
	public Object getItem(final String id) {
		for (final ResourceTreeItem resourceTreeItem : this.items)
			if (resourceTreeItem.category != null && id.equals(resourceTreeItem.category.getHierarchy()))
				return resourceTreeItem;
		return null;
	}

	@Override
	public long getItemId(final int position) {
		// The position is used as the id, so ids change whenever swap reorders the items.
		return position;
	}

	@Override
	public View getView(final int position, final View contentView, final ViewGroup parent) {

		ViewHolder holder;
		View view;

		// A recycled row already has its holder stored in its tag, so findViewById runs only when
		// a new row is inflated.
		if (contentView == null) {
			view = this.inflater.inflate(R.layout.stencil__item_resource, parent, false);
			holder = new ViewHolder();
			holder.image = (ImageView) view.findViewById(R.id.stencil__resource_item_image);
			holder.text = (TextView) view.findViewById(R.id.stencil__resource_item_text);
			view.setTag(holder);
		} else {
			view = contentView;
			holder = (ViewHolder) view.getTag();
		}

		final ResourceTreeItem item = (ResourceTreeItem) this.getItem(position);

		// An item of any other type leaves the recycled row's old text and image in place.
		if (item.type == ItemType.ITEM_CATEGORY) {
			holder.text.setText(item.category.getName());

			this.imageFetcher.loadImage(new ThumbnailItem(item.category), holder.image);

		} else if (item.type == ItemType.ITEM_RESOURCE) {
			// Removes the first "Name:" in custom1, so "Name:Brochure" becomes "Brochure".
			final String name = item.resource.getContent().getCustom1().replaceFirst("Name:", "");
			holder.text.setText(name);

			this.imageFetcher.loadImage(new ThumbnailItem(item.resource), holder.image);

		}

		return view;
	}

}
