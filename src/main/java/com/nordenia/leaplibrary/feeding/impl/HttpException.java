package com.nordenia.leaplibrary.feeding.impl;

/**
 * An HTTP status that ended a download, e.g. 404.
 */
public class HttpException extends Exception {

	private static final long serialVersionUID = 1L;

	private int errorCode;

	public HttpException(int errorCode) {
		super("HTTP " + errorCode);
		this.errorCode = errorCode;
	}

	public int gerErrorCode() {
		return errorCode;
	}
}
