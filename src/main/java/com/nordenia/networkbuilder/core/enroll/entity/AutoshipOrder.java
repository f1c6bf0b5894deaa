/*
 * Flows fill this order through its setters and Gson writes it out; CorporateID, PriceType and
 * AutoshipDay have setters but no getters, so this class never hands them back.
 */
package com.nordenia.networkbuilder.core.enroll.entity;

import com.google.gson.annotations.Expose;
import com.nordenia.networkbuilder.core.common.entity.AutoshipAddress;
import com.nordenia.networkbuilder.core.common.entity.OrderItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Standing (autoship) order: the items shipped every AutoshipDay (the id of the chosen
 * frequency) to AutoshipAddress. The field names are the JSON keys.
 */
public class AutoshipOrder {
	@Expose
	private String CorporateID;
	@Expose
	private String CustomerID;
	@Expose
	private String FirstName;
	@Expose
	private String LastName;
	@Expose
	private String PriceType;
	@Expose
	private String ShipMethod;
	@Expose
	private String AutoshipDay;
	@Expose
	private AutoshipAddress AutoshipAddress;
	/**
	 * Starts empty, and Gson builds the object through the implicit no-arg constructor, so JSON
	 * without OrderItems still reads back as an empty list.
	 */
	@Expose
	private List<OrderItem> OrderItems = new ArrayList<OrderItem>();

	public void setCorporateID(String corporateID) {
		CorporateID = corporateID;
	}

	public String getCustomerID() {
		return CustomerID;
	}

	public void setCustomerID(String customerID) {
		CustomerID = customerID;
	}

	public String getFirstName() {
		return FirstName;
	}

	public void setFirstName(String firstName) {
		FirstName = firstName;
	}

	public String getLastName() {
		return LastName;
	}

	public void setLastName(String lastName) {
		LastName = lastName;
	}

	public void setPriceType(String priceType) {
		PriceType = priceType;
	}

	public String getShipMethod() {
		return ShipMethod;
	}

	public void setShipMethod(String shipMethod) {
		ShipMethod = shipMethod;
	}

	public void setAutoshipDay(String autoshipDay) {
		AutoshipDay = autoshipDay;
	}

	public AutoshipAddress getAutoshipAddress() {
		return AutoshipAddress;
	}

	public void setAutoshipAddress(AutoshipAddress autoshipAddress) {
		AutoshipAddress = autoshipAddress;
	}

	/**
	 * Returns the live list, not a copy: items added through it are serialized with this order.
	 */
	public List<OrderItem> getOrderItems() {
		return OrderItems;
	}

	/**
	 * Replaces the list reference; a list taken earlier from getOrderItems no longer belongs to
	 * this order, and null makes the getter return null.
	 */
	public void setOrderItems(List<OrderItem> orderItems) {
		OrderItems = orderItems;
	}
}
