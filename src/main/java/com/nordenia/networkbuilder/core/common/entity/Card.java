/*
 * Card payment record exchanged as JSON through Gson, carrying card details, the holder's name,
 * email and address, and the outcome fields of a transaction. createEmpty fills the editable text
 * fields with empty strings and adds a blank address and transaction detail. CVV2, Token and the
 * transaction status, code and failure fields stay null.
 */
package com.nordenia.networkbuilder.core.common.entity;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

public class Card {
	@Expose
	public String CardName;
	@Expose
	public String Number;
	@Expose
	public String CardType;
	@Expose
	public String ExpirationYear;
	@Expose
	public String ExpirationMonth;
	@Expose
	public String CVV;
	@Expose
	public String CVV2;
	@Expose
	public String PaymentToken;
	@Expose
	public String Email;
	@Expose
	public String FirstName;
	@Expose
	public String LastName;
	@Expose
	public Address Address_2;
	@Expose
	public double Amount;
	@Expose
	public String Token;
	@Expose
	public String Trademark;
	@Expose
	public String TransactionStatus;
	@Expose
	public String TransactionCode;
	@Expose
	public TransDetail TransDetail;
	@Expose
	public String ApprovalCode;
	@Expose
	public List<AdditionalData> AdditionalData = new ArrayList<AdditionalData>();
	@Expose
	public String TransactionFailed;
	
	public static Card createEmpty(){
		Card card = new Card();
		card.Address_2 = Address.createEmpty();
		card.CardName = "";
		card.CardType = "";
		card.CVV = "";
		card.Email = "";
		card.ExpirationMonth = "";
		card.ExpirationYear = "";
		card.Number = "";
		card.PaymentToken = "";
		card.Trademark = "";
		
		card.FirstName = "";
		card.LastName = "";
		card.ApprovalCode = "";
		card.TransDetail = new TransDetail();
		return card;
	}
	
	/**
	 *	Shows the card number when the card is displayed.
	 */
	@Override
	public String toString() {
		// Returns null for a card made with new Card() rather than createEmpty.
		return this.Number;
	}
}
