package com.nordenia.leaplibrary.api.delegates;

import com.nordenia.leaplibrary.api.vo.LinkedAccountProfileVO;
import com.nordenia.leaplibrary.api.vo.ProfileVO;
import com.nordenia.leaplibrary.commons.error.LeapError;

/**
 * Service delegate for {@link com.nordenia.leaplibrary.api.ProfileService}.
 * 
 */
public interface ProfileServiceDelegate {

	/**
	 * Called after a request to update the user's profile succeeds
	 */
	public void updateProfileSuccessful();

	/**
	 * Called if an error occurs while updating the user's profile.
	 */
	public void updateProfileFailed(LeapError error);

	/**
	 * Inform the application of the current user's profile.
	 * 
	 */
	public void retrieveProfileSuccessful(ProfileVO profileVO);

	/**
	 * Called if the lookup for current user's profile fails, ex. due to network issue.  
	 */
	public void retrieveProfileFailed(LeapError error);

	/**
	 * Called when a password change succeeds
	 */
	public void changePasswordSuccessful();

	/**
	 * Called when a password change fails to complete successfully (ex. wrong current password)
	 */
	public void changePasswordFailed(LeapError error);

	/**
	 * Inform the application about the profile found by a linked account profile lookup. 
	 */
	public void getLinkedAccountProfileSuccessful(LinkedAccountProfileVO profileVO);

	/**
	 * Inform the application about a failed linked account profile lookup. 
	 */
	public void getLinkedAccountProfileFailed(LeapError error);

	/**
	 * Inform the application about successful linked account profile update
	 */
	public void updateLinkedAccountProfileSuccessful();
	
	/**
	 *  Inform the application about linked account profile update failure
	 */
	public void updateLinkedAccountProfileFailed(LeapError error);
}
