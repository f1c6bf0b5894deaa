/*
 * Supplies page images for a curling page view from numbered JPEG entries inside a zip archive,
 * two per landscape page. The constructor scans the archive once to collect matching entry names,
 * and their count fixes the page count. getBitmap renders each half through internalGetBitmap,
 * which decodes one entry via getBitmapAtIndex. It then fits the image to the page keeping its
 * aspect ratio, pins it to the left or right edge of a black canvas, and recycles the decoded
 * source. Downsampling to half the display width happens only when the scale flag is set.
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

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BitmapProviderLandscapeZip implements CurlView.BitmapProvider {
	private static final Logger LOG = LoggerFactory.getLogger(BitmapProviderLandscapeZip.class);

	protected final String[] imagesPaths;
	private Pattern validFile = Pattern.compile("\\d+.jpg");
	private final ZipFile file;
	private Resources res;
	private boolean scale;

	public BitmapProviderLandscapeZip(Resources res,ZipFile contentFile,boolean scale) {
		this.res = res;
		this.file = contentFile;
		this.scale = scale;
		List<String> images = new ArrayList<String>();
		LOG.debug("Zip entries of {}",contentFile.getName());
		// Names matching the pattern are kept in archive order; getBitmapCount uses how many there
		// are, while getBitmapAtIndex looks entries up by number.
		for (ZipEntry zipEntry : Collections.list(contentFile.entries())) {
			String name = zipEntry.getName();
			if(validFile.matcher(name).matches()){
				images.add(name);
			}
		}
		this.imagesPaths = images.toArray(new String[images.size()]);
	}

	// Each landscape page holds two images: the left (front) and the right one.
	@Override
	public Bitmap[] getBitmap(int width, int height, int index) {
		Bitmap[] result = new Bitmap[2];
		result[0] = internalGetBitmap(width, height, index * 2, true);
		result[1] = internalGetBitmap(width, height, index * 2 + 1, false);
		return result;
	}

	protected Bitmap internalGetBitmap(int width, int height, int index,
			boolean front) {
		// RGB_565 takes two bytes per pixel instead of four and has no alpha, which the opaque
		// black background does not need.
		Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
		b.eraseColor(0xFF000000);
		Canvas c = new Canvas(b);
		Drawable d = new BitmapDrawable(res,getBitmapAtIndex(index));

		int margin = 0;
		int border = 0;
		Rect r = new Rect(margin, margin, width - margin, height - margin);

		int imageWidth = r.width() - (margin + border) * 2;
		int imageHeight = imageWidth * d.getIntrinsicHeight()
				/ d.getIntrinsicWidth();
		// A 1000x1000 image on 800x600 ends at 600x600, centred at 100..700, then moved to 0..600
		// for the front or to 200..800 for the back.
		if (imageHeight > r.height() - (margin + border) * 2) {
			imageHeight = r.height() - (margin + border) * 2;
			imageWidth = imageHeight * d.getIntrinsicWidth()
					/ d.getIntrinsicHeight();
		}

		r.left += ((r.width() - imageWidth) / 2) - border;
		r.right = r.left + imageWidth + border + border;
		r.top += ((r.height() - imageHeight) / 2) - border;
		r.bottom = r.top + imageHeight + border + border;

		// Front image sticks to the left edge, back image to the right edge.
		if (front) {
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
		((BitmapDrawable)d).getBitmap().recycle();
		return b;
	}

	@Override
	public int getBitmapCount() {
		// An odd number of images drops the last one: 21 entries give 10 pages.
		return imagesPaths != null ? imagesPaths.length / 2 : 0;
	}

	@Override
	public Bitmap getBitmapAtIndex(int index) {
		Bitmap bi = null;
		try {
			String imageFile = String.valueOf(index + 1) + ".jpg";
			ZipEntry entry = file.getEntry(imageFile);
			// Missing entries and undecodable data both end in the catch, which returns a 1x1
			// white bitmap so the page can still be drawn.
			if(entry == null) throw new IOException("image '"+imageFile+"' can't found in zip file");
			InputStream is = file.getInputStream(entry);
			BitmapFactory.Options opts = null;
			if(scale) {
				// Read the bounds only, then pick a sample size fitting half the screen width.
				opts = new BitmapFactory.Options();
				opts.inJustDecodeBounds = true;
				BitmapFactory.decodeStream(is, null, opts);
				int width = res.getDisplayMetrics().widthPixels/2;
				if(opts.outWidth > width){
					opts.inSampleSize = (int) Math.ceil((double)opts.outWidth/width);
				}
				opts.inJustDecodeBounds=false;
				// The bounds pass has consumed this stream, so a second stream on the same entry
				// is opened for the real decode.
				is.close();
				is = file.getInputStream(entry);

			}
			// With scale off, opts stays null and the entry decodes at full size.
			bi = BitmapFactory.decodeStream(is, null, opts);
			is.close();
			if(bi == null) throw new IOException("image '"+imageFile+"' can't be decoded");
			LOG.debug("Bitmap dimension: {} {} {} -- {} {}",bi.getWidth(),bi.getHeight(),opts != null ? opts.inSampleSize : 1,res.getDisplayMetrics().widthPixels,res.getDisplayMetrics().heightPixels);

		} catch (IOException e) {
			LOG.error(e.getMessage(), e);
			int [] colors = {0xffffffff};
			bi = Bitmap.createBitmap(colors,1,1,Bitmap.Config.ARGB_8888);
		}

		return bi;
	}

}
