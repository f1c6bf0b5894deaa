/*
 * Holds one postal address with contact name and phone as public strings marked for Gson;
 * createEmpty returns an instance whose fields are all null.
 */
package com.nordenia.networkbuilder.core.common.entity;

import com.google.gson.annotations.Expose;

public class Address {
	@Expose
	public String FirstName;
	@Expose
	public String LastName;
	@Expose
	public String Phone;
	@Expose
	public String Address1;
	@Expose
	public String Address2;
	@Expose
	public String Address3;
	@Expose
	public String City;
	@Expose
	public String State;
	@Expose
	public String Zip;
	@Expose
	public String Country;
	@Expose
	public String County;
	
	public static Address createEmpty()
	{
		Address address = new Address();
		
		return address;
	}

}
