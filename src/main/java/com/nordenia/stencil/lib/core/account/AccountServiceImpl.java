/*
 * Reads and updates the signed-in user's account details held in the mobile library's current
 * profile. The constructor registers the service with the director at priority 1, and its
 * notifyLogin, executePoissonPill and prepare hooks do nothing. Email is kept as a profile setting
 * matched by key and application code. Address and phone fields are profile extensions matched by
 * key, the "default_info" type, account code and application code, with both codes read from
 * string resources. getMyData gathers these into a MyData; the two update methods change matching
 * entries in place or write new ones, then call updateProfile once.
 */
package com.nordenia.stencil.lib.core.account;

import android.app.Application;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.api.vo.ExtensionVO;
import com.nordenia.leaplibrary.api.vo.ProfileVO;
import com.nordenia.leaplibrary.api.vo.SettingVO;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.impl.AccountNamedServiceImpl;
import com.nordenia.leaplibrary.impl.ProfileServiceImpl;
import com.nordenia.leaplibrary.impl.entities.Extension;
import com.nordenia.leaplibrary.impl.entities.Setting;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.account.entity.MyData;
import com.nordenia.stencil.lib.core.account.entity.MyDataAddress;
import com.nordenia.stencil.lib.core.account.entity.MyDataInformation;
import com.nordenia.stencil.lib.core.director.DirectorService;

import java.text.SimpleDateFormat;

class AccountServiceImpl extends com.nordenia.stencil.lib.core.director.Module implements AccountService {

	public static final String DOMAIN = "StencilMyAccount";
	
	private static final int PRIORITY = 1;

	private static final String SETTING_TYPE  = "String";
	private static final String EXTENSION_TYPE = "default_info";
	
	private static final String EMAIL = "email";
	private static final String DEFAULT_ADDRESS1 = "default_address_1";
	private static final String DEFAULT_ADDRESS2 = "default_address_2";
	private static final String DEFAULT_CITY = "default_city";
	private static final String DEFAULT_STATE = "default_state";
	private static final String DEFAULT_ZIP = "default_zip";
	private static final String DEFAULT_PHONE = "default_phone";
	
    private final String configAccountCode;
    private final String configApplicationCode;
    
	/**
	 * Guice fills this field after the constructor returns, so the constructor must not use it;
	 * only the later method calls do.
	 */
	@Inject
    private	MobileLibraryManager   mobileLibraryManager;      
    
    @Inject 
    public AccountServiceImpl(final DirectorService director, 
    		final Application application) {
    	
        super(PRIORITY);
        // The module registers itself during construction, before field injection, so the director
        // holds it before mobileLibraryManager is set.
        director.addModule(this);        
        this.configAccountCode = application.getString(R.string.ACCOUNT_CODE);
        this.configApplicationCode= application.getString(R.string.APPLICATION_CODE);
        
    }
    
	
	//PRIVATE METHODS
	//---------------------------------------------------
	
	private SettingVO findSetting(ProfileVO profileVO, String key) {
		
		// Returns the first setting whose key and application code both match, or null when none
		// does, including when the profile has no settings.
		SettingVO response = null;
		
		for (final SettingVO settingItemVO  : profileVO.getSettings()) {
			if (settingItemVO.getKey().equals(key) 
					&&
					settingItemVO.getApplication().equals(this.configApplicationCode)) {
				response = settingItemVO;
				break;
			}
		}
		
		return response;

	}
	
	
	private ExtensionVO findExtension(ProfileVO profileVO, String key) {
		
		// All four of key, type, account code and application code must match; the first hit wins
		// and null means no extension exists yet.
		ExtensionVO response = null;
		
		for (final ExtensionVO extensionItemVO  : profileVO.getExtensions()) {
			if ((		extensionItemVO.getKey().equals(key) 
					&&	extensionItemVO.getType().equals(EXTENSION_TYPE)
					&&	extensionItemVO.getAccountCode().equals(this.configAccountCode)	
					&&	extensionItemVO.getApplication().equals(this.configApplicationCode)
				) ) {
							
				response = extensionItemVO;
				break;
			}
		}
		
		return response;

	}

	
	private void saveSetting(final ProfileVO profileVO, final String key, final String value) throws LeapException { 
		
		SettingVO settingVO = findSetting(profileVO, key);
		// An existing setting is only modified in place, and writeSetting runs only for a new one.
		// A write failure is thrown to the caller, so it does not continue to updateProfile.
		if ( settingVO != null) {
			settingVO.setValue(value);
		} else {
			settingVO = profileVO.createSettingVO();
			settingVO.setKey(key);
			settingVO.setValue(value);
			settingVO.setType(SETTING_TYPE);
			settingVO.setApplication(this.configApplicationCode);
			
			profileVO.writeSetting((Setting)settingVO);
		}
		
	}
	
	
	private void saveExtension(final ProfileVO profileVO, final String key, final String value) { 
		
		ExtensionVO extensionVO = findExtension(profileVO, key);
		
		if ( extensionVO != null) {
			// Unlike saveSetting, a failure to write a new extension is only printed and not
			// thrown, so updateMyAddressData continues and still calls updateProfile.
			extensionVO.setValue(value);
		} else {
			extensionVO = profileVO.createExtensionVO();
			extensionVO.setKey(key);
			extensionVO.setValue(value);
			extensionVO.setType(EXTENSION_TYPE);
			extensionVO.setAccountCode(this.configAccountCode);
			extensionVO.setApplication(this.configApplicationCode);
			
			try {				
				profileVO.writeExtension((Extension)extensionVO);
			} catch (LeapException e) {
				e.printStackTrace();
			}
		}
	}
	
	
	private boolean isEmailInUse(String email) throws LeapException {
		
		// The cast to the concrete implementation is what gives access to an isEmailInUse check
		// limited to the configured account code.
		final AccountNamedServiceImpl accountNamedService = (AccountNamedServiceImpl) this.mobileLibraryManager.getAccountNamedService();
		return accountNamedService.isEmailInUse(email, this.configAccountCode);
		
	}
	
	
	//OVERRIDE METHODS
	//---------------------------------------------------
	
	@Override
	public void notifyLogin(final String subscriberId) {
	}
	
	/**
	 * Like notifyLogin and prepare, this director hook has an empty body, so the module does no
	 * work when it is called.
	 */
	@Override
	public void executePoissonPill(final String subscriberId) {
	}
	
	@Override
	public void prepare() {
	}

	
	@Override
	public MyData getMyData() throws LeapException {
		
        final ProfileVO profile =  this.mobileLibraryManager.getProfileService().getCurrentProfile();
        MyData myData = new MyData();		
        myData.subscriberId = profile.getSubscriberId();
        myData.username = profile.getEmail();
        myData.firstName  = profile.getFirstName();
        myData.lastName = profile.getLastName();
        // The email setting wins only when it holds a non-empty value. For example, a stored "" or
        // a missing setting falls back to the profile's email, which is also used as the username.
        final SettingVO settingVO = findSetting(profile, EMAIL);
        if (settingVO!= null ) myData.email = settingVO.getValue();
		if (myData.email == null || myData.email.equals("")) {
			myData.email = profile.getEmail();
		}
        // The pattern writes the month without a leading zero, a two-digit day and a four-digit
        // year, separated by hyphens.
        SimpleDateFormat sdfDate = new SimpleDateFormat("M-dd-yyyy");
		myData.birthDate = sdfDate.format(profile.getDateOfBirth());
		// Each missing extension leaves its MyData field at its default, so callers may get null
		// address, city, state, zip or phone values.
		ExtensionVO extensionVO = findExtension(profile, DEFAULT_ADDRESS1);
		if (extensionVO!= null ) myData.address1 = extensionVO.getValue();
		extensionVO = findExtension(profile, DEFAULT_ADDRESS2);
		if (extensionVO!= null ) myData.address2 = extensionVO.getValue();
		extensionVO = findExtension(profile, DEFAULT_CITY);
		if (extensionVO!= null ) myData.city = extensionVO.getValue();
		extensionVO = findExtension(profile, DEFAULT_STATE);
		if (extensionVO!= null ) myData.state = extensionVO.getValue();
		extensionVO = findExtension(profile, DEFAULT_ZIP);
		if (extensionVO!= null ) myData.zip = extensionVO.getValue();
		extensionVO = findExtension(profile, DEFAULT_PHONE);
		if (extensionVO!= null ) myData.phone = extensionVO.getValue();
		return myData;
	}


	@Override
	public void updateMyAddressData(final MyDataAddress myData) throws LeapException{
		
		final ProfileServiceImpl profileService = (ProfileServiceImpl) this.mobileLibraryManager.getProfileService();
        final ProfileVO profileVO =  profileService.getCurrentProfile();
		
		// All six fields go through saveExtension against the same profile object, so one
		// updateProfile call at the end sends every change together.
		saveExtension(profileVO, DEFAULT_ADDRESS1, myData.address1);
		saveExtension(profileVO, DEFAULT_ADDRESS2, myData.address2);
		saveExtension(profileVO, DEFAULT_CITY, myData.city);
		saveExtension(profileVO, DEFAULT_STATE, myData.state);
		saveExtension(profileVO, DEFAULT_ZIP, myData.zip);
		saveExtension(profileVO, DEFAULT_PHONE, myData.phone);
		
		profileService.updateProfile(profileVO);
		
	}
	
	
	@Override
	public void updateMyInformationData(MyDataInformation myData) throws LeapException{
		
		  String email = myData.email;
		
		  final ProfileServiceImpl profileService = (ProfileServiceImpl) this.mobileLibraryManager.getProfileService();
	      final ProfileVO profileVO =  profileService.getCurrentProfile();		
	      
	      // The uniqueness lookup runs only when the email differs from the profile's current one.
	      // Keeping one's own email never counts as in use.
	      if (!email.equals(profileVO.getEmail())) {
				if (isEmailInUse(email)) {
					// The exception, with code 1 in the StencilMyAccount domain, is thrown before
					// any profile field is changed, so a rejected email leaves the profile
					// untouched.
					LeapException leapException = new LeapException(1, DOMAIN);
	                leapException.setDescription("Username existing");				
					throw leapException;
				}
	      }
	      
	      profileVO.setEmail(email);
	      profileVO.setFirstName(myData.firstName);
	      profileVO.setLastName(myData.lastName);
	      
	      // The email goes both into the profile and into the email setting that getMyData reads
	      // first. If writing a new setting fails, the exception propagates and updateProfile is
	      // skipped.
	      saveSetting(profileVO, EMAIL, email);	
	      profileService.updateProfile(profileVO);

	}
	
}
