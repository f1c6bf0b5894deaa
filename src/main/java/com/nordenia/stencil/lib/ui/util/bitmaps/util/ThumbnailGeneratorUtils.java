/*
 * Builds thumbnail bitmaps for video and document items. For a single item it draws on the item's
 * own frame or image, or on a fallback background. For a grouped item it scales that frame or
 * image into a fixed rectangle on a background drawable. A play button or "new content" badge is
 * then drawn on top.
 */
package com.nordenia.stencil.lib.ui.util.bitmaps.util;

import android.annotation.TargetApi;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.provider.MediaStore.Images;

import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.resource.ThumbnailItem;

/** Provides different methods to generate thumbnails as bitmaps to display in ImageView widgets. */

public class ThumbnailGeneratorUtils {

	/**
	 * A private constructor keeps this holder of static methods from being instantiated.
	 */
	private ThumbnailGeneratorUtils() {

	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static Bitmap getVideoBitmap(Resources res, ThumbnailItem item) {
		Bitmap result;
		Bitmap thumbnail;
		Rect rect;
		// The rectangles are fixed pixel positions inside the background drawables where the
		// item's picture is placed.
		if (item.hasMultipleItems) {
			rect = new Rect(17, 28, 281, 226);
		} else {
			rect = new Rect(10, 14, 289, 225);
		}
		Canvas canvas;
		if (!item.hasMultipleItems) {
			// For one item the video's own frame is the canvas; if no frame can be extracted, a
			// mutable copy of the simple background is used, because Canvas needs a mutable
			// bitmap.
			thumbnail = ThumbnailUtils.createVideoThumbnail(item.imagePath, Images.Thumbnails.MINI_KIND);
			if (thumbnail == null) {
				thumbnail = BitmapFactory
						.decodeResource(res, R.drawable.stencil__video_bg_simple).copy(Bitmap.Config.ARGB_8888, true);
			}
			canvas = new Canvas(thumbnail);
		} else {
			int id;
			if (item.hasMultipleItems) {
				id = R.drawable.stencil__video_bg_multi;
			} else {
				id = R.drawable.stencil__video_bg_simple;
			}
			// The only mutable method to decode a bitmap is only available from the API Level 11 (HONEYCOMB). So I'll
			// test if the current phone is compatible. If not, I apply this simple method.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inMutable = true;
				thumbnail = BitmapFactory.decodeResource(res, id, options);
			} else {
				Bitmap temp = BitmapFactory.decodeResource(res, id);
				thumbnail = temp.copy(Bitmap.Config.ARGB_8888, true);
				temp.recycle();
			}
			canvas = new Canvas(thumbnail);
			Bitmap temp = ThumbnailUtils.createVideoThumbnail(item.imagePath, Images.Thumbnails.MINI_KIND);
			if (temp == null) {
				// With grouped items a missing frame is not replaced by a fallback; it ends the
				// call with an exception.
				throw new NullPointerException("Can't decode image file " + item.imagePath);
			}
			canvas.drawBitmap(temp, null, rect, null);
			temp.recycle();
		}
		if (!item.hasMultipleItems) {
			Bitmap temp = BitmapFactory.decodeResource(res, R.drawable.stencil__video_play_button);
			// The play button is centred; for example a 320x240 frame and a 64x64 button give
			// offsets 128 and 88.
			int offset_x = (thumbnail.getWidth() - temp.getWidth()) / 2;
			int offset_y = (thumbnail.getHeight() - temp.getHeight()) / 2;
			canvas.drawBitmap(temp, offset_x, offset_y, null);
			temp.recycle();
		} else {
			Bitmap temp = BitmapFactory.decodeResource(res, R.drawable.stencil__new_video_content);
			// For grouped videos the "new content" badge is drawn at the picture area's top-left
			// corner every time, whatever the item's unread flag.
			canvas.drawBitmap(temp, rect.left, rect.top, null);
			temp.recycle();
		}
		result = thumbnail;
		return result;
	}

	public static Bitmap getDocumentBitmap(Resources res, ThumbnailItem item) {
		Bitmap result;
		Bitmap temp;
		Rect r;
		if (item.hasMultipleItems) {
			r = new Rect(24, 11, 220, 290);
		} else {
			r = new Rect(0, 5, 229, 267);
		}
		Canvas canvas;
		if (!item.hasMultipleItems) {
			// decodeFile returns an immutable bitmap, so it is copied to a mutable one before a
			// Canvas is built on it.
			temp = BitmapFactory.decodeFile(item.imagePath);
			if (temp != null) {
				temp = temp.copy(Bitmap.Config.ARGB_8888, true);
			}
			if (temp == null) {
				temp = BitmapFactory.decodeResource(res, R.drawable.stencil__document_bg_simple).copy(
						Bitmap.Config.ARGB_8888, true);
			}
			canvas = new Canvas(temp);
		} else {
			temp = BitmapFactory.decodeResource(res, R.drawable.stencil__document_bg_multi).copy(
					Bitmap.Config.ARGB_8888, true);
			canvas = new Canvas(temp);
			Bitmap temp2 = BitmapFactory.decodeFile(item.imagePath);
			if (temp2 == null) {
				// As with videos, grouped documents with an unreadable image end the call with an
				// exception instead of a fallback.
				throw new NullPointerException("Can't decode image file " + item.imagePath);
			}
			canvas.drawBitmap(temp2, null, r, null);
			temp2.recycle();
		}
		if (item.hasUnreadedItems) {
			Bitmap temp2;
			if (item.hasMultipleItems)
				temp2 = BitmapFactory.decodeResource(res, R.drawable.stencil__new_category_content);
			else
				temp2 = BitmapFactory.decodeResource(res, R.drawable.stencil__new_document_content);
			// The badge sits at the rectangle's top-left corner; in the single-item case the
			// rectangle only positions the badge, at (0, 5).
			canvas.drawBitmap(temp2, r.left, r.top, null);
			temp2.recycle();
		}
		result = temp;
		return result;
	}

}
