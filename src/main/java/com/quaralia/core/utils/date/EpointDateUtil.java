/*
 * Formats dates with SimpleDateFormat and shifts them by minutes or days through Calendar. It
 * parses text by matching its digit shape against a fixed list of patterns.
 */
package com.quaralia.core.utils.date;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class EpointDateUtil {
	private static final String[] AUTO_FORMATS = { "yyyyMMdd", "yyyyMMddHH", "yyyyMMddHHmmss", "yyyy-MM-dd",
			"yyyy-MM-dd HH:mm:ss" };

	public static String getCurrentDate(String format) {
		return convertDate2String(new Date(), format);
	}

	/** The date in the format whose shape the text has; null when none fits. */
	public static Date convertString2DateAuto(String text) {
		String shape = text.replaceAll("\\d", "0");
		for (String format : AUTO_FORMATS) {
			// Both sides become zeros, so "2021-05-15" and yyyy-MM-dd both give 0000-00-00, while
			// any other character must match exactly.
			if (format.replaceAll("\\w", "0").equals(shape)) {
				SimpleDateFormat parser = new SimpleDateFormat(format);
				parser.setLenient(false);
				// Non-lenient parsing rejects values such as month 13, and this parse overload
				// returns null on failure instead of throwing.
				return parser.parse(text, new ParsePosition(0));
			}
		}
		return null;
	}

	public static String convertDate2String(Date date, String format) {
		return new SimpleDateFormat(format).format(date);
	}

	public static Date addMinute(Date date, int minutes) {
		return add(date, Calendar.MINUTE, minutes);
	}

	public static Date addDay(Date date, int days) {
		return add(date, Calendar.DAY_OF_MONTH, days);
	}

	private static Date add(Date date, int field, int amount) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.add(field, amount);
		return calendar.getTime();
	}
}
