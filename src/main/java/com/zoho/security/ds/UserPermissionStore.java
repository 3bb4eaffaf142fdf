/*
 * Keeps the UserPermission of the current access check per thread; cleanUpThreadLocals removes it
 * so a pooled thread does not carry one request's permissions into the next.
 */
package com.zoho.security.ds;

public class UserPermissionStore {

	private static final ThreadLocal<UserPermission> CURRENT_USER_PERMISSION = new ThreadLocal<>();

	public static UserPermission getCurrentUserPermission() {
		return CURRENT_USER_PERMISSION.get();
	}

	public static void setCurrentUserPermission(UserPermission uInfo) {
		CURRENT_USER_PERMISSION.set(uInfo);
	}

	public static void cleanUpThreadLocals() {
		if (CURRENT_USER_PERMISSION.get() != null) {
			CURRENT_USER_PERMISSION.remove();
		}
	}
}
