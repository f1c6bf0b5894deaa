/*
 * Gson fills these fields by matching their names to the JSON keys; with no setters, callers only
 * read what deserialization stored.
 */
package com.nordenia.networkbuilder.core.autoship.entity;

import com.google.gson.annotations.Expose;
import com.nordenia.networkbuilder.core.common.entity.AutoshipAddress;

/**
 * One standing order of an NBGetAutoship reply.
 */
public class AutoOrder {
	@Expose
	private String CustomerID;
	@Expose
	private String FirstName;
	@Expose
	private String LastName;
	@Expose
	private String ShipMethod;
	/**
	 * Named like its type; in expressions here the name means the field.
	 */
	@Expose
	private AutoshipAddress AutoshipAddress;

	public String getCustomerID() {
		return CustomerID;
	}

	public String getFirstName() {
		return FirstName;
	}

	public String getLastName() {
		return LastName;
	}

	public String getShipMethod() {
		return ShipMethod;
	}

	public AutoshipAddress getAutoshipAddress() {
		return AutoshipAddress;
	}
}
