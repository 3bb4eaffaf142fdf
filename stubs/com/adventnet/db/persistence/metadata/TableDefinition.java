/*
 * Stand-in for the persistence framework's table meta-data
 * (com.adventnet.db.persistence.metadata.TableDefinition): a table name and its columns with SQL types.
 */
package com.adventnet.db.persistence.metadata;

import java.util.LinkedHashMap;
import java.util.Map;

public class TableDefinition {

    private final String tableName;
    private final Map<String, String> columns = new LinkedHashMap<>();

    public TableDefinition(String tableName) {
        this.tableName = tableName;
    }

    public void addColumn(String columnName, String sqlType) {
        columns.put(columnName, sqlType);
    }

    public String getTableName() {
        return tableName;
    }

    /** CREATE TABLE with the given options appended. */
    public String toCreateSQL(String options) {
        StringBuilder sql = new StringBuilder("CREATE TABLE " + tableName + " (");
        columns.forEach((name, type) -> sql.append(sql.charAt(sql.length() - 1) == '(' ? "" : ", ").append(name).append(' ').append(type));
        return sql.append(")").append(options == null ? "" : " " + options).toString();
    }
}
