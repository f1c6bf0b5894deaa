/*
 * Plain data holder for a prospective enrollee, with public string fields for sponsor, contact,
 * billing and shipping details; toString shows only the name.
 */
package com.nordenia.networkbuilder.shaklee.ui.enroll.entity;

public class Lead {

	public String sponsorUserName;
	public String billingAddress1;
	public String firstName;
	public String requestedNamespace;
	public String billingCity;
	public String phone;
	public String lastName;
	public String billingState;

	public String id;
	public String sponsorId;
	public String billingCountry;
	public String email;
	public String billingZip;
	
	public String enrolled;
	public String createdAt;
		
	
	/**
	 * Joins first and last name with one space; an unset name prints as the text null.
	 */
	@Override
	public String toString() {
		return firstName + " " + lastName;
	}

	public String billingAddress2;
	public String billingAddress3;
	public String shippingAddress1;
	public String shippingAddress2;
	public String shippingAddress3;
	public String shippingCity;
	public String shippingState;
	public String shippingZip;
	public String shippingCountry;
}
