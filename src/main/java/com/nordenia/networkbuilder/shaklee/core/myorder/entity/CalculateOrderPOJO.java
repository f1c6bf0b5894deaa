/*
 * Wraps a CalculateOrder under the JSON key "Order" so Gson can write or read it as one object;
 * order stays null until set.
 */
package com.nordenia.networkbuilder.shaklee.core.myorder.entity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.nordenia.networkbuilder.core.myorder.entity.CalculateOrder;

public class CalculateOrderPOJO {
	
	@Expose
	@SerializedName("Order")
	private CalculateOrder order;

	public CalculateOrder getOrder() {
		return order;
	}

	public void setOrder(CalculateOrder order) {
		this.order = order;
	}
}
