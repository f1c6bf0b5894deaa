/*
 * Keeps money and PV figures for the initial and autoship orders separately, and folds them into
 * combined fields on request.
 */
package com.nordenia.networkbuilder.core.enroll.entity;

import com.google.gson.annotations.Expose;

/**
 * Represents the totals of the order to submit in Enroll API
 */
public class Totals {

    /**
     * Static, so Gson leaves it out of serialization by default.
     */
    public static final String TAG = "TOTALS";
    @Expose
    public double subtotal;
    @Expose
    public double total;
    @Expose
    public int totalPv;

    @Expose
    public int initialOrderPv;
    @Expose
    public double initialOrderSubtotal;
    @Expose
    public double initialOrderShippingCost;
    @Expose
    public double initialOrderTaxesPercent;
    @Expose
    public double initialOrderTaxesAmount;
    @Expose
    public double initialOrderShippingTax;
    @Expose
    public double initialOrderShipTaxPercent;
    @Expose
    public double initialOrderTotal;

    @Expose
    public int autoshipOrderPv;
    @Expose
    public double autoshipOrderSubtotal;
    @Expose
    public double autoshipOrderShippingCost;
    @Expose
    public double autoshipOrderTaxesPercent;
    @Expose
    public double autoshipOrderTaxesAmount;
    @Expose
    public double autoshipOrderShippingTax;
    @Expose
    public double autoshipOrderShipTaxPercent;
    @Expose
    public double autoshipOrderTotal;

    /**
     * Calculate the totals
     */
    public void calculate(){

        // Only this method refreshes the three combined fields, so call it after the per-order
        // fields are set: subtotals 50.0 and 30.0 give 80.0, and PV 100 and 40 give 140.
        this.subtotal = this.initialOrderSubtotal + this.autoshipOrderSubtotal;
        this.total = this.initialOrderTotal + this.autoshipOrderTotal;
        this.totalPv = this.initialOrderPv + this.autoshipOrderPv;
    }
}
