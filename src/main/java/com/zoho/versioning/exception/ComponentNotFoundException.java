/*
 * Checked exception raised when no loaded component has the requested name.
 */
package com.zoho.versioning.exception;

public class ComponentNotFoundException extends Exception {
	public ComponentNotFoundException (String message) {
		super(message);
	}
}
