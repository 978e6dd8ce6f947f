package com.torletec.utils.stellent.embedded;

/**
 * The log of the embedded database framework.
 */
public class FWLog {

	/**
	 * Writes straight to the error stream, without the locking of Log.write.
	 */
	public static void info(String message) {
		System.err.println("INFO: [FW] " + message);
	}
}
