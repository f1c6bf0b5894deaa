/*
 * Builds a profile with ProfileServiceImpl, saves it to SQLite through ProfileDAOImp under
 * Robolectric, and reads it back to check its fields, extension and PIN hashes. setUp saves a
 * fresh profile before each test, and CommunicationHubSync points at a port with no server, so
 * LoginServiceImpl checks every PIN locally. The login tests cover refusals, masked PINs, a
 * differently cased e-mail, the session written on success, and the lockout after five failures.
 */
package com.nordenia.leaplibrary.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Context;

import com.nordenia.leaplibrary.commons.device.DeviceInformation;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.impl.communications.CommunicationHubSync;
import com.nordenia.leaplibrary.impl.dao.ProfileDAOImp;
import com.nordenia.leaplibrary.impl.entities.Profile;

import java.security.MessageDigest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The local profile on real SQLite, and the offline login that checks a PIN against it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LocalProfileTest {

    /**
     * Key of the stored profile: e-mail, '#', account code; the logins below pass the e-mail and
     * the account separately.
     */
    private static final String LOGIN_KEY = "ana@example.com#ACME";

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        MobileLibraryFactory.getInstance().setContext(app);
        // Nothing answers on this port, so every login here is an offline one.
        CommunicationHubSync.create(false, "APP", "http://127.0.0.1:9/", null);
        Profile profile = new ProfileServiceImpl().createProfile(LOGIN_KEY, null, "ACME", "APP",
                "Ana", "Diaz", "123456", "Pet", "Rex", LoginServiceImpl.SUBSCRIBER_TYPE_ACCOUNT_NAMED);
        // subscriberId is set after createProfile and before save; a successful login copies it
        // into the Session preferences.
        profile.subscriberId = "S1";
        new ProfileDAOImp().save(profile);
    }

    @Test
    public void profileIsStoredAndReadBackWithItsPinHashes() throws Exception {
        Profile stored = new ProfileDAOImp().findByEmail(LOGIN_KEY);

        assertEquals("S1", stored.subscriberId);
        assertEquals("Ana", stored.firstName);
        assertEquals("Rex", stored.findExtension("secretAnswer", "LeapShell", "LeapShell").value);
        // 20 is the number of ways to pick three of six positions, and each mask checked below
        // keeps three digits.
        assertEquals(20, stored.hashedPasswords.size());
        // A hash covers the PIN digits outside the mask, followed by the device id.
        String deviceId = DeviceInformation.getDeviceId(app);
        // A space keeps the digit at its position and an X drops it. So '   XXX' keeps 1, 2 and 3
        // of 123456, '  X XX' keeps positions 0, 1 and 3, giving 124, and 'XXX   ' keeps 456.
        assertEquals(md5Hex("123" + deviceId), stored.findHashedPassword("   XXX").hash);
        assertEquals(md5Hex("124" + deviceId), stored.findHashedPassword("  X XX").hash);
        assertEquals(md5Hex("456" + deviceId), stored.findHashedPassword("XXX   ").hash);
    }

    @Test
    public void offlineLoginChecksThePinAgainstTheStoredHashes() throws Exception {
        LoginServiceImpl login = new LoginServiceImpl();

        // Wrong digits, and a masked PIN whose visible digits 9, 9, 9 match no hash, both give
        // 316; an e-mail with no stored profile gives 317.
        assertLoginRefused(login, "ana@example.com", "654321", 316);
        assertLoginRefused(login, "ana@example.com", "99X9XX", 316);
        assertLoginRefused(login, "bob@example.com", "123456", 317);
        assertFalse(new ProfileServiceImpl().isLogged());

        // '12X4XX' shows 1, 2 and 4 at positions 0, 1 and 3, the digits hashed under mask '  X
        // XX', so it is accepted.
        login.login("ana@example.com", "ACME", "APP", "12X4XX", false,
                LoginServiceImpl.SUBSCRIBER_TYPE_ACCOUNT_NAMED);
        // The e-mail is matched regardless of case.
        login.login("Ana@Example.com", "ACME", "APP", "123456", false,
                LoginServiceImpl.SUBSCRIBER_TYPE_ACCOUNT_NAMED);

        ProfileServiceImpl profiles = new ProfileServiceImpl();
        assertTrue(profiles.isLogged());
        assertEquals("Ana", profiles.getCurrentProfile().getFirstName());
        // The subscriber id is written to the Session preferences under currentSubscriber.
        assertEquals("S1", app.getSharedPreferences("Session", Context.MODE_PRIVATE)
                .getString("currentSubscriber", null));
        assertEquals("ACME", new AccountHandlingServiceImpl().getCurrentAccount());
    }

    @Test
    public void loginIsLockedOutAfterFiveFailures() throws Exception {
        LoginServiceImpl login = new LoginServiceImpl();
        login.login("ana@example.com", "ACME", "APP", "123456", false,
                LoginServiceImpl.SUBSCRIBER_TYPE_ACCOUNT_NAMED);
        // Five wrong PINs after a good login; each is refused with 316 until the limit is reached.
        for (int i = 0; i < 5; i++) {
            assertLoginRefused(login, "ana@example.com", "000000", 316);
        }

        // Locked out: even the right PIN is refused until the wait has passed.
        assertLoginRefused(login, "ana@example.com", "123456", 363);

        // setMaxAttemps is static, so the limit is raised only for this login and set back to 5 in
        // finally, which leaves later tests the default.
        LoginServiceImpl.setMaxAttemps(100);
        try {
            login.login("ana@example.com", "ACME", "APP", "123456", false,
                    LoginServiceImpl.SUBSCRIBER_TYPE_ACCOUNT_NAMED);
        } finally {
            LoginServiceImpl.setMaxAttemps(5);
        }
        // The successful login cleared the failures.
        assertLoginRefused(login, "ana@example.com", "000000", 316);
        login.login("ana@example.com", "ACME", "APP", "123456", false,
                LoginServiceImpl.SUBSCRIBER_TYPE_ACCOUNT_NAMED);
    }

    private static void assertLoginRefused(LoginServiceImpl login, String email, String pin, int code) {
        try {
            login.login(email, "ACME", "APP", pin, false, LoginServiceImpl.SUBSCRIBER_TYPE_ACCOUNT_NAMED);
            fail("login with " + pin + " was accepted");
        } catch (LeapException e) {
            assertEquals(code, e.getCode());
        }
    }

    /**
     * Upper-case hex, two digits per byte. The & 0xFF keeps negative bytes from sign-extending, so
     * 0xAB prints AB, not FFFFFFAB.
     */
    private static String md5Hex(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) {
            hex.append(String.format("%02X", b & 0xFF));
        }
        return hex.toString();
    }
}
