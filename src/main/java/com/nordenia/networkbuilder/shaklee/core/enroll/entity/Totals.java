/*
 * Holds the money, tax, shipping, PV and UV figures for an initial order and an autoship order.
 * Every field carries Gson's @Expose, so it is included when Gson is set to serialize only exposed
 * fields. calculate() adds each initial-order value to its autoship counterpart to fill the four
 * combined fields. It has to run after both orders' figures are set, and before subtotal, total,
 * totalPv or totalUv are read.
 */
package com.nordenia.networkbuilder.shaklee.core.enroll.entity;

import com.google.gson.annotations.Expose;

public class Totals {

    public static final String TAG = "TOTALS";

    @Expose
    public double subtotal;
    @Expose
    public double initialOrderSubtotalAmount;
    @Expose
    public double autoshipOrderSubtotal;
    @Expose
    public double initialOrderTaxPercent;
    @Expose
    public double initialOrderTaxAmount;
    @Expose
    public int totalPv;
    @Expose
    public int initialOrderTotalPV;
    @Expose
    public int autoshipOrderPv;
    @Expose
    public int totalUv;
    @Expose
    public int initialOrderTotalUV;
    @Expose
    public int autoshipOrderUv;
    @Expose
    public double total;
    @Expose
    public double initialOrderTotalAmount;
    @Expose
    public double autoshipOrderTotal;
    @Expose
    public double autoshipOrderShipTaxPercent;
    @Expose
    public double autoshipOrderShippingTax;
    @Expose
    public double initialOrderSalesTaxableAmount;
    @Expose
    public String initialOrderTaxCode;
    @Expose
    public double initialOrderShippingCost;
    @Expose
    public String initialOrderShipTaxCode;
    @Expose
    public double initialOrderShipTaxPercent;
    @Expose
    public double initialOrderAdjustment;
    @Expose
    public double initialOrderShippingTax;
    @Expose
    public double autoshipOrderShippingCost;
    @Expose
    public double autoshipOrderTaxesAmount;
    @Expose
    public double autoshipOrderTaxesPercent;


    /**
     * Overwrites the combined fields from the per-order ones, so calling it twice gives the same
     * result. For example, an initial subtotal of 50.0 and an autoship subtotal of 30.0 give a
     * subtotal of 80.0.
     */
    public void calculate() {
        subtotal = initialOrderSubtotalAmount + autoshipOrderSubtotal;
        total = initialOrderTotalAmount + autoshipOrderTotal;
        // PV and UV are int sums, so fractional points cannot be represented here.
        totalPv = initialOrderTotalPV + autoshipOrderPv;
        totalUv = initialOrderTotalUV + autoshipOrderUv;
    }
}
