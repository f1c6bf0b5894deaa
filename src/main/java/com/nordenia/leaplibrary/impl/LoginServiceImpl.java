package com.nordenia.leaplibrary.impl;

import android.content.Context;
import android.content.SharedPreferences;

import com.nordenia.leaplibrary.commons.device.DeviceConnection;
import com.nordenia.leaplibrary.commons.device.DeviceInformation;
import com.nordenia.leaplibrary.commons.error.LeapError;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.commons.utils.Fibonacci;
import com.nordenia.leaplibrary.commons.utils.Validator;
import com.nordenia.leaplibrary.impl.communications.CommunicationHubSync;
import com.nordenia.leaplibrary.impl.dao.ProfileDAO;
import com.nordenia.leaplibrary.impl.dao.ProfileDAOImp;
import com.nordenia.leaplibrary.impl.delegates.LoginServiceImplDelegate;
import com.nordenia.leaplibrary.impl.entities.Extension;
import com.nordenia.leaplibrary.impl.entities.HashedPassword;
import com.nordenia.leaplibrary.impl.entities.Profile;
import com.nordenia.leaplibrary.jsonrpc.api.TestConnection;
import com.nordenia.leaplibrary.log.Logger;

import java.util.Date;
import java.util.Locale;

/**
 * Object responsible for login, logout, password reset and password recovery.
 */
public class LoginServiceImpl extends ServiceBase {

	/**
	 * The subscriber is identified by user and password.
	 * The subscriber is valid for all accounts and applications
	 */
	public final static int SUBSCRIBER_TYPE_SYSTEM_WIDE_NAMED = 0;

	/**
	 * The subscriber is identified by user, account and password.
	 * The subscriber is valid for all applications in a specific account
	 */
	public final static int SUBSCRIBER_TYPE_ACCOUNT_NAMED = 1;

	/**
	 * The subscriber is identified by user, application and password
	 * The subscriber is valid for a specific application in all accounts
	 */
	public final static int SUBSCRIBER_TYPE_APP_SPECIFIC_NAMED = 2;

	/**
	 * An anonymous subscriber only requires a pin and is valid for
	 * all accounts and applications
	 */
	public final static int SUBSCRIBER_TYPE_SYSTEM_WIDE_ANONYMOUS = 3;

	/**
	 * An anonymous subscriber for a specific account only requires
	 * a pin and is valid for the specified account and for all applications
	 * in the account
	 */
	public final static int SUBSCRIBER_TYPE_ACCOUNT_ANONYMOUS = 4;

	/**
	 * An anonymous subscriber for a specific application only requires
	 * a pin and is valid for the specified application and for all accounts
	 * that include the specified aplliocation in its entitlement set
	 */
	public final static int SUBSCRIBER_TYPE_APP_SPECIFIC_ANONYMOUS = 5;

	/**
	 * All four busy flags are static, so they are shared by every LoginServiceImpl instance,
	 * including the ones each async method creates. A second concurrent call of the same kind is
	 * rejected with its own busy code.
	 */
	private static boolean isEmailInUseFlag;
	private static boolean resetPasswordFlag;
	private static boolean recoverPasswordFlag;
	private static volatile boolean loginFlag;
	
	/**
	 * Lockout state is static too and shared by all instances. lastFailedAttemp is set on every
	 * counted failure and is read only once the count reaches MAX_ATTEMPS.
	 */
	private static Date lastFailedAttemp;
	private static int loginAttempsNumber;
	
	/**
	 * Not final: setMaxAttemps changes the limit for every instance at once.
	 */
	private static int MAX_ATTEMPS = 5;
	
    public LoginServiceImpl() {
	  super(LocalizedStringBase.getInstance());
	  
    }

    /**
     * Test if the email is on use by other subscriber.
	 * If there is a LeapLibrary request active throws LeapException code 336.
	 * 
	 * If the login email is null or empty, it throws LeapException code 308.
	 * If the login email is not valid, it throws LeapException code 307.
	 * 
	 * If network is not reachable, throws LeapException code 318.
     * 
     * @param emailForLogin The email for subscriber.
     * @param accountCode Account code to login a subscriber
     * @param applicationCode Application code to login a subscriber
     * @param subscriberType Subscriber type @see subscriberType flags
     * 
     * @return The result of the email check on the server
     * @throws LeapException If there is an error executing the request
     */
	public boolean isEmailInUse(String  emailForLogin, String accountCode, String applicationCode, int subscriberType) throws LeapException{
		 
		boolean response;
		
		Logger.log(0, this, "isEmailInUse()");
			if(isEmailInUseFlag) {
				throw processException(336);
	    	}
	    	// The flag is set just before the try, so the finally clears it on every exit after this
	    	// point.
	    	isEmailInUseFlag = true;
		try{
			
			// If emailForLogin is null or empty trow LeapException.
			if( emailForLogin == null ){
				throw processException(308);
			}
			
			if(emailForLogin.length() == 0 ){
				throw processException(308);
			}	
			
			//throw exception if the email is invalid.
			if ( !Validator.isValidMail(emailForLogin) ) {
				throw processException(307);
			}	
			
			if(!DeviceConnection.networkReachable()) {
				throw processException(318);
			}
			String tempEmailForLogin =	emailForLogin.toLowerCase(Locale.getDefault());
			
			if(subscriberType == SUBSCRIBER_TYPE_ACCOUNT_NAMED || subscriberType == SUBSCRIBER_TYPE_ACCOUNT_ANONYMOUS){
				tempEmailForLogin += "#" + accountCode;
			}
			if(subscriberType == SUBSCRIBER_TYPE_APP_SPECIFIC_NAMED || subscriberType == SUBSCRIBER_TYPE_APP_SPECIFIC_ANONYMOUS){
				tempEmailForLogin += "#" + accountCode + "#" + applicationCode;
			}
	        
	        response = CommunicationHubSync.getInstance().getLCRegistrationnService().isEmailValid(tempEmailForLogin);
	        	        	        
		}catch(LeapException e){
			
			Logger.log(1, this, e.toString());
			
			throw processException(e);
			
		}catch(Exception e){
			LeapException localException = processException(0);
			localException.setException(e);
			Logger.log(1, this, localException.toString());
			
			throw processException(localException);
			
		}finally{
			isEmailInUseFlag = false;
		}
	            
		 return response;
	   }
	
	/**
     * Start a new process of reset password for a specific email and account.
	 * If there is a LeapLibrary request active throws LeapException code 345.
	 * 
	 * If the email is null or empty, throws LeapException code 308.
	 * If the email is invalid, throws LeapException code 307.
	 * If the secret answer is given and invalid, throws LeapException code 325.
	 * 
	 * If network is not reachable, throws LeapException code 318.
     * 
     * @param emailForLogin The email for subscriber.
     * @param accountCode Account code of the subscriber
     * @param applicationCode Application code of the subscriber
     * @param secretAnswer Answer to the secret question
     * @param subscriberType Subscriber type @see subscriberType flags
     * 
     * @throws LeapException If there is an error executing the request
     */
	public void resetPassword(String  emailForLogin, String accountCode, String applicationCode, String secretAnswer, int subscriberType) throws LeapException{
	
		Logger.log(0, this, "resetPassword()");
			if(resetPasswordFlag) {
				throw processException(345);
	    	}
			resetPasswordFlag = true;
		try{
			
			// If emailForLogin is null or empty trow LeapException.
			if( emailForLogin == null ){
				throw processException(308);
			}
			if(emailForLogin.length() == 0 ){
				throw processException(308);
			}
			
			//throw exception if the email is invalid.
			if ( !Validator.isValidMail(emailForLogin) ) {
				throw processException(307);
			}
			
			if(secretAnswer != null && secretAnswer.length() != 0){
				// throw exception if the secret answer is invalid
				if(!Validator.isValidAlphanumericWithSpaces(secretAnswer)){
					throw processException(325);
				}
			}

			if(!DeviceConnection.networkReachable()){
				throw processException(318);
			}
			
			// This is the same key composition as in isEmailInUse. The composed key replaces
			// emailForLogin below, so the server call and the local profile lookup both use it.
			String tmpEmailForLogin =	emailForLogin.toLowerCase(Locale.getDefault());
			
			if(subscriberType == SUBSCRIBER_TYPE_ACCOUNT_NAMED || subscriberType == SUBSCRIBER_TYPE_ACCOUNT_ANONYMOUS){
				tmpEmailForLogin += "#" + accountCode;
			}
			if(subscriberType == SUBSCRIBER_TYPE_APP_SPECIFIC_NAMED || subscriberType == SUBSCRIBER_TYPE_APP_SPECIFIC_ANONYMOUS){
				tmpEmailForLogin += "#" + accountCode + "#" + applicationCode;
			}
			emailForLogin = tmpEmailForLogin;
			
			CommunicationHubSync communicationHubSync =  CommunicationHubSync.getInstance();
									
			communicationHubSync.getLCRegistrationnService().resetPassword(emailForLogin, secretAnswer);
			
			// Delete profile associated with this email to force creation of a new profile
			ProfileDAO profileDAO = new ProfileDAOImp();
			// Reached only after the server call returned. If that call throws, the local profile
			// is kept.
			Profile profile = profileDAO.findByEmail(emailForLogin);
			if(profile != null){
				profileDAO.remove(profile.subscriberId);
			}

	        
		}catch(LeapException e){
			
			Logger.log(1, this, e.toString());
			// A code-0 error is rewrapped as code 37 in the "LeapCentral" domain, with the
			// original as its cause. The caller then gets the localized text for 37 rather than
			// the raw message.
			if(e.getCode() == 0) {
				LeapException newExc = new LeapException(37, "LeapCentral", e);
				throw processException(newExc);
			}else {
				throw processException(e);
			}
			
		}catch(Exception e){
			
			LeapException localException = processException(0);
			localException.setException(e);
			Logger.log(1, this, localException.toString());
	        
			throw processException(localException);
		}finally{
			
			resetPasswordFlag = false;
	        
		}
	
	}
	
	/**
     * Start a process of recover password for a specific email and account.
     * 
     * @param email subscriber
     * 
     * @throws LeapException
     */
	public void recoverPassword( String email, String accountCode, String applicationCode, int subscriberType) throws LeapException{
		
		Logger.log(0, this, "recoverPassword()");
			if(recoverPasswordFlag) {
				// The busy code for recovery is 348, distinct from reset (345) and email check
				// (336).
				throw processException(348);
	    	}
			recoverPasswordFlag = true;
		try{
			// If emailForLogin is null or empty trow LeapException.
			if( email == null ){
				throw processException(308);
			}
			if(email.length() == 0 ){
				throw processException(308);
			}
			//throw exception if the email is invalid.
			if ( !Validator.isValidMail(email) ) {
				throw processException(307);
			}
			if(!DeviceConnection.networkReachable()){
				throw processException(318);
			}
			
			String emailForLogin =	email.toLowerCase(Locale.getDefault());
			
			if(subscriberType == SUBSCRIBER_TYPE_ACCOUNT_NAMED || subscriberType == SUBSCRIBER_TYPE_ACCOUNT_ANONYMOUS){
				emailForLogin += "#" + accountCode;
			}
			if(subscriberType == SUBSCRIBER_TYPE_APP_SPECIFIC_NAMED || subscriberType == SUBSCRIBER_TYPE_APP_SPECIFIC_ANONYMOUS){
				emailForLogin += "#" + accountCode + "#" + applicationCode;
			}
			
			CommunicationHubSync communicationHubSync =  CommunicationHubSync.getInstance();
						
			communicationHubSync.getLCRegistrationnService().recoverPin(emailForLogin);
			
			// Delete profile associated with this email to force creation of a new profile
			ProfileDAO profileDAO = new ProfileDAOImp();
			// Uses the composed key, so the lookup matches the profile only for the same
			// subscriber type and codes.
			Profile profile = profileDAO.findByEmail(emailForLogin);
			if(profile != null){
				profileDAO.remove(profile.subscriberId);
			}
	        
		}catch(LeapException e){
			
			Logger.log(1, this, e.toString());
			
			throw processException(e);			
			
		}catch(Exception e){
			
			LeapException localException = processException(0);
			localException.setException(e);			
			Logger.log(1, this, localException.toString());
			
			throw processException(localException);
	        
		}finally{
			
			recoverPasswordFlag = false;
	        
		}
	}

	/**
     * Recover the secret question for a subscriber from the local profile.
	 *
	 * If the email is null or empty, throws LeapException code 308.
	 * If the email is invalid, throws LeapException code 307.
	 * If there is no local profile for a named subscriber, throws LeapException code 371.
     * 
     * @param email subscriber's email
     * @param accountCode Account code of the subscriber
     * @param applicationCode Application code of the subscriber
     * @param subscriberType Subscriber type @see subscriberType flags
     * 
     * @return Secret question, or null if none is stored
     * @throws LeapException If there is an error executing the request
     */
	public String secretQuestion(String email, String accountCode, String applicationCode, int subscriberType) throws LeapException{
		
		Logger.log(0, this, "secretQuestion()");
		// No busy flag and no network check: the answer comes from the local profile only.
		try{
			// If emailForLogin is null or empty trow LeapException.
			if(email == null ){
				throw processException(308);
			}
			if(email.length() == 0 ){
				throw processException(308);
			}
			//throw exception if the email is invalid.
			if ( !Validator.isValidMail(email) ) {
				throw processException(307);
			}

			String emailForLogin =	email.toLowerCase(Locale.getDefault());
			
			if(subscriberType == SUBSCRIBER_TYPE_ACCOUNT_NAMED || subscriberType == SUBSCRIBER_TYPE_ACCOUNT_ANONYMOUS){
				emailForLogin += "#" + accountCode;
			}
			if(subscriberType == SUBSCRIBER_TYPE_APP_SPECIFIC_NAMED || subscriberType == SUBSCRIBER_TYPE_APP_SPECIFIC_ANONYMOUS){
				emailForLogin += "#" + accountCode + "#" + applicationCode;
			}
			 
			String secrectQuestionResponse = null;
			ProfileDAO profileDAO = new ProfileDAOImp();
			Profile profileDB = profileDAO.findByEmail(emailForLogin);
			// An anonymous type with no local profile returns null instead of throwing 371.
			if(profileDB != null){
				// search the secret question in extensions
				Extension extension = profileDB.findExtension("secretQuestion", "LeapShell", "LeapShell");
				if(extension != null){
					secrectQuestionResponse = extension.value;
				}
			}else if(subscriberType == SUBSCRIBER_TYPE_SYSTEM_WIDE_NAMED ||
					subscriberType == SUBSCRIBER_TYPE_ACCOUNT_NAMED ||
					subscriberType == SUBSCRIBER_TYPE_APP_SPECIFIC_NAMED){// is Named subscriber
				
				throw processException(371);				
			}
	        
			return secrectQuestionResponse;
		}catch(LeapException e){
			
			Logger.log(1, this, e.toString());
			
			throw processException(e);
			
		}catch(Exception e){
			
			LeapException localException = processException(0);
			localException.setException(e);
			Logger.log(1, this, localException.toString());
			
			throw processException(localException);
			
		}
	}

	/**
     * Login one subscriber and account.
	 * If there is a LeapLibrary request active throws LeapException 344.
	 * 
	 * If the login email is null or empty, throws LeapException code 308.
	 * If is wrong, throws  code LeapException 307.
	 * If password is null or empty, throws  code LeapException 304.
	 *  If there is a pin without valid format, throws  code LeapException code 303.
     * 
     * @param email Login of the subscriber
	 * @param accountCode account code to login
	 * @param pin Password of the subscriber
	 * @param subscriberType flag that represent if is anonymous or named subscriber
     * 
     * @throws LeapException If there is an error executing the request
     */
	public void login(String email, String accountCode, String applicationCode, String pin, boolean rememberPin, int subscriberType) throws LeapException{
		
		Logger.log(0, this, "login()");
		
		//throw an exception if there is a login request in progress
    	synchronized (LoginServiceImpl.class) {
    	if(loginFlag) {
    		// The check and set happen before the try, so a rejected call leaves the running
    		// call's flag untouched.
    		throw processException(344);
		}
    	loginFlag = true;
    	}
		
    	//Don't allow to login after a certain number of failed attemps
		if (!canLogin()) {
			// Cleared by hand because this exit is outside the try/finally. Neither 344 nor 363
			// counts as a failed attempt.
			loginFlag = false;
			throw processException(363);
		}
		
		try {
			Profile profile = null;
			boolean anonymous = false;
			// Anonymous types skip the email format check below, but the value must still be
			// non-empty.
			if (subscriberType == SUBSCRIBER_TYPE_ACCOUNT_ANONYMOUS
					|| subscriberType == SUBSCRIBER_TYPE_APP_SPECIFIC_ANONYMOUS
					|| subscriberType == SUBSCRIBER_TYPE_SYSTEM_WIDE_ANONYMOUS ) {
				anonymous = true;
			}
			
			ProfileServiceImpl profileServiceSync = new ProfileServiceImpl();
			// Marked logged out before any validation, so every failure below leaves the
			// subscriber logged out.
			profileServiceSync.setLogged(false);
			
			// If login email is null or empty trow LeapException.
			if( email == null ) {
				throw processException(308);
			}
			if(email.length() == 0 ) {
				throw processException(308);
			}
			//throw exception if the email is invalid.
			if ( !anonymous && !Validator.isValidMail(email) ) {
				throw processException(307);
			}
			// If accountCode is null or empty trow LeapException.
			if( accountCode==null ) {
				throw processException(313);
			}
			if( accountCode.length() == 0 ) {
				throw processException(313);
			}
			//If accountCode is wrong, throw LeapException code 311
			if( !Validator.isValidAccountCode(accountCode)){
				throw processException(311);
			}

			if( pin==null ) {
				throw processException(304);
			}
			
			if( pin.length() == 0 ) {
				throw processException(304);
			}			

			if(!Validator.validationPinWithMask(pin)) {
				throw processException(303);
			}
			String tmpEmailForLogin =	email.toLowerCase(Locale.getDefault());
			
			if(subscriberType == SUBSCRIBER_TYPE_ACCOUNT_NAMED || subscriberType == SUBSCRIBER_TYPE_ACCOUNT_ANONYMOUS){
				tmpEmailForLogin += "#" + accountCode;
			}
			if(subscriberType == SUBSCRIBER_TYPE_APP_SPECIFIC_NAMED || subscriberType == SUBSCRIBER_TYPE_APP_SPECIFIC_ANONYMOUS){
				tmpEmailForLogin += "#" + accountCode + "#" + applicationCode;
			}
			
			CommunicationHubSync communicationHubSync = CommunicationHubSync.getInstance();
			
			//Test the network in sync
			String urlLeapCentral = communicationHubSync.getProxy().makeConnectionUrl();
			// The online path runs only when the network is up and the server URL answers.
			// Otherwise the pin is checked against the locally stored profile.
			if(DeviceConnection.networkReachable() && TestConnection.test(urlLeapCentral)) {

				profile = profileServiceSync.subscriberLogin(tmpEmailForLogin, pin, accountCode);

				//Success login, resset failed attends counter
				resetLoginAttemps();
				profileServiceSync.setActiveProfile(profile);
				
				AccountHandlingServiceImpl accountHandlingService = new AccountHandlingServiceImpl();
				accountHandlingService.setCurrentAccountInternal(accountCode);
				
				Context mContext = MobileLibraryFactory.getInstance().getContext();
				SharedPreferences preferences = mContext.getSharedPreferences(SharedPreferencesKeys.PREFS_NAME, Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = preferences.edit();
				// The online path stores both subscriber and account; the offline path below
				// stores only the subscriber.
				editor.putString(SharedPreferencesKeys.CURRENT_SUBSCRIBER, profile.subscriberId);
				editor.putString(SharedPreferencesKeys.CURRENT_ACCOUNT, accountCode);
				editor.commit();
				
				profileServiceSync.setLogged(true);

				// update the field rememberPin if it is necessary
				if(profile.rememberPin != rememberPin){
					profile.rememberPin = rememberPin;
					profileServiceSync.updateProfile(profile);
				}
				
				// reset the attemps counter
				loginAttempsNumber = 0; 

				MobileLibraryFactory.getInstance().executeEvent("Login", null);
			}
			else {
				//Login Offline				
				ProfileDAO profileDAO = new ProfileDAOImp();
				// The offline lookup uses the composed key. A subscriber never logged in online on
				// this device has no profile and gets 317.
				Profile profileDB = profileDAO.findByEmail(tmpEmailForLogin);
	
				if(profileDB == null ) {
					throw processException(317);
				}
				Context mContext = MobileLibraryFactory.getInstance().getContext();

				String udid = DeviceInformation.getDeviceId(mContext);

				// A pin containing 'X' is checked only against the hash stored for its own mask,
				// as built by extractMask.
				if(pin.indexOf('X') >= 0){				
					String mask = extractMask(pin);
					HashedPassword hashedPassword = profileDB.findHashedPassword(mask);
					String newHashedPassword = profileServiceSync.hashPassword(mask, pin, udid);
					if(!newHashedPassword.equals(hashedPassword.hash)){
						throw processException(316);
					}

				}
				else {

					// A pin with no 'X' must match the stored hashes for both fixed masks. Either
					// mismatch fails with 316.
					String mask = "   XXX";
					HashedPassword hashedPassword = profileDB.findHashedPassword(mask);
					String newHashedPassword = profileServiceSync.hashPassword(mask, pin, udid);
					if(!newHashedPassword.equals(hashedPassword.hash)){
						throw processException(316);
					}

					mask = "XXX   ";
					hashedPassword = profileDB.findHashedPassword(mask);
					newHashedPassword = profileServiceSync.hashPassword(mask, pin, udid);
					if(!newHashedPassword.equals(hashedPassword.hash)){
						throw processException(316);
					}

				}
				
				// fire the logged
				profileServiceSync.setLogged(true);

				//Success login, resset failed attends counter
				resetLoginAttemps();
				// Only the offline path sets the proxy's subscriber id here.
				communicationHubSync.getProxy().setSubscriberId(profileDB.subscriberId);
				profile = profileDB;
				profileServiceSync.setActiveProfile(profile);
				
				
				SharedPreferences preferences = mContext.getSharedPreferences(SharedPreferencesKeys.PREFS_NAME, Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = preferences.edit();
				editor.putString(SharedPreferencesKeys.CURRENT_SUBSCRIBER, profileDB.subscriberId);
				editor.commit();
				
				AccountHandlingServiceImpl accountHandlingService = new AccountHandlingServiceImpl();
				accountHandlingService.setCurrentAccountInternal(accountCode);
				
				// update the field rememberPin if it is necessary
				if(profile.rememberPin != rememberPin){
					profile.rememberPin = rememberPin;
					// Offline saves straight through the DAO; the online path uses updateProfile.
					profileDAO.save(profile);
				}
				
				MobileLibraryFactory.getInstance().executeEvent("Login", null);
				// Listeners get "Login" on both paths and "OfflineLogon" only on this one.
				MobileLibraryFactory.getInstance().executeEvent("OfflineLogon", null);
				
			}
		}
		catch(LeapException e) {
			// Every failure inside the try counts toward lockout, including input validation
			// errors, 317 and wrong pins.
			incrementLoginAttemps();
			LeapException leapException = e;
			
			Logger.log(1, this, leapException.toString());

			//Processing error code from Unable to parse received
			if (leapException.getCode() == 329) {
				// The caller sees 329 as 317, and the attempt is still counted.
				leapException = processException(317);
			}
			
			throw processException(leapException);
			
		}
		catch(Exception e) {
	        incrementLoginAttemps();
	        LeapException localException = processException(0);
	        localException.setException(e);
			Logger.log(1, this, localException.toString());
		
			throw processException(localException);
			
		}
		finally {
			loginFlag = false;
		}	
	}
	
	
	/**
     * Logout the current subscriber.
     * 
     * @throws LeapException
     */
	public void logout() throws LeapException{
		
		Logger.log(0, this, "logout()");
		ProfileServiceImpl profileServiceSync = new ProfileServiceImpl();
		try{
			// Cleared before the logout call, so the logged flag is false even if that call
			// throws.
			profileServiceSync.setLogged(false);			
			
			profileServiceSync.logout();			
			
		}catch(LeapException e){
			LeapException leapException = e;
			
			Logger.log(1, this, leapException.toString());

			//Processing error code from Unable to parse received
			if (leapException.getCode() == 329) {
				leapException = processException(317);
			}
			
			throw processException(leapException);
			
		}catch(Exception e){
			LeapException localException = processException(0);
			localException.setException(e);			
			Logger.log(1, this, localException.toString());
			
			throw processException(localException);
			
		}
		
	}

	/** 
	 * Extract the mask from a masked pin: 'X' characters are kept and any other
	 * character becomes a space.
	 * @param pin
	 * @return the mask
	 */
	private String extractMask(String pin) {
		
		// The output has the same length as pin. Example: "12X4XX" gives "  X XX".
		String mask = "";
		int size = pin.length();
		for (int i = 0; i < size; i++) {

			char character = pin.charAt(i);

			if (character == 'X') {
				mask += character;
			} else {
				mask += " ";
			}
		}
		return mask;
	}

	private void incrementLoginAttemps() {
		loginAttempsNumber++;
		lastFailedAttemp = new Date();
	}
	
	private void resetLoginAttemps() {
		loginAttempsNumber = 0;
	}
	

	private boolean canLogin() {
		
		// Lockout starts once failures reach MAX_ATTEMPS (5 by default). A login is then allowed
		// only after the wait since the last failure has passed. Waiting does not reset the
		// counter, so each further failure lengthens the wait.
		if (loginAttempsNumber > MAX_ATTEMPS - 1) {
			return timeElapsed() > timeToWaitInMills();
		}
		return true;
	}
	
	private long timeToWaitInMills() {
		// The wait is Fibonacci.fib(failures - 4) times 10 000 ms. With the default limit, the
		// first lockout uses fib(1).
		long minutes = Fibonacci.fib(loginAttempsNumber - 4);
		return minutes * 10 * 1000;
	}
	
	private long timeElapsed() {
		Date now = new Date();
		return now.getTime() - lastFailedAttemp.getTime();
	}

	/**
     * Asynchronous version of {@link #isEmailInUse(String, String, String, int)}.
     * The result is reported to the delegate.
     * 
     * @param email The email for subscriber.
     * @param accountCode Account code to login a subscriber
     * @param applicationCode Application code to login a subscriber
     * @param subscriberType Subscriber type @see subscriberType flags
     * @param delegate Receives the result
     */
	public void isEmailInUse(final String email, final String accountCode, final String applicationCode, final int subscriberType, final LoginServiceImplDelegate delegate){
		
		// Runs on a new thread, and the delegate is called on that thread. Exceptions thrown by
		// the delegate are logged and dropped. The sync method turns other exceptions into
		// LeapException, so those also reach isEmailInUseFailed.
		Thread thread = new Thread("isEmailInUse") {
			
			@Override
			public void run() {
				try {
					LoginServiceImpl loginServiceSync = new LoginServiceImpl();
					final boolean emailRegistered = loginServiceSync.isEmailInUse(email, accountCode, applicationCode, subscriberType);
					
					try {
						delegate.isEmailInUseSuccessful(emailRegistered);
					}catch (Exception ex) {
						Logger.log(1, this, ex.toString());
					}
				} catch (LeapException e) {
					
					LeapError error = new LeapError(e);
					try {
						delegate.isEmailInUseFailed(error);
					}catch (Exception ex) {
						Logger.log(1, this, ex.toString());
					}
				}
								
			}
		};
		thread.start();		
	}
	
	/**
     * Asynchronous version of {@link #resetPassword(String, String, String, String, int)}.
     * The result is reported to the delegate.
     * 
     * @param email The email for subscriber.
     * @param accountCode Account code of the subscriber
     * @param applicationCode Application code of the subscriber
     * @param secretAnswer Answer to the secret question
     * @param subscriberType Subscriber type @see subscriberType flags
     * @param delegate Receives the result
     */
	public void resetPassword(final String email, final String accountCode, final String applicationCode, final String secretAnswer, final int subscriberType, final LoginServiceImplDelegate delegate) {
		
		// Uses the same threading and delegate handling as the async isEmailInUse.
		Thread thread = new Thread("resetPassword") {
			
			@Override
			public void run() {
				try {
					LoginServiceImpl loginServiceSync = new LoginServiceImpl();
					loginServiceSync.resetPassword(email, accountCode, applicationCode, secretAnswer, subscriberType);
					
					try {
						delegate.resetPasswordSuccessful();
					}catch (Exception ex) {
						Logger.log(1, this, ex.toString());
					}
				}catch (LeapException e) {
					LeapError error = new LeapError(e);
					try {
						delegate.resetPasswordFailed(error);
					}catch (Exception ex) {
						Logger.log(1, this, ex.toString());
					}
				}
								
			}
		};
		thread.start();
	}
	
	/**
     * Start a process of recover password for a specific email and account.
     * The result is reported to the delegate.
     * 
     * @param email subscriber
     * @param delegate Receives the result
     */
	public void recoverPassword(final String email, final String accountCode, final String applicationCode, final int subscriberType, final LoginServiceImplDelegate delegate){
		
		// Uses the same threading and delegate handling as the async isEmailInUse.
		Thread thread = new Thread("recoverPassword") {
			
			@Override
			public void run() {
				try {
					LoginServiceImpl loginServiceSync = new LoginServiceImpl();
					loginServiceSync.recoverPassword(email, accountCode, applicationCode, subscriberType);
					
					try {
						delegate.recoverPasswordSuccessful();
					}catch (Exception ex) {
						Logger.log(1, this, ex.toString());
					}
				}catch (LeapException e) {
					LeapError error = new LeapError(e);
					try {
						delegate.recoverPasswordFailed(error);
					}catch (Exception ex) {
						Logger.log(1, this, ex.toString());
					}
				}
								
			}
		};
		thread.start();		
	}
	
	/**
     * Asynchronous version of {@link #login(String, String, String, String, boolean, int)}.
     * The result is reported to the delegate.
     * 
     * @param email Login of the subscriber
	 * @param accountCode account code to login
	 * @param pin Password of the subscriber
	 * @param subscriberType flag that represent if is anonymous or named subscriber
	 * @param delegate Receives the result
     */
	public void login(final String email, final String accountCode,  final String applicationCode, final String pin, final boolean rememberPin, final int subscriberType, final LoginServiceImplDelegate delegate){
		
		// Uses the same threading and delegate handling as the async isEmailInUse. The lockout and
		// busy flag are shared, so 344 or 363 can arrive here.
		Thread thread = new Thread("login") {
			
			@Override
			public void run() {
				try {
					LoginServiceImpl loginServiceSync = new LoginServiceImpl();
					loginServiceSync.login(email, accountCode, applicationCode, pin, rememberPin, subscriberType);
					
					try {
						delegate.loginSuccessful();
					}catch (Exception ex) {
						Logger.log(1, this, ex.toString());
					}
				}catch (LeapException e) {
					LeapError error = new LeapError(e);
					try {
						delegate.loginFailed(error);
					}catch (Exception ex) {
						Logger.log(1, this, ex.toString());
					}
				} 
								
			}
		};
		thread.start();
		
	}

	/**
	 * Takes effect on the next canLogin check in every instance.
	 */
	public static void setMaxAttemps(int amount) {
		MAX_ATTEMPS = amount;
	}
	
}
