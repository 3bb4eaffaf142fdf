/*
 * Stand-in for the persistence framework's access-control hook (com.adventnet.persistence.AccessControl).
 */
package com.adventnet.persistence;

public interface AccessControl {

    boolean isResourceAllowed(long currentUserId, long dstId, Object resourceId, int operation);
}
