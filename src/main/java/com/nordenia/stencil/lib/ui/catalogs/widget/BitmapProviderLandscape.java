/*
 * Supplies page images for a curling page view from numbered JPEG files in a folder, two images
 * per landscape page. getBitmap asks internalGetBitmap for both halves. internalGetBitmap loads
 * one image through getBitmapAtIndex, fits it to the page keeping its aspect ratio, and pins it to
 * the left or right edge of a black canvas. Decoding needs the Resources passed to the
 * two-argument constructor.
 */
package com.nordenia.stencil.lib.ui.catalogs.widget;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BitmapProviderLandscape implements CurlView.BitmapProvider {
	private static final Logger LOG = LoggerFactory.getLogger(BitmapProviderLandscape.class);
	/**
	 * Matches names made only of digits followed by .jpg, such as 12.jpg, so other files in the
	 * folder are not counted.
	 */
	private static final Pattern PAGE_IMAGE = Pattern.compile("\\d+\\.jpg");
    
	protected final String directoryPath;

	private Resources res;

	public BitmapProviderLandscape(String path, String[] images) {
		this.directoryPath = path;
	}
	
	public BitmapProviderLandscape(Resources res,String contentDirPath) {
		directoryPath = contentDirPath;
		this.res = res;
	}

	// Each landscape page holds two images: the left (front) and the right one.
	@Override
	public Bitmap[] getBitmap(int width, int height, int index) {
		Bitmap[] result = new Bitmap[2];
		// Page index 3 uses image indexes 6 and 7, which getBitmapAtIndex maps to the files 7.jpg
		// and 8.jpg.
		result[0] = internalGetBitmap(width, height, index * 2, true);
		result[1] = internalGetBitmap(width, height, index * 2 + 1, false);
		return result;
	}

	protected Bitmap internalGetBitmap(int width, int height, int index,
			boolean front) {
		Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		b.eraseColor(0xFF000000);
		Canvas c = new Canvas(b);
		Drawable d = new BitmapDrawable(getBitmapAtIndex(index));

		int margin = 0;
		int border = 0;
		Rect r = new Rect(margin, margin, width - margin, height - margin);

		int imageWidth = r.width() - (margin + border) * 2;
		// The image is fitted to the full width first, then to the height if it is too tall: a
		// 1000x1000 image on an 800x600 target gives 800 high, which is over 600, so it becomes
		// 600x600.
		int imageHeight = imageWidth * d.getIntrinsicHeight()
				/ d.getIntrinsicWidth();
		if (imageHeight > r.height() - (margin + border) * 2) {
			imageHeight = r.height() - (margin + border) * 2;
			imageWidth = imageHeight * d.getIntrinsicWidth()
					/ d.getIntrinsicHeight();
		}

		// Centres the rectangle, so 600x600 inside a width of 800 gets left 100 and right 700.
		r.left += ((r.width() - imageWidth) / 2) - border;
		r.right = r.left + imageWidth + border + border;
		r.top += ((r.height() - imageHeight) / 2) - border;
		r.bottom = r.top + imageHeight + border + border;

		// Front image sticks to the left edge, back image to the right edge.
		if (front) {
			// Shifting by the old left keeps the width, so 100..700 becomes 0..600 for the front,
			// while the back moves right by 800-700 to 200..800.
			r.right -= r.left;
			r.left = 0;
		} else {
			int deltaLeft = width - r.right;
			r.left += deltaLeft;
			r.right += deltaLeft;
		}

		Paint p = new Paint();
		p.setColor(0xFFc0c0c0);
		c.drawRect(r, p);

		r.left += border;
		r.right -= border;
		r.top += border;
		r.bottom -= border;

		d.setBounds(r);
		d.draw(c);
		return b;
	}

	@Override
	public int getBitmapCount() {
		// Counts the numbered images in the folder, two per page; 20 images give 10.
		return new File(directoryPath).listFiles(new FileFilter() {
			@Override
			public boolean accept(File file) {
				return PAGE_IMAGE.matcher(file.getName()).matches();
			}
		}).length / 2;
	}

	@Override
	public Bitmap getBitmapAtIndex(int index) {
		Bitmap bi = null;
		try {
			String imageFile = String.valueOf(index + 1) + ".jpg";
			File file = new File(directoryPath, imageFile);
			FileInputStream fis = new FileInputStream(file);
			// Read the bounds only, then pick a sample size fitting half the screen width.
			final BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(fis, null, opts);
			fis.close();
			// The sample size is the ceiling of the image width over half the display width: a
			// 2000-wide image on a 1080 display gives ceil(2000/540) = 4.
			int width = res.getDisplayMetrics().widthPixels/2;
			if(opts.outWidth > width){
				opts.inSampleSize = (int) Math.ceil((double)opts.outWidth/width);
			}
			opts.inJustDecodeBounds=false;
			// A fresh stream is opened because the bounds pass has already consumed and closed the
			// first one.
			fis = new FileInputStream(file);
			bi = BitmapFactory.decodeStream(fis, null, opts);
			fis.close();
			
		} catch (FileNotFoundException e) {
			LOG.error(e.getMessage(), e);
			// A missing file yields a 1x1 white bitmap instead, so the page can still be drawn.
			int [] colors = {0xffffffff};
			bi = Bitmap.createBitmap(colors,1,1,Bitmap.Config.ARGB_8888);
		} catch (IOException e) {
			LOG.error(e.getMessage(), e);
		}

		return bi;
	}

}
