package com.nordenia.networkbuilder.core.common.entity;

import com.google.gson.annotations.Expose;

/**
 * Status section of every back-end reply: an empty ErrorCode and a null Message mean success,
 * ErrorCode "2001" is a server error.
 */
public class ResponseStatus {
	@Expose
	public String ErrorCode;
	@Expose
	public String Message;
	@Expose
	public String StackTrace;
}
