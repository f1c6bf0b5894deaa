/*
 * Static helpers shared by the product views. showPrice either hides both price views or splits a
 * price string into whole and cent parts, and showImage either clears the image or hands the path
 * to the loader.
 */
package com.nordenia.stencil.lib.ui.dynamiccatalogs.widget;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nordenia.stencil.lib.ui.util.NumberUtils;
import com.nordenia.stencil.lib.ui.util.bitmaps.util.ImageLoader;

/** What the product views share: the split price and the picture. */
final class ProductViews {

	private ProductViews() {
	}

	static void showPrice(TextView price, TextView cents, String value, boolean hidePrice) {
		if (hidePrice) {
			price.setVisibility(View.GONE);
			cents.setVisibility(View.GONE);
		} else {
			// The split must give at least two parts: parts[0] goes to the whole-units view and
			// parts[1] to the cents view.
			String[] parts = NumberUtils.getDecimalNumberParts(value);
			price.setText(parts[0]);
			cents.setText(parts[1]);
			price.setVisibility(View.VISIBLE);
			cents.setVisibility(View.VISIBLE);
		}
	}

	static void showImage(ImageView image, String path) {
		if (TextUtils.isEmpty(path)) {
			// Null and empty paths both clear the drawable and never reach the loader.
			image.setImageDrawable(null);
		} else {
			ImageLoader.loadBitmap(image.getResources(), path, image);
		}
	}
}
