/*
 * Runs as a task engine job. Each run first checks the stored properties to see whether an update
 * is due. It then builds the contact from the product's data handler, overlaid with the stored
 * contact, and uploads it through SecurityAlertContact. On success it moves next_contact_update
 * forward. A run that is not due, or that has no primary address, returns without sending.
 */
package com.zoho.me.security.alert.common;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.zoho.me.security.alert.bean.SecurityAlertDataHandler;

import java.util.Properties;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * The task of the "SecurityAlertContactCollection" schedule: sends the contact to the security alert
 * server again when the last upload failed or its next update is due.
 */
public class ContactCollectionSchedule implements Task {

	private static final Logger LOGGER = Logger.getLogger(ContactCollectionSchedule.class.getName());

	@Override
	public void executeTask(TaskContext context) throws TaskExecutionException {
		try {
			LOGGER.info("Schedule started --- > " + context.getScheduleID());

			Config config = Config.getInstance();
			if (!isUpdateDue(config.getConfig())) {
				return;
			}
			// The handler class is loaded anew on each run and needs a public no-argument
			// constructor.
			SecurityAlertDataHandler sadh = (SecurityAlertDataHandler) Class.forName(config.getDataHandler()).newInstance();
			AlertCommonData acd = sadh.getCommanData();
			JSONObject contact = config.getContact();
			// The stored contact replaces the product's fields only when it holds a primary
			// address.
			if (contact.has("primary_email")) {
				acd.setPrimaryContact(contact.getString("primary_email"));
				acd.setTelephone(contact.optString("telephone", null));
				acd.setCountry(contact.optString("country", null));
				acd.setOrgName(contact.optString("org_name", null));
				acd.setState(contact.optString("state", null));
				acd.setCcs(contact.optString("cc", null));
			}
			if (acd.getPrimaryContact() == null) {
				LOGGER.info("No security alert contact to send");
				return;
			}
			JSONObject resp = new SecurityAlertContact().uploadContactInfo(acd);
			// Any other answer leaves next_contact_update unchanged, so a later run sends again.
			if (resp.getString("msg").equals("success")) {
				Properties secProp = config.getConfig();
				int days = Integer.parseInt(secProp.getProperty("data_collection_interval_days", "90"));
				// The stored time comes from Util, using data_collection_interval_days (90 when
				// unset); isUpdateDue compares it with the current time in milliseconds.
				secProp.setProperty("next_contact_update", String.valueOf(Util.increment_Decrement_Days(Util.currentDate(), days)));
				config.storeProperties(secProp);
			}
		} catch (Exception e) {
			// Every failure, including an unset data_handler, is printed and swallowed, so the
			// task never reports an error to the schedule.
			e.printStackTrace();
		}
	}

	private boolean isUpdateDue(Properties secProp) {
		// Due when there is no installation_id, when update_required is true, or when
		// next_contact_update has passed; an unset next_contact_update reads as 0, so it is due.
		return secProp.getProperty("installation_id") == null || Boolean.parseBoolean(secProp.getProperty("update_required"))
				|| System.currentTimeMillis() >= Long.parseLong(secProp.getProperty("next_contact_update", "0"));
	}

	@Override
	public void stopTask() throws TaskExecutionException {
		LOGGER.info("ContactCollectionSchedule stopped");
	}

}
