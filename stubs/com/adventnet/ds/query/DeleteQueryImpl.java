/*
 * Stand-in for the persistence framework's query API (com.adventnet.ds.query), run over H2.
 * A limit of 0 or less deletes every matching row.
 */
package com.adventnet.ds.query;

public class DeleteQueryImpl implements DeleteQuery {

    private final Table table;
    private Criteria criteria;
    private int limit;

    public DeleteQueryImpl(Table table) {
        this.table = table;
    }

    @Override
    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    @Override
    public Criteria getCriteria() {
        return criteria;
    }

    @Override
    public void setLimit(int limit) {
        this.limit = limit;
    }

    @Override
    public int getLimit() {
        return limit;
    }

    @Override
    public String getTableName() {
        return table.getTableName();
    }
}
