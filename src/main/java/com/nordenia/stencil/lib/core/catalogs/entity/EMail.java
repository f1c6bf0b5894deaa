package com.nordenia.stencil.lib.core.catalogs.entity;

/**
 * Envelope of a cart sent by e-mail: recipient, blind copy, customer name, notes and the sender's profile.
 */
public class EMail {
	public String destination;
	public String destBCopy;
	public String name;
	public String notes;
	public String profFirstName;
	public String profLastName;
	public String profEmail;
}
