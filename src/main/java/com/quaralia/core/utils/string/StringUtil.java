/*
 * Builds quoted SQL value lists and tests strings and lists for content.
 */
package com.quaralia.core.utils.string;

import java.util.List;

import org.apache.commons.lang.StringUtils;

public class StringUtil {
	/** 'a','b','c' */
	public static String joinSql(String[] values) {
		StringBuilder sql = new StringBuilder();
		for (String value : values) {
			if (sql.length() > 0) {
				sql.append(',');
			}
			// Each single quote is doubled, so O'Neil becomes 'O''Neil'; an empty array gives an
			// empty string.
			sql.append('\'').append(value.replace("'", "''")).append('\'');
		}
		return sql.toString();
	}

	public static boolean isNotBlank(String value) {
		return StringUtils.isNotBlank(value);
	}

	public static boolean isNotBlank(List<?> values) {
		return values != null && !values.isEmpty();
	}
}
