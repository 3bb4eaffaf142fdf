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

/**
 * Declares database access operations only; connection handling and result mapping belong to the
 * implementations. Every method can fail with SQLException or DataAccessException, and several
 * also with QueryConstructionException.
 */
public interface RelationalAPIBean
{
  public abstract String getDatabaseProductName()
    throws SQLException;

  public abstract String getDatabaseProductVersion()
    throws SQLException;

  public abstract DataSet executeQuery(PreparedStatement paramPreparedStatement, List paramList)
    throws SQLException, DataAccessException;

  public abstract DataSet executeQuery(PreparedStatement paramPreparedStatement, Query paramQuery)
    throws SQLException, DataAccessException;

  /**
   * Returns an instance of the handler class passed in, typed as that class. The trailing
   * arguments are passed as varargs after the SQL text.
   */
  public abstract <T extends ResultSetHandler> T executeQuery(Class<T> paramClass, String paramString, Connection paramConnection, Object... paramArrayOfObject)
    throws SQLException, DataAccessException;

  /**
   * Same as the overload above but without an explicit Connection argument.
   */
  public abstract <T extends ResultSetHandler> T executeQuery(Class<T> paramClass, String paramString, Object... paramArrayOfObject)
    throws SQLException, DataAccessException;

  public abstract DataSet executeQuery(Query paramQuery, Connection paramConnection, String paramString)
    throws SQLException, DataAccessException;

  public abstract DataSet executeQuery(Query paramQuery, Connection paramConnection)
    throws SQLException, QueryConstructionException, DataAccessException;

  public abstract DataSet executeQueryWithKey(String paramString, Connection paramConnection)
    throws SQLException, QueryConstructionException, DataAccessException;

  public abstract DataSet executeQueryWithKey(String paramString, Object[] paramArrayOfObject, Connection paramConnection)
    throws SQLException, QueryConstructionException, DataAccessException;

  public abstract DataSet executeQueryWithKey(String paramString, Map paramMap, Connection paramConnection)
    throws SQLException, QueryConstructionException, DataAccessException;

  public abstract DataSet executeQueryForSQL(String paramString, Map paramMap, Connection paramConnection)
    throws SQLException, QueryConstructionException, DataAccessException;

  /**
   * Returns an int count, as a JDBC update does.
   */
  public abstract int executeUpdate(PreparedStatement paramPreparedStatement)
    throws SQLException, DataAccessException;

  public abstract int executeUpdate(String paramString, Object... paramArrayOfObject)
    throws SQLException, DataAccessException;

  public abstract void execute(String paramString)
    throws SQLException, DataAccessException;

  public abstract void execute(Connection paramConnection, String paramString)
    throws SQLException, DataAccessException;

  public abstract List getTables(String paramString)
    throws SQLException, DataAccessException;

  public abstract void createTable(String paramString, List paramList)
    throws SQLException, DataAccessException;

  public abstract void createTable(TableDefinition paramTableDefinition, List paramList)
    throws SQLException, DataAccessException;

  public abstract void createTable(TableDefinition paramTableDefinition, String paramString, List paramList)
    throws SQLException, DataAccessException;

  public abstract void createTables(String paramString, List paramList1, List paramList2)
    throws SQLException, DataAccessException;

  public abstract void createTables(String paramString, List paramList)
    throws QueryConstructionException, SQLException, DataAccessException;

  public abstract void createTables(List paramList1, List paramList2)
    throws QueryConstructionException, SQLException, DataAccessException;

  public abstract void alterTable(AlterTableQuery paramAlterTableQuery)
    throws QueryConstructionException, SQLException, DataAccessException;

  /**
   * The boolean and list parameters are unnamed, so their meaning comes from the implementation.
   */
  public abstract void dropTable(String paramString, boolean paramBoolean, List paramList)
    throws SQLException, DataAccessException;

  /**
   * Returns int[], one entry per batched command, following the JDBC executeBatch result form.
   */
  public abstract int[] executeBatch(PreparedStatement paramPreparedStatement, String[] paramArrayOfString)
    throws DataAccessException, SQLException;

  public abstract int[] executeBatch(Statement paramStatement, String[] paramArrayOfString)
    throws DataAccessException, SQLException;
}
