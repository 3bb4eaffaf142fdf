/*
 * Stand-in for the persistence framework's query API (com.adventnet.ds.query): the table and
 * criteria that the select, update and delete queries share.
 */
package com.adventnet.ds.query;

abstract class CriteriaQuery {

    private final String tableName;
    private Criteria criteria;

    CriteriaQuery(String tableName) {
        this.tableName = tableName;
    }

    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    public Criteria getCriteria() {
        return criteria;
    }

    public String getTableName() {
        return tableName;
    }
}
