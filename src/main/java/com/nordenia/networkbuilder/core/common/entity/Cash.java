/*
 * Cash part of a payment: a float amount plus an initially empty additional-data list.
 */
package com.nordenia.networkbuilder.core.common.entity;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

public class Cash {
	@Expose
	public float Amount;
	@Expose
	public List<AdditionalData> AdditionalData = new ArrayList<AdditionalData>();
}
