/*
 * Holds the Order part of a calculate-order reply: a response status, the totals and the priced
 * order lines. updateProducts copies the price, volume and stock figures from those lines onto the
 * caller's products, matched by Sku, and flags products that cannot be filled.
 */
package com.nordenia.networkbuilder.core.myorder.entity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.nordenia.networkbuilder.core.common.entity.OrderItem;
import com.nordenia.networkbuilder.core.common.entity.Product;
import com.nordenia.networkbuilder.core.common.entity.ResponseStatus;

import java.util.List;

/**
 * This class represents the entity to parse the calculate order response
 */
public class OrderResponse {

 @Expose
    @SerializedName("ResponseStatus")
    private ResponseStatus responseStatus;
    @Expose
    @SerializedName("OrderTotal")
    private OrderTotal orderTotal;
    @Expose
    @SerializedName("OrderItems")
    public List<OrderItem> items;

    /**
     * @return The orderTotal
     */
    public OrderTotal getOrderTotal() {
        return orderTotal;
    }

    /**
     * @param orderTotal The orderTotal
     */
    public void setOrderTotal(OrderTotal orderTotal) {
        this.orderTotal = orderTotal;
    }



    /**
     * @return The responseStatus
     */
    public ResponseStatus getResponseStatus() {
        return responseStatus;
    }

    /**
     * @param responseStatus The ResponseStatus
     */
    public void setResponseStatus(ResponseStatus responseStatus) {
        this.responseStatus = responseStatus;
    }

    public List<OrderItem> getItems() {
        return items;
    }

    public void setItems(List<OrderItem> items) {
        this.items = items;
    }

    public void updateProducts(List<Product> itms) {
        // Every product is checked against every order line, so a later line with the same Sku
        // overwrites figures copied from an earlier one. items and each product's Sku must be
        // non-null, or a NullPointerException is thrown.
        for (Product item : itms) {
            for (OrderItem orderItem : this.items) {
                if (item.Sku.equals(orderItem.Sku)) {
                    item.Price = orderItem.Price;
                    item.PV = orderItem.PV;
                    item.UV = orderItem.UV;
                    item.availQty = orderItem.AvailQty;
                    item.bkOdrQty = orderItem.BkOdrQty;

                    // A product conflicts when stock is below Qty, or when neither stock nor
                    // backorder exists: Qty 3 with availQty 2 conflicts, while Qty 2 with availQty
                    // 5 does not. The flag is only set here, never cleared.
                    if ( item.availQty < item.Qty || (item.availQty == 0 && item.bkOdrQty == 0)){
                        item.hasConflict = true;
                    }
                }
            }
        }
    }
}
