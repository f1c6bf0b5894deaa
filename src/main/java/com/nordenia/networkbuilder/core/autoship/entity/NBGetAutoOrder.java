package com.nordenia.networkbuilder.core.autoship.entity;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

/**
 * Reply of the NBGetAutoship message: the standing orders of a member.
 */
public class NBGetAutoOrder {
	@Expose
	private List<AutoOrder> AutoOrders = new ArrayList<AutoOrder>();

	public List<AutoOrder> getAutoOrders() {
		return AutoOrders;
	}
}
