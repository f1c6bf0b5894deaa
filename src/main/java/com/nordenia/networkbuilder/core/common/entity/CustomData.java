package com.nordenia.networkbuilder.core.common.entity;

import com.google.gson.annotations.Expose;

/**
 * A Name/Value pair sent beside the sections of a submitted order or enrollment.
 */
public class CustomData {
	@Expose
	public String Name;
	@Expose
	public String Value;
}
