package com.zoho.me.security.alert.common;

public class CreateContactSchedule {

	private static final String SCHEDULE_NAME = "SecurityAlertContactCollection";

	private static final String TASK_CLASS = "com.zoho.me.security.alert.common.ContactCollectionSchedule";

	/** Creates the daily contact-collection schedule; its first run is the given hours from now. */
	protected static void addScheduler(int hours) {
		long nextExeTime = System.currentTimeMillis() + (1000L * 60 * 60 * hours);
		new CreateSchedule().createDailySchedule(SCHEDULE_NAME, TASK_CLASS, "Hours", 24, nextExeTime, true);
	}
}
