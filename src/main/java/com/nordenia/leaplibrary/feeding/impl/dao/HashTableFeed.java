package com.nordenia.leaplibrary.feeding.impl.dao;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Column name to column type of a table feed, as its "_info" table holds them. getKeys gives the
 * names in the order they were put.
 */
public class HashTableFeed extends Hashtable<String, String> {

	private static final long serialVersionUID = 1L;

	private Vector<String> keys = new Vector<String>();

	@Override
	public synchronized String put(String key, String value) {
		if (!containsKey(key)) {
			keys.add(key);
		}
		return super.put(key, value);
	}

	public Vector<String> getKeys() {
		return keys;
	}
}
