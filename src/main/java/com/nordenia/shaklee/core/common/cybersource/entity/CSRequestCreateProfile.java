package com.nordenia.shaklee.core.common.cybersource.entity;

/**
 * Creates a payment profile (an on-demand subscription) for a card, billed to the given person.
 * Each field is sent under its own name (see CyberSource).
 */
public class CSRequestCreateProfile {
	public String merchantID;
	public String merchantReferenceCode;
	public String card_accountNumber;
	public String card_cardCVNumber;
	public String card_expirationMonth;
	public String card_expirationYear;
	public String card_cardType;
	public String card_fullName;
	public String pos_environment;
	public String billTo_firstName;
	public String billTo_lastName;
	public String billTo_street1;
	public String billTo_street2;
	public String billTo_street3;
	public String billTo_city;
	public String billTo_state;
	public String billTo_postalCode;
	public String billTo_country;
	public String billTo_phoneNumber;
	public String billTo_email;
	public String purchaseTotals_currency;
	public String recurringSubscriptionInfo_frequency;
}
