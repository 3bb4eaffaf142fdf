package com.zoho.me.security.alert.common;

import org.json.JSONObject;

/**
 * Forms of the product's own that go to the security alert server beside the contact.
 */
public interface ProductSpecificFormData {

	public JSONObject getAllRecords();
}
