package com.nordenia.stencil.lib.ui.catalogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.nordenia.leaplibrary.impl.TestLibrary;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.catalogs.CatalogsService;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.ui.ShellSession;
import com.nordenia.stencil.lib.ui.gallery3d.Gallery;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.DynamicCatalogActivity;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.ProductListSearchFragment;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.ProductsQuery;
import com.nordenia.stencil.lib.ui.widget.TwoWayGridView;

import backend.BackendServer;
import backend.TestBackend;

import java.io.File;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The catalogs screen over the catalogs the stand-in syncs. The library keeps its feeds synced for
 * the life of a Robolectric sandbox while each test starts with empty app tables, so this class has
 * a sandbox of its own (instrumentedPackages no other class gives).
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.nordenia.stencil.lib.ui.catalogs.widget")
public class CatalogsFragmentTest {

    private BackendServer server;

    @Before
    public void startServer() throws Exception {
        server = TestBackend.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void theGridListsTheSyncedCatalogAndATapOpensIt() throws Exception {
        ShellSession.startAndLogin("ana.diaz@example.com", "123456");
        final CatalogsService catalogs = ShellSession.injector().getInstance(CatalogsService.class);
        ShellSession.waitFor(() -> catalogs.getCatalogs().size() == 1 && !catalogs.getCatalogs().get(0).isDownloading());

        CatalogsFragment fragment = CatalogsFragment.createNewInstance(false);
        ShellSession.Host host = ShellSession.host(fragment);
        final TwoWayGridView gridView = (TwoWayGridView) fragment.getView().findViewById(R.id.gridview);
        final ListAdapter grid = gridView.getAdapter();
        ShellSession.waitFor(() -> grid.getCount() == 1);
        View cell = grid.getView(0, null, gridView);
        assertEquals("Spring 2024", ((TextView) cell.findViewById(R.id.stencil__catalog_title_progress)).getText().toString());
        assertEquals(View.GONE, fragment.getView().findViewById(R.id.stencil__catalogs_text).getVisibility());

        // a book with products opens the product grid on a phone
        cell.findViewById(R.id.stencil__catalog_image).performClick();
        Intent open = shadowOf(host).getNextStartedActivity();
        assertEquals(DynamicCatalogActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("spring", open.getStringExtra("catalogId"));
        assertTrue(new File(open.getStringExtra("file")).isFile());
        assertEquals(0, catalogs.countCatalogs());

        awaitPricedProducts("spring");
        // paused downloads keep the button that resumes them when the sync indicators hide
        View pauseResume = fragment.getView().findViewById(R.id.stencil__catalogs_progress_pause_resume);
        final View progress = fragment.getView().findViewById(R.id.stencil__catalogs_progress);
        pauseResume.performClick();
        fragment.update(null, null);
        ShellSession.waitFor(() -> progress.getVisibility() == View.INVISIBLE);
        assertEquals(View.VISIBLE, pauseResume.getVisibility());
        pauseResume.performClick();
        DynamicCatalogActivity products = Robolectric.buildActivity(DynamicCatalogActivity.class, open).setup().get();
        final GridView productGrid = (GridView) products.findViewById(R.id.stencil__dynamic_catalog_grid);
        ShellSession.waitFor(() -> productGrid.getAdapter().getCount() == products("spring"));

        // on a tablet the same catalog opens in the page viewer: its pages, and a tap opens the search over them
        Gallery gallery = Robolectric.buildActivity(Gallery.class, new Intent(host, Gallery.class).putExtras(open)).setup().get();
        ViewPager pages = (ViewPager) ((ViewGroup) gallery.findViewById(R.id.gl_root_view)).getChildAt(0);
        File book = new File(open.getStringExtra("file").replace(".zip", "_zip"));
        assertEquals(book.list((dir, name) -> name.matches("\\d+\\.jpg")).length, pages.getAdapter().getCount());
        pages.setCurrentItem(1, false);
        long now = SystemClock.uptimeMillis();
        pages.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
        pages.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 100, 100, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Fragment search = gallery.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertTrue(search instanceof ProductListSearchFragment);
        assertEquals(2, search.getArguments().getInt("catalogPage"));

        // before any text is typed, the search lists the catalog's products
        final ListView found = (ListView) search.getView().findViewById(R.id.stencil__dynamic_catalog_list_search);
        ShellSession.waitFor(() -> found.getAdapter().getCount() > 0);
    }

    /** Rows of the catalog's products with their prices, as the product screens read them. */
    public static int products(String catalogId) {
        return products(catalogId, "%");
    }

    /** Waits until the catalog's products and their prices are synced (and no feed update runs on). */
    public static void awaitPricedProducts(final String catalogId) throws Exception {
        ShellSession.waitFor(() -> products(catalogId) > 0 && products(catalogId, "%", "prices_lists.ammount IS NULL") == 0
                && TestLibrary.idle());
    }

    /** The same for the products whose SKU is like sku. */
    public static int products(String catalogId, String sku) {
        return products(catalogId, sku, "1");
    }

    private static int products(String catalogId, String sku, String condition) {
        Application app = RuntimeEnvironment.getApplication();
        Cursor c = app.getContentResolver().query(new StencilContentUri(app).getProductPriceUri(), ProductsQuery.PROJECTION,
                "products.catalogId=? AND products.sku like ? AND " + condition, new String[] { catalogId, sku }, null);
        int count = c.getCount();
        c.close();
        return count;
    }
}
