package com.torletec.utils;

public class StringUtils {

	/**
	 * True for a null string, or one holding only white space.
	 */
	public static boolean stringIsBlank(String s) {
		return s == null || s.trim().length() == 0;
	}
}
