package com.nordenia.leaplibrary.commons.utils;

import java.text.ParseException;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the JSON date form "/Date(milliseconds)/", optionally with a "+hhmm" zone that does not
 * change the instant.
 */
public class JsonDateDecoder {

	private static final Pattern JSON_DATE = Pattern.compile("^\\\\?/Date\\((-?\\d+)([+-]\\d{4})?\\)\\\\?/$");

	public static Date formatDate(String value) throws ParseException {
		Matcher matcher = JSON_DATE.matcher(value == null ? "" : value.trim());
		if (!matcher.matches()) {
			throw new ParseException("Not a JSON date: " + value, 0);
		}
		return new Date(Long.parseLong(matcher.group(1)));
	}
}
