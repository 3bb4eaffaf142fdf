/*
 * A fallback UserPermissionAPI that never reports a shared user, so it never grants SharedUser.
 */
package com.zoho.security.ds.api;

import javax.servlet.http.HttpServletRequest;

public class DefaultUserPermissionAPIImpl implements UserPermissionAPI {

    @Override
    public boolean isSharedUser(HttpServletRequest request, long currentUserId, long dstId, Object resourceId) {
        return false;
    }
}
