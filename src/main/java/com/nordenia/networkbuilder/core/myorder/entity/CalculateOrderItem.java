package com.nordenia.networkbuilder.core.myorder.entity;

import com.google.gson.annotations.Expose;

/**
 * An item of a CalculateOrder request, read from the stored Order.OrderItems.
 */
public class CalculateOrderItem {
    @Expose
    public String Sku;
    @Expose
    public int Qty;
    @Expose
    public double Price;
    @Expose
    public double PV;
    @Expose
    public double UV;
}
