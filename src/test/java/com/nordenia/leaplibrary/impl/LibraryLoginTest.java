/*
 * Runs the library end to end against the back end started by TestBackend, calling login, sign-up,
 * PIN reset and the version check the way the app does. One BackendServer serves the whole class.
 * startLibrary runs before every test and takes the singleton manager and its account-named
 * service from it. The checks cover both what the calls return and what the device keeps: the
 * stored profile and its PIN hashes, an offline login after logout, the mail the server sends, and
 * a restart of the server with changed member data.
 */
package com.nordenia.leaplibrary.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;

import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.api.delegates.MobileLibraryManagerDelegate;
import com.nordenia.leaplibrary.api.delegates.UtilityServiceDelegate;
import com.nordenia.leaplibrary.api.vo.ProfileVO;
import com.nordenia.leaplibrary.commons.error.LeapError;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.impl.dao.ProfileDAOImp;
import com.nordenia.leaplibrary.impl.entities.Profile;
import com.nordenia.stencil.lib.R;

import backend.BackendServer;
import backend.TestBackend;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The library started with the app's settings against the back-end stand-in, then login,
 * sign-up, forgot PIN and the version check as the app calls them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LibraryLoginTest {

    /**
     * Account code passed to every call; the local profile key is the e-mail, '#', and this code.
     */
    private static final String ACCOUNT = "SALESDEMO";

    private static BackendServer server;

    private Application app;
    private MobileLibraryManager manager;
    /**
     * The account-named service cast to its implementation, whose login, signup, isEmailInUse and
     * resetPassword the tests call directly; refusals arrive as LeapException.
     */
    private AccountNamedServiceImpl named;

    @BeforeClass
    public static void startBackend() throws Exception {
        server = TestBackend.start();
    }

    @AfterClass
    public static void stopBackend() {
        server.stop();
    }

    @Before
    public void startLibrary() throws Exception {
        app = RuntimeEnvironment.getApplication();
        manager = MobileLibraryFactory.getInstance();
        // startup reports through the delegate, so the latch counts down on success or failure.
        // The one-slot array carries the error out of the anonymous class, which can only capture
        // effectively final locals.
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
        // Waits at most 30 seconds; a timeout or a recorded startupFailed error fails the test
        // before any service is used.
        assertTrue(started.await(30, TimeUnit.SECONDS));
        assertNull(failure[0]);
        named = (AccountNamedServiceImpl) manager.getAccountNamedService();
    }

    @Test
    public void onlineLoginStoresTheProfileAndTheNextLoginWorksOffline() throws Exception {
        // Online login with remember set to false; the server's profile becomes the current one.
        named.login("ana.diaz@example.com", ACCOUNT, "123456", false);

        ProfileVO profile = manager.getProfileService().getCurrentProfile();
        assertEquals("Ana", profile.getFirstName());
        assertEquals("100234", profile.getSubscribedAccounts().get(0).getCorporateId());
        // The login also saved the profile locally, and its 20 PIN hashes are what the offline
        // login below checks against.
        Profile stored = new ProfileDAOImp().findByEmail("ana.diaz@example.com#" + ACCOUNT);
        assertEquals(20, stored.hashedPasswords.size());
        // The device session works for calls that need it.
        assertEquals(2, ((AccountHandlingServiceImpl) manager.getAccountHandlingService())
                .getClearances(ACCOUNT).size());

        // After logout, clearing the active network makes the next logins run offline.
        manager.getProfileService().logout();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // Offline, a wrong PIN is refused with 316, where the server refuses it with 19 (see
        // aWrongPinIsRefused).
        assertRefused("ana.diaz@example.com", "654321", 316);
        // The right PIN succeeds without network, using the profile stored by the online login.
        named.login("ana.diaz@example.com", ACCOUNT, "123456", false);

        assertEquals("Ana", manager.getProfileService().getCurrentProfile().getFirstName());
    }

    @Test
    public void aRememberedPinLogsInAgainAtTheNextStartup() throws Exception {
        // Unlike the other tests, this one logs in with remember set to true.
        named.login("ana.diaz@example.com", ACCOUNT, "123456", true);

        // The app starts again: the new connection has no session, so the start-up check first
        // gets HTTP 500 and the device logs in again with the device password saved at login.
        startLibrary();

        // isLogged is true after the second startup with no further login call, and the clearance
        // count shows the device session works again.
        assertTrue(manager.getProfileService().isLogged());
        assertEquals("Ana", manager.getProfileService().getCurrentProfile().getFirstName());
        assertEquals(2, ((AccountHandlingServiceImpl) manager.getAccountHandlingService())
                .getClearances(ACCOUNT).size());
    }

    @Test
    public void aWrongPinIsRefused() throws Exception {
        // Online refusals: 19 for a known e-mail with the wrong PIN, 25 for an e-mail the server
        // does not know; neither leaves a session.
        assertRefused("ana.diaz@example.com", "654321", 19);
        assertRefused("nobody@example.com", "123456", 25);
        assertFalse(manager.getProfileService().isLogged());

        // The two earlier failures do not block the right PIN.
        named.login("ana.diaz@example.com", ACCOUNT, "123456", false);
        assertTrue(manager.getProfileService().isLogged());
    }

    @Test
    public void signUpWithAnActivationCodeThenLogIn() throws Exception {
        AccountHandlingServiceImpl accounts = (AccountHandlingServiceImpl) manager.getAccountHandlingService();
        // An unknown code is rejected and a fresh one accepted; the e-mail is still free before
        // sign-up.
        assertFalse(accounts.validateActivationCode("NOPE-0000", ACCOUNT));
        assertTrue(accounts.validateActivationCode("WELCOME-1001", ACCOUNT));
        assertFalse(named.isEmailInUse("nora.vidal@example.com", ACCOUNT));

        // Sign-up with the activation code and a corporate id; the two empty strings are passed as
        // they stand.
        named.signup("nora.vidal@example.com", "Nora", "Vidal", "135790", "", "", ACCOUNT,
                "WELCOME-1001", "100999");

        assertTrue(named.isEmailInUse("nora.vidal@example.com", ACCOUNT));
        // Sign-up consumed the code: it no longer validates, and a second sign-up with it fails
        // with code 43.
        assertFalse(accounts.validateActivationCode("WELCOME-1001", ACCOUNT));
        try {
            named.signup("omar.ruiz@example.com", "Omar", "Ruiz", "135790", "", "", ACCOUNT,
                    "WELCOME-1001", "");
            // fail throws AssertionError, which the catch below does not take, so an accepted
            // sign-up fails the test.
            fail("a used activation code was accepted");
        } catch (LeapException e) {
            assertEquals(43, e.getCode());
        }
        // The new member can log in, and the corporate id given at sign-up appears as the first
        // subscribed account.
        named.login("nora.vidal@example.com", ACCOUNT, "135790", false);
        ProfileVO profile = manager.getProfileService().getCurrentProfile();
        assertEquals("Nora", profile.getFirstName());
        assertEquals("100999", profile.getSubscribedAccounts().get(0).getCorporateId());
    }

    @Test
    public void forgotPinMailsANewPin() throws Exception {
        named.login("luis.moreno@example.com", ACCOUNT, "246810", false);
        // Logging in and out first leaves a stored local profile, so the null check below shows
        // that resetPassword removes it.
        manager.getProfileService().logout();

        named.resetPassword("luis.moreno@example.com", ACCOUNT, "");

        assertNull(new ProfileDAOImp().findByEmail("luis.moreno@example.com#" + ACCOUNT));
        // The back end keeps sent mail in an outbox, and the reset mail is its last entry.
        List<backend.Members.Mail> outbox = server.members().outbox();
        backend.Members.Mail mail = outbox.get(outbox.size() - 1);
        assertEquals("luis.moreno@example.com", mail.to);
        // Every non-digit is stripped from the mail text, which leaves only the new PIN when the
        // text holds no other digits; the length check guards that.
        String newPin = mail.text.replaceAll("\\D", "");
        assertEquals(6, newPin.length());
        // If the new PIN happens to equal the old one, the refusal check would not hold, so it is
        // skipped in that case.
        if (!newPin.equals("246810")) {
            assertRefused("luis.moreno@example.com", "246810", 19);
        }
        named.login("luis.moreno@example.com", ACCOUNT, newPin, false);
        assertEquals("Luis", manager.getProfileService().getCurrentProfile().getFirstName());
    }

    @Test
    public void versionCheckAsksForAnUpdateBelowTheMinimum() throws Exception {
        // With the unchanged member data the app's version needs no update.
        assertEquals("current", checkVersion());

        // A copy of members.json with minVersion raised from 100 to 110 and latestVersion from 100
        // to 120 goes into a temporary directory. The replace calls match the exact text, spacing
        // included, so a file written differently would be copied unchanged.
        File data = Files.createTempDirectory("backend-data").toFile();
        String members = new String(Files.readAllBytes(new File(BackendServer.dataDir(), "members.json").toPath()),
                StandardCharsets.UTF_8);
        Files.write(new File(data, "members.json").toPath(), members
                .replace("\"minVersion\": 100", "\"minVersion\": 110")
                .replace("\"latestVersion\": 100", "\"latestVersion\": 120").getBytes(StandardCharsets.UTF_8));
        server.stop();
        // The backend.data property points the new server at the copy. It is cleared in finally so
        // later starts read the default data again, even if start throws.
        System.setProperty("backend.data", data.getPath());
        try {
            server = TestBackend.start();
        } finally {
            System.clearProperty("backend.data");
        }

        // needFullUpdate is true, and the description holds the update text with the download link
        // appended.
        assertEquals("update required: A new version of Sales Factor is available."
                + "AdditionalData=http://127.0.0.1:18089/download/salesfactor.apk", checkVersion());
    }

    /**
     * Runs one checkVersion call and turns the callback that fires into a string: 'current',
     * 'update required: ' or 'update offered: ' plus the message, or 'failed ' plus the error
     * code.
     */
    private String checkVersion() throws Exception {
        final CountDownLatch answered = new CountDownLatch(1);
        final String[] answer = new String[1];
        manager.getUtilityService().checkVersion(ACCOUNT, manager.getApplicationCode(), "Android",
                "Android phone", new UtilityServiceDelegate() {
                    @Override
                    public void checkVersionSuccessfulILocalVersionIsMinor(boolean localVersionIsMinor,
                            boolean needFullUpdate, LeapException versionMessage) {
                        answer[0] = (needFullUpdate ? "update required: " : "update offered: ")
                                + versionMessage.getDescription();
                        answered.countDown();
                    }

                    @Override
                    public void checkVersionSuccessful() {
                        answer[0] = "current";
                        answered.countDown();
                    }

                    @Override
                    public void checkVersionFailed(LeapError error) {
                        answer[0] = "failed " + error.getCode();
                        answered.countDown();
                    }

                    // Only the three checkVersion callbacks count down the latch; the rest are
                    // left empty.
                    @Override
                    public void isDeviceInUseSuccessful(boolean inUse) {
                    }

                    @Override
                    public void isDeviceInUseFailed(LeapError error) {
                    }

                    @Override
                    public void getTermsURLSuccessful(String termsUrl) {
                    }

                    @Override
                    public void getTermsURLFailed(LeapError error) {
                    }

                    @Override
                    public void getBaseURLSuccessful(String baseUrl) {
                    }

                    @Override
                    public void getBaseURLFailed(LeapError error) {
                    }

                    @Override
                    public void registerPushTokenSuccesful() {
                    }

                    @Override
                    public void registerPushTokenFailed(LeapError error) {
                    }
                });
        // A missing answer after 30 seconds fails the test instead of returning null.
        assertTrue(answered.await(30, TimeUnit.SECONDS));
        return answer[0];
    }

    /**
     * Expects login to throw LeapException with the given code; fail's AssertionError is not
     * caught here.
     */
    private void assertRefused(String email, String pin, int code) {
        try {
            named.login(email, ACCOUNT, pin, false);
            fail("login with " + pin + " was accepted");
        } catch (LeapException e) {
            assertEquals(code, e.getCode());
        }
    }

    /** The startup parameters as DirectorServiceImpl builds them from the app's settings. */
    private static Hashtable<String, String> appParams(Context context) {
        // Each startup key is filled from a string or bool resource of the app, and startup
        // receives this table as its parameters.
        Hashtable<String, String> params = new Hashtable<String, String>();
        params.put("debug", context.getString(R.bool.debug));
        params.put("applicationcode", context.getString(R.string.APPLICATION_CODE));
        params.put("urlleapcentral", context.getString(R.string.URL_CENTRAL));
        params.put("applicationversion", context.getString(R.string.APPLICATION_VERSION));
        params.put("urlwebsocket", context.getString(R.string.URL_WEBSOCKET));
        params.put("priorityfeeds", context.getString(R.string.PRIORITY_FEEDS));
        params.put("logMode", context.getString(R.bool.LOG_MODE));
        params.put("accountcode", context.getString(R.string.ACCOUNT_CODE));
        params.put("activationcode", context.getString(R.string.ACTIVATION_CODE));
        params.put("max_use_reports_queue_size", context.getString(R.string.MAX_USE_REPORTS_QUEUESIZE));
        params.put("excludedreports", context.getString(R.string.EXCLUDED_REPORTS));
        params.put("autoacceptoondemand", context.getString(R.bool.AUTOACCEPT_ONDEMAND));
        params.put("timeoutinseconds", context.getString(R.string.BackgroundTimeoutInSeconds));
        return params;
    }
}
