/*
 * Holds a subscriber profile as public fields plus four lists (settings, extensions, hashed
 * passwords, subscribed accounts) and serves it through the ProfileVO interface. fromLCVO and
 * toLCVO move the data to and from the communications LCProfileVO, while fromVO and toVO move it
 * to and from the API view. The anonymous id, account code and application code travel inside
 * email as a '#'-separated composite: fromVO packs them in, fromLCVO splits them out, and toVO
 * strips the tail in place, which changes what any later conversion of the same object sees. The
 * find methods look up list entries by their key fields, and writeSetting and writeExtension
 * validate an entry and then replace or append it.
 */
package com.nordenia.leaplibrary.impl.entities;

import com.nordenia.leaplibrary.api.vo.ExtensionVO;
import com.nordenia.leaplibrary.api.vo.ProfileVO;
import com.nordenia.leaplibrary.api.vo.SettingVO;
import com.nordenia.leaplibrary.api.vo.SubscribedAccountVO;
import com.nordenia.leaplibrary.api.vo.SubscriberInfoVO;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.impl.LocalizedStringBase;
import com.nordenia.leaplibrary.impl.ServiceBase;
import com.nordenia.leaplibrary.impl.communications.vo.LCHashedPasswordVO;
import com.nordenia.leaplibrary.impl.communications.vo.LCProfileExtensionVO;
import com.nordenia.leaplibrary.impl.communications.vo.LCProfileVO;
import com.nordenia.leaplibrary.impl.communications.vo.LCSubscribedAccountVO;
import com.nordenia.leaplibrary.impl.communications.vo.LCSubscriberSettingVO;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Profile implements ProfileVO {

	/**
	 * Both constructors give each of the four lists a fresh ArrayList, but the list setters store
	 * the caller's list object itself, so writeSetting, writeExtension and the conversion methods
	 * then edit that caller's list in place.
	 */
	public List<Setting> settings;

	public List<Extension> extensions;

	public List<HashedPassword> hashedPasswords;

	public List<SubscribedAccount> subscribedAccounts;

	/**
	 * The no-argument constructor starts this and updatedAt at time zero, the epoch, rather than
	 * null; the copy constructor and the conversions take whatever the source holds.
	 */
	public Date dateOfBirth;

	public Date updatedAt;

	public String subscriberId;
	public String firstName;
	public String lastName;
	public String mobilePhone;
	public String homePhone;
	public String email;
	public String emergencyContactName;
	public String emergencyContactEmail;
	public String emergencyContactPhone;
	public String gender;
	public String language;
	public String primaryZIP;
	public boolean requiresOTP;
	public boolean requiresPwdChange;
	public boolean rememberPin;
	/**
	 * These three are not fields of LCProfileVO: fromLCVO parses them out of the '#'-separated
	 * email, fromVO packs them back into email, and toSubscriberInfoVO uses them to pick the
	 * subscriber type.
	 */
	public String anonymousId;
	public String accountCode;
	public String applicationCode;

	/**
	 * Leaves every String null and every boolean false; only the lists and the two dates get
	 * non-null starting values.
	 */
	public Profile() {
		this.settings = new ArrayList<Setting>();
		this.extensions = new ArrayList<Extension>();
		this.hashedPasswords = new ArrayList<HashedPassword>();
		this.subscribedAccounts = new ArrayList<SubscribedAccount>();
		this.dateOfBirth = new Date(0);
		this.updatedAt = new Date(0);
	}

	/**
	 * Scalars are copied by reference, so both profiles share the same Date objects. Each list is
	 * rebuilt with element copies made by the element types' copy constructors, so adding or
	 * removing entries in one profile's lists leaves the other's unchanged. A null list in source
	 * throws NullPointerException at size().
	 */
	public Profile(final Profile source) {
		this.subscriberId = source.subscriberId;
		this.updatedAt = source.updatedAt;
		this.firstName = source.firstName;
		this.lastName = source.lastName;
		this.mobilePhone = source.mobilePhone;
		this.homePhone = source.homePhone;
		this.email = source.email;
		this.dateOfBirth = source.dateOfBirth;
		this.emergencyContactName = source.emergencyContactName;
		this.emergencyContactEmail = source.emergencyContactEmail;
		this.emergencyContactPhone = source.emergencyContactPhone;
		this.gender = source.gender;
		this.language = source.language;
		this.primaryZIP = source.primaryZIP;
		this.requiresOTP = source.requiresOTP;
		this.requiresPwdChange = source.requiresPwdChange;
		this.rememberPin = source.rememberPin;
		this.anonymousId = source.anonymousId;
		this.accountCode = source.accountCode;
		this.applicationCode = source.applicationCode;

		this.settings = new ArrayList<Setting>();
		int len = source.getSettings().size();
		for (int i = 0; i < len; ++i) {
			final Setting setting = new Setting(source.getSettings().get(i));
			this.settings.add(setting);
		}

		this.extensions = new ArrayList<Extension>();
		len = source.getExtensions().size();
		for (int i = 0; i < len; ++i) {
			final Extension ext = new Extension(source.getExtensions().get(i));
			this.extensions.add(ext);
		}

		this.subscribedAccounts = new ArrayList<SubscribedAccount>();
		len = source.getSubscribedAccounts().size();
		for (int i = 0; i < len; ++i) {
			final SubscribedAccount ext = new SubscribedAccount(source.getSubscribedAccounts().get(i));
			this.subscribedAccounts.add(ext);
		}

		this.hashedPasswords = new ArrayList<HashedPassword>();
		len = source.getHashedPasswords().size();
		for (int i = 0; i < len; ++i) {
			final HashedPassword pass = new HashedPassword(source.getHashedPasswords().get(i));
			this.hashedPasswords.add(pass);
		}
	}

	@Override
	@SuppressWarnings("null")
	public Extension findExtension(final String key, final String application, final String accountCode) {
		Extension ret = null;

		for (int i = 0, len = this.extensions.size(); i < len; ++i) {
			ret = this.extensions.get(i);
			if (ret.key.equals(key) && ret.application.equals(application) && ret.accountCode.equals(accountCode)) {
				break;
			}
			// Resetting after each miss makes a loop that runs out return null instead of the last
			// element it examined.
			ret = null;
		}

		return ret;
	}

	@Override
	@SuppressWarnings("null")
	public Setting findSetting(final String key, final String application) {
		Setting ret = null;

		for (int i = 0, len = this.settings.size(); i < len; ++i) {
			ret = this.settings.get(i);
			if (ret.key.equals(key) && ret.application.equals(application)) {
				break;
			}
			ret = null;
		}

		return ret;
	}

	@SuppressWarnings("null")
	public HashedPassword findHashedPassword(final String mask) {
		HashedPassword ret = null;

		for (int i = 0, len = this.hashedPasswords.size(); i < len; ++i) {
			ret = this.hashedPasswords.get(i);
			if (ret.mask.equals(mask)) {
				break;
			}
			ret = null;
		}

		return ret;
	}

	@SuppressWarnings("null")
	public SubscribedAccount findSubscribedAccount(final String accountCode) {
		SubscribedAccount ret = null;

		for (int i = 0, len = this.subscribedAccounts.size(); i < len; ++i) {
			ret = this.subscribedAccounts.get(i);
			if (ret.accountCode.equals(accountCode)) {
				break;
			}
			ret = null;
		}

		return ret;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.nordenia.leaplibrary.api.vo.ProfileVO#setSubscriberId(java.lang.
	 * String)
	 */
	@Override
	public void setSubscriberId(final String subscriberId) {
		this.subscriberId = subscriberId;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.nordenia.leaplibrary.api.vo.ProfileVO#getSubscriberId()
	 */
	@Override
	public String getSubscriberId() {
		return this.subscriberId;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.nordenia.leaplibrary.api.vo.ProfileVO#setUpdatedAt(java.util.
	 * Date)
	 */
	@Override
	public void setUpdatedAt(final Date updatedAt) {
		this.updatedAt = updatedAt;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.nordenia.leaplibrary.api.vo.ProfileVO#getUpdatedAt()
	 */
	@Override
	public Date getUpdatedAt() {
		return this.updatedAt;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.nordenia.leaplibrary.api.vo.ProfileVO#setFirstName(java.lang.
	 * String)
	 */
	@Override
	public void setFirstName(final String firstName) {
		this.firstName = firstName;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.nordenia.leaplibrary.api.vo.ProfileVO#getFirstName()
	 */
	@Override
	public String getFirstName() {
		return this.firstName;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.nordenia.leaplibrary.api.vo.ProfileVO#setLastName(java.lang.String)
	 */
	@Override
	public void setLastName(final String lastName) {
		this.lastName = lastName;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.nordenia.leaplibrary.api.vo.ProfileVO#getLastName()
	 */
	@Override
	public String getLastName() {
		return this.lastName;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.nordenia.leaplibrary.api.vo.ProfileVO#setMobilePhone(java.lang
	 * .String)
	 */
	@Override
	public void setMobilePhone(final String mobilePhone) {
		this.mobilePhone = mobilePhone;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.nordenia.leaplibrary.api.vo.ProfileVO#getMobilePhone()
	 */
	@Override
	public String getMobilePhone() {
		return this.mobilePhone;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.nordenia.leaplibrary.api.vo.ProfileVO#setHomePhone(java.lang.
	 * String)
	 */
	@Override
	public void setHomePhone(final String homePhone) {
		this.homePhone = homePhone;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.nordenia.leaplibrary.api.vo.ProfileVO#getHomePhone()
	 */
	@Override
	public String getHomePhone() {
		return this.homePhone;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.nordenia.leaplibrary.api.vo.ProfileVO#setEmail(java.lang.String)
	 */
	@Override
	public void setEmail(final String email) {
		this.email = email;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.nordenia.leaplibrary.api.vo.ProfileVO#getEmail()
	 */
	@Override
	public String getEmail() {
		return this.email;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.nordenia.leaplibrary.api.vo.ProfileVO#setDateOfBirth(java.util.
	 * Date)
	 */
	@Override
	public void setDateOfBirth(final Date dateOfBirth) {
		this.dateOfBirth = dateOfBirth;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.nordenia.leaplibrary.api.vo.ProfileVO#getDateOfBirth()
	 */
	@Override
	public Date getDateOfBirth() {
		return this.dateOfBirth;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.nordenia.leaplibrary.api.vo.ProfileVO#setEmergencyContactName(
	 * java.lang.String)
	 */
	@Override
	public void setEmergencyContactName(final String emergencyContactName) {
		this.emergencyContactName = emergencyContactName;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.nordenia.leaplibrary.api.vo.ProfileVO#getEmergencyContactName()
	 */
	@Override
	public String getEmergencyContactName() {
		return this.emergencyContactName;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.nordenia.leaplibrary.api.vo.ProfileVO#
	 * setEmergencyContactEmail(java.lang.String)
	 */
	@Override
	public void setEmergencyContactEmail(final String emergencyContactEmail) {
		this.emergencyContactEmail = emergencyContactEmail;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.nordenia.leaplibrary.api.vo.ProfileVO#
	 * getEmergencyContactEmail()
	 */
	@Override
	public String getEmergencyContactEmail() {
		return this.emergencyContactEmail;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.nordenia.leaplibrary.api.vo.ProfileVO#
	 * setEmergencyContactPhone(java.lang.String)
	 */
	@Override
	public void setEmergencyContactPhone(final String emergencyContactPhone) {
		this.emergencyContactPhone = emergencyContactPhone;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.nordenia.leaplibrary.api.vo.ProfileVO#
	 * getEmergencyContactPhone()
	 */
	@Override
	public String getEmergencyContactPhone() {
		return this.emergencyContactPhone;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.nordenia.leaplibrary.api.vo.ProfileVO#setGender(java.lang.String)
	 */
	@Override
	public void setGender(final String gender) {
		this.gender = gender;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.nordenia.leaplibrary.api.vo.ProfileVO#getGender()
	 */
	@Override
	public String getGender() {
		return this.gender;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.nordenia.leaplibrary.api.vo.ProfileVO#setLanguage(java.lang.
	 * String)
	 */
	@Override
	public void setLanguage(final String language) {
		this.language = language;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.nordenia.leaplibrary.api.vo.ProfileVO#getLanguage()
	 */
	@Override
	public String getLanguage() {
		return this.language;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.nordenia.leaplibrary.api.vo.ProfileVO#setPrimaryZIP(java.lang.String
	 * )
	 */
	@Override
	public void setPrimaryZIP(final String primaryZIP) {
		this.primaryZIP = primaryZIP;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.nordenia.leaplibrary.api.vo.ProfileVO#getPrimaryZIP()
	 */
	@Override
	public String getPrimaryZIP() {
		return this.primaryZIP;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.nordenia.leaplibrary.api.vo.ProfileVO#setRequiresOTP(boolean)
	 */
	@Override
	public void setRequiresOTP(final boolean requiresOTP) {
		this.requiresOTP = requiresOTP;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.nordenia.leaplibrary.api.vo.ProfileVO#isRequiresOTP()
	 */
	@Override
	public boolean isRequiresOTP() {
		return this.requiresOTP;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.nordenia.leaplibrary.api.vo.ProfileVO#setRequiresPwdChange(
	 * boolean)
	 */
	@Override
	public void setRequiresPwdChange(final boolean requiresPwdChange) {
		this.requiresPwdChange = requiresPwdChange;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.nordenia.leaplibrary.api.vo.ProfileVO#isRequiresPwdChange()
	 */
	@Override
	public boolean isRequiresPwdChange() {
		return this.requiresPwdChange;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.nordenia.leaplibrary.api.vo.ProfileVO#setRememberPin(boolean)
	 */
	@Override
	public void setRememberPin(final boolean rememberPin) {
		this.rememberPin = rememberPin;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.nordenia.leaplibrary.api.vo.ProfileVO#isRememberPin()
	 */
	@Override
	public boolean isRememberPin() {
		return this.rememberPin;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.nordenia.leaplibrary.api.vo.ProfileVO#setSettings(java.util.List)
	 */
	@Override
	public void setSettings(final List<Setting> settings) {
		// Stores the given list without copying, so the caller and this profile share it from here
		// on.
		this.settings = settings;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.nordenia.leaplibrary.api.vo.ProfileVO#getSettings()
	 */
	@Override
	public List<Setting> getSettings() {
		// Returns the live list; writeSetting, fromLCVO and fromVO modify this same object.
		return this.settings;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.nordenia.leaplibrary.api.vo.ProfileVO#setExtensions(java.util.List)
	 */
	@Override
	public void setExtensions(final List<Extension> extensions) {
		this.extensions = extensions;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.nordenia.leaplibrary.api.vo.ProfileVO#getExtensions()
	 */
	@Override
	public List<Extension> getExtensions() {
		return this.extensions;
	}

	public void setHashedPasswords(final List<HashedPassword> passwords) {
		this.hashedPasswords = passwords;
	}

	/**
	 * Not declared by ProfileVO, so callers holding only the interface type cannot reach the
	 * hashed passwords.
	 */
	public List<HashedPassword> getHashedPasswords() {
		return this.hashedPasswords;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.nordenia.leaplibrary.api.vo.ProfileVO#setSubscribedAccounts(java.
	 * util.List)
	 */
	@Override
	public void setSubscribedAccounts(final List<SubscribedAccount> subscribedAccounts) {
		this.subscribedAccounts = subscribedAccounts;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.nordenia.leaplibrary.api.vo.ProfileVO#getSubscribedAccounts()
	 */
	@Override
	public List<SubscribedAccount> getSubscribedAccounts() {
		return this.subscribedAccounts;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.nordenia.leaplibrary.api.vo.ProfileVO#getAnonymousId()
	 */
	@Override
	public String getAnonymousId() {
		return this.anonymousId;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.nordenia.leaplibrary.api.vo.ProfileVO#setAnonymousId(java.lang.
	 * String)
	 */
	@Override
	public void setAnonymousId(final String anonymousId) {
		this.anonymousId = anonymousId;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.nordenia.leaplibrary.api.vo.ProfileVO#getAccountCode()
	 */
	@Override
	public String getAccountCode() {
		return this.accountCode;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.nordenia.leaplibrary.api.vo.ProfileVO#setAccountCode(java.lang.
	 * String)
	 */
	@Override
	public void setAccountCode(final String accountCode) {
		this.accountCode = accountCode;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.nordenia.leaplibrary.api.vo.ProfileVO#getApplicationCode()
	 */
	@Override
	public String getApplicationCode() {
		return this.applicationCode;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.nordenia.leaplibrary.api.vo.ProfileVO#setApplicationCode(java.lang
	 * .String)
	 */
	@Override
	public void setApplicationCode(final String applicationCode) {
		this.applicationCode = applicationCode;
	}

	/**
	 * Overwrites every scalar field except subscriberId from the LC object, derives the three
	 * identity parts from the email, then empties and refills the four lists by converting each LC
	 * element. The lists are emptied in place rather than replaced, so a list that was handed in
	 * through a setter is emptied as well.
	 */
	public void fromLCVO(final LCProfileVO profile) {

		this.updatedAt = profile.getUpdatedAt();
		this.firstName = profile.getFirstName();
		this.lastName = profile.getLastName();
		this.mobilePhone = profile.getMobilePhone();
		this.homePhone = profile.getHomePhone();
		this.email = profile.getEmail();
		this.dateOfBirth = profile.getDateOfBirth();
		this.emergencyContactName = profile.getEmergencyContactName();
		this.emergencyContactEmail = profile.getEmergencyContactEmail();
		this.emergencyContactPhone = profile.getEmergencyContactPhone();
		this.gender = profile.getGender();
		this.language = profile.getLanguage();
		this.primaryZIP = profile.getPrimaryZip();
		this.requiresOTP = profile.isRequiresOTP();
		this.requiresPwdChange = profile.isRequiresPwdChange();
		this.rememberPin = profile.isRememberPin();

		// We manage the 'email' composite field as <email>#<tail>#<tail>...
		String[] pieces = this.email.split("#");
		// Tracing the split: anonymous42#ACC#APP gives anonymousId 42, accountCode ACC and
		// applicationCode APP; name#ACC gives an empty anonymousId and accountCode ACC; name##APP
		// gives an empty accountCode and APP. Pieces past the third are ignored, and an email of
		// only '#' characters splits into zero pieces, which the length check covers.
		if (pieces.length > 0 && pieces[0].startsWith("anonymous"))
			this.anonymousId = pieces[0].substring(9); // 9 is the length of the
														// string 'anonymous'.
		else
			this.anonymousId = "";
		if (pieces.length > 1)
			this.accountCode = pieces[1];
		else
			this.accountCode = "";
		if (pieces.length > 2)
			this.applicationCode = pieces[2];
		else
			this.applicationCode = "";

		int len;

		// Copy settings
		this.settings.removeAll(this.settings);
		len = profile.getSubscriberSettings().size();
		for (int i = 0; i < len; ++i) {
			final LCSubscriberSettingVO lcSetting = profile.getSubscriberSettings().get(i);
			final Setting setting = new Setting();
			setting.fromLCVO(lcSetting);
			this.settings.add(setting);
		}

		// Copy extensions
		this.extensions.removeAll(this.extensions);
		len = profile.getProfileExtensions().size();
		for (int i = 0; i < len; ++i) {
			final LCProfileExtensionVO lcProfileExtension = profile.getProfileExtensions().get(i);
			final Extension extension = new Extension();
			extension.fromLCVO(lcProfileExtension);
			this.extensions.add(extension);
		}

		// Copy subscribed accounts
		this.subscribedAccounts.removeAll(this.subscribedAccounts);
		len = profile.getSubscribedAccounts().size();
		for (int i = 0; i < len; ++i) {
			final LCSubscribedAccountVO lcSubscriberAccount = profile.getSubscribedAccounts().get(i);
			final SubscribedAccount subscriberAccount = new SubscribedAccount();
			subscriberAccount.fromLCVO(lcSubscriberAccount);
			this.subscribedAccounts.add(subscriberAccount);
		}

		// Copy hashed passwords
		this.hashedPasswords.removeAll(this.hashedPasswords);
		len = profile.getHashedPasswords().size();
		for (int i = 0; i < len; ++i) {
			final LCHashedPasswordVO lcStruct = profile.getHashedPasswords().get(i);
			final HashedPassword struct = new HashedPassword();
			struct.fromVO(lcStruct);
			this.hashedPasswords.add(struct);
		}
	}

	/**
	 * Builds a new LCProfileVO from the scalar fields and appends each converted list element to
	 * the LC object's own lists. subscriberId and the three identity parts are not set directly;
	 * they reach the LC side only if email still carries them in its '#' tail, as fromVO leaves
	 * it.
	 */
	public LCProfileVO toLCVO() {

		final LCProfileVO profile = new LCProfileVO();

		profile.setUpdatedAt(this.updatedAt);
		profile.setFirstName(this.firstName);
		profile.setLastName(this.lastName);
		profile.setMobilePhone(this.mobilePhone);
		profile.setHomePhone(this.homePhone);
		profile.setEmail(this.email);
		profile.setDateOfBirth(this.dateOfBirth);
		profile.setEmergencyContactName(this.emergencyContactName);
		profile.setEmergencyContactEmail(this.emergencyContactEmail);
		profile.setEmergencyContactPhone(this.emergencyContactPhone);
		profile.setGender(this.gender);
		profile.setLanguage(this.language);
		profile.setPrimaryZip(this.primaryZIP);
		profile.setRequiresOTP(this.requiresOTP);
		profile.setRequiresPwdChange(this.requiresPwdChange);
		profile.setRememberPin(this.rememberPin);

		// Copy settings
		for (int i = 0, len = this.settings.size(); i < len; ++i) {
			final Setting setting = this.settings.get(i);
			final LCSubscriberSettingVO lcSetting = setting.toLCVO();
			profile.getSubscriberSettings().add(lcSetting);
		}

		// Copy extensions
		for (int i = 0, len = this.extensions.size(); i < len; ++i) {
			final Extension extension = this.extensions.get(i);
			final LCProfileExtensionVO lcProfileExtension = extension.toLCVO();
			profile.getProfileExtensions().add(lcProfileExtension);
		}

		// Copy subscriber accounts
		for (int i = 0, len = this.subscribedAccounts.size(); i < len; ++i) {
			final SubscribedAccount _account = this.subscribedAccounts.get(i);
			final LCSubscribedAccountVO lcSubscriberAccount = _account.toLCVO();
			profile.getSubscribedAccounts().add(lcSubscriberAccount);
		}

		// Copy hashed passwords
		for (int i = 0, len = this.hashedPasswords.size(); i < len; ++i) {
			final HashedPassword password = this.hashedPasswords.get(i);
			final LCHashedPasswordVO lcPassword = password.toLCVO();
			profile.getHashedPasswords().add(lcPassword);
		}

		return profile;
	}

	/**
	 * Copies the scalar fields from any ProfileVO, including this profile itself, rebuilds email
	 * from the three identity parts, then replaces settings, extensions and subscribed accounts
	 * with converted copies. Hashed passwords and subscriberId are left unchanged.
	 */
	public void fromVO(final ProfileVO profile) {

		this.updatedAt = profile.getUpdatedAt();
		this.firstName = profile.getFirstName();
		this.lastName = profile.getLastName();
		this.mobilePhone = profile.getMobilePhone();
		this.homePhone = profile.getHomePhone();
		this.dateOfBirth = profile.getDateOfBirth();
		this.emergencyContactName = profile.getEmergencyContactName();
		this.emergencyContactEmail = profile.getEmergencyContactEmail();
		this.emergencyContactPhone = profile.getEmergencyContactPhone();
		this.gender = profile.getGender();
		this.language = profile.getLanguage();
		this.primaryZIP = profile.getPrimaryZIP();
		this.requiresOTP = profile.isRequiresOTP();
		this.requiresPwdChange = profile.isRequiresPwdChange();
		this.rememberPin = profile.isRememberPin();
		this.accountCode = profile.getAccountCode();
		this.applicationCode = profile.getApplicationCode();
		this.anonymousId = profile.getAnonymousId();
		this.email = profile.getEmail();

		// We manage the 'email' composite field as <email>#<tail>#<tail>...
		if (this.anonymousId != null && this.anonymousId.length() > 0)
			this.email = "anonymous" + this.anonymousId;
		if (this.accountCode != null && this.accountCode.length() > 0)
			this.email = this.email + "#" + this.accountCode;
		if (this.applicationCode != null && this.applicationCode.length() > 0)
			this.email = this.email + "#" + this.applicationCode;

		// Copy settings
		final List<Setting> settings4 = new ArrayList<Setting>(profile.getSettings());
		this.settings.removeAll(this.settings);
		for (int i = 0, len4 = settings4.size(); i < len4; ++i) {
			final SettingVO setting = settings4.get(i);
			final Setting sett = new Setting();
			sett.fromVO(setting);
			this.settings.add(sett);
		}

		// Copy extensions
		final List<Extension> extensions1 = new ArrayList<Extension>(profile.getExtensions());
		this.extensions.removeAll(this.extensions);
		for (int i = 0, len1 = extensions1.size(); i < len1; ++i) {
			final ExtensionVO myVO = extensions1.get(i);
			final Extension myExt = new Extension();
			myExt.fromVO(myVO);
			this.extensions.add(myExt);
		}

		// Copy subscriber accounts
		final List<SubscribedAccount> accounts3 = new ArrayList<SubscribedAccount>(profile.getSubscribedAccounts());
		this.subscribedAccounts.removeAll(this.subscribedAccounts);
		for (int i = 0, len3 = accounts3.size(); i < len3; ++i) {
			final SubscribedAccountVO myVO = accounts3.get(i);
			final SubscribedAccount myExt = new SubscribedAccount();
			myExt.fromVO(myVO);
			this.subscribedAccounts.add(myExt);
		}
	}

	/**
	 * Edits email in place and returns this profile itself, not a copy. An anonymous profile gets
	 * an empty email; otherwise everything from the first '#' is dropped, so name#ACC#APP becomes
	 * name. A later toSubscriberInfoVO or toLCVO on the same object sees the stripped email, and
	 * toSubscriberInfoVO then finds no '#' and leaves the info email unset in the account and
	 * application cases.
	 */
	public ProfileVO toVO() {

		if (this.anonymousId != null && this.anonymousId.length() != 0)
			this.email = "";
		else {
			final int pos = this.email.indexOf("#");
			if (pos >= 0)
				this.email = this.email.substring(0, pos);
		}

		return this;
	}

	/**
	 * Picks a type code from which identity parts are non-empty. With an anonymousId: 5 when
	 * applicationCode is set, 4 when only accountCode is, else 3. Without one, the same tests give
	 * 2, 1 or 0. applicationCode is tested first, so 5 and 2 do not need an accountCode. The
	 * anonymous branches carry anonymousId and never an email.
	 */
	public SubscriberInfoVO toSubscriberInfoVO() {
		final SubscriberInfoVO info = new SubscriberInfoVO();

		if (this.anonymousId != null && this.anonymousId.length() != 0) {
			if (this.applicationCode != null && this.applicationCode.length() != 0) {
				info.setSubscriberType((short) 5);
				info.setAccountCode(this.accountCode);
				info.setAnonymousId(this.anonymousId);
			}
			else if (this.accountCode != null && this.accountCode.length() != 0) {
				info.setSubscriberType((short) 4);
				info.setAccountCode(this.accountCode);
				info.setAnonymousId(this.anonymousId);
			}
			else {
				info.setSubscriberType((short) 3);
				info.setAnonymousId(this.anonymousId);
			}
		}
		else {
			if (this.applicationCode != null && this.applicationCode.length() != 0) {
				info.setSubscriberType((short) 2);
				info.setAccountCode(this.accountCode);
				// Only the part before the first '#' is sent, so name#ACC#APP gives name; an email
				// with no '#' leaves the info email unset.
				final int pos = this.email.indexOf("#");
				if (pos != -1)
					info.setEmail(this.email.substring(0, pos));
			}
			else if (this.accountCode != null && this.accountCode.length() != 0) {
				info.setSubscriberType((short) 1);
				info.setAccountCode(this.accountCode);
				final int pos = this.email.indexOf("#");
				if (pos != -1)
					info.setEmail(this.email.substring(0, pos));
			}
			else {
				// Sends the whole email unchanged, with no '#' stripping.
				info.setSubscriberType((short) 0);
				info.setEmail(this.email);
			}
		}

		return info;

	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.nordenia.leaplibrary.api.vo.ProfileVO#writeSetting(com.nordenia.
	 * leaplibrary.impl.entities.Setting)
	 */
	@Override
	public void writeSetting(final Setting setting) throws LeapException {
		// Validates the setting, then its key, application, type and value, each non-null and
		// non-empty, and throws what processException builds for the first failing check. The
		// check order decides which code a caller sees when several fields are missing. A valid
		// setting replaces the first entry with the same key and application, or is appended when
		// none matches, so no second entry is added for a pair already present.
		final ServiceBase base = new ServiceBase(LocalizedStringBase.getInstance());

		if (setting == null) {
			throw base.processException(352);
		}
		if (setting.key == null || setting.key.length() == 0) {
			throw base.processException(356);
		}
		if (setting.application == null || setting.application.length() == 0) {
			throw base.processException(353);
		}
		if (setting.type == null || setting.type.length() == 0) {
			throw base.processException(354);
		}
		if (setting.value == null || setting.value.length() == 0) {
			throw base.processException(355);
		}

		SettingVO currentVO;
		boolean found = false;
		for (int i = 0, len = this.settings.size(); i < len; ++i) {
			currentVO = this.settings.get(i);
			if (currentVO.getKey().equals(setting.key)
					&& currentVO.getApplication().equals(setting.application)) {
				// The argument object itself is stored, not a copy, so later changes the caller
				// makes to it show in the profile.
				this.settings.set(i, setting);
				found = true;
				break;
			}
		}
		if (!found) {
			this.settings.add(setting);
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.nordenia.leaplibrary.api.vo.ProfileVO#writeExtension(com.
	 * nordenia.leaplibrary.impl.entities.Extension)
	 */
	@Override
	public void writeExtension(final Extension extension) throws LeapException {
		// Same validate-then-replace-or-append flow as writeSetting, but accountCode is also
		// required and is part of the match. Key, application, type and value failures give the
		// same codes writeSetting uses; the null and accountCode checks have their own.
		final ServiceBase base = new ServiceBase(LocalizedStringBase.getInstance());

		if (extension == null) {
			throw base.processException(361);
		}
		if (extension.key == null || extension.key.length() == 0)
			throw base.processException(356);
		if (extension.application == null || extension.application.length() == 0)
			throw base.processException(353);
		if (extension.type == null || extension.type.length() == 0)
			throw base.processException(354);
		if (extension.value == null || extension.value.length() == 0)
			throw base.processException(355);
		if (extension.accountCode == null || extension.accountCode.length() == 0)
			throw base.processException(313);

		ExtensionVO currentVO;
		boolean found = false;
		for (int i = 0, len = this.extensions.size(); i < len; ++i) {
			currentVO = this.extensions.get(i);
			if (currentVO.getKey().equals(extension.key)
					&& currentVO.getApplication().equals(extension.application)
					&& currentVO.getAccountCode().equals(extension.accountCode)) {
				this.extensions.set(i, extension);
				found = true;
				break;
			}
		}
		if (!found) {
			this.extensions.add(extension);
		}
	}

	/*
	 * (non-Javadoc) Creates an empty object; it is not added to the list.
	 *
	 * @see
	 * com.nordenia.leaplibrary.api.vo.ProfileVO#createExtensionVO()
	 */
	@Override
	public ExtensionVO createExtensionVO() {
		// Built as an Extension, the concrete type writeExtension takes, so the result can be cast
		// back and passed there.
		final ExtensionVO _extension = new Extension();

		return _extension;
	}

	/*
	 * (non-Javadoc) Creates an empty object; it is not added to the list.
	 *
	 * @see
	 * com.nordenia.leaplibrary.api.vo.ProfileVO#createSettingVO()
	 */
	@Override
	public SettingVO createSettingVO() {
		// Built as a Setting, the concrete type writeSetting takes.
		final Setting _setting = new Setting();

		return _setting;
	}

	/*
	 * (non-Javadoc) Creates an empty object; it is not added to the list.
	 *
	 * @see com.nordenia.leaplibrary.api.vo.ProfileVO#createSubscribedAccountVO
	 * ()
	 */
	@Override
	public SubscribedAccountVO createSubscribedAccountVO() {
		// No write method for subscribed accounts exists here; entries join the profile through
		// setSubscribedAccounts or the conversions.
		final SubscribedAccount _account = new SubscribedAccount();

		return _account;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.nordenia.leaplibrary.api.vo.ProfileVO#createExtensionVO(com.
	 * nordenia.leaplibrary.impl.entities.Extension)
	 */
	@Override
	public ExtensionVO createExtensionVO(final Extension source) {
		// Goes through the Extension copy constructor, so the result is a separate object holding
		// source's values and is not placed in the profile.
		final ExtensionVO _vo = new Extension(source);

		return _vo;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.nordenia.leaplibrary.api.vo.ProfileVO#createSettingVO(com.
	 * nordenia.leaplibrary.impl.entities.Setting)
	 */
	@Override
	public SettingVO createSettingVO(final Setting source) {
		// Same copy-constructor route for settings; the copy is not added to settings.
		final SettingVO _vo = new Setting(source);

		return _vo;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.nordenia.leaplibrary.api.vo.ProfileVO#createSubscribedAccountVO
	 * (com.nordenia.leaplibrary.impl.entities.SubscribedAccount)
	 */
	@Override
	public SubscribedAccountVO createSubscribedAccountVO(final SubscribedAccount source) {
		// Same copy-constructor route for subscribed accounts; the copy is not added to the list.
		final SubscribedAccountVO _vo = new SubscribedAccount(source);

		return _vo;
	}
}
