/*
 * Runs the app's services against one back end that the whole class shares, starting it before the
 * first test and stopping it after the last. Before each test, the services come from the
 * application's base RoboGuice injector, DirectorService is started with a wait of up to 30
 * seconds, and the user logs in. Tests run in ascending name order, so the test that waits for
 * every feed to sync runs first. Each test then drives services through get, waits for background
 * sync with await, and checks results in the services, in the content provider and in the back
 * end's records of poll answers, outbox mail and wipe commands.
 */
package com.nordenia.stencil.lib.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.Cursor;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.inject.Injector;
import com.nordenia.leaplibrary.commons.error.LeapError;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.authenticator.AuthenticatorService;
import com.nordenia.stencil.lib.core.catalogs.CatalogsService;
import com.nordenia.stencil.lib.core.catalogs.entity.Cart;
import com.nordenia.stencil.lib.core.catalogs.entity.CartItem;
import com.nordenia.stencil.lib.core.catalogs.entity.Catalog;
import com.nordenia.stencil.lib.core.catalogs.entity.EMail;
import com.nordenia.stencil.lib.core.commons.CommonsService;
import com.nordenia.stencil.lib.core.commons.entity.Setting;
import com.nordenia.stencil.lib.core.database.ReadedDAOImpl;
import com.nordenia.stencil.lib.core.database.ReadedTableInfo;
import com.nordenia.stencil.lib.core.director.DirectorService;
import com.nordenia.stencil.lib.core.director.callback.StartCallback;
import com.nordenia.stencil.lib.core.dynamiccatalogs.DynamicCatalogService;
import com.nordenia.stencil.lib.core.messages.MessagesService;
import com.nordenia.stencil.lib.core.polls.PollsService;
import com.nordenia.stencil.lib.core.polls.entity.Poll;
import com.nordenia.stencil.lib.core.polls.entity.PollOptionAnswer;
import com.nordenia.stencil.lib.core.provider.DatabaseOpenHelper;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.core.resources.ResourcesService;
import com.nordenia.stencil.lib.core.resources.Type;
import com.nordenia.stencil.lib.core.utils.FeedUtil;

import backend.BackendServer;
import backend.Members;
import backend.SalesArea;
import backend.TestBackend;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import roboguice.RoboGuice;

/**
 * The app services as the app joins them (the injector of roboguice_modules, DirectorService.start,
 * login), against the back-end stand-in and its feeds.
 *
 * The client library keeps its feed state (subscriptions, entries synced) in static singletons for
 * as long as a Robolectric sandbox lives, while each test starts with empty app tables; so this
 * class has a sandbox of its own (a Config no other class uses), and the test that needs the feeds
 * synced from the start runs first.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class,
        instrumentedPackages = "com.google.android.gms.gcm")
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CoreServicesTest {

    /**
     * The same login is used for logging in, as the professional's e-mail on the cart mail and,
     * with "#SALESDEMO" appended, as the back end's member lookup key, so the mail and wipe checks
     * depend on these matching.
     */
    private static final String LOGIN = "ana.diaz@example.com";

    /**
     * Static because a single back end serves every test in the class.
     */
    private static BackendServer server;
    private Application app;
    /**
     * Set again in every startAndLogin from the current Robolectric application, so each test
     * resolves services from that application's injector.
     */
    private Injector injector;

    @BeforeClass
    public static void startBackend() throws Exception {
        server = TestBackend.start();
    }

    @AfterClass
    public static void stopBackend() {
        server.stop();
    }

    @Before
    public void startAndLogin() throws Exception {
        app = RuntimeEnvironment.getApplication();
        injector = RoboGuice.getBaseApplicationInjector(app);
        // The latch is counted down on both success and failure, so the wait ends as soon as the
        // director answers either way; the one-element array carries the error out of the
        // anonymous callback.
        final CountDownLatch started = new CountDownLatch(1);
        final LeapError[] failure = new LeapError[1];
        get(DirectorService.class).start(new StartCallback() {
            @Override
            public void startSuccess() {
                started.countDown();
            }

            @Override
            public void startFailed(LeapError error) {
                failure[0] = error;
                started.countDown();
            }
        });
        // Fails setup if the director has not called back within 30 seconds or reported an error,
        // and login runs only after a successful start.
        assertTrue(started.await(30, TimeUnit.SECONDS));
        assertNull(failure[0]);
        assertTrue(get(AuthenticatorService.class).login(LOGIN, "123456"));
    }

    @Test
    public void afterLoginTheServicesFillAndTheirReadMarksAndPollWork() {
        CommonsService commons = get(CommonsService.class);
        // Settings arrive by background feed sync, so the test waits for the key to appear before
        // comparing values.
        await(() -> setting(commons, "BackgroundTimeoutInSeconds") != null);
        assertEquals("300", setting(commons, "BackgroundTimeoutInSeconds"));
        assertEquals("{\"Catalogs\":\"Standard\"}", setting(commons, "AppReportedServiceLevel"));
        // Builds the brand feed id by passing the app's FEED_PREFIX string plus "_Brand" through
        // FeedUtil.name2Id.
        String brandFeedId = FeedUtil.name2Id(app.getString(R.string.FEED_PREFIX) + "_Brand");
        await(() -> commons.getEnrollTermsConditions(brandFeedId) != null);
        assertTrue(new File(commons.getEnrollTermsConditions(brandFeedId)).isFile());

        CatalogsService catalogs = get(CatalogsService.class);
        // Waits for exactly one catalog and for its download to end, because the file checks below
        // need the preview and the unpacked pages on disk.
        await(() -> catalogs.getCatalogs().size() == 1 && !catalogs.getCatalogs().get(0).isDownloading());
        Catalog spring = catalogs.getCatalogs().get(0);
        assertEquals("spring.zip", spring.getContent().getAssetName());
        assertTrue(spring.isBookDynamic() && spring.isBookWithProducts());
        assertTrue(!spring.isDynamic() && spring.hasReources());
        assertTrue(new File(spring.getPreviewImagePath()).isFile());
        // unpacked beside the zip for the page viewers
        assertTrue(new File(spring.getContent().getContentPath().replace(".zip", "_zip"), "2.jpg").isFile());

        // Prices sync apart from the catalog; the three rows come back ordered by sku because
        // productPrices sorts by that column.
        await(() -> productPrices("Promoter").size() == 3);
        assertEquals(Arrays.asList("1001 Aloe day cream 19.9", "1002 Herbal night cream 22.0",
                "2001 Protein shake 31.2"), productPrices("Promoter"));

        ResourcesService resources = get(ResourcesService.class);
        await(() -> resources.count(Type.DOCUMENT) == 3);

        MessagesService messages = get(MessagesService.class);
        await(() -> messages.getMessages().size() == 2);

        // read marks: the unread counts go down
        assertEquals(2, messages.countMessages());
        // Each message marked read lowers countMessages by one, from 2 to 1 and then to 0, and at
        // that point hasUnreadedMessages turns false.
        messages.setAsReaded(messages.getMessages().get(0).getId());
        assertEquals(1, messages.countMessages());
        assertTrue(messages.hasUnreadedMessages());
        messages.setAsReaded(messages.getMessages().get(1).getId());
        assertEquals(0, messages.countMessages());
        assertFalse(messages.hasUnreadedMessages());
        assertEquals(1, catalogs.countCatalogs());
        // Catalog read marks are keyed by the asset name, spring.zip.
        catalogs.setAsReaded("spring.zip");
        assertEquals(0, catalogs.countCatalogs());
        assertFalse(catalogs.hasUnreadedCatalog());

        // the poll for the subscriber, answered once
        PollsService polls = get(PollsService.class);
        // findPolls returns null until the poll has synced, so the test waits for a non-null poll.
        await(() -> polls.findPolls() != null);
        Poll poll = polls.findPolls();
        assertEquals("poll-spring-catalog", poll.id);
        // an option the poll does not have is refused by the back end
        assertFalse(polls.answerPoll(poll, Collections.singletonList("opt-none"), new ArrayList<PollOptionAnswer>()));
        // The refused answer must leave nothing recorded on the back end for this poll.
        assertTrue(SalesArea.of(server).answers(poll.id).isEmpty());
        // A free-text answer for the opt-other option, whose body must reach the back end as the
        // first PollOptionAnswers entry.
        PollOptionAnswer other = new PollOptionAnswer();
        other.id = "opt-other";
        other.body = "Gift sets";
        assertTrue(polls.answerPoll(poll, Collections.singletonList("opt-other"), Collections.singletonList(other)));
        List<JsonObject> answers = SalesArea.of(server).answers(poll.id);
        assertEquals(1, answers.size());
        assertEquals("Gift sets", answers.get(0).getAsJsonArray("PollOptionAnswers").get(0).getAsJsonObject().get("Body").getAsString());
        // The stored answer carries the subscriber's corporate id.
        assertEquals("100234", answers.get(0).get("CorporateId").getAsString());
        // Once the poll is answered, it is no longer offered to this subscriber.
        assertNull(polls.findPolls());
    }

    @Test
    public void cartSentByEmailReachesTheBackEnd() throws Exception {
        // Two lines, 2 x 19.90 = 39.80 and 1 x 31.20 = 31.20, give the 71.00 total that the mail
        // must show.
        Cart cart = new Cart();
        cart.id = 7;
        cart.name = "Maria Lopez";
        cart.creationDate = System.currentTimeMillis();
        cart.items = Arrays.asList(item("1001", 2, "19.90"), item("2001", 1, "31.20"));
        EMail email = new EMail();
        email.destination = "maria.lopez@example.com";
        email.name = "Maria Lopez";
        email.notes = "Deliver on Friday";
        email.profFirstName = "Ana";
        email.profLastName = "Diaz";
        email.profEmail = LOGIN;

        get(DynamicCatalogService.class).sendCartInfo(Collections.singletonList(cart), email, true);

        // Collects the recipients of mails whose text starts with the cart heading, in outbox
        // order, and each such mail must contain the line item, the total and the notes; the
        // expected order is the professional (the login) first and the customer second.
        List<String> mailed = new ArrayList<String>();
        for (Members.Mail mail : server.members().outbox()) {
            if (mail.text.startsWith("Carts of Ana Diaz for Maria Lopez")) {
                mailed.add(mail.to);
                assertTrue(mail.text, mail.text.contains("2 x Aloe day cream (1001) at 19.90")
                        && mail.text.contains("total 71.00") && mail.text.contains("Deliver on Friday"));
            }
        }
        assertEquals(Arrays.asList(LOGIN, "maria.lopez@example.com"), mailed);
    }

    @Test
    public void remoteWipeClearsTheSubscribersReadMarks() throws Exception {
        get(MessagesService.class).setAsReaded("msg-meeting");
        get(CatalogsService.class).setAsReaded("spring.zip");
        // The subscriber's id is looked up on the back end by login plus account key and is the id
        // the local read marks are counted under.
        String subscriberId = server.members().byLoginKey(LOGIN + "#SALESDEMO").id;
        // Reads the read-mark table straight from the app's database, so the counts do not depend
        // on the services' own caches or filters.
        ReadedDAOImpl readMarks = new ReadedDAOImpl(get(DatabaseOpenHelper.class).getWritableDatabase());
        // The one message marked read above gives a count of 1 before the wipe.
        assertEquals(1, readMarks.countReadedEntities(ReadedTableInfo.MESSAGE, subscriberId));

        // Queues a wipe for this subscriber and account, which the next login picks up.
        Members.WipeCommand wipe = new Members.WipeCommand();
        wipe.id = "wipe-1";
        wipe.subscriber = LOGIN;
        wipe.account = "SALESDEMO";
        server.members().wipeCommands.add(wipe);
        // Login may throw while the wipe runs, so the outcome is checked through the
        // acknowledgement and the counts instead.
        try {
            get(AuthenticatorService.class).login(LOGIN, "123456");
        } catch (LeapException e) {
            // the device is wiped instead of logged in
        }
        // The back end records the acknowledgement, and both the message and the catalog read
        // marks for the subscriber must then be gone.
        assertTrue(wipe.acknowledged);
        assertEquals(0, readMarks.countReadedEntities(ReadedTableInfo.MESSAGE, subscriberId));
        assertEquals(0, readMarks.countReadedEntities(ReadedTableInfo.CATALOG, subscriberId));
    }

    /**
     * Resolves a service from the injector set in startAndLogin, so it cannot be used before that
     * setup has run.
     */
    private <T> T get(Class<T> type) {
        return injector.getInstance(type);
    }

    /** Runs the main looper until the condition holds (the feeds sync in the background). */
    private static void await(BooleanSupplier condition) {
        // Allows background sync up to 60 seconds; each round idles the main looper to run posted
        // work, then sleeps 100 ms so that background threads can progress before the next check.
        long deadline = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline)
                fail("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                // An interrupt fails the test instead of being swallowed.
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Scans all settings and returns the value of the first exact key match, or null when the key
     * is absent, which await treats as not yet synced.
     */
    private static String setting(CommonsService commons, String key) {
        for (Setting setting : commons.getSettings()) {
            if (setting.getKey().equals(key))
                return setting.getValue();
        }
        return null;
    }

    /** "sku name price" of the spring catalog's products in the price list, as the screens read them. */
    private List<String> productPrices(String priceList) {
        List<String> rows = new ArrayList<String>();
        // Queries the product-price rows through the app's content provider, filtered to the
        // spring catalog and the given price list and sorted by sku; the columns are qualified by
        // table because they come from products and prices_lists.
        Cursor c = app.getContentResolver().query(new StencilContentUri(app).getProductPriceUri(),
                new String[] {"products.sku", "products.name", "prices_lists.ammount"},
                "products.catalogId=? AND prices_lists.priceList=?", new String[] {"spring", priceList}, "products.sku");
        while (c.moveToNext()) {
            // The amount is read as a double, so 22.00 prints as 22.0 and 31.20 as 31.2, as the
            // expected strings spell them.
            rows.add(c.getString(0) + " " + c.getString(1) + " " + c.getDouble(2));
        }
        // Closes the cursor on every call, since await may call this method many times.
        c.close();
        return rows;
    }

    /**
     * Builds a cart line on page 1 of the spring catalog with unit EA, using the sku as its
     * description, and the base price is kept as a string such as "19.90".
     */
    private static CartItem item(String sku, int quantity, String price) {
        CartItem item = new CartItem();
        item.sku = sku;
        item.quantity = quantity;
        item.basePrice = price;
        item.uom = "EA";
        item.catalogId = "spring";
        item.catalogPage = "1";
        item.description = sku;
        return item;
    }
}
