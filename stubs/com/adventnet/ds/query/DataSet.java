/*
 * Stand-in for the persistence framework's result (com.adventnet.ds.query.DataSet): the rows of a
 * query, read into memory.
 */
package com.adventnet.ds.query;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class DataSet {

    private final List<Map<String, Object>> rows = new ArrayList<>();
    private int current = -1;

    public DataSet(ResultSet rs) throws SQLException {
        ResultSetMetaData meta = rs.getMetaData();
        while (rs.next()) {
            Map<String, Object> row = new HashMap<>();
            for (int i = 1; i <= meta.getColumnCount(); i++) {
                row.put(meta.getColumnLabel(i).toUpperCase(Locale.ROOT), rs.getObject(i));
            }
            rows.add(row);
        }
        rs.close();
    }

    public boolean next() {
        return ++current < rows.size();
    }

    public Object getValue(String columnName) {
        return rows.get(current).get(columnName.toUpperCase(Locale.ROOT));
    }
}
