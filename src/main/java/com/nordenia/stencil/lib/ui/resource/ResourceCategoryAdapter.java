/*
 * Holds its own copy of the categories given to swap and shows each one as a grid cell with a name
 * and a thumbnail. getView reuses cells through a ViewHolder stored in the tag and passes a
 * ThumbnailItem made from the category to the fetcher, which loads the thumbnail into the cell's
 * image. Loading and caching of thumbnails happen inside the fetcher, not here.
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
import com.nordenia.stencil.lib.core.resources.entity.Category;
import com.nordenia.stencil.lib.ui.util.bitmaps.util.ImageFetcherUsingThumbnailGenerator;

import java.util.ArrayList;
import java.util.List;

/**
 * Grid adapter over its own list of categories, each with its name and a thumbnail of its
 * preview resource; thumbnails come through the image fetcher it is given.
 */
public class ResourceCategoryAdapter extends BaseAdapter {
    /**
     * Own list, so later changes to the caller's list don't show until swap runs again.
     */
    private final List<Category> categories = new ArrayList<Category>();

    private final LayoutInflater inflater;
    private final ImageFetcherUsingThumbnailGenerator imageFetcher;

    public ResourceCategoryAdapter(Context context, ImageFetcherUsingThumbnailGenerator imageFetcher) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.imageFetcher = imageFetcher;
    }

    /**
     * Replaces the contents with the elements of the given list; null empties the grid.
     */
    public void swap(List<Category> categories) {
        this.categories.clear();
        // Both null and an empty list leave the grid empty.
        if(categories != null) {this.categories.addAll(categories);}
        notifyDataSetChanged();
    }

    @Override public int getCount() {
        return this.categories.size();
    }

    /**
     * An index outside 0 to getCount() - 1 throws, as List.get does.
     */
    @Override public Object getItem(int i) {
        return this.categories.get(i);
    }

    @Override public long getItemId(int i) {
        return i;
    }

    @Override public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder;

        if(view == null) {
            view = inflater.inflate(R.layout.stencil__item_resource, viewGroup, false);

            holder = new ViewHolder();
            holder.image = (ImageView)view.findViewById(R.id.stencil__resource_item_image);
            holder.text = (TextView)view.findViewById(R.id.stencil__resource_item_text);

            view.setTag(holder);
        } else {
            holder = (ViewHolder)view.getTag();
        }

        final Category item = (Category)getItem(i);
        holder.text.setText(item.getName());
        // Called on every bind, recycled cells included, so a reused image view is asked for the
        // new category's thumbnail; the ThumbnailItem is made anew each time.
        imageFetcher.loadImage(new ThumbnailItem(item), holder.image);

        return view;
    }

    /**
     * The cell's two views, found once when the cell is inflated.
     */
    private static class ViewHolder {
        ImageView image;
        TextView text;
    }
}
