/*
 * Ties each resource kind the UI offers to its core Type, its menu and empty-state strings, its
 * default one- and many-item thumbnails, and the class of its thumbnail generator. Fragments pass
 * a constant by name in their arguments and read its fields to pick text and the Type given to
 * their loaders.
 */
package com.nordenia.stencil.lib.ui.resource;

import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.resources.Type;
import com.nordenia.stencil.lib.ui.util.bitmaps.util.ThumbnailGenerator;

public enum ResourceType{
	DOCUMENT(Type.DOCUMENT, R.string.stencil__resource_document_category_title, R.string.stencil__resource_document_application_available, R.drawable.stencil__document_bg_simple, R.drawable.stencil__document_bg_multi, DocumentThumbnailGenerator.class),
	VIDEO(Type.VIDEO, R.string.stencil__resource_video_category_title, R.string.stencil__resource_video_application_available, R.drawable.stencil__video_bg_simple, R.drawable.stencil__video_bg_multi, VideoThumbnailGenerator.class),
	DOCUMENT_AND_VIDEO(Type.DOCUMENT_AND_VIDEO, R.string.stencil__resource_document_video_category_title, R.string.stencil__resource_document_video_application_available, R.drawable.stencil__video_bg_simple, R.drawable.stencil__video_bg_multi, DocumentVideoThumbnailGenerator.class);

	public final Type type;
	public final int rStringMenu;
	public final int rStringEmpty;
	public final int rDrawableDefaultThumbnailOne;
	public final int rDrawableDefaultThumbnailMany;
	/**
	 * Must name a ThumbnailGenerator class with an accessible no-argument constructor for
	 * getThumbnailGenerator to return an instance.
	 */
	private final Class<?> cls;

	ResourceType(Type type, int rStringMenu, int rStringEmtpy, int rDrawableDefaultThumbnailOne, int rDrawableDefaultThumbnailMany, Class<?> cls) {
		this.type = type;
		this.rStringMenu = rStringMenu;
		this.rStringEmpty = rStringEmtpy;
		this.rDrawableDefaultThumbnailOne = rDrawableDefaultThumbnailOne;
		this.rDrawableDefaultThumbnailMany = rDrawableDefaultThumbnailMany;

		this.cls = cls;
	}

	/**
	 * Creates a new generator by reflection on each call; on InstantiationException or
	 * IllegalAccessException it prints the stack trace and returns null, so callers must expect
	 * null.
	 */
	public ThumbnailGenerator getThumbnailGenerator() {
		try {
			return (ThumbnailGenerator) cls.newInstance();
		} catch (InstantiationException e) {
			e.printStackTrace();
			return null;
		} catch (IllegalAccessException e) {
			e.printStackTrace();
			return null;
		}
	}
}
