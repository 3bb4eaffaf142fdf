/*
 * A persistence access-control callback that maps the resource through any configured reference,
 * builds a UserPermission with principals and an ACL, and stores it per thread. Every path that
 * does not throw returns true; denial happens only through unchecked exceptions.
 */
package com.zoho.security.ds.db;

import com.adventnet.iam.security.SecurityFilterProperties;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.persistence.AccessControl;
import com.zoho.security.ds.DSAccessControlException;
import com.zoho.security.ds.UserPermission;
import com.zoho.security.ds.UserPermissionStore;
import com.zoho.security.ds.rule.DSAccessControlConfig;

import java.util.logging.Level;
import java.util.logging.Logger;

public class DSAccessControl implements AccessControl {
	private static final Logger LOGGER = Logger.getLogger(DSAccessControl.class.getName());
	@Override
	public boolean isResourceAllowed(long currentUserId, long dstId, Object resourceId, int operation) {
		// resourceId must not be null, because toString is called on it directly.
		String resource = resourceId.toString();
		// A configured reference replaces the resource name for both the ACL lookup and the
		// principal checks.
		String resourceRefValue = DSAccessControlConfig.getResourceReference(resource);
		if (resourceRefValue != null) {
			resource = resourceRefValue;
		}
		UserPermission uInfo = null;
		try {
			uInfo = new UserPermission(currentUserId, dstId, resource);
			uInfo.updateCredentials();
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception on setting userPrincipals to SecureDBInterceptor {0}", e.getMessage());
			// This call always throws, so uInfo is never null after this block.
			DSAccessControlException.sendInitializationException("Exception on setting userPrincipals to SecureDBInterceptor " + e.getMessage());
		}
		// With no request and no loaded filter instances, access is allowed with a warning, even
		// when no ACL exists.
		if (SecurityUtil.getCurrentRequest() == null && (SecurityFilterProperties.FILTER_INSTANCES == null || SecurityFilterProperties.FILTER_INSTANCES.isEmpty())) {
			LOGGER.log(Level.WARNING, "Security Configurations are not loaded. DS access allowed");
		} else if (uInfo.getAccessControlList() == null) {
			LOGGER.log(Level.SEVERE, "DSAccessControl Rule [ acl-ace ] is not set for the resource {0} ", resource);
			DSAccessControlException.sendInitializationException(DSAccessControlException.DS_ACCESS_DENIED);
		}
		// The permission is stored even when the ACL check was skipped, and it stays until
		// cleanUpThreadLocals runs.
		UserPermissionStore.setCurrentUserPermission(uInfo);
		return true;
	}

}
