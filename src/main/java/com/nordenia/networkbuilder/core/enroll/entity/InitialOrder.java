package com.nordenia.networkbuilder.core.enroll.entity;

import com.google.gson.annotations.Expose;
import com.nordenia.networkbuilder.core.common.entity.OrderItem;
import com.nordenia.networkbuilder.core.common.entity.Special;

import java.util.ArrayList;
import java.util.List;

/**
 * First order of an enrollee, stored in the enrollment JSON under "InitialOrder". The field names
 * are the JSON keys. Both lists start empty, so a stored order without them reads back as empty.
 */
public class InitialOrder {
	@Expose
	private List<OrderItem> OrderItems = new ArrayList<OrderItem>();
	@Expose
	private List<Special> Specials = new ArrayList<Special>();

	public List<OrderItem> getOrderItems() {
		return OrderItems;
	}

	public void setOrderItems(List<OrderItem> orderItems) {
		OrderItems = orderItems;
	}

	public List<Special> getSpecials() {
		return Specials;
	}
}
