/*
 * Bundles the enrollee, the initial order, the autoship order, the payment and custom data into
 * one object that Gson serializes under those five field names.
 */
package com.nordenia.networkbuilder.core.enroll.entity;

import com.google.gson.annotations.Expose;
import com.nordenia.networkbuilder.core.common.entity.CustomData;
import com.nordenia.networkbuilder.core.common.entity.Payment;

import java.util.ArrayList;
import java.util.List;

/**
 * JSON object sent to submit an enrollment
 *
 */
public class SubmitEnroll {

	@Expose
	private Consultant Consultant;
	@Expose
	private InitialOrder InitialOrder;
	@Expose
	private AutoshipOrder AutoshipOrder;
	@Expose
	private Payment Payment;
	/**
	 * Starts as an empty list; the other four parts stay null until their setters run, and Gson by
	 * default leaves null fields out of the JSON.
	 */
	@Expose
	private List<CustomData> CustomData = new ArrayList<CustomData>();

	public Consultant getConsultant() {
		return Consultant;
	}

	public void setConsultant(Consultant consultant) {
		Consultant = consultant;
	}

	public InitialOrder getInitialOrder() {
		return InitialOrder;
	}

	public void setInitialOrder(InitialOrder initialOrder) {
		InitialOrder = initialOrder;
	}

	public AutoshipOrder getAutoshipOrder() {
		return AutoshipOrder;
	}

	public void setAutoshipOrder(AutoshipOrder autoshipOrder) {
		AutoshipOrder = autoshipOrder;
	}

	public Payment getPayment() {
		return Payment;
	}

	public void setPayment(Payment payment) {
		Payment = payment;
	}

	/**
	 * Returns the live list, so entries can be appended without calling setCustomData.
	 */
	public List<CustomData> getCustomData() {
		return CustomData;
	}

	public void setCustomData(List<CustomData> customData) {
		CustomData = customData;
	}
}
