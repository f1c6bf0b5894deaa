package com.nordenia.leaplibrary.impl.dao;

/**
 * A failure of the local database, carrying its cause.
 */
public class DataAccessException extends Exception {

	private static final long serialVersionUID = 1L;

	public DataAccessException(Exception cause) {
		super(cause);
	}
}
