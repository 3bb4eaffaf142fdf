/*
 * Stand-in for the persistence framework's query API (com.adventnet.ds.query), run over H2.
 */
package com.adventnet.ds.query;

public interface SelectQuery extends Query {

    void addSelectColumn(Column column);

    void setCriteria(Criteria criteria);

    Criteria getCriteria();

    String getTableName();
}
