package com.nordenia.networkbuilder.core.autoship.entity;

import com.google.gson.annotations.Expose;
import com.nordenia.networkbuilder.core.common.entity.Payment;
import com.nordenia.networkbuilder.core.enroll.entity.AutoshipOrder;

/**
 * Content of the NBPlaceAutoship message, kept in the autoship flow JSON under
 * PLACE_AUTOSHIP_TAG. AutoshipOrder starts as an empty order so the steps can fill it at once.
 */
public class NBPlaceAutoship {
	@Expose
	private AutoshipOrder AutoshipOrder = new AutoshipOrder();
	@Expose
	private Payment Payment;

	public AutoshipOrder getAutoshipOrder() {
		return AutoshipOrder;
	}

	public void setAutoshipOrder(AutoshipOrder autoshipOrder) {
		AutoshipOrder = autoshipOrder;
	}

	public void setPayment(Payment payment) {
		Payment = payment;
	}
}
