/*
 * Robolectric tests of use reports filed through the clickthrough service registered with the
 * library. Before each test the library starts with the factory's clickthrough instance and with
 * "Sleep" excluded; the tests then log in, file reports and count the reports the test back-end
 * server has received. The server starts once per class and stops after it. awaitSent polls the
 * service's static isSending flag, so that assertions run after a login's background send has
 * ended. One test checks that reports queued with no active network are posted at the next online
 * login; the other checks the error codes for a report filed without a login or without an action.
 */
package com.nordenia.leaplibrary.clickthrough.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.clickthrough.api.ClickthroughModuleManager;
import com.nordenia.leaplibrary.clickthrough.api.vo.UseReportVO;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.impl.AccountNamedServiceImpl;
import com.nordenia.leaplibrary.impl.TestLibrary;

import backend.BackendServer;
import backend.MessagingArea;
import backend.TestBackend;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Use reports through the clickthrough module as the app registers it (the factory's instance),
 * queued on the device and posted to the back-end stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UseReportsTest {

    private static final String ACCOUNT = "SALESDEMO";

    private static BackendServer server;

    private Application app;
    private MobileLibraryManager manager;
    private AccountNamedServiceImpl named;
    private ClickthroughModuleManager clickthrough;

    @BeforeClass
    public static void startBackend() throws Exception {
        // TestBackend.start retries for up to two minutes while the port is still held.
        server = TestBackend.start();
    }

    @AfterClass
    public static void stopBackend() {
        server.stop();
    }

    @Before
    public void startLibrary() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Hashtable<String, String> params = TestLibrary.appParams(app);
        // Actions listed under "excludedreports" are not to be posted; the offline test's expected
        // list has no "Sleep" entry, which is how this exclusion is checked.
        params.put("excludedreports", "Sleep");
        // The factory's instance, not a new one, so the test drives the module the app itself
        // registers.
        clickthrough = ClickthroughModuleFactory.getInstance();
        manager = TestLibrary.start(app, params, clickthrough);
        named = (AccountNamedServiceImpl) manager.getAccountNamedService();
    }

    @Test
    public void reportsQueuedOfflineArePostedAtTheNextOnlineLoginWithoutTheExcludedOnes() throws Exception {
        named.login("ana.diaz@example.com", ACCOUNT, "123456", false);
        awaitSent();
        // Reports already on the server, including any from this online login, are left out; only
        // those posted after this count are checked later.
        int before = MessagingArea.of(server).useReports().size();
        manager.getProfileService().logout();

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network the next login runs offline; the old NetworkInfo is kept so that
        // it can be restored.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        named.login("ana.diaz@example.com", ACCOUNT, "123456", false);
        // Background and foreground while offline, then one filed report: with the offline login
        // these give the three queued actions checked at the end. The 5 ms sleeps put a small gap
        // between the events.
        manager.executeEvent("EnteredBackground", null);
        Thread.sleep(5);
        manager.executeEvent("EnteredForeground", null);
        Thread.sleep(5);
        clickthrough.getClickthroughService().registerUseReport(report("Open", "Spring catalog"));
        awaitSent();
        // Still offline, so the server's count must not have grown.
        assertEquals(before, MessagingArea.of(server).useReports().size());

        // Restoring the network and logging in again is what sends the queued reports.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        manager.getProfileService().logout();
        named.login("ana.diaz@example.com", ACCOUNT, "123456", false);
        awaitSent();

        List<JsonObject> posted = MessagingArea.of(server).useReports();
        List<String> actions = new ArrayList<String>();
        // Only reports posted after the first count are checked; each must carry the account code
        // and the current subscriber id.
        for (JsonObject report : posted.subList(before, posted.size())) {
            actions.add(report.get("Action").getAsString());
            assertEquals(ACCOUNT, report.get("AccountCode").getAsString());
            assertEquals(manager.getProfileService().getCurrentSubscriber(), report.get("SubscriberId").getAsString());
        }
        // The expected list puts the Open report last, which is why the last posted report's
        // ElementName is checked next.
        assertEquals("[OfflineLogon, Wakeup, Open]", actions.toString());
        assertEquals("Spring catalog", posted.get(posted.size() - 1).get("ElementName").getAsString());
    }

    @Test
    public void aReportNeedsALoginAndAnAction() throws Exception {
        // Code 700 before any login; after the login, 706 for a null report and 707 for an empty
        // action.
        assertRefused(report("Open", "Spring catalog"), 700);

        named.login("ana.diaz@example.com", ACCOUNT, "123456", false);
        assertRefused(null, 706);
        assertRefused(report("", "Spring catalog"), 707);
    }

    /**
     * Passes only when registerUseReport throws a LeapException with the given code; an accepted
     * report fails the test.
     */
    private void assertRefused(UseReportVO report, int code) {
        try {
            clickthrough.getClickthroughService().registerUseReport(report);
            fail("report " + code + " was queued");
        } catch (LeapException e) {
            assertEquals(code, e.getCode());
        }
    }

    /** A report as the app's usage tracking files it. */
    private static UseReportVO report(String action, String elementName) {
        UseReportVO useReportVO = new UseReportVO();
        useReportVO.setPostedAt(new Date());
        useReportVO.setView("Catalogs");
        useReportVO.setAction(action);
        useReportVO.setNavigateTo("");
        useReportVO.setNavigateFrom("");
        useReportVO.setActionParameters("tz=0000");
        useReportVO.setElementName(elementName);
        useReportVO.setLocation("");
        useReportVO.setPosition(0);
        return useReportVO;
    }

    /** Waits for the background send that a login starts to end. */
    private static void awaitSent() throws InterruptedException {
        // The first 200 ms give the login time to start its send; without them isSending could
        // still be false and the wait would end at once. The loop gives up after 30 s without
        // failing.
        Thread.sleep(200);
        long deadline = System.currentTimeMillis() + 30000;
        while (ClickthroughServiceImpl.isSending && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
    }
}
