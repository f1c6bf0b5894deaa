package com.nordenia.leaplibrary.jsonrpc.api;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * ISO-8601 dates as the server sends them, in UTC: "2024-03-01T09:30:00.000Z" for 3 digits of
 * fractions of a second. Reading also takes an offset such as "+01:00", fewer digits, or none.
 */
public class IsoDate {

	public static String dateToString(Date date, int fractionDigits) {
		if (date == null) {
			return null;
		}
		return format(fractionDigits, "'Z'").format(date);
	}

	/**
	 * @return null for a null or empty text
	 * @throws IllegalArgumentException when the text is not such a date
	 */
	public static Date stringToDate(String text, int fractionDigits) {
		if (text == null || text.length() == 0) {
			return null;
		}
		String value = text.trim();
		if (value.endsWith("Z")) {
			value = value.substring(0, value.length() - 1) + "+00:00";
		} else if (!value.matches(".*[+-]\\d\\d:?\\d\\d$")) {
			value = value + "+00:00";
		}
		int dot = value.indexOf('.');
		int digits = 0;
		if (dot >= 0) {
			int end = dot + 1;
			while (end < value.length() && Character.isDigit(value.charAt(end))) {
				end++;
			}
			// SimpleDateFormat reads "S" as milliseconds, so the fraction is cut or padded to 3.
			String fraction = (value.substring(dot + 1, end) + "000").substring(0, 3);
			value = value.substring(0, dot + 1) + fraction + value.substring(end);
			digits = 3;
		}
		try {
			return format(digits, "XXX").parse(value);
		} catch (ParseException e) {
			throw new IllegalArgumentException("Not an ISO date with " + fractionDigits
					+ " fraction digits: " + text, e);
		}
	}

	private static SimpleDateFormat format(int fractionDigits, String zone) {
		StringBuilder pattern = new StringBuilder("yyyy-MM-dd'T'HH:mm:ss");
		if (fractionDigits > 0) {
			pattern.append('.');
			for (int i = 0; i < fractionDigits; i++) {
				pattern.append('S');
			}
		}
		pattern.append(zone);
		SimpleDateFormat format = new SimpleDateFormat(pattern.toString(), Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		format.setLenient(false);
		return format;
	}
}
