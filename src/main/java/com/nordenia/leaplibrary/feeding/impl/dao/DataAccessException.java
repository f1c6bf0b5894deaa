package com.nordenia.leaplibrary.feeding.impl.dao;

/**
 * A failure of the feeding module's local database, carrying its cause. It is the library's
 * database failure, named in the feeding packages.
 */
public class DataAccessException extends com.nordenia.leaplibrary.impl.dao.DataAccessException {

	private static final long serialVersionUID = 1L;

	public DataAccessException(Exception cause) {
		super(cause);
	}
}
