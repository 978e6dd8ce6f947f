package com.torletec.utils;

/**
 * Raised by the library when a content item can not be found or a call on it fails.
 */
public class ECSException extends Exception {

	public ECSException(String message) {
		super(message);
	}

	public ECSException(String message, Throwable cause) {
		super(message, cause);
	}
}
