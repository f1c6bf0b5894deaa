package com.nordenia.leaplibrary.impl.dao;

import java.util.List;

/**
 * The queue of log lines kept while the server has logging switched on.
 */
public interface LogDAO {

	public void cleanLogs(int amount) throws DataAccessException;

	public void create() throws DataAccessException;

	public void drop() throws DataAccessException;

	public List<String> find(int amount) throws DataAccessException;

	public int getLogSize() throws DataAccessException;

	public void save(String detail) throws DataAccessException;
}
