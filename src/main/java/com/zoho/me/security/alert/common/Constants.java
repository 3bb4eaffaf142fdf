package com.zoho.me.security.alert.common;

import com.zoho.conf.Configuration;

public class Constants {

	/** The security alert server's base URL, from the setting security.alert.url. */
	public static String getAppUrl() {
		return Configuration.getString("security.alert.url");
	}
}
