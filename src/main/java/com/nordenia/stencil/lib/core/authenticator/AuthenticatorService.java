/*
 * Declares the account and session operations a client calls: sign-up, normal and anonymous login,
 * password change and recovery, and clearance setup. It also covers activation-code checks,
 * purchase and delinquency-grace status, settings and extensions, and a download-disable flag.
 * Most operations report failure by throwing LeapException rather than through return values.
 */
package com.nordenia.stencil.lib.core.authenticator;

import com.nordenia.leaplibrary.api.vo.ClearanceLevelVOList;
import com.nordenia.leaplibrary.api.vo.ExtensionVO;
import com.nordenia.leaplibrary.api.vo.SettingVO;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.stencil.lib.core.authenticator.callback.ReadMessagesToUserCallback;

import java.util.List;

import org.json.JSONException;

public interface AuthenticatorService {

	boolean isLogged( )  throws LeapException;
	boolean usernameInUse( String userName )  throws LeapException;
	
	void signup( String login, String password, String email, String name, String lastName, String code )  throws LeapException;
	void signupLogin( String login, String password) throws LeapException;
	
	String anonymousSignup( String login, String password )  throws LeapException;
	/**
	 * The force flag is passed through to implementations. Its effect is not defined by this
	 * interface.
	 */
	void anonymousLogin( String login, String password, boolean force )  throws LeapException;
	
	/**
	 * Takes the same arguments as anonymousLogin. The name suggests it also notifies, but how is
	 * left to implementations.
	 */
	void anonymousLoginAndNotify( String login, String password, boolean force )  throws LeapException;
	
	void changePassword( String passwordOld, String passwordNew)  throws LeapException;
	void changePasswordAndEmail( String password, String passwordNew, String email)  throws LeapException;
	
	boolean login( String login, String password )  throws LeapException;
	
	boolean validatePurchaseExpiration();
	boolean isBeforeDelincuencyGrace();

	void recoverPassword( String emailAddress )  throws LeapException;
	
	/**
	 * Two overloads exist: this one takes only subscriber and full name, and the other also takes
	 * realm and ring. Both may throw JSONException as well as LeapException.
	 */
	void setupClearances( String subscriber, String fullName ) throws LeapException, JSONException;
	void setupClearances( String subscriber, String fullName, String realm, String ring ) throws LeapException, JSONException;
	
	/**
	 * Returns nothing directly. Any messages reach the caller only through the supplied callback.
	 */
	void getMessagesToUser( ReadMessagesToUserCallback callback );
	
	boolean needValidateActivationCode();
	boolean validateActivationCode( String activationCode )  throws LeapException;

	String localProfile() throws LeapException;
	
	boolean  isDelincuencyGraceExceeded();
	boolean  isDelincuencyGrace();
	
	ExtensionVO createExtension  ( String extension, String token, String type ) throws LeapException;
	SettingVO getSetting( String key ) throws LeapException;
	SettingVO createSetting( String feed, String key, String value ) throws LeapException;
	
	void writeSetting( SettingVO setting) throws LeapException;
	
	String getAccessLevel();
	
	String getMemberType();
	
	ClearanceLevelVOList getClearances();

	boolean hasClearances() throws LeapException;
	
	List<String> localUsers() throws LeapException;
	
	/**
	 * Paired with isDisableDownload, which reads back the flag set here.
	 */
	void setDisableDownload(boolean disableDownload);
	boolean isDisableDownload();
	
	String getRequestAccessUrl();
	String getActivationCode();
}
