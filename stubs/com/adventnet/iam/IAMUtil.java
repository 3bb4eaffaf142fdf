/*
 * Stand-in for the host's IAM utility (com.adventnet.iam.IAMUtil): the signed-in user of the
 * current thread, set by the host (here: by the caller) with setCurrentUser.
 */
package com.adventnet.iam;

public class IAMUtil {

    private static final ThreadLocal<User> CURRENT_USER = new ThreadLocal<>();

    public static User getCurrentUser() {
        return CURRENT_USER.get();
    }

    public static void setCurrentUser(User user) {
        CURRENT_USER.set(user);
    }
}
