/*
 * Stand-in for the persistence framework's table change (com.adventnet.ds.query.AlterOperation):
 * an operation type of AlterTableQueryImpl on a column, with its SQL type where one is needed
 * (or the new name, for a rename).
 */
package com.adventnet.ds.query;

public class AlterOperation {

    private final int operationType;
    private final String columnName;
    private final String definition;

    public AlterOperation(int operationType, String columnName, String definition) {
        this.operationType = operationType;
        this.columnName = columnName;
        this.definition = definition;
    }

    public int getOperationType() {
        return operationType;
    }

    public String getColumnName() {
        return columnName;
    }

    public String getDefinition() {
        return definition;
    }
}
