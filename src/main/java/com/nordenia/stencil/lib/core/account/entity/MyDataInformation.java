package com.nordenia.stencil.lib.core.account.entity;

/**
 * Name and e-mail of the current profile.
 */
public class MyDataInformation {
	public String firstName;
	public String lastName;
	public String email;
}
