package com.nordenia.stencil.lib.ui.gallery3d.utils;

import android.content.Context;
import android.util.DisplayMetrics;

/** Screen facts the gallery sizes its pages by, read once when the gallery starts. */
public class GalleryUtils {

	private static int sScreenWidth = 1024;
	private static int sScreenHeight = 1024;

	private GalleryUtils() {
	}

	public static void initialize(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		sScreenWidth = metrics.widthPixels;
		sScreenHeight = metrics.heightPixels;
	}

	/** The larger side of the screen, the size a page image is decoded to. */
	public static int getPageSize() {
		return Math.max(sScreenWidth, sScreenHeight);
	}
}
