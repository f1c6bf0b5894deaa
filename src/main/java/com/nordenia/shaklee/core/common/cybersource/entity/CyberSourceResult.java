package com.nordenia.shaklee.core.common.cybersource.entity;

/**
 * Reply of the card gateway; reasonCode "100" means accepted. Each field is read from the reply
 * value of the same name (see CyberSource).
 */
public class CyberSourceResult {
	public String decision;
	public String reasonCode;
	public String requestID;
	public String requestToken;
	public String subscriptionID;
	public String authorizationCode;
	public String authReplyAuthorizedDateTime;
	public String reconciliationID;
}
