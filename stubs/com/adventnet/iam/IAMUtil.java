/*
 * Stand-in for the host's IAM utility (com.adventnet.iam.IAMUtil): the signed-in user of the
 * current thread, set by the host (here: by the caller) with setCurrentUser, and that user's groups.
 */
package com.adventnet.iam;

import java.util.Iterator;

public class IAMUtil {

    private static final ThreadLocal<User> CURRENT_USER = new ThreadLocal<>();

    public static User getCurrentUser() {
        return CURRENT_USER.get();
    }

    public static void setCurrentUser(User user) {
        CURRENT_USER.set(user);
    }

    /** The sharing groups of the current user; without a signed-in user the service refuses. */
    public static Iterator<Group> getCurrentUserGroupsForSharingIterator() throws IAMException {
        User user = CURRENT_USER.get();
        if (user == null) {
            throw new IAMException("No signed-in user");
        }
        return user.getGroups().iterator();
    }
}
