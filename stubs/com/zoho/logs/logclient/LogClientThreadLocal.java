/*
 * Stand-in for the host's log client (com.zoho.logs.logclient.LogClientThreadLocal): custom fields
 * attached to the log lines of the current thread.
 */
package com.zoho.logs.logclient;

import java.util.HashMap;
import java.util.Map;

public class LogClientThreadLocal {

    private static final ThreadLocal<Map<String, Object>> FIELDS = ThreadLocal.withInitial(HashMap::new);

    public static void addCustomField(String type, String name, Object value) {
        FIELDS.get().put(type + "." + name, value);
    }

    public static void removeCustomField(String type, String name) {
        FIELDS.get().remove(type + "." + name);
    }
}
