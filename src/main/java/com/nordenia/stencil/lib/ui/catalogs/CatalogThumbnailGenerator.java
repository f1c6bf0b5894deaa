/*
 * Produces thumbnail bitmaps for ThumbnailItem objects. Documents decode their image file
 * directly. Any other item is treated as a video: it first looks for a stored jpg beside the
 * video, and if none decodes, draws a frame of the video onto a background with a centred play
 * button. getBitmap throws NullPointerException when nothing decodes.
 */
package com.nordenia.stencil.lib.ui.catalogs;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.provider.MediaStore;

import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.resources.Type;
import com.nordenia.stencil.lib.ui.resource.ThumbnailItem;
import com.nordenia.stencil.lib.ui.util.bitmaps.util.ThumbnailGenerator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A implementation {@link ThumbnailGenerator} for {@link ThumbnailItem} object.
 */
public class CatalogThumbnailGenerator implements ThumbnailGenerator {
    
    /**
     * Left edge of the rectangle the video frame is drawn into in the fallback thumbnail.
     */
    private static final int BORDER_SIZE 	= 10;
    
    @Override
    public String getCacheKey(Object data) {
        // The cache key is the item's toString2 value, so two items with the same value share a
        // cached bitmap.
        ThumbnailItem item = (ThumbnailItem)data;
        return item.toString2();
    }
    
    @Override
    public Bitmap getBitmap(Resources res, Object data) {
    	Bitmap result = null;
    	String imagePath = null;
    	if (((ThumbnailItem)data).getType() == Type.DOCUMENT){
    		imagePath = ((ThumbnailItem)data).getImagePath();
    		result = BitmapFactory.decodeFile(imagePath);
    	}
    	else
    	{
    		result = getVideoBitmap(res, data);
    	}
        // Undecodable input ends in an exception instead of a null return.
        if (result == null) {
            throw new NullPointerException("Can't decode image file " + imagePath);
        }
        
        return result;
    }
    
	public Bitmap getVideoBitmap(Resources res, Object data) {
		 ThumbnailItem item = (ThumbnailItem)data;
		 // Example: "/v/clip.mp4" gives "/v/--T--clip.jpg"; a name that already starts with --T--
		 // has the doubled prefix collapsed, so "/v/--T--clip.mp4" gives the same form without a
		 // second prefix.
		 String videoThumb = item.imagePath.substring(0, item.imagePath.lastIndexOf('/'));
		 String stream = item.imagePath.substring(item.imagePath.lastIndexOf('/')+1).replace(".mp4", ".jpg");
		 stream = "--T--" + stream;
		 if (stream.contains("--T----T--")) {
			stream = stream.replace("--T----T--", "--T--");
		 }
		 videoThumb += "/" + stream;
		 Bitmap out = decodeBitmap(videoThumb);
		 
		 // No stored thumbnail: draw the video frame over the background with a play button
		 if (out == null) {
				Rect dest = new Rect(BORDER_SIZE, 14, 289, 225);
			    	int id = R.drawable.stencil__video_bg_simple;
			    	// Canvas needs a mutable bitmap: newer platforms decode the background as
			    	// mutable directly, while older ones copy it to a mutable ARGB_8888 bitmap and
			    	// free the immutable one.
			    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				        BitmapFactory.Options options = new BitmapFactory.Options();
				        options.inMutable = true;
				        out = BitmapFactory.decodeResource(res, id, options);
			    	} else {
			    		Bitmap bg = BitmapFactory.decodeResource(res, id);
			    		out = bg.copy(Bitmap.Config.ARGB_8888, true);
			    		bg.recycle();
			    	}
			    	Canvas canvas = new Canvas(out);
					Bitmap video = ThumbnailUtils.createVideoThumbnail(item.imagePath, MediaStore.Images.Thumbnails.MINI_KIND);
			        if (video == null) {
			            throw new NullPointerException("Can't decode image file " + item.imagePath);
			        }
					// A null source rectangle scales the whole frame into dest.
					canvas.drawBitmap(video, null, dest, null);
					video.recycle();
				    
			    	
					Bitmap play = BitmapFactory.decodeResource(res, R.drawable.stencil__video_play_button);
					
					// Centres the play button, e.g. a 300-wide background and a 60-wide button
					// give left = 120.
					int left = (out.getWidth() - play.getWidth()) / 2; 
					int top = (out.getHeight() - play.getHeight()) / 2;
					canvas.drawBitmap(play, left, top, null);
					play.recycle();
		 }
		 
		return out;
	}    
    
	/**
	 * A failed close is only logged.
	 */
	private static void closeQuietly(FileInputStream in) {
		try {
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * A first pass with inJustDecodeBounds reads only the image size into opts, and then the file
	 * is reopened for the real decode. A missing file is caught and yields null, which sends
	 * getVideoBitmap to its fallback.
	 */
	private static Bitmap decodeBitmap(String fname) {
        final int SIZE_THRESHOLD = 300; // minimum size kept when computing the scale

        Bitmap bmp = null;
        try {
            File f = new File(fname);
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            FileInputStream boundsIn = new FileInputStream(f);
            try {
                BitmapFactory.decodeStream(boundsIn, null, opts);
            } finally {
                closeQuietly(boundsIn);
            }
            int scale = 1;
            while ((opts.outWidth / scale / 2) >= SIZE_THRESHOLD && (opts.outHeight / scale / 2) >= SIZE_THRESHOLD) {
                scale *= 2;
            }
            // decode with inSampleSize
            opts = new BitmapFactory.Options();
            opts.inSampleSize = 1;
            FileInputStream bitmapIn = new FileInputStream(f);
            try {
                bmp = BitmapFactory.decodeStream(bitmapIn, null, opts);
            } finally {
                closeQuietly(bitmapIn);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        return bmp;
    }    
}
