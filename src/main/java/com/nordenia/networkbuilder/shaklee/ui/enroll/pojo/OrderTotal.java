package com.nordenia.networkbuilder.shaklee.ui.enroll.pojo;

import com.google.gson.annotations.Expose;

/**
 * Money and tax figures for one order. Every double reads as 0.0 when the JSON omits it, while
 * ShipTaxCode and TaxCode stay null.
 */
public class OrderTotal {

    @Expose
    private String ShipTaxCode;

    /**
     * Gson sets these fields directly, so values read from JSON do not pass through the setters.
     */
    @Expose
    private double TotalAmount;
    @Expose
    private double Adjustment;
    @Expose
    private double SalesTaxableAmount;
    @Expose
    private double TotalUV;
    @Expose
    private double TotalPV;
    @Expose
    private double TaxPercent;
    @Expose
    private double TaxAmount;
    @Expose
    private double SubtotalAmount;
    @Expose
    private double ShippingTax;
    @Expose
    private double ShipTaxPercent;
    @Expose
    private double ShippingCost;
    @Expose
    private String TaxCode;

    /**
     * @return The TotalAmount
     */
    public double getTotalAmount() {
        return TotalAmount;
    }

    /**
     * @param TotalAmount The TotalAmount
     */
    public void setTotalAmount(double TotalAmount) {
        this.TotalAmount = TotalAmount;
    }

    /**
     * @return The TaxAmount
     */
    public double getTaxAmount() {
        return TaxAmount;
    }

    /**
     * @param TaxAmount The TaxAmount
     */
    public void setTaxAmount(double TaxAmount) {
        this.TaxAmount = TaxAmount;
    }

    /**
     * @return The SubtotalAmount
     */
    public double getSubtotalAmount() {
        return SubtotalAmount;
    }

    /**
     * @param SubtotalAmount The SubtotalAmount
     */
    public void setSubtotalAmount(double SubtotalAmount) {
        this.SubtotalAmount = SubtotalAmount;
    }

    /**
     * @return The ShippingTax
     */
    public double getShippingTax() {
        return ShippingTax;
    }

    /**
     * @param ShippingTax The ShippingTax
     */
    public void setShippingTax(double ShippingTax) {
        this.ShippingTax = ShippingTax;
    }

    /**
     * @return The ShipTaxPercent
     */
    public double getShipTaxPercent() {
        return ShipTaxPercent;
    }

    /**
     * @param ShipTaxPercent The ShipTaxPercent
     */
    public void setShipTaxPercent(double ShipTaxPercent) {
        this.ShipTaxPercent = ShipTaxPercent;
    }

    /**
     * @return The ShippingCost
     */
    public double getShippingCost() {
        return ShippingCost;
    }

    /**
     * @param ShippingCost The ShippingCost
     */
    public void setShippingCost(double ShippingCost) {
        this.ShippingCost = ShippingCost;
    }

    /**
     * @return The TaxPercent
     */
    public double getTaxPercent() {
        return TaxPercent;
    }

    /**
     * @param TaxPercent The TaxPercent
     */
    public void setTaxPercent(double TaxPercent) {
        this.TaxPercent = TaxPercent;
    }

    /**
     * @return The TotalPV
     */
    public double getTotalPV() {
        return TotalPV;
    }

    /**
     * @param totalPV The TotalPV
     */
    public void setTotalPV(double totalPV) {
        this.TotalPV = totalPV;
    }

    /**
     * @return The TotalUV
     */
    public double getTotalUV() {
        return TotalUV;
    }

    /**
     * @param totaluv The TotalUV
     */
    public void setTotalUV(double totaluv) {
        this.TotalUV = totaluv;
    }


    /**
     * 
     * @return
     *     The Adjustment
     */
    public double getAdjustment() {
        return Adjustment;
    }

    /**
     * 
     * @param adjustment
     *     The Adjustment
     */
    public void setAdjustment(int adjustment) {
        this.Adjustment = adjustment;
    }

    /**
     * 
     * @return
     *     The TaxCode
     */
    public String getTaxCode() {
        return TaxCode;
    }

    /**
     * 
     * @param taxCode
     *     The TaxCode
     */
    public void setTaxCode(String taxCode) {
        this.TaxCode = taxCode;
    }

    /**
     * 
     * @return
     *     The ShipTaxCode
     */
    public String getShipTaxCode() {
        return ShipTaxCode;
    }

    /**
     * 
     * @param shipTaxCode
     *     The ShipTaxCode
     */
    public void setShipTaxCode(String shipTaxCode) {
        this.ShipTaxCode = shipTaxCode;
    }

    /**
     * 
     * @return
     *     The SalesTaxableAmount
     */
    public double getSalesTaxableAmount() {
        return SalesTaxableAmount;
    }

    /**
     * 
     * @param salesTaxableAmount
     *     The SalesTaxableAmount
     */
    public void setSalesTaxableAmount(double salesTaxableAmount) {
        this.SalesTaxableAmount = salesTaxableAmount;
    }

    /**
     * Overloads setAdjustment(int). An int argument picks that version and a double picks this
     * one; both store a double, so 3 and 3.0 give the same 3.0.
     */
    public void setAdjustment(double adjustment) {
        this.Adjustment = adjustment;
    }

}
