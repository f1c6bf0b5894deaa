/*
 * Wraps the Order object parsed from the calculate order reply under the JSON key "Order".
 */
package com.nordenia.networkbuilder.core.myorder.entity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.nordenia.networkbuilder.core.common.entity.Product;

import java.util.List;

/**
 * This class represents the entity to parse the calculate order response
 */
public class CalculateOrderResponse {

    @Expose
    @SerializedName("Order")
    private OrderResponse order;
    public List<Product> items;

    public OrderResponse getOrder() {
        return order;
    }

    public void setOrder(OrderResponse order) {
        this.order = order;
    }
}
