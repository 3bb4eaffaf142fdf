package com.zoho.me.security.alert.common;

/**
 * The product version and build last sent to the security alert server.
 */
public class CollectBuildNumber {

	public String getProductVersion() {
		return Config.getInstance().getConfig().getProperty("prd_version");
	}

	public String getBuildNumber() {
		return Config.getInstance().getConfig().getProperty("prd_build");
	}
}
