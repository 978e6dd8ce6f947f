package com.torletec.utils.stellent;

import intradoc.data.DataException;
import intradoc.data.ResultSet;
import intradoc.data.ResultSetUtils;

/**
 * Reads typed values of a result set's current row.
 */
public class DataResultSetUtils {

	/**
	 * The field's value as an Integer, or null when it is empty.
	 */
	public static Integer getResultSetIntegerValue(ResultSet rs, String name) throws DataException {
		String value = ResultSetUtils.getValue(rs, name);
		// Empty or blank gives null rather than 0, so a missing value stays distinct from zero.
		if (value == null || value.trim().length() == 0) {
			return null;
		}
		try {
			// Blanks around the number are trimmed. A decimal such as "12.0" or a value beyond int
			// range raises DataException.
			return Integer.valueOf(value.trim());
		} catch (NumberFormatException e) {
			throw new DataException("Value '" + value + "' of " + name + " is not a number", e);
		}
	}

	public static String getResultSetStringValue(ResultSet rs, String name) {
		return ResultSetUtils.getValue(rs, name);
	}

	/**
	 * True when the field's value starts with 1, t or y (as 1, true, Y).
	 */
	public static boolean getResultSetBoolValue(ResultSet rs, String name) {
		String value = ResultSetUtils.getValue(rs, name);
		if (value == null || value.trim().length() == 0) {
			return false;
		}
		// Same rule as BinderUtils.getBinderBoolValue: "1", "true" and "Y" give true.
		return "1tTyY".indexOf(value.trim().charAt(0)) >= 0;
	}
}
