package com.nordenia.shaklee.core.common.cybersource.entity;

/**
 * Charges (authorises and captures) an amount to a payment profile. Each field is sent under its
 * own name (see CyberSource).
 */
public class CSRequestSaleWithProfile {
	public String merchantID;
	public String merchantReferenceCode;
	public String purchaseTotals_currency;
	public String purchaseTotals_grandTotalAmount;
	public String recurringSubscriptionInfo_subscriptionID;
	public String pos_environment;
}
