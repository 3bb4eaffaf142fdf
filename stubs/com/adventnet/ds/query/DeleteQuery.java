/*
 * Stand-in for the persistence framework's query API (com.adventnet.ds.query), run over H2.
 */
package com.adventnet.ds.query;

public interface DeleteQuery {

    void setCriteria(Criteria criteria);

    Criteria getCriteria();

    void setLimit(int limit);

    int getLimit();

    String getTableName();
}
