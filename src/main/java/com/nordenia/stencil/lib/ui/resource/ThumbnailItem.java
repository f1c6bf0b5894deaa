/*
 * Captures the values a thumbnail is built from, for either a whole category or a single resource.
 * The category form always marks multiple items and uses timestamp 0. It takes its path and type
 * from the preview resource, and falls back to the category's own type when there is none. The
 * resource form uses the resource's own date and type.
 */
package com.nordenia.stencil.lib.ui.resource;

import com.nordenia.stencil.lib.core.resources.Type;
import com.nordenia.stencil.lib.core.resources.entity.Category;
import com.nordenia.stencil.lib.core.resources.entity.Resource;

/** A small class that stores the information used to build a thumbnail. */
public class ThumbnailItem {
	public final boolean hasMultipleItems;
	public final boolean hasUnreadedItems;
	public final String imagePath;
	public final long timestamp;
	public final Type type;

	public ThumbnailItem(boolean hasMultipleItems, boolean hasUnreadedItems, String imagePath, long timestamp, Type type) {
		this.hasMultipleItems = hasMultipleItems;
		this.hasUnreadedItems = hasUnreadedItems;
		this.imagePath = imagePath;
		this.timestamp = timestamp;
		this.type = type;
	}

	public ThumbnailItem(Category category) {
		this(true, ! category.isReaded(), resolveImagePath(category.getPreviewResource()), 0, (category.getPreviewResource() == null) ? category.type : category.getPreviewResource().getType());
	}

	public ThumbnailItem(Resource resource) {
		this(false, ! resource.isReaded(), resolveImagePath(resource), resource.getDate(), resource.getType());
	}

	/**
	 * Null gives a null path, DOCUMENT the preview image and VIDEO the file itself; any other type
	 * throws, so a resource or preview resource of another type makes the constructor fail.
	 */
	private static String resolveImagePath(Resource resource) {
		final String imagePath;
		if(resource == null) {
			imagePath = null;
		} else {
			final Type type = resource.getType();
			if(type == Type.DOCUMENT) {
				imagePath = resource.getPreviewImagePath();
			} else if (type == Type.VIDEO) {
				imagePath = resource.getFilePath();
			} else {
				throw new RuntimeException("Unknown type '" + type + "'");
			}
		}
		return imagePath;
	}

	@Override
	public String toString() {
		// The path and type are written with no separator between them: false, true, 42, "/p.png"
		// and a type printing as VIDEO give "false#true#42#/p.pngVIDEO".
		return String.format("%s#%s#%s#%s%s", hasMultipleItems, hasUnreadedItems, timestamp, imagePath, type);
	}

	public String toString2() {
		// Only the timestamp and the path, e.g. "42#/p.png".
		return String.format("%s#%s", timestamp, imagePath);
	}

	public String getImagePath() {
		return imagePath;
	}

	public Type getType() {
		return type;
	}
}
