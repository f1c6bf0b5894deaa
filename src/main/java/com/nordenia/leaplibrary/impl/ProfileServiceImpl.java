/*
 * Manages the signed-in subscriber's profile: it builds profile objects with per-mask password
 * hashes, logs in and out, restores a remembered session at start-up, and reads or updates the
 * profile and linked-account profiles on the server. Session state lives in static fields that
 * every instance shares. That state is mirrored in the "Session" SharedPreferences under the keys
 * "isLogged" and "currentSubscriber"; isLogged() and getCurrentSubscriber() read them lazily, and
 * setLogged() and setCurrentSubscriber() write them through. Most server operations follow one
 * pattern: claim a static busy flag, check login, arguments and network, call
 * CommunicationHubSync, save through ProfileDAOImp, then release the flag in finally. Each
 * blocking operation has a delegate overload; some run it on a new Thread and others on the
 * calling thread, and most convert failures to LeapException, wrapping other exceptions under code
 * 0.
 */
package com.nordenia.leaplibrary.impl;

import android.content.Context;
import android.content.SharedPreferences;

import com.nordenia.leaplibrary.api.ProfileService;
import com.nordenia.leaplibrary.api.delegates.ProfileServiceDelegate;
import com.nordenia.leaplibrary.api.vo.LinkedAccountProfileVO;
import com.nordenia.leaplibrary.api.vo.ProfileVO;
import com.nordenia.leaplibrary.api.vo.SubscriberInfoVOList;
import com.nordenia.leaplibrary.commons.device.DeviceConnection;
import com.nordenia.leaplibrary.commons.device.DeviceInformation;
import com.nordenia.leaplibrary.commons.error.LeapError;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.commons.utils.Validator;
import com.nordenia.leaplibrary.impl.communications.CommunicationHubSync;
import com.nordenia.leaplibrary.impl.communications.vo.LCLinkedAccountProfileVO;
import com.nordenia.leaplibrary.impl.communications.vo.LCProfileVO;
import com.nordenia.leaplibrary.impl.communications.vo.LCReloadProfileVO;
import com.nordenia.leaplibrary.impl.communications.vo.LCSubscriberLoginResponseVO;
import com.nordenia.leaplibrary.impl.dao.ProfileDAO;
import com.nordenia.leaplibrary.impl.dao.ProfileDAOImp;
import com.nordenia.leaplibrary.impl.delegates.ProfileServiceImpDelegate;
import com.nordenia.leaplibrary.impl.entities.Extension;
import com.nordenia.leaplibrary.impl.entities.HashedPassword;
import com.nordenia.leaplibrary.impl.entities.Profile;
import com.nordenia.leaplibrary.impl.entities.SubscribedAccount;
import com.nordenia.leaplibrary.log.Logger;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.bouncycastle.crypto.digests.MD5Digest;
import org.bouncycastle.util.encoders.Hex;

public class ProfileServiceImpl extends ServiceBase implements ProfileService {

    /**
     * The instance is built on the LocalizedStringBase singleton passed to ServiceBase; because
     * the session fields are static, separate instances still share one logged-in state.
     */
    public ProfileServiceImpl() {
        super(LocalizedStringBase.getInstance());
    }

    /**
     * Per-operation busy flags, static so they apply across all instances. A second call to the
     * same operation while one is running fails at once with that operation's own code instead of
     * waiting. They are read and written only inside synchronized (ProfileServiceImpl.class)
     * blocks.
     */
    private static boolean changePasswordFlag;
    private static boolean getLinkedAccountProfileFlag;
    private static boolean retrieveProfileFlag;
    private static boolean updateLinkedAccountProfileFlag;
    private static boolean updateProfileFlag;

    /**
     * Profile of the signed-in subscriber, or null when there is none; shared by all instances and
     * replaced by loadProfile, retrieveProfile, the updateProfile overloads, setActiveProfile and
     * logout, with no lock around it.
     */
    private static Profile activeProfile;
    /**
     * Cached copy of the "currentSubscriber" preference. Null means it has not been read yet; an
     * empty string, as written by logout, counts as read and is returned as is.
     */
    private static String currentSubscriber;
    /**
     * Cached "true"/"false" text of the "isLogged" preference, null until first read; it is kept
     * as a string to match how setLogged stores it.
     */
    private static String isLogged;

    /**
     * Twenty six-character masks, each with exactly three 'X' and three spaces, so together they
     * cover every way to pick three of six positions. generateHashedPassword stores one hash per
     * mask, and hashPassword keeps only the PIN characters at the non-'X' positions, so each mask
     * hashes a different three-character subset plus the device id.
     */
    private final String[] MASKS = { "   XXX", "  X XX", "  XX X", "  XXX ", " X  XX", " X X X", " X XX ", " XX  X",
            " XX X ", " XXX  ", "X   XX", "X  X X", "X  XX ", "X X  X", "X X X ", "X XX  ", "XX   X", "XX  X ", "XX X  ", "XXX   " };

    /**
     * Replaces every stored password hash of the active profile with twenty fresh ones derived
     * from newPassword and the device id, then sends and saves the profile through
     * updateProfile(Profile). Checks run in a fixed order, each with its own code: busy flag,
     * login, new password present and valid, repeat present and valid, the two equal, network
     * reachable. The first failing check decides the error.
     */
    public void changePassword(String newPassword, String repeatNewPassword) throws LeapException {
        Logger.log(0, this, "changePassword()");
        // Set only by the call that actually claimed the busy flag, so the finally block of a call
        // rejected as busy does not clear a flag that a running call still owns; the other guarded
        // methods use the same pattern.
        boolean flagTaken = false;

        try {
            synchronized (ProfileServiceImpl.class) {
                if (changePasswordFlag) {
                    throw processException(351);
                } else {
                    changePasswordFlag = true;
                    flagTaken = true;
                }
            }

            if (!isLogged()) {
                throw processException(314);
            }

            if ((newPassword == null) || (newPassword.length() == 0)) {
                throw processException(327);
            }

            if (!Validator.validationPin(newPassword)) {
                throw processException(324);
            }

            if ((repeatNewPassword == null) || (repeatNewPassword.length() == 0)) {
                throw processException(326);
            }

            if (!Validator.validationPin(repeatNewPassword)) {
                throw processException(323);
            }

            if (!newPassword.equals(repeatNewPassword)) {
                throw processException(322);
            }

            if (!DeviceConnection.networkReachable()) {
                throw processException(318);
            }

            // The new hashes are attached to the shared active profile object itself, which
            // updateProfile then stamps, sends and stores.
            Profile prof = getActiveProfile();
            List<HashedPassword> newHashedPasswords = generateHashedPassword(newPassword);
            prof.hashedPasswords = newHashedPasswords;

            updateProfile(prof);

            activeProfile = prof;
        } catch (LeapException e) {
            // A LeapException from the checks or the update is logged and passed back through
            // processException; any other exception is wrapped in a code 0 LeapException that
            // keeps the cause.
            Logger.log(1, this, e.toString());
            throw processException(e);
        } catch (Exception e) {
            LeapException leapException = processException(0);
            leapException.setException(e);
            Logger.log(1, this, leapException.toString());
            throw processException(leapException);
        } finally {
            //Any cleanup should happen here
            if (flagTaken) {
                // Released under the same class lock used to claim it, on success and on every
                // failure path.
                synchronized (ProfileServiceImpl.class) {
                    changePasswordFlag = false;
                }
            }
        }
    }

    /**
     * Runs the two-argument changePassword on a new thread named "changePassword", passing
     * currentPassword and newPassword as its two arguments in that order, and returns at once.
     * Exceptions from the delegate's callbacks are caught and logged, so a failing success
     * callback never triggers the failure callback.
     */
    @Override
    public void changePassword(final String currentPassword, final String newPassword,
                               final ProfileServiceDelegate profileServiceDelegate) {
        new Thread("changePassword") {
            public void run() {
                try {
                    changePassword(currentPassword, newPassword);
                    try {
                        profileServiceDelegate.changePasswordSuccessful();
                    } catch (Exception e) {
                        Logger.log(1, this, e.toString());
                    }
                } catch (LeapException e) {
                    LeapError leapError = new LeapError(e);
                    try {
                        profileServiceDelegate.changePasswordFailed(leapError);
                    } catch (Exception ex) {
                        Logger.log(1, this, ex.toString());
                    }
                }
            }
        }.start();
    }

    /**
     * Builds a Profile without sending or storing it. It sets the names, e-mail and a fresh
     * updatedAt, plus the library language, or the default locale's language when the library
     * reports an empty string, and twenty hashed passwords for password. The secret question and
     * answer become two "string" extensions only when both are non-null; if either is missing,
     * neither is added.
     */
    public Profile createProfile(String email, String firstName, String lastName, String password,
                                 String securityQuestion, String securityAnswer) throws Exception {

        Logger.log(0, this, "createProfile()");

        Profile profile = new Profile();

        profile.firstName = firstName;
        profile.lastName = lastName;
        profile.updatedAt = new Date();

        profile.email = email;

        String language = MobileLibraryFactory.getInstance().getLanguage();
        if (language.equals("")) {
            language = Locale.getDefault().getLanguage();
        }

        profile.language = language;
        // add security question/answer if present
        if ((securityQuestion != null) && (securityAnswer != null)) {

            Extension securityQ = (Extension) profile.createExtensionVO();
            securityQ.key = "secretQuestion";
            securityQ.type = "string";
            securityQ.value = securityQuestion;
            securityQ.accountCode = "LeapShell";
            securityQ.application = "LeapShell";

            Extension securityA = (Extension) profile.createExtensionVO();
            securityA.key = "secretAnswer";
            securityA.type = "string";
            securityA.value = securityAnswer;
            securityA.accountCode = "LeapShell";
            securityA.application = "LeapShell";

            List<Extension> extensions = profile.extensions;

            extensions.add(securityQ);
            extensions.add(securityA);

        }

        // generate hashed passwords
        List<HashedPassword> hashedPasswords = generateHashedPassword(password);
        profile.hashedPasswords = hashedPasswords;

        return profile;
    }

    /**
     * Works like the shorter overload but scopes the profile by profileType. Named types (0–2) get
     * the secret question and answer when both are given and lose anonymousId. System-wide types
     * (0, 3) keep neither code, account types (1, 4) keep accountCode only, and app-specific types
     * (2, 5) keep both. Example: type 4 with "acc" and "app" ends with accountCode "acc",
     * applicationCode null and the given anonymousId. An unknown type keeps all codes and the
     * anonymousId and gets no security extensions.
     */
    public Profile createProfile(String email, String anonymousId, String accountCode, String applicationCode,
                                 String firstName, String lastName, String password, String securityQuestion,
                                 String securityAnswer, int profileType) throws Exception {

        Logger.log(0, this, "createProfile()");

        Profile profile = new Profile();

        profile.firstName = firstName;
        profile.lastName = lastName;
        profile.updatedAt = new Date();

        profile.email = email;

        String language = MobileLibraryFactory.getInstance().getLanguage();

        if (language.equals(""))
            language = Locale.getDefault().getLanguage();

        profile.language = language;
        profile.accountCode = accountCode;
        profile.applicationCode = applicationCode;
        profile.anonymousId = anonymousId;

        // do we have a named subscriber?
        if ((profileType == SUBSCRIBER_TYPE_SYSTEM_WIDE_NAMED) || (profileType == SUBSCRIBER_TYPE_ACCOUNT_NAMED)
                || (profileType == SUBSCRIBER_TYPE_APP_SPECIFIC_NAMED)) {
            // add security question/answer if present
            if ((securityQuestion != null) && (securityAnswer != null)) {

                Extension securityQ = (Extension) profile.createExtensionVO();
                securityQ.key = "secretQuestion";
                securityQ.type = "string";
                securityQ.value = securityQuestion;
                securityQ.accountCode = "LeapShell";
                securityQ.application = "LeapShell";

                Extension securityA = (Extension) profile.createExtensionVO();
                securityA.key = "secretAnswer";
                securityA.type = "string";
                securityA.value = securityAnswer;
                securityA.accountCode = "LeapShell";
                securityA.application = "LeapShell";

                List<Extension> extensions = profile.extensions;
                extensions.add(securityQ);
                extensions.add(securityA);
            }
            // named subscribers carry no anonymous id
            profile.anonymousId = null;
        }

        // system-wide subscriber?
        if ((profileType == SUBSCRIBER_TYPE_SYSTEM_WIDE_NAMED) || (profileType == SUBSCRIBER_TYPE_SYSTEM_WIDE_ANONYMOUS)) {

            profile.accountCode = null;
            profile.applicationCode = null;

        } else if ((profileType == SUBSCRIBER_TYPE_ACCOUNT_NAMED) || (profileType == SUBSCRIBER_TYPE_ACCOUNT_ANONYMOUS)) {
            // Empty app code of account subscribers
            profile.applicationCode = null;
        }

        // generate hashed passwords
        List<HashedPassword> hashedPasswords = generateHashedPassword(password);
        profile.hashedPasswords = hashedPasswords;

        return profile;
    }

    public boolean existProfile(String email, String accountCode, String applicationCode, int profileType) throws LeapException {
        Logger.log(0, this, "existProfile()");
        try {
            // check parameters...
            if ((email == null) || (email.length() == 0)) {
                throw processException(308);
            }

            if (!Validator.isValidMail(email)) {
                throw processException(307);
            }

            // Lower-casing uses the default locale, so the key can differ between device locales
            // for letters whose case mapping depends on the language.
            String tmpEmail = email.toLowerCase(Locale.getDefault());

            if ((profileType == SUBSCRIBER_TYPE_ACCOUNT_NAMED) || (profileType == SUBSCRIBER_TYPE_ACCOUNT_ANONYMOUS)) {

                tmpEmail = tmpEmail + "#" + accountCode;
            }

            if ((profileType == SUBSCRIBER_TYPE_APP_SPECIFIC_NAMED) || (profileType == SUBSCRIBER_TYPE_APP_SPECIFIC_ANONYMOUS)) {
                tmpEmail = tmpEmail + "#" + accountCode + "#" + applicationCode;
            }

            ProfileDAO profileDAO = new ProfileDAOImp();

            Profile profile = profileDAO.findByEmail(tmpEmail);

            if (profile != null) {
                return true;
            } else {
                return false;
            }
        } catch (LeapException e) {
            Logger.log(1, this, e.toString());
            throw processException(e);
        } catch (Exception e) {
            LeapException leapException = processException(0);
            leapException.setException(e);
            Logger.log(1, this, leapException.toString());
            throw processException(leapException);
        }
    }

    /**
     * Produces twenty HashedPassword entries, one per MASKS index, with sequence equal to that
     * index. The loop bound is the literal 20, matching the MASKS length. The device id read from
     * the library context goes into every hash, so the hashes are tied to this device.
     */
    private List<HashedPassword> generateHashedPassword(String password) throws Exception {

        List<HashedPassword> hpasswords = new ArrayList<HashedPassword>();
        Context context = MobileLibraryFactory.getInstance().getContext();
        String deviceId = DeviceInformation.getDeviceId(context);
        HashedPassword hp;

        for (int i = 0; i < 20; i++) {
            hp = new HashedPassword();
            hp.sequence = i;
            hp.mask = MASKS[i];
            hp.hash = hashPassword(MASKS[i], password, deviceId);
            hpasswords.add(hp);
        }

        return hpasswords;
    }

    /**
     * Dereferences activeProfile without a null check, so it needs an active profile; the public
     * operations call it only after isLogged() returns true. It returns the shared static object
     * itself, so callers that change it change the session's profile.
     */
    public Profile getActiveProfile() {
        Logger.log(0, this, "getActiveProfile()");
        // round-trip the active profile through its VO
        ProfileVO profileVO = activeProfile.toVO();
        activeProfile.fromVO(profileVO);
        return activeProfile;
    }

    /**
     * Fails with code 314, like every other login check, when isLogged() is false; otherwise it
     * returns the active profile in VO form without contacting the server.
     */
    @Override
    public ProfileVO getCurrentProfile() throws LeapException {
        Logger.log(0, this, "getCurrentProfile()");
        if (!isLogged()) {
            throw processException(314);
        } else {
            return activeProfile.toVO();
        }
    }

    /**
     * Reads the preference only while the cache is null. The default is null, so with no stored
     * value the method keeps returning null and rereads storage on each call. After
     * setCurrentSubscriber has run, the cached value, even an empty string, is returned without
     * touching storage.
     */
    @Override
    public String getCurrentSubscriber() {
        Logger.log(0, this, "getCurrentSubscriber()");

        /** Recuperar el subscriber de las Preferencias */
        if (currentSubscriber == null) {
            Context context = MobileLibraryFactory.getInstance().getContext();
            SharedPreferences prefs =
                context.getSharedPreferences("Session", Context.MODE_PRIVATE);

            currentSubscriber = prefs.getString("currentSubscriber", null);
        }

        return currentSubscriber;
    }

    /**
     * Fetches from the server the active subscriber's profile for one linked account. The account
     * must be among the active profile's subscribed accounts and marked active. That is checked
     * locally before the network test, so an unlinked or inactive account fails with 362 even when
     * offline.
     */
    public LinkedAccountProfileVO getLinkedAccountProfile(String accountCode) throws LeapException {

        Logger.log(0, this, "getLinkedAccountProfile()");
        boolean flagTaken = false;

        try {

            synchronized (ProfileServiceImpl.class) {
                if (getLinkedAccountProfileFlag) {
                    throw processException(342);
                } else {
                    getLinkedAccountProfileFlag = true;
                    flagTaken = true;
                }
            }

            if (!isLogged()) {
                throw processException(314);
            }

            if ((accountCode == null) || (accountCode.length() == 0)) {
                throw processException(313);
            }

            if (!Validator.isValidAccountCode(accountCode)) {
                throw processException(311);
            }

            // This local variable hides the static activeProfile field for the rest of the method;
            // both refer to the same object here.
            Profile activeProfile = getActiveProfile();

            SubscribedAccount subscAcc = activeProfile.findSubscribedAccount(accountCode);
            if ((subscAcc == null) || (!subscAcc.active)) {
                throw processException(362);
            }

            if (!DeviceConnection.networkReachable()) {
                throw processException(318);
            }

            CommunicationHubSync commHubSync = CommunicationHubSync.getInstance();

            // The server's LC value object is converted into the public LinkedAccountProfileVO;
            // nothing is saved locally.
            LCLinkedAccountProfileVO pres = commHubSync.getLCSubscriberService().getLinkedAccountProfile(accountCode);

            LinkedAccountProfileVO laProfile = new LinkedAccountProfileVO();

            laProfile.fromLCVO(pres);

            return laProfile;
        } catch (LeapException e) {
            Logger.log(1, this, e.toString());
            throw processException(e);
        } catch (Exception e) {
            LeapException leapException = processException(0);
            leapException.setException(e);
            Logger.log(1, this, leapException.toString());
            throw processException(leapException);
        } finally {
            if (flagTaken) {
                synchronized (ProfileServiceImpl.class) {
                    getLinkedAccountProfileFlag = false;
                }
            }
        }
    }

    /**
     * Runs the blocking lookup on a new thread and hands the result or a LeapError to the
     * delegate; exceptions from the delegate are only logged.
     */
    @Override
    public void getLinkedAccountProfile(final String accountCode, final ProfileServiceDelegate profileDelegate) {

        new Thread("getLinkedAccountProfile") {
            public void run() {
                try {
                    LinkedAccountProfileVO laProfile = getLinkedAccountProfile(accountCode);
                    try {
                        profileDelegate.getLinkedAccountProfileSuccessful(laProfile);
                    } catch (Exception e) {
                        Logger.log(1, this, e.toString());
                    }
                } catch (LeapException e) {
                    LeapError leapError = new LeapError(e);
                    try {
                        profileDelegate.getLinkedAccountProfileFailed(leapError);
                    } catch (Exception ex) {
                        Logger.log(1, this, ex.toString());
                    }
                }
            }
        }.start();
    }

    /**
     * Builds the hash input from the PIN characters at every position where the mask is not 'X'
     * (spaces count as kept), in order, followed by the device id. It returns the MD5 digest as 32
     * upper-case hex characters. Example: mask " X  XX" with PIN "123456" keeps positions 0, 2 and
     * 3, giving "134" plus the device id. PIN characters past the mask length are ignored, but a
     * PIN too short to reach a kept position throws StringIndexOutOfBoundsException.
     */
    public String hashPassword(String mask, String pin, String deviceId) throws Exception {

        StringBuffer passwordBuffer = new StringBuffer();

        int maskLength = mask.length();

        // keep only the pin characters at the unmasked positions
        for (int i = 0; i < maskLength; i++) {

            if (mask.charAt(i) != 'X') {
                passwordBuffer.append(pin.charAt(i));
            }
        }

        passwordBuffer.append(deviceId);

        // getBytes() uses the platform default charset, so any non-ASCII character in the PIN or
        // device id is encoded according to that charset.
        byte[] pwbuffer = passwordBuffer.toString().getBytes();
        // The array has room for 32 bytes, but MD5 writes 16 and only those first 16 are
        // hex-encoded below.
        byte hash[] = new byte[32];

        MD5Digest md5Digest= new MD5Digest();
        md5Digest.update(pwbuffer, 0, pwbuffer.length);
        md5Digest.doFinal(hash, 0);

        String hashedString = new String(Hex.encode(hash, 0, 16));

        // Only the hex letters a–f change when upper-cased here.
        return hashedString.toUpperCase(Locale.getDefault());

    }

    /**
     * Reads the preference once, defaulting to "false", and afterwards answers from the cached
     * string; setLogged keeps the cache and the preference in step. Any stored text other than
     * "true" (ignoring case) parses as false.
     */
    @Override
    public boolean isLogged() {

        if (isLogged == null) {
            Context context = MobileLibraryFactory.getInstance().getContext();

            SharedPreferences prefs =
                context.getSharedPreferences("Session", Context.MODE_PRIVATE);

            isLogged = prefs.getString("isLogged", "false");
        }

        return Boolean.parseBoolean(isLogged);
    }

    /**
     * Restores a remembered session from the "Session" preferences. A stored subscriber whose
     * local profile exists with rememberPin set becomes active and logged in, and its account is
     * restored. The server is then asked through validateSwitch whether a wipe command is pending.
     * A pending command fires "PoisonPill" with subscriber and account, is acknowledged, clears
     * the session and fails with 367; otherwise "Login" fires. With no stored subscriber or no
     * local profile, the active profile and current account are cleared.
     */
    public void loadProfile() throws LeapException {
        Logger.log(0, this, "loadProfile()");

        AccountHandlingServiceImpl account = new AccountHandlingServiceImpl();

        try {
            Context context = MobileLibraryFactory.getInstance().getContext();
            SharedPreferences prefs =
                context.getSharedPreferences("Session", Context.MODE_PRIVATE);

            String currentSubscriber = prefs.getString("currentSubscriber", null);
            String currentAccount = prefs.getString("currentAccount", null);

            // Because the session starts out logged out, every path that does not reach
            // setLogged(profile.rememberPin) ends logged out. That includes rememberPin false,
            // where the found profile is not activated and the current account is left unchanged.
            setLogged(false);

            if ((currentSubscriber != null) && (currentSubscriber.length() != 0)) {

                ProfileDAO profileDAO = new ProfileDAOImp();
                Profile profile = profileDAO.find(currentSubscriber);

                if (profile == null) {
                    setActiveProfile(null);
                    account.setCurrentAccountInternal("");
                } else {

                    if (profile.rememberPin) {
                        CommunicationHubSync cHub = CommunicationHubSync.getInstance();
                        // The subscriber id is set on the proxy before any server call in this
                        // method.
                        cHub.getProxy().setSubscriberId(profile.subscriberId);
                        setActiveProfile(profile);
                        setLogged(profile.rememberPin);

                        account.setCurrentAccountInternal(currentAccount);

                        // check for a pending wipe command on this device
                        String appCode = MobileLibraryFactory.getInstance().getApplicationCode();
                        String cmdId = "";
                        try {
                            cmdId = CommunicationHubSync.getInstance().getLCAccountService()
                                                        .validateSwitch(currentAccount, appCode);
                        } catch (LeapException e) {
                            // Codes 330 and 329 from validateSwitch count as no pending command,
                            // so the login goes on. Any other LeapException propagates to the
                            // outer handler, which clears the session.
                            if ((e.getCode() == 330)
                                    || (e.getCode() == 329)) {
                                cmdId = "";
                            } else {
                                throw e;
                            }
                        }

                        if ((cmdId != null) && (cmdId.length() != 0)) {
                            List<String> params = new ArrayList<String>();
                            params.add(currentSubscriber);
                            params.add(currentAccount);
                            MobileLibraryFactory.getInstance().executeEvent("PoisonPill", params);

                            CommunicationHubSync.getInstance().getLCSubscriberService().wipeCommandACK(cmdId);

                            setLogged(false);
                            setActiveProfile(null);
                            setCurrentSubscriber("");

                            account.setCurrentAccountInternal("");
                            // Caught by the LeapException handler below, which clears the session
                            // again and rethrows it with code 367 kept.
                            throw processException(367);
                        } else {
                            MobileLibraryFactory.getInstance().executeEvent("Login", null);
                        }

                    }
                }
            } else {
                setActiveProfile(null);
                account.setCurrentAccountInternal("");
            }
        } catch (LeapException e) {

            // Every failure leaves the session logged out, with no active profile and no current
            // account. Code 367 is rethrown as is and code 29 is swallowed, so the method returns
            // normally. Any other code is wrapped in a code 0 exception that carries the original.
            setLogged(false);
            setActiveProfile(null);
            account.setCurrentAccountInternal("");

            if (e.getCode() == 367) {
                Logger.log(1, this, e.toString());
                throw processException(e);
            } else if (e.getCode() != 29) {
                LeapException leapException = processException(0);
                leapException.setException(e);
                Logger.log(1, this, leapException.toString());
                throw processException(leapException);
            }
        } catch (Exception e) {

            // Non-Leap failures get the same reset and are wrapped under code 0.
            setLogged(false);
            setActiveProfile(null);
            account.setCurrentAccountInternal("");

            LeapException leapException = processException(0);
            leapException.setException(e);
            Logger.log(1, this, leapException.toString());
            throw processException(leapException);
        }
    }

    /**
     * Returns one SubscriberInfoVO per locally stored profile, in the order findAll returns them;
     * an empty store gives an empty list. Only Exception is caught, so even a LeapException from
     * the DAO is wrapped under code 0 and loses its own code.
     */
    @Override
    public SubscriberInfoVOList localProfileEmailList() throws LeapException {
        Logger.log(0, this, "localProfileEmailList()");

        try {
            SubscriberInfoVOList emailsList = new SubscriberInfoVOList();

            ProfileDAO profileDAO = new ProfileDAOImp();
            List<Profile> profiles = profileDAO.findAll();
            int lenProfiles = profiles.size();
            for (int i = 0; i < lenProfiles; i++) {
                Profile p = profiles.get(i);
                emailsList.add(p.toSubscriberInfoVO());
            }

            return emailsList;
        } catch (Exception e) {
            LeapException leapException = processException(0);
            leapException.setException(e);
            Logger.log(1, this, leapException.toString());
            throw processException(leapException);
        }
    }

    /**
     * Tells the server to log out, then clears the local session: logged-out flag, no active
     * profile, empty current account and empty current subscriber. A LeapException, including code
     * 314 when not logged in, is rethrown before any local state is cleared. Any other exception
     * is only logged, and the local reset still runs.
     */
    @Override
    public void logout() throws LeapException {
        Logger.log(0, this, "logout()");

        try {
            if (!isLogged()) {
                throw processException(314);
            } else {
                CommunicationHubSync cHubSync = CommunicationHubSync.getInstance();
                cHubSync.getLCLoginService().logout();
            }
        } catch (LeapException e) {
            Logger.log(1, this, e.toString());
            throw processException(e);
        } catch (Exception e) {
            LeapException leapException = processException(0);
            leapException.setException(e);
            Logger.log(1, this, leapException.toString());
        }

        setLogged(false);
        setActiveProfile(null);

        AccountHandlingServiceImpl a = new AccountHandlingServiceImpl();
        a.setCurrentAccountInternal("");

        /** Setear subscriber actual */
        setCurrentSubscriber("");
    }

    /**
     * Picks one of the twenty MASKS entries using a new Random on each call; nextInt(MASKS.length)
     * gives an index from 0 to 19, each equally likely.
     */
    @Override

    public String randomMask() {
        Random randomGenerator = new Random();
        int randomInt = randomGenerator.nextInt(MASKS.length);

        return MASKS[randomInt];
    }

    /**
     * Asks the registration service for the profile matching username and password. The result is
     * merged into the local profile with the returned subscriber id, or into a new one carrying
     * that id, and saved. The method does not change the active profile, the login state or the
     * stored subscriber, and it has no busy flag or network check.
     */
    public Profile reloadProfile(String username, String password) throws LeapException {
        Logger.log(0, this, "reloadProfile()");

        try {

            CommunicationHubSync commHubSync = CommunicationHubSync.getInstance();
            LCReloadProfileVO resp = commHubSync.getLCRegistrationnService().reloadProfile(username, password);
            LCProfileVO profile = resp.getProfile();

            ProfileDAO profileDAO = new ProfileDAOImp();
            Profile prf = profileDAO.find(resp.getSubscriberId());
            if (prf == null) {
                prf = new Profile();
                prf.subscriberId = resp.getSubscriberId();
            }

            prf.fromLCVO(profile);
            profileDAO.save(prf);

            return prf;
        } catch (LeapException e) {
            Logger.log(1, this, e.toString());
            throw processException(e);
        } catch (Exception e) {
            LeapException leapException = processException(0);
            leapException.setException(e);
            Logger.log(1, this, leapException.toString());
            throw processException(leapException);
        }
    }

    /**
     * Unlike the ProfileServiceDelegate overloads, this runs on the calling thread and returns
     * only after the delegate has been called.
     */
    public void reloadProfile(final String email, final String password,
                              final ProfileServiceImpDelegate profileServiceImpDelegate) {

        try {
            Profile prf = reloadProfile(email, password);
            try {
                profileServiceImpDelegate.reloadProfileSuccessful(prf);
            } catch (Exception e) {
                Logger.log(1, this, e.toString());
            }
        } catch (LeapException e) {
            LeapError leapError = new LeapError(e);
            try {
                profileServiceImpDelegate.reloadProfileFailed(leapError);
            } catch (Exception ex) {
                Logger.log(1, this, ex.toString());
            }
        }
    }

    /**
     * Downloads the logged-in subscriber's profile, merges it into the active profile, saves it
     * locally and returns it as a VO; it needs login and network and uses its own busy flag.
     */
    public ProfileVO retrieveProfile() throws LeapException {
        Logger.log(0, this, "retrieveProfile()");
        boolean flagTaken = false;

        try {
            synchronized (ProfileServiceImpl.class) {
                if (retrieveProfileFlag) {
                    throw processException(350);
                } else {
                    retrieveProfileFlag = true;
                    flagTaken = true;
                }
            }

            if (!isLogged()) {
                throw processException(314);
            }

            if (!DeviceConnection.networkReachable()) {
                throw processException(318);
            }

            CommunicationHubSync commHubSync = CommunicationHubSync.getInstance();

            LCProfileVO pres = commHubSync.getLCSubscriberService().getProfile();
            // The local name hides the static field, which is why the assignment below names
            // ProfileServiceImpl.activeProfile explicitly; both point at the object
            // getActiveProfile returned.
            Profile activeProfile = getActiveProfile();
            activeProfile.fromLCVO(pres);

            ProfileDAO profileDAO = new ProfileDAOImp();
            // A storage failure throws before the static field is reassigned, but the merge above
            // has already changed that same shared object.
            profileDAO.save(activeProfile);
            ProfileServiceImpl.activeProfile = activeProfile;
            return activeProfile.toVO();
        } catch (LeapException e) {
            Logger.log(1, this, e.toString());
            throw processException(e);
        } catch (Exception e) {
            LeapException leapException = processException(0);
            leapException.setException(e);
            Logger.log(1, this, leapException.toString());
            throw processException(leapException);
        } finally {
            if (flagTaken) {
                synchronized (ProfileServiceImpl.class) {
                    retrieveProfileFlag = false;
                }
            }
        }
    }

    /**
     * Runs retrieveProfile on a new thread and passes the VO or a LeapError to the delegate.
     */
    @Override
    public void retrieveProfile(final ProfileServiceDelegate profileServiceDelegate) {

        new Thread("retrieveProfile") {
            public void run() {
                try {
                    ProfileVO profile = retrieveProfile();
                    try {
                        profileServiceDelegate.retrieveProfileSuccessful(profile);
                    } catch (Exception e) {
                        Logger.log(1, this, e.toString());
                    }
                } catch (LeapException e) {
                    LeapError leapError = new LeapError(e);
                    try {
                        profileServiceDelegate.retrieveProfileFailed(leapError);
                    } catch (Exception ex) {
                        Logger.log(1, this, ex.toString());
                    }
                }
            }
        }.start();
    }

    /**
     * A non-null profile also becomes the stored current subscriber. Null clears only the
     * in-memory profile and leaves the subscriber preference untouched, which is why logout and
     * the wipe paths call setCurrentSubscriber("") separately.
     */
    public void setActiveProfile(Profile prof) {

        if (prof != null) {
            setCurrentSubscriber(prof.subscriberId);
        }

        activeProfile = prof;
    }

    /**
     * Writes the preference synchronously with commit() and then updates the cache, so
     * getCurrentSubscriber returns the new value without rereading storage.
     */
    public void setCurrentSubscriber(String newCurrentSubscriber) {

        Context context = MobileLibraryFactory.getInstance().getContext();
        SharedPreferences prefs = context.getSharedPreferences("Session", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("currentSubscriber", newCurrentSubscriber);
        editor.commit();

        currentSubscriber = newCurrentSubscriber;
    }

    /**
     * Stores the flag as the text "true" or "false" with a synchronous commit() and sets the
     * cached string to the same text, which isLogged() parses.
     */
    public void setLogged(boolean isLogged) {

        Context context = MobileLibraryFactory.getInstance().getContext();
        SharedPreferences prefs = context.getSharedPreferences("Session", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("isLogged", new Boolean(isLogged).toString());
        editor.commit();

        ProfileServiceImpl.isLogged = new Boolean(isLogged).toString();
    }

    /**
     * Logs in against the server with the account in tmpCurrentAccount and handles a wipe command
     * in the response. The returned subscriber id is set on the proxy first, even on the wipe
     * path. On a wipe, "PoisonPill" fires with subscriber and account, the command is
     * acknowledged, the session is cleared and 367 is thrown. Otherwise the server profile is
     * merged into the local one with that id, or a new one, and saved.
     */
    public Profile subscriberLogin(String email, String password, String tmpCurrentAccount) throws LeapException {
        Logger.log(0, this, "subscriberLogin()");

        CommunicationHubSync commHubSync = CommunicationHubSync.getInstance();

        try {
            LCSubscriberLoginResponseVO resp =
                commHubSync.getLCLoginService().subsrciberLoginV2(email, password, tmpCurrentAccount);

            String cmdId = resp.getWipeComandId();
            commHubSync.getProxy().setSubscriberId(resp.getSubscriberId());

            /** Si me llego un poison pill */
            if ((cmdId != null) && (cmdId.length() != 0)) {
                List<String> params = new ArrayList<String>();
                String subscriber = resp.getSubscriberId();
                params.add(subscriber);
                params.add(tmpCurrentAccount);
                MobileLibraryFactory.getInstance().executeEvent("PoisonPill", params);

                // ACK del comando
                commHubSync.getLCSubscriberService().wipeCommandACK(cmdId);

                setLogged(false);
                setActiveProfile(null);
                setCurrentSubscriber("");

                AccountHandlingServiceImpl a = new AccountHandlingServiceImpl();
                a.setCurrentAccountInternal("");
                // Thrown inside the try, so the LeapException handler below logs it and rethrows
                // it with code 367.
                throw processException(367);
            } /** "sigo con el normal loggeo" */
            else {

                LCProfileVO prof = resp.getProfile();

                ProfileDAO profileDAO = new ProfileDAOImp();
                Profile prf = profileDAO.find(resp.getSubscriberId());
                if (prf == null) {
                    prf = new Profile();
                    prf.subscriberId = resp.getSubscriberId();
                }

                prf.fromLCVO(prof);
                // Neither setLogged nor setActiveProfile is called on this path, so a successful
                // login here leaves isLogged() and the stored subscriber as they were.
                profileDAO.save(prf);

                // the active profile is not set here
                return prf;
            }

        } catch (LeapException e) {
            Logger.log(1, this, e.toString());
            throw processException(e);
        } catch (Exception e) {
            LeapException leapException = processException(0);
            leapException.setException(e);
            Logger.log(1, this, leapException.toString());
            throw processException(leapException);
        }
    }

    /**
     * Runs the blocking login on the calling thread and reports the profile or a LeapError to the
     * delegate.
     */
    public void subscriberLogin(final String username, final String password, final String tmpCurrentAccount,
                                final ProfileServiceImpDelegate profileServiceImpDelegate) {

        try {
            Profile prf = subscriberLogin(username, password, tmpCurrentAccount);
            try {
                profileServiceImpDelegate.subscriberLoginSuccessful(prf);
            } catch (Exception e) {
                Logger.log(1, this, e.toString());
            }
        } catch (LeapException e) {
            LeapError leapError = new LeapError(e);
            try {
                profileServiceImpDelegate.subscriberLoginFailed(leapError);
            } catch (Exception ex) {
                Logger.log(1, this, ex.toString());
            }
        }
    }

    /**
     * Sends a linked-account profile to the server for one of the active profile's active
     * subscribed accounts. It runs the same checks as getLinkedAccountProfile under its own busy
     * flag and stores nothing locally.
     */
    public void updateLinkedAccountProfile(LinkedAccountProfileVO laProfile, String accountCode) throws LeapException {

        Logger.log(0, this, "updateLinkedAccountProfile()");
        boolean flagTaken = false;

        try {

            synchronized (ProfileServiceImpl.class) {
                if (updateLinkedAccountProfileFlag) {
                    throw processException(343);
                } else {
                    updateLinkedAccountProfileFlag = true;
                    flagTaken = true;
                }
            }

            if (!isLogged()) {
                throw processException(314);
            }

            if ((accountCode == null) || (accountCode.length() == 0)) {
                throw processException(313);
            }

            if (!Validator.isValidAccountCode(accountCode)) {
                throw processException(311);
            }

            Profile activeProfile = getActiveProfile();

            SubscribedAccount subscAcc = activeProfile.findSubscribedAccount(accountCode);
            if ((subscAcc == null) || (!subscAcc.active)) {
                throw processException(362);
            }

            if (!DeviceConnection.networkReachable()) {
                throw processException(318);
            }

            // The caller's VO itself is stamped with the current time before conversion, so the
            // caller sees the new updatedAt afterwards.
            laProfile.setUpdatedAt(new Date());
            LCLinkedAccountProfileVO lcLAProfile = laProfile.toLCVO();

            CommunicationHubSync commHubSync = CommunicationHubSync.getInstance();
            commHubSync.getLCSubscriberService().updateLinkedAccountProfile(lcLAProfile, accountCode);
        } catch (LeapException e) {
            Logger.log(1, this, e.toString());
            throw processException(e);
        } catch (Exception e) {
            LeapException leapException = processException(0);
            leapException.setException(e);
            Logger.log(1, this, leapException.toString());
            throw processException(leapException);
        } finally {
            if (flagTaken) {
                synchronized (ProfileServiceImpl.class) {
                    updateLinkedAccountProfileFlag = false;
                }
            }
        }
    }

    /**
     * Runs the blocking update on a new thread and tells the delegate whether it succeeded.
     */
    @Override
    public void updateLinkedAccountProfile(final LinkedAccountProfileVO laProfile, final String accountCode,
                                           final ProfileServiceDelegate profileServiceDelegate) {

        new Thread("updateLinkedAccountProfile") {
            public void run() {
                try {
                    updateLinkedAccountProfile(laProfile, accountCode);
                    try {
                        profileServiceDelegate.updateLinkedAccountProfileSuccessful();
                    } catch (Exception e) {
                        Logger.log(1, this, e.toString());
                    }
                } catch (LeapException e) {
                    LeapError leapError = new LeapError(e);
                    try {
                        profileServiceDelegate.updateLinkedAccountProfileFailed(leapError);
                    } catch (Exception ex) {
                        Logger.log(1, this, ex.toString());
                    }
                }
            }
        }.start();
    }

    /**
     * Sends the profile to the server, stores it locally and makes it the active profile.
     * 
     * @param prof
     * @throws LeapException
     */
    public void updateProfile(final Profile prof) throws LeapException {

        // Has no busy flag, login or network check; changePassword runs its own checks before
        // calling it. The server is called before the local save, so a server failure leaves the
        // stored copy and activeProfile unchanged, although prof already carries the new
        // updatedAt.
        try {
            prof.updatedAt = new Date();

            CommunicationHubSync commHubSync = CommunicationHubSync.getInstance();

            commHubSync.getLCSubscriberService().updateProfile(prof.toLCVO());

            ProfileDAO profileDAO = new ProfileDAOImp();
            profileDAO.save(prof);

            activeProfile = prof;

        } catch (LeapException e) {
            Logger.log(1, this, e.toString());
            throw processException(e);
        } catch (Exception e) {
            LeapException leapException = processException(0);
            leapException.setException(e);
            Logger.log(1, this, leapException.toString());
            throw processException(leapException);
        }
    }

    /**
     * Runs updateProfile(Profile) on the calling thread and reports success or a LeapError to the
     * delegate.
     */
    public void updateProfile(final Profile prof,
                              final ProfileServiceImpDelegate profileServiceImpDelegate) {

        try {
            updateProfile(prof);
            try {
                profileServiceImpDelegate.updateProfileSuccessful();
            } catch (Exception e) {
                Logger.log(1, this, e.toString());
            }
        } catch (LeapException e) {
            LeapError leapError = new LeapError(e);
            try {
                profileServiceImpDelegate.updateProfileFailed(leapError);
            } catch (Exception ex) {
                Logger.log(1, this, ex.toString());
            }
        }
    }

    /**
     * Applies the caller's VO to a new Profile built from the active one, checks the e-mail rules,
     * then sends, saves and activates the result. Two different anonymity tests are used. The
     * current profile's subscriber type decides whether the e-mail may change, failing with 376
     * when an anonymous subscriber supplies a different non-empty one. A non-empty anonymousId in
     * the VO decides whether an e-mail is required and validated.
     */
    public void updateProfile(ProfileVO profVO) throws LeapException {

        Logger.log(0, this, "updateProfile()");
        boolean flagTaken = false;

        try {

            synchronized (ProfileServiceImpl.class) {
                if (updateProfileFlag) {
                    throw processException(349);
                } else {
                    updateProfileFlag = true;
                    flagTaken = true;
                }
            }

            if (!isLogged()) {
                throw processException(314);
            }

            if (profVO == null) {
                throw processException(320);
            }

            String email = profVO.getEmail();

            // Working on a separate Profile object means activeProfile is replaced only at the
            // end, after the server call and the save succeed.
            Profile prof = new Profile(getActiveProfile());

            /** Obtengo el tipo de subscriptor. */
            int subsType = prof.toSubscriberInfoVO().getSubscriberType();

            // anonymous subscribers may not change their e-mail
            boolean isAnonymous = (subsType == SUBSCRIBER_TYPE_ACCOUNT_ANONYMOUS)
                                    || (subsType == SUBSCRIBER_TYPE_APP_SPECIFIC_ANONYMOUS)
                                    || (subsType == SUBSCRIBER_TYPE_SYSTEM_WIDE_ANONYMOUS);

            if (isAnonymous && (email != null) && (email.length() != 0) && (!email.equals(prof.email))) {
                throw processException(376);
            }

            String anonymousId = profVO.getAnonymousId();
            // Example: with an empty anonymousId in the VO, an empty e-mail fails with 308 and one
            // that Validator rejects fails with 307; with a non-empty anonymousId both checks are
            // skipped.
            isAnonymous = (anonymousId != null) && (anonymousId.length() != 0);

            if (email != null) {
                email = email.toLowerCase(Locale.getDefault());
            }

            // check parameters (email could be empty for anonyymous)
            if ((!isAnonymous) && ((email == null) || (email.length() == 0))) {
                throw processException(308);
            }

            if (((!isAnonymous) && (!Validator.isValidMail(email)))) {
                throw processException(307);
            }

            if (!DeviceConnection.networkReachable()) {
                throw processException(318);
            } else {

                // The lower-cased e-mail is written back into the caller's VO before it is
                // applied, so the sent and stored profile carry that form.
                profVO.setEmail(email);
                prof.fromVO(profVO);

                prof.updatedAt = new Date();

                CommunicationHubSync commHubSync = CommunicationHubSync.getInstance();
                commHubSync.getLCSubscriberService().updateProfile(prof.toLCVO());

                ProfileDAO profileDAO = new ProfileDAOImp();
                profileDAO.save(prof);

                activeProfile = prof;
            }
        } catch (LeapException e) {
            Logger.log(1, this, e.toString());
            throw processException(e);
        } catch (Exception e) {
            LeapException leapException = processException(0);
            leapException.setException(e);
            Logger.log(1, this, leapException.toString());
            throw processException(leapException);
        } finally {
            if (flagTaken) {
                synchronized (ProfileServiceImpl.class) {
                    updateProfileFlag = false;
                }
            }
        }
    }

    /**
     * Runs the VO-based update on a new thread and reports success or a LeapError to the delegate.
     */
    @Override
    public void updateProfile(final ProfileVO profileVO, final ProfileServiceDelegate profileServiceDelegate) {

        new Thread("updateProfile") {
            public void run() {
                try {
                    updateProfile(profileVO);
                    try {
                        profileServiceDelegate.updateProfileSuccessful();
                    } catch (Exception e) {
                        Logger.log(1, this, e.toString());
                    }
                } catch (LeapException e) {
                    LeapError leapError = new LeapError(e);
                    try {
                        profileServiceDelegate.updateProfileFailed(leapError);
                    } catch (Exception ex) {
                        Logger.log(1, this, ex.toString());
                    }
                }
            }
        }.start();
    }

    /**
     * Subscriber types: 0–2 are named and 3–5 anonymous, each group ordered system-wide, account,
     * app-specific. createProfile and existProfile use them to decide which of accountCode and
     * applicationCode belong to a profile or its e-mail key.
     */
    public static final int SUBSCRIBER_TYPE_SYSTEM_WIDE_NAMED = 0;
    public static final int SUBSCRIBER_TYPE_ACCOUNT_NAMED = 1;
    public static final int SUBSCRIBER_TYPE_APP_SPECIFIC_NAMED = 2;
    public static final int SUBSCRIBER_TYPE_SYSTEM_WIDE_ANONYMOUS = 3;
    public static final int SUBSCRIBER_TYPE_ACCOUNT_ANONYMOUS = 4;
    public static final int SUBSCRIBER_TYPE_APP_SPECIFIC_ANONYMOUS = 5;
}
