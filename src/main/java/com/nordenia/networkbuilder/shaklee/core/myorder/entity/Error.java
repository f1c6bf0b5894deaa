/*
 * Gson mapping for an error's ErrorCode, Message and FieldName keys; only message can be read from
 * outside the class.
 */
package com.nordenia.networkbuilder.shaklee.core.myorder.entity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Error {

	@Expose
	@SerializedName("ErrorCode")
	private String errorCode;

	@Expose
	@SerializedName("Message")
	public String message;

	@Expose
	@SerializedName("FieldName")
	private String fieldName;

	
	
}
