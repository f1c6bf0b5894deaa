package com.nordenia.networkbuilder.core.common.entity;

import com.google.gson.annotations.Expose;

/**
 * A Name/Value pair, e.g. an order total ("TotalAmount", "120.50") or the GST id of an enrollee.
 */
public class AdditionalData {
	@Expose
	public String Name;
	@Expose
	public String Value;
}
