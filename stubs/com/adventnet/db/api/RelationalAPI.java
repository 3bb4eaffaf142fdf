/*
 * Stand-in for the persistence framework's relational API (com.adventnet.db.api.RelationalAPI): runs
 * statements on the main H2 database of the persistence stand-in (bean "Persistence"). A query key
 * is the SQL itself; template values are bound to its "?" placeholders, in order, or by name for
 * ":name" placeholders. Like a pool's, each connection it hands out is the caller's to close.
 */
package com.adventnet.db.api;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.ds.ResultSetHandler;
import com.adventnet.ds.query.AlterOperation;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.AlterTableQueryImpl;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Query;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.Persistence;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RelationalAPI {

    private static final RelationalAPI INSTANCE = new RelationalAPI();

    private static final Pattern NAMED = Pattern.compile(":(\\w+)");

    public static RelationalAPI getInstance() {
        return INSTANCE;
    }

    public Connection getConnection() throws SQLException {
        try {
            return DriverManager.getConnection(((Persistence) BeanUtil.lookup("Persistence")).getConnection().getMetaData().getURL());
        } catch (SQLException e) {
            throw e;
        } catch (Exception e) {
            throw new SQLException(e);
        }
    }

    public DataSet executeQuery(PreparedStatement statement, List selectColumns) throws SQLException {
        return new DataSet(statement.executeQuery());
    }

    public DataSet executeQuery(PreparedStatement statement, Query query) throws SQLException {
        return new DataSet(statement.executeQuery());
    }

    public <T extends ResultSetHandler> T executeQuery(Class<T> handlerClass, String sql, Connection conn, Object... values) throws SQLException {
        try (PreparedStatement statement = prepare(conn, sql, values); ResultSet rs = statement.executeQuery()) {
            T handler = handlerClass.getDeclaredConstructor().newInstance();
            handler.handle(rs);
            return handler;
        } catch (ReflectiveOperationException e) {
            throw new SQLException(e);
        }
    }

    public <T extends ResultSetHandler> T executeQuery(Class<T> handlerClass, String sql, Object... values) throws SQLException {
        try (Connection conn = getConnection()) {
            return executeQuery(handlerClass, sql, conn, values);
        }
    }

    public DataSet executeQuery(Query query, Connection conn, String selectSQL) throws SQLException {
        try (PreparedStatement statement = prepare(conn, selectSQL, query.getParameters().toArray())) {
            return new DataSet(statement.executeQuery());
        }
    }

    public DataSet executeQuery(Query query, Connection conn) throws SQLException {
        return executeQuery(query, conn, query.toString());
    }

    public DataSet executeQueryWithKey(String queryKey, Connection conn) throws SQLException {
        return executeQueryWithKey(queryKey, new Object[0], conn);
    }

    public DataSet executeQueryWithKey(String queryKey, Object[] templateValues, Connection conn) throws SQLException {
        try (PreparedStatement statement = prepare(conn, queryKey, templateValues)) {
            return new DataSet(statement.executeQuery());
        }
    }

    public DataSet executeQueryWithKey(String queryKey, Map templateValues, Connection conn) throws SQLException, QueryConstructionException {
        return executeQueryForSQL(queryKey, templateValues, conn);
    }

    public DataSet executeQueryForSQL(String sql, Map templateValues, Connection conn) throws SQLException, QueryConstructionException {
        List<Object> values = new ArrayList<>();
        Matcher matcher = NAMED.matcher(sql);
        while (matcher.find()) {
            if (!templateValues.containsKey(matcher.group(1))) {
                throw new QueryConstructionException("No value for " + matcher.group());
            }
            values.add(templateValues.get(matcher.group(1)));
        }
        return executeQueryWithKey(matcher.replaceAll("?"), values.toArray(), conn);
    }

    public int executeUpdate(PreparedStatement statement) throws SQLException {
        return statement.executeUpdate();
    }

    public int executeUpdate(String sql, Object... values) throws SQLException {
        try (Connection conn = getConnection(); PreparedStatement statement = prepare(conn, sql, values)) {
            return statement.executeUpdate();
        }
    }

    public void execute(String sql) throws SQLException {
        try (Connection conn = getConnection()) {
            execute(conn, sql);
        }
    }

    public void execute(Connection conn, String sql) throws SQLException {
        try (Statement statement = conn.createStatement()) {
            statement.execute(sql);
        }
    }

    public List getTables(String schemaName) throws SQLException {
        List<String> tables = new ArrayList<>();
        try (Connection conn = getConnection(); ResultSet rs = conn.getMetaData().getTables(null, schemaName, null, new String[] {"TABLE"})) {
            while (rs.next()) {
                tables.add(rs.getString("TABLE_NAME"));
            }
        }
        return tables;
    }

    public void createTable(String createSQL, List relatedTables) throws SQLException {
        execute(createSQL);
    }

    public void createTable(TableDefinition tableDefinition, List relatedTables) throws SQLException {
        createTable(tableDefinition, null, relatedTables);
    }

    public void createTable(TableDefinition tableDefinition, String createTableOptions, List relatedTables) throws SQLException {
        execute(tableDefinition.toCreateSQL(createTableOptions));
    }

    /** Creates each table definition whose table is not among tablesPresent. */
    public void createTables(String schemaName, List tableDefinitions, List tablesPresent) throws SQLException {
        for (Object definition : tableDefinitions) {
            TableDefinition table = (TableDefinition) definition;
            if (tablesPresent == null || !tablesPresent.contains(table.getTableName())) {
                createTable(table, null);
            }
        }
    }

    /** The named tables are the product's own: the schema script creates those that are missing. */
    public void createTables(String dataSourceName, List tableNames) throws SQLException {
        execute("RUNSCRIPT FROM 'classpath:/conf/security-schema.sql'");
        List present = getTables(null);
        for (Object tableName : tableNames) {
            if (!present.contains(tableName.toString().toUpperCase())) {
                throw new SQLException("Unknown table " + tableName);
            }
        }
    }

    public void createTables(List dataSourceNames, List tableNames) throws SQLException {
        createTables((String) null, tableNames);
    }

    public void alterTable(AlterTableQuery query) throws SQLException {
        for (AlterOperation operation : query.getAlterOperations()) {
            String change;
            switch (operation.getOperationType()) {
                case AlterTableQueryImpl.ADD_COLUMN: change = "ADD COLUMN " + operation.getColumnName() + " " + operation.getDefinition(); break;
                case AlterTableQueryImpl.DELETE_COLUMN: change = "DROP COLUMN " + operation.getColumnName(); break;
                case AlterTableQueryImpl.MODIFY_COLUMN: change = "ALTER COLUMN " + operation.getColumnName() + " " + operation.getDefinition(); break;
                case AlterTableQueryImpl.RENAME_COLUMN: change = "ALTER COLUMN " + operation.getColumnName() + " RENAME TO " + operation.getDefinition(); break;
                default: throw new SQLException("Unsupported alter operation " + operation.getOperationType());
            }
            execute("ALTER TABLE " + query.getTableName() + " " + change);
        }
    }

    public void dropTable(String tableName, boolean cascade, List relatedTables) throws SQLException {
        execute("DROP TABLE " + tableName + (cascade ? " CASCADE" : ""));
    }

    public int[] executeBatch(PreparedStatement statement) throws SQLException {
        return statement.executeBatch();
    }

    public int[] executeBatch(Statement statement) throws SQLException {
        return statement.executeBatch();
    }

    private static PreparedStatement prepare(Connection conn, String sql, Object[] values) throws SQLException {
        PreparedStatement statement = conn.prepareStatement(sql);
        for (int i = 0; i < values.length; i++) {
            statement.setObject(i + 1, values[i]);
        }
        return statement;
    }
}
