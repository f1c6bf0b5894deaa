package com.nordenia.networkbuilder.core.autoship.propay;

/**
 * Result of tokenising a card: the id of the stored payment method, empty when the card was
 * refused.
 */
public class RequestResult {
	public String paymentMethodId = "";
}
