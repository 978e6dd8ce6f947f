package com.torletec.utils.stellent;

import intradoc.shared.SharedObjects;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateFormatter {

	/**
	 * Now, in the server's date format (DateFormat).
	 */
	public static String getTimeStamp() {
		// With DateFormat unset the pattern is null, and SimpleDateFormat throws
		// NullPointerException.
		return new SimpleDateFormat(SharedObjects.getEnvironmentValue("DateFormat")).format(new Date());
	}
}
