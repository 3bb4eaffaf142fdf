/*
 * Unchecked exception signalling a dependency cycle or a version check that failed.
 */
package com.zoho.versioning.exception;

public class VersionDependencyException extends RuntimeException {
	public VersionDependencyException(String message) {
		super(message);
	}
}
