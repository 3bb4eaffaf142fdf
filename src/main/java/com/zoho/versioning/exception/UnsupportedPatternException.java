/*
 * Unchecked exception that carries only a caller-supplied message.
 */
package com.zoho.versioning.exception;

public class UnsupportedPatternException extends RuntimeException {
	public UnsupportedPatternException(String message) {
		super(message);
	}
}
