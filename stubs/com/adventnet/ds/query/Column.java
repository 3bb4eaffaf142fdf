/*
 * Stand-in for the persistence framework's query API (com.adventnet.ds.query), run over H2.
 * A column is named, or given by its position (from 1) in the table.
 */
package com.adventnet.ds.query;

public class Column {

    private final String tableName;
    private final String columnName;
    private final int columnIndex;

    public Column(String tableName, String columnName) {
        this.tableName = tableName;
        this.columnName = columnName;
        this.columnIndex = -1;
    }

    public Column(String tableName, int columnIndex) {
        this.tableName = tableName;
        this.columnName = null;
        this.columnIndex = columnIndex;
    }

    public static Column getColumn(String tableName, String columnName) {
        return new Column(tableName, columnName);
    }

    public String getTableName() {
        return tableName;
    }

    public String getColumnName() {
        return columnName;
    }

    public int getColumnIndex() {
        return columnIndex;
    }
}
