/*
 * One order line sent as JSON: quantity, SKU, price and point values, with available and
 * back-order quantities.
 */
package com.nordenia.networkbuilder.core.common.entity;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

public class OrderItem {

	@Expose
	public int Qty;
	@Expose
	public String Sku;
	@Expose
	public String Description;
	@Expose
	public double Price;
	@Expose
	public double UV;
	@Expose
	public double PV;
	@Expose
	public String OrderItemID;
	@Expose
	public List<AdditionalData> AdditionalData = new ArrayList<AdditionalData>();
	@Expose
	public int AvailQty;
	@Expose
	public int BkOdrQty;
	@Expose
	public String Path;
	public double Tax;
	public String TaxCode;

}
