/*
 * After login and the documents sync, starts the main activity, picks Documents in the drawer and
 * follows the category tree into News and its only document. Opening the document must start a
 * view intent for a text file that exists on disk. The category's unread count must then drop from
 * 1 to 0. shown reads the fragment in the content frame, which is how each step detects a screen
 * change, and position finds a category row by id in a grid adapter.
 */
package com.nordenia.stencil.lib.ui.resource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.resources.ItemType;
import com.nordenia.stencil.lib.core.resources.ResourcesService;
import com.nordenia.stencil.lib.core.resources.Type;
import com.nordenia.stencil.lib.core.resources.entity.ResourceTreeItem;
import com.nordenia.stencil.lib.ui.MainActivity;
import com.nordenia.stencil.lib.ui.ShellSession;

import backend.BackendServer;
import backend.TestBackend;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

/** The documents' category tree, opened from the drawer, over the documents the stand-in syncs. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.nordenia.stencil.lib.ui.resource.htmlviewer")
public class DocumentsTreeTest {

    private BackendServer server;

    @Before
    public void startServer() throws Exception {
        server = TestBackend.start();
        // External storage is reported as mounted for the whole test, because the opened document
        // must exist as a file.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void aCategoryOpensItsDocumentsAndADocumentOpensInAViewer() throws Exception {
        ShellSession.startAndLogin("ana.diaz@example.com", "123456");
        final ResourcesService resources = ShellSession.injector().getInstance(ResourcesService.class);
        ShellSession.waitFor(() -> resources.count(Type.DOCUMENT) == 3); // synced, as the app starts its main screen after login

        // setup() creates and resumes the activity, so its drawer list and content frame exist.
        MainActivity host = Robolectric.buildActivity(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra(MainActivity.EXTRA_OPTION, 0)).setup().get();
        ((ListView) host.findViewById(com.nordenia.networkbuilder.R.id.left_drawer)).performItemClick(null, 5, 5); // row 0 is the header: item 4, Documents
        // The fragment swap is asynchronous, so the test waits until the content frame holds a
        // CategoryTreeFragment.
        ShellSession.waitFor(() -> shown(host) instanceof CategoryTreeFragment);
        CategoryTreeFragment root = (CategoryTreeFragment) shown(host);
        GridView categories = (GridView) root.getView().findViewById(R.id.stencil__resource_main_grid);
        // The category grid fills after the tree loads, so the position is read only once News
        // appears.
        ShellSession.waitFor(() -> position(categories.getAdapter(), "News") >= 0);
        int news = position(categories.getAdapter(), "News");
        // The hierarchy string identifies the category in the unread counts taken before and after
        // opening the document.
        String hierarchy = ((ResourceTreeItem) categories.getAdapter().getItem(news)).category.getHierarchy();
        assertEquals(1, resources.count(Type.DOCUMENT, hierarchy)); // unread
        categories.performItemClick(categories.getAdapter().getView(news, null, categories), news, news);
        // Opening a category puts a new CategoryTreeFragment in the frame, so waiting for an
        // instance other than root detects the change.
        ShellSession.waitFor(() -> shown(host) != root);

        CategoryTreeFragment category = (CategoryTreeFragment) shown(host);
        final GridView documents = (GridView) category.getView().findViewById(R.id.stencil__resource_main_grid);
        ShellSession.waitFor(() -> documents.getAdapter().getCount() == 1);
        ResourceTreeItem welcome = (ResourceTreeItem) documents.getAdapter().getItem(0);
        // ITEM_RESOURCE marks a document row, as opposed to an ITEM_CATEGORY row.
        assertEquals(ItemType.ITEM_RESOURCE, welcome.type);
        documents.performItemClick(documents.getAdapter().getView(0, null, documents), 0, 0);

        // The viewer is not launched; Robolectric records the intent, and its action, MIME type
        // and file path are checked.
        Intent view = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/plain", view.getType());
        assertTrue(view.getData().getPath().endsWith("welcome.txt") && new File(view.getData().getPath()).isFile());
        ShellSession.waitFor(() -> resources.count(Type.DOCUMENT, hierarchy) == 0); // marked read (the tree reloads in the background)
    }

    private static Fragment shown(MainActivity host) {
        return host.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /**
     * Returns -1 when no category row with that id is loaded, which the waits treat as not ready;
     * document rows are skipped.
     */
    private static int position(ListAdapter items, String categoryId) {
        for (int i = 0; i < items.getCount(); i++) {
            ResourceTreeItem item = (ResourceTreeItem) items.getItem(i);
            if (item.type == ItemType.ITEM_CATEGORY && item.category.getId().equals(categoryId)) {
                return i;
            }
        }
        return -1;
    }
}
