/*
 * Wraps the relational API so that statement-running and schema-changing calls first pass a chain
 * of persistence interceptors built from the bean's configuration. initialize instantiates the
 * classes named in the BeanInterceptor rows and links them, in row order, into a singly linked
 * chain headed by baseInterceptor. Each data method builds a create, modify, delete or retrieve
 * request, either from the SQL's leading verb or from the kind of method, and sends it down the
 * chain through process. The real RelationalAPI call runs only if no interceptor throws. While the
 * chain runs, this bean is published to the current thread through getRef.
 */
package com.zoho.security.ds.db;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.ds.ResultSetHandler;
import com.adventnet.ds.query.AlterOperation;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.AlterTableQueryImpl;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.Query;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.mfw.bean.Initializable;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.interceptor.CreatePersistenceRequest;
import com.adventnet.persistence.interceptor.DeletePersistenceRequest;
import com.adventnet.persistence.interceptor.ModifyPersistenceRequest;
import com.adventnet.persistence.interceptor.PersistenceInterceptor;
import com.adventnet.persistence.interceptor.PersistenceRequest;
import com.adventnet.persistence.interceptor.RetrievePersistenceRequest;
import com.zoho.security.ds.DSAccessControlUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RelationalAPIBeanImpl implements Initializable, RelationalAPIBean {

    private static final Logger LOGGER = Logger.getLogger(RelationalAPIBeanImpl.class.getName());
    /**
     * Holds the bean whose chain is running on the current thread; only process sets it, so
     * outside a chain run getRef returns whatever an enclosing run left, normally null.
     */
    private static ThreadLocal<RelationalAPIBean> ref = new ThreadLocal<RelationalAPIBean>();
    /**
     * Head of the interceptor chain; each interceptor forwards to the next one linked in
     * initialize.
     */
    private PersistenceInterceptor baseInterceptor = null;

    /**
     * Must run before any data method, since process dereferences baseInterceptor; each
     * interceptor receives the same bean DataObject as its configuration.
     */
    public void initialize(DataObject beanDO) throws Exception {
        LOGGER.log(Level.FINEST, "BeanDO :: {0}", beanDO);
        Iterator i = beanDO.getRows("BeanInterceptor");
        List<PersistenceInterceptor> interceptors = new ArrayList<PersistenceInterceptor>();
        while (i.hasNext()) {
            Row interceptorRow = (Row) i.next();
            String interceptorName = (String) interceptorRow.get("CLASSNAME");
            // The class must have an accessible no-arg constructor and implement
            // PersistenceInterceptor, otherwise initialization fails with the reflection or
            // ClassCastException.
            PersistenceInterceptor interceptor = (PersistenceInterceptor) Class.forName(interceptorName).newInstance();
            interceptor.setBeanConfiguration(beanDO);
            interceptors.add(interceptor);
        }
        PersistenceInterceptor interceptor = null;
        // With no BeanInterceptor rows this get(0) throws IndexOutOfBoundsException, so at least
        // one row is required.
        baseInterceptor = interceptors.get(0);
        PersistenceInterceptor current = baseInterceptor;
        // Links each interceptor to its successor, e.g. rows A, B, C give A to B to C; the last
        // one keeps no next interceptor.
        for (int j = 1; j < interceptors.size(); j++) {
            interceptor = interceptors.get(j);
            current.setNextInterceptor(interceptor);
            current = interceptor;
        }

    }

    /**
     * Lets code called by an interceptor reach the bean that started the current chain run on this
     * thread.
     */
    public static RelationalAPIBean getRef() {
        return ref.get();
    }

    /**
     * Returns whatever the chain returns, but every caller here ignores it: only a thrown
     * DataAccessException matters, because it stops the caller before the real database call.
     */
    private Object process(PersistenceRequest persistenceRequest) throws DataAccessException {
        //Exposes this bean through the ThreadLocal ref while the interceptors run,
        //and restores the previously set ref in the finally block.
        ThreadLocal<RelationalAPIBean> oldRef = new ThreadLocal<RelationalAPIBean>();
        // Saving and restoring rather than clearing keeps nested calls correct: an inner run sees
        // its own bean, then the outer bean is visible again.
        try {
            oldRef.set(ref.get());
            ref.set(this);
            return baseInterceptor.process(persistenceRequest);
        } finally {
            ref.set(oldRef.get());
        }
    }

    /**
     * Maps the SQL's leading verb, compared case-insensitively, to a request type, e.g. "UPDATE t
     * SET a=1" lowercases to "update t set a=1" and becomes a modify request. The SQL is attached
     * as the "Query" property so interceptors can inspect it.
     */
    private void checkOperationTypeAndProcess(String query) throws DataAccessException {
        // The prefix test does not trim, so SQL with leading whitespace or a leading comment
        // matches no branch and ends in UNKNOWN_OPERATION.
        if (DSAccessControlUtil.toLowerCase(query).startsWith("insert") || DSAccessControlUtil.toLowerCase(query).startsWith("create")) {
            CreatePersistenceRequest createPersistenceRequest = new CreatePersistenceRequest((DataObject) null);
            createPersistenceRequest.setRequestProperty("Query", query);
            process(createPersistenceRequest);
        } else if (DSAccessControlUtil.toLowerCase(query).startsWith("update") || DSAccessControlUtil.toLowerCase(query).startsWith("alter") || DSAccessControlUtil.toLowerCase(query).startsWith("rename")) {
            ModifyPersistenceRequest modifyPersistenceRequest = new ModifyPersistenceRequest(null);
            modifyPersistenceRequest.setRequestProperty("Query", query);
            process(modifyPersistenceRequest);
        } else if (DSAccessControlUtil.toLowerCase(query).startsWith("delete") || DSAccessControlUtil.toLowerCase(query).startsWith("drop") || DSAccessControlUtil
                .toLowerCase(query).startsWith("truncate")) {
            // The DeleteQuery-typed null selects the constructor taking a DeleteQuery; the request
            // carries only the "Query" property.
            DeleteQuery tmpQuery = null ;
            DeletePersistenceRequest deletePersistenceRequest = new DeletePersistenceRequest(tmpQuery);
            deletePersistenceRequest.setRequestProperty("Query", query);
            process(deletePersistenceRequest);
        } else if (DSAccessControlUtil.toLowerCase(query).startsWith("select")) {
            RetrievePersistenceRequest retrievePersistenceRequest = new RetrievePersistenceRequest(null);
            retrievePersistenceRequest.setRequestProperty("Query", query);
            process(retrievePersistenceRequest);
        } else {
            // Any other leading word, such as "merge" or "with", aborts the call before the
            // statement reaches the database.
            throw new RuntimeException("UNKNOWN_OPERATION");
        }
    }

    private RelationalAPI getInstance() {
        return RelationalAPI.getInstance();
    }

    /**
     * Opens a connection only to read metadata and closes it through try-with-resources; no
     * interceptor is consulted.
     */
    @Override
    public String getDatabaseProductName() throws SQLException {
        try (Connection conn = getInstance().getConnection()) {
            return conn.getMetaData().getDatabaseProductName();
        }
    }

    @Override
    public String getDatabaseProductVersion() throws SQLException {

        try (Connection conn = getInstance().getConnection()) {
            return conn.getMetaData().getDatabaseProductVersion();
        }
    }

    @Override
    public DataSet executeQuery(PreparedStatement prstmt, List selectColumns) throws SQLException, DataAccessException {
        // The statement's SQL is recovered from toString, whose format depends on the driver.
        String preparedStatement = prstmt.toString();
        // When toString begins with the statement's class name, the second space-separated token
        // is used, e.g. "pkg.Stmt select * from t" yields "select", which is all the verb check
        // needs.
        if (preparedStatement.startsWith(prstmt.getClass().getName())) {
            preparedStatement = prstmt.toString().split(" ")[1];
        }
        // The check runs before execution, so a denied statement is never sent.
        checkOperationTypeAndProcess(preparedStatement);
        return getInstance().executeQuery(prstmt, selectColumns);
    }

    @Override
    public DataSet executeQuery(PreparedStatement prstmt, Query query) throws SQLException, DataAccessException {
        String preparedStatement = prstmt.toString();
        if (preparedStatement.startsWith(prstmt.getClass().getName())) {
            preparedStatement = prstmt.toString().split(" ")[1];
        }
        checkOperationTypeAndProcess(preparedStatement);
        return getInstance().executeQuery(prstmt, query);
    }

    @Override
    public <T extends ResultSetHandler> T executeQuery(Class<T> rsHandlerClass, String pStmtSql, Connection conn, Object... values) throws SQLException, DataAccessException {
        // The SQL template itself is classified; bound values are not inspected.
        checkOperationTypeAndProcess(pStmtSql);
        return getInstance().executeQuery(rsHandlerClass, pStmtSql, conn, values);
    }

    @Override
    public <T extends ResultSetHandler> T executeQuery(Class<T> rsHandlerClass, String pStmtSql, Object... values) throws SQLException, DataAccessException {
        checkOperationTypeAndProcess(pStmtSql);
        return getInstance().executeQuery(rsHandlerClass, pStmtSql, values);
    }

    @Override
    public DataSet executeQuery(Query query, Connection conn, String selectSQL) throws SQLException, DataAccessException {
        checkOperationTypeAndProcess(selectSQL);
        return getInstance().executeQuery(query, conn, selectSQL);
    }

    @Override
    public DataSet executeQuery(Query query, Connection conn) throws SQLException, QueryConstructionException, DataAccessException {
        // Classification relies on the Query object's toString beginning with a recognised verb.
        checkOperationTypeAndProcess(query.toString());
        return getInstance().executeQuery(query, conn);
    }

    @Override
    public DataSet executeQueryWithKey(String queryKey, Connection conn) throws SQLException, QueryConstructionException, DataAccessException {
        // The query key, not the SQL it names, is classified, so the key must itself begin with a
        // recognised verb or the call throws UNKNOWN_OPERATION.
        checkOperationTypeAndProcess(queryKey);
        return getInstance().executeQueryWithKey(queryKey, conn);
    }

    @Override
    public DataSet executeQueryWithKey(String queryKey, Object[] templateValues, Connection conn) throws SQLException, QueryConstructionException, DataAccessException {
        checkOperationTypeAndProcess(queryKey);
        return getInstance().executeQueryWithKey(queryKey, templateValues, conn);
    }

    @Override
    public DataSet executeQueryWithKey(String queryKey, Map templateValues, Connection conn) throws SQLException, QueryConstructionException, DataAccessException {
        checkOperationTypeAndProcess(queryKey);
        return getInstance().executeQueryWithKey(queryKey, templateValues, conn);
    }

    @Override
    public DataSet executeQueryForSQL(String sql, Map templateValues, Connection conn) throws SQLException, QueryConstructionException, DataAccessException {
        checkOperationTypeAndProcess(sql);
        return getInstance().executeQueryForSQL(sql, templateValues, conn);
    }

    @Override
    public int executeUpdate(PreparedStatement prstmt) throws SQLException, DataAccessException {
        String preparedStatement = prstmt.toString();
        if (preparedStatement.startsWith(prstmt.getClass().getName())) {
            preparedStatement = prstmt.toString().split(" ")[1];
        }
        checkOperationTypeAndProcess(preparedStatement);
        return getInstance().executeUpdate(prstmt);
    }

    @Override
    public int executeUpdate(String pStmtSql, Object... values) throws SQLException, DataAccessException {
        checkOperationTypeAndProcess(pStmtSql);
        return getInstance().executeUpdate(pStmtSql, values);
    }

    @Override
    public void execute(String sqlString) throws SQLException, DataAccessException {
        checkOperationTypeAndProcess(sqlString);
        getInstance().execute(sqlString);
    }

    @Override
    public void execute(Connection conn, String sqlString) throws SQLException, DataAccessException {
        checkOperationTypeAndProcess(sqlString);
        getInstance().execute(conn, sqlString);
    }

    /**
     * Listing tables counts as a retrieve, sent without a "Query" property.
     */
    @Override
    public List getTables(String schemaName) throws SQLException, DataAccessException {
        RetrievePersistenceRequest retrievePersistenceRequest = new RetrievePersistenceRequest(null);
        process(retrievePersistenceRequest);
        return getInstance().getTables(schemaName);
    }

    @Override
    public void createTable(String createSQL, List relatedTables) throws SQLException, DataAccessException {
        //The create request is processed directly instead of classifying a query string via checkOperationTypeAndProcess
        CreatePersistenceRequest createPersistenceRequest = new CreatePersistenceRequest((DataObject) null);
        process(createPersistenceRequest);
        getInstance().createTable(createSQL, relatedTables);
    }

    @Override
    public void createTable(TableDefinition tabDefn, List relatedTables) throws SQLException, DataAccessException {
        // Like the other schema methods, the request type comes from the method itself, so
        // interceptors see no SQL here.
        CreatePersistenceRequest createPersistenceRequest = new CreatePersistenceRequest((DataObject) null);
        process(createPersistenceRequest);
        getInstance().createTable(tabDefn, relatedTables);
    }

    @Override
    public void createTable(TableDefinition tabDefn, String createTableOptions, List relatedTables) throws SQLException, DataAccessException {
        CreatePersistenceRequest createPersistenceRequest = new CreatePersistenceRequest((DataObject) null);
        process(createPersistenceRequest);
        getInstance().createTable(tabDefn, createTableOptions, relatedTables);
    }

    @Override
    public void createTables(String schemaName, List tableDefn, List tablesPresent) throws SQLException, DataAccessException {
        CreatePersistenceRequest createPersistenceRequest = new CreatePersistenceRequest((DataObject) null);
        process(createPersistenceRequest);
        getInstance().createTables(schemaName, tableDefn, tablesPresent);
    }

    @Override
    public void createTables(String dataSourceName, List tableNames) throws QueryConstructionException, SQLException, DataAccessException {
        CreatePersistenceRequest createPersistenceRequest = new CreatePersistenceRequest((DataObject) null);
        process(createPersistenceRequest);
        getInstance().createTables(dataSourceName, tableNames);
    }

    @Override
    public void createTables(List dataSourceNames, List tableNames) throws QueryConstructionException, SQLException, DataAccessException {
        CreatePersistenceRequest createPersistenceRequest = new CreatePersistenceRequest((DataObject) null);
        process(createPersistenceRequest);
        getInstance().createTables(dataSourceNames, tableNames);    
    }

    @Override
    public void alterTable(AlterTableQuery alterTableQuery) throws QueryConstructionException, SQLException, DataAccessException {
        // Uses the operation type of the first alter operation to decide which request is processed.

        String alterOPeration = AlterTableQueryImpl.getOperationString(((AlterOperation) alterTableQuery.getAlterOperations().get(0)).getOperationType());

        // An operation string beginning with "ADD" is checked as a create, one beginning with
        // "DELETE" as a delete, and every other non-"NONE" string as a modify.
        if (alterOPeration.startsWith("ADD")) {
            CreatePersistenceRequest createPersistenceRequest = new CreatePersistenceRequest((DataObject) null);
            process(createPersistenceRequest);
        } else if (alterOPeration.startsWith("DELETE")) {
            DeleteQuery tempQuery = null;
            process(new DeletePersistenceRequest(tempQuery));
        } else if (!alterOPeration.startsWith("NONE")) {
            ModifyPersistenceRequest modifyPersistenceRequest = new ModifyPersistenceRequest(null);
            process(modifyPersistenceRequest);
        } else {
            //NONE operations are not supported
            throw new RuntimeException("This operation '" + alterOPeration
                                       + "' using alterTableQuery '" + alterTableQuery + "' is not supported") ;
        }

        // Runs only after the chosen request passed every interceptor.
        getInstance().alterTable(alterTableQuery);
    }

    @Override
    public void dropTable(String tableName, boolean cascade, List relatedTables) throws SQLException, DataAccessException {
        DeleteQuery tempQuery = null;
        process(new DeletePersistenceRequest(tempQuery));
        getInstance().dropTable(tableName, cascade, relatedTables);

    }

    @Override
    public int[] executeBatch(PreparedStatement prstmt, String[] queries) throws DataAccessException, SQLException {

        // Clearing first drops entries batched earlier, so only the entries added below are
        // executed.
        prstmt.clearBatch();
        for (String query : queries) {
            checkOperationTypeAndProcess(query);
            // Each addBatch adds the statement's current parameter set, so the queries array is
            // used for the checks and sets the number of entries; a denied entry throws midway and
            // the partial batch is not executed.
            prstmt.addBatch();
        }
        return getInstance().executeBatch(prstmt);
    }

    @Override
    public int[] executeBatch(Statement stmt, String[] queries) throws DataAccessException, SQLException {

        // Earlier batched SQL is discarded so that every executed entry has passed the check.
        stmt.clearBatch();
        for (String query : queries) {
            checkOperationTypeAndProcess(query);
            // Each SQL string is added only after its own check passes; one denial aborts the
            // whole batch before execution.
            stmt.addBatch(query);
        }
        return getInstance().executeBatch(stmt);
    }

}
