/*
 * Groups response codes, authorisation and reference identifiers, merchant and acquirer ids, a
 * padded card number, signature fields, an order id and bill-to name and address as public mutable
 * strings with no behaviour of their own, so callers read and write the fields directly.
 */
package com.nordenia.shaklee.core.common.sentry.entity;

public class SentryResponse {

	public String responseCode;
	public String reasonCode;
	public String authCode;
	public String referenceNo;
	public String merID;
	public String acqID;
	
	public String paddedCardNo;
	public String signature;

	public String reasonCodeDesc;
	public String orderId;
    public String signatureMethod;
    	
	public String billToFirstName;
	public String billToLastName;
	public String billToAddress1;
	public String billToAddress2;
	public String billToCity;
	public String billToState;
	public String billToPostCode;
}
