/*
 * Collects an installation's security alert contact. The product name and the product's form data
 * are fixed at construction, and the contact fields are filled through setters. getInsertReq turns
 * them into the JSON body for the server.
 */
package com.zoho.me.security.alert.common;

import org.json.JSONObject;

/**
 * The security alert contact of an installation, as the product and the contact form give it.
 */
public class AlertCommonData {

	private final String product;
	private final ProductSpecificFormData productSpecificFormData;
	/**
	 * Contact fields stay null until set; org.json drops a key whose value is null, so
	 * getInsertReq omits each unset field.
	 */
	private String primaryContact = null;
	private String telephone = null;
	private String country = null;
	private String orgName = null;
	private String state = null;
	private String ccs = null;
	private String installationID = null;

	public AlertCommonData(String product, ProductSpecificFormData productSpecificFormData) {
		this.product = product;
		this.productSpecificFormData = productSpecificFormData;
	}

	public void setPrimaryContact(String primaryContact) {
		this.primaryContact = primaryContact;
	}

	public void setTelephone(String telephone) {
		this.telephone = telephone;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public void setOrgName(String orgName) {
		this.orgName = orgName;
	}

	public void setState(String state) {
		this.state = state;
	}

	/** The secondary contacts, comma-separated. */
	public void setCcs(String ccs) {
		this.ccs = ccs;
	}

	public void setInstalltionID(String installationID) {
		this.installationID = installationID;
	}

	public String getPrimaryContact() {
		return primaryContact;
	}

	public String getProduct() {
		return product;
	}

	public ProductSpecificFormData getProductSpecificFormData() {
		return productSpecificFormData;
	}

	/** The contact as the security alert server takes it. */
	public JSONObject getInsertReq() {
		// Only the product and the six contact fields go in; the installation ID and the product
		// form data are not part of this body.
		JSONObject contact = new JSONObject();
		contact.put("product", product);
		contact.put("primary_email", primaryContact);
		contact.put("telephone", telephone);
		contact.put("country", country);
		contact.put("org_name", orgName);
		contact.put("state", state);
		contact.put("cc", ccs);
		return contact;
	}
}
