/*
 * A hook that UserPermission consults to decide whether the user gets the SharedUser principal for
 * a resource.
 */
package com.zoho.security.ds.api;

import javax.servlet.http.HttpServletRequest;

public interface UserPermissionAPI {
    public boolean isSharedUser(HttpServletRequest request, long currentUserId, long dstId, Object resourceId);
}
