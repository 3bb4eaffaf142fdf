/*
 * Checks IAMAuth's answers with a signed-in user and with none, setting the current user through
 * IAMUtil.
 */
package com.zoho.authentication;

import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.Role;
import com.adventnet.iam.User;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.util.Locale;

import static org.junit.jupiter.api.Assertions.*;

class IAMAuthTest {

    AuthInterface auth = new IAMAuth();

    @AfterEach
    void signOut() {
        // Clears the current user so that the next test starts signed out.
        IAMUtil.setCurrentUser(null);
    }

    @Test
    void answersFromTheCurrentUser() {
        // ID 42 must answer both getAccountID and getUserID, and language fr with country CA must
        // give Locale.CANADA_FRENCH.
        IAMUtil.setCurrentUser(new User(42L, "admin@example.com", "fr", "CA"));
        // Registers the Admin role so that the role checks below have something to match.
        IAMProxy.getInstance().getServiceAPI().getAllRoles().add(new Role("Admin"));
        assertEquals(42L, auth.getAccountID());
        assertEquals(42L, auth.getUserID());
        assertEquals("admin@example.com", auth.getLoginName());
        assertEquals(Locale.CANADA_FRENCH, auth.getLocale());
        assertTrue(auth.isUserAuthenticated());
        assertTrue(auth.isUserExists("Admin"));
        // Role names match case-sensitively.
        assertFalse(auth.isUserExists("admin"));
    }

    @Test
    void withoutCurrentUser() {
        // Both IDs read as -1 when nobody is signed in.
        assertEquals(-1L, auth.getAccountID());
        assertEquals(-1L, auth.getUserID());
        assertNull(auth.getLoginName());
        assertNull(auth.getLocale());
        assertFalse(auth.isUserAuthenticated());
    }
}
