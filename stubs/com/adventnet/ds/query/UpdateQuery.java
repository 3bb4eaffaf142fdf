/*
 * Stand-in for the persistence framework's query API (com.adventnet.ds.query), run over H2.
 */
package com.adventnet.ds.query;

import java.util.Map;

public interface UpdateQuery {

    void setUpdateColumn(String columnName, Object value);

    void setCriteria(Criteria criteria);

    Criteria getCriteria();

    String getTableName();

    Map<String, Object> getUpdateColumns();
}
