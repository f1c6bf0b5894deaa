package com.nordenia.networkbuilder.core.common.entity;

import com.google.gson.annotations.Expose;

/**
 * Card gateway details of a charged card, filled from the gateway reply and sent with the card.
 */
public class TransDetail {
	@Expose
	public String ccAuthReplyAuthorizedDateTime;
	@Expose
	public String ccAuthReplyAvsCode;
	@Expose
	public String ccAuthReplyAvsCodeRaw;
	@Expose
	public String ccAuthReplyProcessorResponse;
	@Expose
	public String ccAuthReplyReasonCode;
	@Expose
	public String ccAuthReplyReconciliationID;
	@Expose
	public String decision;
	@Expose
	public String purchaseTotalsCurrency;
	@Expose
	public String requestToken;
	@Expose
	public String requestID;
}
