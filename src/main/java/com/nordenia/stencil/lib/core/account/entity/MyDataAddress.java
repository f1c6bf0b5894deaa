package com.nordenia.stencil.lib.core.account.entity;

/**
 * Default address and phone of the current profile.
 */
public class MyDataAddress {
	public String address1;
	public String address2;
	public String city;
	public String state;
	public String zip;
	public String phone;
}
