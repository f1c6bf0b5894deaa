/*
 * Checks that the fetcher built on a ThumbnailGenerator scales a generated bitmap to the requested
 * size and shows it in an ImageView. It also checks that a second screen takes the thumbnail from
 * the disk cache instead of generating it again. fetch builds a new activity and fetcher on every
 * call, so only the disk cache links the two calls. The generator's counter proves the bitmap was
 * made once. Native graphics mode gives real pixels and sizes.
 */
package com.nordenia.stencil.lib.ui.util.bitmaps.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ThumbnailFetcherTest {

    /**
     * Counts getBitmap calls; it spans both fetches because the generator is a field of the same
     * test instance.
     */
    private int generated;

    private final ThumbnailGenerator generator = new ThumbnailGenerator() {
        public String getCacheKey(Object data) {
            // The key is the data's string form, so both fetches of document-1 share one cache
            // entry.
            return String.valueOf(data);
        }

        public Bitmap getBitmap(Resources res, Object data) {
            generated++;
            // Made at 400×400, so a shown size of 100×100 proves that scaling happened.
            Bitmap bitmap = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.BLUE);
            return bitmap;
        }
    };

    private Bitmap fetch(Object data) throws InterruptedException {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // 100 is the requested thumbnail size, which the test checks as the shown bitmap's width
        // and height.
        ImageFetcherUsingThumbnailGenerator fetcher = new ImageFetcherUsingThumbnailGenerator(activity, "thumbs", generator, 100);
        fetcher.addImageCache(activity.getSupportFragmentManager(), new ImageCache.ImageCacheParams());
        ImageView view = new ImageView(activity);
        fetcher.loadImage(data, view);
        // Loading finishes later, so each try idles the main looper to deliver the result and
        // sleeps 50 ms. After 100 tries, about 5 seconds, the method gives up.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Drawable drawable = view.getDrawable();
            if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
                return ((BitmapDrawable) drawable).getBitmap();
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no thumbnail shown");
    }

    @Test
    public void thumbnailsAreMadeOnceKeptOnDiskAndShownAtTheRequestedSize() throws InterruptedException {
        Bitmap shown = fetch("document-1");
        assertEquals(100, shown.getWidth());
        assertEquals(100, shown.getHeight());
        // The centre pixel is still blue after scaling.
        assertEquals(Color.BLUE, shown.getPixel(50, 50));

        // A new screen has an empty memory cache: the thumbnail comes from the disk cache.
        assertTrue(fetch("document-1").getWidth() == 100);
        assertEquals(1, generated);
    }
}
