/*
 * Carries the buyer, addresses, ship method, items and order type sent for an order calculation,
 * as public fields serialized by Gson.
 */
package com.nordenia.networkbuilder.core.myorder.entity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.nordenia.networkbuilder.core.common.entity.AdditionalData;
import com.nordenia.networkbuilder.core.common.entity.BillingAddress;
import com.nordenia.networkbuilder.core.common.entity.ShippingAddress;

import java.util.ArrayList;
import java.util.List;

public class CalculateOrder {

    @Expose
    public String CorporateID;
    @Expose
    public String FirstName;
    @Expose
    public String LastName;
    @Expose
    public String Email;
    @Expose
    public String Mobile;
    /**
     * Both lists start empty rather than null, so items can be added straight away.
     */
    @Expose
    public List<AdditionalData> AdditionalData = new ArrayList<AdditionalData>();
    /**
     * SerializedName maps these lowercase fields to capitalised JSON keys such as "ShipMethod".
     * sponsorID has no such mapping, so its key stays "sponsorID".
     */
    @Expose
    @SerializedName("ShipMethod")
    public String shipMethod;
    @Expose
    public BillingAddress BillingAddress;
    @Expose
    @SerializedName("ShippingAddress")
    public ShippingAddress shippingAddress;
    @Expose
    @SerializedName("OrderItems")
    public List<CalculateOrderItem> orderItems = new ArrayList<CalculateOrderItem>();
    @Expose
    public String OrderType;
    @Expose
    public String sponsorID;
    @Expose
    public String PriceType;


}
