/*
 * Defines the local profile of a user: identity and contact fields, security flags, a language, a
 * ZIP code, and three entity collections for settings, extensions and subscribed accounts. Each
 * collection has a getter and a setter over entity objects, plus factories that give the matching
 * VO type, either with no input or built from one entity. Settings and extensions also get find
 * and write operations that may throw LeapException. ProfileService.getCurrentProfile returns this
 * type, updateProfile takes one back, and ProfileServiceDelegate.retrieveProfileSuccessful
 * delivers one.
 */
package com.nordenia.leaplibrary.api.vo;

import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.impl.entities.Extension;
import com.nordenia.leaplibrary.impl.entities.Setting;
import com.nordenia.leaplibrary.impl.entities.SubscribedAccount;

import java.util.Date;
import java.util.List;

public interface ProfileVO {

	// Access to all settings attached to this user
	public List<Setting> getSettings();
	
	/**
	 * Replaces the whole settings list; writeSetting is the call for changing a single setting.
	 */
	public void setSettings(List<Setting> settings);
	
	public SettingVO createSettingVO();

	/**
	 * Wraps a given Setting entity as a SettingVO, while the form above takes no entity;
	 * extensions and subscribed accounts follow the same two-factory pattern.
	 */
	public SettingVO createSettingVO(Setting setting);

	// Finds for the user and returns the desired setting
	public SettingVO findSetting(String applicationCode, String settingName) throws LeapException;

	// Updates this user's setting if it exists; otherwise adds this setting
	public void writeSetting(Setting setting) throws LeapException;
	
	// Access to all extensions attached to this user
	public List<Extension> getExtensions();
	
	public void setExtensions(List<Extension> extensions);
	
	public ExtensionVO createExtensionVO();
	
	public ExtensionVO createExtensionVO(Extension extension);

	// Finds for the user and returns the desired extension
	public ExtensionVO findExtension(String applicationCode, String extensionType, String applicationInternalId) throws LeapException;
	
	// Updates this user's extension if it exists; otherwise adds this extension
	public void writeExtension(Extension extension) throws LeapException;	

	public String getApplicationCode();

	public void setApplicationCode(String applicationCode);

	public String getSubscriberId();

	public void setSubscriberId(String subscriberId);

	public String getAccountCode();

	public void setAccountCode(String accountCode);

	public String getAnonymousId();

	public void setAnonymousId(String anonymousId);

	public String getEmail();

	public void setEmail(String email);

	public String getHomePhone();

	public void setHomePhone(String homePhone);

	public String getMobilePhone();

	public void setMobilePhone(String mobilePhone);

	public String getFirstName();

	public void setFirstName(String firstName);

	public String getLastName();

	public void setLastName(String lastName);

	public String getGender();

	public void setGender(String gender);

	public Date getDateOfBirth();

	public void setDateOfBirth(Date dob);

	public String getEmergencyContactName();

	public void setEmergencyContactName(String emergencyContactName);

	public String getEmergencyContactPhone();

	public void setEmergencyContactPhone(String emergencyContactPhone);

	public String getEmergencyContactEmail();

	public void setEmergencyContactEmail(String emergencyContactEmail);

	public Date getUpdatedAt();

	public void setUpdatedAt(Date updatedAt);

	public boolean isRequiresPwdChange();

	public void setRequiresPwdChange(boolean requiresPwdChange);

	public boolean isRequiresOTP();

	public void setRequiresOTP(boolean requiresOTP);

	public boolean isRememberPin();

	public void setRememberPin(boolean rememberPin);

	public String getLanguage();

	public void setLanguage(String language);
	
	public String getPrimaryZIP();
	
	public void setPrimaryZIP(String primaryZIP);

	public List<SubscribedAccount> getSubscribedAccounts();
	
	/**
	 * Replaces the full list of subscribed accounts; unlike settings and extensions, this
	 * collection has no find or write call for single entries.
	 */
	public void setSubscribedAccounts(List<SubscribedAccount> subscribedAccount);
	
	public SubscribedAccountVO createSubscribedAccountVO();
	
	public SubscribedAccountVO createSubscribedAccountVO(SubscribedAccount subscribedAccount);
	
}
