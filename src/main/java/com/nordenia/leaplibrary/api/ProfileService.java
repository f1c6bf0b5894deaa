package com.nordenia.leaplibrary.api;

import com.nordenia.leaplibrary.api.delegates.ProfileServiceDelegate;
import com.nordenia.leaplibrary.api.vo.LinkedAccountProfileVO;
import com.nordenia.leaplibrary.api.vo.ProfileVO;
import com.nordenia.leaplibrary.api.vo.SubscriberInfoVOList;
import com.nordenia.leaplibrary.commons.error.LeapException;

/************************************************************************ 
 *
 * Service that provides profile-related operations
 * 
 ************************************************************************/
public interface ProfileService {

	/**
	 * Retrieves the current (local) profile of the logged in user. Throws error if not logged in.
	 *  
	 * @throws LeapException if the user is not logged in or general error is encountered.
	 */
	public ProfileVO getCurrentProfile() throws LeapException;
	
	/**
	 * @exclude
	 * Returns the linked account's subscriberID for the linked account user (if any). 
	 */
	public String getCurrentSubscriber();
	
	/**
	 * @exclude
	 * Checks the linked account identity service for user profile changes
	 */
	public void retrieveProfile(ProfileServiceDelegate delegate);
	
	/**
	 * Save local (ProfileVO) profile changes back to the linked account identity service (on behalf of the current user)
	 */
	public void updateProfile(ProfileVO profileVO, ProfileServiceDelegate delegate);

	/**
	 * Save local (LinkedAccountProfileVO) profile changes back to the linked account identity service for the given subscriberId.
	 */
	public void updateLinkedAccountProfile(LinkedAccountProfileVO profileVO, String subscriberId, ProfileServiceDelegate delegate);
	
	/**
	 * Logs out the current user, resetting the local profile to an "anonymous" state.
	 */
	public void logout() throws LeapException;
	
	/**
	 * Submits a password change request for the current user
	 */	
	public void changePassword(String oldPassword, String newPassword, ProfileServiceDelegate delegate);

	/**
	 * Returns extended profile information for the user with the given subscriberId. 
	 */	
	public void getLinkedAccountProfile(String subscriberId, ProfileServiceDelegate delegate);
	
	/**
	 * @exclude
	 */	
	public SubscriberInfoVOList localProfileEmailList() throws LeapException;
	
	/**
	 * @exclude
	 */	
	public boolean isLogged();
	
	/**
	 * @exclude
	 */	
	public String randomMask();
	
	
}
