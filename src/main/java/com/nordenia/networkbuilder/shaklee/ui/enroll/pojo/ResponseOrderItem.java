package com.nordenia.networkbuilder.shaklee.ui.enroll.pojo;

import com.google.gson.annotations.Expose;
import com.nordenia.networkbuilder.core.common.entity.AdditionalData;

import java.util.ArrayList;
import java.util.List;

/**
 * One order line from the summary response. Qty, PV, UV, AvailQty and BkOdrQty are ints, while
 * Price and Tax are doubles.
 */
public class ResponseOrderItem {
    /**
     * A fractional JSON number for any int field makes Gson fail with JsonSyntaxException.
     */
    @Expose
    private int Qty;
    @Expose
    private String TaxCode;
    @Expose
    private double Tax;
    @Expose
    private int PV;
    /**
     * Description and OrderItemID are Strings but their getters return Object, so callers need a
     * cast.
     */
    @Expose
    private String Description;
    /**
     * Starts empty, so it is not null when the JSON leaves it out.
     */
    @Expose
    private List<AdditionalData> AdditionalData = new ArrayList<AdditionalData>();
    @Expose
    private int AvailQty;
    @Expose
    private String OrderItemID;
    @Expose
    private double Price;
    @Expose
    private int BkOdrQty;
    @Expose
    private int UV;
    @Expose
    private String Sku;

    /**
     * 
     * @return
     *     The Qty
     */
    public int getQty() {
        return Qty;
    }

    /**
     * 
     * @param Qty
     *     The Qty
     */
    public void setQty(int Qty) {
        this.Qty = Qty;
    }

    /**
     * 
     * @return
     *     The PV
     */
    public int getPV() {
        return PV;
    }

    /**
     * 
     * @param PV
     *     The PV
     */
    public void setPV(int PV) {
        this.PV = PV;
    }

    /**
     * 
     * @return
     *     The Description
     */
    public Object getDescription() {
        return Description;
    }

    /**
     * 
     * @param Description
     *     The Description
     */
    public void setDescription(String Description) {
        this.Description = Description;
    }

    /**
     * 
     * @return
     *     The AdditionalData
     */
    public List<AdditionalData> getAdditionalData() {
        return AdditionalData;
    }

    /**
     * 
     * @param AdditionalData
     *     The AdditionalData
     */
    public void setAdditionalData(List<AdditionalData> AdditionalData) {
        this.AdditionalData = AdditionalData;
    }

    /**
     * 
     * @return
     *     The AvailQty
     */
    public int getAvailQty() {
        return AvailQty;
    }

    /**
     * 
     * @param AvailQty
     *     The AvailQty
     */
    public void setAvailQty(int AvailQty) {
        this.AvailQty = AvailQty;
    }

    /**
     * 
     * @return
     *     The OrderItemID
     */
    public Object getOrderItemID() {
        return OrderItemID;
    }

    /**
     * 
     * @param OrderItemID
     *     The OrderItemID
     */
    public void setOrderItemID(String OrderItemID) {
        this.OrderItemID = OrderItemID;
    }

    /**
     * 
     * @return
     *     The Price
     */
    public double getPrice() {
        return Price;
    }

    /**
     * 
     * @param Price
     *     The Price
     */
    public void setPrice(double Price) {
        this.Price = Price;
    }

    /**
     * 
     * @return
     *     The BkOdrQty
     */
    public int getBkOdrQty() {
        return BkOdrQty;
    }

    /**
     * 
     * @param BkOdrQty
     *     The BkOdrQty
     */
    public void setBkOdrQty(int BkOdrQty) {
        this.BkOdrQty = BkOdrQty;
    }

    /**
     * 
     * @return
     *     The UV
     */
    public int getUV() {
        return UV;
    }

    /**
     * 
     * @param UV
     *     The UV
     */
    public void setUV(int UV) {
        this.UV = UV;
    }

    /**
     * 
     * @return
     *     The Sku
     */
    public String getSku() {
        return Sku;
    }

    /**
     * 
     * @param Sku
     *     The Sku
     */
    public void setSku(String Sku) {
        this.Sku = Sku;
    }

    /**
     * 
     * @return
     *     The Tax
     */
    public double getTax() {
        return Tax;
    }

    /**
     * 
     * @param tax
     *     The Tax
     */
    public void setTax(int tax) {
        // setTax takes an int, so a value set here is whole: 2 becomes 2.0. Gson fills Tax
        // directly and can give fractions.
        this.Tax = tax;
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

}
