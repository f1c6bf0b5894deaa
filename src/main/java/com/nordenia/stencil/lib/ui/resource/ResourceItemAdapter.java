/*
 * Holds its own copy of a resource list and renders each entry as a grid cell with a name and a
 * thumbnail. swap replaces the whole copy and notifies the view. getView reuses recycled cells
 * through a holder kept in the view's tag, and the shared image fetcher fills in each picture.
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
import com.nordenia.stencil.lib.core.resources.entity.Resource;
import com.nordenia.stencil.lib.ui.util.bitmaps.util.ImageFetcherUsingThumbnailGenerator;

import java.util.ArrayList;
import java.util.List;

public class ResourceItemAdapter extends BaseAdapter {
    /**
     * Filled only by swap through addAll, so later changes to the caller's list do not reach the
     * grid.
     */
    private final List<Resource> resources = new ArrayList<Resource>();

    private final LayoutInflater inflater;
    private final ImageFetcherUsingThumbnailGenerator imageFetcher;

    public ResourceItemAdapter(Context context, ImageFetcherUsingThumbnailGenerator imageFetcher) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.imageFetcher = imageFetcher;
    }

    /**
     * A null list leaves the adapter empty, which is how a loader reset clears the grid.
     */
    public void swap(List<Resource> resources) {
        this.resources.clear();
        if(resources != null) {this.resources.addAll(resources);}
        notifyDataSetChanged();
    }

    @Override public int getCount() {
        return this.resources.size();
    }

    @Override public Object getItem(int i) {
        return this.resources.get(i);
    }

    @Override public long getItemId(int i) {
        // Ids are plain positions.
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

        final Resource item = (Resource)getItem(i);
        // The first "Name:" is removed from the custom field, e.g. "Name:Safety guide" becomes
        // "Safety guide"; a value without it is shown unchanged.
        String name = item.getContent().getCustom1().replaceFirst("Name:", "");
        holder.text.setText(name);
        // Each cell requests a single-resource thumbnail built from this resource.
        imageFetcher.loadImage(new ThumbnailItem(item), holder.image);


        return view;
    }

    private static class ViewHolder {
        ImageView image;
        TextView text;
    }
}
