package com.zoho.me.security.alert.common;

import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.taskengine.Scheduler;
import org.eclipse.jetty.server.Server;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.*;

/** The contact servlet in Jetty against the security alert server stand-in, then the verification schedule. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ContactUpdateTest {

    /**
     * The verification schedule and its task share this name, so the scheduler lookups pass it
     * twice.
     */
    static final String VERIFICATION = "Security Subscribe Email Verification";
    static Server web;

    @BeforeAll
    static void start() throws Exception {
        AlertSetup.start();
        web = host.WebServer.start(0, "src/main/webapp");
    }

    @AfterAll
    static void stop() throws Exception {
        web.stop();
        AlertSetup.server.stop();
    }

    /**
     * A null authorization sends no header at all, which the product data handler turns into a
     * refusal.
     */
    static String post(String path, String form, String authorization) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL("http://localhost:" + web.getURI().getPort() + path).openConnection();
        con.setRequestMethod("POST");
        con.setDoOutput(true);
        if (authorization != null) {
            con.setRequestProperty("Authorization", authorization);
        }
        con.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        // getInputStream throws for status 400 and above, so each expected "error" answer has to
        // arrive with a success status.
        return new String(con.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    static int pendingRuns() throws Exception {
        // Counts the pending task inputs of the verification schedule; 1 means a run is still
        // scheduled and 0 means the schedule has ended.
        return ((Scheduler) BeanUtil.lookup("Scheduler")).getAllTaskInput(VERIFICATION, VERIFICATION).size();
    }

    static void verify(String email) throws Exception {
        // Sends the address's stored digest to the server's /v2/verify endpoint; the address must
        // still have a digest in Config.
        new Connector().secureConnect(Constants.getAppUrl() + "/v2/verify?digest=" + Config.getInstance().getDigest(email), null, "GET", null, null);
    }

    @Test
    @Order(1)
    void uploadsTheContact() throws Exception {
        String form = "Primary_contact_email=admin@example.com&Country=IN&Organization_name=Example&cc=ops%2Balerts@example.com,sec@example.com";
        // Without the admin token the upload is refused, and nothing is stored: no installation ID
        // exists yet.
        assertEquals("error", post("/cntupt", form, null));
        assertNull(Config.getInstance().getInstallationID());

        assertEquals("success", post("/cntupt", form, "admin-token"));
        Config config = Config.getInstance();
        assertNotNull(config.getInstallationID());
        assertEquals("admin@example.com", config.getPrimaryContact());
        assertEquals("IN", config.getCountry());
        assertNotNull(config.getDigest("ops+alerts@example.com"));
        Properties stored = config.getConfig();
        assertEquals("pending", stored.getProperty("email_verification"));
        // The stored contact_info must not hold the primary address in plain text.
        assertFalse(stored.getProperty("contact_info").contains("admin@example.com"));
        assertEquals(1, pendingRuns());
        assertEquals(1, ((Scheduler) BeanUtil.lookup("Scheduler")).getAllTaskInput("SecurityAlertContactCollection", "SecurityAlertContactCollection").size());

        // the same contact again: the installation is updated, the schedule is not created twice
        assertEquals("success", post("/cntupt", form, "admin-token"));
        assertEquals(1, pendingRuns());
    }

    @Test
    @Order(2)
    void unsubscribesAnAddress() throws Exception {
        // The unsubscribe answers code 3000 and drops the address's digest, so a second
        // unsubscribe of the same address no longer gets 3000.
        assertEquals(3000, new JSONObject(post("/unsub", "email=sec@example.com&type=all", "admin-token")).getInt("code"));
        assertNull(Config.getInstance().getDigest("sec@example.com"));
        assertNotEquals(3000, new JSONObject(post("/unsub", "email=sec@example.com&type=all", "admin-token")).getInt("code"));
    }

    @Test
    @Order(3)
    void makesAnotherAddressPrimary() throws Exception {
        // The form value is URL-encoded, so "%2B" reaches the servlet as "+"; an address that is
        // not among the contacts is refused with "error".
        assertEquals("success", post("/makeprimary", "email=ops%2Balerts@example.com", "admin-token"));
        assertEquals("ops+alerts@example.com", Config.getInstance().getPrimaryContact());
        assertEquals("error", post("/makeprimary", "email=nobody@example.com", "admin-token"));
    }

    @Test
    @Order(4)
    void verificationScheduleEndsOnceEveryAddressAnswered() throws Exception {
        Scheduler scheduler = (Scheduler) BeanUtil.lookup("Scheduler");
        // A run while both addresses are unverified keeps the schedule, and email_status reports
        // them as Pending.
        scheduler.runTask(VERIFICATION);
        assertEquals(1, pendingRuns());
        assertTrue(Config.getInstance().getConfig().getProperty("email_status").contains("Pending"));

        verify("ops+alerts@example.com");
        verify("admin@example.com");
        // With both remaining addresses verified, this run ends the schedule.
        scheduler.runTask(VERIFICATION);
        assertEquals(0, pendingRuns());
        JSONObject digest = new JSONObject().put("ops+alerts@example.com", "x").put("admin@example.com", "y");
        // Addresses that differ only in case count as the same and need no verification; a new
        // address does; and true as the first argument requires verification even for an unchanged
        // address.
        assertFalse(Util.isEmailVerificationRequired(false, "ops+alerts@example.com", "OPS+alerts@example.com", digest));
        assertTrue(Util.isEmailVerificationRequired(false, "ops+alerts@example.com", "new@example.com", digest));
        assertTrue(Util.isEmailVerificationRequired(true, "ops+alerts@example.com", "ops+alerts@example.com", digest));
    }
}
