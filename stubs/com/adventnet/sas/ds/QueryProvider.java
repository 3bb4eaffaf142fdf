/*
 * Stand-in for the host's query catalogue (com.adventnet.sas.ds.QueryProvider): a query by key,
 * with its arguments. The users of the main database are in table SAS_UserDetails.
 */
package com.adventnet.sas.ds;

import java.util.Map;

public class QueryProvider {

    private static final Map<String, String> QUERIES = Map.of(
            "com.adventnet.sas.upgrade.isu.ServiceUpgrade.getLoginName", "SELECT LOGIN_NAME FROM SAS_UserDetails WHERE USER_ID = ?");

    public static Object[] get(String key, Object[] args) {
        String sql = QUERIES.get(key);
        if (sql == null) {
            throw new IllegalArgumentException("No query " + key);
        }
        return new Object[] {sql, args};
    }
}
