/*
 * Stand-in for the host's database utility (com.adventnet.sas.util.DBUtil): runs a catalogue query
 * on the database the thread selected and answers one column of the first row (null when none).
 */
package com.adventnet.sas.util;

import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.Persistence;
import com.adventnet.sas.ds.SASThreadLocal;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class DBUtil {

    public static Object getResult(Object query, int column) throws Exception {
        Object[] sqlAndArgs = (Object[]) query;
        Persistence db = (Persistence) BeanUtil.lookup(String.valueOf(SASThreadLocal.getDatabase()));
        synchronized (db) {
            try (PreparedStatement statement = db.getConnection().prepareStatement((String) sqlAndArgs[0])) {
                Object[] args = (Object[]) sqlAndArgs[1];
                for (int i = 0; i < args.length; i++) {
                    statement.setObject(i + 1, args[i]);
                }
                try (ResultSet rs = statement.executeQuery()) {
                    return rs.next() ? rs.getObject(column) : null;
                }
            }
        }
    }
}
