/*
 * Reads the current profile's account data and writes it back in two separate parts; each call may
 * fail with LeapException.
 */
package com.nordenia.stencil.lib.core.account;

import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.stencil.lib.core.account.entity.MyData;
import com.nordenia.stencil.lib.core.account.entity.MyDataAddress;
import com.nordenia.stencil.lib.core.account.entity.MyDataInformation;

/**
 * Account data of the current profile.
 */
public interface AccountService {

	MyData getMyData() throws LeapException;

	/**
	 * Writes only the fields MyDataAddress holds; name and e-mail go through
	 * updateMyInformationData.
	 */
	void updateMyAddressData(MyDataAddress myData) throws LeapException;

	void updateMyInformationData(MyDataInformation myData) throws LeapException;
}
