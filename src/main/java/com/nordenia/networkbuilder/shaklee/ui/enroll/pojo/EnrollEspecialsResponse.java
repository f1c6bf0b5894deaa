/*
 * Gson response model for the enrollment specials call, holding a response status, a consumer
 * string and a list of orders. JSON keys match the capitalized field names, and every field is
 * marked Expose for serializers that honor it.
 */
package com.nordenia.networkbuilder.shaklee.ui.enroll.pojo;

import com.google.gson.annotations.Expose;
import com.nordenia.networkbuilder.core.common.entity.ResponseStatus;
import com.nordenia.networkbuilder.core.myorder.entity.Order;

import java.util.ArrayList;
import java.util.List;

public class EnrollEspecialsResponse {
	@Expose
	private ResponseStatus ResponseStatus;
	
    @Expose
    private String Consumer;
    /**
     * Starts as an empty list, so getOrders returns a list until setOrders replaces it.
     */
    @Expose
    private List<Order> Orders = new ArrayList<Order>();


    public String getConsumer() {
        return Consumer;
    }

    public void setConsumer(String Consumer) {
        this.Consumer = Consumer;
    }

    public List<Order> getOrders() {
        return Orders;
    }

    public void setOrders(List<Order> Orders) {
        this.Orders = Orders;
    }

	public ResponseStatus getResponseStatus() {
		return ResponseStatus;
	}

	public void setResponseStatus(ResponseStatus responseStatus) {
		ResponseStatus = responseStatus;
	}
}
