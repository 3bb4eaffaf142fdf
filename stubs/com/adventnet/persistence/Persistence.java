/*
 * Stand-in for the persistence framework's Persistence bean (com.adventnet.persistence.Persistence),
 * over an H2 database. A duplicate insert, like any other SQL failure, throws DataAccessException.
 */
package com.adventnet.persistence;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;

import java.sql.Blob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Persistence {

    private final Connection connection;

    /** Opens the database and runs the given classpath scripts on it. */
    public Persistence(String jdbcUrl, String... schemaScripts) throws SQLException {
        connection = DriverManager.getConnection(jdbcUrl);
        try (Statement statement = connection.createStatement()) {
            for (String script : schemaScripts) {
                statement.execute("RUNSCRIPT FROM 'classpath:/" + script + "'");
            }
        }
    }

    public Connection getConnection() {
        return connection;
    }

    public DataObject constructDataObject() {
        return new WritableDataObject();
    }

    public synchronized DataObject get(SelectQuery query) throws DataAccessException {
        return get(query.getTableName(), query.getCriteria());
    }

    public synchronized DataObject get(String tableName, Criteria criteria) throws DataAccessException {
        List<Object> params = new ArrayList<>();
        String sql = "SELECT * FROM " + tableName + where(criteria, params);
        DataObject dataObject = new WritableDataObject();
        try (PreparedStatement statement = prepare(sql, params); ResultSet rs = statement.executeQuery()) {
            ResultSetMetaData meta = rs.getMetaData();
            while (rs.next()) {
                Row row = new Row(tableName);
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    Object value = rs.getObject(i);
                    row.set(meta.getColumnLabel(i), value instanceof Blob ? rs.getBytes(i) : value);
                }
                dataObject.addReadRow(row);
            }
        } catch (SQLException e) {
            throw new DataAccessException(e);
        }
        return dataObject;
    }

    /** Inserts the added rows, filling in generated keys, and writes back the updated ones. */
    public synchronized DataObject update(DataObject dataObject) throws DataAccessException {
        add(dataObject);
        try {
            for (Row row : dataObject.getUpdatedRows()) {
                List<Object> params = new ArrayList<>();
                StringBuilder sql = new StringBuilder("UPDATE " + row.getTableName() + " SET ");
                for (Map.Entry<String, Object> value : row.getValues().entrySet()) {
                    sql.append(params.isEmpty() ? "" : ", ").append(value.getKey()).append(" = ?");
                    params.add(value.getValue());
                }
                sql.append(" WHERE ").append(primaryKeyCondition(row, params));
                executeUpdate(sql.toString(), params);
            }
            dataObject.getUpdatedRows().clear();
        } catch (SQLException e) {
            throw new DataAccessException(e);
        }
        return dataObject;
    }

    public synchronized DataObject add(DataObject dataObject) throws DataAccessException {
        try {
            for (Row row : dataObject.getAddedRows()) {
                Map<String, Row.Generated> generated = new HashMap<>();
                for (Map.Entry<Integer, Object> value : row.getIndexedValues().entrySet()) {
                    String column = columnName(new Column(row.getTableName(), value.getKey()));
                    if (value.getValue() instanceof Row.Generated && ((Row.Generated) value.getValue()).owner == row) {
                        generated.put(column, (Row.Generated) value.getValue());
                    } else {
                        row.set(column, value.getValue() instanceof Row.Generated ? ((Row.Generated) value.getValue()).value : value.getValue());
                    }
                }
                List<Object> params = new ArrayList<>(row.getValues().values());
                String sql = "INSERT INTO " + row.getTableName() + " (" + String.join(", ", row.getValues().keySet())
                        + ") VALUES (" + "?, ".repeat(params.size()).replaceAll(", $", "") + ")";
                try (PreparedStatement statement = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
                    bind(statement, params);
                    statement.executeUpdate();
                    try (ResultSet keys = statement.getGeneratedKeys()) {
                        ResultSetMetaData meta = keys.getMetaData();
                        while (keys.next()) {
                            for (int i = 1; i <= meta.getColumnCount(); i++) {
                                row.set(meta.getColumnLabel(i), keys.getObject(i));
                                if (generated.containsKey(meta.getColumnLabel(i))) {
                                    generated.get(meta.getColumnLabel(i)).value = keys.getObject(i);
                                }
                            }
                        }
                    }
                }
            }
            dataObject.getAddedRows().clear();
        } catch (SQLException e) {
            throw new DataAccessException(e);
        }
        return dataObject;
    }

    public synchronized int update(UpdateQuery query) throws DataAccessException {
        List<Object> params = new ArrayList<>();
        StringBuilder sql = new StringBuilder("UPDATE " + query.getTableName() + " SET ");
        for (Map.Entry<String, Object> value : query.getUpdateColumns().entrySet()) {
            sql.append(params.isEmpty() ? "" : ", ").append(value.getKey()).append(" = ?");
            params.add(value.getValue());
        }
        sql.append(where(query.getCriteria(), params));
        return executeUpdate(sql.toString(), params);
    }

    public synchronized int delete(Criteria criteria) throws DataAccessException {
        List<Object> params = new ArrayList<>();
        return executeUpdate("DELETE FROM " + criteria.getTableName() + where(criteria, params), params);
    }

    public synchronized int delete(DeleteQuery query) throws DataAccessException {
        List<Object> params = new ArrayList<>();
        String sql = "DELETE FROM " + query.getTableName() + where(query.getCriteria(), params)
                + (query.getLimit() > 0 ? " FETCH FIRST " + query.getLimit() + " ROWS ONLY" : "");
        return executeUpdate(sql, params);
    }

    public synchronized int delete(Row row) throws DataAccessException {
        try {
            List<Object> params = new ArrayList<>();
            return executeUpdate("DELETE FROM " + row.getTableName() + " WHERE " + primaryKeyCondition(row, params), params);
        } catch (SQLException e) {
            throw new DataAccessException(e);
        }
    }

    private String where(Criteria criteria, List<Object> params) throws DataAccessException {
        try {
            return criteria == null ? "" : " WHERE " + criteria.toSQL(params, this::columnName);
        } catch (IllegalStateException e) {
            throw new DataAccessException(e.getCause());
        }
    }

    private String columnName(Column column) {
        if (column.getColumnIndex() < 0) {
            return column.getColumnName();
        }
        try (Statement statement = connection.createStatement();
             ResultSet rs = statement.executeQuery("SELECT * FROM " + column.getTableName() + " WHERE 1 = 0")) {
            return rs.getMetaData().getColumnLabel(column.getColumnIndex());
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    private String primaryKeyCondition(Row row, List<Object> params) throws SQLException {
        List<String> condition = new ArrayList<>();
        try (ResultSet keys = connection.getMetaData().getPrimaryKeys(null, null, row.getTableName().toUpperCase())) {
            while (keys.next()) {
                String column = keys.getString("COLUMN_NAME");
                condition.add(column + " = ?");
                params.add(row.getValues().get(column));
            }
        }
        if (condition.isEmpty()) {
            throw new SQLException("Table " + row.getTableName() + " has no primary key");
        }
        return String.join(" AND ", condition);
    }

    private int executeUpdate(String sql, List<Object> params) throws DataAccessException {
        try (PreparedStatement statement = prepare(sql, params)) {
            return statement.executeUpdate();
        } catch (SQLException e) {
            throw new DataAccessException(e);
        }
    }

    private PreparedStatement prepare(String sql, List<Object> params) throws SQLException {
        PreparedStatement statement = connection.prepareStatement(sql);
        bind(statement, params);
        return statement;
    }

    private static void bind(PreparedStatement statement, List<Object> params) throws SQLException {
        for (int i = 0; i < params.size(); i++) {
            statement.setObject(i + 1, params.get(i));
        }
    }
}
