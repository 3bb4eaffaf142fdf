/*
 * Stand-in for the host's data-space context (com.adventnet.sas.ds.SASThreadLocal): the user id and
 * the selected database (a persistence bean key: "Persistence" is the main database) per thread.
 */
package com.adventnet.sas.ds;

public class SASThreadLocal {

    public static final String MAIN_DATABASE = "Persistence";

    private static final ThreadLocal<Long> USER_ID = new ThreadLocal<>();
    private static final ThreadLocal<Object> DATABASE = ThreadLocal.withInitial(() -> MAIN_DATABASE);

    public static Long getUserId() {
        return USER_ID.get();
    }

    public static void setUserId(Long userId) {
        USER_ID.set(userId);
    }

    /** Selects the main database and returns the previous selection. */
    public static Object setToMainDatabase() {
        Object previous = DATABASE.get();
        DATABASE.set(MAIN_DATABASE);
        return previous;
    }

    public static void setThreadLocal(Object database) {
        DATABASE.set(database);
    }

    public static Object getDatabase() {
        return DATABASE.get();
    }
}
