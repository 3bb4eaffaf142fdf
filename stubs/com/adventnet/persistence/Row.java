/*
 * Stand-in for a row of the persistence framework (com.adventnet.persistence.Row). Columns are
 * named (case-insensitive) or given by position from 1; binary columns read back as
 * ByteArrayInputStream. Reading an unset column by position before the row is added gives a
 * Generated placeholder: the value the database generates for it, which other rows of the same
 * DataObject may refer to.
 */
package com.adventnet.persistence;

import java.io.ByteArrayInputStream;
import java.sql.Timestamp;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class Row {

    private final String tableName;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final Map<Integer, Object> indexedValues = new LinkedHashMap<>();

    public Row(String tableName) {
        this.tableName = tableName;
    }

    public String getTableName() {
        return tableName;
    }

    public void set(String columnName, Object value) {
        values.put(columnName.toUpperCase(Locale.ROOT), value);
    }

    public void set(int columnIndex, Object value) {
        indexedValues.put(columnIndex, value);
    }

    public Object get(int columnIndex) {
        return indexedValues.computeIfAbsent(columnIndex, i -> new Generated(this));
    }

    /** The value the database generates for a column of its row, known once that row is added. */
    public static class Generated {
        final Row owner;
        Object value;

        Generated(Row owner) {
            this.owner = owner;
        }
    }

    public Object get(String columnName) {
        Object value = values.get(columnName.toUpperCase(Locale.ROOT));
        return value instanceof byte[] ? new ByteArrayInputStream((byte[]) value) : value;
    }

    public String getString(String columnName) {
        Object value = get(columnName);
        return value == null ? null : value.toString();
    }

    public Long getLong(String columnName) {
        Object value = get(columnName);
        return value == null ? null : ((Number) value).longValue();
    }

    public Timestamp getTimestamp(String columnName) {
        return (Timestamp) get(columnName);
    }

    /** The values by column name, binary ones as byte[]. */
    public Map<String, Object> getValues() {
        return values;
    }

    /** The values set by column position. */
    public Map<Integer, Object> getIndexedValues() {
        return indexedValues;
    }
}
