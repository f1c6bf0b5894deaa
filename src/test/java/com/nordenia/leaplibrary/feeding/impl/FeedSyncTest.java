/*
 * Robolectric tests of feed synchronization. Before each test the library starts with the lite
 * content and virtual tables modules, a listener records each finished sync round, a user logs in,
 * and the test waits for that first round. The tests subscribe to feeds of the test back-end
 * server and poll with await until the rows, stored files or listener calls the sync produces are
 * there. Helpers turn a table query into a string, return an asset only once no download of it is
 * pending, and find the server's source files. After each test, await waits until the library is
 * idle.
 */
package com.nordenia.leaplibrary.feeding.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Context;
import android.os.Environment;

import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.api.delegates.MobileLibraryManagerDelegate;
import com.nordenia.leaplibrary.commons.error.LeapError;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.commons.utils.FileMD5Hash;
import com.nordenia.leaplibrary.commons.utils.GUID;
import com.nordenia.leaplibrary.feeding.api.vo.AssetContentVO;
import com.nordenia.leaplibrary.feeding.api.vo.FeedVO;
import com.nordenia.leaplibrary.feeding.api.vo.RowChangesVO;
import com.nordenia.leaplibrary.feeding.api.vo.RowContentItemVO;
import com.nordenia.leaplibrary.feeding.api.vo.TableVO;
import com.nordenia.leaplibrary.feeding.impl.dao.AssetDownloadDAOImpl;
import com.nordenia.leaplibrary.feeding.impl.entities.AssetDownload;
import com.nordenia.leaplibrary.impl.AccountNamedServiceImpl;
import com.nordenia.leaplibrary.impl.MobileLibraryFactory;
import com.nordenia.leaplibrary.impl.TestLibrary;
import com.nordenia.leaplibrary.litecontent.api.LiteContentMService;
import com.nordenia.leaplibrary.litecontent.impl.LiteContentMModuleManagerImpl;
import com.nordenia.leaplibrary.virtualtables.api.VirtualTablesService;
import com.nordenia.leaplibrary.virtualtables.api.vo.FeedEntryVTablesVO;
import com.nordenia.leaplibrary.virtualtables.impl.VirtualTablesModuleManagerImpl;
import com.nordenia.networkbuilder.shaklee.core.feeds.LFDKListenerDelegates;
import com.nordenia.stencil.lib.R;

import backend.BackendServer;
import backend.TestBackend;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The feeds as the app uses them: the lite content and virtual tables modules registered with the
 * library, a login, then subscriptions synced from the back-end stand-in (its data under
 * stubs/backend/data/feeds). Each test uses feeds of its own, since the device's feed tables
 * outlive a test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FeedSyncTest {

    private static final String ACCOUNT = "SALESDEMO";
    /**
     * Feed ids come from account-prefixed names through GUID.string2GUID, so they are the same in
     * each run; the same names are the server's data folders used by dataFile.
     */
    private static final String BANKS = GUID.string2GUID("SALESDEMO_MalaysiaBanks");
    private static final String STATES = GUID.string2GUID("SALESDEMO_States");
    private static final String DOCS = GUID.string2GUID("SALESDEMO_ContentDocs");
    private static final String VIDEOS = GUID.string2GUID("SALESDEMO_ContentVideos");

    private static BackendServer server;

    /**
     * Set at the end of logIn, after the first sync round, from the feeding module factory.
     */
    private FeedServiceSync feeds;
    /** "finish" for each synchronization round that ends. */
    private final List<String> rounds = new CopyOnWriteArrayList<String>();
    private LiteContentMService liteContent;
    private VirtualTablesService virtualTables;

    @BeforeClass
    public static void startBackend() throws Exception {
        server = TestBackend.start();
    }

    @AfterClass
    public static void stopBackend() {
        server.stop();
    }

    @Before
    public void logIn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Set before startup, so the library sees external storage as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MobileLibraryManager manager = MobileLibraryFactory.getInstance();
        LiteContentMModuleManagerImpl liteContentModule = new LiteContentMModuleManagerImpl();
        VirtualTablesModuleManagerImpl virtualTablesModule = new VirtualTablesModuleManagerImpl();
        // Both modules are registered before startup is called; the tests later take their
        // services from these same instances.
        manager.registerModule(liteContentModule);
        manager.registerModule(virtualTablesModule);
        // Sync threads append to rounds while the test thread reads and clears it, which is why
        // rounds is a CopyOnWriteArrayList.
        virtualTablesModule.getVirtualTablesService().registerVitualTablesListener(new LFDKListenerDelegates() {
            @Override
            public void virtualTablesDidFeedingSynchronizationFinish() {
                rounds.add("finish");
            }
        });
        // The latch lets the test block until either startup callback arrives; the one-element
        // array carries the error out of the anonymous class.
        final CountDownLatch started = new CountDownLatch(1);
        final LeapError[] failure = new LeapError[1];
        manager.startup(app, appParams(app), null, new MobileLibraryManagerDelegate() {
            @Override
            public void startupSuccessful() {
                started.countDown();
            }

            @Override
            public void startupFailed(LeapError error) {
                failure[0] = error;
                started.countDown();
            }

            @Override
            public void shutdownSuccessful() {
            }

            @Override
            public void shutdownFailed(LeapError error) {
            }

            @Override
            public void startupDetectedNonCriticalError(LeapError error) {
            }
        });
        // Fails if neither callback comes within 30 s; the failure callback also counts down, so
        // assertNull then reports its error.
        assertTrue(started.await(30, TimeUnit.SECONDS));
        assertNull(failure[0]);
        assertTrue(FeedingModuleFactory.getInstance().isInitialized());
        ((AccountNamedServiceImpl) manager.getAccountNamedService()).login("ana.diaz@example.com", ACCOUNT, "123456", false);
        // The login starts a synchronization round, which mirrors the server's subscriptions:
        // a subscription made while it runs could be undone, so the tests begin after it.
        final long loggedIn = System.currentTimeMillis();
        await(() -> {
            if (rounds.isEmpty() && System.currentTimeMillis() - loggedIn > 10000) {
                // the round was skipped while earlier feeds were still being updated
                SynchronizerManager.getInstance().checkWebSocketConnection();
            }
            // The empty string is only a non-null value that ends await; null keeps it polling
            // every 200 ms for up to 60 s.
            return rounds.isEmpty() ? null : "";
        });
        feeds = FeedingModuleFactory.getInstance().getFeedService();
        liteContent = liteContentModule.getLiteContentMService();
        virtualTables = virtualTablesModule.getVirtualTablesService();
    }

    /** No sync thread of this test reaches the next one's database: the library is left idle. */
    @After
    public void waitForTheLibrary() throws Exception {
        // A library still busy after 60 s fails the test here rather than in the next one.
        await(() -> TestLibrary.idle() ? "" : null);
    }

    @Test
    public void subscribingFillsTheTablesAndDownloadsTheFiles() throws Exception {
        // The banks feed goes to the virtual tables module; rows gives null until exactly 3 rows
        // are there, ordered by ID.
        feeds.subscribeToFeed(BANKS, true, FeedServiceSync.LEAP_VIRTUAL_TABLE_MODULE);
        assertEquals("[1 Maybank, 2 CIMB+Bank, 3 Public+Bank]", await(() -> rows("ID,Name", BANKS, "ID ASC", 3)));
        feeds.subscribeToFeed(DOCS, true, FeedServiceSync.LEAP_LITE_CONTENT_MANAGEMENT_MODULE);

        // await retries until downloaded returns non-null, that is until getAsset succeeds and no
        // pending download of the file remains.
        AssetContentVO priceList = await(() -> downloaded(DOCS, "price-list.html"));
        File source = dataFile("SALESDEMO_ContentDocs", "price-list.html");
        // The server's own data file is the reference: the stored copy must be equal byte for byte
        // and give the same MD5 checksum.
        assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(new File(priceList.getContentPath()).toPath()));
        assertEquals(FileMD5Hash.getMD5Checksum(source.getPath()), FileMD5Hash.getMD5Checksum(priceList.getContentPath()));
        assertEquals("Prices", priceList.getCategory());
        // A file sent inside its entry is stored as well.
        AssetContentVO welcome = await(() -> downloaded(DOCS, "welcome.txt"));
        assertArrayEquals(Files.readAllBytes(dataFile("SALESDEMO_ContentDocs", "welcome.txt").toPath()),
                Files.readAllBytes(new File(welcome.getContentPath()).toPath()));
        // Each module lists only the feeds subscribed with its module constant: banks among the
        // table feeds, docs among the asset feeds, neither in the other list.
        List<String> tableFeeds = ids(virtualTables.retrieveSubscribedTableFeeds());
        List<String> documentFeeds = ids(liteContent.retrieveSubscribedAssetsFeeds());
        assertTrue(tableFeeds.contains(BANKS) && !tableFeeds.contains(DOCS));
        assertTrue(documentFeeds.contains(DOCS) && !documentFeeds.contains(BANKS));
    }

    @Test
    public void rowUpdatesDeletesAndClearsReachTheVirtualTablesListener() throws Exception {
        final List<String> changes = new ArrayList<String>();
        final List<String> cleaned = new ArrayList<String>();
        // Counts four change entries of the States feed; one entry can hold several row changes.
        final CountDownLatch entries = new CountDownLatch(4);
        virtualTables.registerVitualTablesListener(new LFDKListenerDelegates() {
            @Override
            public void virtualTablesDidReceiveChange(FeedEntryVTablesVO entry, FeedVO feed) {
                if (feed.getIdFeed().equals(STATES)) {
                    for (RowChangesVO change : entry.getTableContent().getRowChanges()) {
                        String name = "";
                        for (RowContentItemVO item : change.getContent()) {
                            // A row change with no State_Name column keeps an empty name, as in
                            // "2:MY-KDH".
                            name = item.getColumnName().equals("State_Name") ? " " + item.stringValue() : name;
                        }
                        // Each change is written as action, colon, row id and name, for example
                        // "0:MY-JHR Johor".
                        changes.add(change.getAction() + ":" + change.getRowId() + name);
                    }
                    entries.countDown();
                }
            }

            @Override
            public void virtualTablesDidReceiveVTClean(String feedId) {
                cleaned.add(feedId);
            }
        });

        feeds.subscribeToFeed(STATES, true, FeedServiceSync.LEAP_VIRTUAL_TABLE_MODULE);

        assertTrue(entries.await(60, TimeUnit.SECONDS));
        assertEquals("[0:MY-JHR Johor, 0:MY-KDH Kedah, 0:MY-MLK Malaca, 1:MY-MLK Melaka, 2:MY-KDH, 4:null, "
                + "0:MY-JHR Johor, 0:MY-MLK Melaka, 0:MY-PNG Pulau Pinang, 0:MY-SGR Selangor]", changes.toString());
        assertEquals(Collections.singletonList(STATES), cleaned);
        // Queried once, without await: rows gives null unless exactly 4 rows are there, so an
        // unfinished table fails this assertEquals instead of being polled again.
        assertEquals("[JHR Johor, MLK Melaka, PNG Pulau+Pinang, SGR Selangor]",
                rows("State_Code,State_Name", STATES, "State_Code ASC", 4));
    }

    @Test
    public void anOnDemandFeedWaitsUntilItIsAccepted() throws Exception {
        // startup ran with autoacceptoondemand false, so the test expects the sync to subscribe
        // this feed without fetching its assets.
        feeds.subscribeToFeed(VIDEOS, true, FeedServiceSync.LEAP_LITE_CONTENT_MANAGEMENT_MODULE);

        // A whole synchronization round of the subscribed feeds passes the feed by (a round is
        // skipped while feeds are still being updated).
        await(() -> {
            // rounds is cleared before each call, so a round that ends the wait was counted after
            // this poll began.
            rounds.clear();
            SynchronizerManager.getInstance().checkWebSocketConnection();
            return rounds.isEmpty() ? null : "";
        });
        // After that round the asset must still be unknown to the lite content service.
        assertAssetMissing(VIDEOS, "product-tour.html");

        // What the app's listeners do when told of on-demand content, once the user accepts it.
        feeds.downloadOnDemandFeed(VIDEOS, true, "Document");

        AssetContentVO tour = await(() -> downloaded(VIDEOS, "product-tour.html"));
        assertArrayEquals(Files.readAllBytes(dataFile("SALESDEMO_ContentVideos", "product-tour.html").toPath()),
                Files.readAllBytes(new File(tour.getContentPath()).toPath()));
    }

    /** The asset once its file's download is recorded as finished (no download of it pending). */
    private AssetContentVO downloaded(String feedId, String assetId) throws Exception {
        // Called first, so an unknown asset throws a LeapException, which await counts as not
        // ready.
        AssetContentVO asset = liteContent.getAsset(feedId, assetId);
        // Any pending download whose assetId matches means the file is not complete yet, so null
        // is returned.
        for (AssetDownload pending : new AssetDownloadDAOImpl().getFeedPendingDownload(feedId)) {
            if (pending.assetId.equals(assetId)) {
                return null;
            }
        }
        return asset;
    }

    private void assertAssetMissing(String feedId, String assetId) {
        try {
            liteContent.getAsset(feedId, assetId);
            fail(assetId + " is there");
        } catch (LeapException e) {
            // Any other LeapException code fails the test.
            assertEquals(631, e.getCode());
        }
    }

    /** The rows of the query, one "value value" each; null until there are that many. */
    private String rows(String select, String feedId, String orderBy, int count) throws LeapException {
        // The where clause is null; the select string also lists the columns read below, split on
        // commas.
        TableVO table = virtualTables.queryTable(select, feedId, null, orderBy);
        List<String> rows = new ArrayList<String>();
        while (table.next()) {
            StringBuilder row = new StringBuilder();
            for (String column : select.split(",")) {
                // The values of a row are joined with single spaces, so "ID,Name" gives "1
                // Maybank".
                row.append(row.length() == 0 ? "" : " ").append(table.getValue(column).stringValue());
            }
            rows.add(row.toString());
        }
        // Closed before the count is checked, so each poll releases its query.
        table.close();
        // null makes await poll again while the sync is still filling the table, for example with
        // 2 of 3 expected rows there.
        return rows.size() == count ? rows.toString() : null;
    }

    private static List<String> ids(List<FeedVO> feedVOs) {
        List<String> ids = new ArrayList<String>();
        for (FeedVO feedVO : feedVOs) {
            ids.add(feedVO.getIdFeed());
        }
        return ids;
    }

    private static File dataFile(String feedName, String fileName) {
        // Resolves to dataDir/feeds/feedName/fileName, the server's copy that the tests use as the
        // expected content.
        return new File(new File(new File(BackendServer.dataDir(), "feeds"), feedName), fileName);
    }

    /** The value once the background sync has made it: retried until not null and not failing. */
    private static <T> T await(Callable<T> value) throws Exception {
        // Both a null result and a LeapException count as not ready. After 60 s the last
        // LeapException is thrown again, while a null result fails with a message; any other
        // exception ends the wait at once.
        long deadline = System.currentTimeMillis() + 60000;
        while (true) {
            try {
                T result = value.call();
                if (result != null) {
                    return result;
                }
            } catch (LeapException e) {
                if (System.currentTimeMillis() > deadline) {
                    throw e;
                }
            }
            if (System.currentTimeMillis() > deadline) {
                fail("not there after 60 s");
            }
            Thread.sleep(200);
        }
    }

    /** The startup parameters as DirectorServiceImpl builds them, on-demand content not accepted. */
    private static Hashtable<String, String> appParams(Context context) {
        Hashtable<String, String> params = new Hashtable<String, String>();
        params.put("debug", context.getString(R.bool.debug));
        params.put("applicationcode", context.getString(R.string.APPLICATION_CODE));
        params.put("urlleapcentral", context.getString(R.string.URL_CENTRAL));
        params.put("applicationversion", context.getString(R.string.APPLICATION_VERSION));
        params.put("urlwebsocket", context.getString(R.string.URL_WEBSOCKET));
        params.put("priorityfeeds", context.getString(R.string.PRIORITY_FEEDS));
        params.put("logMode", context.getString(R.bool.LOG_MODE));
        params.put("accountcode", context.getString(R.string.ACCOUNT_CODE));
        // The only value set here rather than read from the app's resources;
        // anOnDemandFeedWaitsUntilItIsAccepted needs it to be false.
        params.put("autoacceptoondemand", "false");
        params.put("timeoutinseconds", context.getString(R.string.BackgroundTimeoutInSeconds));
        return params;
    }
}
