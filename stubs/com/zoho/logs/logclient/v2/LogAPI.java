/*
 * Stand-in for the host's log service client (com.zoho.logs.logclient.v2.LogAPI): each record is
 * written to java.util.logging and kept, by log type, for the host to read with getRecords.
 */
package com.zoho.logs.logclient.v2;

import com.zoho.logs.logclient.v2.json.ZLMap;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;

public class LogAPI {

    private static final Logger LOGGER = Logger.getLogger(LogAPI.class.getName());

    private static final Map<String, List<ZLMap>> RECORDS = new ConcurrentHashMap<>();

    public static void log(String type, ZLMap record) {
        LOGGER.info(type + " " + record);
        RECORDS.computeIfAbsent(type, t -> new CopyOnWriteArrayList<>()).add(record);
    }

    public static List<ZLMap> getRecords(String type) {
        return RECORDS.getOrDefault(type, List.of());
    }
}
