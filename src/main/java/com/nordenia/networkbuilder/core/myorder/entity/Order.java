/*
 * The My Order steps set each field through its setter and Gson writes the whole object; only
 * OrderItems and Specials can be read back through getters.
 */
package com.nordenia.networkbuilder.core.myorder.entity;

import com.google.gson.annotations.Expose;
import com.nordenia.networkbuilder.core.common.entity.Address;
import com.nordenia.networkbuilder.core.common.entity.OrderItem;
import com.nordenia.networkbuilder.core.common.entity.ShippingAddress;
import com.nordenia.networkbuilder.core.common.entity.Special;

import java.util.ArrayList;
import java.util.List;

/**
 * The order of the My Order flow, stored under "Order" in the flow JSON and sent in the order
 * messages; the field names are the JSON keys. Specials is only filled in replies (GetSpecials)
 * and is null when the reply has none.
 */
public class Order {
	@Expose
	private String CorporateID;
	@Expose
	private String SponsorID;
	@Expose
	private String FirstName;
	@Expose
	private String LastName;
	@Expose
	private String Email;
	@Expose
	private String Phone;
	@Expose
	private String Mobile;
	@Expose
	private String OrderType;
	@Expose
	private String PriceType;
	@Expose
	private String ShipMethod;
	/**
	 * The shipping side has its own ShippingAddress type, while the billing side reuses the plain
	 * Address entity.
	 */
	@Expose
	private ShippingAddress ShippingAddress;
	@Expose
	private Address BillingAddress;
	/**
	 * Unlike Specials this list has an initializer, and Gson keeps it through the implicit no-arg
	 * constructor, so a stored order without the key reads back with an empty list.
	 */
	@Expose
	private List<OrderItem> OrderItems = new ArrayList<OrderItem>();
	@Expose
	private List<Special> Specials;

	public void setCorporateID(String corporateID) {
		CorporateID = corporateID;
	}

	public void setSponsorID(String sponsorID) {
		SponsorID = sponsorID;
	}

	public void setFirstName(String firstName) {
		FirstName = firstName;
	}

	public void setLastName(String lastName) {
		LastName = lastName;
	}

	public void setEmail(String email) {
		Email = email;
	}

	public void setPhone(String phone) {
		Phone = phone;
	}

	public void setMobile(String mobile) {
		Mobile = mobile;
	}

	public void setOrderType(String orderType) {
		OrderType = orderType;
	}

	public void setPriceType(String priceType) {
		PriceType = priceType;
	}

	public void setShipMethod(String shipMethod) {
		ShipMethod = shipMethod;
	}

	public void setShippingAddress(ShippingAddress shippingAddress) {
		ShippingAddress = shippingAddress;
	}

	public void setBillingAddress(Address billingAddress) {
		BillingAddress = billingAddress;
	}

	/**
	 * Returns the live list, not a copy, so edits through it change what this order serializes.
	 */
	public List<OrderItem> getOrderItems() {
		return OrderItems;
	}

	/**
	 * Replaces the reference; a list taken earlier from getOrderItems stops belonging to this
	 * order.
	 */
	public void setOrderItems(List<OrderItem> orderItems) {
		OrderItems = orderItems;
	}

	public List<Special> getSpecials() {
		return Specials;
	}
}
