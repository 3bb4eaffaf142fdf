/*
 * Stand-in for the persistence framework's DataObject (com.adventnet.persistence.DataObject): the
 * rows of one read, plus the rows added or updated to be written back.
 */
package com.adventnet.persistence;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DataObject {

    private final List<Row> rows = new ArrayList<>();
    private final List<Row> addedRows = new ArrayList<>();
    private final List<Row> updatedRows = new ArrayList<>();

    public void addRow(Row row) {
        rows.add(row);
        addedRows.add(row);
    }

    public void updateRow(Row row) {
        if (!updatedRows.contains(row)) {
            updatedRows.add(row);
        }
    }

    public Iterator<Row> getRows(String tableName) {
        return rowsOf(tableName).iterator();
    }

    public Row getFirstRow(String tableName) {
        List<Row> tableRows = rowsOf(tableName);
        return tableRows.isEmpty() ? null : tableRows.get(0);
    }

    public int size(String tableName) {
        return rowsOf(tableName).size();
    }

    private List<Row> rowsOf(String tableName) {
        List<Row> tableRows = new ArrayList<>();
        for (Row row : rows) {
            if (row.getTableName().equalsIgnoreCase(tableName)) {
                tableRows.add(row);
            }
        }
        return tableRows;
    }

    void addReadRow(Row row) {
        rows.add(row);
    }

    List<Row> getAddedRows() {
        return addedRows;
    }

    List<Row> getUpdatedRows() {
        return updatedRows;
    }
}
