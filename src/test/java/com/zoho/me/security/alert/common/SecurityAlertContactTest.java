package com.zoho.me.security.alert.common;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.Persistence;
import com.adventnet.taskengine.Scheduler;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static org.junit.jupiter.api.Assertions.*;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SecurityAlertContactTest {

    @BeforeAll
    static void start() throws Exception {
        // The notification handler entry is what lets init(true) create the notification schedule,
        // and the two numbers are checked by tests 1 and 2.
        AlertSetup.start("notification_handler=com.example.Notifier", "init_time=2", "max_interval_days=30");
    }

    @AfterAll
    static void stop() {
        AlertSetup.server.stop();
    }

    static int schedules(String name) throws Exception {
        Persistence db = (Persistence) BeanUtil.lookup("Persistence");
        // Counts rows in the Schedule table with this SCHEDULE_NAME, one row per created schedule.
        return db.get("Schedule", new Criteria(new Column("Schedule", "SCHEDULE_NAME"), name, 0)).size("Schedule");
    }

    @Test
    @Order(1)
    void initCreatesEachScheduleOnce() throws Exception {
        // With false, only the contact collection schedule is created.
        new SecurityAlertContact().init(false);
        assertEquals(1, schedules("SecurityAlertContactCollection"));
        assertEquals(0, schedules("Security Notification Scheduler"));
        // Two calls with true add the notification schedule once and leave the contact collection
        // schedule at one row.
        new SecurityAlertContact().init(true);
        new SecurityAlertContact().init(true);
        assertEquals(1, schedules("SecurityAlertContactCollection"));
        assertEquals(1, schedules("Security Notification Scheduler"));
        Scheduler scheduler = (Scheduler) BeanUtil.lookup("Scheduler");
        assertEquals(1, scheduler.getAllTaskInput("Security Notification Scheduler", "Security Notification Scheduler").size());
        long firstRun = ((java.sql.Timestamp) scheduler.getAllTaskInput("SecurityAlertContactCollection", "SecurityAlertContactCollection").get(0).get("SCHEDULE_TIME")).getTime();
        // With init_time=2, the first run is due 2 * 60 * 60 * 1000 = 7,200,000 ms after init,
        // allowing one minute for the test's own run time.
        assertEquals(2 * 60 * 60 * 1000, firstRun - System.currentTimeMillis(), 60 * 1000);
    }

    @Test
    @Order(2)
    void pendingAddressPastTheIntervalEndsTheSchedule() throws Exception {
        AlertCommonData contact = new AlertSetup.ProductDataHandler().getCommanData();
        contact.setPrimaryContact("late@example.com");
        contact.setCountry("US");
        contact.setOrgName("Late");
        assertEquals("success", new SecurityAlertContact().uploadContactInfo(contact).getString("msg"));
        java.util.Properties props = Config.getInstance().getConfig();
        // Backdating modified_time by 31 days (2,678,400,000 ms) puts it past
        // max_interval_days=30, so the next verification run ends the schedule although the
        // address is still pending.
        props.setProperty("modified_time", String.valueOf(System.currentTimeMillis() - 31L * 24 * 60 * 60 * 1000));
        Config.getInstance().storeProperties(props);
        Scheduler scheduler = (Scheduler) BeanUtil.lookup("Scheduler");
        String name = "Security Subscribe Email Verification";
        assertEquals(1, scheduler.getAllTaskInput(name, name).size());
        scheduler.runTask(name);
        assertEquals(0, scheduler.getAllTaskInput(name, name).size());
    }

    /**
     * Asks the server which addresses it holds for this installation; the keys of the returned
     * JSON are the addresses.
     */
    static JSONObject serverContacts() throws Exception {
        Config config = Config.getInstance();
        return new JSONObject(new Connector().secureConnect(Constants.getAppUrl() + "/v2/statuscheck?ins=" + config.getInstallationID() + "&country=US", null, "GET", null, null));
    }

    @Test
    @Order(3)
    void contactScheduleSendsTheContactOnlyWhenDue() throws Exception {
        // a change of primary address that did not reach the server
        Config.getInstance().updatePrimary("new@example.com", "late@example.com");
        // Setting update_required marks the contact as due, so the collection task uploads it on
        // its next run.
        java.util.Properties props = Config.getInstance().getConfig();
        props.setProperty("update_required", "true");
        Config.getInstance().storeProperties(props);
        Scheduler scheduler = (Scheduler) BeanUtil.lookup("Scheduler");
        scheduler.runTask("SecurityAlertContactCollection");
        assertEquals(java.util.Set.of("new@example.com", "late@example.com"), serverContacts().keySet());
        props = Config.getInstance().getConfig();
        assertEquals("false", props.getProperty("update_required"));
        // After a successful upload the flag is cleared, and the next upload is set to 90 days
        // ahead (7,776,000,000 ms), allowing two seconds.
        assertEquals(System.currentTimeMillis() + 90L * 24 * 60 * 60 * 1000, Long.parseLong(props.getProperty("next_contact_update")), 2000);

        // The secondary address is removed only locally, and the upload is no longer due, so after
        // this run the server still holds the address.
        Config.getInstance().removeSecondaryContact("late@example.com");
        scheduler.runTask("SecurityAlertContactCollection");
        assertTrue(serverContacts().has("late@example.com"));
    }

    @Test
    @Order(4)
    void failedUploadIsAnsweredAndLeftToTheSchedule() throws Exception {
        AlertCommonData contact = new AlertSetup.ProductDataHandler().getCommanData();
        contact.setPrimaryContact("new@example.com");
        contact.setCountry("US");
        contact.setOrgName("Late");
        java.util.Properties props = Config.getInstance().getConfig();
        props.setProperty("installation_id", "unknown");
        Config.getInstance().storeProperties(props);
        // The server's error text for the unknown installation is returned as msg, and
        // update_required is set again so the schedule retries the upload later.
        assertEquals("Unknown installation unknown", new SecurityAlertContact().uploadContactInfo(contact).getString("msg"));
        assertEquals("true", Config.getInstance().getConfig().getProperty("update_required"));

        // Port 1 is used so the connection fails, which the upload reports as "error"; the URL is
        // not restored because this is the last ordered test.
        System.setProperty("security.alert.url", "https://localhost:1");
        assertEquals("error", new SecurityAlertContact().uploadContactInfo(contact).getString("msg"));
    }
}
