/*
 * Stand-in for the persistence framework's query API (com.adventnet.ds.query), run over H2.
 * Every column of the table is selected.
 */
package com.adventnet.ds.query;

public class SelectQueryImpl implements SelectQuery {

    private final Table table;
    private Criteria criteria;

    public SelectQueryImpl(Table table) {
        this.table = table;
    }

    @Override
    public void addSelectColumn(Column column) {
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
    public String getTableName() {
        return table.getTableName();
    }
}
