/*
 * Stand-in for the persistence framework's query API (com.adventnet.ds.query), run over H2.
 * Every column of the table is selected.
 */
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class SelectQueryImpl extends CriteriaQuery implements SelectQuery {

    public SelectQueryImpl(Table table) {
        super(table.getTableName());
    }

    @Override
    public void addSelectColumn(Column column) {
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
        return "SELECT * FROM " + getTableName() + (getCriteria() == null ? "" : " WHERE " + getCriteria().toSQL(params, Column::getColumnName));
    }
}
