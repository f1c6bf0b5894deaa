/*
 * Holds the money, tax, shipping and volume figures of one calculated order, as doubles apart from
 * the two tax code strings, with a getter and setter for each. Each field carries @Expose without
 * @SerializedName, so Gson uses the capitalised field names as JSON keys. Nothing here computes or
 * checks one figure from the others: TotalAmount is stored as received, not derived from
 * SubtotalAmount, TaxAmount and ShippingCost.
 */
package com.nordenia.networkbuilder.core.myorder.entity;

import com.google.gson.annotations.Expose;

public class OrderTotal {

    /**
     * Adjustment defaults to 0.0 when absent from the JSON, like every double here, so a zero
     * cannot be told apart from a missing value.
     */
    @Expose
    private double Adjustment;
    @Expose
    private double SubtotalAmount;
    @Expose
    private double ShipTaxPercent;
    @Expose
    private double TaxPercent;
    @Expose
    private double ShippingCost;
    @Expose
    private double TaxAmount;
    @Expose
    private double TotalAmount;
    /**
     * TotalPV and TotalUV are doubles here, so fractional volume is kept as received.
     */
    @Expose
    private double TotalPV;
    @Expose
    private double SalesTaxableAmount;
    @Expose
    private double TotalUV;
    /**
     * The tax codes are plain strings passed through without interpretation.
     */
    @Expose
    private String TaxCode;
    @Expose
    private String ShipTaxCode;
    @Expose
    private double ShippingTax;

    /**
     *
     * @return
     * The TotalAmount
     */
    public double getTotalAmount() {
        return TotalAmount;
    }

    /**
     *
     * @param TotalAmount
     * The TotalAmount
     */
    public void setTotalAmount(double TotalAmount) {
        this.TotalAmount = TotalAmount;
    }

    /**
     *
     * @return
     * The TaxAmount
     */
    public double getTaxAmount() {
        return TaxAmount;
    }

    /**
     *
     * @param TaxAmount
     * The TaxAmount
     */
    public void setTaxAmount(double TaxAmount) {
        this.TaxAmount = TaxAmount;
    }

    /**
     *
     * @return
     * The SubtotalAmount
     */
    public double getSubtotalAmount() {
        return SubtotalAmount;
    }

    /**
     *
     * @param SubtotalAmount
     * The SubtotalAmount
     */
    public void setSubtotalAmount(double SubtotalAmount) {
        this.SubtotalAmount = SubtotalAmount;
    }

    /**
     *
     * @return
     * The ShippingTax
     */
    public double getShippingTax() {
        return ShippingTax;
    }

    /**
     *
     * @param ShippingTax
     * The ShippingTax
     */
    public void setShippingTax(double ShippingTax) {
        this.ShippingTax = ShippingTax;
    }

    /**
     *
     * @return
     * The ShippingTaxPercent
     */
    public double getShipTaxPercent() {
        // Returns the shipping tax rate. It is a separate field from TaxPercent, so each rate
        // comes back exactly as received.
        return ShipTaxPercent;
    }

    /**
     *
     * @param ShipTaxPercent
     * The ShippingTaxPercent
     */
    public void setShipTaxPercent (double ShipTaxPercent) {
        this.ShipTaxPercent = ShipTaxPercent;
    }

    /**
     *
     * @return
     * The ShippingAmount
     */
    public double getShippingCost() {
        return ShippingCost;
    }

    /**
     *
     * @param ShippingCost
     * The ShippingAmount
     */
    public void setShippingCost(double ShippingCost) {
        this.ShippingCost = ShippingCost;
    }

    /**
     *
     * @return
     * The TaxPercent
     */
    public double getTaxPercent() {
        return TaxPercent;
    }

    /**
     *
     * @param TaxPercent
     * The TaxPercent
     */
    public void setTaxPercent(double TaxPercent) {
        this.TaxPercent = TaxPercent;
    }

    /**
     *
     * @return
     * The TotalPV
     */
    public double getTotalPV() {
        return TotalPV;
    }

    /**
     *
     * @param totalPV
     * The TotalPV
     */
    public void setTotalPV(double totalPV) {
        this.TotalPV = totalPV;
    }

     /**
     *
     * @return
     * The TotalUV
     */
    public double getTotalUV() {
        return TotalUV;
    }

    /**
     *
     * @param totalUV
     * The TotalUV
     */
    public void setTotalUV(double totalUV) {
        this.TotalUV = totalUV;
    }


    public double getAdjustment() {
        return Adjustment;
    }

    /**
     * There are two overloads of setAdjustment. A whole-number argument such as setAdjustment(5)
     * picks this int version and stores 5.0, while setAdjustment(2.5) picks the double version.
     * Both write the same field.
     */
    public void setAdjustment(int adjustment) {
        this.Adjustment = adjustment;
    }

    public String getTaxCode() {
        return TaxCode;
    }

    public void setTaxCode(String taxCode) {
        this.TaxCode = taxCode;
    }

    public String getShipTaxCode() {
        return ShipTaxCode;
    }

    public void setShipTaxCode(String shipTaxCode) {
        this.ShipTaxCode = shipTaxCode;
    }

    public double getSalesTaxableAmount() {
        return SalesTaxableAmount;
    }

    public void setSalesTaxableAmount(double salesTaxableAmount) {
        this.SalesTaxableAmount = salesTaxableAmount;
    }

    public void setAdjustment(double adjustment) {
        this.Adjustment = adjustment;
    }
}
