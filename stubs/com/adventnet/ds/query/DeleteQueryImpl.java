/*
 * Stand-in for the persistence framework's query API (com.adventnet.ds.query), run over H2.
 * A limit of 0 or less deletes every matching row.
 */
package com.adventnet.ds.query;

public class DeleteQueryImpl extends CriteriaQuery implements DeleteQuery {

    private int limit;

    public DeleteQueryImpl(Table table) {
        super(table.getTableName());
    }



    @Override
    public void setLimit(int limit) {
        this.limit = limit;
    }

    @Override
    public int getLimit() {
        return limit;
    }

}
