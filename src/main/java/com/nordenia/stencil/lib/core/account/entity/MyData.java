/*
 * Holds the profile's id, login, name, e-mail, birth date, address and phone as plain public
 * strings, with no checks.
 */
package com.nordenia.stencil.lib.core.account.entity;

/**
 * Snapshot of the current profile's account data.
 */
public class MyData {
	public String subscriberId;
	public String username;
	public String firstName;
	public String lastName;
	public String email;
	public String birthDate;
	public String address1;
	public String address2;
	public String city;
	public String state;
	public String zip;
	public String phone;
}
