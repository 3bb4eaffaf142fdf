/*
 * Declares operations for running queries, updates, batches and table DDL against a relational
 * database. The overloads differ mainly in what the caller passes: a PreparedStatement, a Query, a
 * query key with template values, raw SQL, or an explicit Connection.
 */
package com.zoho.security.ds.db;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.ds.ResultSetHandler;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Query;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.persistence.DataAccessException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Map;

public interface RelationalAPIBean
{
  /**
   * This method declares only SQLException, unlike the data methods, which also declare
   * DataAccessException.
   */
  public abstract String getDatabaseProductName()
    throws SQLException;

  public abstract String getDatabaseProductVersion()
    throws SQLException;

  /**
   * selectColumns is a raw List, so this interface does not fix its element type.
   */
  public abstract DataSet executeQuery(PreparedStatement prstmt, List selectColumns)
    throws SQLException, DataAccessException;

  public abstract DataSet executeQuery(PreparedStatement prstmt, Query query)
    throws SQLException, DataAccessException;

  /**
   * T is bound by rsHandlerClass, so the caller receives the handler type it names without a cast.
   */
  public abstract <T extends ResultSetHandler> T executeQuery(Class<T> rsHandlerClass, String pStmtSql, Connection conn, Object... values)
    throws SQLException, DataAccessException;

  /**
   * This overload matches the previous one but takes no Connection argument.
   */
  public abstract <T extends ResultSetHandler> T executeQuery(Class<T> rsHandlerClass, String pStmtSql, Object... values)
    throws SQLException, DataAccessException;

  public abstract DataSet executeQuery(Query query, Connection conn, String selectSQL)
    throws SQLException, DataAccessException;

  public abstract DataSet executeQuery(Query query, Connection conn)
    throws SQLException, QueryConstructionException, DataAccessException;

  /**
   * The query-key overloads take no template values, an Object[] of values, or a Map of values.
   */
  public abstract DataSet executeQueryWithKey(String queryKey, Connection conn)
    throws SQLException, QueryConstructionException, DataAccessException;

  public abstract DataSet executeQueryWithKey(String queryKey, Object[] templateValues, Connection conn)
    throws SQLException, QueryConstructionException, DataAccessException;

  public abstract DataSet executeQueryWithKey(String queryKey, Map templateValues, Connection conn)
    throws SQLException, QueryConstructionException, DataAccessException;

  /**
   * This method takes SQL text directly rather than a query key, with the same Map form of
   * template values.
   */
  public abstract DataSet executeQueryForSQL(String sql, Map templateValues, Connection conn)
    throws SQLException, QueryConstructionException, DataAccessException;

  /**
   * The executeUpdate overloads return an int, while the execute overloads below return nothing.
   */
  public abstract int executeUpdate(PreparedStatement prstmt)
    throws SQLException, DataAccessException;

  public abstract int executeUpdate(String pStmtSql, Object... values)
    throws SQLException, DataAccessException;

  public abstract void execute(String sqlString)
    throws SQLException, DataAccessException;

  public abstract void execute(Connection conn, String sqlString)
    throws SQLException, DataAccessException;

  /**
   * The return value is a raw List, so this interface does not fix its element type.
   */
  public abstract List getTables(String schemaName)
    throws SQLException, DataAccessException;

  /**
   * The createTable overloads take either SQL text or a TableDefinition, the latter optionally
   * with an options string, and each takes a relatedTables list.
   */
  public abstract void createTable(String createSQL, List relatedTables)
    throws SQLException, DataAccessException;

  public abstract void createTable(TableDefinition tabDefn, List relatedTables)
    throws SQLException, DataAccessException;

  public abstract void createTable(TableDefinition tabDefn, String createTableOptions, List relatedTables)
    throws SQLException, DataAccessException;

  /**
   * The createTables overloads differ in their inputs: a schema name with table definitions and
   * present tables, one data source name, or a list of data source names.
   */
  public abstract void createTables(String schemaName, List tableDefn, List tablesPresent)
    throws SQLException, DataAccessException;

  public abstract void createTables(String dataSourceName, List tableNames)
    throws QueryConstructionException, SQLException, DataAccessException;

  public abstract void createTables(List dataSourceNames, List tableNames)
    throws QueryConstructionException, SQLException, DataAccessException;

  public abstract void alterTable(AlterTableQuery alterTableQuery)
    throws QueryConstructionException, SQLException, DataAccessException;

  /**
   * cascade and relatedTables are passed along with the table name; this interface does not define
   * how they are used.
   */
  public abstract void dropTable(String tableName, boolean cascade, List relatedTables)
    throws SQLException, DataAccessException;

  /**
   * The batch overloads take either a PreparedStatement or a plain Statement together with an
   * array of query strings, and both return an int array.
   */
  public abstract int[] executeBatch(PreparedStatement prstmt, String[] queries)
    throws DataAccessException, SQLException;

  public abstract int[] executeBatch(Statement stmt, String[] queries)
    throws DataAccessException, SQLException;
}
