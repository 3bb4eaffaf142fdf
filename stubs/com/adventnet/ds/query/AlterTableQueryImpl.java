/*
 * Stand-in for the persistence framework's ALTER TABLE query (com.adventnet.ds.query.AlterTableQueryImpl).
 * Operation types: 1 add column, 2 delete column, 3 modify column, 4 rename column.
 */
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class AlterTableQueryImpl implements AlterTableQuery {

    public static final int ADD_COLUMN = 1;
    public static final int DELETE_COLUMN = 2;
    public static final int MODIFY_COLUMN = 3;
    public static final int RENAME_COLUMN = 4;

    private final String tableName;
    private final List<AlterOperation> operations = new ArrayList<>();

    public AlterTableQueryImpl(String tableName) {
        this.tableName = tableName;
    }

    public void addAlterOperation(AlterOperation operation) {
        operations.add(operation);
    }

    @Override
    public String getTableName() {
        return tableName;
    }

    @Override
    public List<AlterOperation> getAlterOperations() {
        return operations;
    }

    public static String getOperationString(int operationType) {
        switch (operationType) {
            case ADD_COLUMN: return "ADD_COLUMN";
            case DELETE_COLUMN: return "DELETE_COLUMN";
            case MODIFY_COLUMN: return "MODIFY_COLUMN";
            case RENAME_COLUMN: return "RENAME_COLUMN";
            default: return "NONE";
        }
    }

    @Override
    public String toString() {
        return "ALTER TABLE " + tableName + " " + operations.size() + " operation(s)";
    }
}
