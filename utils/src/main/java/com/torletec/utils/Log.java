/*
 * Writes each message to System.err as "LEVEL: message", followed by the throwable's stack trace
 * when one is given; every level method passes through write.
 */
package com.torletec.utils;

/**
 * The components' log: each message goes to the server's error stream with its level.
 */
public class Log {

	public static void debug(String message) {
		write("DEBUG", message, null);
	}

	public static void info(String message) {
		write("INFO", message, null);
	}

	public static void warn(String message) {
		write("WARN", message, null);
	}

	public static void warn(String message, Throwable t) {
		write("WARN", message, t);
	}

	public static void error(String message) {
		write("ERROR", message, null);
	}

	public static void error(String message, Throwable t) {
		write("ERROR", message, t);
	}

	/**
	 * Synchronized so that one call's line and stack trace are not split by another call to write.
	 */
	private static synchronized void write(String level, String message, Throwable t) {
		System.err.println(level + ": " + message);
		if (t != null) {
			t.printStackTrace(System.err);
		}
	}
}
