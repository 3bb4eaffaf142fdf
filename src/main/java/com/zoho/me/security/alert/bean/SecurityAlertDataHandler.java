package com.zoho.me.security.alert.bean;

import com.zoho.me.security.alert.common.AlertCommonData;

import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

/**
 * Implemented by the product; its class is named by "data_handler" in the security alert configuration.
 */
public interface SecurityAlertDataHandler {

	/** Whether the user of the request may change the security alert contact. */
	public boolean allowUserToUpdate(HttpServletRequest request);

	/** The product's data for the security alert server: product name and its own form data. */
	public AlertCommonData getCommanData();

	/** The proxy to reach the security alert server through (proxyHost, proxyPort), or null. */
	public Properties getProxy();
}
