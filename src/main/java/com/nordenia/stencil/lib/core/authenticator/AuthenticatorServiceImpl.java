/*
 * Handles account sign-up, login, password and profile bookkeeping, and subscription-expiry checks
 * for the app, on top of the library's account, profile and messaging services. The constructor
 * reads fixed account and application codes from string resources and registers the object with
 * the director; prepare() must run before validatePurchaseExpiration, because it supplies the
 * download service that method pauses and resumes. Login paths fetch the user's clearances into a
 * shared field, mirror them into the local settings table as "realm|ring;" text, and then tell the
 * director who logged in. The expiry methods share two SharedPreferences dates:
 * validatePurchaseExpiration writes the expiration date, and the grace checks compare it with a
 * stored delinquency date.
 */
package com.nordenia.stencil.lib.core.authenticator;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.api.ProfileService;
import com.nordenia.leaplibrary.api.vo.ClearanceLevelVO;
import com.nordenia.leaplibrary.api.vo.ClearanceLevelVOList;
import com.nordenia.leaplibrary.api.vo.ExtensionVO;
import com.nordenia.leaplibrary.api.vo.ProfileVO;
import com.nordenia.leaplibrary.api.vo.SettingVO;
import com.nordenia.leaplibrary.api.vo.SubscriberInfoVO;
import com.nordenia.leaplibrary.api.vo.SubscriberInfoVOList;
import com.nordenia.leaplibrary.commons.error.LeapError;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.commons.utils.GUID;
import com.nordenia.leaplibrary.impl.AccountAnonymousServiceImpl;
import com.nordenia.leaplibrary.impl.AccountHandlingServiceImpl;
import com.nordenia.leaplibrary.impl.AccountNamedServiceImpl;
import com.nordenia.leaplibrary.impl.ProfileServiceImpl;
import com.nordenia.leaplibrary.impl.entities.Extension;
import com.nordenia.leaplibrary.impl.entities.Setting;
import com.nordenia.leaplibrary.litecontent.api.LiteContentMModuleManager;
import com.nordenia.leaplibrary.litecontent.api.LiteContentMService;
import com.nordenia.leaplibrary.messaging.api.MessagingModuleManager;
import com.nordenia.leaplibrary.messaging.api.delegates.UserMessageServiceDelegate;
import com.nordenia.leaplibrary.messaging.api.vo.MessageForUserVOList;
import com.nordenia.leaplibrary.messaging.api.vo.SubscriberMessageVO;
import com.nordenia.leaplibrary.messaging.impl.MessagingServiceImpl;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.authenticator.callback.ReadMessagesToUserCallback;
import com.nordenia.stencil.lib.core.database.SettingsDAO;
import com.nordenia.stencil.lib.core.database.SettingsDAOImp;
import com.nordenia.stencil.lib.core.director.DirectorService;
import com.nordenia.stencil.lib.core.director.TTAHelper;
import com.nordenia.stencil.lib.core.provider.DatabaseOpenHelper;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementation of AuthenticatorService
 *
 */
@SuppressWarnings("unused")
class AuthenticatorServiceImpl extends com.nordenia.stencil.lib.core.director.Module implements AuthenticatorService {
	
	@Inject
	private Context context;
	@Inject
	private DatabaseOpenHelper dataBaseOpenHelper;
	/**
	 * Kept so the delinquency methods can reach SharedPreferences and the grace-period string
	 * resource.
	 */
	private Application application;

	private static final String TYPESTRING = "String";
	private static final String EXTENSIONKEY_AUTOPIN = "autoPIN";
	private static final String EXTENSIONKEY_APPVERSION = "AppVersion";
	private static final String SETTINGKEY_EMAIL = "email";
	private static final String EXTENSION_EXPIRATION_DATE= "purchaseExpirationDate";
	private static final String VALUEFALSE = "false";
	private static final String VALUETRUE = "true";
	private static final int PRIORITY = 1;
	
	/**
	 * The config fields are read once in the constructor from string resources and never change;
	 * every server call and every profile entry here is scoped by them.
	 */
	private final String configAccountCode;
	private final String configActivationCode;
	private final String configApplicationCode;
	private final String configApplicationVersion;
	private final String configRequestAccessUrl;
	private final String configSetClearancesMessageType;


	
	private final DirectorService director;
	/**
	 * Filled only by login and anonymousLoginAndNotify, and read by getMemberType, getAccessLevel
	 * and getClearances, so it holds whatever the most recent of those two calls fetched.
	 */
	private ClearanceLevelVOList clearances;
	
	/**
	 * Assigned in prepare(); until then validatePurchaseExpiration has no service to pause or
	 * resume downloads on.
	 */
	private LiteContentMService service;
	

	@Inject
	LiteContentMModuleManager liteContentManagmentManager;
	@Inject
	TTAHelper ttaService;
	@Inject
	private MobileLibraryManager mobileLibraryManager; 
	@Inject
	private MessagingModuleManager messagingModuleManager;
	
	/**
	 * Only stored and returned here; nothing in this class acts on it.
	 */
	private boolean disableDownload;

    /**
     * Create new Service to authenticate and login in the server
     * @param director DirectService instance
     * @param application Application Object
     */
    @Inject
    public AuthenticatorServiceImpl(DirectorService director, Application application) {
        // Registers with the director before the config fields are set, so the director holds this
        // module from construction on.
        super(PRIORITY);
        director.addModule(this); // register to be modules
        this.director = director;
        this.application = application;
        this.configAccountCode = application.getString(R.string.ACCOUNT_CODE);
        this.configActivationCode = application.getString(R.string.ACTIVATION_CODE);
        this.configApplicationCode = application.getString(R.string.APPLICATION_CODE);
        this.configApplicationVersion = application.getString(R.string.APPLICATION_VERSION);
        this.configRequestAccessUrl = application.getString(R.string.APPREQUEST_ACCESSURL);
        this.configSetClearancesMessageType = application.getString(R.string.SETCLEARANCES_MESSAGETYPE);
        this.disableDownload = false;
    }
	
	/**
	 * Prepare authentication service, set services
	 */
	@Override
	public void prepare() {
		
		// The messaging module is registered with the library manager here so that later calls to
		// messagingModuleManager (setupClearances, getMessagesToUser) have a live service.
		mobileLibraryManager.registerModule(messagingModuleManager);
		service = liteContentManagmentManager.getLiteContentMService();
	}
	
	/**
	 * Method to get locals emails
	 */
	@Override
	public List<String> localUsers() throws LeapException {
		// Returns one entry per locally stored profile that has an email, in the order the profile
		// service lists them; profiles with a null email are skipped.
		List<String> userList = new ArrayList<String>();
		
		ProfileService profileService = mobileLibraryManager.getProfileService();
		SubscriberInfoVOList subscriberInfoVOList = profileService.localProfileEmailList();
		for (SubscriberInfoVO subscriberInfoVO : subscriberInfoVOList) {
			String email = subscriberInfoVO.getEmail();
			if (email != null) {
				if(context.getString(R.string.LOGIN_FIELD).equals("firstPartOfEmail"))
					email = email.substring(0, email.indexOf("@"));
				userList.add(email);
			}

		}
		return userList;
	}
	
	/**
	 * Method to get local profile
	 */
	@Override
	public String localProfile() throws LeapException{
		String res = null;
		ProfileService profileService = mobileLibraryManager.getProfileService();
		// Returns whatever identifier the profile service holds for the current subscriber; null
		// is passed through unchanged.
		res = profileService.getCurrentSubscriber();
		return res;	
	}
	
	/**
	 * Method to check if user is logged
	 */
	@Override
	public boolean isLogged() throws LeapException{
		boolean res = false;
		ProfileService profileService = mobileLibraryManager.getProfileService();
		res = profileService.isLogged();
		return res;			
	}
	
	/**
	 * Method to check if username is in use
	 */
	@Override
	public boolean usernameInUse(String username) throws LeapException {
		boolean res = false;
		try {
			// The cast requires the manager to return the concrete named-account implementation;
			// any other type throws ClassCastException.
			AccountNamedServiceImpl accountNamedService = (AccountNamedServiceImpl) mobileLibraryManager.getAccountNamedService();
			res = accountNamedService.isEmailInUse(username, this.configAccountCode);
		} catch (LeapException le){
			// Only errors whose domain is "LeapCentral" are reported through ttaService; every
			// LeapException is rethrown whatever its domain. The same log-and-rethrow pattern
			// recurs in signup, changePasswordAndEmail, recoverPassword and
			// validateActivationCode.
			if(le.getDomain().equals("LeapCentral"))
				ttaService.sendLog("Error", le.getDescription(), "", "", "", "");
			throw le;
		}
		return res;
	}

	/**
	 * Method to create a sign up user
	 */
	@Override
	public void signup(String firstname, String lastname, String pin,
			String email, String activationCode, String memberId) throws LeapException {

		try {
			AccountNamedServiceImpl accountNamedService = (AccountNamedServiceImpl) mobileLibraryManager.getAccountNamedService();
			accountNamedService.signup(email, firstname, lastname, pin, "", "", this.configAccountCode, activationCode, memberId);
		} catch (LeapException le){
			if(le.getDomain().equals("LeapCentral"))
				ttaService.sendLog("Error", le.getDescription(), "", "", "", "");
			throw le;			
		}
		// The profile setting and extension writes below need a current profile, so the account is
		// logged in first; login also runs the version and clearance bookkeeping and notifies the
		// director.
		login(email, pin);
		// Once we have logged in, we can write an extension with an email reminder setting
		SettingVO setting = createSetting(SETTINGKEY_EMAIL, TYPESTRING, email);
		ProfileVO profileVO = mobileLibraryManager.getProfileService().getCurrentProfile();
		profileVO.writeSetting((Setting) setting);
		ProfileServiceImpl profileService = (ProfileServiceImpl) mobileLibraryManager.getProfileService();
		// autoPIN is created as "false" only when missing, so a value already on the profile is
		// kept; a "false" value makes later login calls report that no password change is needed.
		ExtensionVO ext = getExtension(profileVO, EXTENSIONKEY_AUTOPIN);
		if (ext == null){
			ext = createExtension(EXTENSIONKEY_AUTOPIN, TYPESTRING, VALUEFALSE);
			profileVO.writeExtension((Extension) ext);
		}
		// Nothing is saved until this call, so the email setting and autoPIN extension are stored
		// together in one profile update before the director is told about the login.
		profileService.updateProfile(profileVO);
		director.notifyLogin(profileVO.getSubscriberId());
	}

	@Override
	public String anonymousSignup(String pin, String activationCode)
			throws LeapException {
		// Uses a freshly built anonymous account service rather than one from the manager, logs in
		// right after signing up with rememberPin false, and returns the new subscriber id. No
		// clearances are fetched and the director is not notified here.
		AccountAnonymousServiceImpl aas = new AccountAnonymousServiceImpl();
		String subscriber = aas.signup(pin, this.configAccountCode, activationCode);
		aas.login(subscriber, this.configAccountCode, pin, false);
		
		return subscriber;
	}

	@Override
	public void anonymousLogin(String username, String password, boolean rememberPin)
			throws LeapException {
		AccountAnonymousServiceImpl aas = new AccountAnonymousServiceImpl();
		// Bare login: unlike anonymousLoginAndNotify, it leaves clearances, the settings table and
		// the director untouched.
		aas.login(username, this.configAccountCode, password, rememberPin);
	}

	@Override
	public void anonymousLoginAndNotify(String username, String password, boolean rememberPin)
			throws LeapException {
		AccountAnonymousServiceImpl aas = new AccountAnonymousServiceImpl();
		aas.login(username, this.configAccountCode, password, rememberPin);
		
		// The field is reset before the fetch, so if getClearances fails the list stays empty
		// rather than keeping the previous user's clearances.
		clearances= new ClearanceLevelVOList();
		try {
	    	        AccountHandlingServiceImpl accountHandlingService = (AccountHandlingServiceImpl) mobileLibraryManager.getAccountHandlingService();   
                        clearances = accountHandlingService.getClearances(this.configAccountCode);
                } catch (Exception e1) {
            	e1.printStackTrace();
                }

		// Save clearences in database
		SQLiteDatabase db  = dataBaseOpenHelper.getWritableDatabase();
		
		SettingsDAO settings = new SettingsDAOImp(db);
		
		// Read before the new string is built so the method can choose between insert and update.
		String value = settings.getValue("clearances");
		
		String clearancesstr = "";
		// Each clearance adds "realm|ring;", so realms Public and Pro with rings 0 and 1 give
		// "Public|0;Pro|1;".
		for (ClearanceLevelVO cvo : clearances)	
			clearancesstr += cvo.getRealm() + "|" + cvo.getRing() + ";";
		
		// With a row already stored, it is overwritten only when the fetch returned something, so
		// a failed fetch keeps the old value; with no stored value a row is inserted even if the
		// string is empty.
		if (value.length() > 0){
			if (clearancesstr.length() > 0)
				settings.update("clearances", clearancesstr);
		} else {
			settings.insert("clearances", clearancesstr);
		}
		
		ProfileVO profileVO = mobileLibraryManager.getProfileService().getCurrentProfile();
		// The subscriber id comes from the profile service's current profile, which the anonymous
		// login above has just set.
		director.notifyLogin(profileVO.getSubscriberId());
		
	}

	/**
	 * Method to check if current user has clearances
	 */
	@Override
	public boolean hasClearances() {
		
		boolean res = false;
		// Works on a local list and a newly built account service, so the clearances field is left
		// unchanged; a LeapException is printed and leaves the list empty, making the result
		// false.
		ClearanceLevelVOList clearances = new ClearanceLevelVOList();
		
		try {
			AccountHandlingServiceImpl accountHandlingService = new AccountHandlingServiceImpl();
			clearances = accountHandlingService.getClearances(this.configAccountCode);
		} catch (LeapException e) {		
			e.printStackTrace();
		}
		
		if (clearances.size() > 0)
			res = true;
		
		return res;
	}
	
	/**
	 * Method to setup clearances 
	 */
	@Override
	public void setupClearances(String subscriber, String fullName) throws LeapException, JSONException {
		// currentTimeMillis is positive, so the remainder by 2^32 keeps its low 32 bits as a
		// non-negative seed for the message GUID.
		long time = System.currentTimeMillis() % 4294967296L;	
		String messageId = (new GUID(time)).toString();

		// The JSON message asks for one clearance assignment, realm "Public" at ring "0", for the
		// anonymous subscriber.
		JSONObject clearance = new JSONObject();
		clearance.put("Action", "Assign");
		clearance.put("Realm", "Public");
		clearance.put("Ring", "0");
		 
		JSONArray clearancearray = new JSONArray(); 
		clearancearray.put(clearance); 
		
		JSONObject mail = new JSONObject();
		mail.put("Clearances", clearancearray);
		mail.put("RegionMissing", "false");
		// The anonymous subscriber is addressed as "anonymous" + id + "#" + account code; for id
		// "42" the prefix is "anonymous42#".
		mail.put("SubscriberEmail", "anonymous" + subscriber + "#" + this.configAccountCode);
		mail.put("SubscriberName", fullName);
		
		SubscriberMessageVO vo = new SubscriberMessageVO();
		vo.setId(messageId);
		vo.setMessageType(this.configSetClearancesMessageType);
		// TTL 0 and the posted-at time are set on the message object, and the JSON body is stored
		// as its content with encoding "json".
		vo.setTtl(0);
		vo.setMessageEncoding("json");
		vo.setContent(mail.toString());
		vo.setPostedAt(new Date());		
		
		MessagingServiceImpl messagingService = (MessagingServiceImpl)messagingModuleManager.getMessagingService();
		messagingService.sendMessage(vo);		
	}
	
	/**
	 * Method to setup clearances with email 
	 */
	@Override
	public void setupClearances(String subscriber, String fullName, String realm, String ring) throws LeapException, JSONException {
	
		// Same message as the two-argument overload, except that realm and ring come from the
		// caller and the subscriber string is sent as given, with no "anonymous" prefix or
		// account-code suffix.
		long time = System.currentTimeMillis() % 4294967296L;	
		String messageId = (new GUID(time)).toString();

		JSONObject clearance = new JSONObject();
		clearance.put("Action", "Assign");
		clearance.put("Realm", realm);
		clearance.put("Ring", ring);
		 
		JSONArray clearancearray = new JSONArray(); 
		clearancearray.put(clearance); 
		
		JSONObject mail = new JSONObject();
		mail.put("Clearances", clearancearray);
		mail.put("RegionMissing", "false");
		mail.put("SubscriberEmail", subscriber);
		mail.put("SubscriberName", fullName);
		
		SubscriberMessageVO vo = new SubscriberMessageVO();
		vo.setId(messageId);
		vo.setMessageType(this.configSetClearancesMessageType);
		vo.setTtl(0);
		vo.setMessageEncoding("json");
		vo.setContent(mail.toString());
		vo.setPostedAt(new Date());		

		MessagingServiceImpl messagingService = (MessagingServiceImpl)messagingModuleManager.getMessagingService();
		messagingService.sendMessage(vo);		
	}

	/**
	 * Method to get member type - customer or promoter
	 */
	@Override
	public String getMemberType() {
		String res = null;
		
		// Scans clearances in list order and returns the first of "Promoter" or "Customer" it
		// meets, so a list with Customer before Promoter yields "Customer"; null if neither is
		// present. It depends on clearances having been filled by a login.
		for (ClearanceLevelVO item:clearances){
			if (item.getRealm().equals("Promoter")){
				res = "Promoter";
				break;
			}
			if (item.getRealm().equals("Customer")){
				res = "Customer";
				break;
			}			
		}	
		return res;
	}

	/**
	 * Method to get user access level - standard or pro
	 */
	@Override
	public String getAccessLevel() {
		String res = null;
		
		// Same first-match scan as getMemberType, over the realms "Std" and "Pro"; null when
		// neither appears.
		for (ClearanceLevelVO item:clearances){
			if (item.getRealm().equals("Std")){
				res = "Std";
				break;
			}
			if (item.getRealm().equals("Pro")){
				res = "Pro";
				break;
			}			
		}	
		return res;
	}
	
	/**
	 * Method to create user setting
	 */
	@Override
	public SettingVO createSetting(String key, String type, String value)
			throws LeapException {
		
		ProfileVO profileVO = mobileLibraryManager.getProfileService().getCurrentProfile();
		// Only builds a setting value object tagged with this application's code; nothing is
		// stored until writeSetting or a profile update saves it.
		SettingVO result = profileVO.createSettingVO();
		result.setApplication(this.configApplicationCode);
		result.setKey(key);
		result.setType(type);
		result.setValue(value);
		return result;
	}
	
	/**
	 * Method to write a setting in a profile
	 */
	@Override
	public void writeSetting(SettingVO setting) throws LeapException {
		
		ProfileVO profileVO = mobileLibraryManager.getProfileService().getCurrentProfile();
		// Writes into the current profile object and then saves the whole profile through
		// updateProfile.
		profileVO.writeSetting((Setting) setting);
		ProfileServiceImpl profileService = (ProfileServiceImpl) mobileLibraryManager.getProfileService();
		profileService.updateProfile(profileVO);
		
	}
	
	/**
	 * Method to get setting by key
	 */
	@Override
	public SettingVO getSetting(String key) throws LeapException{
		
		ProfileVO profileVO = mobileLibraryManager.getProfileService().getCurrentProfile();
		List<Setting> settings = profileVO.getSettings();
		// Matches on both application code and key, so a setting with the same key written by
		// another application is ignored; the first match is returned, or null if none.
		for (Setting value : settings){	
			if (value.getApplication().equals(this.configApplicationCode) && value.getKey().equals(key))
				return value;
		}
		return null;
	}
	
	/**
	 * Method to create an extension 
	 */
	@Override
	public ExtensionVO createExtension(String key, String type, String value) throws LeapException{
		
		ProfileVO profileVO = mobileLibraryManager.getProfileService().getCurrentProfile();
		// Builds an extension tagged with this account and application; like createSetting it is
		// not saved until the profile is updated.
		ExtensionVO result = profileVO.createExtensionVO();
		result.setAccountCode(this.configAccountCode);
		result.setApplication(this.configApplicationCode);
		result.setKey(key);
		result.setType(type);
		result.setValue(value);
		return result;
	}
		
	/**
	 * Method to get an Extension by key
	 */
	private ExtensionVO getExtension(ProfileVO profile, String key){
		
		List<Extension> extensions = profile.getExtensions();
		for (Extension value : extensions){	
			// All three fields must match (account code, application code and key); the first
			// match in profile order is returned, or null if none.
			if (value.getAccountCode().equals(this.configAccountCode) && value.getApplication().equals(this.configApplicationCode) && value.getKey().equals(key))
				return value;
		}
		return null;		
	}
	
	/**
	 * didn't has autologin
	 * @param username 
	 * @param password
	 * @throws LeapException 
	 */
	@Override
	public void signupLogin(final String username, final String password) throws LeapException {
		//account was created in this section and need a login after it
		AccountNamedServiceImpl accountNamedService = (AccountNamedServiceImpl) mobileLibraryManager.getAccountNamedService();
		// Plain named login with rememberPin false; unlike login it skips the version, clearance
		// and extension bookkeeping and does not notify the director.
		accountNamedService.login(username, this.configAccountCode, password, false);

	}
	
	/**
	 * Method to login with a specific user
	 */
	@Override
	public boolean login(final String username, final String password) throws LeapException {
                AccountNamedServiceImpl accountNamedService = (AccountNamedServiceImpl) mobileLibraryManager.getAccountNamedService();
                // The server login comes first; if it throws, nothing below runs and the exception
                // reaches the caller.
                accountNamedService.login(username, this.configAccountCode, password, false);

                try {
                    SQLiteDatabase db = dataBaseOpenHelper.getWritableDatabase();

                    SettingsDAO settings = new SettingsDAOImp(db);
                    // An empty string from the DAO means no version has been recorded yet.
                    String value = settings.getValue("currentversion");

                    PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                    int versionNumber = pinfo.versionCode;

                    if (value.equals("")){
                        settings.insert("currentversion", String.valueOf(versionNumber));
                    }else if (Integer.parseInt(value) < versionNumber){
                        settings.update("currentversion", String.valueOf(versionNumber));
                        ttaService.sendLog("ChangeVersion", "", "", "", value, String.valueOf(versionNumber));
                    }

                    // Reset before fetching so a failed fetch leaves an empty list rather than an
                    // earlier user's clearances; failures here are printed and not rethrown.
                    clearances= new ClearanceLevelVOList();

                    try {
                        AccountHandlingServiceImpl accountHandlingService = (AccountHandlingServiceImpl) mobileLibraryManager.getAccountHandlingService();   
                        clearances = accountHandlingService.getClearances(this.configAccountCode);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    String clearanceslist[] = settings.getValues("clearances");
                    String clearancesstr = "";
                    for (ClearanceLevelVO cvo : clearances)	
                        clearancesstr += cvo.getRealm() + "|" + cvo.getRing() + ";";

                    // A row is inserted only when both returned entries are empty and the new
                    // string is not; otherwise, when the first entry is present, the row is
                    // updated if there is new text. length() >= 0 always holds, so only the first
                    // entry decides the second branch.
                    if (clearanceslist[0].length() == 0 && clearanceslist[1].length() == 0) {
                        if (clearancesstr.length() > 0)
                            settings.insert("clearances", clearancesstr);
                    } else if (clearanceslist[0].length() > 0 && clearanceslist[1].length() >= 0) {  
                        if (clearancesstr.length() > 0)
                            settings.update("clearances", clearancesstr);

                    }

                } catch (PackageManager.NameNotFoundException e) {
                    // This catch wraps the whole settings block, so a missing package entry skips
                    // the version and clearance persistence while the login itself stands.
                    e.printStackTrace();
                }

                ProfileVO profileVO = mobileLibraryManager.getProfileService().getCurrentProfile();
                ProfileServiceImpl profileService = null;

                boolean updateProfile = false;
                // The AppVersion extension is created when missing or corrected when its value
                // differs from the configured version; the profile is saved only when one of those
                // changes happened.
                ExtensionVO ext = getExtension(profileVO, EXTENSIONKEY_APPVERSION);
		if (ext == null){
                    updateProfile = true;
                    ext = createExtension(EXTENSIONKEY_APPVERSION, TYPESTRING, this.configApplicationVersion);

                    try {
                            profileVO.writeExtension((Extension) ext);
                    } catch (LeapException e) {
                            e.printStackTrace();
                    }
		}else if (!ext.getValue().equals(this.configApplicationVersion)){
                    updateProfile = true;
                    ext.setValue(this.configApplicationVersion);
		}
		if (updateProfile){
                    try {
                        profileService = (ProfileServiceImpl) mobileLibraryManager.getProfileService();
                        // A failed profile save is swallowed, so login continues and still
                        // notifies the director.
                        profileService.updateProfile(profileVO);
                    } catch (LeapException e) {
                    }
		}
		boolean res = false;
		/*** A password change is needed unless the autoPIN extension is already false ***/
		ext = getExtension(profileVO,EXTENSIONKEY_AUTOPIN);
		// A missing autoPIN extension counts the same as one that is not "false", so a profile
		// without it always reports true.
		if (ext == null|| !ext.getValue().equals("false")) {
			res = true;
		}
		director.notifyLogin(profileVO.getSubscriberId());
		return res;
	}
	
	/**
	 * Method to change password
	 */
	@Override
	public void changePassword(String newpassword, String confirmpassword) throws LeapException {
		
		// Passing a null email changes only the password, with no email setting written.
		this.changePasswordAndEmail(newpassword, confirmpassword, null);
	}
	
	/**
	 * Method to change password and update mail.
	 */
	@Override
	public void changePasswordAndEmail(String newpassword, String confirmpassword, String email) throws LeapException {
		ProfileServiceImpl profileService = null;		
		try {
			profileService = (ProfileServiceImpl) mobileLibraryManager.getProfileService();
			// The server password change runs before any profile edits, so if it fails the autoPIN
			// flag and email stay unchanged.
			profileService.changePassword(newpassword, confirmpassword);
		} catch (LeapException le){
			if(le.getDomain().equals("LeapCentral"))		
				ttaService.sendLog("Error", le.getDescription(), "", "", "", "");
			throw le;		
		}
		
		ProfileVO profileVO = profileService.getCurrentProfile();
		// autoPIN is forced to "false" after a successful change, so the next login returns false
		// for the password-change check.
		ExtensionVO ext = getExtension(profileVO,EXTENSIONKEY_AUTOPIN);
		if (ext == null) {
			ext = createExtension(EXTENSIONKEY_AUTOPIN, TYPESTRING, VALUEFALSE);
			profileVO.writeExtension((Extension) ext);
		} else if (!ext.getValue().equals(VALUEFALSE)){
			ext.setValue(VALUEFALSE);
		}	
		
		// The new email is written as a setting only when given; the autoPIN and email edits are
		// then saved in one updateProfile call.
		if (email != null){
			SettingVO setting = createSetting(SETTINGKEY_EMAIL, TYPESTRING, email);		
			profileVO.writeSetting((Setting) setting);	
		}
		
		profileService.updateProfile(profileVO);	
	}

	/**
	 * Method to recover password
	 */
	@Override
	public void recoverPassword(String email) throws LeapException {
		try {
			AccountNamedServiceImpl accountNamedService = (AccountNamedServiceImpl) mobileLibraryManager.getAccountNamedService();
			// Asks the server to reset the password for this email under the configured account
			// code, passing an empty third argument.
			accountNamedService.resetPassword(email, this.configAccountCode, "");
		} catch (LeapException le){
			if(le.getDomain().equals("LeapCentral"))
				ttaService.sendLog("Error", le.getDescription(), "", "", "", "");
			throw le;			
		}
	}

	/**
	 * Method to read messages for user
	 */
	@Override
	public void getMessagesToUser(final ReadMessagesToUserCallback callback) {
		try {

			// The result arrives later through the delegate; each outcome is forwarded to the
			// callback when one was supplied, so a null callback simply drops the result.
			messagingModuleManager.getUserMessageService().getMessagesToUser(new UserMessageServiceDelegate() {
				
					@Override
					public void getMessagesToUserSuccessful(MessageForUserVOList messageForUserVOList) {
						if (callback != null)
							callback.readMessagesToUserSuccessful(messageForUserVOList);
						
					}
		
					@Override
					public void getMessagesToUserFailed(LeapError leapError) {
						if (callback != null)
							callback.readMessagesToUserFailed(leapError);					
					}
			
			});

		} catch (LeapException e) {
			// A LeapException raised while starting the request is reported through the same
			// failure callback, wrapped in a LeapError, instead of being thrown.
			if (callback != null)
				callback.readMessagesToUserFailed(new LeapError(e));
		}
	}
	
	/**
	 * Method to validate activation code
	 */
	@Override
	public boolean validateActivationCode(String activationCode) throws LeapException {
		
		try {
			AccountHandlingServiceImpl accountHandlingService = (AccountHandlingServiceImpl) mobileLibraryManager.getAccountHandlingService();
			// The check is scoped to the configured account code; LeapCentral failures are logged
			// and then rethrown.
			return accountHandlingService.validateActivationCode(activationCode, this.configAccountCode);
		} catch (LeapException le){
			if(le.getDomain().equals("LeapCentral"))		
				ttaService.sendLog("Error", le.getDescription(), "", "", "", "");
			throw le;
		}
	}

	@Override
	public void executePoissonPill(String subscriberId) {		
	}

	@Override
	public void notifyLogin(String subscriberId) {		
	}
	
	/**
	 * Method to get if need activation code
	 */
	@Override
	public boolean needValidateActivationCode(){
		// True when no activation code is configured in resources, meaning the user has to supply
		// one; a configured code makes this false.
		return (this.configActivationCode == null || this.configActivationCode.equals(""));
	}
	
	/**
	 * Method to get activation code
	 */
	@Override
	public String getActivationCode(){
		return this.configActivationCode;
	}
	
	/**
	 * Method to get request access url
	 */
	@Override
	public String getRequestAccessUrl() {
		return this.configRequestAccessUrl;
	}
	
	/**
	 * Method to get user clearances
	 */
	@Override
	public ClearanceLevelVOList getClearances(){
		return this.clearances;
	}
	
	@Override
	public boolean validatePurchaseExpiration(){
		// This format, MM/dd/yyyy HH:mm:ss, is the one every delinquency date in SharedPreferences
		// is written and parsed with.
		SimpleDateFormat formatDate = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.getDefault());
		try {
			ProfileVO profileVO = mobileLibraryManager.getProfileService().getCurrentProfile();
			for (int i = 0; i<profileVO.getExtensions().size(); i++){
				Extension ext = (Extension)profileVO.getExtensions().get(i);
				// Every extension matching this account, application and the purchase expiration
				// key is checked in turn, and the first that triggers a pause ends the method.
				if (ext.getAccountCode().equals(configAccountCode) && ext.getApplication().equals(this.configApplicationCode) && ext.getKey().equals(EXTENSION_EXPIRATION_DATE)){
					
					DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					try {
						// The extension holds yyyy-MM-dd HH:mm:ss text; it is reformatted and
						// stored as the delinquency start date that the grace checks read.
						Date d1 = df.parse(ext.getValue());
						String dateInitiString = formatDate.format(d1);
						
						Date today = new Date();
						application.getSharedPreferences("dateDelincuencyInit", Context.MODE_PRIVATE).edit().putString("TO_DELINCUENCY_INIT", dateInitiString).commit();
						
						// Once the expiration moment has passed, downloads are paused and true is
						// returned without looking at the stored delinquency date.
						if (today.getTime()>d1.getTime()){
							service.pauseDownloads();
							return true;
						}else{			
							String dateString = application.getSharedPreferences("dateDelincuency", Context.MODE_PRIVATE).getString("TO_DELINCUENCY", null);	
							if(dateString != null){
								Date dateDelincuency = formatDate.parse(dateString);
								// A delinquency date that is now or in the past is removed from
								// preferences, though the value already parsed is still used for
								// the comparison below.
								if (today.getTime() >= dateDelincuency.getTime()){
									application.getSharedPreferences("dateDelincuency", Context.MODE_PRIVATE).edit().putString("TO_DELINCUENCY", null).commit();
								}
								// When expiration falls on or before the stored delinquency date,
								// downloads stay paused; otherwise downloads resume and the stored
								// delinquency date is cleared.
								if (d1.getTime()<= dateDelincuency.getTime()){
									service.pauseDownloads();
									return true;
								}	
								service.resumeDownloads();
								application.getSharedPreferences("dateDelincuency", Context.MODE_PRIVATE).edit().putString("TO_DELINCUENCY", null).commit();
							}
						}											
					} catch (ParseException e) {
						e.printStackTrace();
					}
								
				}
			}
		} catch (LeapException e) {
			e.printStackTrace();
		}
		
		// Reached when no matching extension exists, when none triggered a pause, or after a parse
		// or profile failure.
		return false;
	}
	
	
	@Override
	public boolean isDelincuencyGraceExceeded(){
		SimpleDateFormat formatDate = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.getDefault());
		Date d1 = new Date();
		Date today = null;
		boolean res = false;
		
		String dateInitiString = application.getSharedPreferences("dateDelincuencyInit", Context.MODE_PRIVATE).getString("TO_DELINCUENCY_INIT", null);
		String dateTodayString = formatDate.format(d1);
		String dateString = application.getSharedPreferences("dateDelincuency", Context.MODE_PRIVATE).getString("TO_DELINCUENCY", null);	
		
		// With no stored date, or a stored date that is not in the future, the stored delinquency
		// date becomes now, so normally it tracks the latest call.
		if(dateString == null){
			application.getSharedPreferences("dateDelincuency", Context.MODE_PRIVATE).edit().putString("TO_DELINCUENCY", dateTodayString).commit();
			dateString = dateTodayString;
		}else{
			Date dateDelincuency = null;
			try {
				dateDelincuency = formatDate.parse(dateString);
				if (d1.getTime() >= dateDelincuency.getTime()){
					application.getSharedPreferences("dateDelincuency", Context.MODE_PRIVATE).edit().putString("TO_DELINCUENCY", dateTodayString).commit();
					dateString = dateTodayString;
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}	
		}
		if (dateInitiString != null && dateString!=null){
			try {			
				 
				Date dateInit = formatDate.parse(dateInitiString);	
				today = formatDate.parse(dateString);
				
				DateTime dt1 = new DateTime(dateInit);
				DateTime dt2 = new DateTime(today);
				
				// Counts calendar days from the delinquency start to the stored date; for a start
				// of 03/01 and a stored date of 03/10 that is 9, which exceeds a grace of 7 and
				// returns true.
				Days jodaDays = Days.daysBetween(dt1.withTimeAtStartOfDay(), dt2.withTimeAtStartOfDay());
				int days = jodaDays.getDays();
				
				// The grace length comes from a string resource; a non-numeric value makes
				// Integer.valueOf throw NumberFormatException, which is not caught here.
				int timerInitial = Integer.valueOf(application.getString(R.string.STENCIL_DAY_DELINCUENCY_GRACE));
				if (days > 0){
					if(days> timerInitial){
						res = true;
					}
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}			
		}
		return res;
	}
	
	@Override
	public boolean isBeforeDelincuencyGrace(){
		SimpleDateFormat formatDate = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.getDefault());
		Date d1 = new Date();
		Date today = null;
		boolean res = false;
		
		String dateInitiString = application.getSharedPreferences("dateDelincuencyInit", Context.MODE_PRIVATE).getString("TO_DELINCUENCY_INIT", null);
		String dateTodayString = formatDate.format(d1);
		String dateString = application.getSharedPreferences("dateDelincuency", Context.MODE_PRIVATE).getString("TO_DELINCUENCY", null);	
		
		// Unlike isDelincuencyGraceExceeded, an existing stored date is never replaced here, even
		// if it is in the past.
		if(dateString == null){
			application.getSharedPreferences("dateDelincuency", Context.MODE_PRIVATE).edit().putString("TO_DELINCUENCY", dateTodayString).commit();
			dateString = dateTodayString;
		}
		if (dateInitiString != null && dateString!=null){
			try {			
				 
				Date dateInit = formatDate.parse(dateInitiString);	
				today = formatDate.parse(dateString);
				
				DateTime dt1 = new DateTime(dateInit);
				DateTime dt2 = new DateTime(today);
				
				// Days run from the stored date to the delinquency start, the reverse of the other
				// checks; a stored date of 03/01 and a start of 03/05 give 4, true for any grace
				// of 4 or more, while a start already past gives a negative count and false.
				Days jodaDays = Days.daysBetween(dt2.withTimeAtStartOfDay(), dt1.withTimeAtStartOfDay());
				int days = jodaDays.getDays();
				
				int timerInitial = Integer.valueOf(application.getString(R.string.STENCIL_DAY_DELINCUENCY_GRACE));
				if (days >= 0){
					if(days<= timerInitial){
						res = true;
					}
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}			
		}
		return res;
	}

	
	@Override
	public boolean isDelincuencyGrace(){
		SimpleDateFormat formatDate = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.getDefault());
		boolean res = false;
		
		// Read-only: nothing is written to preferences, so with either date missing the result is
		// false.
		String dateInitiString = application.getSharedPreferences("dateDelincuencyInit", Context.MODE_PRIVATE).getString("TO_DELINCUENCY_INIT", null);
		String dateString = application.getSharedPreferences("dateDelincuency", Context.MODE_PRIVATE).getString("TO_DELINCUENCY", null);	

		if (dateInitiString != null && dateString!=null){
			try {			
				 
				Date dateInit = formatDate.parse(dateInitiString);	
				Date today = formatDate.parse(dateString);
				
				DateTime dt1 = new DateTime(dateInit);
				DateTime dt2 = new DateTime(today);
				
				Days jodaDays = Days.daysBetween(dt1.withTimeAtStartOfDay(), dt2.withTimeAtStartOfDay());
				int days = jodaDays.getDays();
				
				int timerInitial = Integer.valueOf(application.getString(R.string.STENCIL_DAY_DELINCUENCY_GRACE));
				// True only for 1 to grace days after the start; on the start day itself, 0 days,
				// the result is false.
				if (days > 0){
					if(days<= timerInitial){
						res = true;
					}
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}			
		}
		return res;
	}
	
	
	@Override
	public boolean isDisableDownload() {
		return disableDownload;
	}

	@Override
	public void setDisableDownload(boolean disable) {
		// Only stores the flag for isDisableDownload; downloads are paused and resumed elsewhere
		// in this class through service.
		disableDownload = disable;
	}
	

}
