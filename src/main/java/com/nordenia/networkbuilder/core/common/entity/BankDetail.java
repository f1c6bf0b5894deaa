package com.nordenia.networkbuilder.core.common.entity;

import com.google.gson.annotations.Expose;

/**
 * Bank of a member: Name holds the bank id of the Banks feed, Account the account number.
 */
public class BankDetail {
	@Expose
	public String Name;
	@Expose
	public String Account;
}
