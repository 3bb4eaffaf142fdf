/*
 * Stand-in for the persistence framework's query API (com.adventnet.ds.query), run over H2.
 */
package com.adventnet.ds.query;

import java.util.LinkedHashMap;
import java.util.Map;

public class UpdateQueryImpl extends CriteriaQuery implements UpdateQuery {

    private final Map<String, Object> updateColumns = new LinkedHashMap<>();

    public UpdateQueryImpl(String tableName) {
        super(tableName);
    }

    @Override
    public void setUpdateColumn(String columnName, Object value) {
        updateColumns.put(columnName, value);
    }




    @Override
    public Map<String, Object> getUpdateColumns() {
        return updateColumns;
    }
}
