/*
 * Tests the data-space access control plugin that is loaded into SecurityFilter from
 * security-ds.xml. Each test resolves a resource through DSAccessControl.isResourceAllowed, which
 * leaves the caller's permission and principals on the thread. SecureDBInterceptor, and the
 * relational bean that chains it, then allows or refuses a persistence operation by that
 * permission. Most checks run inside a request through FilterRequests with a current user set in
 * IAMUtil. After each test, the current user and thread locals are cleared so that permission does
 * not carry into the next test.
 */
package com.zoho.security.ds;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.ds.query.AlterOperation;
import com.adventnet.ds.query.AlterTableQueryImpl;
import com.adventnet.iam.Group;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.iam.security.SecurityFilter;
import com.adventnet.iam.security.SecurityFilterProperties;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.interceptor.CreatePersistenceRequest;
import com.adventnet.persistence.interceptor.DeletePersistenceRequest;
import com.adventnet.persistence.interceptor.ModifyPersistenceRequest;
import com.adventnet.persistence.interceptor.PersistenceInterceptor;
import com.adventnet.persistence.interceptor.PersistenceRequest;
import com.adventnet.persistence.interceptor.RetrievePersistenceRequest;
import com.adventnet.sas.ds.SASThreadLocal;
import com.zoho.security.FilterRequests;
import com.zoho.security.ds.api.UserPermissionAPI;
import com.zoho.security.ds.db.DSAccessControl;
import com.zoho.security.ds.db.RelationalAPIBeanImpl;
import com.zoho.security.ds.db.SecureDBInterceptor;
import com.zoho.security.ds.rule.DSAccessControlConfig;
import com.zoho.security.ds.rule.DSAccessControlPluginImpl;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import javax.servlet.http.HttpServletRequest;

import static org.junit.jupiter.api.Assertions.*;

class DSAccessControlTest {

    /** The product's shared-user extension: user 7 is shared on every resource. */
    public static class SharedUsers implements UserPermissionAPI {
        @Override
        public boolean isSharedUser(HttpServletRequest request, long currentUserId, long dstId, Object resourceId) {
            // Only the user id is checked, so user 7 is shared on every request, data space and
            // resource.
            return currentUserId == 7;
        }
    }

    /** Another interceptor of the bean's chain: counts what reaches it. */
    public static class Counter implements PersistenceInterceptor {
        /**
         * Records the operation type of each request that reaches this interceptor, in arrival
         * order; it is static and never cleared.
         */
        static final List<Integer> SEEN = new ArrayList<>();

        public void setBeanConfiguration(DataObject beanDO) {
        }

        /**
         * Returning null without calling a next interceptor ends the chain here.
         */
        public Object process(PersistenceRequest request) {
            SEEN.add(request.getOperationType());
            return null;
        }

        public void setNextInterceptor(PersistenceInterceptor next) {
        }
    }

    static SecurityFilter filter;
    static SecurityFilterProperties properties;

    @BeforeAll
    static void loadFilter() throws Exception {
        System.setProperty("service.name", "CRM");
        filter = new SecurityFilter();
        // The plugin is loaded from security-ds.xml during init, and data space 1 is named "crm"
        // for the tests that follow.
        properties = filter.init(List.of(new File("src/test/resources/security/security-ds.xml")), List.of(DSAccessControlPluginImpl.class.getName()), null);
        properties.getAuthenticationProvider().addDataSpace(1, "crm");
    }

    /**
     * principalsOfTheCaller expects SystemUser when no user is set, so the current user and
     * permission must not outlive a test.
     */
    @AfterEach
    void signOut() {
        IAMUtil.setCurrentUser(null);
        UserPermissionStore.cleanUpThreadLocals();
    }

    /** Runs the call inside a request through the filter, for a user holding the given roles. */
    static <T> T inRequest(User user, Set<String> roles, Callable<T> call) throws Exception {
        // The user is set before the request is run, so the filter and plugin see it as the
        // current user.
        IAMUtil.setCurrentUser(user);
        return FilterRequests.run(filter, "/api/records", roles, call);
    }

    static User user(long zuid, boolean clientPortal, Group... groups) {
        // Every test user belongs to org 900, which shows up as principal Zoid900, and carries 555
        // as its second id.
        return new User(zuid, "user" + zuid + "@example.com", "en", "US", 900L, 555L, clientPortal, List.of(groups));
    }

    static List<String> principals(User user, Set<String> roles, long id, long dstId, String resource) throws Exception {
        // The principals are read inside the request, while the permission that isResourceAllowed
        // stored is still on the thread.
        return inRequest(user, roles, () -> {
            new DSAccessControl().isResourceAllowed(id, dstId, resource, 603);
            return UserPermissionStore.getCurrentUserPermission().getPrincipals();
        });
    }

    static String refusal(Executable call) {
        RuntimeException e = assertThrows(RuntimeException.class, call::run);
        // The refusal arrives as a RuntimeException, and its cause's message carries the error
        // code checked by the tests.
        return e.getCause().getMessage();
    }

    interface Executable {
        void run() throws Exception;
    }

    @Test
    void loadsRulesAndRefusesRepeats() throws Exception {
        // Resource names map to references both by exact value and by pattern: "org17" resolves to
        // "tenant", while the near-miss "org17x" resolves to nothing.
        assertEquals("crm", DSAccessControlConfig.getResourceReference("crm2.example.com"));
        assertEquals("tenant", DSAccessControlConfig.getResourceReference("org17"));
        assertNull(DSAccessControlConfig.getResourceReference("org17x"));
        assertInstanceOf(SharedUsers.class, DSAccessControlConfig.getUserPermissionAPIImpl());
        assertEquals(4, DSAccessControlConfig.getAccessControl("crm").getACEEntries().size());

        String[][] repeats = {
                {"<resources><resource name=\"x\" value=\"crm.example.com\"/></resources>", "RESOURCE_REFERENCE_ALREADY_DEFINED"},
                {"<resources><resource name=\"y\" value=\"org[0-9]+\" pattern=\"true\"/></resources>", "RESOURCE_REFERENCE_ALREADY_DEFINED"},
                {"<extensions><extension name=\"audit\" class=\"com.example.Other\"/></extensions>", "EXTENSION_ALREADY_DEFINED"},
                {"<acl resource=\"crm\"><ace principal=\"AuthUser\" operation=\"R\" access=\"allow\"/></acl>", "ACL_ALREADY_DEFINED"},
                {"<acl resource=\"new\"><ace principal=\"AuthUser\" operation=\"R\" access=\"allow\"/><ace principal=\"AuthUser\" operation=\"C\" access=\"allow\"/></acl>", "ACE_ALREADY_DEFINED"},
                {"<acl resource=\"empty\"></acl>", "ACE_ENTRIES_NOT_DEFINED"},
                {"<acl resource=\"partial\"><ace principal=\"AuthUser\" access=\"allow\"/></acl>", "INVALID_VALUE_NOT_ALLOWED"},
        };
        // Each snippet is written as its own security file and loaded on top of the rules already
        // loaded, and it must be refused with the paired code; the snippet is the failure message.
        for (String[] repeat : repeats) {
            Path file = Files.createTempFile("security", ".xml");
            Files.writeString(file, "<security>" + repeat[0] + "</security>");
            SecurityFilterProperties more = new SecurityFilterProperties(List.of(file.toFile()));
            assertEquals(repeat[1], refusal(() -> new DSAccessControlConfig(more)), repeat[0]);
        }
        // The refused loads leave the registered user-permission extension unchanged.
        assertInstanceOf(SharedUsers.class, DSAccessControlConfig.getUserPermissionAPIImpl());
    }

    @Test
    void principalsOfTheCaller() throws Exception {
        // Outside a request and with no current user, the caller counts as SystemUser.
        new DSAccessControl().isResourceAllowed(-1, -1, "crm.example.com", 603);
        assertEquals(List.of("SystemUser"), UserPermissionStore.getCurrentUserPermission().getPrincipals());

        assertEquals(List.of("PublicUser"), principals(null, Set.of(), -1, -1, "crm"));
        // A client portal user gets ClientPortalUser as its only principal.
        assertEquals(List.of("ClientPortalUser"), principals(user(3, true), Set.of(), 3, 9, "555"));
        // Only roles the user holds and that appear as principals are listed, so "Other" is
        // dropped; group 42 gives Zgid42 and org 900 gives Zoid900.
        assertEquals(List.of("CurrentUser", "Role:Admin", "AuthUser", "Zgid42", "Zoid900"),
                principals(user(1, false, new Group(42)), Set.of("Admin", "Other"), 1, 2, "crm.example.com"));
        assertEquals(List.of("CurrentUser", "AuthUser", "Zoid900"), principals(user(5, false), Set.of(), 5, 5, "crm"));
        // SharedUsers makes user 7 a SharedUser in place of CurrentUser.
        assertEquals(List.of("SharedUser", "AuthUser", "Zoid900"), principals(user(7, false), Set.of(), 7, 2, "crm"));
        // User 8, with id 8 and data space 2, matches neither CurrentUser nor SharedUser, so only
        // AuthUser and Zoid900 remain.
        assertEquals(List.of("AuthUser", "Zoid900"), principals(user(8, false), Set.of(), 8, 2, "crm"));
        // A resource with no ACL is refused outright with DS_ACCESS_DENIED.
        assertEquals("DS_ACCESS_DENIED", refusal(() -> principals(user(1, false), Set.of(), 1, 1, "no-acl")));
    }

    /**
     * The permission is checked for the request's own operation type in data space 2, and the
     * interceptor returns null when it allows the request.
     */
    static Object intercept(User user, Set<String> roles, long id, String resource, PersistenceRequest request) throws Exception {
        return inRequest(user, roles, () -> {
            new DSAccessControl().isResourceAllowed(id, 2, resource, request.getOperationType());
            return new SecureDBInterceptor().process(request);
        });
    }

    @Test
    void interceptorAllowsByTheEntriesOfThePrincipals() throws Exception {
        // Each pair of lines checks one principal against the ACL entries: the shared user may
        // retrieve but not modify, an Admin may delete, and a public user may not retrieve crm.
        // Group 42 on "org5", which resolves through the org pattern, may modify but not create.
        assertNull(intercept(user(7, false), Set.of(), 7, "crm", new RetrievePersistenceRequest(null)));
        assertThrows(DataAccessException.class, () -> intercept(user(7, false), Set.of(), 7, "crm", new ModifyPersistenceRequest(null)));
        assertNull(intercept(user(8, false), Set.of("Admin"), 8, "crm", new DeletePersistenceRequest(null)));
        assertThrows(DataAccessException.class, () -> intercept(null, Set.of(), -1, "crm", new RetrievePersistenceRequest(null)));
        assertNull(intercept(user(8, false, new Group(42)), Set.of(), 8, "org5", new ModifyPersistenceRequest(null)));
        assertThrows(DataAccessException.class, () -> intercept(user(8, false, new Group(42)), Set.of(), 8, "org5", new CreatePersistenceRequest(null)));
    }

    @Test
    void interceptorInARequestChecksTheEntriesWhileNoFilterIsListed() throws Exception {
        List<SecurityFilterProperties> loaded = SecurityFilterProperties.FILTER_INSTANCES;
        try {
            // The two cases are a null list and an empty list of loaded filters; in both the
            // interceptor must still check the permission and refuse the shared user's modify.
            for (List<SecurityFilterProperties> instances : Arrays.asList(null, List.<SecurityFilterProperties>of())) {
                assertThrows(DataAccessException.class, () -> inRequest(user(7, false), Set.of(), () -> {
                    new DSAccessControl().isResourceAllowed(7, 2, "crm", 601);
                    // The list is replaced only after isResourceAllowed has run, so only the
                    // interceptor sees it missing.
                    SecurityFilterProperties.FILTER_INSTANCES = instances;
                    return new SecureDBInterceptor().process(new ModifyPersistenceRequest(null));
                }));
                // The loaded list is restored after each case, and again in finally if an
                // assertion fails, so later tests see the loaded filter.
                SecurityFilterProperties.FILTER_INSTANCES = loaded;
            }
        } finally {
            SecurityFilterProperties.FILTER_INSTANCES = loaded;
        }
    }

    @Test
    void interceptorWithoutPermissionUsesTheResourceOwner() throws Exception {
        // Adds user 11 to SAS_UserDetails, or updates it if present, so the interceptor can find
        // the owner set on the thread below.
        RelationalAPI.getInstance().executeUpdate("MERGE INTO SAS_UserDetails KEY (USER_ID) VALUES (?, ?)", 11L, "owner@example.com");
        // With no request and no permission on the thread, the interceptor goes by the user id set
        // in SASThreadLocal: create is allowed and delete is refused.
        SASThreadLocal.setUserId(11L);
        assertNull(new SecureDBInterceptor().process(new CreatePersistenceRequest(null)));
        assertThrows(DataAccessException.class, () -> new SecureDBInterceptor().process(new DeletePersistenceRequest(null)));
        // After the refusal the thread is back on the main database.
        assertEquals(SASThreadLocal.MAIN_DATABASE, SASThreadLocal.getDatabase());
    }

    static long openSessions() throws Exception {
        // Counts the database sessions currently open, to check that metadata calls leave none
        // behind.
        try (Connection conn = RelationalAPI.getInstance().getConnection(); ResultSet rs = conn.createStatement().executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.SESSIONS")) {
            rs.next();
            return rs.getLong(1);
        }
    }

    @Test
    void relationalBeanRunsStatementsTheChainAllows() throws Exception {
        DataObject beanDO = new WritableDataObject();
        // The row order sets the chain order: SecureDBInterceptor first, then Counter.
        for (Class<?> interceptor : new Class<?>[] {SecureDBInterceptor.class, Counter.class}) {
            Row row = new Row("BeanInterceptor");
            row.set("CLASSNAME", interceptor.getName());
            beanDO.addRow(row);
        }
        RelationalAPIBeanImpl bean = new RelationalAPIBeanImpl();
        bean.initialize(beanDO);
        User admin = user(8, false);
        inRequest(admin, Set.of("Admin"), () -> {
            // Admin in data space 2 is allowed, so every statement below passes
            // SecureDBInterceptor and reaches Counter.
            new DSAccessControl().isResourceAllowed(8, 2, "crm", 600);
            bean.execute("CREATE TABLE Notes (ID INT PRIMARY KEY, BODY VARCHAR(50))");
            assertEquals(1, bean.executeUpdate("INSERT INTO Notes VALUES (?, ?)", 1, "first"));
            try (Connection conn = RelationalAPI.getInstance().getConnection(); PreparedStatement insert = conn.prepareStatement("INSERT INTO Notes VALUES (?, ?)")) {
                insert.setInt(1, 2);
                insert.setString(2, "second");
                assertArrayEquals(new int[] {1}, bean.executeBatch(insert, new String[] {"INSERT INTO Notes VALUES (?, ?)"}));
            }
            assertEquals(1, bean.executeUpdate("update Notes SET BODY = ? WHERE ID = ?", "changed", 1));
            // The connection is passed in, and the returned rows are read by column name.
            var rows = bean.executeQueryWithKey("SELECT BODY FROM Notes WHERE ID = ?", new Object[] {1}, RelationalAPI.getInstance().getConnection());
            assertTrue(rows.next());
            assertEquals("changed", rows.getValue("BODY"));
            // The MERGE is refused with a RuntimeException and adds no entry to Counter, so eight
            // bean calls leave seven entries.
            assertThrows(RuntimeException.class, () -> bean.execute("MERGE INTO Notes VALUES (2, 'x')"));
            AlterTableQueryImpl alter = new AlterTableQueryImpl("Notes");
            alter.addAlterOperation(new AlterOperation(AlterTableQueryImpl.ADD_COLUMN, "AUTHOR", "VARCHAR(50)"));
            bean.alterTable(alter);
            TableDefinition tags = new TableDefinition("Tags");
            tags.addColumn("NAME", "VARCHAR(20)");
            bean.createTable(tags, null);
            return null;
        });
        // One entry per allowed call, in call order: create table, insert, batch, update, query,
        // alter table and create table.
        assertEquals(List.of(600, 600, 600, 601, 603, 600, 600), Counter.SEEN);
        // Two rows exist, the one from executeUpdate and the one from the batch, and the AUTHOR
        // column added by alterTable accepts the update.
        assertEquals(2, RelationalAPI.getInstance().executeUpdate("UPDATE Notes SET AUTHOR = ?", "me"));

        inRequest(user(7, false), Set.of(), () -> {
            // The shared user checked for this operation type is refused both the delete and the
            // table drop, so both tables are still present afterwards.
            new DSAccessControl().isResourceAllowed(7, 2, "crm", 602);
            assertThrows(DataAccessException.class, () -> bean.execute("DELETE FROM Notes"));
            assertThrows(DataAccessException.class, () -> bean.dropTable("Notes", false, null));
            return null;
        });
        assertTrue(RelationalAPI.getInstance().getTables(null).containsAll(List.of("NOTES", "TAGS")));

        long open = openSessions();
        assertEquals("H2", bean.getDatabaseProductName());
        assertFalse(bean.getDatabaseProductVersion().isEmpty());
        // Reading the product name and version must not leave a new session open.
        assertEquals(open, openSessions());
    }

    @Test
    void cleanLeavesNoPermissionOnTheThread() throws Exception {
        // When a request through the filter ends, no permission is left on the thread.
        principals(user(5, false), Set.of(), 5, 5, "crm");
        assertNull(UserPermissionStore.getCurrentUserPermission());
        // Outside a request the permission stays on the thread until the plugin's clean removes
        // it.
        new DSAccessControl().isResourceAllowed(-1, -1, "crm", 603);
        new DSAccessControlPluginImpl().clean();
        assertNull(UserPermissionStore.getCurrentUserPermission());
    }
}
