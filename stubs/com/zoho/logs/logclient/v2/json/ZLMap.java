/*
 * Stand-in for the host's log client record (com.zoho.logs.logclient.v2.json.ZLMap).
 */
package com.zoho.logs.logclient.v2.json;

import java.util.LinkedHashMap;

public class ZLMap extends LinkedHashMap<String, Object> {
}
