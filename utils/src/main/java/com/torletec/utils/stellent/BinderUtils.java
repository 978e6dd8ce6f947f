package com.torletec.utils.stellent;

import intradoc.data.DataBinder;

import java.util.Date;

/**
 * Reads and puts typed values in a binder. A null value is put as an empty value, which a query
 * takes as NULL.
 */
public class BinderUtils {

	/**
	 * True when the binder's value starts with 1, t or y (as 1, true, yes, Y).
	 */
	public static boolean getBinderBoolValue(DataBinder binder, String name) {
		String value = binder.getLocal(name);
		if (value == null || value.trim().length() == 0) {
			return false;
		}
		// Only the first non-blank character counts: " yes", "true" and "Y" give true, while "no",
		// "0" and "false" give false.
		return "1tTyY".indexOf(value.trim().charAt(0)) >= 0;
	}

	public static void addParamToBinder(DataBinder binder, String name, String value) {
		binder.putLocal(name, value == null ? "" : value);
	}

	public static void addIntParamToBinder(DataBinder binder, String name, int value) {
		binder.putLocal(name, Integer.toString(value));
	}

	/**
	 * Null puts an empty value, as addParamToBinder does; the int overload always puts a number.
	 */
	public static void addIntParamToBinder(DataBinder binder, String name, Integer value) {
		binder.putLocal(name, value == null ? "" : value.toString());
	}

	public static void addDateParamToBinder(DataBinder binder, String name, Date value) {
		binder.putLocalDate(name, value);
	}

	public static void addBooleanParamToBinder(DataBinder binder, String name, Boolean value) {
		// True puts 1 and false puts 0, which getBinderBoolValue reads back the same way.
		binder.putLocal(name, value == null ? "" : value.booleanValue() ? "1" : "0");
	}
}
