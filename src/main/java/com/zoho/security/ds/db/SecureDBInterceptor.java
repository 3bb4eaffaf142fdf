/*
 * Decides whether the current user may perform a persistence request, acting as one link in the
 * interceptor chain. It maps the request's operation type to an operation name, finds the current
 * user's permission or builds a default one from the resource owner, and walks that user's
 * principals against the access control list. The first entry that lists the operation and says
 * allow grants access. Otherwise it throws DataAccessException; on success it forwards to the next
 * interceptor, if one is linked.
 */
package com.zoho.security.ds.db;

import com.adventnet.iam.security.SecurityFilterProperties;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.interceptor.PersistenceInterceptor;
import com.adventnet.persistence.interceptor.PersistenceRequest;
import com.zoho.security.ds.DSAccessControlException;
import com.zoho.security.ds.DSAccessControlUtil;
import com.zoho.security.ds.UserPermission;
import com.zoho.security.ds.UserPermissionStore;
import com.zoho.security.ds.UserPrincipal;
import com.zoho.security.ds.rule.AccessControlEntry;
import com.zoho.security.ds.rule.AccessControlList;
import com.zoho.security.ds.rule.DSAccessControlConfig;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SecureDBInterceptor implements PersistenceInterceptor {

	private static final String CLASS_NAME = SecureDBInterceptor.class.getName();
	private static final Logger LOGGER = Logger.getLogger(CLASS_NAME);

	/**
	 * Successor in the chain, set through setNextInterceptor; null means this is the last link.
	 */
	PersistenceInterceptor nextPI = null;

	@Override
	public void setBeanConfiguration(DataObject beanDO) {
		//NO OP
	}

	public String getInterceptorName() {
		return CLASS_NAME;
	}

	@Override
	public Object process(PersistenceRequest prequest) throws DataAccessException {

		boolean allowAccess = false;

		int operationType = prequest.getOperationType();
		String operation = DSAccessControlUtil.getOperation(operationType);

		List<String> userPrincipals = null;
		AccessControlList acl = null;
		String resource = null;

		// With no current request and no loaded filter instances, access is granted with only a
		// warning logged.
		if (SecurityUtil.getCurrentRequest() == null && (SecurityFilterProperties.FILTER_INSTANCES == null || SecurityFilterProperties.FILTER_INSTANCES.isEmpty())) {
			LOGGER.log(Level.WARNING, "Security Configurations are not loaded. DS access allowed");
			allowAccess = true;
		} else {
			UserPermission userPermission = UserPermissionStore.getCurrentUserPermission();
			if (userPermission == null) {
				// With no stored permission, a default one is built for the resource owner,
				// replaced by its configured reference when one exists, or for "user" when there
				// is no owner.
				resource = DSAccessControlUtil.getResourceOwnerName();
				if (resource == null) {
					resource = "user";
				} else {
					String resourceRefValue = DSAccessControlConfig.getResourceReference(resource);
					if (resourceRefValue != null) {
						resource = resourceRefValue;
					}
				}
				userPermission = new UserPermission(-1L, -1L, resource);
				userPermission.updateCredentials();
			}

			userPrincipals = userPermission.getPrincipals();
			acl = userPermission.getAccessControlList();
			resource = userPermission.getResource();

			// A missing principal list or ACL leaves access false, so the request is denied below.
			if (userPrincipals == null || acl == null) {
				LOGGER.log(Level.SEVERE, "User Principal or AccessControlList is not set. ACL : {0}, UserPrincipal : {1}", new Object[] { acl, userPrincipals });
			} else {
				for (String userPrincipal : userPrincipals) {
					// A principal written as the ROLE value followed by ":" is reduced to the bare
					// role, e.g. "R:admin" becomes "admin", before the ACL lookup.
					if (userPrincipal.startsWith(UserPrincipal.ROLE.getValue() + ":")) {
						userPrincipal = userPrincipal.substring(UserPrincipal.ROLE.getValue().length() + 1);
					}
					if (acl.getACEEntries().containsKey(userPrincipal)) {
						AccessControlEntry entry = acl.getACEEntries().get(userPrincipal);
						// indexOf is a substring test, so the entry's operation string may list
						// several operations.
						if (entry.getOperation().indexOf(operation) != -1) {
							// An entry whose access is not "allow" does not deny outright; the
							// loop goes on to the next principal.
							if ("allow".equalsIgnoreCase(entry.getAccess())) {
								allowAccess = true;
								break;
							}
						}
					}
				}
			}
		}

		if (!allowAccess) {
			LOGGER.log(Level.SEVERE, "ACCESS DENIED For resource : {0} with configurations : {1} by the principals : {2}", new Object[] { resource, acl, userPrincipals });
			throw new DataAccessException(new DSAccessControlException("DS_ACCESS_DENIED"));
		}

		if (nextPI == null) {
			return null;
		}

		return nextPI.process(prequest);
	}

	@Override
	public void setNextInterceptor(PersistenceInterceptor pi) {
		this.nextPI = pi;
	}

	public void cleanup() {
		LOGGER.fine("Clean up not implemented in SecureDBInterceptor");
	}
}
