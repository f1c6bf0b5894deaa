package com.nordenia.stencil.lib.core.database;

/**
 * Key/value settings kept in the local database.
 */
public interface SettingsDAO {

	void insert(String key, String value);

	void update(String key, String value);

	void delete(String key);

	String getValue(String key);

	String[] getValues(String key);
}
