/*
 * Stand-in for the persistence framework's query API (com.adventnet.ds.query), run over H2.
 * Every column of the table is selected.
 */
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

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

    @Override
    public List<Object> getParameters() {
        List<Object> params = new ArrayList<>();
        toSQL(params);
        return params;
    }

    @Override
    public String toString() {
        return toSQL(new ArrayList<>());
    }

    private String toSQL(List<Object> params) {
        return "SELECT * FROM " + getTableName() + (criteria == null ? "" : " WHERE " + criteria.toSQL(params, Column::getColumnName));
    }
}
