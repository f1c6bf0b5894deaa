/*
 * Payment payload for one order, tying the order, member, payer and sponsor IDs to the payment
 * methods: an optional cash part and any number of cards and coupons.
 */
package com.nordenia.networkbuilder.core.common.entity;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

public class Payment{
	
	@Expose
	public String OrderID;
	@Expose
	public String MemberId;
	@Expose
	public String PayerId;
	@Expose
	public String OrgUnitID;
	@Expose
	public String CorporateID;
	@Expose
	public String SponsorID;
	/**
	 * Null unless set, while the list fields below start empty.
	 */
	@Expose
	public Cash Cash;
	@Expose
	public List<Card> Cards = new ArrayList<Card>();
	@Expose
	public List<Coupon> Coupons = new ArrayList<Coupon>();
	@Expose
	public List<AdditionalData> AdditionalData = new ArrayList<AdditionalData>();
	@Expose
	public List<CustomResponse> CustomResponse = new ArrayList<CustomResponse>();
	@Expose
	public ResponseStatus ResponseStatus;

}
