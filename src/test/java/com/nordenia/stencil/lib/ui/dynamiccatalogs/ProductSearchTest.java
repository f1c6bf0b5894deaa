/*
 * Checks that the search box over the spring catalog's product grid finds products by name and by
 * code. startServer gives each test a fresh backend and stopServer shuts it down afterwards.
 * openSpringCatalog logs in, waits for the catalog's priced products and builds the grid activity
 * with the extras the catalogs screen passes. The test then sets a query, polls until the first
 * cell shows the expected title, and compares the grid's size with what
 * CatalogsFragmentTest.products returns for the spring catalog and that code.
 */
package com.nordenia.stencil.lib.ui.dynamiccatalogs;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.GridView;
import android.widget.SearchView;
import android.widget.TextView;

import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.ShellSession;
import com.nordenia.stencil.lib.ui.catalogs.CatalogsFragmentTest;

import backend.BackendServer;
import backend.TestBackend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The product grid's search, over the products the stand-in syncs (a sandbox of its own, as in CatalogsFragmentTest). */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.nordenia.stencil.lib.ui.dynamiccatalogs.widget")
public class ProductSearchTest {

    private BackendServer server;

    @Before
    public void startServer() throws Exception {
        server = TestBackend.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** The product grid of the spring catalog, opened as the catalogs screen opens it. */
    static DynamicCatalogActivity openSpringCatalog() throws Exception {
        // Login and the wait both come before the activity is built, so its grid is created over
        // products that are already present.
        ShellSession.startAndLogin("ana.diaz@example.com", "123456");
        CatalogsFragmentTest.awaitPricedProducts("spring");
        Intent open = new Intent(RuntimeEnvironment.getApplication(), DynamicCatalogActivity.class)
                .putExtra("catalogId", "spring").putExtra("name", "spring").putExtra("title", "Spring 2024")
                .putExtra("dynamic", true).putExtra("bookproduct", true);
        // setup() takes the activity through create, start and resume, so the grid and the action
        // bar's custom search view exist when this returns.
        return Robolectric.buildActivity(DynamicCatalogActivity.class, open).setup().get();
    }

    @Test
    public void theSearchFindsAProductByNameAndBySku() throws Exception {
        DynamicCatalogActivity activity = openSpringCatalog();
        final GridView grid = (GridView) activity.findViewById(R.id.stencil__dynamic_catalog_grid);
        SearchView search = (SearchView) activity.getActionBar().getCustomView().findViewById(R.id.stencil__dynamic_catalog_search);

        // Passing false changes the query text without submitting it; the grid updates later, so
        // the next line polls for the result.
        search.setQuery("night", false);
        // The count check comes first so that title never asks the adapter for position 0 while
        // the grid is still empty.
        ShellSession.waitFor(() -> grid.getAdapter().getCount() > 0 && title(grid).equals("Herbal night cream"));
        assertEquals(CatalogsFragmentTest.products("spring", "1002"), grid.getAdapter().getCount());

        search.setQuery("2001", false);
        ShellSession.waitFor(() -> grid.getAdapter().getCount() > 0 && title(grid).equals("Protein shake"));
        assertEquals(CatalogsFragmentTest.products("spring", "2001"), grid.getAdapter().getCount());
    }

    /**
     * Builds the view for position 0 through the adapter with no recycled view, so the title is
     * whatever the adapter binds now, whatever the grid's current children are.
     */
    private static String title(GridView grid) {
        return ((TextView) grid.getAdapter().getView(0, null, grid).findViewById(R.id.stencil__dynamic_catalog_detail_title))
                .getText().toString();
    }
}
