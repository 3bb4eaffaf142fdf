/*
 * Each instance carries one of the string codes below as its message, and
 * sendInitializationException wraps it in a RuntimeException so callers can abort without
 * declaring a checked exception.
 */
package com.zoho.security.ds;

public class DSAccessControlException extends Exception {

	private static final long serialVersionUID = 2349772137515243683L;
	public static final String ACL_ALREADY_DEFINED = "ACL_ALREADY_DEFINED";
	public static final String ACE_ALREADY_DEFINED = "ACE_ALREADY_DEFINED";
	public static final String EXTENSION_ALREADY_DEFINED = "EXTENSION_ALREADY_DEFINED";
	public static final String RESOURCE_REFERENCE_ALREADY_DEFINED = "RESOURCE_REFERENCE_ALREADY_DEFINED";
	public static final String ACE_ENTRIES_NOT_DEFINED = "ACE_ENTRIES_NOT_DEFINED";
	public static final String INVALID_VALUE_NOT_ALLOWED = "INVALID_VALUE_NOT_ALLOWED";
	public static final String DS_ACCESS_DENIED = "DS_ACCESS_DENIED";
	/**
	 * getMessage returns this field, because the constructor never passes msg to the superclass.
	 */
	private String message = null;

	public DSAccessControlException(String msg) {
		this.message = msg;
	}

	/**
	 * This method always throws, so it never returns normally.
	 */
	public static void sendInitializationException(String msg) {
		throw new RuntimeException(new DSAccessControlException(msg));
	}

	@Override
	public String getMessage() {
		return message;
	}
}
